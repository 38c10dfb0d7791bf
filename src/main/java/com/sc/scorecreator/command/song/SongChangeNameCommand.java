/*
 * Renames the song and shows the new name in the given label, keeping model and label in step;
 * undo restores the name read at construction to both.
 */
package com.sc.scorecreator.command.song;

import android.widget.TextView;

import com.sc.scorecreator.model.music.Song;

public class SongChangeNameCommand extends SongCommand {
    private String name;
    private String originalName;

    private TextView label;

    public SongChangeNameCommand(Song song, TextView label, String newName) {
        super(song);
        this.label = label;
        this.name = newName;
        // Read before execute runs, so undo returns to the name the song had before this command.
        originalName = song.getName();
    }

    @Override
    public void execute() {
        song.setName(name);
        label.setText(name);
    }

    @Override
    public void undo() {
        song.setName(originalName);
        label.setText(originalName);
    }

    @Override
    public void redo() {
        execute();
    }
}
