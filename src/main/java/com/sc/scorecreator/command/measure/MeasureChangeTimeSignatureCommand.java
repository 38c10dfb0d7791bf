/*
 * Changes the time signature of one measure position across every track of a song, with undo and
 * redo. The constructor snapshots the song-level signatures and, for each track, the measure's
 * properties and both note-stop voices. execute updates the song's main and pickup signatures when
 * the first or second measure is edited. It then either swaps in a re-signed copy of each measure
 * or, when the shorter signature no longer holds the notes, splits each track's measure into
 * several aligned measures. undo removes the numOfNewMeasures measures that execute inserted and
 * rebuilds the original from the snapshots, so execute must run before undo.
 */
package com.sc.scorecreator.command.measure;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.MeasureProperties;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.TimeSignature;

import java.util.ArrayList;
import java.util.List;

public class MeasureChangeTimeSignatureCommand extends Command {

    Song song;
    int measureIndex;

    /**
     * Signatures of the edited measure before the change, read from the first track long enough to
     * contain it; originalTimeSig's duration is the yardstick for the overflow test in execute.
     */
    TimeSignature originalTimeSig;
    TimeSignature originalBeamingTimeSig;
    /**
     * Song-level main, pickup and beaming signatures as they were at construction, written back
     * unchanged by undo.
     */
    TimeSignature originalSongTimeSig;
    TimeSignature originalSongPickupTimeSig;
    TimeSignature originalSongBeamTimeSignature;

    TimeSignature modifiedTimeSig;
    TimeSignature modifiedBeamingTimeSig;

    /**
     * Per-track snapshots indexed like song.getTracks(); a track too short to hold the measure
     * gets null in all three lists so the indices stay aligned with the tracks.
     */
    List<MeasureProperties> listOriginalMeasureProperties;
    List<List<NoteStop>> listOriginalNoteStops;
    List<List<NoteStop>> listOriginalNoteStops2;
    /**
     * How many measures execute put in place of the edited one: 1 without overflow, otherwise the
     * largest split count across tracks; undo removes exactly this many.
     */
    int numOfNewMeasures;

    public MeasureChangeTimeSignatureCommand(final Song song, final int measureIndex, final TimeSignature modifiedTimeSig) {
        this.song = song;
        this.measureIndex = measureIndex;

        // Only the first track that reaches measureIndex supplies the original signatures; if no
        // track does, both fields remain null.
        for (NoteTrack track : song.getTracks()) {
            if (track.getMeasures().size() > this.measureIndex) {
                Measure measure = track.getMeasures().get(this.measureIndex);

                originalTimeSig = measure.getTimeSignature();
                originalBeamingTimeSig = measure.getBeamingTimeSignature();
                break;
            }
        }

        originalSongTimeSig = this.song.getTimeSignature();
        originalSongPickupTimeSig = this.song.getPickUpTimeSignature();
        originalSongBeamTimeSignature = this.song.getSongFormat().getBeamingTimeSignature();

        this.modifiedTimeSig = modifiedTimeSig;
        // The beam grouping for the new signature is derived by the helper rather than passed in
        // by the caller.
        modifiedBeamingTimeSig = MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(modifiedTimeSig);

        this.listOriginalMeasureProperties = new ArrayList<MeasureProperties>();
        this.listOriginalNoteStops = new ArrayList<List<NoteStop>>();
        this.listOriginalNoteStops2 = new ArrayList<List<NoteStop>>();
        for (NoteTrack track : song.getTracks()) {
            if (track.getMeasures().size() > this.measureIndex) {
                Measure measure = track.getMeasures().get(this.measureIndex);
                MeasureProperties measureProperties = new MeasureProperties(measure);
                this.listOriginalMeasureProperties.add(measureProperties);

                // Copies of the voice lists rather than the live lists, so later edits to the
                // measure's lists leave the snapshot intact; the note-stop objects themselves are
                // shared.
                List<NoteStop> allNoteStops = new ArrayList<NoteStop>();
                allNoteStops.addAll(measure.getNoteStops());
                this.listOriginalNoteStops.add(allNoteStops);

                List<NoteStop> allRestNoteStops = new ArrayList<NoteStop>();
                allRestNoteStops.addAll(measure.getNoteStops2());
                this.listOriginalNoteStops2.add(allRestNoteStops);
            } else {
                this.listOriginalMeasureProperties.add(null);
                this.listOriginalNoteStops.add(null);
                this.listOriginalNoteStops2.add(null);
            }
        }
    }

    @Override
    public void execute() {
        NoteTrack longestTrack = song.getLongestTrack();

        // Editing the first measure: in a one-measure song it becomes the song's signature and no
        // pickup remains; otherwise it is a pickup signature unless it equals the second measure's
        // signature on the longest track.
        if (measureIndex == 0) {
            if (longestTrack.getMeasures().size() == 1) {
                song.setTimeSignature(modifiedTimeSig);
                song.getSongFormat().setBeamingTimeSignature(modifiedBeamingTimeSig);
                song.setPickUpTimeSignature(null);
            } else {
                Measure secondMeasure = longestTrack.getMeasures().get(1);

                if (secondMeasure.getTimeSignature().equals(modifiedTimeSig)) {
                    song.setPickUpTimeSignature(null);
                } else {
                    song.setPickUpTimeSignature(modifiedTimeSig);
                }
            }
        }
        // Editing the second measure makes it the song's main signature; the first measure then
        // counts as a pickup only when its signature differs from the new one.
        if (measureIndex == 1) {
            song.setTimeSignature(modifiedTimeSig);
            song.getSongFormat().setBeamingTimeSignature(modifiedBeamingTimeSig);

            Measure firstMeasure = longestTrack.getMeasures().get(0);
            if (firstMeasure.getTimeSignature().equals(modifiedTimeSig)) {
                song.setPickUpTimeSignature(null);
            } else {
                song.setPickUpTimeSignature(firstMeasure.getTimeSignature());
            }
        }

        // Durations in 1920ths; originalTimeSig comes from the snapshot, so every track is
        // compared against the same original length.
        short originalMeasureDuration = originalTimeSig.getNumOf1920ths();
        short modifiedMeasureDuration = modifiedTimeSig.getNumOf1920ths();

        // A shorter measure overflows when any track's voice no longer fits into it
        boolean hasOverflow = false;
        // Only a shorter measure can overflow, and a voice with one stop or none is not summed.
        // Example: original 1920, modified 1440, a voice of four stops of 480 sums to 1920 > 1440,
        // so hasOverflow becomes true and the track loop stops.
        if (modifiedMeasureDuration < originalMeasureDuration) {
            for (NoteTrack track : song.getTracks()) {
                if (track.getMeasures().size() > measureIndex) {
                    Measure measure = track.getMeasures().get(measureIndex);
                    if (modifiedMeasureDuration < originalMeasureDuration) {
                        boolean overflow = false;
                        if (measure.getNoteStops().size() > 1) {
                            int totalNoteStopDurations = 0;
                            for (NoteStop ns : measure.getNoteStops()) {
                                totalNoteStopDurations += ns.getNumOf1920ths();
                            }
                            if (totalNoteStopDurations > modifiedMeasureDuration) {
                                overflow = true;
                            }
                        }
                        if (!overflow && measure.getNoteStops2().size() > 1) {
                            int totalNoteStopDurations = 0;
                            for (NoteStop ns : measure.getNoteStops2()) {
                                totalNoteStopDurations += ns.getNumOf1920ths();
                            }
                            if (totalNoteStopDurations > modifiedMeasureDuration) {
                                overflow = true;
                            }
                        }

                        if (overflow) {
                            hasOverflow = true;
                            break;
                        }
                    }
                }
            }
        }

        if (hasOverflow) {
            TimeSignature remainingMeasuresTimeSig;
            TimeSignature remainingMeasuresBeamTimeSig;

            // Measures created after the first take the signature of the measure that follows on
            // the longest track, or the song's signature when the edited measure is its last.
            if (this.measureIndex < longestTrack.getMeasures().size() - 1) {
                Measure nextMeasure = longestTrack.getMeasures().get(this.measureIndex + 1);
                remainingMeasuresTimeSig = nextMeasure.getTimeSignature();
                remainingMeasuresBeamTimeSig = nextMeasure.getBeamingTimeSignature();
            } else {
                remainingMeasuresTimeSig = song.getTimeSignature();
                remainingMeasuresBeamTimeSig = song.getSongFormat().getBeamingTimeSignature();
            }

            // One list of replacement measures per track, in track order, so index i matches track
            // i in the rebuild loop below; tracks without the measure get an empty list.
            List<List<Measure>> allNewTrackMeasures = new ArrayList<List<Measure>>();
            int maxNewMeasureCount = 0;

            for (NoteTrack track : song.getTracks()) {
                List<Measure> newTrackMeasures = new ArrayList<Measure>();
                allNewTrackMeasures.add(newTrackMeasures);

                if (track.getMeasures().size() > measureIndex) {
                    Measure measure = track.getMeasures().get(measureIndex);

                    // Split targets for both voices: first the modified signature, then the
                    // remaining signature.
                    List<MeasureProperties> listMeasurePro = new ArrayList<MeasureProperties>();
                    MeasureProperties measureProperties1 = new MeasureProperties();
                    measureProperties1.setTimeSignature(modifiedTimeSig);
                    listMeasurePro.add(measureProperties1);
                    MeasureProperties measureProperties2 = new MeasureProperties();
                    measureProperties2.setTimeSignature(remainingMeasuresTimeSig);
                    listMeasurePro.add(measureProperties2);

                    List<Measure> measuresForPart1 = Measure.calculateMeasureFromNoteStops(measure.getNoteStops(), listMeasurePro);
                    List<Measure> measuresForPart2 = Measure.calculateMeasureFromNoteStops(measure.getNoteStops2(), listMeasurePro);
                    // The two voices may split into different counts; the track gets as many
                    // measures as the longer voice needs, and the other voice leaves later
                    // measures empty.
                    int trackNewMeasuresSpread = Math.max(measuresForPart1.size(), measuresForPart2.size());
                    for (int i = 0; i < trackNewMeasuresSpread; i++) {
                        Measure newMeasure = new Measure();
                        newTrackMeasures.add(newMeasure);

                        // The first replacement keeps all of the original measure's properties but
                        // takes the new signatures; later ones inherit only tempo, clef and tone.
                        if (i == 0) {
                            Measure.copyMeasureProperties(newMeasure, measure);
                            newMeasure.setTimeSignature(modifiedTimeSig);
                            newMeasure.setBeamingTimeSignature(modifiedBeamingTimeSig);
                        } else {
                            newMeasure.setTimeSignature(remainingMeasuresTimeSig);
                            newMeasure.setBeamingTimeSignature(remainingMeasuresBeamTimeSig);
                            newMeasure.setTempo(measure.getTempo());
                            newMeasure.setClef(measure.getClef());
                            newMeasure.setTone(measure.getTone());
                        }

                        if (i < measuresForPart1.size()) {
                            Measure part = measuresForPart1.get(i);
                            newMeasure.getNoteStops().addAll(part.getNoteStops());
                        }

                        if (i < measuresForPart2.size()) {
                            Measure part = measuresForPart2.get(i);
                            newMeasure.getNoteStops2().addAll(part.getNoteStops2());
                        }
                    }
                }
                // Every track must end up with the same number of new measures so measure
                // positions stay aligned across tracks.
                maxNewMeasureCount = Math.max(maxNewMeasureCount, newTrackMeasures.size());
            }

            int trackCount = song.getTracks().size();
            numOfNewMeasures = maxNewMeasureCount;
            for (int i = 0; i < trackCount; i++) {
                NoteTrack track = song.getTracks().get(i);

                if (track.getMeasures().size() > measureIndex) {
                    // The sublists are views of the current list; they are copied into a fresh
                    // list before setMeasures replaces it.
                    List<Measure> measuresBeforeEdited = null;
                    if (measureIndex > 0) {
                        measuresBeforeEdited = track.getMeasures().subList(0, measureIndex);
                    }
                    List<Measure> measuresAfterEdited = null;
                    if (measureIndex + 1 < track.getMeasures().size()) {
                        measuresAfterEdited = track.getMeasures().subList(measureIndex + 1, track.getMeasures().size());
                    }

                    List<Measure> tmpTrackMeasures = new ArrayList<Measure>();
                    if (measuresBeforeEdited != null) {
                        tmpTrackMeasures.addAll(measuresBeforeEdited);
                    }

                    List<Measure> newTrackMeasures = allNewTrackMeasures.get(i);
                    // Pad shorter tracks with empty measures carrying the matching signatures and
                    // the original tempo, clef and tone. Example: if one track splits into 2
                    // measures and another into 1, the second gets one padding measure with the
                    // remaining signature.
                    if (newTrackMeasures.size() < maxNewMeasureCount) {
                        Measure measure = track.getMeasures().get(measureIndex);

                        int missingMeasureCount = maxNewMeasureCount - newTrackMeasures.size();
                        for (int k = 0; k < missingMeasureCount; k++) {
                            Measure newMeasure = new Measure();
                            newTrackMeasures.add(newMeasure);

                            if (newTrackMeasures.size() == 1) {
                                newMeasure.setTimeSignature(modifiedTimeSig);
                                newMeasure.setBeamingTimeSignature(modifiedBeamingTimeSig);
                            } else {
                                newMeasure.setTimeSignature(remainingMeasuresTimeSig);
                                newMeasure.setBeamingTimeSignature(remainingMeasuresBeamTimeSig);
                            }

                            newMeasure.setTempo(measure.getTempo());
                            newMeasure.setClef(measure.getClef());
                            newMeasure.setTone(measure.getTone());
                        }
                    }
                    tmpTrackMeasures.addAll(newTrackMeasures);

                    if (measuresAfterEdited != null) {
                        tmpTrackMeasures.addAll(measuresAfterEdited);
                    }
                    track.setMeasures(tmpTrackMeasures);
                }
            }
        } else {
            // No overflow: each track's measure is replaced by a copy carrying the new signatures
            // and the same note stops, one for one.
            numOfNewMeasures = 1;
            for (NoteTrack track : song.getTracks()) {
                if (track.getMeasures().size() > measureIndex) {
                    Measure measure = track.getMeasures().get(measureIndex);

                    Measure newMeasure = new Measure(measure);
                    newMeasure.setTimeSignature(modifiedTimeSig);
                    newMeasure.setBeamingTimeSignature(modifiedBeamingTimeSig);

                    // The voice lists are cleared and refilled from the original's lists, so the
                    // copy holds the same note-stop objects whatever the copy constructor put
                    // there.
                    newMeasure.getNoteStops().clear();
                    newMeasure.getNoteStops().addAll(measure.getNoteStops());

                    newMeasure.getNoteStops2().clear();
                    newMeasure.getNoteStops2().addAll(measure.getNoteStops2());

                    // The copy takes the original's position: the original is removed first, then
                    // the copy is inserted at measureIndex.
                    track.getMeasures().remove(measure);
                    track.getMeasures().add(measureIndex, newMeasure);
                }
            }
        }
    }

    @Override
    public void undo() {
        // Song-level signatures go back to their construction-time values whichever branch execute
        // took.
        song.setTimeSignature(originalSongTimeSig);
        song.setPickUpTimeSignature(originalSongPickupTimeSig);
        song.getSongFormat().setBeamingTimeSignature(originalSongBeamTimeSignature);

        int trackCount = song.getTracks().size();
        for (int i = 0; i < trackCount; i++) {
            NoteTrack track = song.getTracks().get(i);

            // Tracks are matched to snapshots by index, so the track list must keep the order and
            // size it had at construction.
            if (track.getMeasures().size() > measureIndex) {
                // Removes the numOfNewMeasures measures execute inserted at measureIndex, for
                // example the 2 left by a split, then inserts one measure rebuilt from the
                // snapshot.
                List<Measure> subList = track.getMeasures().subList(measureIndex, measureIndex + numOfNewMeasures);
                track.getMeasures().removeAll(subList);

                Measure newMeasure = new Measure();
                newMeasure.setMeasureProperties(listOriginalMeasureProperties.get(i));
                newMeasure.getNoteStops().addAll(listOriginalNoteStops.get(i));
                newMeasure.getNoteStops2().addAll(listOriginalNoteStops2.get(i));
                track.getMeasures().add(measureIndex, newMeasure);
            }
        }
    }

    @Override
    public void redo() {
        execute();
    }
}
