/*
 * Records the removal of a grace note stop from the note stop it belongs to. Execute and undo pass
 * this command to the matching SongRenderer methods, and redo runs execute again.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.render.helper.SongRenderer;

public class DeleteGraceNoteStopCommand extends Command {

    private NoteStop graceNoteStop;
    private NoteStop noteStop;
    private int originalGraceNoteStopPosition;

    /**
     * The grace stop's position in the target's grace list is read once, when the command is
     * built, so later changes to that list do not move it. indexOf gives -1 if the grace stop is
     * not in that list. The renderer field is assigned directly, after the implicit no-argument
     * superclass constructor.
     */
    public DeleteGraceNoteStopCommand(SongRenderer renderer, NoteStop graceNoteStop, NoteStop noteStop) {
        this.renderer = renderer;
        this.graceNoteStop = graceNoteStop;
        this.noteStop = noteStop;
        originalGraceNoteStopPosition = noteStop.getGracedNotes().indexOf(this.graceNoteStop);
    }

    @Override
    public void execute() {
        renderer.executeDeleteGraceNoteStopCommand(this);
    }

    @Override
    public void undo() {
        renderer.undoDeleteGraceNoteStopCommand(this);
    }

    @Override
    public void redo() {
        execute();
    }

    public NoteStop getGraceNoteStop() {
        return graceNoteStop;
    }

    public void setGraceNoteStop(NoteStop graceNoteStop) {
        this.graceNoteStop = graceNoteStop;
    }

    public NoteStop getNoteStop() {
        return noteStop;
    }

    public void setNoteStop(NoteStop noteStop) {
        this.noteStop = noteStop;
    }

    public int getOriginalGraceNoteStopPosition() {
        return originalGraceNoteStopPosition;
    }

    public void setOriginalGraceNoteStopPosition(int originalGraceNoteStopPosition) {
        this.originalGraceNoteStopPosition = originalGraceNoteStopPosition;
    }
}
