/*
 * Shifts one note of a note stop by a number of steps and clears its accidental, and can reverse
 * that. Both directions end with a layout refresh of that single note. The accidental is saved
 * once in the constructor, while the index is saved at the start of each execute.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Accidental;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.render.helper.SongRenderer;

public class AddTonesToSingleNoteCommand extends Command {

    private NoteStop noteStop;
    private SingleNote singleNote;
    private int numOfTones;
    private Accidental originalAccidental;
    private int originalIndex;

    public AddTonesToSingleNoteCommand(SongRenderer renderer, NoteStop noteStop, SingleNote singleNote, int numOfTones) {
        super(renderer);

        this.noteStop = noteStop;
        this.singleNote = singleNote;
        this.numOfTones = numOfTones;
        originalAccidental = singleNote.getAccidental();
    }

    @Override
    public void execute() {
        // The index is clamped to 0..28. For example, 1 - 2 gives 0; undo restores the index held
        // before execute.
        originalIndex = singleNote.getIndex();
        int index = singleNote.getIndex() + numOfTones;
        if(index >= 29)
            index = 28;

        if(index < 0)
            index = 0;

        singleNote.setIndex((byte) index);
        // The accidental is cleared on every shift; the value captured at construction is the one
        // undo restores.
        singleNote.setAccidental(Accidental.NONE);

        renderer.refreshLayoutWhenEditingSingleNote(noteStop, singleNote);
    }

    @Override
    public void undo() {
        // Undo relies on execute having run first, since originalIndex is only assigned there and
        // stays 0 before that.
        int index = originalIndex;
        if(index >= 29)
            index = 28;

        if(index < 0)
            index = 0;

        singleNote.setIndex((byte) index);
        singleNote.setAccidental(originalAccidental);

        renderer.refreshLayoutWhenEditingSingleNote(noteStop, singleNote);
    }

    @Override
    public void redo() {
        execute();
    }

    public NoteStop getNoteStop() {
        return noteStop;
    }

    public SingleNote getSingleNote() {
        return singleNote;
    }

    public int getNumOfTones() {
        return numOfTones;
    }
}
