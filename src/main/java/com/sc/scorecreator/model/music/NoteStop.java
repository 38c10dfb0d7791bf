/*
 * Models one time position of a score: a single note, several stacked notes, or a rest, with its
 * duration, notation marks, lyrics, grace notes and an optional chord symbol. Durations are
 * counted in 1920ths, where the splitting table marks 480 as a quarter and 1920 as a whole note.
 * getNumOf1920ths derives the written length, getPlayingNumOf1920ths stretches it for a fermata
 * and getHoldingNumOf1920ths shortens it for detached articulations, each unless a stored positive
 * value takes over. Layout helpers pick stem and slur direction from note indices and clef, static
 * helpers break an over-long stop into slurred pieces, and toXmlString writes the stop and its
 * grace notes as nested XML.
 */
package com.sc.scorecreator.model.music;

import com.sc.scorecreator.persistence.XmlPersistenceHelper;
import com.sc.scorecreator.render.helper.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Uses Java serialization, so the transient fields below come back as 0 after deserialization, and
 * the duration getters then fall back to deriving lengths from timing, dots and tuplets.
 */
public class NoteStop implements Serializable{
    /**
     * Back-reference to the owning measure. isWholeMeasureRest needs it, and the copy constructor
     * does not set it, so a copy has none until setMeasure is called.
     */
    private Measure measure;
    private List<SingleNote> notes; // if this is a rest, only one note will be stored with index equal to 50.
    /* Related to time */
    private Timing timing;
    /**
     * Copied by the copy constructor, but no duration calculation in this class reads it.
     */
    private boolean halfAdded;
    private DotType dotType;
    /**
     * Kept alongside tupletType, but getNumOf1920ths reads only tupletType.
     */
    private boolean triplet;
    private TupletType tupletType;
    private boolean graceNote;
    /**
     * Each entry is a full NoteStop. The copy constructor deep-copies these entries, and
     * toXmlString serializes each one recursively inside a grace-note element.
     */
    private List<NoteStop> gracedNotes;
    private GraceNoteType graceNoteType;
    private boolean slurred;
    private SlurType slurType;
    /**
     * isWholeMeasureRest recognises only 1, which checks getNoteStops, and 2, which checks
     * getNoteStops2. Any other value never counts as a whole-measure rest.
     */
    private byte layer;
    /**
     * Split helpers give every piece after the first the same number of entries, each blanked to
     * "", so positions in the list line up across pieces.
     */
    private List<String> lyrics;
    private Chord chord;
    private Dynamics dynamics;
    private GradualChange gradualChange;
    private List<Articulation> articulations;
    private OctaveSign octaveSign;
    private Ornament ornament;
    private String comment;
    /**
     * Copied by the copy constructor but not written by toXmlString.
     */
    private short velocity;
    transient short playingNumOf1920ths = 0; // the NoteStop playing time
    private short holdingNumOf1920ths = 0; // the note has articulation like STACCATO, the holding num < playing num
    /* this will take precedence over the number of 1920ths calculated from timing, tupletType and dotType */
    private transient short overridenNumOf1920ths;
    /**
     * When positive, it is converted at 480 per beat and wins over the whole-measure and timing
     * rules. overridenNumOf1920ths still comes first.
     */
    private transient float durationInBeats;

    /**
     * Starts as an empty quarter: with no notes, isRestStop reports true until a note is added.
     */
    public NoteStop() {
        notes = new ArrayList<>();
        lyrics = new ArrayList<>();
        gracedNotes = new ArrayList<>();
        timing = Timing.QUARTER;
        slurType = SlurType.SLUR_NONE;

        dynamics = Dynamics.DYNAMICS_NONE;
        gradualChange = GradualChange.GRADUAL_CHANGE_NONE;
        articulations = new ArrayList<>();
        octaveSign = OctaveSign.OCTAVE_SIGN_NONE;
        ornament = Ornament.ORNAMENT_NONE;
        graceNote = false;
        graceNoteType = GraceNoteType.GRACE_NOTE_NONE;

        dotType = DotType.DOT_NONE;
        tupletType = TupletType.TUPLET_NONE;
        comment = "";
    }

    /**
     * Deep copy. Notes, chord and grace notes are rebuilt through their copy constructors, while
     * articulations are copied into a new list. measure and durationInBeats are not copied, so the
     * new stop has no measure.
     */
    public NoteStop(NoteStop other) {
        timing = other.timing;
        halfAdded = other.halfAdded;
        triplet = other.triplet;
        dotType = other.dotType;
        tupletType = other.tupletType;
        slurred = other.slurred;
        slurType = other.slurType;
        dynamics = other.dynamics;
        gradualChange = other.gradualChange;
        octaveSign = other.octaveSign;
        ornament = other.ornament;
        if (other.chord != null) {
            chord = new Chord(other.chord);
        }

        layer = other.layer;

        notes = new ArrayList<>();
        for (SingleNote singleNote : other.notes) {
            SingleNote newNote = new SingleNote(singleNote);
            notes.add(newNote);
        }

        lyrics = new ArrayList<>();
        // A rest's lyrics are dropped, so copying a rest always yields an empty lyric list.
        if (!other.isRestStop()) {
            lyrics.addAll(other.lyrics);
        }

        articulations = new ArrayList<>();
        articulations.addAll(other.getArticulations());

        graceNoteType = other.graceNoteType;
        graceNote = other.graceNote;

        gracedNotes = new ArrayList<>();
        // The null check only matters for lists replaced through setGracedNotes. A null list
        // simply leaves the copy with no grace notes.
        if (other.gracedNotes != null && other.gracedNotes.size() > 0) {
            for (NoteStop gracedNote : other.gracedNotes) {
                NoteStop newGraceNote = new NoteStop(gracedNote);
                gracedNotes.add(newGraceNote);
            }
        }
        comment = other.comment;
        velocity = other.velocity;
        playingNumOf1920ths = other.playingNumOf1920ths;
        holdingNumOf1920ths = other.holdingNumOf1920ths;
        overridenNumOf1920ths = other.overridenNumOf1920ths;
    }

    /**
     * Runs the default constructor first, so the stop gets all the default marks and a QUARTER
     * timing before the note is added.
     */
    public NoteStop(SingleNote singleNote) {
        this();
        notes.add(singleNote);
    }

    /**
     * Builds a rest in the form isRestStop checks for: one SingleNote whose index is 50, stored
     * first in the list.
     */
    public static NoteStop initAsRestNote() {
        NoteStop result = new NoteStop();
        SingleNote restNote = new SingleNote((byte)50);
        result.getNotes().add(restNote);
        return result;
    }

    /**
     * Blanks each entry but keeps the list length, so every position stays present for the pieces
     * made by splitNoteStopByMeasureTimeSignature.
     */
    void resetLyrics() {
        if (lyrics != null) {
            for (int i = 0; i < lyrics.size(); i++) {
                lyrics.set(i, "");
            }
        }
    }

    /**
     * True only for a plain WHOLE rest with no dot and no tuplet that is alone in its layer of an
     * attached measure. In that case getNumOf1920ths uses the measure's time-signature length
     * instead of 1920.
     */
    public boolean isWholeMeasureRest() {
        if (timing == Timing.WHOLE && isRestStop()
                && dotType == DotType.DOT_NONE
                && tupletType == TupletType.TUPLET_NONE
                && measure != null) {
            // Layers 1 and 2 read separate note-stop lists of the measure, and any other layer
            // falls through to false.
            if (layer == 1 && measure.getNoteStops().size() == 1) {
                return true;
            } else if (layer == 2 && measure.getNoteStops2().size() == 1) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Precedence: a positive override, then a positive beat duration, then a whole-measure rest,
     * and last the base length of timing scaled by tuplet or dot. A tuplet replaces any dot, so a
     * dotted triplet counts as a plain triplet.
     */
    public short getNumOf1920ths() {

        if (overridenNumOf1920ths > 0) {
            return overridenNumOf1920ths;
        }
        if (durationInBeats > 0) {
            // Rounds half up. For example, 1.5 beats gives 480 * 1.5 + 0.5 = 720.5, which the cast
            // truncates to 720.
            return (short)(480.f * durationInBeats + 0.5);
        }
        if (isWholeMeasureRest()) {
            return measure.getTimeSignature().getNumOf1920ths();
        }
        short value = MusicTheoryHelper.getNumOf1920thsForTiming(timing);

        // Worked values for a quarter (480): a duplet or quadruplet gives 3*480/2 = 720, a triplet
        // or sextuplet 2*480/3 = 320, and a quintuplet 4*480/5 = 384. Integer division happens
        // before the cast to short.
        if (tupletType != TupletType.TUPLET_NONE) {
            switch (tupletType) {
                case DUPLET:
                case QUADRUPLET:
                    value = (short)(3 * value / 2);
                    break;
                case TRIPLET:
                case SEXTUPLET:
                    value = (short)(2 * value / 3);
                    break;
                case QUINTUPLET:
                    value = (short)(4 * value / 5);
                    break;
                default:
                    break;
            }
        } else if (dotType != DotType.DOT_NONE){
            if (dotType == DotType.DOT_SINGLE) {
                value = (short)(3 * value / 2);
            } else {
                value = (short)(7 * value / 4);
            }
        }

        return value;
    }

    /**
     * A positive stored value wins. Otherwise the written length is doubled when any articulation
     * is FERMATA. The loop stops at the first match, so several fermatas still only double it
     * once.
     */
    public short getPlayingNumOf1920ths() {
        if (playingNumOf1920ths > 0) {
            return playingNumOf1920ths;
        }
        short result = getNumOf1920ths();
        for (Articulation articulation : articulations) {
            if (articulation == Articulation.FERMATA) {
                result *= 2;
                break;
            }
        }
        return result;
    }

    /**
     * A positive stored value wins. Otherwise the playing length is divided once for each detached
     * articulation in the list, because the loop does not stop early. For example, 480 with
     * STACCATO and STACCATISSIMO gives 480/2 = 240, then 240/4 = 60.
     */
    public short getHoldingNumOf1920ths() {

        if (holdingNumOf1920ths > 0) {
            return holdingNumOf1920ths;
        }
        short result = getPlayingNumOf1920ths();
        for (Articulation articulation : articulations) {
            switch (articulation) {
                case STACCATO:
                case MARCATO:
                    result /= 2;
                    break;
                case STACCATISSIMO:
                    result /= 4;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Linear search for an exact index. It returns the first match, or null when the stop has no
     * such note.
     */
    public SingleNote getNoteHavingIndex(int index) {
        for (SingleNote singleNote : notes) {
            if (singleNote.getIndex() == index) {
                return singleNote;
            }
        }
        return null;
    }

    /**
     * Ignores a note whose index is already present, so one stop never holds two notes at the same
     * index through this method.
     */
    public void addSingleNote(SingleNote singleNote) {
        if (!containNoteIndex(singleNote.getIndex())) {
            notes.add(singleNote);
        }
    }

    public boolean containNoteIndex(int index) {
        return (getNoteHavingIndex(index) != null);
    }

    /**
     * Compares index modulo 7, so any octave matches. For example, index 16 matches scaleIndex 2,
     * and scaleIndex must be 0 to 6 for a match to be possible.
     */
    public boolean containNoteScaleIndex(int scaleIndex) {
        for (SingleNote singleNote : this.notes) {
            if (singleNote.getIndex() % 7 == scaleIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns NONE both for a missing index and for a present note without an accidental, so
     * callers cannot tell these two cases apart from the result.
     */
    public Accidental getAccidentalForNoteIndex(int index) {
        for (SingleNote singleNote : notes) {
            if (singleNote.getIndex() == index) {
                return singleNote.getAccidental();
            }
        }
        return Accidental.NONE;
    }

    /**
     * With no notes it returns the starting value 10000. getHighestNoteIndex returns 0 in the same
     * case.
     */
    public int getLowestNoteIndex() {
        int lowestIndex = 10000;
        for (SingleNote singleNote : notes) {
            lowestIndex = Math.min(lowestIndex, singleNote.getIndex());
        }
        return lowestIndex;
    }

    public int getHighestNoteIndex() {
        int highestIndex = 0;
        for (SingleNote singleNote : notes) {
            highestIndex = Math.max(highestIndex, singleNote.getIndex());
        }
        return highestIndex;
    }

    /**
     * Picks the note with the smallest absolute distance, and the first one wins a tie. Notes 100
     * or more away never qualify, and an empty stop yields null.
     */
    public SingleNote getSingleNoteNearestWithIndex(int index) {
        SingleNote result = null;
        int diff = 100;
        for (SingleNote singleNote : notes) {
            int newDiff = Math.abs(singleNote.getIndex() - index);
            if (newDiff < diff) {
                result = singleNote;
                diff = newDiff;
            }
        }
        return result;
    }

    /**
     * An empty note list also counts as a rest. Only the first note is checked for the rest index
     * 50.
     */
    public boolean isRestStop() {
        return (notes.size() == 0 || notes.get(0).getIndex() == 50);
    }

    /**
     * Sorts a copy of the notes by staff position, mapped through Drumset for drum staves. It
     * reports true when two neighbours are at most one step apart, duplicates included. For
     * example, positions 10 and 11 give a gap of 1, so the result is true.
     */
    public boolean isNeedAdjustIndices(boolean isDrum) {
        boolean result = false;
        List<SingleNote> sortedList = new ArrayList<>();
        sortedList.addAll(notes);
        Collections.sort(sortedList, new Comparator<SingleNote>() {
            @Override
            public int compare(SingleNote lhs, SingleNote rhs) {
                // Subtraction is safe here because indices are small, so the difference cannot
                // overflow.
                int l = isDrum ? Drumset.getStaffIndexForNoteIndex(lhs.getIndex()) : lhs.getIndex();
                int r =  isDrum ? Drumset.getStaffIndexForNoteIndex(rhs.getIndex()) : rhs.getIndex();
                return l - r;
            }
        });
        int lastIndex = -1;
        for (SingleNote singleNote : sortedList) {
            int index = singleNote.getIndex();
            if (isDrum) {
                index = Drumset.getStaffIndexForNoteIndex(index);
            }
            if (lastIndex != -1) {
                if (index - lastIndex <= 1) {
                    result = true;
                    break;
                }
            }
            lastIndex = index;
        }
        return result;
    }

    /**
     * Walks the notes upward by index and looks only at those with an accidental. It counts each
     * one that lies less than 4 steps above the previous accidental note. For example, sharps or
     * flats at 10, 12 and 17 give 12-10=2, which counts, and 17-12=5, which does not, so the
     * result is 1.
     */
    public int getNumberOfAccidentalsNeedAdjusted() {
        int numAccidentals = 0;
        List<SingleNote> sortedList = new ArrayList<>();
        sortedList.addAll(notes);
        Collections.sort(sortedList, new Comparator<SingleNote>() {
            @Override
            public int compare(SingleNote lhs, SingleNote rhs) {
                return (lhs.getIndex() - rhs.getIndex());
            }
        });
        byte lastIndex = -1;
        for (SingleNote singleNote : sortedList) {
            if (singleNote.getAccidental() != Accidental.NONE) {
                if (lastIndex != -1) {
                    if (singleNote.getIndex() - lastIndex < 4) {
                        numAccidentals++;
                    }
                }
                // The index is stored as a byte, and that byte then serves as the reference point
                // for the next accidental.
                lastIndex = (byte)singleNote.getIndex();
            }
        }
        return numAccidentals;
    }

    /**
     * Maps the seven basic timings to fixed text names. Any other timing value yields "".
     */
    public String getNoteType() {
        String noteType;
        switch (timing) {
            case WHOLE:
                noteType = "whole";
                break;
            case HALF:
                noteType = "half";
                break;
            case QUARTER:
                noteType = "quarter";
                break;
            case EIGHTH:
                noteType = "eighth";
                break;
            case SIXTEENTH:
                noteType = "16th";
                break;
            case T32TH:
                noteType = "32nd";
                break;
            case S64TH:
                noteType = "64th";
                break;
            default:
                noteType = "";
                break;
        }
        return noteType;
    }

    /**
     * Only the four timings shorter than a quarter return true. WHOLE, HALF and QUARTER do not.
     */
    public boolean useFlag() {
        return (timing == Timing.EIGHTH || timing == Timing.SIXTEENTH
                || timing == Timing.T32TH || timing == Timing.S64TH);
    }

    public boolean useStem() {
        return (timing != Timing.WHOLE);
    }

    public boolean isStemUp(Clef clef) {
        return isStemUp(getLowestNoteIndex(), getHighestNoteIndex(), clef);
    }

    /**
     * Staff reference positions are 9 and 17 for clef G, 10 and 18 for clef C, and 11 and 19 for
     * every other clef. The stem goes up when the room above the highest note is greater than the
     * room below the lowest. For example, with clef G and a single note at 10, 17-10=7 beats
     * 10-9=1, so the result is true. Equal room gives false.
     */
    public static boolean isStemUp(int lowestIndex, int highestIndex, Clef clef) {
        int lowestStaffLine = clef == Clef.G ? 9 : (clef == Clef.C ? 10 : 11);
        int topStaffLine = clef == Clef.G ? 17 : (clef == Clef.C ? 18 : 19);
        return (topStaffLine - highestIndex) > (lowestIndex - lowestStaffLine);
    }

    /**
     * Combines both stops into one lowest-to-highest range and returns the opposite of the stem
     * rule for that range, so the slur sits on the side away from the stems.
     */
    public static boolean isSlurUp(NoteStop noteStop1, NoteStop noteStop2, Clef clef) {
        int index1Low = noteStop1.getLowestNoteIndex();
        int index1High = noteStop1.getHighestNoteIndex();
        int index2Low = noteStop2.getLowestNoteIndex();
        int index2High = noteStop2.getHighestNoteIndex();

        int lowest = Math.min(index1Low, index2Low);
        int highest = Math.max(index1High, index2High);
        return !isStemUp(lowest, highest, clef);
    }

    /**
     * Passes the measure length taken from the time signature to the general version below.
     */
    public static List<NoteStop> getNoteStopsFromNoteStopWith1920ths(NoteStop noteStop, TimeSignature timeSignature) {
        return getNoteStopsFromNoteStopWith1920thsAndMeasure1920ths(noteStop, timeSignature.getNumOf1920ths());
    }

    /**
     * Emits one WHOLE copy for each full measure length that still leaves more than a measure. It
     * then fits the remainder to a single standard length and reuses the passed stop itself for
     * that last piece, changing its timing, dot and tuplet in place. The result can lack that last
     * piece when no length matches.
     */
    public static List<NoteStop> getNoteStopsFromNoteStopWith1920thsAndMeasure1920ths(NoteStop noteStop, int numOf1920thsMeasure) {
        List<NoteStop> result = new ArrayList<>();
        int remainingNumOf1920ths = noteStop.getNumOf1920ths();

        // Uses strict greater-than, so a note exactly one measure long produces no WHOLE piece
        // here. Only the first piece keeps the original slur flag, and later ones are slurred.
        while (remainingNumOf1920ths > numOf1920thsMeasure) {
            NoteStop noteStop0 = new NoteStop();
            noteStop0.timing = Timing.WHOLE;
            noteStop0.slurred = result.size() == 0 ? noteStop.slurred : true;
            noteStop0.layer = noteStop.layer;
            noteStop0.octaveSign = noteStop.octaveSign;
            for (SingleNote singleNote : noteStop.notes) {
                SingleNote newNote = new SingleNote(singleNote);
                noteStop0.getNotes().add(newNote);
            }
            result.add(noteStop0);
            remainingNumOf1920ths -= numOf1920thsMeasure;
        }
        int divisibleNumOf1920ths = -1;
        // Takes the first table entry, in table order, that is no more than 5 above the remainder.
        // This lets values a few 1920ths short, which can come from rounding, still match that
        // entry.
        for (int i = 0; i < MusicTheoryHelper.STANDALONE_NOTE_STOP_NUM_OF_1920THS.length; i++) {
            int value = MusicTheoryHelper.STANDALONE_NOTE_STOP_NUM_OF_1920THS[i];
            if (remainingNumOf1920ths < value && remainingNumOf1920ths + 5 < value) {
                continue;
            } else {
                divisibleNumOf1920ths = value;
                break;
            }
        }
        if (divisibleNumOf1920ths == -1) {
            divisibleNumOf1920ths = MusicTheoryHelper.STANDALONE_NOTE_STOP_NUM_OF_1920THS[32];
        }
        boolean isDivisible = false;
        Timing timing = Timing.QUARTER;
        DotType dotType = DotType.DOT_NONE;
        TupletType tupletType = TupletType.TUPLET_NONE;
        // Each case turns a table value back into timing, dot and tuplet. Values not listed here
        // leave isDivisible false and the defaults unchanged, so the original stop is not added to
        // the result.
        switch (divisibleNumOf1920ths) {
            case 20: // 64th triplet
                isDivisible = true;
                timing = Timing.S64TH;
                tupletType = TupletType.TRIPLET;
                break;
            case 24: // 64th quintuplet
                isDivisible = true;
                timing = Timing.S64TH;
                tupletType = TupletType.QUINTUPLET;
                break;
            case 30: // 64th
                isDivisible = true;
                timing = Timing.S64TH;
                break;
            case 40: // 32nd triplet
                isDivisible = true;
                timing = Timing.T32TH;
                tupletType = TupletType.TRIPLET;
                break;
            case 48: // 32nd quintuplet
                isDivisible = true;
                timing = Timing.T32TH;
                tupletType = TupletType.QUINTUPLET;
                break;
            case 60: // 32nd
                isDivisible = true;
                timing = Timing.T32TH;
                break;
            case 80: // 16th triplet
                isDivisible = true;
                timing = Timing.SIXTEENTH;
                tupletType = TupletType.TRIPLET;
                break;
            case 90: // dotted 32nd
                isDivisible = true;
                timing = Timing.T32TH;
                dotType = DotType.DOT_SINGLE;
                break;
            case 96: // 16th quintuplet
                isDivisible = true;
                timing = Timing.SIXTEENTH;
                tupletType = TupletType.QUINTUPLET;
                break;
            case 105: // double dotted 32nd
                isDivisible = true;
                timing = Timing.T32TH;
                dotType = DotType.DOT_DOUBLE;
                break;
            case 120: // 16th
                isDivisible = true;
                timing = Timing.SIXTEENTH;
                break;
            case 180: // dotted 16th
                isDivisible = true;
                timing = Timing.SIXTEENTH;
                dotType = DotType.DOT_SINGLE;
                break;
            case 210: // double dotted 16th
                isDivisible = true;
                timing = Timing.SIXTEENTH;
                dotType = DotType.DOT_DOUBLE;
                break;
            case 160: // 8th triplet
                isDivisible = true;
                timing = Timing.EIGHTH;
                tupletType = TupletType.TRIPLET;
                break;
            case 192: // 8th quintuplet
                isDivisible = true;
                timing = Timing.EIGHTH;
                tupletType = TupletType.QUINTUPLET;
                break;
            case 240: // 8th
                isDivisible = true;
                timing = Timing.EIGHTH;
                break;
            case 360: // dotted 8th
                isDivisible = true;
                timing = Timing.EIGHTH;
                dotType = DotType.DOT_SINGLE;
                break;
            case 420: // double dotted 8th
                isDivisible = true;
                timing = Timing.EIGHTH;
                dotType = DotType.DOT_DOUBLE;
                break;
            case 480: // quarter
                isDivisible = true;
                timing = Timing.QUARTER;
                break;
            case 384: // quarter quintuplet
                isDivisible = true;
                timing = Timing.QUARTER;
                tupletType = TupletType.QUINTUPLET;
                break;
            case 320: // quarter triplet
                isDivisible = true;
                timing = Timing.QUARTER;
                tupletType = TupletType.TRIPLET;
                break;
            case 640: // half note triplet
                isDivisible = true;
                timing = Timing.HALF;
                tupletType = TupletType.TRIPLET;
                break;
            case 768:
                isDivisible = true;
                timing = Timing.HALF;
                tupletType = TupletType.QUINTUPLET;
                break;
            case 960:
                isDivisible = true;
                timing = Timing.HALF;
                break;
            case 720:
                isDivisible = true;
                timing = Timing.QUARTER;
                dotType = DotType.DOT_SINGLE;
                break;
            case 840:
                isDivisible = true;
                timing = Timing.QUARTER;
                dotType = DotType.DOT_DOUBLE;
                break;
            case 1440:
                isDivisible = true;
                timing = Timing.HALF;
                dotType = DotType.DOT_SINGLE;
                break;
            case 1680:
                isDivisible = true;
                timing = Timing.HALF;
                dotType = DotType.DOT_DOUBLE;
                break;
            case 1280: // whole note triplet
                isDivisible = true;
                timing = Timing.WHOLE;
                tupletType = TupletType.TRIPLET;
                break;
            case 1536: // whole note quintuplet
                isDivisible = true;
                timing = Timing.WHOLE;
                tupletType = TupletType.QUINTUPLET;
                break;
            case 1920: // whole note
                isDivisible = true;
                timing = Timing.WHOLE;
                break;
            case 2880: // dotted whole note
                isDivisible = true;
                timing = Timing.WHOLE;
                dotType = DotType.DOT_SINGLE;
                break;
            case 3360: // double dotted whole note
                isDivisible = true;
                timing = Timing.WHOLE;
                dotType = DotType.DOT_DOUBLE;
                break;
        }
        if (isDivisible || tupletType != TupletType.TUPLET_NONE || dotType != DotType.DOT_NONE) {
            noteStop.timing = timing;
            noteStop.dotType = dotType;
            // A SEXTUPLET on the original stop is kept. The switch can only choose TRIPLET or
            // QUINTUPLET, and keeping SEXTUPLET preserves its grouping while still counting 2/3 in
            // getNumOf1920ths.
            if (noteStop.tupletType != TupletType.SEXTUPLET) {
                noteStop.tupletType = tupletType;
            }
            result.add(noteStop);
        }

        return result;
    }

    /**
     * Builds new stops and never reuses the original. Each piece carries copies of the notes plus
     * the layer, octave sign and slur state, but not articulations, dynamics or other marks.
     * Full-measure parts become WHOLE pieces, and the remainder is filled in one of three ways: a
     * basic length plus a triplet, a basic length plus a quintuplet, or a run of plain notes.
     */
    public static List<NoteStop> splitNoteStopByMeasureTimeSignature(NoteStop noteStop, TimeSignature timeSignature) {
        List<NoteStop> result = new ArrayList<>();
        short numOf1920thsUnit = timeSignature.getNumOf1920ths();
        int remainingNumOf1920ths = noteStop.getNumOf1920ths();
        while (remainingNumOf1920ths > numOf1920thsUnit) {
            NoteStop noteStop0 = new NoteStop();
            noteStop0.timing = Timing.WHOLE;
            noteStop0.slurred = result.size() == 0 ? noteStop.slurred : true;
            noteStop0.layer = noteStop.layer;
            noteStop0.octaveSign = noteStop.octaveSign;
            for (SingleNote singleNote : noteStop.notes) {
                SingleNote newNote = new SingleNote(singleNote);
                noteStop0.notes.add(newNote);
            }
            result.add(noteStop0);
            remainingNumOf1920ths -= numOf1920thsUnit;
        }

        // Anything under 20, the smallest triplet length in the splitting table, is dropped
        // without a piece.
        if (remainingNumOf1920ths >= 20) {
            Timing[] times = new Timing[] {Timing.S64TH, Timing.T32TH, Timing.SIXTEENTH, Timing.EIGHTH, Timing.QUARTER, Timing.HALF, Timing.WHOLE};
            boolean isDone = false;
            int unitNumOf24 = 20;
            int nextPos = 0;

            // Tries i = 20, 40, 80, and so on while i stays below the measure length. Each i is
            // the triplet length of times[k] at step k, because nextPos advances once per failed
            // step. For example, a remainder of 500 tries i=20, leaving 480. If the helper accepts
            // 480 as a basic length, the result is that note followed by a 64th triplet.
            for (int i = unitNumOf24; i < numOf1920thsUnit; i *= 2) {
                if (nextPos >= 7) {
                    break;
                }
                int value = remainingNumOf1920ths - i;
                if (!MusicTheoryHelper.checkNumOf1920thsBasicNoteLength(value)) {
                    nextPos++;
                    continue;
                }
                NoteStop noteStop0 = new NoteStop();
                noteStop0.timing = MusicTheoryHelper.getTimingFromBasicNoteLength(value);
                noteStop0.slurred = result.size() == 0 ? noteStop.slurred : true;
                noteStop0.layer = noteStop.layer;
                noteStop0.octaveSign = noteStop.octaveSign;
                for (SingleNote singleNote : noteStop.notes) {
                    SingleNote newNote = new SingleNote(singleNote);
                    noteStop0.notes.add(newNote);
                }
                result.add(noteStop0);

                noteStop0 = new NoteStop();
                noteStop0.tupletType = TupletType.TRIPLET;
                noteStop0.timing = times[nextPos];
                noteStop0.slurred = true;
                noteStop0.layer = noteStop.layer;
                noteStop0.octaveSign = noteStop.octaveSign;
                for (SingleNote singleNote : noteStop.notes) {
                    SingleNote newNote = new SingleNote(singleNote);
                    noteStop0.notes.add(newNote);
                }
                result.add(noteStop0);
                isDone = true;
                break;
            }

            if (!isDone) {
                unitNumOf24 = 24;
                nextPos = 0;
                // The same search with 24, 48, 96 and so on, which are the quintuplet lengths of
                // the same timings according to the splitting table.
                for (int i = unitNumOf24; i < numOf1920thsUnit; i *= 2) {
                    if (nextPos >= 7) {
                        break;
                    }
                    int value = remainingNumOf1920ths - i;
                    if (!MusicTheoryHelper.checkNumOf1920thsBasicNoteLength(value)) {
                        nextPos++;
                        continue;
                    }
                    NoteStop noteStop0 = new NoteStop();
                    noteStop0.timing = MusicTheoryHelper.getTimingFromBasicNoteLength(value);
                    noteStop0.slurred = result.size() == 0 ? noteStop.slurred : true;
                    noteStop0.layer = noteStop.layer;
                    noteStop0.octaveSign = noteStop.octaveSign;
                    for (SingleNote singleNote : noteStop.notes) {
                        SingleNote newNote = new SingleNote(singleNote);
                        noteStop0.notes.add(newNote);
                    }
                    result.add(noteStop0);

                    noteStop0 = new NoteStop();
                    noteStop0.timing = times[nextPos];
                    noteStop0.tupletType = TupletType.QUINTUPLET;
                    noteStop0.slurred = true;
                    noteStop0.layer = noteStop.layer;
                    noteStop0.octaveSign = noteStop.octaveSign;
                    for (SingleNote singleNote : noteStop.notes) {
                        SingleNote newNote = new SingleNote(singleNote);
                        noteStop0.notes.add(newNote);
                    }
                    result.add(noteStop0);
                    isDone = true;
                    break;
                }
            }

            if (!isDone) {
                // Greedy fallback: it keeps taking the longest plain note the helper offers,
                // subtracting that note's length, until less than 20 remains or the helper returns
                // null.
                while (remainingNumOf1920ths >= 20) {
                    NoteStop newNoteStop = MusicTheoryHelper.getLongestNoteStopForNumOf1920thsUsingNonTuplet(remainingNumOf1920ths);
                    if (newNoteStop == null) {
                        break;
                    }
                    newNoteStop.slurred = noteStop.slurred;
                    newNoteStop.layer = noteStop.layer;
                    newNoteStop.octaveSign = noteStop.octaveSign;
                    for (SingleNote singleNote : noteStop.notes) {
                        SingleNote newNote = new SingleNote(singleNote);
                        newNoteStop.notes.add(newNote);
                    }
                    result.add(newNoteStop);
                    remainingNumOf1920ths -= newNoteStop.getNumOf1920ths();
                }
            }
        }
        // The first piece carries the lyrics. Later pieces get the same number of lyric entries
        // blanked to "", and they are always marked slurred, whatever the branches above set.
        for (int i = 0; i < result.size(); i++) {
            NoteStop newNoteStop = result.get(i);
            if (i == 0) {
                if (noteStop.lyrics != null) {
                    newNoteStop.lyrics.addAll(noteStop.lyrics);
                }
            } else {
                newNoteStop.slurred = true;
                newNoteStop.lyrics.addAll(noteStop.lyrics);
                newNoteStop.resetLyrics();
            }
        }

        return result;
    }

    /**
     * Writes one note-stop element at a fixed indent of six tabs. Layer, timing, slurred and
     * grace-note are always written, while the other attributes appear only when they differ from
     * their NONE default or, for the comment, when it is non-empty. velocity, halfAdded, triplet
     * and the stored or overriding lengths are not written.
     */
    public String toXmlString() {
        StringBuilder resultSb = new StringBuilder();

        String string = String.format(Locale.US, "\t\t\t\t\t\t<note-stop layer=\"%d\" timing=\"%s\" slurred=\"%s\" grace-note=\"%s\"",
                layer, XmlPersistenceHelper.timingToString(timing), slurred ? "true" : "false", graceNote ? "true" : "false");
        resultSb.append(string);

        if (dotType != DotType.DOT_NONE) {
            resultSb.append(String.format(Locale.US," dot-type=\"%s\"", XmlPersistenceHelper.dotTypeToString(dotType)));
        }
        if (tupletType != TupletType.TUPLET_NONE) {
            resultSb.append(String.format(Locale.US," tuplet-type=\"%s\"", XmlPersistenceHelper.tupletTypeToString(tupletType)));
        }

        if (dynamics != Dynamics.DYNAMICS_NONE) {
            resultSb.append(String.format(Locale.US," dynamics=\"%s\"", XmlPersistenceHelper.dynamicsToString(dynamics)));
        }
        if (octaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
            resultSb.append(String.format(Locale.US," octave-sign=\"%s\"", XmlPersistenceHelper.octaveSignToString(octaveSign)));
        }
        if (ornament != Ornament.ORNAMENT_NONE) {
            resultSb.append(String.format(Locale.US," ornament=\"%s\"", XmlPersistenceHelper.ornamentToString(ornament)));
        }
        // The comment is passed through TextUtils.escapeString before it goes into the quoted
        // attribute.
        if (comment != null && comment.length() > 0) {
            final String escapedComment = TextUtils.escapeString(comment);
            resultSb.append(String.format(Locale.US," comment=\"%s\"", escapedComment));
        }
        if (gradualChange != GradualChange.GRADUAL_CHANGE_NONE) {
            resultSb.append(String.format(Locale.US," gradual-change=\"%s\"", XmlPersistenceHelper.gradualChangeToString(gradualChange)));
        }
        if (slurType != SlurType.SLUR_NONE) {
            resultSb.append(String.format(Locale.US," slur-type=\"%s\"", XmlPersistenceHelper.slurTypeToString(slurType)));
        }
        if (graceNoteType != GraceNoteType.GRACE_NOTE_NONE) {
            resultSb.append(String.format(Locale.US," grace-note-type=\"%s\"", XmlPersistenceHelper.graceNoteTypeToString(graceNoteType)));
        }
        resultSb.append(">\n");
        resultSb.append("\t\t\t\t\t\t\t<notes>");
        for (SingleNote singleNote : notes) {
            resultSb.append("\n");
            resultSb.append(singleNote.toXmlString());
        }
        resultSb.append("\n");
        resultSb.append("\t\t\t\t\t\t\t</notes>");

        // The bass attributes are written only when the chord has a bass name. Otherwise the
        // shorter form without them is used.
        if (chord != null) {
            if (chord.getBassName() != null) {
                resultSb.append(String.format(Locale.US, "\n\t\t\t\t\t\t\t<chord root-name=\"%s\" root-accidental=\"%s\" " +
                                "bass-name=\"%s\" bass-accidental=\"%s\" chord-type=\"%s\" />",
                        chord.getRootName(),
                        XmlPersistenceHelper.accidentalToString(chord.getRootAccidental()),
                        chord.getBassName(),
                        XmlPersistenceHelper.accidentalToString(chord.getBassAccidental()),
                        chord.getChordTypeAsString()));
            } else {
                resultSb.append(String.format(Locale.US, "\n\t\t\t\t\t\t\t<chord root-name=\"%s\" root-accidental=\"%s\" " +
                                "chord-type=\"%s\" />",
                        chord.getRootName(),
                        XmlPersistenceHelper.accidentalToString(chord.getRootAccidental()),
                        chord.getChordTypeAsString()));
            }
        }
        resultSb.append("\n");
        resultSb.append("\t\t\t\t\t\t\t<lyrics>");
        for (String lyric : lyrics) {
            // A null lyric is written as an empty element so every position in the list is kept.
            // Other lyrics are escaped first.
            if (lyric == null) {
                lyric = "";
            } else {
                lyric = TextUtils.escapeString(lyric);
            }
            resultSb.append(String.format(Locale.US, "\n\t\t\t\t\t\t\t\t<lyric>%s</lyric>", lyric));
        }
        resultSb.append("\n");
        resultSb.append("\t\t\t\t\t\t\t</lyrics>");

        resultSb.append("\n");
        resultSb.append("\t\t\t\t\t\t\t<articulations>");
        for (Articulation articulation : articulations) {
            String articulationString = XmlPersistenceHelper.articulationToString(articulation);
            resultSb.append(String.format(Locale.US, "\n\t\t\t\t\t\t\t<articulation>%s</articulation>", articulationString));
        }
        resultSb.append("\n");
        resultSb.append("\t\t\t\t\t\t\t</articulations>");

        resultSb.append("\n");
        resultSb.append("\t\t\t\t\t\t\t<grace-notes>");
        // Each grace note is serialized recursively with its own note-stop indent, and that full
        // element is nested inside a grace-note element.
        for (NoteStop graceNoteStop : gracedNotes) {
            resultSb.append(String.format(Locale.US, "\n\t\t\t\t\t\t\t<grace-note>%s</grace-note>", graceNoteStop.toXmlString()));
        }
        resultSb.append("\n");
        resultSb.append("\t\t\t\t\t\t\t</grace-notes>");
        resultSb.append("\n\t\t\t\t\t\t</note-stop>");
        return resultSb.toString();
    }

    public Measure getMeasure() {
        return measure;
    }

    /**
     * Must be set before isWholeMeasureRest, and therefore getNumOf1920ths, can treat a lone WHOLE
     * rest as filling the measure.
     */
    public void setMeasure(Measure measure) {
        this.measure = measure;
    }

    /**
     * Returns the live list. Callers such as initAsRestNote add to it directly, and changes show
     * up in every check made by this class.
     */
    public List<SingleNote> getNotes() {
        return notes;
    }

    public void setNotes(List<SingleNote> notes) {
        this.notes = notes;
    }

    public Timing getTiming() {
        return timing;
    }

    public void setTiming(Timing timing) {
        this.timing = timing;
    }

    public boolean isHalfAdded() {
        return halfAdded;
    }

    public void setHalfAdded(boolean halfAdded) {
        this.halfAdded = halfAdded;
    }

    public DotType getDotType() {
        return dotType;
    }

    public void setDotType(DotType dotType) {
        this.dotType = dotType;
    }

    public boolean isTriplet() {
        return triplet;
    }

    public void setTriplet(boolean triplet) {
        this.triplet = triplet;
    }

    public TupletType getTupletType() {
        return tupletType;
    }

    public void setTupletType(TupletType tupletType) {
        this.tupletType = tupletType;
    }

    public boolean isGraceNote() {
        return graceNote;
    }

    public void setGraceNote(boolean graceNote) {
        this.graceNote = graceNote;
    }

    public List<NoteStop> getGracedNotes() {
        return gracedNotes;
    }

    public void setGracedNotes(List<NoteStop> gracedNotes) {
        this.gracedNotes = gracedNotes;
    }

    public GraceNoteType getGraceNoteType() {
        return graceNoteType;
    }

    public void setGraceNoteType(GraceNoteType graceNoteType) {
        this.graceNoteType = graceNoteType;
    }

    public boolean isSlurred() {
        return slurred;
    }

    public void setSlurred(boolean slurred) {
        this.slurred = slurred;
    }

    public SlurType getSlurType() {
        return slurType;
    }

    public void setSlurType(SlurType slurType) {
        this.slurType = slurType;
    }

    public byte getLayer() {
        return layer;
    }

    public void setLayer(byte layer) {
        this.layer = layer;
    }

    public List<String> getLyrics() {
        return lyrics;
    }

    public void setLyrics(List<String> lyrics) {
        this.lyrics = lyrics;
    }

    public Chord getChord() {
        return chord;
    }

    public void setChord(Chord chord) {
        this.chord = chord;
    }

    public Dynamics getDynamics() {
        return dynamics;
    }

    public void setDynamics(Dynamics dynamics) {
        this.dynamics = dynamics;
    }

    public GradualChange getGradualChange() {
        return gradualChange;
    }

    public void setGradualChange(GradualChange gradualChange) {
        this.gradualChange = gradualChange;
    }

    public List<Articulation> getArticulations() {
        return articulations;
    }

    public void setArticulations(List<Articulation> articulations) {
        this.articulations = articulations;
    }

    public OctaveSign getOctaveSign() {
        return octaveSign;
    }

    public void setOctaveSign(OctaveSign octaveSign) {
        this.octaveSign = octaveSign;
    }

    public Ornament getOrnament() {
        return ornament;
    }

    public void setOrnament(Ornament ornament) {
        this.ornament = ornament;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public short getOverridenNumOf1920ths() {
        return overridenNumOf1920ths;
    }

    /**
     * A positive value takes precedence over every other source in getNumOf1920ths. Zero or a
     * negative value switches the override off.
     */
    public void setOverridenNumOf1920ths(short overridenNumOf1920ths) {
        this.overridenNumOf1920ths = overridenNumOf1920ths;
    }

    public float getDurationInBeats() {
        return durationInBeats;
    }

    /**
     * Only a positive value is used by getNumOf1920ths, at 480 per beat, and an override set with
     * setOverridenNumOf1920ths still wins over it.
     */
    public void setDurationInBeats(float durationInBeats) {
        this.durationInBeats = durationInBeats;
    }

    public short getVelocity() {
        return velocity;
    }

    public void setVelocity(short velocity) {
        this.velocity = velocity;
    }

    /**
     * Zero or a negative value makes getPlayingNumOf1920ths derive the length again from the
     * written length and any fermata.
     */
    public void setPlayingNumOf1920ths(short playingNumOf1920ths) {
        this.playingNumOf1920ths = playingNumOf1920ths;
    }

    /**
     * Zero or a negative value makes getHoldingNumOf1920ths derive the length again from the
     * playing length and the articulations.
     */
    public void setHoldingNumOf1920ths(short holdingNumOf1920ths) {
        this.holdingNumOf1920ths = holdingNumOf1920ths;
    }
}
