/*
 * Holds the inputs and saved state for inserting a list of note stops. The insert itself and its
 * reversal happen in SongRenderer's executeAddNoteStopsCommand and undoAddNoteStopsCommand, which
 * both receive this command. One constructor targets a track and a measure index, optionally
 * appending to the end; the other targets the current selection.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

public class AddNoteStopsCommand extends Command {

    private List<NoteStop> noteStops;
    /**
     * Like originNoteStopAfterSlurred and startAffectedMeasureIndex, this is assigned only through
     * its setter here; until then it stays null, false or 0.
     */
    private List<NoteStop> firstMeasureNoteStopsAfterSelectedNoteStops;
    private NoteTrack track;
    private boolean originNoteStopAfterSlurred;
    private List<NoteStop> originSelectedNoteStops;
    private int measureIndex;
    /**
     * Explicitly false, and neither constructor changes it, so only the setter can switch
     * insertion to before the selection.
     */
    private boolean addBeforeSelectedNoteStops = false;
    private boolean appendToEnd;
    private int startAffectedMeasureIndex;

    /**
     * Track, measure index and append flag come from this form; originSelectedNoteStops stays null
     * with it. The note stop list is copied, so the caller can reuse its own list.
     */
    public AddNoteStopsCommand(SongRenderer renderer, List<NoteStop> noteStops, NoteTrack track, int measureIndex, boolean appendToEnd) {
        super(renderer);
        this.noteStops = new ArrayList<>();
        this.noteStops.addAll(noteStops);
        this.track = track;
        this.measureIndex = measureIndex;
        this.appendToEnd = appendToEnd;
    }

    /**
     * Selection-based form: track stays null, and measureIndex and appendToEnd stay at 0 and
     * false. Both lists are copied.
     */
    public AddNoteStopsCommand(SongRenderer renderer, List<NoteStop> noteStops, List<NoteStop> originSelectedNoteStops) {
        super(renderer);
        this.noteStops = new ArrayList<>();
        this.noteStops.addAll(noteStops);
        this.originSelectedNoteStops = new ArrayList<>();
        this.originSelectedNoteStops.addAll(originSelectedNoteStops);
    }

    @Override
    public void execute() {
        renderer.executeAddNoteStopsCommand(this);
    }

    @Override
    public void undo() {
        renderer.undoAddNoteStopsCommand(this);
    }

    /**
     * Redo goes through the same renderer entry point as the first run, using whatever state the
     * setters have left on this command.
     */
    @Override
    public void redo() {
        execute();
    }

    public List<NoteStop> getNoteStops() {
        return noteStops;
    }

    /**
     * Unlike the constructors, the setters store the given list itself without copying it.
     */
    public void setNoteStops(List<NoteStop> noteStops) {
        this.noteStops = noteStops;
    }

    public NoteTrack getTrack() {
        return track;
    }

    public void setTrack(NoteTrack track) {
        this.track = track;
    }

    public boolean isOriginNoteStopAfterSlurred() {
        return originNoteStopAfterSlurred;
    }

    public void setOriginNoteStopAfterSlurred(boolean originNoteStopAfterSlurred) {
        this.originNoteStopAfterSlurred = originNoteStopAfterSlurred;
    }

    public List<NoteStop> getOriginSelectedNoteStops() {
        return originSelectedNoteStops;
    }

    public void setOriginSelectedNoteStops(List<NoteStop> originSelectedNoteStops) {
        this.originSelectedNoteStops = originSelectedNoteStops;
    }

    public int getMeasureIndex() {
        return measureIndex;
    }

    public void setMeasureIndex(int measureIndex) {
        this.measureIndex = measureIndex;
    }

    public boolean isAddBeforeSelectedNoteStops() {
        return addBeforeSelectedNoteStops;
    }

    public void setAddBeforeSelectedNoteStops(boolean addBeforeSelectedNoteStops) {
        this.addBeforeSelectedNoteStops = addBeforeSelectedNoteStops;
    }

    public boolean isAppendToEnd() {
        return appendToEnd;
    }

    public void setAppendToEnd(boolean appendToEnd) {
        this.appendToEnd = appendToEnd;
    }

    public int getStartAffectedMeasureIndex() {
        return startAffectedMeasureIndex;
    }

    public void setStartAffectedMeasureIndex(int startAffectedMeasureIndex) {
        this.startAffectedMeasureIndex = startAffectedMeasureIndex;
    }

    public List<NoteStop> getFirstMeasureNoteStopsAfterSelectedNoteStops() {
        return firstMeasureNoteStopsAfterSelectedNoteStops;
    }

    public void setFirstMeasureNoteStopsAfterSelectedNoteStops(List<NoteStop> firstMeasureNoteStopsAfterSelectedNoteStops) {
        this.firstMeasureNoteStopsAfterSelectedNoteStops = firstMeasureNoteStopsAfterSelectedNoteStops;
    }
}
