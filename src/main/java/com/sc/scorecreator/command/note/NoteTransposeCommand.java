/*
 * Sets one note to a new note index and accidental, and can put back the index and accidental it
 * had before. The original index is read from the note when the command is built. The original
 * accidental is supplied by the caller, so it is restored as given rather than as read from the
 * note.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Accidental;
import com.sc.scorecreator.model.music.SingleNote;

public class NoteTransposeCommand extends Command{

    SingleNote note;
    byte originalIndex;
    byte modifiedIndex;
    Accidental originalAccidental;
    Accidental modifiedAccidental;

    public NoteTransposeCommand(SingleNote note, Accidental originalAccidental, byte modifiedIndex, Accidental modifiedAccidental) {
        this.note = note;
        // Captured at construction, so building the command after the note was already changed
        // would record the changed index.
        this.originalIndex = note.getIndex();
        this.modifiedIndex = modifiedIndex;
        this.originalAccidental = originalAccidental;
        this.modifiedAccidental = modifiedAccidental;
    }

    @Override
    public void execute() {
        // Index and accidental are both set on every run, so redo gives the same result as the
        // first execute.
        note.setIndex(modifiedIndex);
        note.setAccidental(modifiedAccidental);
    }

    @Override
    public void undo() {
        note.setIndex(originalIndex);
        note.setAccidental(originalAccidental);
    }

    @Override
    public void redo() {
        execute();
    }
}
