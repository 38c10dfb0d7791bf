/*
 * A single pitch or rest inside a note stop. It stores a staff index, an accidental, fingering and
 * pluck text, a playing length and a volume. Glyph methods turn it into characters for the head,
 * the dot and the accidental, and the NEUTRAL clef is passed on to Drumset. Pitch methods map the
 * index through a per-clef table to a MIDI number, a step letter and an octave. REST_NOTE_INDEX
 * marks a rest and is checked before any table lookup. toXmlString writes the note out as an
 * element, and isNoteTied compares the note with the previous stop.
 */
package com.sc.scorecreator.model.music;

import com.sc.scorecreator.persistence.XmlPersistenceHelper;
import com.sc.scorecreator.render.ascii.MusicStaffASCII;

import java.io.Serializable;
import java.util.Locale;

public class SingleNote implements Serializable {

    /**
     * Index value that marks a rest. getMidiIndex and getStep check for it before touching STEPS
     * or the 29-entry tables, so a rest never indexes them.
     */
    public static final byte REST_NOTE_INDEX = 50;
    /**
     * Each clef's bounds lie one semitone outside its table's ends, which is the reach of a flat
     * on the lowest entry or a sharp on the highest. For G this gives 48 − 1 = 47 and 96 + 1 = 97,
     * for F 24 − 1 = 23 and 72 + 1 = 73, and for C 36 − 1 = 35 and 84 + 1 = 85.
     */
    public static final int LOWEST_MIDI_NOTE_NUMBER_GLEF = 47;
    public static final int HIGHEST_MIDI_NOTE_NUMBER_GLEF = 97;
    public static final int LOWEST_MIDI_NOTE_NUMBER_FCLEF = 23;
    public static final int HIGHEST_MIDI_NOTE_NUMBER_FCLEF = 73;
    public static final int LOWEST_MIDI_NOTE_NUMBER_CCLEF = 35;
    public static final int HIGHEST_MIDI_NOTE_NUMBER_CCLEF = 85;
    /**
     * getStep picks the letter by index % 7, so indices 0, 7, 14, 21 and 28 all read "C".
     */
    public static final String[] STEPS = {"C", "D", "E", "F", "G", "A", "B"};
    /**
     * Maps a staff index to a MIDI number, one entry per letter of STEPS in order. The table has
     * 29 entries, so valid indices are 0..28, and index 9 gives 64 here. An index outside 0..28,
     * other than the rest index, makes the lookup throw.
     */
    public static final int[] MIDI_INDEX_GCLEF = {48, 50, 52, 53, 55, 57, 59, 60, 62, 64, 65, 67,
            69, 71, 72, 74, 76, 77, 79, 81, 83, 84, 86, 88, 89, 91, 93, 95, 96}; //G-Clef / Treble-Clef
    /**
     * Each entry sits 24 below its G-clef counterpart (48 − 24 = 24, 96 − 24 = 72). The C-clef
     * table below sits 12 below the G table (48 − 12 = 36).
     */
    public static final int[] MIDI_INDEX_FCLEF = {24, 26, 28, 29, 31, 33, 35, 36, 38, 40, 41, 43,
            45, 47, 48, 50, 52, 53, 55, 57, 59, 60, 62, 64, 65, 67, 69, 71, 72}; //F-Clef / Bass-Clef
    //C-Clef
    public static final int[] MIDI_INDEX_CCLEF = {36, 38, 40, 41, 43, 45, 47, 48, 50, 52, 53, 55, 57, 59, 60,
            62, 64, 65, 67, 69, 71, 72, 74, 76, 77, 79, 81, 83, 84};

    // STATIC END

    private byte index;
    /**
     * Adjusts the table pitch in getMidiIndex and must match for isNoteTied to see a tie. The
     * accidental constructor and the setter accept null, and a null makes the switches in the
     * accidental methods throw.
     */
    private Accidental accidental;
    /**
     * Free text, like pluck below. toXmlString writes it as an attribute only when it is non-null
     * and non-empty.
     */
    private String finger;
    private String pluck;
    /**
     * Playing length in 1920ths of a whole note, the unit TimeSignature uses for measures. The
     * no-arg and index constructors leave it at -1 until it is set.
     */
    private short playingNumberOf1920ths;

    /**
     * The initializer runs for every constructor, so each new note starts at 64 unless the copy
     * constructor overwrites it.
     */
    private short volume = 64;

    /**
     * The index stays at byte default 0, which is the lowest table entry and not a rest.
     */
    public SingleNote() {
        this.accidental = Accidental.NONE;
        this.playingNumberOf1920ths = -1;
    }

    /**
     * Copies every field. Sharing the two strings is harmless because Java strings are immutable.
     */
    public SingleNote(SingleNote singleNote) {
        this.index = singleNote.index;
        this.accidental = singleNote.accidental;
        this.finger = singleNote.finger;
        this.pluck = singleNote.pluck;
        this.playingNumberOf1920ths = singleNote.playingNumberOf1920ths;
        this.volume = singleNote.getVolume();
    }

    /**
     * Chains to this() so the accidental is NONE and the playing length is -1 before the index is
     * set.
     */
    public SingleNote(byte index) {
        this();
        this.index = index;
    }

    public SingleNote(byte index, Accidental accidental) {
        this();
        this.index = index;
        this.accidental = accidental;
    }

    /**
     * Picks the head glyph from the rest flag, the duration, the layer and the grace flag. For a
     * rest isGrace is ignored, and for a grace note the duration is ignored.
     */
    public char getHeadAscii(Clef clef, Timing duration, boolean isMultiLayer, boolean isFirstLayer, boolean isGrace) {
        //in multi layer notes, the first layer uses the layer 1 rest glyphs,
        //and the second layer uses the layer 2 rest glyphs.
        if (clef == Clef.NEUTRAL) {
            return Drumset.getHeadAsciiForNoteIndex(this.index, duration, isMultiLayer, isFirstLayer);
        }
        char retValue = 0;
        // Rest glyphs run in order from the 64th at offset 0 to the whole at offset 6. The offset
        // is 6 minus the Timing ordinal, so EIGHTH (ordinal 3) adds 3 and WHOLE (ordinal 0) adds
        // 6.
        if (this.index == REST_NOTE_INDEX) {
            if (isMultiLayer) {
                switch (duration) {
                    case WHOLE:
                        retValue = (char) (isFirstLayer ? MusicStaffASCII.FIRST_REST_NOTE_LAYER1_ASCII + 6 : MusicStaffASCII.FIRST_REST_NOTE_LAYER2_ASCII + 6);
                        break;
                    case HALF:
                        retValue = (char) (isFirstLayer ? MusicStaffASCII.FIRST_REST_NOTE_LAYER1_ASCII + 5 : MusicStaffASCII.FIRST_REST_NOTE_LAYER2_ASCII + 5);
                        break;
                    case QUARTER:
                        retValue = (char) (isFirstLayer ? MusicStaffASCII.FIRST_REST_NOTE_LAYER1_ASCII + 4 : MusicStaffASCII.FIRST_REST_NOTE_LAYER2_ASCII + 4);
                        break;
                    case EIGHTH:
                        retValue = (char) (isFirstLayer ? MusicStaffASCII.FIRST_REST_NOTE_LAYER1_ASCII + 3 : MusicStaffASCII.FIRST_REST_NOTE_LAYER2_ASCII + 3);
                        break;
                    case SIXTEENTH:
                        retValue = (char) (isFirstLayer ? MusicStaffASCII.FIRST_REST_NOTE_LAYER1_ASCII + 2 : MusicStaffASCII.FIRST_REST_NOTE_LAYER2_ASCII + 2);
                        break;
                    case T32TH:
                        retValue = (char) (isFirstLayer ? MusicStaffASCII.FIRST_REST_NOTE_LAYER1_ASCII + 1 : MusicStaffASCII.FIRST_REST_NOTE_LAYER2_ASCII + 1);
                        break;
                    case S64TH:
                        retValue = isFirstLayer ? MusicStaffASCII.FIRST_REST_NOTE_LAYER1_ASCII : MusicStaffASCII.FIRST_REST_NOTE_LAYER2_ASCII;
                        break;
                }
            } else {
                switch (duration) {
                    case WHOLE:
                        retValue = (char) (MusicStaffASCII.FIRST_REST_NOTE_ASCII + 6);
                        break;
                    case HALF:
                        retValue = (char) (MusicStaffASCII.FIRST_REST_NOTE_ASCII + 5);
                        break;
                    case QUARTER:
                        retValue = (char) (MusicStaffASCII.FIRST_REST_NOTE_ASCII + 4);
                        break;
                    case EIGHTH:
                        retValue = (char) (MusicStaffASCII.FIRST_REST_NOTE_ASCII + 3);
                        break;
                    case SIXTEENTH:
                        retValue = (char) (MusicStaffASCII.FIRST_REST_NOTE_ASCII + 2);
                        break;
                    case T32TH:
                        retValue = (char) (MusicStaffASCII.FIRST_REST_NOTE_ASCII + 1);
                        break;
                    case S64TH:
                        retValue = MusicStaffASCII.FIRST_REST_NOTE_ASCII;
                        break;
                }
            }
        } else {
            // Every grace note uses one head, whatever its duration.
            if (isGrace) {
                retValue = MusicStaffASCII.QUARTER_NOTE_HEAD_GRACE_ASCII;
            } else {
                // Only whole and half notes get their own heads; quarters and shorter share one
                // glyph.
                switch (duration) {
                    case WHOLE:
                        retValue = '\\';
                        break;
                    case HALF:
                        retValue = '\u00b0';
                        break;
                    default:
                        retValue = '\u00d0';
                        break;
                }
            }
        }
        return retValue;
    }

    /**
     * Returns char 0 when there is no dot to draw, including DOT_NONE on a rest.
     */
    public char getDotChar(DotType dottedNoteType, Clef clef, boolean isMultiLayer, boolean isFirstLayer) {
        if (clef == Clef.NEUTRAL) {
            return Drumset.getDotAsciiForNoteIndex(this.index, dottedNoteType, isMultiLayer, isFirstLayer);
        }
        char retValue = 0;
        if (this.index == REST_NOTE_INDEX) {
            // Single dots on a rest use the MusicStaffASCII rest-dot glyphs and double dots use
            // literal characters, each chosen by layer.
            if (dottedNoteType == DotType.DOT_SINGLE) {
                retValue = isMultiLayer ?
                        (isFirstLayer ? MusicStaffASCII.DOT_REST_LAYER1_ASCII : MusicStaffASCII.DOT_REST_LAYER2_ASCII) :
                        MusicStaffASCII.DOT_REST_ASCII;
            } else if (dottedNoteType == DotType.DOT_DOUBLE) {
                retValue = isMultiLayer ?
                        (isFirstLayer ? '\u06d1' : '\u06c8') :
                        '\u06cd';
            }
        } else if (dottedNoteType != DotType.DOT_NONE) {
            // Any dot type other than DOT_NONE and DOT_SINGLE gets the second literal.
            retValue = dottedNoteType == DotType.DOT_SINGLE ? MusicStaffASCII.FIRST_DOT_ASCII : '\u06be';
        }
        return retValue;
    }

    public char getAccidentalChar(Clef clef, boolean isGrace) {
        // '(' is returned when no case matches. That covers NONE, and for grace notes also
        // DOUBLE_FLAT and DOUBLE_SHARP, because the grace switch has only three glyphs.
        char retValue = '(';
        if (isGrace) {
            switch (accidental) {
                case FLAT:
                    retValue = MusicStaffASCII.FLAT_GRACE_ASCII;
                    break;
                case SHARP:
                    retValue = MusicStaffASCII.SHARP_GRACE_ASCII;
                    break;
                case NATURAL:
                    retValue = MusicStaffASCII.NATURAL_GRACE_ASCII;
                    break;
            }
            return retValue;
        }
        switch (accidental) {
            case FLAT:
                retValue = MusicStaffASCII.FIRST_FLAT_ASCII;
                break;
            case SHARP:
                retValue = MusicStaffASCII.FIRST_SHARP_ASCII;
                break;
            case NATURAL:
                retValue = MusicStaffASCII.FIRST_NATURAL_ASCII;
                break;
            case DOUBLE_FLAT:
                retValue = MusicStaffASCII.FIRST_DOUBLE_FLAT_ASCII;
                break;
            case DOUBLE_SHARP:
                retValue = MusicStaffASCII.FIRST_DOUBLE_SHARP_ASCII;
                break;
        }
        return retValue;
    }

    /**
     * Worked example: a G-clef note at index 9 with SHARP gives 64 + 1 = 65, and an F-clef note at
     * index 0 with DOUBLE_FLAT gives 24 − 2 = 22. A rest returns 255 before the clef is looked at,
     * even under NEUTRAL.
     */
    public int getMidiIndex(Clef clef) {
        if (this.index == REST_NOTE_INDEX) {
            return 255;
        }
        if (clef == Clef.NEUTRAL) {
            return Drumset.getMidiIndexForNoteIndex(this.index);
        }
        // NEUTRAL has already returned, so any clef other than G or F reads the C table.
        int retValue = clef == Clef.G ? MIDI_INDEX_GCLEF[this.index] : clef == Clef.F ? MIDI_INDEX_FCLEF[this.index] : MIDI_INDEX_CCLEF[this.index];
        // At most one of these four lines matches. NATURAL and NONE keep the table value.
        retValue = accidental == Accidental.FLAT ? retValue - 1 : retValue;
        retValue = accidental == Accidental.SHARP ? retValue + 1 : retValue;
        retValue = accidental == Accidental.DOUBLE_SHARP ? retValue + 2 : retValue;
        retValue = accidental == Accidental.DOUBLE_FLAT ? retValue - 2 : retValue;
        return retValue;
    }

    public String getStep() {
        return this.index != REST_NOTE_INDEX ? STEPS[this.index % STEPS.length] : "";
    }

    /**
     * The octave is index / 7 + 3 with a top of 7, then minus 2 for F or minus 1 for C. Index 9
     * gives 4 in G and 2 in F, in step with MIDI 64 and 40. NEUTRAL keeps the G numbers, and the
     * rest index 50 yields 7.
     */
    public int getOctave(Clef clef) {
        int retValue = this.index < 7 ? 3 : (this.index < 14 ? 4 : (this.index < 21 ? 5 : (this.index < 28 ? 6 : 7)));
        retValue = clef == Clef.F ? retValue - 2 : (clef == Clef.C ? retValue - 1 : retValue);
        return retValue;
    }

    public String getAccidentalString() {
        String retValue;
        // NONE, and any value not listed, gives an empty string.
        switch (accidental) {
            case FLAT:
                retValue = "flat";
                break;
            case SHARP:
                retValue = "sharp";
                break;
            case NATURAL:
                retValue = "natural";
                break;
            case DOUBLE_FLAT:
                retValue = "flat-flat";
                break;
            case DOUBLE_SHARP:
                retValue = "double-sharp";
                break;
            default:
                retValue = "";
                break;
        }
        return retValue;
    }

    /**
     * Gives the same semitone shifts getMidiIndex applies. NATURAL gives 0, like NONE.
     */
    public int getAlterValueForAccidental() {
        switch (accidental) {
            case FLAT:
                return -1;
            case SHARP:
                return 1;
            case DOUBLE_FLAT:
                return -2;
            case DOUBLE_SHARP:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Builds one self-closing element indented by eight tabs. Locale.US keeps the %d digits in
     * ASCII. Finger and pluck attributes are left out entirely when null or empty.
     */
    public String toXmlString() {

        String fingerAppendix = "";
        if (finger != null && finger.length() > 0) {
            fingerAppendix = " finger=\"" + escapeXmlAttribute(this.finger) + "\"";
        }
        String pluckAppendix = "";
        if (pluck != null && pluck.length() > 0) {
            pluckAppendix = " pluck=\"" + escapeXmlAttribute(this.pluck) + "\"";
        }
        return String.format(Locale.US, "\t\t\t\t\t\t\t\t<note index=\"%d\" accidental=\"%s\"%s%s />", index, XmlPersistenceHelper.accidentalToString(accidental), fingerAppendix, pluckAppendix);
    }

    /**
     * toXmlString always wraps values in double quotes, so apostrophes are left as they are.
     */
    private static String escapeXmlAttribute(String value) {
        // & goes first; done later, it would turn the &lt;, &gt; and &quot; just added into
        // &amp;lt; and the like.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A tie needs the previous stop to hold the same index with the same accidental, so index 9
     * SHARP followed by index 9 NATURAL is not tied. prevNoteStop is dereferenced and must be
     * non-null.
     */
    public boolean isNoteTied(NoteStop prevNoteStop) {
        return prevNoteStop.containNoteIndex(this.index) && prevNoteStop.getAccidentalForNoteIndex(this.index) == this.accidental;
    }

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public Accidental getAccidental() {
        return accidental;
    }

    public void setAccidental(Accidental accidental) {
        this.accidental = accidental;
    }

    public String getFinger() {
        return finger;
    }

    public void setFinger(String finger) {
        this.finger = finger;
    }

    public String getPluck() {
        return pluck;
    }

    public void setPluck(String pluck) {
        this.pluck = pluck;
    }

    public short getPlayingNumberOf1920ths() {
        return playingNumberOf1920ths;
    }

    public void setPlayingNumberOf1920ths(short playingNumberOf1920ths) {
        this.playingNumberOf1920ths = playingNumberOf1920ths;
    }

    public short getVolume() {
        return volume;
    }

    public void setVolume(short volume) {
        this.volume = volume;
    }
}
