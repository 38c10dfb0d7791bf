/*
 * Sets the finger string of one note in a note stop and keeps the note's previous finger so undo
 * can put it back. Each change refreshes that note's layout through the renderer, and redo repeats
 * execute.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.render.helper.SongRenderer;

public class ChangeFingerCommand extends Command {

    private NoteStop noteStop;
    private SingleNote singleNote;
    private String finger;

    private String originalFinger;

    public ChangeFingerCommand(SongRenderer renderer, NoteStop noteStop, SingleNote singleNote, String finger) {
        super(renderer);

        this.noteStop = noteStop;
        this.singleNote = singleNote;
        this.finger = finger;
        // Captured once here, so undo always returns to the value held when the command was built,
        // however often redo runs.
        originalFinger = singleNote.getFinger();
    }

    @Override
    public void execute() {
        singleNote.setFinger(finger);
        renderer.refreshLayoutWhenEditingSingleNote(noteStop, singleNote);
    }

    @Override
    public void undo() {
        singleNote.setFinger(originalFinger);
        renderer.refreshLayoutWhenEditingSingleNote(noteStop, singleNote);
    }

    @Override
    public void redo() {
        execute();
    }
}
