/*
 * Deletes measures startIndex up to endIndex (exclusive) from every staff, pulls the later events
 * of audioTracks and midiTracks back by the removed tick span, and can reverse this. The first
 * play computes the result and records the score before and after the edit. Later plays restore
 * the after-state, and stop restores the before-state, so stop needs a prior play. A marking
 * inside the range moves to the next bar, and a range starting at measure 0 clears the pickup
 * setting.
 */
package app.edit.undo;

import app.model.Measure;
import app.model.Duration;
import app.model.Score;
import app.model.Staff;
import app.model.Track;
import app.model.Track2;

import app.history.TrackSnapshot;

import app.ui3.ScoreLayout;

import app.web.Timeline;

import java.util.ArrayList;
import java.util.Iterator;

public final class ColumnRangeAction extends BaseEdit {
    public final int startIndex;
    public final int endIndex;
    public boolean trimmed;
    public TrackSnapshot savedTrackState;
    public TrackSnapshot newTrackState;
    public ArrayList savedClips;
    public ArrayList savedMarkerList;
    public boolean savedLoop;
    public Duration savedMarkers;
    public ArrayList newClips;
    public ArrayList newMarkerList;

    public ColumnRangeAction(ScoreLayout layout, Score song, int startIndex, int endIndex) {
        super(layout, song);
        // Bounds are clamped so that 0 <= startIndex <= endIndex; a call with (-3, -1) gives 0 and
        // 0, an empty range that removes nothing.
        this.startIndex = Math.max(0, startIndex);
        this.endIndex = Math.max(this.startIndex, endIndex);
    }

    @Override
    public void play() {
        // Null only before the first play, so this branch runs once and every later play takes the
        // stored-result branch.
        if (this.savedTrackState == null) {
            this.savedTrackState = TrackSnapshot.capture(this.song);
            this.savedClips = Track2.copyAll(this.song.audioTracks);
            this.savedMarkerList = Track.copyTracks(this.song.midiTracks);
            boolean noMarkers = this.savedClips.isEmpty() && this.savedMarkerList.isEmpty();
            // Ticks are read while the range still exists in the score; -1 marks that there is
            // nothing to shift and skips the shift below.
            long timelineStart = noMarkers ? -1L : Timeline.measureToTick(this.startIndex, this.song);
            long timelineEnd = noMarkers ? -1L : Timeline.measureToTick(this.endIndex, this.song);
            this.savedLoop = this.song.usePickupMeasure;
            this.savedMarkers = this.song.pickupTimeSignature;
            int measureCount = this.song.measureCount();
            int clampedEnd = Math.min(this.endIndex, measureCount);
            int endingToCarry = 0;
            String markerToCarry = null;
            // Skipped when nothing follows the range, since no bar would be left to receive the
            // marking.
            if (clampedEnd < measureCount) {
                // Find the last marked measure at or before the end of the removed range
                ArrayList measureIndices = this.song.swingMeasureIndices();
                int endingIdx = -1;
                int m = 0;
                while (true) {
                    // Stops at the first entry above clampedEnd, so for an ascending list like [2,
                    // 5, 9] with clampedEnd 6 the loop leaves endingIdx at 5.
                    if (m >= measureIndices.size() || ((Integer) measureIndices.get(m)).intValue() > clampedEnd) {
                        break;
                    }
                    endingIdx = ((Integer) measureIndices.get(m)).intValue();
                    m++;
                }
                // Carried only if the marked measure is removed; with startIndex 4 and clampedEnd
                // 6, index 5 qualifies, but 6 is the surviving bar and keeps its own marking.
                if (endingIdx >= this.startIndex && endingIdx < clampedEnd) {
                    Iterator it = this.song.tracks.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        Staff staff = (Staff) it.next();
                        if (endingIdx < staff.bars.size() && staff.bars.get(endingIdx).hasTuplet()) {
                            endingToCarry = staff.bars.get(endingIdx).endingNumber;
                            markerToCarry = staff.bars.get(endingIdx).marker;
                            break;
                        }
                    }
                }
            }
            // Read before deleting, while those measures still end the song.
            ArrayList lastMeasures = this.song.lastMeasures();
            Iterator it2 = this.song.tracks.iterator();
            while (it2.hasNext()) {
                Staff staff2 = (Staff) it2.next();
                // Each staff is clamped to its own length; a staff no longer than startIndex loses
                // nothing.
                int end = Math.min(this.endIndex, staff2.bars.size());
                if (end > this.startIndex) {
                    staff2.bars.subList(this.startIndex, end).clear();
                }
            }
            // With the last measures deleted, the one that now ends the song takes their closing barline.
            this.song.moveClosingBarlines(lastMeasures);
            // Carry the removed marking over to the bar that now takes its place
            if (endingToCarry > 0) {
                Iterator it3 = this.song.tracks.iterator();
                while (it3.hasNext()) {
                    Staff staff3 = (Staff) it3.next();
                    if (this.startIndex < staff3.bars.size()) {
                        staff3.bars.get(this.startIndex).endingNumber = endingToCarry;
                        staff3.bars.get(this.startIndex).marker = markerToCarry;
                    }
                }
            }
            // Recorded so that redo clears the pickup settings again and undo puts back savedLoop
            // and savedMarkers; clampedEnd > 0 means at least one existing measure was removed.
            this.trimmed = this.startIndex == 0 && clampedEnd > 0 && this.song.usePickupMeasure;
            if (this.trimmed) {
                this.song.usePickupMeasure = false;
                this.song.pickupTimeSignature = null;
            }
            this.song.syncSwingMarks();
            this.newTrackState = TrackSnapshot.capture(this.song);
            this.newClips = Track2.copyAll(this.savedClips);
            this.newMarkerList = Track.copyTracks(this.savedMarkerList);
            if (timelineStart >= 0 && timelineEnd > timelineStart) {
                // The offset is negative: removing ticks 1920 to 3840 moves events from 1920 on by
                // -1920; the check skips an empty or unmeasured range.
                Timeline.shiftTime(this.newClips, timelineStart, timelineStart - timelineEnd);
                Track.shiftEvents(this.newMarkerList, timelineStart, timelineStart - timelineEnd);
            }
            // The song is never handed the stored lists themselves, only copyAll results, in play
            // and stop alike.
            this.song.audioTracks = Track2.copyAll(this.newClips);
            this.song.midiTracks = Track.copyTracks(this.newMarkerList);
        } else {
            this.newTrackState.restore(this.song);
            this.song.audioTracks = Track2.copyAll(this.newClips);
            this.song.midiTracks = Track.copyTracks(this.newMarkerList);
            if (this.trimmed) {
                this.song.usePickupMeasure = false;
                this.song.pickupTimeSignature = null;
            }
        }
        if (this.layout != null) {
            this.layout.rebuildLayout();
        }
    }

    @Override
    public void stop() {
        // The pickup fields are put back only when play changed them.
        this.savedTrackState.restore(this.song);
        this.song.audioTracks = Track2.copyAll(this.savedClips);
        this.song.midiTracks = Track.copyTracks(this.savedMarkerList);
        if (this.trimmed) {
            this.song.usePickupMeasure = this.savedLoop;
            this.song.pickupTimeSignature = this.savedMarkers;
        }
        if (this.layout != null) {
            this.layout.rebuildLayout();
        }
    }
}
