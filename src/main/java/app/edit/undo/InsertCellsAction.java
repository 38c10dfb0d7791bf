/*
 * Inserts prepared measure lists into staffs at startIndex and pushes the later events of
 * audioTracks and midiTracks back by the inserted length. stop restores the score that was saved
 * at the start of play. Callers set targetTracks, insertedClips (one list per target staff, in the
 * same order), startIndex and optionally trackSelection before play, since the constructor leaves
 * them unset. The shifted lists are computed on the first play and reused later, while the
 * before-state is captured on every play. computeRange turns a note or bar selection into an
 * ordered measure range.
 */
package app.edit.undo;

import app.model.Measure;
import app.model.Chord;
import app.model.Duration;
import app.model.Score;
import app.model.Staff;
import app.model.Track;
import app.model.Track2;

import app.history.TrackSnapshot;

import app.ui3.ScoreLayout;

import app.util.ListUtils;

import app.web.Timeline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class InsertCellsAction extends BaseEdit {
    public Duration trackSelection;
    public ArrayList targetTracks;
    public ArrayList insertedClips;
    public int startIndex;
    public int endIndex;
    public TrackSnapshot savedTrackState;
    public ArrayList savedClips;
    public ArrayList savedMarkerList;
    public ArrayList newClips;
    public ArrayList newMarkerList;

    public InsertCellsAction(ScoreLayout layout, Score song) {
        super(layout, song);
    }

    @Override
    public void play() {
        this.savedTrackState = TrackSnapshot.capture(this.song);
        this.savedClips = Track2.copyAll(this.song.audioTracks);
        this.savedMarkerList = Track.copyTracks(this.song.midiTracks);
        // Null only before the first play; a redo reuses the shifted lists.
        if (this.newClips == null) {
            this.newClips = Track2.copyAll(this.song.audioTracks);
            this.newMarkerList = Track.copyTracks(this.song.midiTracks);
            if (!this.newClips.isEmpty() || !this.newMarkerList.isEmpty()) {
                long shiftStart = Timeline.measureToTick(this.startIndex, this.song);
                long shiftDuration = 0;
                // The shift length is the total length of the first non-empty inserted list
                Iterator it = this.insertedClips.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    List track = (List) it.next();
                    if (!track.isEmpty()) {
                        shiftDuration = 0;
                        Iterator it2 = track.iterator();
                        while (it2.hasNext()) {
                            // Two inserted measures of 1920 ticks each give a shift of 3840.
                            shiftDuration += ((Measure) it2.next()).timeSignature.getTicks();
                        }
                        break;
                    }
                }
                if (shiftStart >= 0 && shiftDuration > 0) {
                    Timeline.shiftTime(this.newClips, shiftStart, shiftDuration);
                    Track.shiftEvents(this.newMarkerList, shiftStart, shiftDuration);
                }
            }
        }
        this.song.audioTracks = Track2.copyAll(this.newClips);
        this.song.midiTracks = Track.copyTracks(this.newMarkerList);
        // The ending number and marker move to the first inserted bar only when there is no
        // trackSelection and the insert is at the first bar: index 1 when a pickup with a time
        // signature is active, 0 otherwise.
        boolean carryOver = this.trackSelection == null && this.startIndex == ((this.song.usePickupMeasure && this.song.pickupTimeSignature != null) ? 1 : 0);
        ArrayList lastMeasures = this.song.lastMeasures();
        for (int i = 0; i < this.targetTracks.size(); i++) {
            Staff staff = (Staff) this.targetTracks.get(i);
            List insertedBars = (List) this.insertedClips.get(i);
            // Empty lists are skipped; a size equal to startIndex is allowed and appends at the
            // end, but a shorter staff is left alone.
            if (!insertedBars.isEmpty() && staff.bars.size() >= this.startIndex) {
                // Read before addAll, which pushes this bar to startIndex plus the inserted count.
                Measure movedBar = this.startIndex < staff.bars.size() ? staff.bars.get(this.startIndex) : null;
                staff.bars.addAll(this.startIndex, insertedBars);
                if (carryOver && movedBar != null && movedBar.hasTuplet()) {
                    ((Measure) insertedBars.get(0)).endingNumber = movedBar.endingNumber;
                    ((Measure) insertedBars.get(0)).marker = movedBar.marker;
                    movedBar.endingNumber = 0;
                    movedBar.marker = null;
                }
            }
        }
        // Measures added after the last one take over the barline that closed the song.
        this.song.moveClosingBarlines(lastMeasures);
        if (this.trackSelection != null) {
            this.song.usePickupMeasure = true;
            this.song.pickupTimeSignature = this.trackSelection;
        }
        if (this.layout != null) {
            this.layout.rebuildLayout();
        }
    }

    @Override
    public void stop() {
        // Requires a prior play, which sets savedTrackState.
        this.savedTrackState.restore(this.song);
        this.song.audioTracks = Track2.copyAll(this.savedClips);
        this.song.midiTracks = Track.copyTracks(this.savedMarkerList);
        if (this.layout != null) {
            this.layout.rebuildLayout();
        }
    }

    /**
     * Selection order does not matter: notes in measures 7 and 3 give {3, 7}. If either note index
     * is -1, the selected bar's index is used for both, and 0 if that is also -1.
     */
    public static int[] computeRange(ArrayList selectedNotes, Measure selectedBar, Score song) {
        int startIndex = -1;
        int endIndex = -1;
        if (selectedNotes != null && selectedNotes.size() > 0) {
            startIndex = song.measureIndexOfNote((Chord) selectedNotes.get(0));
            endIndex = song.measureIndexOfNote((Chord) ListUtils.itemAt(selectedNotes, 1));
        }
        if (startIndex == -1 || endIndex == -1) {
            int index = song.indexOfMeasure(selectedBar);
            startIndex = index;
            endIndex = index;
        }
        if (startIndex == -1) {
            startIndex = 0;
            endIndex = 0;
        }
        return new int[]{Math.min(startIndex, endIndex), Math.max(startIndex, endIndex)};
    }
}
