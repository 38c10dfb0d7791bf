/*
 * Sets the song's tempo and writes it to the label with an equals prefix; undo restores the tempo
 * read at construction.
 */
package com.sc.scorecreator.command.song;

import android.widget.TextView;

import com.sc.scorecreator.model.music.Song;

public class SongChangeTempoCommand extends SongCommand {
    private short tempo;
    private short originalTempo;
    private TextView label;

    public SongChangeTempoCommand(Song song, TextView label, short newTempo) {
        super(song);
        this.label = label;
        this.tempo = newTempo;
        originalTempo = song.getTempo();
    }

    @Override
    public void execute() {
        song.setTempo(tempo);
        // Example: a tempo of 120 shows as "= 120".
        label.setText("= " + tempo);
    }

    @Override
    public void undo() {
        song.setTempo(originalTempo);
        label.setText("= " + originalTempo);
    }

    @Override
    public void redo() {
        execute();
    }
}
