/*
 * Collects the character codes that stand for staff symbols (bar lines, clefs, key signatures,
 * time signatures, notes, rests, tuplets, articulations, ornaments and more) and offers static
 * helpers that turn model values into those codes. Everything is static and there is no instance
 * state; callers either read the constants directly or pass a Clef, Instrument, TimeSignature or
 * Tone to one of the lookup methods. Helpers that can have nothing to draw return the char 0
 * instead of throwing, so callers must test for 0 before emitting a glyph. Many fields are public
 * static but not final, so they act as shared global values that any code may reassign.
 */
package com.sc.scorecreator.render.ascii;

import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Instrument;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.model.music.Tone;

/**
 * (ASCII) Music Staff
 */
public class MusicStaffASCII {

    // straight bar lines, elements
    public static final char BAR_LINE_SINGLE_CONNECTOR_ASCII = 0x05D0;
    /**
     * The connector and bar-line codes are read directly as fields; no helper in this class maps a
     * model value to any of them.
     */
    public static final char BAR_LINE_DOUBLE_CONNECTOR_ASCII = 0x05D1;
    public static final char BAR_LINE_REPEAT_BOTH_CONNECTOR_ASCII = 0x05D3;
    public static final char BAR_LINE_REPEAT_BEGIN_CONNECTOR_ASCII = 0x05D4;
    public static final char BAR_LINE_REPEAT_END_CONNECTOR_ASCII = 0x05D5;
    public static final char BAR_LINE_FINAL_CONNECTOR_ASCII = 0x05D2;
    // bar lines
    public static final char BAR_LINE_SINGLE_ASCII = '&';
    /**
     * Single, repeat-begin, repeat-end and repeat-both bar lines are printable ASCII characters,
     * while double and final use codes above the ASCII range, which is why every code here is
     * typed char rather than byte.
     */
    public static final char BAR_LINE_DOUBLE_ASCII = 0x0400;
    public static final char BAR_LINE_FINAL_ASCII = 0x0401;
    public static final char REPEAT_BEGIN_ASCII = '#';
    public static final char REPEAT_END_ASCII = '$';
    public static final char REPEAT_BOTH_ASCII = '\"';
    // neutral clef ascii
    public static final char NEUTRAL_CLEF_ASCII = 0x002A;
    // g clef ascii
    public static final char G_CLEF_ASCII = 0x0020;
    /**
     * getClefAscii returns this code instead of G_CLEF_ASCII only when the clef is G and the
     * instrument is Instrument.TENOR.
     */
    public static final char G_CLEF_TENOR_ASCII = 0x0404;
    // f clef ascii
    public static final char F_CLEF_ASCII = 0x0021;
    // c clef ascii
    public static final char C_CLEF_ASCII = 0x0029;

    // time signature
    public static final char COMMON_TIME_SIGNATURE_ASCII = 0x038E;
    /**
     * getTimeSignatureTextIndicator returns this code for 2/2 and the common-time code above for
     * 4/4, and only when the time signature asks for a text indicator.
     */
    public static final char CUT_TIME_SIGNATURE_ASCII = 0x038F;
    /**
     * getTimeSignatureNumeratorString adds a decimal digit from 0 to 9 to this base, so the ten
     * digit codes must stay consecutive starting here.
     */
    public static final char FIRST_NUMERATOR_ASCII = 0x0390;
    /**
     * getTimeSignatureDenominatorString adds the base-2 logarithm of the denominator to this
     * value, so denominator 1 maps to the base itself, 2 to base+1, 4 to base+2, 8 to base+3 and
     * so on.
     */
    public static final char FIRST_DENOMINATOR_ASCII = 0x039A;

    //Tones
    public static final char ONE_SHARP_ASCII_G_CLEF = 0x0044;
    /**
     * Key signature codes, one per count of sharps or flats and per clef; getToneAscii chooses
     * among them.
     */
    public static final char TWO_SHARPS_ASCII_G_CLEF = 0x0045;
    public static final char THREE_SHARPS_ASCII_G_CLEF = 0x0046;
    public static final char FOUR_SHARPS_ASCII_G_CLEF = 0x0047;
    public static final char FIVE_SHARPS_ASCII_G_CLEF = 0x0048;
    public static final char SIX_SHARPS_ASCII_G_CLEF = 0x0049;
    public static final char SEVEN_SHARPS_ASCII_G_CLEF = 0x004A;
    /**
     * Together the G-clef and F-clef key codes fill one unbroken run of 28 values from 0x003D to
     * 0x0058: G flats, then G sharps, then F flats, then F sharps, each seven long.
     */
    public static final char ONE_SHARP_ASCII_F_CLEF = 0x0052;
    public static final char TWO_SHARPS_ASCII_F_CLEF = 0x0053;
    public static final char THREE_SHARPS_ASCII_F_CLEF = 0x0054;
    public static final char FOUR_SHARPS_ASCII_F_CLEF = 0x0055;
    public static final char FIVE_SHARPS_ASCII_F_CLEF = 0x0056;
    public static final char SIX_SHARPS_ASCII_F_CLEF = 0x0057;
    public static final char SEVEN_SHARPS_ASCII_F_CLEF = 0x0058;
    /**
     * The C-clef key codes form a similar run above the ASCII range, flats from 0x03A7 to 0x03AD
     * directly before sharps from 0x03AE to 0x03B4.
     */
    public static final char ONE_SHARP_ASCII_C_CLEF = 0x03AE;
    public static final char TWO_SHARPS_ASCII_C_CLEF = 0x03AF;
    public static final char THREE_SHARPS_ASCII_C_CLEF = 0x03B0;
    public static final char FOUR_SHARPS_ASCII_C_CLEF = 0x03B1;
    public static final char FIVE_SHARPS_ASCII_C_CLEF = 0x03B2;
    public static final char SIX_SHARPS_ASCII_C_CLEF = 0x03B3;
    public static final char SEVEN_SHARPS_ASCII_C_CLEF = 0x03B4;
    public static final char ONE_FLAT_ASCII_G_CLEF = 0x003D;
    public static final char TWO_FLATS_ASCII_G_CLEF = 0x003E;
    public static final char THREE_FLATS_ASCII_G_CLEF = 0x003F;
    public static final char FOUR_FLATS_ASCII_G_CLEF = 0x0040;
    public static final char FIVE_FLATS_ASCII_G_CLEF = 0x0041;
    public static final char SIX_FLATS_ASCII_G_CLEF = 0x0042;
    public static final char SEVEN_FLATS_ASCII_G_CLEF = 0x0043;
    public static final char ONE_FLAT_ASCII_F_CLEF = 0x004B;
    public static final char TWO_FLATS_ASCII_F_CLEF = 0x004C;
    public static final char THREE_FLATS_ASCII_F_CLEF = 0x004D;
    public static final char FOUR_FLATS_ASCII_F_CLEF = 0x004E;
    public static final char FIVE_FLATS_ASCII_F_CLEF = 0x004F;
    public static final char SIX_FLATS_ASCII_F_CLEF = 0x0050;
    public static final char SEVEN_FLATS_ASCII_F_CLEF = 0x0051;
    public static final char ONE_FLAT_ASCII_C_CLEF = 0x03A7;
    public static final char TWO_FLATS_ASCII_C_CLEF = 0x03A8;
    public static final char THREE_FLATS_ASCII_C_CLEF = 0x03A9;
    public static final char FOUR_FLATS_ASCII_C_CLEF = 0x03AA;
    public static final char FIVE_FLATS_ASCII_C_CLEF = 0x03AB;
    public static final char SIX_FLATS_ASCII_C_CLEF = 0x03AC;
    public static final char SEVEN_FLATS_ASCII_C_CLEF = 0x03AD;

    /**
     * Codes read by getNaturalAsciiForTone, keyed by the number of sharps or flats being cancelled
     * and by the clef.
     */
    public static final char ONE_FLAT_NATURAL_ASCII_G_CLEF = 0x02EB;
    public static final char ONE_SHARP_NATURAL_ASCII_G_CLEF = 0x02DB;
    public static final char TWO_FLAT_NATURALS_ASCII_G_CLEF = 0x02EC;
    public static final char TWO_SHARP_NATURALS_ASCII_G_CLEF = 0x02DC;
    public static final char THREE_FLAT_NATURALS_ASCII_G_CLEF = 0x02ED;
    public static final char THREE_SHARP_NATURALS_ASCII_G_CLEF = 0x02DE;
    public static final char FOUR_FLAT_NATURALS_ASCII_G_CLEF = 0x02EE;
    public static final char FIVE_FLAT_NATURALS_ASCII_G_CLEF = 0x02EF;
    public static final char FIVE_SHARP_NATURALS_ASCII_G_CLEF = 0x02DF;
    public static final char SIX_FLAT_NATURALS_ASCII_G_CLEF = 0x02F0;
    public static final char SIX_SHARP_NATURALS_ASCII_G_CLEF = 0x02E0;
    public static final char SEVEN_FLAT_NATURALS_ASCII_G_CLEF = 0x02F1;
    public static final char SEVEN_SHARP_NATURALS_ASCII_G_CLEF = 0x02E1;
    public static final char ONE_FLAT_NATURAL_ASCII_F_CLEF = 0x02F3;
    public static final char ONE_SHARP_NATURAL_ASCII_F_CLEF = 0x02E3;
    public static final char TWO_FLAT_NATURALS_ASCII_F_CLEF = 0x02F4;
    public static final char TWO_SHARP_NATURALS_ASCII_F_CLEF = 0x02E4;
    public static final char THREE_FLAT_NATURALS_ASCII_F_CLEF = 0x02F5;
    public static final char THREE_SHARP_NATURALS_ASCII_F_CLEF = 0x02E5;
    public static final char FOUR_FLAT_NATURALS_ASCII_F_CLEF = 0x02F6;
    public static final char FOUR_SHARP_NATURALS_ASCII_F_CLEF = 0x02E6;
    public static final char FIVE_FLAT_NATURALS_ASCII_F_CLEF = 0x02F7;
    public static final char FIVE_SHARP_NATURALS_ASCII_F_CLEF = 0x02E7;
    public static final char SIX_FLAT_NATURALS_ASCII_F_CLEF = 0x02F8;
    public static final char SIX_SHARP_NATURALS_ASCII_F_CLEF = 0x02E8;
    public static final char SEVEN_FLAT_NATURALS_ASCII_F_CLEF = 0x02F9;
    public static final char SEVEN_SHARP_NATURALS_ASCII_F_CLEF = 0x02E9;
    /**
     * The C-clef natural codes follow straight after the C-clef key codes: flat-cancelling codes
     * from 0x03B5 to 0x03BB, then sharp-cancelling ones from 0x03BC to 0x03C2.
     */
    public static final char ONE_FLAT_NATURAL_ASCII_C_CLEF = 0x03B5;
    public static final char ONE_SHARP_NATURAL_ASCII_C_CLEF = 0x03BC;
    public static final char TWO_FLAT_NATURALS_ASCII_C_CLEF = 0x03B6;
    public static final char TWO_SHARP_NATURALS_ASCII_C_CLEF = 0x03BD;
    public static final char THREE_FLAT_NATURALS_ASCII_C_CLEF = 0x03B7;
    public static final char THREE_SHARP_NATURALS_ASCII_C_CLEF = 0x03BE;
    public static final char FOUR_FLAT_NATURALS_ASCII_C_CLEF = 0x03B8;
    public static final char FOUR_SHARP_NATURALS_ASCII_C_CLEF = 0x03BF;
    public static final char FIVE_FLAT_NATURALS_ASCII_C_CLEF = 0x03B9;
    public static final char FIVE_SHARP_NATURALS_ASCII_C_CLEF = 0x03C0;
    public static final char SIX_FLAT_NATURALS_ASCII_C_CLEF = 0x03BA;
    public static final char SIX_SHARP_NATURALS_ASCII_C_CLEF = 0x03C1;
    public static final char SEVEN_FLAT_NATURALS_ASCII_C_CLEF = 0x03BB;
    public static final char SEVEN_SHARP_NATURALS_ASCII_C_CLEF = 0x03C2;

    /**
     * Holds the same value '(' as EMPTY_NOTE_CHAR_ASCII, so code comparing a glyph against either
     * constant cannot tell the two uses apart.
     */
    public static final char NO_ACCIDENTALS_ASSCII = '(';

    // staff braces
    public static final char STAFF_BRACE_ASCII = '+';
    /**
     * Brace codes are consecutive printable characters from '+' up to '5'; only
     * STAFF_BRACE12_ASCII jumps above the ASCII range.
     */
    public static final char STAFF_BRACE2_ASCII = ',';
    public static final char STAFF_BRACE3_ASCII = '-';
    public static final char STAFF_BRACE4_ASCII = '.';
    public static final char STAFF_BRACE5_ASCII = '/';
    public static final char STAFF_BRACE6_ASCII = '0';
    public static final char STAFF_BRACE7_ASCII = '1';
    public static final char STAFF_BRACE8_ASCII = '2';
    public static final char STAFF_BRACE9_ASCII = '3';
    public static final char STAFF_BRACE10_ASCII = '4';
    public static final char STAFF_BRACE11_ASCII = '5';
    public static final char STAFF_BRACE12_ASCII = 0x0330;
    // staff short line ASCII
    public static final char SHORT_STAFF_START_ASCII = '%';
    public static final char STAFF_START_ASCII = '\'';

    // navigation marks
    public static final char CODA_ASCII = 'Z';
    public static final char SEGNO_ASCII = 'Y';

    // empty note positions
    public static final char EMPTY_NOTE_CHAR_ASCII = '(';
    public static final char EMPTY_NOTE_CHAR_WITH_LINES_ASCII = 0x03FF;

    // ledger lines
    public static final char LEDGER_LINE_ASCII = 0x0577;
    public static final char LEDGER_LINE_WHOLE_NOTE_ASCII = 0x0576;

    // notes
    public static final char FIRST_WHOTE_NOTE_ASCII = '\\';
    /**
     * From the half note to the 64th-note stem-down base, each code sits 0x20 above the previous
     * one (0x00B0, 0x00D0, 0x00F0, ...); the whole-note base is a printable character outside that
     * spacing.
     */
    public static final char FIRST_HALF_NOTE_ASCII = 0x00B0;
    public static final char FIRST_QUARTER_NOTE_ASCII = 0x00D0;
    public static final char FIRST_EIGHTH_NOTE_STEM_UP_ASCII = 0x00F0;
    public static final char FIRST_EIGHTH_NOTE_STEM_DOWN_ASCII = 0x0110;
    public static final char FIRST_SIXTEENTH_NOTE_STEM_UP_ASCII = 0x0130;
    public static final char FIRST_SIXTEENTH_NOTE_STEM_DOWN_ASCII = 0x0150;
    public static final char FIRST_32ND_NOTE_STEM_UP_ASCII = 0x0170;
    public static final char FIRST_32ND_NOTE_STEM_DOWN_ASCII = 0x0190;
    public static final char FIRST_64TH_NOTE_STEM_UP_ASCII = 0x01B0;
    public static final char FIRST_64TH_NOTE_STEM_DOWN_ASCII = 0x01D0;
    // stems
    public static final char FIRST_STEM_UP_ASCII = 0x0270;
    /**
     * The stem bases continue the same 0x20 spacing after the sharp, flat, natural and dot bases:
     * 0x01D0, 0x01F0, 0x0210, 0x0230, 0x0250, 0x0270, 0x0290.
     */
    public static final char FIRST_STEM_DOWN_ASCII = 0x0290;

    // accidentals
    public static char FIRST_SHARP_ASCII = 0x01F0;
    /**
     * This accidental group is declared without final, as are several later groups, so any code
     * may reassign these fields and every later reader sees the new value; the double sharp and
     * double flat bases are also 0x20 apart.
     */
    public static char FIRST_FLAT_ASCII = 0x0210;
    public static char FIRST_NATURAL_ASCII = 0x0230;
    public static char FIRST_DOUBLE_SHARP_ASCII = 0x0333;
    public static char FIRST_DOUBLE_FLAT_ASCII = 0x0353;

    // dots
    public static char FIRST_DOT_ASCII = 0x0250;
    public static final char FIRST_DOUBLE_DOT_ASCII = 0x06BE;

    // rests
    public static char FIRST_REST_NOTE_ASCII = '6';
    /**
     * The LAYER1 and LAYER2 rest variants are not a fixed offset from their base: the rest base is
     * '6' while its layers are 0x03DD and 0x03E5, so each variant has to be referenced by name.
     */
    public static char FIRST_REST_NOTE_LAYER1_ASCII = 0x03DD;
    public static char FIRST_REST_NOTE_LAYER2_ASCII = 0x03E5;
    public static char DOT_REST_ASCII = 0x00A1;
    public static char DOT_REST_LAYER1_ASCII = 0x0263;
    public static char DOT_REST_LAYER2_ASCII = 0x025A;
    public static final char DOUBLE_DOT_REST_ASCII = 0x06CD;
    public static final char DOUBLE_DOT_REST_LAYER1_ASCII = 0x06D1;
    public static final char DOUBLE_DOT_REST_LAYER2_ASCII = 0x06C8;
    /**
     * FERMATA_REST holds the same value 0x0548 as FIRST_FERMATA_UP, yet they are separate
     * non-final fields, so reassigning one leaves the other unchanged.
     */
    public static char FERMATA_REST = 0x0548;
    public static char FERMATA_REST_LAYER1 = 0x054B;
    public static char FERMATA_REST_LAYER2 = 0x056F;

    // tuplets
    public static final char FIRST_DUPLET_GCLEF = 0x062A;
    /**
     * Each tuplet kind has one base code per clef, and within every kind the three codes are
     * consecutive in the order F, C, G.
     */
    public static final char FIRST_DUPLET_FCLEF = 0x0628;
    public static final char FIRST_DUPLET_CCLEF = 0x0629;
    public static final char FIRST_TRIPLET_GCLEF = 0x02B8;
    public static final char FIRST_TRIPLET_FCLEF = 0x02B6;
    public static final char FIRST_TRIPLET_CCLEF = 0x02B7;
    public static final char FIRST_QUADRUPLET_GCLEF = 0x0651;
    public static final char FIRST_QUADRUPLET_FCLEF = 0x064F;
    public static final char FIRST_QUADRUPLET_CCLEF = 0x0650;
    public static final char FIRST_QUINTUPLET_GCLEF = 0x0678;
    public static final char FIRST_QUINTUPLET_FCLEF = 0x0676;
    public static final char FIRST_QUINTUPLET_CCLEF = 0x0677;
    public static final char FIRST_SEXTUPLET_GCLEF = 0x069F;
    public static final char FIRST_SEXTUPLET_FCLEF = 0x069D;
    public static final char FIRST_SEXTUPLET_CCLEF = 0x069E;
    // tuplet rests
    public static final char REST_NOTE_DUPLET_ASCII = 0x0633;
    /**
     * Tuplet rest codes mix final and non-final declarations: of these, only the three triplet
     * rest fields can be reassigned.
     */
    public static final char REST_NOTE_DUPLET_LAYER1_ASCII = 0x0637;
    public static final char REST_NOTE_DUPLET_LAYER2_ASCII = 0x0622;
    public static char REST_NOTE_TRIPLET_ASCII = 0x02C1;
    public static char REST_NOTE_TRIPLET_LAYER1_ASCII = 0x02C5;
    public static char REST_NOTE_TRIPLET_LAYER2_ASCII = 0x02B0;
    public static final char REST_NOTE_QUADRUPLET_ASCII = 0x065A;
    public static final char REST_NOTE_QUADRUPLET_LAYER1_ASCII = 0x065E;
    public static final char REST_NOTE_QUADRUPLET_LAYER2_ASCII = 0x0649;
    public static final char REST_NOTE_QUINTUPLET_ASCII = 0x0681;
    public static final char REST_NOTE_QUINTUPLET_LAYER1_ASCII = 0x0685;
    public static final char REST_NOTE_QUINTUPLET_LAYER2_ASCII = 0x0670;
    public static final char REST_NOTE_SEXTUPLET_ASCII = 0x06A8;
    public static final char REST_NOTE_SEXTUPLET_LAYER1_ASCII = 0x06AC;
    public static final char REST_NOTE_SEXTUPLET_LAYER2_ASCII = 0x0697;

    // articulations
    public static char FIRST_STACCATO_STEM_DOWN_STACCATO_ABOVE = 0x041C;
    /**
     * Each articulation has four bases, split by stem direction and by whether the mark sits above
     * or below the note.
     */
    public static char FIRST_STACCATO_STEM_DOWN_STACCATO_BELOW = 0x0410;
    public static char FIRST_STACCATO_STEM_UP_STACCATO_ABOVE = 0x0421;
    public static char FIRST_STACCATO_STEM_UP_STACCATO_BELOW = 0x0416;
    public static char FIRST_STACCATISSIMO_STEM_DOWN_STACCATISSIMO_ABOVE = 0x0444;
    public static char FIRST_STACCATISSIMO_STEM_DOWN_STACCATISSIMO_BELOW = 0x046B;
    public static char FIRST_STACCATISSIMO_STEM_UP_STACCATISSIMO_ABOVE = 0x0448;
    public static char FIRST_STACCATISSIMO_STEM_UP_STACCATISSIMO_BELOW = 0x046F;
    public static char FIRST_ACCENTO_STEM_DOWN_ACCENTO_ABOVE = 0x049E;
    public static char FIRST_ACCENTO_STEM_DOWN_ACCENTO_BELOW = 0x0492;
    public static char FIRST_ACCENTO_STEM_UP_ACCENTO_ABOVE = 0x04A3;
    public static char FIRST_ACCENTO_STEM_UP_ACCENTO_BELOW = 0x0498;
    public static char FIRST_MARCATO_STEM_DOWN_MARCATO_ABOVE = 0x04C6;
    public static char FIRST_MARCATO_STEM_DOWN_MARCATO_BELOW = 0x04ED;
    public static char FIRST_MARCATO_STEM_UP_MARCATO_ABOVE = 0x04CA;
    public static char FIRST_MARCATO_STEM_UP_MARCATO_BELOW = 0x04F1;
    public static char FIRST_TENUTO_STEM_DOWN_TENUTO_ABOVE = 0x0520;
    public static char FIRST_TENUTO_STEM_DOWN_TENUTO_BELOW = 0x0514;
    public static char FIRST_TENUTO_STEM_UP_TENUTO_ABOVE = 0x0525;
    public static char FIRST_TENUTO_STEM_UP_TENUTO_BELOW = 0x051A;
    // fermatas
    public static char FIRST_FERMATA_UP = 0x0548;
    public static char FIRST_FERMATA_BELOW = 0x0564;

    // grace notes
    public static char LEDGER_LINE_GRACE_ASCII = 0x0579;
    public static char QUARTER_NOTE_HEAD_GRACE_ASCII = 0x0578;
    public static char STEM_UP_GRACE_ASCII = 0x057A;
    public static char STEM_DOWN_GRACE_ASCII = 0x057B;
    public static char FLAG_UP_APPO_ASCII = 0x057C;
    public static char FLAG_DOWN_APPO_ASCII = 0x057D;
    public static char FLAG_UP_ACCI_ASCII = 0x057E;
    public static char FLAG_DOWN_ACCI_ASCII = 0x057F;
    public static char SHARP_GRACE_ASCII = 0x0580;
    public static char FLAT_GRACE_ASCII = 0x0581;
    public static char NATURAL_GRACE_ASCII = 0x0582;

    // octava
    public static char OCTAVA_VA_ASCII = 0x05D8;
    public static char OCTAVA_VB_ASCII = 0x05D9;

    // ornaments
    public static char FIRST_REGULAR_TURN_ASCII = 0x0751;
    public static char FIRST_INVERTED_TURN_ASCII = 0x0765;
    public static char FIRST_UPPER_MORDENT_ASCII = 0x0906;
    public static char FIRST_LOWER_MORDENT_ASCII = 0x0919;
    public static char FIRST_TRILL_ASCII = 0x092C;

    // arpeggios
    public static char ARPEGGIO_5_LINES_ASCII = 0x0965;
    public static char ARPEGGIO_7_LINES_ASCII = 0x0966;

    // tremolos
    public static char TREMOLO_3_LINES_STEM_UP_ASCII = 0x096A;
    /**
     * Tremolo codes pair each line count with a stem direction, stem-up first, in consecutive
     * values from three lines down to one line.
     */
    public static char TREMOLO_3_LINES_STEM_DOWN_ASCII = 0x096B;
    public static char TREMOLO_2_LINES_STEM_UP_ASCII = 0x096C;
    public static char TREMOLO_2_LINES_STEM_DOWN_ASCII = 0x096D;
    public static char TREMOLO_1_LINE_STEM_UP_ASCII = 0x096E;
    public static char TREMOLO_1_LINE_STEM_DOWN_ASCII = 0x096F;

    /**
     * Gets ascii code of a clef based on clef and use either regular or tenor G clef
     *
     * @param clef       - clef type to represent
     * @param instrument - use tenor for tenor instruments
     * @return ASCII character
     */
    public static char getClefAscii(Clef clef, Instrument instrument) {
        // Switching on a null clef throws NullPointerException before any case is tried.
        switch (clef) {
            case G:
                // Instrument is compared by identity, so any other instrument, including null,
                // gives the regular G clef.
                return instrument == Instrument.TENOR ? MusicStaffASCII.G_CLEF_TENOR_ASCII : MusicStaffASCII.G_CLEF_ASCII;
            case F:
                return MusicStaffASCII.F_CLEF_ASCII;
            case C:
                return MusicStaffASCII.C_CLEF_ASCII;
            case NEUTRAL:
                return MusicStaffASCII.NEUTRAL_CLEF_ASCII;
        }
        // Reached only for a clef constant without a case above; it falls back to the regular G
        // clef and ignores the instrument.
        return MusicStaffASCII.G_CLEF_ASCII;
    }


    /**
     * Returns time signature text indicator ascii code
     *
     * @param timeSignature - time signature
     * @return 0x0000 if time signature indicator should not be represented
     */
    public static char getTimeSignatureTextIndicator(TimeSignature timeSignature) {
        // The value 0 is the result for nothing to draw; it stays 0 when the text indicator is off
        // or the ratio is neither 4/4 nor 2/2, so 3/4 with the indicator on still yields 0.
        char timeSignatureAscii = 0x0000;
        if (timeSignature.isUseTextIndicator()) {
            // Matching uses the raw numerator and denominator, so 8/8 or 1/1 gets no indicator
            // even though they equal 4/4 and 2/2 as fractions.
            if (timeSignature.getNumerator() == 4 && timeSignature.getDenominator() == 4) {
                timeSignatureAscii = MusicStaffASCII.COMMON_TIME_SIGNATURE_ASCII;
            } else if (timeSignature.getNumerator() == 2 && timeSignature.getDenominator() == 2) {
                timeSignatureAscii = MusicStaffASCII.CUT_TIME_SIGNATURE_ASCII;
            }
        }
        return timeSignatureAscii;
    }

    /**
     * Builds one code per decimal digit by adding the digit to FIRST_NUMERATOR_ASCII. For 12 the
     * tens step adds 1 and the units step adds 2, giving a two-char string; for 7 only the units
     * char is produced, so values from 0 to 99 map one code to each digit.
     */
    public static String getTimeSignatureNumeratorString(int numerator) {
        String numeratorBuilder = "";
        // The tens code is appended first so the digits read left to right; without this branch a
        // two-digit numerator would lose its tens digit, since the next step keeps only numerator
        // % 10.
        if (numerator >= 10) {
            numeratorBuilder += (char) (MusicStaffASCII.FIRST_NUMERATOR_ASCII + numerator / 10);
        }
        numeratorBuilder += (char) (MusicStaffASCII.FIRST_NUMERATOR_ASCII + (numerator % 10));
        return numeratorBuilder;
    }

    /**
     * Returns a one-char string whose code is FIRST_DENOMINATOR_ASCII plus log2 of the
     * denominator, computed as a ratio of natural logarithms: for 4 that is log(4)/log(2) = 2, so
     * the result is base plus 2.
     */
    public static String getTimeSignatureDenominatorString(int denominator) {
        // denominator glyphs are indexed by the power of two
        String denominatorBuilder = "";
        // char plus double yields a double, and the cast back to char truncates toward zero, so a
        // denominator that is not a power of two lands on the lower power's code: 6 gives about
        // 2.58 and thus offset 2, the same as 4.
        denominatorBuilder += (char) (MusicStaffASCII.FIRST_DENOMINATOR_ASCII + (Math.log(denominator) / Math.log(2)));
        return denominatorBuilder;
    }

    /**
     * Gets tone ascii based on clef and tone
     *
     * @return tone ascii character
     */
    public static char getToneAscii(Tone tone, Clef clef) {
        // This early return is needed because the ternaries below send every clef other than G and
        // F to the C-clef code; without it a neutral clef would get a C-clef key signature.
        if (clef == Clef.NEUTRAL) {
            // there is no tone ascii in Neutral clef
            return 0x0000;
        }
        // A null tone throws NullPointerException here, and any tone without a case below drops
        // out of the switch to the 0 return.
        switch (tone) {
            case SEVEN_SHARPS:
                // Each case picks the G code, then the F code, and otherwise the C code; the
                // neutral clef is already excluded, so the last branch covers every clef that is
                // neither G nor F.
                return clef == Clef.G ? SEVEN_SHARPS_ASCII_G_CLEF : (clef == Clef.F ? SEVEN_SHARPS_ASCII_F_CLEF : SEVEN_SHARPS_ASCII_C_CLEF);
            case SIX_SHARPS:
                return clef == Clef.G ? SIX_SHARPS_ASCII_G_CLEF : (clef == Clef.F ? SIX_SHARPS_ASCII_F_CLEF : SIX_SHARPS_ASCII_C_CLEF);
            case FIVE_SHARPS:
                return clef == Clef.G ? FIVE_SHARPS_ASCII_G_CLEF : (clef == Clef.F ? FIVE_SHARPS_ASCII_F_CLEF : FIVE_SHARPS_ASCII_C_CLEF);
            case FOUR_SHARPS:
                return clef == Clef.G ? FOUR_SHARPS_ASCII_G_CLEF : (clef == Clef.F ? FOUR_SHARPS_ASCII_F_CLEF : FOUR_SHARPS_ASCII_C_CLEF);
            case THREE_SHARPS:
                return clef == Clef.G ? THREE_SHARPS_ASCII_G_CLEF : (clef == Clef.F ? THREE_SHARPS_ASCII_F_CLEF : THREE_SHARPS_ASCII_C_CLEF);
            case TWO_SHARPS:
                return clef == Clef.G ? TWO_SHARPS_ASCII_G_CLEF : (clef == Clef.F ? TWO_SHARPS_ASCII_F_CLEF : TWO_SHARPS_ASCII_C_CLEF);
            case ONE_SHARP:
                return clef == Clef.G ? ONE_SHARP_ASCII_G_CLEF : (clef == Clef.F ? ONE_SHARP_ASCII_F_CLEF : ONE_SHARP_ASCII_C_CLEF);
            case ONE_FLAT:
                return clef == Clef.G ? ONE_FLAT_ASCII_G_CLEF : (clef == Clef.F ? ONE_FLAT_ASCII_F_CLEF : ONE_FLAT_ASCII_C_CLEF);
            case TWO_FLATS:
                return clef == Clef.G ? TWO_FLATS_ASCII_G_CLEF : (clef == Clef.F ? TWO_FLATS_ASCII_F_CLEF : TWO_FLATS_ASCII_C_CLEF);
            case THREE_FLATS:
                return clef == Clef.G ? THREE_FLATS_ASCII_G_CLEF : (clef == Clef.F ? THREE_FLATS_ASCII_F_CLEF : THREE_FLATS_ASCII_C_CLEF);
            case FOUR_FLATS:
                return clef == Clef.G ? FOUR_FLATS_ASCII_G_CLEF : (clef == Clef.F ? FOUR_FLATS_ASCII_F_CLEF : FOUR_FLATS_ASCII_C_CLEF);
            case FIVE_FLATS:
                return clef == Clef.G ? FIVE_FLATS_ASCII_G_CLEF : (clef == Clef.F ? FIVE_FLATS_ASCII_F_CLEF : FIVE_FLATS_ASCII_C_CLEF);
            case SIX_FLATS:
                return clef == Clef.G ? SIX_FLATS_ASCII_G_CLEF : (clef == Clef.F ? SIX_FLATS_ASCII_F_CLEF : SIX_FLATS_ASCII_C_CLEF);
            case SEVEN_FLATS:
                return clef == Clef.G ? SEVEN_FLATS_ASCII_G_CLEF : (clef == Clef.F ? SEVEN_FLATS_ASCII_F_CLEF : SEVEN_FLATS_ASCII_C_CLEF);
        }
        // Also returned for a tone with no case, so 0 here means either a neutral clef or no key
        // signature glyph for that tone.
        return 0x0000;
    }

    /**
     * Maps the sharps or flats of a key and a clef to the code that cancels them with naturals,
     * using the same G, then F, otherwise C ternary as getToneAscii. Unlike getToneAscii it has no
     * neutral-clef check, so Clef.NEUTRAL takes the C-clef branch in every case, and a null tone
     * throws NullPointerException at the switch.
     */
    public static char getNaturalAsciiForTone(Tone tone, Clef clef) {
        switch (tone) {
            case SEVEN_SHARPS:
                return clef == Clef.G ? SEVEN_SHARP_NATURALS_ASCII_G_CLEF : (clef == Clef.F ? SEVEN_SHARP_NATURALS_ASCII_F_CLEF : SEVEN_SHARP_NATURALS_ASCII_C_CLEF);
            case SIX_SHARPS:
                return clef == Clef.G ? SIX_SHARP_NATURALS_ASCII_G_CLEF : (clef == Clef.F ? SIX_SHARP_NATURALS_ASCII_F_CLEF : SIX_SHARP_NATURALS_ASCII_C_CLEF);
            case FIVE_SHARPS:
                return clef == Clef.G ? FIVE_SHARP_NATURALS_ASCII_G_CLEF : (clef == Clef.F ? FIVE_SHARP_NATURALS_ASCII_F_CLEF : FIVE_SHARP_NATURALS_ASCII_C_CLEF);
            // In the G clef, FOUR_SHARPS falls through to THREE_SHARPS and gets the three-sharp
            // natural glyph, as no four-sharp G-clef natural constant is declared.
            case FOUR_SHARPS:
                if (clef != Clef.G) {
                    return clef == Clef.F ? FOUR_SHARP_NATURALS_ASCII_F_CLEF : FOUR_SHARP_NATURALS_ASCII_C_CLEF;
                }
            case THREE_SHARPS:
                return clef == Clef.G ? THREE_SHARP_NATURALS_ASCII_G_CLEF : (clef == Clef.F ? THREE_SHARP_NATURALS_ASCII_F_CLEF : THREE_SHARP_NATURALS_ASCII_C_CLEF);
            case TWO_SHARPS:
                return clef == Clef.G ? TWO_SHARP_NATURALS_ASCII_G_CLEF : (clef == Clef.F ? TWO_SHARP_NATURALS_ASCII_F_CLEF : TWO_SHARP_NATURALS_ASCII_C_CLEF);
            case ONE_SHARP:
                return clef == Clef.G ? ONE_SHARP_NATURAL_ASCII_G_CLEF : (clef == Clef.F ? ONE_SHARP_NATURAL_ASCII_F_CLEF : ONE_SHARP_NATURAL_ASCII_C_CLEF);
            case ONE_FLAT:
                return clef == Clef.G ? ONE_FLAT_NATURAL_ASCII_G_CLEF : (clef == Clef.F ? ONE_FLAT_NATURAL_ASCII_F_CLEF : ONE_FLAT_NATURAL_ASCII_C_CLEF);
            case TWO_FLATS:
                return clef == Clef.G ? TWO_FLAT_NATURALS_ASCII_G_CLEF : (clef == Clef.F ? TWO_FLAT_NATURALS_ASCII_F_CLEF : TWO_FLAT_NATURALS_ASCII_C_CLEF);
            case THREE_FLATS:
                return clef == Clef.G ? THREE_FLAT_NATURALS_ASCII_G_CLEF : (clef == Clef.F ? THREE_FLAT_NATURALS_ASCII_F_CLEF : THREE_FLAT_NATURALS_ASCII_C_CLEF);
            case FOUR_FLATS:
                return clef == Clef.G ? FOUR_FLAT_NATURALS_ASCII_G_CLEF : (clef == Clef.F ? FOUR_FLAT_NATURALS_ASCII_F_CLEF : FOUR_FLAT_NATURALS_ASCII_C_CLEF);
            case FIVE_FLATS:
                return clef == Clef.G ? FIVE_FLAT_NATURALS_ASCII_G_CLEF : (clef == Clef.F ? FIVE_FLAT_NATURALS_ASCII_F_CLEF : FIVE_FLAT_NATURALS_ASCII_C_CLEF);
            case SIX_FLATS:
                return clef == Clef.G ? SIX_FLAT_NATURALS_ASCII_G_CLEF : (clef == Clef.F ? SIX_FLAT_NATURALS_ASCII_F_CLEF : SIX_FLAT_NATURALS_ASCII_C_CLEF);
            case SEVEN_FLATS:
                return clef == Clef.G ? SEVEN_FLAT_NATURALS_ASCII_G_CLEF : (clef == Clef.F ? SEVEN_FLAT_NATURALS_ASCII_F_CLEF : SEVEN_FLAT_NATURALS_ASCII_C_CLEF);
        }
        // Reached for any tone without a case, giving callers the same 0 result that the other
        // lookups use when there is nothing to draw.
        return 0x0000;
    }
}
