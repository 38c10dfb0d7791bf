package com.sc.scorecreator.render.helper;

import com.sc.scorecreator.model.music.Accidental;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.SingleNote;

import java.util.List;

public class SongProcessingHelper {

    /**
     * applies accidental to the single measure know accidental that is applied
     * for key signature
     * 
     * @param noteStops
     * @param accidental
     * @param value
     *            affected note levels of key signature. 0 level matches C note,
     *            1 level matches D (whole note) and so on
     */
    public static void applyAccidentalForMeasure(List<NoteStop> noteStops, Accidental accidental,
            List<Integer> value) {

        for (int i = 0; i < noteStops.size(); i++) {
            NoteStop noteStop = noteStops.get(i);

            if (noteStop.isRestStop()) {
                continue;
            }

            for (SingleNote note : noteStop.getNotes()) {
                if (note.getAccidental() == Accidental.NONE) {

                    // we need to find notes in the measure that the same index
                    boolean found = false;
                    for (int j = i - 1; j >= 0; j--) {
                        NoteStop prevStopSignature = noteStops.get(j);
                        if (prevStopSignature.containNoteIndex(note.getIndex())
                                && prevStopSignature.getAccidentalForNoteIndex(note.getIndex()) != Accidental.NONE) {
                            // if previous note with same index has accidental
                            // change then apply the same accidental
                            // to current note and terminate the loop. note will
                            // not be updated by signature of measure
                            Accidental prevAccidental = prevStopSignature
                                    .getAccidentalForNoteIndex(note.getIndex());
                            note.setAccidental(prevAccidental);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        applyAccidentalForSingleNote(note, value, accidental);
                    }
                }
            }

            if (noteStop.getGracedNotes() == null || noteStop.getGracedNotes().size() == 0) {
                continue;
            }

            for (NoteStop gracedNoteStop : noteStop.getGracedNotes()) {
                for (SingleNote gracedNote : gracedNoteStop.getNotes()) {
                    if (gracedNote.getAccidental() == Accidental.NONE) {

                        // we need to find notes in the measure that the same index
                        boolean found = false;
                        for (int j = i - 1; j >= 0; j--) {
                            NoteStop prevStopSignature = noteStops.get(j);
                            if (prevStopSignature.containNoteIndex(gracedNote.getIndex())
                                    && prevStopSignature.getAccidentalForNoteIndex(gracedNote
                                            .getIndex()) != Accidental.NONE) {
                                // if previous note with same index has accidental
                                // change then apply the same accidental
                                // to current note and terminate the loop. note will
                                // not be updated by signature of measure
                                Accidental prevAccidental = prevStopSignature
                                        .getAccidentalForNoteIndex(gracedNote.getIndex());
                                gracedNote.setAccidental(prevAccidental);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            applyAccidentalForSingleNote(gracedNote, value, accidental);
                        }
                    }
                }
            }
        }
    }

    /**
     * applies accidental for special note
     * @param note
     * @param affectedLevels
     * @param accidental
     */
    public static void applyAccidentalForSingleNote(SingleNote note, List<Integer> affectedLevels,
            Accidental accidental) {
        if (note.getAccidental() == Accidental.NONE && !affectedLevels.isEmpty()) {
            if (affectedLevels.indexOf(note.getIndex() % 7) != -1) {
                // if found note in the affected notes
                note.setAccidental(accidental);
            }
        }
    }

    /**
     * applies accidental for special note in the measure. measure signature
     * will applied only if notes are not found in the previous parts of measure
     * @param note
     * @param measure
     */
    public static void applyAccidentalForSingleNoteInMeasure(SingleNote note, Measure measure) {
        List<Integer> value = MusicTheoryHelper.getAffectedNoteLevelByTone(measure.getTone());
        Accidental accidental = MusicTheoryHelper.getToneAccidental(measure.getTone());
        
        if (note.getAccidental() == Accidental.NONE && !value.isEmpty()) {
            List<NoteStop> stops = measure.getNoteStops();
            int idx = findStopIndex(stops, note);
            if (idx < 0) {
                stops = measure.getNoteStops2();
                idx = Math.max(findStopIndex(stops, note), 0);
            }
            
            idx--;
            
            boolean found = false;
            for (int i = idx; i >= 0; i--) {
                NoteStop prevStopSignature = stops.get(i);
                if (prevStopSignature.containNoteIndex(note.getIndex())
                        && prevStopSignature.getAccidentalForNoteIndex(note.getIndex()) != Accidental.NONE) {
                    // if previous note with same index has accidental
                    // change then apply the same accidental
                    // to current note and terminate the loop. note will
                    // not be updated by signature of measure
                    Accidental prevAccidental = prevStopSignature.getAccidentalForNoteIndex(note.getIndex());
                    note.setAccidental(prevAccidental);
                    found = true;
                    break;
                }
            }
            if (!found) {
            	if (value.contains(note.getIndex() % 7))
            		note.setAccidental(accidental);
            }
        }
    }

    private static int findStopIndex(List<NoteStop> noteStops, SingleNote note) {
        for (int i = 0; i < noteStops.size(); i++) {
            NoteStop n = noteStops.get(i);
            if (n.getNotes().contains(note)) {
                return i;
            }
            if (n.getGracedNotes() != null) {
                for (NoteStop g : n.getGracedNotes()) {
                    if (g.getNotes().contains(note)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public static void unprocessMeasure(List<NoteStop> noteStops, List<Integer> affectedLevels,
            Accidental accidental) {

        for (int i = 0; i < noteStops.size(); i++) {
            NoteStop noteStop = noteStops.get(i);
            
            if (noteStop.isRestStop()) {
                continue;
            }

            for (SingleNote note : noteStop.getNotes()) {
                unprocessSingleNote(note, noteStops, i, affectedLevels, accidental);
            }

            if (noteStop.getGracedNotes() == null || noteStop.getGracedNotes().size() == 0) {
                continue;
            }

            for (NoteStop gracedNoteStop : noteStop.getGracedNotes()) {
                for (SingleNote gracedNote : gracedNoteStop.getNotes()) {
                    unprocessSingleNote(gracedNote, noteStops, i, affectedLevels, accidental);
                }
            }
        }

    }

    public static void unprocessMeasureGroup(List<Measure> measures) {
        // take first signatures, do not change it for all measures
        Measure firstMeasure = measures.get(0);
        List<Integer> affectedLevels = MusicTheoryHelper.getAffectedNoteLevelByTone(firstMeasure
            .getTone());
        Accidental accidental = MusicTheoryHelper.getToneAccidental(firstMeasure.getTone());

        for (Measure measure : measures) {
            unprocessMeasure(measure.getNoteStops(), affectedLevels, accidental);
            unprocessMeasure(measure.getNoteStops2(), affectedLevels, accidental);
        }
    }

    /**
     * checks if note accidental can be removed or changed as redundant
     * @param note
     * @param noteStops
     * @param i
     * @param affectedLevels
     * @param accidental
     */
    private static void unprocessSingleNote(SingleNote note, List<NoteStop> noteStops, int i,
            List<Integer> affectedLevels, Accidental accidental) {

        // unprocessed note does not have natural accidental
        // because it is redundant. replace it by accidental none
        if (note.getAccidental() == Accidental.NATURAL) {
            note.setAccidental(Accidental.NONE);
        }

        if (note.getAccidental() == Accidental.NONE) {
            boolean found = false;
            NoteStop prevStop;

            for (int k = i - 1; k >= 0; k--) {
                prevStop = noteStops.get(k);
                if (!prevStop.containNoteIndex(note.getIndex())) {
                    continue;
                }

                Accidental prevAccidental = prevStop.getAccidentalForNoteIndex(note.getIndex());
                if (prevAccidental != Accidental.NONE) {
                    if (prevAccidental == Accidental.SHARP || prevAccidental == Accidental.FLAT) {
                        note.setAccidental(Accidental.NATURAL);
                    }
                    found = true;
                    break;
                }
            }

            if (!found) {
                // we have measure signature to make redundant accidental changes
                if (affectedLevels.contains(note.getIndex() % 7)) {
                    note.setAccidental(Accidental.NATURAL);
                }
            }
        } else {
            boolean found = false;
            NoteStop prevStop;

            for (int k = i - 1; k >= 0; k--) {
                prevStop = noteStops.get(k);
                if (!prevStop.containNoteIndex(note.getIndex())) {
                    continue;
                }

                Accidental prevAccidental = prevStop.getAccidentalForNoteIndex(note.getIndex());

                if (prevAccidental != Accidental.NONE) {
                    if (prevStop.getAccidentalForNoteIndex(note.getIndex()) == note
                            .getAccidental()) {
                        note.setAccidental(Accidental.NONE);
                    }
                    found = true;
                    break;
                }
            }

            if (!found) {
                // need to compare with signature
                if (affectedLevels.contains(note.getIndex() % 7)
                        && note.getAccidental() == accidental) {
                    // signature covers this accidental
                    note.setAccidental(Accidental.NONE);
                }
            }
        }
    }
}
