/*
 * Adds, changes or removes the song's pickup measure time signature and reflows each non-empty
 * track's notes into measures to match. The constructor records the pickup signature and the
 * first-measure signature for both before and after the change. Execute and undo each pass one
 * pair to setTimeSignature. That method rebuilds a track's measures from its note stops, using
 * per-measure properties copied from the existing measures.
 */
package com.sc.scorecreator.command.song;

import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.MeasureProperties;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.TimeSignature;

import java.util.ArrayList;
import java.util.List;

public class SongChangePickupMeasureCommand extends SongCommand {

    private TimeSignature originalTimeSig;
    /**
     * Signature of measure 0 in the first track that has measures, or the old pickup signature
     * when no track has any; that fallback can be null.
     */
    private TimeSignature originalFirstMeasureTimeSig;
    private TimeSignature modifiedTimeSig;

    // When no pickup measure time signature is selected,
    // modifiedTimeSig is null and modifiedFirstMeasureTimeSig
    // is taken from the second measure (or the song's time
    // signature if there is none).
    //
    // Otherwise, the modifiedTimeSig and modifiedFirstMeasureTimeSig
    // are the same.
    private TimeSignature modifiedFirstMeasureTimeSig;

    public SongChangePickupMeasureCommand(Song song, TimeSignature newTimeSig) {
        super(song);
        originalTimeSig = song.getPickUpTimeSignature();

        for (NoteTrack track : song.getTracks()) {
            if (track.getMeasures().size() > 0) {
                originalFirstMeasureTimeSig = track.getMeasures().get(0).getTimeSignature();
                break;
            }
        }

        if (originalFirstMeasureTimeSig == null) {
            originalFirstMeasureTimeSig = song.getPickUpTimeSignature();
        }

        modifiedTimeSig = newTimeSig;

        if (newTimeSig == null) {
            for (NoteTrack track : song.getTracks()) {
                // Measure 1 exists only with at least two measures. Example: removing a 3/4 pickup
                // before 4/4 measures gives 4/4 for the new first measure.
                if (track.getMeasures().size() > 1) {
                    modifiedFirstMeasureTimeSig = track.getMeasures().get(1).getTimeSignature();
                    break;
                }
            }

            if (modifiedFirstMeasureTimeSig == null) {
                modifiedFirstMeasureTimeSig = song.getTimeSignature();
            }
        } else {
            modifiedFirstMeasureTimeSig = newTimeSig;
        }
    }

    public void setTimeSignature(TimeSignature timeSignature, TimeSignature firstMeasureTimeSignature) {
        song.setPickUpTimeSignature(timeSignature);
        // The flag follows the signature, so passing null both clears the pickup signature and
        // turns the pickup measure off.
        song.setUsePickupMeasure(timeSignature != null);

        for (NoteTrack noteTrack : song.getTracks()) {
            if (noteTrack.getMeasures().isEmpty()) {
                continue;
            }

            // One properties entry per existing measure, copied field by field so that only the
            // first measure's time signature can change.
            List<MeasureProperties> measurePropertiesList = new ArrayList<>();
            for (int i = 0; i < noteTrack.getMeasures().size(); i++) {
                Measure measure = noteTrack.getMeasures().get(i);

                MeasureProperties measureProperties = new MeasureProperties();
                // A null firstMeasureTimeSignature keeps measure 0's current signature; this
                // happens on undo when no original first-measure signature could be found.
                measureProperties.setTimeSignature(i == 0 && firstMeasureTimeSignature != null ?
                        firstMeasureTimeSignature : measure.getTimeSignature());
                measureProperties.setBeamingTimeSignature(measure.getBeamingTimeSignature());
                measureProperties.setTempo(measure.getTempo());
                measureProperties.setTone(measure.getTone());
                measureProperties.setClef(measure.getClef());
                measureProperties.setMarker(measure.getMarker());
                measureProperties.setRepeatBegin(measure.isRepeatBegin());
                measureProperties.setRepeatEnd(measure.isRepeatEnd());
                measureProperties.setEnding(measure.getEnding());
                measureProperties.setBarLine(measure.getBarLine());
                measureProperties.setRepeatDirection(measure.getRepeatDirection());

                measurePropertiesList.add(measureProperties);
            }

            // Measures are recalculated separately from the stops fetched with argument 1 and with
            // argument 2, named as the first and second layer, using the same properties list.
            List<Measure> newMeasures = Measure.calculateMeasureFromNoteStops(noteTrack.getAllNoteStopsFromMeasureIndex(0, 1), measurePropertiesList);
            List<Measure> newMeasuresLayer2 = Measure.calculateMeasureFromNoteStops(noteTrack.getAllNoteStopsFromMeasureIndex(0, 2), measurePropertiesList);

            List<Measure> finalMeasures = new ArrayList<>();
            // The final list starts with the first-layer measures; the loop below merges
            // second-layer stops into them or appends extra second-layer measures.
            finalMeasures.addAll(newMeasures);

            int numberOfMeasure = Math.max(newMeasures.size(), newMeasuresLayer2.size());
            for (int i = 0; i < numberOfMeasure; i++) {
                // Where both results have measure i, the second-layer measure's getNoteStops2
                // entries are added to the first-layer measure; where only the second result has
                // it, that whole measure is appended.
                if (i < newMeasures.size() && i < newMeasuresLayer2.size()) {
                    Measure firstLayerMeasure = newMeasures.get(i);
                    Measure secondLayerMeasure = newMeasuresLayer2.get(i);

                    firstLayerMeasure.getNoteStops2().addAll(secondLayerMeasure.getNoteStops2());
                } else if (i < newMeasuresLayer2.size()) {
                    finalMeasures.add(newMeasuresLayer2.get(i));
                }
            }

            // The track's existing measures list is cleared and refilled in place, not replaced
            // with a new list.
            noteTrack.getMeasures().clear();
            noteTrack.getMeasures().addAll(finalMeasures);
        }
    }

    @Override
    public void execute() {
        setTimeSignature(modifiedTimeSig, modifiedFirstMeasureTimeSig);
    }

    @Override
    public void undo() {
        setTimeSignature(originalTimeSig, originalFirstMeasureTimeSig);
    }

    @Override
    public void redo() {
        execute();
    }
}
