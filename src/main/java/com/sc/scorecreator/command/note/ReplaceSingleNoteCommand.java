/*
 * Holds a note stop, the single note to replace and the note to replace it with, and hands the
 * actual swap and its reversal to the renderer. Execute and undo pass the command itself to the
 * renderer, which reads the three values through the getters. Redo simply runs execute again.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.render.helper.SongRenderer;

public class ReplaceSingleNoteCommand extends Command {

    private NoteStop noteStop;
    private SingleNote originalSingleNote;
    private SingleNote modifiedSingleNote;

    public ReplaceSingleNoteCommand(SongRenderer renderer, NoteStop noteStop, SingleNote originalSingleNote, SingleNote replacedSingleNote) {
        super(renderer);
        this.noteStop = noteStop;
        this.originalSingleNote = originalSingleNote;
        this.modifiedSingleNote = replacedSingleNote;
    }

    @Override
    public void execute() {
        // All changes to the model and the layout happen in the renderer; the command only carries
        // the data.
        renderer.executeReplaceSingleNoteCommand(this);
    }

    @Override
    public void undo() {
        renderer.undoReplaceSingleNoteCommand(this);
    }

    @Override
    public void redo() {
        execute();
    }

    /**
     * Read by the renderer during execute and undo.
     */
    public NoteStop getNoteStop() {
        return noteStop;
    }

    public SingleNote getOriginalSingleNote() {
        return originalSingleNote;
    }

    public SingleNote getModifiedSingleNote() {
        return modifiedSingleNote;
    }
}
