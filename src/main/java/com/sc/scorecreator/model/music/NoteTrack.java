package com.sc.scorecreator.model.music;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.command.chord.ChordTransposeCommand;
import com.sc.scorecreator.command.note.NoteTransposeCommand;
import com.sc.scorecreator.command.track.TrackChangeKeyCommand;
import com.sc.scorecreator.command.track.TrackTransposeCommand;
import com.sc.scorecreator.persistence.XmlPersistenceHelper;
import com.sc.scorecreator.render.helper.SongProcessingHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Class NoteTrack.
 */
public class NoteTrack implements Serializable {

    /**
     * The clef.
     */
    private Clef clef;

    /**
     * The instrument.
     */
    private Instrument instrument;

    /**
     * The tone.
     */
    private Tone tone;

    /**
     * The accompany.
     */
    private boolean accompany;

    /**
     * The two layer mode.
     */
    private boolean twoLayerMode;

    /**
     * The measures.
     */
    private List<Measure> measures;

    /**
     * The transposing semitone.
     */
    private int transposingSemitone;

    /**
     * Instantiates a new note track.
     */
    public NoteTrack() {
        this.clef = Clef.G;
        this.instrument = Instrument.UNDEFINED_INSTRUMENT;
        this.tone = Tone.NO_ACCIDENTALS;
        this.accompany = false;
        this.twoLayerMode = true;
        this.measures = new ArrayList<>();
    }

    /**
     * Copy constructor.
     *
     * @param toCopy the to copy
     */
    public NoteTrack(NoteTrack toCopy) {
        this.accompany = toCopy.accompany;
        this.twoLayerMode = toCopy.twoLayerMode;
        this.clef = toCopy.clef;
        this.instrument = toCopy.instrument;
        this.tone = toCopy.tone;
        this.transposingSemitone = toCopy.transposingSemitone;
        // Measures are copied one by one through Measure's copy constructor. The enum-typed fields
        // are shared.
        measures = new ArrayList<>();
        for (Measure measure : toCopy.measures) {
            measures.add(new Measure(measure));
        }
    }

    /**
     * Gets the all NoteStops from specified Measure index.
     *
     * @param index the index
     * @return the all NoteStops from specified Measure index
     */
    public List<NoteStop> getAllNoteStopsFromMeasureIndex(int index) {
        return getAllNoteStopsFromMeasureIndexToMeasureIndex(index, measures.size(), 1);
    }

    /**
     * Gets all NoteStops from specified Measure index and layer.
     * @param index the index
     * @param layer the layer
     * @return all NoteStops from specified Measure index and layer
     */
    public List<NoteStop> getAllNoteStopsFromMeasureIndex(int index, int layer) {
        return getAllNoteStopsFromMeasureIndexToMeasureIndex(index, measures.size(), layer);
    }

    /**
     * Gets the all NoteStops of layer specified from  one specified Measure index to another.
     *
     * @param from  the from
     * @param to    the to
     * @param layer the layer
     *
     * @return the all NoteStops from specified Measure index to another
     */
    public List<NoteStop> getAllNoteStopsFromMeasureIndexToMeasureIndex(int from, int to, int layer) {
        // to is clamped to the measure count, but from is not checked. A from equal to or past to
        // gives an empty list. A layer of 1 selects the first layer, and any other value selects
        // the second.
        List<NoteStop> noteStops = new ArrayList<>();
        int measuresSize = measures.size();
        if (to > measuresSize) {
            to = measuresSize;
        }
        for (int i = from; i < to; i++) {
            Measure measure = measures.get(i);
            noteStops.addAll(layer == 1 ? measure.getNoteStops() : measure.getNoteStops2());
        }
        return noteStops;
    }

    /**
     * Gets all NoteStops from specified NoteStop.
     *
     * @param noteStop the note stop
     * @return the all NoteStops from specified NoteStop
     */
    public List<NoteStop> getAllNoteStopsFromNoteStop(NoteStop noteStop) {
        // Searches the first layer only, so a second-layer NoteStop gives an empty list. The
        // result starts with noteStop itself and is a subList view of a freshly built list.
        List<NoteStop> allNoteStop = getAllNoteStopsFromMeasureIndex(0);
        int index = allNoteStop.indexOf(noteStop);
        return (index == -1) ? Collections.emptyList() : allNoteStop.subList(index, allNoteStop.size());
    }

    /**
     * Gets all NoteStops from track  before specified NoteStop.
     * @param noteStop the note stop
     * @return the all NoteStops before specified NoteStop
     */
    public List<NoteStop> getAllNoteStopsBeforeNoteStop(NoteStop noteStop) {
        // Any layer other than 1 is searched in the second layer. The result excludes noteStop and
        // may span earlier measures.
        if (noteStop.getLayer() == 1) {
            List<NoteStop> allNoteStop = getAllNoteStopsFromMeasureIndex(0, 1);
            int index = allNoteStop.indexOf(noteStop);
            return (index == -1) ? Collections.emptyList() : allNoteStop.subList(0, index);
        }
        List<NoteStop> allNoteStop = getAllNoteStopsFromMeasureIndex(0, 2);
        int index = allNoteStop.indexOf(noteStop);
        return (index == -1) ? Collections.emptyList() : allNoteStop.subList(0, index);
    }

    /**
     * Gets NoteStop going before specified NoteStop.
     * @param noteStop the note stop
     * @return the NoteStop going before specified NoteStop
     */
    public NoteStop getNoteStopBeforeNoteStop(NoteStop noteStop) {
        if (noteStop.getLayer() == 1) {
            List<NoteStop> allNoteStop = getAllNoteStopsFromMeasureIndex(0, 1);
            int index = allNoteStop.indexOf(noteStop);
            // Null both for the first NoteStop of the layer and for one not found. The previous
            // NoteStop may belong to an earlier measure.
            return (index == -1 || index <= 0) ? null : allNoteStop.get(index - 1);
        }
        List<NoteStop> allNoteStop = getAllNoteStopsFromMeasureIndex(0, 2);
        int index = allNoteStop.indexOf(noteStop);
        return (index == -1 || index <= 0) ? null : allNoteStop.get(index - 1);
    }

    /**
     * Gets the all first-layer noteStops after specified NoteStop.
     *
     * @param noteStop the note stop
     * @return the all noteStops after specified NoteStop
     */
    public List<NoteStop> getAllNoteStopsAfterNoteStop(NoteStop noteStop) {
        // First layer only. noteStop itself is excluded from the result.
        List<NoteStop> allNoteStop = getAllNoteStopsFromMeasureIndex(0);
        int index = allNoteStop.indexOf(noteStop);
        return index == -1 ? Collections.emptyList() : allNoteStop.subList(index + 1, allNoteStop.size());

    }

    /**
     * Calculate noteStops columns.
     *
     * @return the list of columns, currently always empty
     */
    public List<NoteStop> calculateNoteStopColumns() {
        List<NoteStop> columns = new ArrayList<>();
        for (Measure measure : measures) {

        }
        return columns;
    }

    /**
     * Gets the SingleNotes of all noteStops from measure index.
     *
     * @param index the index of the measure
     * @return the SingleNotes in noteStops
     */
    public List<SingleNote> getAllSingleNoteFromMeasureIndex(int index) {
        // Order is all first-layer stops, then all second-layer stops, with each stop's grace
        // notes after its own notes. getTransposeCommand relies on this order staying the same
        // between its two passes.
        List<NoteStop> allNoteStops = getAllNoteStopsFromMeasureIndex(index, 1);
        allNoteStops.addAll(getAllNoteStopsFromMeasureIndex(index, 2));
        List<SingleNote> notes = new ArrayList<>();
        for (NoteStop noteStop : allNoteStops) {
            notes.addAll(noteStop.getNotes());
            if (noteStop.getGracedNotes() != null && noteStop.getGracedNotes().size() > 0) {
                for (NoteStop graceNoteStop : noteStop.getGracedNotes()) {
                    notes.addAll(graceNoteStop.getNotes());
                }
            }
        }
        return notes;
    }

    /**
     * Gets the measure object containing the NoteStop.
     *
     * @param noteStop the note stop
     * @return the measure containing NoteStop
     */
    public Measure getMeasureContainingNoteStop(NoteStop noteStop) {
        // Also matches grace NoteStops by their parent's measure. Returns the first match, or null
        // when none is found.
        for (Measure measure : measures) {
            if (measure.getNoteStops().contains(noteStop) || measure.getNoteStops2().contains(noteStop)) {
                return measure;
            } else {
                for (NoteStop noteStop1 : measure.getNoteStops()) {
                    if (noteStop1.getGracedNotes() != null && noteStop1.getGracedNotes().contains(noteStop)) {
                        return measure;
                    }
                }
                for (NoteStop noteStop1 : measure.getNoteStops2()) {
                    if (noteStop1.getGracedNotes() != null && noteStop1.getGracedNotes().contains(noteStop)) {
                        return measure;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the measure index containing the NoteStop.
     *
     * @param noteStop the note stop
     * @return the measure index containing NoteStop
     */
    public int getMeasureIndexContainingNoteStop(NoteStop noteStop) {
        // Same search as getMeasureContainingNoteStop, but returns the index, or -1 when not
        // found.
        for (int i = 0; i < measures.size(); i++) {
            Measure measure = measures.get(i);
            if (measure.getNoteStops().contains(noteStop) || measure.getNoteStops2().contains(noteStop)) {
                return i;
            } else {
                for (NoteStop noteStop1 : measure.getNoteStops()) {
                    if (noteStop1.getGracedNotes() != null && noteStop1.getGracedNotes().contains(noteStop)) {
                        return i;
                    }
                }
                for (NoteStop noteStop1 : measure.getNoteStops2()) {
                    if (noteStop1.getGracedNotes() != null && noteStop1.getGracedNotes().contains(noteStop)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Gets the NoteStop object containing the NoteStop as Grace Note.
     *
     * @param noteStop the note stop
     * @return the NoteStop containing NoteStop
     */
    public NoteStop getNoteStopContainingGraceNoteStop(NoteStop noteStop) {
        // Only grace NoteStops match, and the parent NoteStop is returned. Returns null when no
        // parent holds it.
        for (Measure measure : measures) {
            for (NoteStop noteStop1 : measure.getNoteStops()) {
                if (noteStop1.getGracedNotes() != null && noteStop1.getGracedNotes().contains(noteStop)) {
                    return noteStop1;
                }
            }
            for (NoteStop noteStop1 : measure.getNoteStops2()) {
                if (noteStop1.getGracedNotes() != null && noteStop1.getGracedNotes().contains(noteStop)) {
                    return noteStop1;
                }
            }
        }
        return null;
    }

    /**
     * Gets the number of lyric lines in track.
     *
     * @return the number of lyric lines in track
     */
    public int getNumberOfLyricLines() {
        // Counts the first layer only. Returns 0 when no NoteStop has lyrics.
        int maxLyrics = 0;
        for (Measure measure : measures) {
            for (NoteStop noteStop : measure.getNoteStops()) {
                if (noteStop.getLyrics() != null) {
                    if (noteStop.getLyrics().size() > maxLyrics) {
                        maxLyrics = noteStop.getLyrics().size();
                    }
                }
            }
        }
        return maxLyrics;
    }

    /**
     * Process note track. Accidental processing.
     */
    public void process() {
        // Drum tracks are left untouched by accidental processing.
        if (instrument == Instrument.DRUM) {
            return;
        }
        List<List<Measure>> sequences = new ArrayList<>();
        List<Measure> list = null;
        Measure lastMeasure = null;
        // Splits the track into runs of consecutive measures that share a tone, compared with !=
        // (by identity). Each run is processed with the accidental and note levels of its first
        // measure. A track with no measures produces no runs.
        for (Measure measure : measures) {
            if (lastMeasure == null || measure.getTone() != lastMeasure.getTone()) {
                list = new ArrayList<>();
                sequences.add(list);
            }
            // list is always set here, because the first measure creates it while lastMeasure is
            // still null.
            list.add(measure);
            lastMeasure = measure;
        }
        // Inside this loop, measures is the current run, not the track's field.
        for (List<Measure> measures : sequences) {
            Measure measure = measures.get(0);
            List<Integer> affectedNoteLevels = MusicTheoryHelper.getAffectedNoteLevelByTone(measure.getTone());
            Accidental accidental = MusicTheoryHelper.getToneAccidental(measure.getTone());
            for (Measure measure1 : measures) {
                SongProcessingHelper.applyAccidentalForMeasure(measure1.getNoteStops(), accidental, affectedNoteLevels);
                SongProcessingHelper.applyAccidentalForMeasure(measure1.getNoteStops2(), accidental, affectedNoteLevels);
            }
        }
    }

    /**
     * Unprocess note track. Accidental processing reversal.
     */
    public void unprocess() {
        // Drum tracks are skipped here as well, matching process().
        if (instrument == Instrument.DRUM) {
            return;
        }
        List<List<Measure>> sequences = new ArrayList<>();
        List<Measure> list = null;
        Measure lastMeasure = null;
        // Uses the same run grouping as process(), so both walk the same sequences of measures.
        for (Measure measure : measures) {
            if (lastMeasure == null || measure.getTone() != lastMeasure.getTone()) {
                list = new ArrayList<>();
                sequences.add(list);
            }
            list.add(measure);
            lastMeasure = measure;
        }
        for (List<Measure> measures : sequences) {
            Measure measure = measures.get(0);
            List<Integer> affectedNoteLevels = MusicTheoryHelper.getAffectedNoteLevelByTone(measure.getTone());
            Accidental accidental = MusicTheoryHelper.getToneAccidental(measure.getTone());
            for (Measure measure1 : measures) {
                SongProcessingHelper.unprocessMeasure(measure1.getNoteStops(), affectedNoteLevels, accidental);
                SongProcessingHelper.unprocessMeasure(measure1.getNoteStops2(), affectedNoteLevels, accidental);
            }
        }
    }

    public List<String> getOriginalMarkersFromMeasureIndex(int startMeasureIndex) {
        List<String> markers = new ArrayList<>();
        // One entry per measure from startMeasureIndex, with "" standing in for a missing marker,
        // so positions stay aligned with the measures.
        for (int i = startMeasureIndex; i < measures.size(); i++) {
            Measure measure = measures.get(i);
            markers.add(measure.getMarker() != null ? measure.getMarker() : "");
        }
        return markers;
    }

    /**
     * Builds a TrackTransposeCommand holding one child command per transposed note and chord,
     * followed by a key change to targetTone. The result map's "allNotesTransposed" is false when
     * any note could not be transposed.
     */
    public Command getTransposeCommand(Tone targetTone, boolean transposeTone, boolean transposeChords, boolean transposeUp) {
        TrackTransposeCommand transposeCommand = new TrackTransposeCommand(this);
        List<Command> commands = new ArrayList<>();
        transposeCommand.setChildCommands(commands);

        // Stays 0 when the tone is not being transposed. Notes and chords are then still processed
        // and the key is still set.
        int semitones = transposeTone ? MusicTheoryHelper.getSemitonesFromToneToTone(this.tone, targetTone) : 0;

        // Forces the direction the caller asked for. For example, going up with -3 becomes 9, and
        // going down with 5 becomes -7.
        if (transposeUp && semitones < 0) {
            semitones += 12;
        }

        if (!transposeUp && semitones > 0) {
            semitones -= 12;
        }

        List<Integer> semitonesForTone = MusicTheoryHelper.getAffectedSemitonesForTone(targetTone);
        List<Integer> notes = MusicTheoryHelper.getAffectedNoteLevelByTone(targetTone);
        Accidental accidental = MusicTheoryHelper.getToneAccidental(targetTone);

        List<SingleNote> allNotes = getAllSingleNoteFromMeasureIndex(0);
        // Accidentals are captured before process() runs, so each NoteTransposeCommand receives
        // the value the note had beforehand. The array indexes line up with allNotes, which is
        // built once and reused below.
        Accidental[] oldAccidentals = new Accidental[allNotes.size()];
        for (int i = 0; i < allNotes.size(); i++) {
            oldAccidentals[i] = allNotes.get(i).getAccidental();
        }
        process();
        boolean allNotesTransposed = true;
        for (int i = 0; i < allNotes.size(); i++) {
            SingleNote singleNote = allNotes.get(i);
            if (singleNote.getIndex() == 50) {
                // notes at index 50 are left untransposed
                continue;
            }
            // A null result marks the track as not fully transposed. That note then gets no
            // command and keeps its pitch.
            SingleNote transposedNote = MusicTheoryHelper.getTransposedSingleNote(singleNote, semitonesForTone, notes, accidental, semitones, false);
            if (transposedNote != null) {
                commands.add(new NoteTransposeCommand(singleNote, oldAccidentals[i], transposedNote.getIndex(), transposedNote.getAccidental()));
            } else {
                allNotesTransposed = false;
            }
        }

        if (transposeChords) {
            // This changes semitones after the note loop, so the notes above always use the signed
            // value. Chords use the non-negative equivalent, e.g. -7 becomes 5.
            if (semitones < 0) {
                semitones += 12;
            }
            List<NoteStop> allNoteStops = getAllNoteStopsFromMeasureIndex(0);
            for (NoteStop allNoteStop : allNoteStops) {
                if (allNoteStop.getChord() != null) {
                    Chord chord = allNoteStop.getChord();
                    // Chord roots and basses are transposed through a temporary SingleNote, so the
                    // chord itself is only changed when the ChordTransposeCommand runs.
                    SingleNote transposedChordRoot = MusicTheoryHelper.getTransposedSingleNote(new SingleNote(chord.getRootIndex(), chord.getRootAccidental()), semitonesForTone, notes, accidental, semitones, true);
                    String chordRootName = Chord.getNoteNameFromNoteIndex(transposedChordRoot.getIndex());
                    String bassName = chord.getBassName();
                    Accidental bassAccidental = chord.getBassAccidental();
                    // A bass is transposed only when the chord has a bass name. Otherwise the
                    // original null name and accidental are passed on unchanged.
                    if (bassName != null) {
                        SingleNote transposedChordBass = MusicTheoryHelper.getTransposedSingleNote(new SingleNote(chord.getBassIndex(), chord.getBassAccidental()), semitonesForTone, notes, accidental, semitones, true);
                        bassName = Chord.getNoteNameFromNoteIndex(transposedChordBass.getIndex());
                        bassAccidental = transposedChordBass.getAccidental();
                    }
                    Command command = new ChordTransposeCommand(chord, chordRootName, transposedChordRoot.getAccidental(), bassName, bassAccidental);
                    commands.add(command);
                }
            }
        }

        // Added after every note and chord command, so the key change comes last in the child
        // list.
        commands.add(new TrackChangeKeyCommand(this, targetTone));

        Map<String, Object> result = new HashMap<>();
        result.put("allNotesTransposed", allNotesTransposed);
        transposeCommand.setCommandResult(result);

        return transposeCommand;
    }

    public String toXmlString() {
        StringBuilder builder = new StringBuilder();
        // Locale.US keeps %d output independent of the default locale. Booleans are written as the
        // literals true and false.
        builder.append(String.format(Locale.US, "\t\t<track clef=\"%s\" instrument=\"%s\" instrument-id=\"%d\" tone=\"%s\" is-accompany=\"%s\" two-layer-mode=\"%s\" transposing-semitone=\"%d\">",
                XmlPersistenceHelper.clefToString(clef), MusicInstruments.getInstrumentName(instrument), instrument.val, XmlPersistenceHelper.toneToString(tone), (accompany ? "true" : "false"), (twoLayerMode ? "true" : "false"), transposingSemitone));
        builder.append("\n\t\t\t<measures>");
        for (Measure measure : measures) {
            builder.append("\n").append(measure.toXmlString());
        }
        builder.append("\n\t\t\t</measures>");
        builder.append("\n\t\t</track>");
        return builder.toString();
    }

    /**
     * Gets the clef.
     *
     * @return the clef
     */
    public Clef getClef() {
        return clef;
    }

    /**
     * Sets the clef.
     *
     * @param clef the new clef
     */
    public void setClef(Clef clef) {
        this.clef = clef;
    }

    /**
     * Gets the instrument.
     *
     * @return the instrument
     */
    public Instrument getInstrument() {
        return instrument;
    }

    /**
     * Sets the instrument.
     *
     * @param instrument the new instrument
     */
    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    /**
     * Gets the tone.
     *
     * @return the tone
     */
    public Tone getTone() {
        return tone;
    }

    /**
     * Sets the tone.
     *
     * @param tone the new tone
     */
    public void setTone(Tone tone) {
        this.tone = tone;
    }

    /**
     * @return the transposingSemitone
     */
    public int getTransposingSemitone() {
        return transposingSemitone;
    }

    /**
     * @param transposingSemitone the transposingSemitone to set
     */
    public void setTransposingSemitone(int transposingSemitone) {
        this.transposingSemitone = transposingSemitone;
    }

    /**
     * Checks if is accompany.
     *
     * @return true, if is accompany
     */
    public boolean isAccompany() {
        return accompany;
    }

    /**
     * Sets the accompany.
     *
     * @param accompany the new accompany
     */
    public void setAccompany(boolean accompany) {
        this.accompany = accompany;
    }

    /**
     * Is two layer mode.
     *
     * @return the boolean
     */
    public boolean isTwoLayerMode() {
        return twoLayerMode;
    }

    /**
     * Sets the two layer mode.
     *
     * @param twoLayerMode the new two layer mode
     */
    public void setTwoLayerMode(boolean twoLayerMode) {
        this.twoLayerMode = twoLayerMode;
    }

    /**
     * Gets the measures.
     *
     * @return the measures
     */
    public List<Measure> getMeasures() {
        // Returns the track's own list, not a copy.
        return measures;
    }

    /**
     * Sets the measures.
     *
     * @param measures the new measures
     */
    public void setMeasures(List<Measure> measures) {
        // Stores the given list reference as is.
        this.measures = measures;
    }
}
