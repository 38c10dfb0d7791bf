/*
 * Sets the song's extra info text and re-renders the editing activity; undo writes back the text
 * read at construction and re-renders again.
 */
package com.sc.scorecreator.command.song;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.model.music.Song;

public class SongChangeExtraInfoCommand extends SongCommand {
    private SongEditingActivity editingActivity;
    private String modifiedExtraInfo;
    private String originalExtraInfo;

    public SongChangeExtraInfoCommand(Song song, SongEditingActivity editingActivity, String modifiedExtraInfo) {
        super(song);
        this.editingActivity = editingActivity;
        this.modifiedExtraInfo = modifiedExtraInfo;
        // Read before any execute, so the value undo restores is the song's text when the command
        // was created.
        this.originalExtraInfo = song.getExtraInfo();
    }

    @Override
    public void execute() {
        song.setExtraInfo(modifiedExtraInfo);
        editingActivity.render();
    }

    @Override
    public void undo() {
        song.setExtraInfo(originalExtraInfo);
        editingActivity.render();
    }

    @Override
    public void redo() {
        execute();
    }
}
