/*
 * Records a request to attach a grace note stop to a note stop and hands all of the work to the
 * renderer. Execute and undo each pass this command to the matching SongRenderer method, and redo
 * simply runs execute again. The renderer reads the grace stop, the target stop and the saved
 * selection back through the getters.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

public class AddGraceNoteStopCommand extends Command {

    private NoteStop graceNoteStop;
    private NoteStop noteStop;
    private List<NoteStop> originSelectedNoteStops;

    /**
     * The renderer field is assigned directly here, after the implicit no-argument superclass
     * constructor runs. The selection list is copied, so later changes to the caller's list do not
     * alter what this command holds.
     */
    public AddGraceNoteStopCommand(SongRenderer renderer, NoteStop graceNoteStop, NoteStop noteStop, List<NoteStop> originSelectedNoteStops) {
        this.renderer = renderer;
        this.graceNoteStop = graceNoteStop;
        this.noteStop = noteStop;
        List<NoteStop> originSelectedNoteStopsCopy = new ArrayList<>();
        originSelectedNoteStopsCopy.addAll(originSelectedNoteStops);
        this.originSelectedNoteStops = originSelectedNoteStopsCopy;
    }

    @Override
    public void execute() {
        renderer.executeAddGraceNoteStopCommand(this);
    }

    @Override
    public void undo() {
        renderer.undoAddGraceNoteStopCommand(this);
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

    public List<NoteStop> getOriginSelectedNoteStops() {
        return originSelectedNoteStops;
    }

    public void setOriginSelectedNoteStops(List<NoteStop> originSelectedNoteStops) {
        this.originSelectedNoteStops = originSelectedNoteStops;
    }
}
