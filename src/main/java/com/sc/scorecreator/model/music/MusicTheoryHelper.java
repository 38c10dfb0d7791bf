/*
 * Converts between note lengths, key signatures, pitches and dynamics, and arranges measure note
 * stops into aligned columns, beaming groups and tuplet groups. Durations are counted in 1920ths
 * of a whole note throughout, so a quarter is 480 and a 64th is 30, and the timing, dot and tuplet
 * helpers all read and write that unit. Key handling rests on two shared static arrays indexed
 * together: TONES orders keys from seven sharps to seven flats, and SEMITONES_FROM_BASE_TONE gives
 * each key's pitch class, with getToneIndex linking a tone to that shared index. Pitch helpers map
 * between note levels (seven per octave, valued by SEMITONES_FROM_LOWEST_PITCH) and semitone
 * counts, and the note levels a key alters decide which accidental a spelled note receives. The
 * column and group methods first build per-track start offsets and then sweep a position counter
 * across the measure.
 */
package com.sc.scorecreator.model.music;

import com.sc.scorecreator.render.model.BeamingGroup;
import com.sc.scorecreator.render.model.TupletGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.sc.scorecreator.model.music.DotType.DOT_DOUBLE;
import static com.sc.scorecreator.model.music.DotType.DOT_SINGLE;
import static com.sc.scorecreator.model.music.Timing.HALF;
import static com.sc.scorecreator.model.music.Timing.QUARTER;
import static com.sc.scorecreator.model.music.Timing.S64TH;
import static com.sc.scorecreator.model.music.Timing.SIXTEENTH;
import static com.sc.scorecreator.model.music.Timing.WHOLE;
import static com.sc.scorecreator.model.music.Tone.*;

/**
 * Every member is static and there is no instance state; the public static arrays and int fields
 * are not final, so any caller can change values that every other method here reads.
 */
public class MusicTheoryHelper {
    /**
     * Base duration unit. 1920 divides by both 3 and 5, so triplet and quintuplet lengths stay
     * whole numbers, e.g. a 64th triplet is 30 * 2 / 3 = 20 and a 64th quintuplet is 30 * 4 / 5 =
     * 24.
     */
    public static int NUM_OF_1920THS_PER_WHOLE_NOTE = 1920;
    public static int NUM_OF_1920THS_PER_HALF_NOTE = 960;
    public static int NUM_OF_1920THS_PER_QUARTER_NOTE = 480;

    /**
     * Plain, undotted, non-tuplet length of a timing; each step halves the one above, from 1920
     * down to 30. A timing outside the seven cases falls through to 0 rather than throwing.
     */
    public static short getNumOf1920thsForTiming(Timing timing){
        switch (timing){
            case S64TH: return 30;
            case T32TH: return 60;
            case SIXTEENTH: return 120;
            case EIGHTH: return 240;
            case QUARTER: return 480;
            case HALF: return 960;
            case WHOLE: return 1920;
        }
        return (short) 0;
    }

    /**
     * Inverse of getNumOf1920thsForTiming for exact plain lengths only. Any other value, such as a
     * dotted quarter's 720, falls back to S64TH instead of failing;
     * checkNumOf1920thsBasicNoteLength tells the two cases apart.
     */
    public static Timing getTimingFromBasicNoteLength(int num1920ths){
        switch (num1920ths){
            case 1920: return Timing.WHOLE;
            case 960: return Timing.HALF;
            case 480: return Timing.QUARTER;
            case 240: return Timing.EIGHTH;
            case 120: return Timing.SIXTEENTH;
            case 60: return Timing.T32TH;
            case 30: return Timing.S64TH;
        }
        return Timing.S64TH;
    }

    /**
     * True only for the seven plain lengths from 30 to 1920, the same set
     * getTimingFromBasicNoteLength maps exactly.
     */
    public static boolean checkNumOf1920thsBasicNoteLength(int num1920ths){
        return (num1920ths == 1920 || num1920ths == 960
                || num1920ths == 480|| num1920ths == 240
                || num1920ths == 120 || num1920ths == 60
                || num1920ths == 30);
    }

    /**
     * Every length a single stop can take, sorted descending: each plain length times 1.75 (double
     * dot), 1.5 (dot), 1, 4/5 (quintuplet) and 2/3 (triplet), kept only where the product is
     * whole. So 1920 yields 3360, 2880, 1920, 1536 and 1280, while a dotted 64th (45) is absent
     * and the table ends at 30, 24 and 20.
     */
    public static int STANDALONE_NOTE_STOP_NUM_OF_1920THS[] = {
            3360, 2880, 1920, 1680, 1536, 1440, 1280, 960, 840, 768,
            720, 640, 480, 420, 384, 360, 320, 240, 210, 192, 180, 160, 120, 105, 96, 90, 80, 60, 48, 40, 30, 24, 20 };

    /**
     * Linear scan of the table; 720 (1.5 x 480) returns true, 45 returns false.
     */
    public static boolean checkNumOf1920thsStandaloneNoteLength(int num1920ths){
        for (int i = 0; i < STANDALONE_NOTE_STOP_NUM_OF_1920THS.length; i ++){
            if (num1920ths == STANDALONE_NOTE_STOP_NUM_OF_1920THS[i]){
                return true;
            }
        }
        return false;
    }

    /**
     * Size of SEMITONES_FROM_LOWEST_PITCH: 29 note levels, four 7-level octaves plus one. The gaps
     * in that table repeat 2, 2, 1, 2, 2, 2, 1, so every seventh level is 12 higher (1, 13, 25,
     * 37, 49).
     */
    public static final int NUMBER_OF_NOTES_SUPPORTED = 29;
    // SEMITONES counting starts from 1
    public static int[] SEMITONES_FROM_LOWEST_PITCH = {
            1, 3, 5, 6, 8, 10, 12,  13, 15, 17, 18, 20, 22, 24, 25, 27, 29, 30, 32, 34, 36, 37, 39, 41, 42, 44, 46, 48, 49
    };

    /**
     * Pitch class (0 to 11) of each key, in the same index order as TONES. Each step adds 5
     * semitones modulo 12, with NO_ACCIDENTALS at index 7 holding 0. The classes 1, 6 and 11 each
     * occur twice, once for a sharp key and once for a flat key, which is what gives
     * getTransposedTone a spelling to choose.
     */
    public static int[] SEMITONES_FROM_BASE_TONE = {
            1, 6, 11, 4, 9, 2, 7, 0, 5, 10, 3, 8, 1, 6, 11
    };

    public static Clef CLEFS[] = {
            Clef.G,
            Clef.F,
            Clef.C,
            Clef.NEUTRAL
    };

    /**
     * getToneIndex returns positions in this array, and those positions also index
     * SEMITONES_FROM_BASE_TONE, so the two arrays must be reordered together.
     */
    public static Tone TONES[] = {
            Tone.SEVEN_SHARPS, Tone.SIX_SHARPS, Tone.FIVE_SHARPS, Tone.FOUR_SHARPS, Tone.THREE_SHARPS, Tone.TWO_SHARPS, Tone.ONE_SHARP,
            Tone.NO_ACCIDENTALS,
            Tone.ONE_FLAT, Tone.TWO_FLATS, Tone.THREE_FLATS, Tone.FOUR_FLATS, Tone.FIVE_FLATS, Tone.SIX_FLATS, Tone.SEVEN_FLATS
    };

    /**
     * Length a grace note of the given type takes from its main note. GRACE_NOTE_ACCI always takes
     * 60; GRACE_NOTE_APPO takes half the main note's plain length, or all of it when the main note
     * is dotted, so an undotted quarter gives 240 and a dotted quarter 480. Any other type takes
     * 0.
     */
    public static int getNumOf1920thsTakenByGraceNoteStop(NoteStop note, GraceNoteType type){
        if (type == GraceNoteType.GRACE_NOTE_ACCI){
            return 60;
        }else if (type == GraceNoteType.GRACE_NOTE_APPO){
            // This is the plain timing length, with no dot or tuplet applied; the dot is handled
            // only by the branch that follows.
            int length = getNumOf1920thsForTiming(note.getTiming());
            if (note.getDotType() != DotType.DOT_NONE){
                return length;
            }else {
                return length / 2;
            }
        }
        return 0;
    }

    /**
     * Picks the longest plain or dotted stop that fits in num1920ths by testing ranges bounded by
     * the plain lengths. The stop can leave a remainder: 500 falls in the quarter range below 720
     * and gives an undotted quarter (480), leaving 20. Lengths under 20 return null.
     */
    public static NoteStop getLongestNoteStopForNumOf1920thsUsingNonTuplet(int num1920ths){
        if (num1920ths < 20){
            return null;
        }
        NoteStop note = new NoteStop();
        note.setTiming(Timing.QUARTER);
        // 20 and 24 are the only lengths under 30 handled here, as a 64th triplet (30 * 2 / 3) and
        // a 64th quintuplet (30 * 4 / 5). For 20 none of the range tests that follow match, so the
        // triplet stands.
        if (num1920ths == 20){
            note.setTiming(S64TH);
            note.setTupletType(TupletType.TRIPLET);
        }
        if (num1920ths == 24){
            note.setTiming(S64TH);
            note.setTupletType(TupletType.QUINTUPLET);
        }else if (num1920ths >= 30 && num1920ths < getNumOf1920thsForTiming(Timing.T32TH)){
            note.setTiming(S64TH);
        }else if (num1920ths >= getNumOf1920thsForTiming(Timing.T32TH) && num1920ths < getNumOf1920thsForTiming(SIXTEENTH)){
            note.setTiming(Timing.T32TH);
            // Dot thresholds sit at 1.5x and 1.75x the plain length, here 90 and 105 for a 32nd:
            // 100 gives a single-dotted 32nd and 110 a double-dotted one.
            if (num1920ths >= 90) {
                if (num1920ths < 105)
                    note.setDotType(DOT_SINGLE);
                else
                    note.setDotType(DOT_DOUBLE);
            }
        }else if (num1920ths >= getNumOf1920thsForTiming(SIXTEENTH) && num1920ths < getNumOf1920thsForTiming(Timing.EIGHTH)){
            note.setTiming(SIXTEENTH);
            // Same thresholds for a 16th: 180 for one dot, 210 for two.
            if (num1920ths >= 180) {
                if (num1920ths < 210)
                    note.setDotType(DOT_SINGLE);
                else
                    note.setDotType(DOT_DOUBLE);
            }
        }else if (num1920ths >= getNumOf1920thsForTiming(Timing.EIGHTH) && num1920ths < getNumOf1920thsForTiming(Timing.QUARTER)){
            note.setTiming(Timing.EIGHTH);
            // For an eighth: 360 for one dot, 420 for two.
            if (num1920ths >= 360) {
                if (num1920ths < 420)
                    note.setDotType(DOT_SINGLE);
                else
                    note.setDotType(DOT_DOUBLE);
            }
        }else if (num1920ths >= getNumOf1920thsForTiming(QUARTER) && num1920ths < getNumOf1920thsForTiming(HALF)){
            note.setTiming(QUARTER);
            // For a quarter: 720 for one dot, 840 for two.
            if (num1920ths >= 720) {
                if (num1920ths < 840)
                    note.setDotType(DOT_SINGLE);
                else
                    note.setDotType(DOT_DOUBLE);
            }
        }else if (num1920ths >= getNumOf1920thsForTiming(HALF) && num1920ths < getNumOf1920thsForTiming(WHOLE)){
            note.setTiming(HALF);
            // For a half: 1440 for one dot, 1680 for two.
            if (num1920ths >= 1440) {
                if (num1920ths < 1680)
                    note.setDotType(DOT_SINGLE);
                else
                    note.setDotType(DOT_DOUBLE);
            }
        }else if (num1920ths >= getNumOf1920thsForTiming(WHOLE)){
            note.setTiming(WHOLE);
            // The whole range has no upper bound: from 2880 the stop is dotted and from 3360
            // double-dotted, so any longer length still returns a double-dotted whole.
            if (num1920ths >= 2880) {
                if (num1920ths < 3360)
                    note.setDotType(DOT_SINGLE);
                else
                    note.setDotType(DOT_DOUBLE);
            }
        }
        return note;
    }

    /**
     * Picks a tuplet stop for num1920ths. Each band runs from 2/3 of one plain length up to 2/3 of
     * the next longer one; inside it, lengths below 4/5 of the plain length become triplets and
     * the rest quintuplets. E.g. 400 lies in the 320 to 640 band and is not below 384, so it gives
     * a quarter quintuplet. Under 20 no band matches and the stop is returned as constructed, not
     * null.
     */
    public static NoteStop getLongestNoteStopForNumOf1920thsUsingTuplet(int num1920ths, boolean setDuplet){
        NoteStop note = new NoteStop();
        if (num1920ths >= 20 && num1920ths < 40){
            note.setTiming(S64TH);
            if (num1920ths < 24) {
                note.setTupletType(TupletType.TRIPLET);

            }else {
                note.setTupletType(TupletType.QUINTUPLET);

            }
        }else if (num1920ths >= 40 && num1920ths < 80){
            // With setDuplet, lengths from 1.5x the shorter timing up to the quintuplet value give
            // a duplet of that shorter timing instead; a 64th duplet covers 45 to 47.
            if (setDuplet && num1920ths >= 45 && num1920ths < 48){
                note.setTiming(S64TH);
                note.setTupletType(TupletType.DUPLET);
            }else {
                note.setTiming(Timing.T32TH);
                if (num1920ths < 48) {
                    note.setTupletType(TupletType.TRIPLET);

                }else {
                    note.setTupletType(TupletType.QUINTUPLET);

                }
            }
        }else if (num1920ths >= 80 && num1920ths < 160){
            // Duplet band for a 32nd: 90 up to the 16th quintuplet at 96.
            if (setDuplet && num1920ths >= 90 && num1920ths < 96){
                note.setTiming(Timing.T32TH);
                note.setTupletType(TupletType.DUPLET);
            }else {
                note.setTiming(Timing.SIXTEENTH);
                if (num1920ths < 96) {
                    note.setTupletType(TupletType.TRIPLET);

                }else {
                    note.setTupletType(TupletType.QUINTUPLET);

                }
            }
        }else if (num1920ths >= 160 && num1920ths < 320){
            // Duplet band for a 16th: 180 up to 192.
            if (setDuplet && num1920ths >= 180 && num1920ths < 192){
                note.setTiming(Timing.SIXTEENTH);
                note.setTupletType(TupletType.DUPLET);
            }else {
                note.setTiming(Timing.EIGHTH);
                if (num1920ths < 192) {
                    note.setTupletType(TupletType.TRIPLET);

                }else {
                    note.setTupletType(TupletType.QUINTUPLET);

                }
            }
        }else if (num1920ths >= 320 && num1920ths < 640){
            // Duplet band for an eighth: 360 up to 384.
            if (setDuplet && num1920ths >= 360 && num1920ths < 384){
                note.setTiming(Timing.EIGHTH);
                note.setTupletType(TupletType.DUPLET);
            }else {
                note.setTiming(Timing.QUARTER);
                if (num1920ths < 384) {
                    note.setTupletType(TupletType.TRIPLET);

                }else {
                    note.setTupletType(TupletType.QUINTUPLET);

                }
            }
        }else if (num1920ths >= 640 && num1920ths < 1280){
            // Duplet band for a quarter: 720 up to 768.
            if (setDuplet && num1920ths >= 720 && num1920ths < 768){
                note.setTiming(QUARTER);
                note.setTupletType(TupletType.DUPLET);
            }else {
                note.setTiming(Timing.HALF);
                if (num1920ths < 768) {
                    note.setTupletType(TupletType.TRIPLET);

                }else {
                    note.setTupletType(TupletType.QUINTUPLET);
                }
            }
        }else if (num1920ths >= 1280){
            // The top band has no upper bound, so e.g. 3000 still gives a whole quintuplet (1536),
            // or a half duplet when setDuplet is set and the length is in 1440 to 1535.
            if (setDuplet && num1920ths >= 1440 && num1920ths < 1536){
                note.setTiming(Timing.HALF);
                note.setTupletType(TupletType.DUPLET);
            }else {
                note.setTiming(Timing.WHOLE);
                if (num1920ths < 1536) {
                    note.setTupletType(TupletType.TRIPLET);

                }else {
                    note.setTupletType(TupletType.QUINTUPLET);
                }
            }
        }
        return note;
    }

    /**
     * Chooses a grid step in 1920ths from the note forms the song uses: every track's measures are
     * scanned in both layers, a flag is raised for each short or odd-length form seen, and the
     * flags select 40, 30, 20, 10 or 5 without quintuplets, or 4, 2 or 1 with them. A song of
     * plain quarters and eighths raises no flag and gets 40; adding a dotted 16th (180) raises
     * allowOneDot16th and gives 30, and 180 / 30 = 6.
     */
    public static int getSmallestDurationDivision(Song song){
        boolean allowTriplet = false;
        boolean allowS64th = false;
        boolean allowTriplet64th = false;
        boolean allowDuplet64th = false;

        boolean allowT32th = false;
        boolean allowOneDotT32th = false;
        boolean allowTwoDotsT32th = false;

        boolean allowDuplet32th = false;
        boolean allowOneDot16th = false;

        boolean allowTwoDots16th = false;
        boolean allowDuplet16th = false;

        boolean allowTwoDots8th = false;

        boolean allowQuintuplet = false;

        // The same checks run over getNoteStops and then getNoteStops2, so a form used in either
        // layer of any measure counts.
        for (NoteTrack track : song.getTracks()){
            for (Measure measure : track.getMeasures()){
                List<NoteStop> stops1 = measure.getNoteStops();
                for (NoteStop stop : stops1){
                    // allowTriplet is raised by a triplet of any timing; allowTriplet64th only by
                    // a 64th triplet.
                    if (stop.getTupletType() == TupletType.TRIPLET){
                        allowTriplet = true;
                    }
                    if (stop.getTupletType() == TupletType.QUINTUPLET)allowQuintuplet = true;
                    if (stop.getTiming() == Timing.S64TH){
                        if (stop.getTupletType() == TupletType.TUPLET_NONE){
                            allowS64th = true;
                        }else {
                            if (stop.getTupletType() == TupletType.TRIPLET)allowTriplet64th = true;
                            if (stop.getTupletType() == TupletType.DUPLET)allowDuplet64th = true;
                        }
                    }else if (stop.getTiming() == Timing.T32TH){
                        // For 32nds: plain raises allowT32th, a duplet raises allowDuplet32th, a
                        // single dot allowOneDotT32th and any other dot allowTwoDotsT32th. A 32nd
                        // triplet or quintuplet raises nothing in this branch.
                        if (stop.getDotType() == DotType.DOT_NONE){
                            if (stop.getTupletType() == TupletType.TUPLET_NONE){
                                allowT32th = true;
                            }else {
                                if (stop.getTupletType() == TupletType.DUPLET)allowDuplet32th = true;
                            }
                        }else {
                            if (stop.getDotType() == DotType.DOT_SINGLE){
                                allowOneDotT32th = true;
                            }else {
                                allowTwoDotsT32th = true;
                            }
                        }
                    }else if (stop.getTiming() == Timing.SIXTEENTH){
                        // A plain 16th raises nothing; only a duplet, dotted or double-dotted 16th
                        // is flagged.
                        if (stop.getDotType() == DotType.DOT_NONE){
                            if (stop.getTupletType() == TupletType.DUPLET)allowDuplet16th = true;
                        }else {
                            if (stop.getDotType() == DotType.DOT_SINGLE){
                                allowOneDot16th = true;
                            }else {
                                allowTwoDots16th = true;
                            }
                        }
                    }else {
                        // Among longer timings only a double-dotted eighth (420) is flagged.
                        if (stop.getTiming() == Timing.EIGHTH){
                            if (stop.getDotType() == DotType.DOT_DOUBLE){
                                allowTwoDots8th = true;
                            }
                        }
                    }
                }
                List<NoteStop> stops2 = measure.getNoteStops2();
                for (NoteStop stop : stops2){
                    if (stop.getTupletType() == TupletType.TRIPLET){
                        allowTriplet = true;
                    }
                    if (stop.getTupletType() == TupletType.QUINTUPLET)allowQuintuplet = true;
                    if (stop.getTiming() == Timing.S64TH){
                        if (stop.getTupletType() == TupletType.TUPLET_NONE){
                            allowS64th = true;
                        }else {
                            if (stop.getTupletType() == TupletType.TRIPLET)allowTriplet64th = true;
                            if (stop.getTupletType() == TupletType.DUPLET)allowDuplet64th = true;
                        }
                    }else if (stop.getTiming() == Timing.T32TH){
                        if (stop.getDotType() == DotType.DOT_NONE){
                            if (stop.getTupletType() == TupletType.TUPLET_NONE){
                                allowT32th = true;
                            }else {
                                if (stop.getTupletType() == TupletType.DUPLET)allowDuplet32th = true;
                            }
                        }else {
                            if (stop.getDotType() == DotType.DOT_SINGLE){
                                allowOneDotT32th = true;
                            }else {
                                allowTwoDotsT32th = true;
                            }
                        }
                    }else if (stop.getTiming() == Timing.SIXTEENTH){
                        if (stop.getDotType() == DotType.DOT_NONE){
                            if (stop.getTupletType() == TupletType.DUPLET)allowDuplet16th = true;
                        }else {
                            if (stop.getDotType() == DotType.DOT_SINGLE){
                                allowOneDot16th = true;
                            }else {
                                allowTwoDots16th = true;
                            }
                        }
                    }else {
                        if (stop.getTiming() == Timing.EIGHTH){
                            if (stop.getDotType() == DotType.DOT_DOUBLE){
                                allowTwoDots8th = true;
                            }
                        }
                    }
                }
            }
        }

        // With any quintuplet present the step is 1 when a 64th duplet (45) or double-dotted 32nd
        // (105) occurs, 2 when any other listed short form occurs, and otherwise 4; e.g. a quarter
        // quintuplet (384) among plain notes gives 4.
        if (allowQuintuplet){
            if (allowS64th || allowDuplet64th || allowOneDotT32th || allowTwoDotsT32th || allowDuplet32th || allowTwoDots16th){
                if (allowDuplet64th || allowTwoDotsT32th){
                    return 1;
                }
                return 2;
            }
            return 4;
        }else {
            // Without quintuplets the result is 40 when none of the short forms occur, which still
            // fits a 32nd triplet (40). It is 30 when there are no triplets, 64th duplets or
            // double-dotted 32nds, and 20 when there are no plain 64ths, no dotted or duplet
            // 32nds and no double-dotted 16ths. Otherwise 10 is used, and 5 is the only step left for 45 and 105.
            if (!allowS64th && !allowTriplet64th && !allowDuplet64th && !allowT32th && !allowOneDotT32th && !allowTwoDotsT32th && !allowDuplet32th && !allowOneDot16th && !allowTwoDots16th && !allowDuplet16th && !allowTwoDots8th){
                return 40;
            }else if (!allowTwoDotsT32th && !allowTriplet && !allowDuplet64th){
                return 30;
            }else if (!allowS64th && !allowDuplet64th && !allowOneDotT32th && !allowTwoDotsT32th && !allowDuplet32th && !allowTwoDots16th){
                return 20;
            }else if (!allowDuplet64th && !allowTwoDotsT32th){
                return 10;
            }
            else {
                return 5;
            }
        }
    }

    /**
     * Signed accidental count of a key: positive for sharps, negative for flats, 0 for
     * NO_ACCIDENTALS or any unlisted tone. getToneFromAccidentalNumber reverses it.
     */
    public static int getKeySignatureNumber(Tone tone){
        switch (tone){
            case SEVEN_SHARPS:                 return 7;
            case SIX_SHARPS:                 return 6;
            case FIVE_SHARPS:                 return 5;
            case FOUR_SHARPS:                 return 4;
            case THREE_SHARPS:                 return 3;
            case TWO_SHARPS:                 return 2;
            case ONE_SHARP:                 return 1;

            case ONE_FLAT:                 return -1;
            case TWO_FLATS:                 return -2;
            case THREE_FLATS:                 return -3;
            case FOUR_FLATS:                 return -4;
            case FIVE_FLATS:                 return -5;
            case SIX_FLATS:                 return -6;
            case SEVEN_FLATS:                 return -7;

            default :                 return 0;
        }
    }

    /**
     * Any number outside -7 to 7, as well as 0, gives NO_ACCIDENTALS.
     */
    public static Tone getToneFromAccidentalNumber(byte number){
        switch (number){
            case 7 : return SEVEN_SHARPS;
            case 6 : return SIX_SHARPS;
            case 5 : return FIVE_SHARPS;
            case 4 : return FOUR_SHARPS;
            case 3 : return THREE_SHARPS;
            case 2 : return TWO_SHARPS;
            case 1 : return ONE_SHARP;

            case -1 : return ONE_FLAT;
            case -2 : return TWO_FLATS;
            case -3 : return THREE_FLATS;
            case -4 : return FOUR_FLATS;
            case -5 : return FIVE_FLATS;
            case -6 : return SIX_FLATS;
            case -7 : return SEVEN_FLATS;

            default: return NO_ACCIDENTALS;
        }
    }

    /**
     * Transposes a key: its pitch class plus transpose, wrapped into 0..11, is looked up in
     * SEMITONES_FROM_BASE_TONE. Where two keys share the class, the scan stops at the first one
     * whose accidental is preferredSymbol and otherwise keeps the last match. E.g. NO_ACCIDENTALS
     * up 1 gives class 1, shared by SEVEN_SHARPS and FIVE_FLATS: SHARP stops at SEVEN_SHARPS,
     * while FLAT or NONE ends on FIVE_FLATS.
     */
    public static Tone getTransposedTone(Tone originalTone, int transpose, Accidental preferredSymbol){
        int index = getToneIndex(originalTone);
        int output = SEMITONES_FROM_BASE_TONE[index] + transpose;
        // The loops wrap a shift of any size, negative or beyond an octave; e.g. 11 + 3 = 14
        // becomes 2, and 0 - 5 = -5 becomes 7.
        while (output < 0){
            output += 12;
        }
        while (output >= 12){
            output -= 12;
        }
        // Every class 0..11 occurs in SEMITONES_FROM_BASE_TONE, so after wrapping this default is
        // always replaced.
        Tone outputTone = Tone.NO_ACCIDENTALS;
        for (int i = 0; i < TONES.length; i ++) {
            if (SEMITONES_FROM_BASE_TONE[i] == output) {
                outputTone = TONES[i];
                if (getToneAccidental(outputTone) == preferredSymbol){
                    break;
                }
            }
        }
        return outputTone;
    }

    /**
     * Maps origin in the same way that target maps to catalyst. If origin is target, the result is
     * catalyst; otherwise origin is shifted by the semitone distance from target to catalyst. E.g.
     * with target ONE_SHARP (7) and catalyst TWO_SHARPS (2) the distance is -5, so origin
     * NO_ACCIDENTALS (0) goes to -5, wraps to 7 and gives ONE_SHARP.
     */
    public static Tone getRespectiveToneToTone(Tone origin, Tone target, Tone catalyst, Accidental symbol){
        Tone output;
        if (origin == target){
            output = catalyst;
        }else {

            int transpose = getSemitonesFromToneToTone(target, catalyst);
            output = getTransposedTone(origin, transpose, symbol);
        }
        return output;
    }

    /**
     * Transposes a sequence of keys in order; any tone equal to target becomes catalyst instead of
     * being transposed.
     */
    public static List<Tone> getTransposedTones(List<Tone> originalTones, int transpose, Accidental preferredSymbol, Tone target, Tone catalyst){
        List<Tone> list = new ArrayList<>();
        for (int i = 0; i < originalTones.size(); i ++){
            Tone previousTone = null;
            if (i != 0){
                previousTone = originalTones.get(i - 1);
            }
            Tone currentTone = originalTones.get(i);
            // A tone equal to the input before it reuses the last output directly. The comparison
            // is with the input predecessor, so a run of identical tones always yields identical
            // outputs.
            if (previousTone != null && currentTone == previousTone){
                list.add(list.get(list.size() - 1));
                continue;
            }
            if (currentTone == target){
                currentTone = catalyst;
            }else {
                currentTone = getTransposedTone(currentTone, transpose, preferredSymbol);
            }
            list.add(currentTone);
        }
        return list;
    }

    /**
     * Position of origin in TONES; an unlisted tone gives 0, the SEVEN_SHARPS slot, rather than an
     * error.
     */
    public static int getToneIndex(Tone origin){
        for (int i = 0; i < TONES.length; i ++){
            if (origin == TONES[i]){
                return i;
            }
        }
        return 0;
    }

    /**
     * Signed pitch-class difference from origin to target, not wrapped, so it lies in -11..11;
     * e.g. TWO_FLATS (10) to ONE_SHARP (7) gives -3. getTransposedTone wraps it after adding.
     */
    public static int getSemitonesFromToneToTone(Tone origin, Tone target){
        int index1 = getToneIndex(origin);
        int index2 = getToneIndex(target);
        return SEMITONES_FROM_BASE_TONE[index2] - SEMITONES_FROM_BASE_TONE[index1];
    }

    /**
     * Returns the within-octave note levels (0..6) a key alters. The case value is the tone's
     * ordinal: ordinals 0 to 6 give one to seven sharp levels and 8 to 14 one to seven flat
     * levels, each case extending the one before it. Ordinal 7 and any other value give an empty
     * list.
     */
    public static List<Integer> getAffectedNoteLevelByTone(Tone tone){
        List<Integer> list = new ArrayList<>();
        // Keyed by the enum's ordinal: sharps add note levels in the order F C G D A E B, flats in the order B E A D G C F
        switch (tone.ordinal()){
            case 6:
                list.add(3);
                list.add(0);
                list.add(4);
                list.add(1);
                list.add(5);
                list.add(2);
                list.add(6);
                break;
            case 5:
                list.add(3);
                list.add(0);
                list.add(4);
                list.add(1);
                list.add(5);
                list.add(2);
                break;
            case 4:
                list.add(3);
                list.add(0);
                list.add(4);
                list.add(1);
                list.add(5);
                break;
            case 3:
                list.add(3);
                list.add(0);
                list.add(4);
                list.add(1);
                break;
            case 2:
                list.add(3);
                list.add(0);
                list.add(4);
                break;
            case 1:
                list.add(3);
                list.add(0);
                break;
            case 0:
                list.add(3);
                break;

            case 8:
                list.add(6);
                break;
            case 9:
                list.add(6);
                list.add(2);
                break;
            case 10:
                list.add(6);
                list.add(2);
                list.add(5);
                break;
            case 11:
                list.add(6);
                list.add(2);
                list.add(5);
                list.add(1);
                break;
            case 12:
                list.add(6);
                list.add(2);
                list.add(5);
                list.add(1);
                list.add(4);
                break;
            case 13:
                list.add(6);
                list.add(2);
                list.add(5);
                list.add(1);
                list.add(4);
                list.add(0);
                break;
            case 14:
                list.add(6);
                list.add(2);
                list.add(5);
                list.add(1);
                list.add(4);
                list.add(0);
                list.add(3);
                break;
            default:
                break;
        }
        return list;
    }

    /**
     * Sounding semitone count of each of the 29 note levels under the key: a level whose position
     * in the octave (i % 7) the key alters is raised by one for a sharp key or lowered by one for
     * a flat key. The result is indexed like SEMITONES_FROM_LOWEST_PITCH; with one sharp, level 3
     * becomes 7 instead of 6 and so does level 10 (18 instead of 17).
     */
    public static List<Integer> getAffectedSemitonesForTone(Tone tone){
        List<Integer> list = new ArrayList<>();
        List<Integer> affectedNotes = getAffectedNoteLevelByTone(tone);
        for (int i = 0; i < NUMBER_OF_NOTES_SUPPORTED; i ++){
            int semitones = SEMITONES_FROM_LOWEST_PITCH[i];
            if (affectedNotes.contains(i%7)){
                Accidental accidental = getToneAccidental(tone);
                if (accidental == Accidental.SHARP){
                    semitones += 1;
                }else if (accidental == Accidental.FLAT){
                    semitones -= 1;
                }
            }
            list.add(semitones);
        }
        return list;
    }

    /**
     * SHARP for the seven sharp keys, FLAT for the seven flat keys, NONE for everything else.
     */
    public static Accidental getToneAccidental(Tone tone){
        if (tone == SEVEN_SHARPS || tone == SIX_SHARPS || tone == FIVE_SHARPS || tone == FOUR_SHARPS || tone == THREE_SHARPS || tone == TWO_SHARPS || tone == ONE_SHARP){
            return Accidental.SHARP;
        }else if (tone == SEVEN_FLATS || tone == SIX_FLATS || tone == FIVE_FLATS || tone == FOUR_FLATS || tone == THREE_FLATS || tone == TWO_FLATS || tone == ONE_FLAT){
            return Accidental.FLAT;
        }
        return Accidental.NONE;
    }

    public static boolean isNoteStopTied(NoteStop stop1, NoteStop stop2){
        // Tied when both stops have the same number of notes and stop2 contains every note of stop1
        if (stop2 == null)return false;
        if (stop1.getNotes().size() != stop2.getNotes().size())return false;
        for (int i = 0; i < stop1.getNotes().size(); i ++){
            if (!stop2.containNoteIndex(stop1.getNotes().get(i).getIndex()))return false;
        }
        return true;
    }

    /**
     * Returns the note level whose value in SEMITONES_FROM_LOWEST_PITCH equals noteIndex, or -1.
     * With anyOctaveOkay each level is also tested by value modulo 12 as the scan goes upward, so
     * a lower level of the same pitch class wins over a higher exact match: 13 returns level 0,
     * not 7.
     */
    public static int getNoteIndexFromSemitoneIndex(int noteIndex, boolean anyOctaveOkay){
        for (int i = 0; i < NUMBER_OF_NOTES_SUPPORTED; i ++){
            int semitoneNum = SEMITONES_FROM_LOWEST_PITCH[i];
            if (noteIndex == semitoneNum){
                return i;
            }else if (anyOctaveOkay){
                if (noteIndex % 12 == semitoneNum % 12){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Spells semitone count med as a note level plus accidental, given keySignature (a per-level
     * semitone list such as getAffectedSemitonesForTone builds) and the key's altered levels. It
     * tries in turn: a level the key already sounds at med, a level whose unaltered pitch is med,
     * a level one semitone away raised or lowered, and finally one step beyond either end of
     * keySignature. Returns null when none applies.
     */
    public static SingleNote getSingleNoteFromSemitoneIndex (int med, List<Integer> keySignature, List<Integer> affectedNotes, Accidental accidental, boolean autoNatural) {
        Accidental output = Accidental.NONE;
        int medIndex = keySignature.indexOf(med);
        if (medIndex != -1) {
            // The key already produces med at this level, so only an altered level takes
            // accidental; e.g. under one sharp, 7 is found at level 3, which is altered.
            if (affectedNotes.contains(medIndex % 7)) {
                output = accidental;
            }
        }else {
            // A match with a level's unaltered pitch gets that level, marked NATURAL only when
            // autoNatural is set; e.g. 6 under one sharp, where level 3 sounds 7.
            medIndex = getNoteIndexFromSemitoneIndex(med, false);
            if (medIndex != -1){
                if (autoNatural){
                    output = Accidental.NATURAL;
                }
            }else {
                // accidental picks the direction: FLAT looks one semitone up for a level to lower,
                // anything else looks one down for a level to raise. With no key, 2 gives level 0
                // sharp (1 + 1) or level 1 flat (3 - 1).
                Accidental autoAccidental = Accidental.SHARP;
                if (accidental == Accidental.FLAT) {
                    autoAccidental = Accidental.FLAT;
                }

                if (autoAccidental == Accidental.SHARP) {
                    medIndex = getNoteIndexFromSemitoneIndex(med - 1, false);
                } else if (autoAccidental == Accidental.FLAT) {
                    medIndex = getNoteIndexFromSemitoneIndex(med + 1, false);
                }
                if (medIndex != -1) {
                    output = autoAccidental;
                } else {
                    // Last resort: one below the lowest keySignature entry becomes level 0 with a
                    // flat, one above the highest becomes the top level with a sharp. keySignature
                    // must be non-empty when this is reached.
                    if (med + 1 == keySignature.get(0)) {
                        medIndex = 0;
                        output = Accidental.FLAT;
                    } else if (med - 1 == keySignature.get(keySignature.size() - 1)) {
                        medIndex = keySignature.size() - 1;
                        output = Accidental.SHARP;
                    }
                }
            }
        }
        SingleNote note = null;
        // medIndex is still -1 only when every attempt failed, which yields the null result.
        if (medIndex != -1) {
            note = new SingleNote((byte) medIndex, output);
        }
        return note;
    }

    /**
     * Accidental the key puts on level noteIndex, judged by its position in the octave: under one
     * sharp, level 10 is 10 % 7 = 3, an altered level, so SHARP.
     */
    public static Accidental getAccidentalOfNoteIndexInTone(int noteIndex, Tone tone){
        if (getAffectedNoteLevelByTone(tone).contains(noteIndex % 7)){
            return getToneAccidental(tone);
        }
        return Accidental.NONE;
    }

    /**
     * Dynamics marking text; a value outside the switch falls through to the empty-string return.
     */
    public static String getStringForDynamics(Dynamics dynamics){
        switch (dynamics){
            case PPP : return "ppp";
            case PP : return "pp";
            case P : return "p";
            case MP : return "mp";
            case MF : return "mf";
            case F : return "f";
            case FF : return "ff";
            case FFF : return "fff";
        }
        return "";
    }

    /**
     * MIDI velocity in steps of 16, from 15 for PPP to 127 for FFF. MP and any unlisted value keep
     * the starting 63, between P (47) and MF (79).
     */
    public static int getMIDIVelocityForDynamics(Dynamics dynamics){
        int velocity = 63;
        switch (dynamics){
            case PPP : velocity = 15; break;
            case PP : velocity = 31; break;
            case P : velocity = 47; break;
            case MF : velocity = 79; break;
            case F : velocity = 95; break;
            case FF : velocity = 111; break;
            case FFF : velocity = 127; break;
        }
        return velocity;
    }

    /**
     * Sets the stop's velocity from its articulations in list order, so the last matching one
     * wins: ACCENTO or MARCATO set 96, TENUTO sets 70. A stop with none of these keeps its current
     * velocity.
     */
    public static void applyArticulationForNoteStop(NoteStop stop){
        for (Articulation art : stop.getArticulations()){
            if (art == Articulation.ACCENTO || art == Articulation.MARCATO){
                stop.setVelocity((short) 96);
            }
            if (art == Articulation.TENUTO){
                stop.setVelocity((short) 70);
            }
        }
    }

    /**
     * Transposes one note: its level's semitone count is adjusted by its accidental (flat -1,
     * sharp +1, double flat -2, double sharp +2, anything else unchanged), shifted by transpose,
     * and respelled with getSingleNoteFromSemitoneIndex. transposeNaturalToSharp is inverted into
     * autoNatural, so when it is false a result on an altered level's unaltered pitch is marked
     * NATURAL. E.g. level 0 sharp (2) up 2 gives 4; with no key and SHARP preferred that is level
     * 1 with a sharp.
     */
    public static SingleNote getTransposedSingleNote(SingleNote currentNote, List<Integer> affectedSemitones, List<Integer> affectedNoteLevels, Accidental preferredAccidental, int transpose, boolean transposeNaturalToSharp){
        // The note's level indexes SEMITONES_FROM_LOWEST_PITCH directly, so it must lie in 0..28.
        int index = SEMITONES_FROM_LOWEST_PITCH[currentNote.getIndex()];
        if (currentNote.getAccidental() == Accidental.FLAT){
            index -= 1;
        }else if (currentNote.getAccidental() == Accidental.SHARP){
            index += 1;
        }else if (currentNote.getAccidental() == Accidental.DOUBLE_FLAT){
            index -= 2;
        }else if (currentNote.getAccidental() == Accidental.DOUBLE_SHARP){
            index += 2;
        }
        index += transpose;
        return getSingleNoteFromSemitoneIndex(index, affectedSemitones, affectedNoteLevels, preferredAccidental, !transposeNaturalToSharp);
    }

    public static List<List<NoteStop>> calculateNoteStopsColumnsForDoubleLayerMeasure(Measure measure, boolean fill){
        List<Measure> tracks = new ArrayList<>();
        tracks.add(measure);
        //the second layer
        Measure measure2 = new Measure(measure);
        // The copy's first list is cleared and refilled with its second layer, so the sweep reads
        // both layers through getNoteStops and the refilled list holds the same stop objects.
        measure2.getNoteStops().clear();
        measure2.getNoteStops().addAll(measure2.getNoteStops2());
        tracks.add(measure2);

        // The measure length comes from the first layer that has stops; if neither has any it
        // stays 0 and no columns are produced.
        short totalNumOf1920ths = 0;
        for (Measure m : tracks){
            if (m.getNoteStops().size() > 0){
                totalNumOf1920ths = m.getTimeSignature().getNumOf1920ths();
                break;
            }
        }

        // Start offset of each stop within its layer as a running sum; stops of 480, 240 and 240
        // start at 0, 480 and 720.
        List<List<Integer>> offsetsPerTrack = new ArrayList<>();
        for (Measure m : tracks){
            List<Integer> offsets = new ArrayList<>();
            int offset = 0;
            for (NoteStop n : m.getNoteStops()){
                offsets.add(offset);
                offset += n.getNumOf1920ths();
            }
            offsetsPerTrack.add(offsets);
        }

        List<List<NoteStop>> columns = new ArrayList<>();
        int[] trackIndexes = new int[tracks.size()];
        for (int i = 0; i < tracks.size(); i++){
            trackIndexes[i] = 0;
        }

        // Visits every 1920th of the measure. A layer's cursor advances only when its next stop
        // starts exactly at pos, so once a stop's offset is never reached, for instance because it
        // starts past the measure end, that stop and all after it are never placed.
        for (int pos = 0; pos < totalNumOf1920ths; pos++){
            List<NoteStop> column = new ArrayList<>();
            boolean hasNote = false;

            for (int trackIdx = 0; trackIdx < tracks.size(); trackIdx++){
                Measure m = tracks.get(trackIdx);
                List<Integer> offsets = offsetsPerTrack.get(trackIdx);
                int currentIdx = trackIndexes[trackIdx];

                NoteStop note = null;
                if (currentIdx < offsets.size() && offsets.get(currentIdx) == pos){
                    note = m.getNoteStops().get(currentIdx);
                    hasNote = true;

                    // With fill, a layer's last stop that ends before the measure end gets a
                    // playing length reaching that end, set on the measure's own stop object; e.g.
                    // a last quarter starting at 960 of 1920 plays 960.
                    if (fill && note == m.getNoteStops().get(m.getNoteStops().size() - 1)){
                        int endPos = pos + note.getNumOf1920ths();
                        if (endPos < totalNumOf1920ths)note.setPlayingNumOf1920ths((short)(totalNumOf1920ths - pos));
                    }
                    trackIndexes[trackIdx]++;
                }else if (fill){
                    note = new NoteStop();
                    int nextPos = (offsets.size() <= 0 || currentIdx >= offsets.size()) ? totalNumOf1920ths : offsets.get(currentIdx);
                    note.setPlayingNumOf1920ths((short)(nextPos - pos));
                }

                column.add(note);
            }

            if (hasNote){
                columns.add(column);
            }
        }

        return columns;
    }

    /**
     * Expands a stop into its per-layer stops: a TwoLayerNoteStop yields its first two stored
     * stops, anything else yields itself. The two-layer case expects at least two entries, as
     * calculateNoteStopsColumnsForMeasureColumn builds them.
     */
    public static List<NoteStop> flattenNoteStop(NoteStop note){
        List<NoteStop> notes = new ArrayList<>();
        if (!(note instanceof TwoLayerNoteStop)){
            notes.add(note);
        }else {
            TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop)note;
            notes.add(twoLayerNoteStop.getNoteStops().get(0));
            notes.add(twoLayerNoteStop.getNoteStops().get(1));
        }
        return notes;
    }

    /**
     * Aligns several measures that sound together: each measure adds one track, plus a second when
     * its second layer has stops, and the same onset sweep as in
     * calculateNoteStopsColumnsForDoubleLayerMeasure runs over all tracks. Each column is then
     * regrouped per measure, with a measure's two tracks wrapped in a TwoLayerNoteStop. A last
     * stop is stretched to the measure end only when fill is set and noteRedrawThreshold is
     * positive; the threshold is only tested for being positive.
     */
    public static List<List<NoteStop>> calculateNoteStopsColumnsForMeasureColumn(List<Measure> measures, boolean fill, int noteRedrawThreshold) {
        List<Measure> allMeasuresAndTracks = new ArrayList<>();

        for (int i = 0; i < measures.size(); i++) {
            Measure m = measures.get(i);
            allMeasuresAndTracks.add(m);

            // The regrouping step at the end repeats this same non-empty test to decide whether a
            // measure takes one or two column entries, so the two tests must stay in step.
            if (m.getNoteStops2().size() > 0) {
                Measure track2 = new Measure(m);
                track2.getNoteStops().clear();
                track2.getNoteStops().addAll(m.getNoteStops2());
                allMeasuresAndTracks.add(track2);
            }
        }

        // The first track with stops sets the swept length for all tracks, whatever their own time
        // signatures.
        short totalNumOf1920ths = 0;
        for (Measure m : allMeasuresAndTracks) {
            if (m.getNoteStops().size() > 0) {
                totalNumOf1920ths = m.getTimeSignature().getNumOf1920ths();
                break;
            }
        }

        // Offsets are shorts to match the short measure length.
        List<List<Short>> offsetsPerTrack = new ArrayList<>();
        for (Measure m : allMeasuresAndTracks) {
            List<Short> offsets = new ArrayList<>();
            short offset = 0;
            for (NoteStop n : m.getNoteStops()) {
                offsets.add(offset);
                offset += n.getNumOf1920ths();
            }
            offsetsPerTrack.add(offsets);
        }

        List<List<NoteStop>> trackColumns = new ArrayList<>();
        int[] trackIndexes = new int[allMeasuresAndTracks.size()];
        for (int i = 0; i < allMeasuresAndTracks.size(); i++) {
            trackIndexes[i] = 0;
        }

        // Each column holds one entry per track, in the order the tracks were added.
        for (int pos = 0; pos < totalNumOf1920ths; pos++) {
            List<NoteStop> trackColumn = new ArrayList<>();
            boolean hasNote = false;

            for (int trackIdx = 0; trackIdx < allMeasuresAndTracks.size(); trackIdx++) {
                Measure m = allMeasuresAndTracks.get(trackIdx);
                List<Short> offsets = offsetsPerTrack.get(trackIdx);
                int currentIdx = trackIndexes[trackIdx];

                NoteStop note = null;
                // offsets holds boxed Shorts; comparing one with the int pos unboxes it, so this
                // is a numeric comparison.
                if (currentIdx < offsets.size() && offsets.get(currentIdx) == pos) {
                    note = m.getNoteStops().get(currentIdx);
                    hasNote = true;

                    if (noteRedrawThreshold > 0 && fill && note == m.getNoteStops().get(m.getNoteStops().size() - 1)) {
                        int endPos = pos + note.getNumOf1920ths();
                        if (endPos < totalNumOf1920ths) {
                            note.setPlayingNumOf1920ths((short) (totalNumOf1920ths - pos));
                        }
                    }
                    trackIndexes[trackIdx]++;
                } else if (fill) {
                    note = new NoteStop();
                    short nextPos = (offsets.size() <= 0 || currentIdx >= offsets.size()) ? totalNumOf1920ths : offsets.get(currentIdx);
                    note.setPlayingNumOf1920ths((short) (nextPos - pos));
                }

                trackColumn.add(note);
            }

            if (hasNote) {
                trackColumns.add(trackColumn);
            }
        }

        // idx walks the flat track list in the order the tracks were built, taking one entry for a
        // single-layer measure and two, wrapped in a TwoLayerNoteStop, for a two-layer one;
        // measures [single, double] turn three track entries into [stop, TwoLayerNoteStop(stop,
        // stop)].
        List<List<NoteStop>> output = new ArrayList<>();
        for (List<NoteStop> trackColumn : trackColumns) {
            List<NoteStop> noteColumn = new ArrayList<>();
            int idx = 0;
            for (int i = 0; i < measures.size(); i++) {
                Measure m = measures.get(i);
                if (m.getNoteStops2().size() == 0) {
                    noteColumn.add(trackColumn.get(idx));
                    idx++;
                } else {
                    TwoLayerNoteStop note = new TwoLayerNoteStop();
                    note.getNoteStops().add(trackColumn.get(idx));
                    note.getNoteStops().add(trackColumn.get(idx + 1));
                    noteColumn.add(note);
                    idx += 2;
                }
            }

            output.add(noteColumn);
        }

        return output;
    }

    /**
     * Variant that counts a measure as two-layered by its NEUTRAL clef instead of by a non-empty
     * second layer, stretches last stops whenever fill is set, and returns Object columns in which
     * a two-layer entry is a List of two stops. The same clef test drives both track building and
     * regrouping, which keeps idx aligned.
     */
    public static List<List<Object>> calculateNoteStopsColumnsForMeasureColumn_old(List<Measure> measures, boolean fill){
        List<Measure> allMeasuresAndTracks = new ArrayList<>();

        for (Measure m : measures){
            allMeasuresAndTracks.add(m);
            if (m.getClef() == Clef.NEUTRAL){
                Measure track2 = new Measure(m);
                track2.getNoteStops().clear();
                track2.getNoteStops().addAll(track2.getNoteStops2());
                allMeasuresAndTracks.add(track2);
            }
        }

        int totalNumOf1920ths = 0;
        for (Measure m : allMeasuresAndTracks){
            if (m.getNoteStops().size() > 0){
                totalNumOf1920ths = m.getTimeSignature().getNumOf1920ths();
                break;
            }
        }

        List<List<Integer>> offsetsPerTrack = new ArrayList<>();
        for (Measure m : allMeasuresAndTracks){
            List<Integer> offsets = new ArrayList<>();
            int offset = 0;
            for (NoteStop n : m.getNoteStops()){
                offsets.add(offset);
                offset += n.getNumOf1920ths();
            }
            offsetsPerTrack.add(offsets);
        }

        List<List<NoteStop>> trackColumns = new ArrayList<>();
        int[] trackIndexes = new int[allMeasuresAndTracks.size()];
        for (int i = 0; i < allMeasuresAndTracks.size(); i++){
            trackIndexes[i] = 0;
        }

        for (int pos = 0; pos < totalNumOf1920ths; pos++){
            List<NoteStop> trackColumn = new ArrayList<>();
            boolean hasNote = false;

            for (int trackIdx = 0; trackIdx < allMeasuresAndTracks.size(); trackIdx++){
                Measure m = allMeasuresAndTracks.get(trackIdx);
                List<Integer> offsets = offsetsPerTrack.get(trackIdx);
                int currentIdx = trackIndexes[trackIdx];

                NoteStop note = null;
                if (currentIdx < offsets.size() && offsets.get(currentIdx) == pos){
                    note = m.getNoteStops().get(currentIdx);
                    hasNote = true;

                    if (fill && note == m.getNoteStops().get(m.getNoteStops().size() - 1)){
                        int endPos = pos + note.getNumOf1920ths();
                        if (endPos < totalNumOf1920ths)note.setPlayingNumOf1920ths((short)(totalNumOf1920ths - pos));
                    }
                    trackIndexes[trackIdx]++;
                }else if (fill){
                    note = new NoteStop();
                    int nextPos = (offsets.size() <= 0 || currentIdx >= offsets.size()) ? totalNumOf1920ths : offsets.get(currentIdx);
                    note.setPlayingNumOf1920ths((short)(nextPos - pos));
                }

                trackColumn.add(note);
            }

            if (hasNote){
                trackColumns.add(trackColumn);
            }
        }

        List<List<Object>> output = new ArrayList<>();
        for (List<NoteStop> trackColumn : trackColumns){
            List<Object> noteColumn = new ArrayList<>();
            int idx = 0;
            for (int i = 0; i < measures.size(); i ++){
                Measure m = measures.get(i);
                // A NEUTRAL-clef measure takes two entries even with an empty second layer, since
                // a second track was added for it unconditionally.
                if (m.getClef() != Clef.NEUTRAL){
                    noteColumn.add(trackColumn.get(idx));
                    idx ++;
                }else {
                    List<NoteStop> doubleTrackNote = new ArrayList<>();
                    doubleTrackNote.add(trackColumn.get(idx));
                    doubleTrackNote.add(trackColumn.get(idx + 1));
                    noteColumn.add(doubleTrackNote);
                    idx += 2;
                }
            }

            output.add(noteColumn);
        }

        return output;
    }

    /**
     * Divisors from largest to smallest: number itself when above 1, then each value from number /
     * 2 down to 2 that divides it, then 1. So 12 gives [12, 6, 4, 3, 2, 1], and 1, 0 or a negative
     * number gives [1], because the loop never runs.
     */
    public static List<Integer> calculateAllDiviorsOfNumber(int number){
        List<Integer> list = new ArrayList<>();
        if (number > 1) {
            list.add(number);
        }
        int divison = number / 2;
        while (divison > 1){
            if (number % divison == 0){
                list.add(divison);
            }
            divison--;
        }
        list.add(1);

        return list;
    }

    /**
     * Derives the beat grouping used for beaming, keeping the denominator. A numerator divisible
     * by 3 groups by three units when the denominator is 8 or more (6/8 gives 3/8) and by one unit
     * otherwise (3/4 gives 1/4). An even numerator is capped at half the denominator (4/4 gives
     * 2/4, 2/4 stays 2/4), and any other numerator beams by single units (5/4 gives 1/4).
     */
    public static TimeSignature calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(TimeSignature timeSignature){

        int beamUpperNumber = timeSignature.getNumerator();
        if (timeSignature.getNumerator() % 3 == 0){
            if (timeSignature.getDenominator() >= 8) {
                beamUpperNumber = 3;
            }else {
                beamUpperNumber = 1;
            }
        }else {
            if (timeSignature.getNumerator() % 2 == 0){
                if (timeSignature.getNumerator() > timeSignature.getDenominator() / 2){
                    beamUpperNumber = timeSignature.getDenominator() / 2;
                }else {
                    beamUpperNumber = timeSignature.getNumerator();
                }
            }else {
                beamUpperNumber = 1;
            }
        }

        return new TimeSignature((byte) beamUpperNumber, timeSignature.getDenominator());
    }

    /**
     * Finds runs of beamable stops in one layer (barNumber 1 reads the first layer, any other
     * value the second), merges in the tuplet groups and sets each group's stem direction. Runs
     * are collected at the beaming unit first and again at each halved unit down to the last one
     * of at least 240, so groups from finer passes that overlap coarser ones are later clipped or
     * dropped. Groups are then trimmed of rests at both ends.
     */
    public static List<BeamingGroup> calculateBeamingGroups(Measure measure, List<TupletGroup> tupletGroups, boolean groupsSeparatedByStem, int barNumber){
        List<BeamingGroup> groups = new ArrayList<>();

        List<NoteStop> noteStops = null;
        if (barNumber == 1){
            noteStops = measure.getNoteStops();
        }else {
            noteStops = measure.getNoteStops2();
        }

        short totalNumOf1920ths = measure.getTimeSignature().getNumOf1920ths();
        int num1920thsPerUnit = measure.getBeamingTimeSignature().getNumOf1920ths();

        while (num1920thsPerUnit >= 240){
            int currentPos = 0;
            int groupBegin = -1;

            for (int idx = 0; idx < noteStops.size(); idx ++){
                NoteStop noteStop = noteStops.get(idx);
                short duration = noteStop.getNumOf1920ths();

                // Only stops that use a flag and are not tuplets can join a run; any other stop
                // closes the open run.
                boolean canInclude = noteStop.useFlag() && noteStop.getTupletType() == TupletType.TUPLET_NONE;

                if (canInclude){
                    if (groupBegin == -1){
                        groupBegin = idx;
                    }

                    // A run closes when a stop reaches or crosses a unit boundary and is kept only
                    // if that stop ends exactly on the boundary and the run has two or more stops.
                    // With a 480 unit, eighths at 0 and 240 end at 480 and form group 0-1; a
                    // dotted eighth (360) then an eighth end at 600, crossing without landing, so
                    // nothing is kept.
                    int currentUnit = currentPos / num1920thsPerUnit;
                    int nextUnit = (currentPos + duration) / num1920thsPerUnit;

                    if (nextUnit > currentUnit){
                        if ((currentPos + duration) % num1920thsPerUnit == 0){
                            if (groupBegin != -1 && groupBegin < idx){
                                BeamingGroup group = new BeamingGroup();
                                group.setBegin(groupBegin);
                                group.setEnd(idx);
                                groups.add(group);
                            }
                        }
                        // Reset even when nothing was kept, so the crossing stop does not carry
                        // into the next run; the next beamable stop opens a fresh one.
                        groupBegin = -1;
                    }
                }else if (groupBegin != -1){
                    // The run ends at the previous stop and is kept only if it has two or more
                    // stops and the blocking stop starts on a unit boundary.
                    int groupEnd = idx - 1;
                    if (groupBegin < groupEnd && currentPos % num1920thsPerUnit == 0){
                        BeamingGroup group = new BeamingGroup();
                        group.setBegin(groupBegin);
                        group.setEnd(groupEnd);
                        groups.add(group);
                    }
                    groupBegin = -1;
                }

                currentPos += duration;
                // Scanning ends after the first stop that runs past the measure length.
                if (currentPos > totalNumOf1920ths){
                    break;
                }
            }

            // Halving lets the next pass beam shorter runs inside a beat; e.g. 960, 480, 240, then
            // 120 ends the loop.
            num1920thsPerUnit /= 2;
        }

        // Coarser passes add their groups first, so each group is checked against every earlier
        // one: removed when nested inside it, otherwise clipped where they overlap. Walking from
        // the end means a removal does not shift the groups still to be visited.
        for (int i = groups.size() - 1; i > 0; i--) {
            BeamingGroup current = groups.get(i);
            for (int j = i - 1; j >= 0; j--) {
                BeamingGroup previous = groups.get(j);
                //current is completely included in previous
                if (current.getBegin() >= previous.getBegin() && current.getEnd() <= previous.getEnd()) {
                    groups.remove(current);
                    break;
                    //current starts in previous and ends after
                }else if (current.getBegin() >= previous.getBegin() && current.getBegin() < previous.getEnd() && current.getEnd() > previous.getEnd()) {
                    current.setBegin(previous.getEnd() + 1);
                    //current starts before previous and ends in previous
                }else if (current.getBegin() < previous.getBegin() && current.getEnd() > previous.getBegin() && current.getEnd() <= previous.getEnd()) {
                    current.setEnd(previous.getBegin() - 1);
                }
            }
        }

        // Each group is cut back to its first and last non-rest stop; a group with no non-rest
        // stop, or only one, is removed.
        for (int i = groups.size() - 1; i >= 0; i--) {
            BeamingGroup currentGroup = groups.get(i);
            int newBegin = -1;
            for (int idx = currentGroup.getBegin(); idx <= currentGroup.getEnd(); idx ++){
                NoteStop beatNote = noteStops.get(idx);
                if (beatNote.isRestStop())continue;
                newBegin = idx;
                break;
            }

            int newEnd = -1;
            for (int idx = currentGroup.getEnd(); idx >= currentGroup.getBegin(); idx --){
                NoteStop beatNote = noteStops.get(idx);
                if (beatNote.isRestStop())continue;
                newEnd = idx;
                break;
            }

            if (newBegin == -1 || newBegin == newEnd) {
                groups.remove(currentGroup);
            }else {
                currentGroup.setBegin(newBegin);
                currentGroup.setEnd(newEnd);
            }
        }

        // Tuplet groups are appended as beaming groups carrying their tuplet type and everything
        // is sorted by begin index; Collections.sort is stable, so for equal begins the beam group
        // stays ahead of the tuplet group.
        List<BeamingGroup> finalGroups = new ArrayList<>();
        finalGroups.addAll(groups);

        // Add and sort tuplets
        if (tupletGroups.size() > 0) {
            for (TupletGroup tg : tupletGroups){
                BeamingGroup gp = new BeamingGroup();
                gp.setBegin(tg.getBegin());
                gp.setEnd(tg.getEnd());
                gp.setTupletType(tg.getTupletType());
                finalGroups.add(gp);
            }

            Collections.sort(finalGroups, new Comparator<BeamingGroup>() {
                @Override
                public int compare(BeamingGroup b1, BeamingGroup b2) {
                    return b1.getBegin() - b2.getBegin();
                }
            });
        }

        // Stems follow the layer only when requested and both layers have stops; otherwise
        // direction comes from the group's pitch extent.
        boolean shouldUseDoubleStem = groupsSeparatedByStem && measure.getNoteStops().size() > 0 && measure.getNoteStops2().size() > 0;
        // Middle-line note level used for the direction test: 13 for clef G, 14 for clef C, 15 for
        // any other clef.
        int middleLine = 15;
        if (measure.getClef() == Clef.G){
            middleLine = 13;
        }else if (measure.getClef() == Clef.C){
            middleLine = 14;
        }

        for (BeamingGroup group : finalGroups){
            if (shouldUseDoubleStem){
                // First layer stems up, second layer stems down
                group.setStemUp(barNumber == 1);
            }else {
                int lowestStopIndexOfGroup = -1;
                int highestStopIndexOfGroup = -1;
                for (int idx = group.getBegin(); idx <= group.getEnd(); idx ++){
                    NoteStop n = noteStops.get(idx);
                    if (n.isRestStop())continue;
                    if (lowestStopIndexOfGroup == -1){
                        lowestStopIndexOfGroup = n.getLowestNoteIndex();
                    }else {
                        lowestStopIndexOfGroup = Math.min(lowestStopIndexOfGroup, n.getLowestNoteIndex());
                    }
                    if (highestStopIndexOfGroup == -1){
                        highestStopIndexOfGroup = n.getHighestNoteIndex();
                    }else {
                        highestStopIndexOfGroup = Math.max(highestStopIndexOfGroup, n.getHighestNoteIndex());
                    }
                }
                // Stem up when the highest note is no farther above the middle line than the
                // lowest is below it, with ties going up. On clef G (13), levels 10 to 15 give 2
                // <= 3, so up; levels 12 to 18 give 5 > 1, so down. A group of only rests,
                // possible for a tuplet group, leaves both at -1 and gets stem up (-14 <= 14).
                group.setStemUp(highestStopIndexOfGroup - middleLine <= middleLine - lowestStopIndexOfGroup);
            }
        }

        return finalGroups;
    }

    /**
     * Scans one layer (barNumber 1 for the first, otherwise the second) for consecutive tuplet
     * stops whose summed length reaches an allowed total and records each such run as a group; any
     * plain stop resets the run. Runs closed by a duplet or quadruplet need 2880, 1440, 720, 360,
     * 180 or 90; other tuplets need 1920, 960, 480, 240, 120 or 60.
     */
    public static List<TupletGroup> calculateTupletGroups(Measure measure, boolean includeAllLayers, int barNumber){
        List<TupletGroup> list = new ArrayList<>();
        List<NoteStop> noteStops = null;
        if (barNumber == 1){
            noteStops = measure.getNoteStops();
        }else {
            noteStops = measure.getNoteStops2();
        }

        int begin = -1;
        int duration = 0;
        for (int idx = 0; idx < noteStops.size(); idx ++){
            NoteStop note = noteStops.get(idx);
            if (note.getTupletType() == TupletType.TUPLET_NONE){
                begin = -1;
                duration = 0;
                continue;
            }
            duration += note.getNumOf1920ths();
            boolean valid = false;
            // The first stop only opens the run, so a group always spans at least two stops;
            // eighth triplets of 160 each reach 480 on the third stop and give a group over
            // indexes 0 to 2.
            if (begin == -1){
                begin = idx;
                continue;
            }

            if (note.getTupletType() == TupletType.DUPLET || note.getTupletType() == TupletType.QUADRUPLET){
                if (duration == NUM_OF_1920THS_PER_HALF_NOTE * 3 || duration == NUM_OF_1920THS_PER_QUARTER_NOTE * 3 || duration == NUM_OF_1920THS_PER_QUARTER_NOTE * 3 / 2 || duration == NUM_OF_1920THS_PER_QUARTER_NOTE * 3 / 4 || duration == NUM_OF_1920THS_PER_QUARTER_NOTE * 3 / 8 || duration == NUM_OF_1920THS_PER_QUARTER_NOTE * 3 / 16){
                    valid = true;
                }
            }else {
                if (duration == NUM_OF_1920THS_PER_WHOLE_NOTE || duration == NUM_OF_1920THS_PER_HALF_NOTE || duration == NUM_OF_1920THS_PER_QUARTER_NOTE || duration == NUM_OF_1920THS_PER_QUARTER_NOTE / 2 || duration == NUM_OF_1920THS_PER_QUARTER_NOTE / 4 || duration == NUM_OF_1920THS_PER_QUARTER_NOTE / 8){
                    valid = true;
                }
            }
            // Extra minimum sizes: a run closed by a QUADRUPLET must span at least three stops and
            // one closed by a SEXTUPLET at least four before a matching total counts.
            if (note.getTupletType() == TupletType.QUADRUPLET){
                if (idx - begin < 2){
                    valid = false;
                }
            }
            if (note.getTupletType() == TupletType.SEXTUPLET){
                if (idx - begin < 3){
                    valid = false;
                }
            }
            // A run that misses every allowed total keeps accumulating and may close on a larger
            // one, or ends at the next plain stop.
            if (!valid)continue;
            TupletGroup group = new TupletGroup();
            group.setBegin(begin);
            group.setEnd(idx);
            group.setTupletType(note.getTupletType());
            list.add(group);

            begin = -1;
            duration = 0;
        }
        return list;
    }

    /**
     * Infers a time signature from the summed length of the stops, using
     * calculateTimeSignatureFrom1920ths.
     */
    public static TimeSignature calculateTimeSignatureFromMeasureNoteStops(List<NoteStop> noteStops){
        int totalDuration = 0;
        for (NoteStop n : noteStops){
            totalDuration += n.getNumOf1920ths();
        }
        return calculateTimeSignatureFrom1920ths(totalDuration);
    }

    /**
     * Takes the coarsest denominator among 4, 8, 16, 32 and 64 whose unit divides the total, with
     * the matching numerator. 1440 gives 3/4; 1680 is not a multiple of 480 but is of 240, giving
     * 7/8; 0 gives 0/4. A total not divisible by 30 falls back to 2/4.
     */
    public static TimeSignature calculateTimeSignatureFrom1920ths(int totalDuration){
        int[] possibleDenominators = {4, 8, 16, 32, 64};
        for (int denominator : possibleDenominators) {
            int unitDuration = NUM_OF_1920THS_PER_WHOLE_NOTE / denominator;

            if (totalDuration % unitDuration == 0) {
                int numerator = totalDuration / unitDuration;
                return new TimeSignature((byte) numerator, (byte) denominator);
            }
        }

        return new TimeSignature((byte) 2, (byte) 4);
    }
}
