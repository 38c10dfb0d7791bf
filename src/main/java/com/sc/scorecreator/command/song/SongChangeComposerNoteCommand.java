/*
 * Replaces the song's composer note and re-renders the editing activity after each change; undo
 * restores the note the song had when the command was built.
 */
package com.sc.scorecreator.command.song;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.model.music.Song;

public class SongChangeComposerNoteCommand extends SongCommand {
    private String modifiedComposerNote;
    private String originalComposerNote;
    private SongEditingActivity editingActivity;

    public SongChangeComposerNoteCommand(Song song, SongEditingActivity editingActivity, String newComposerNote) {
        super(song);
        this.editingActivity = editingActivity;
        this.modifiedComposerNote = newComposerNote;
        // Read at construction, so undo returns to the note as it was before this command,
        // whatever execute later writes.
        originalComposerNote = song.getComposerNote();
    }

    @Override
    public void execute() {
        song.setComposerNote(modifiedComposerNote);
        editingActivity.render();
    }

    @Override
    public void undo() {
        song.setComposerNote(originalComposerNote);
        editingActivity.render();
    }

    @Override
    public void redo() {
        execute();
    }
}
