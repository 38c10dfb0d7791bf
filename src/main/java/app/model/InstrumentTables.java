/*
 * Holds the static instrument catalog: an ordered list of Instrument constants with name,
 * abbreviation and default-program tables aligned to it by index, plus category groups with
 * matching display labels, string tunings, General MIDI program names and per-program note limits.
 * Lookups such as getShortName, getAbbreviation and getDefaultProgram find an instrument's
 * position with findInstrumentIndex and then read the aligned table, so every parallel table must
 * keep the same length and order as ALL_INSTRUMENTS. Many other helpers switch on
 * Instrument.ordinal() directly, so they depend on the enum's declaration order rather than on
 * ALL_INSTRUMENTS. resolveProgram, nextProgram and getVariantPrograms work together to pick and
 * cycle sound variants, with program 0 standing for the instrument's default.
 */
package app.model;

import static app.model.Instrument.*;

import com.sc.scorecreator.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Static instrument catalog tables and lookup/classification helpers for {@link Instrument}.
 */
public abstract class InstrumentTables implements Serializable {

    /* All instruments; the name, abbreviation and default program tables below are parallel to it. */
    public static final Instrument[] ALL_INSTRUMENTS =
            {PIANO, ELECTRIC_PIANO, GLOCKENSPIEL, TUBULAR_BELLS, DULCIMER, GUITAR, STEEL_GUITAR,
                    ELECTRIC_GUITAR, GUITAR_BASS, ELECTRIC_GUITAR_BASS, VIOLIN, VIOLA, CELLO, CONTRA_BASS,
                    FLUTE, PAN_FLUTE, OBOE, BASSOON, TROMBONE, TUBA, EUPHONIUM, SOPRANO_SAX, ALTO_SAX,
                    TENOR_SAX, BARITONE_SAX, TRUMPET, C_TRUMPET, BB_CORNET, EB_CORNET, FLUGEL_HORN,
                    CLARINET, EB_CLARINET, ALTO_CLARINET, BASS_CLARINET, FRENCH_HORN, ENGLISH_HORN,
                    PICCOLO, RECORDER, HARP, VIBRAPHONE, XYLOPHONE, VOICE, SOPRANO, ALTO, TENOR, BASS,
                    SITAR, BANJO, KOTO, HARPSICHORD, CLAVINET, CELESTA, MARIMBA, ACCORDION, HARMONICA,
                    TIMPANI, OCARINA, BAG_PILE, FIDDLE, UKULELE, MANDOLIN, PIANO_G_CLEF, STRINGS, DRUM,
                    MUSIC_BOX, ORGAN, CHURCH_ORGAN, HARMONIUM, BANDONEON, SYNTH_BASS, SYNTH_STRINGS,
                    BRASS_SECTION, SYNTH_BRASS, SHAKUHACHI, TIN_WHISTLE, SYNTH_LEAD, SYNTH_PAD, SHAMISEN,
                    KALIMBA, SHEHNAI, STEEL_DRUMS};

    /**
     * Twelve family captions kept as plain strings; they are a separate list from
     * FAMILY_NAME_RES_IDS, which has thirteen entries in a different order, so the two cannot be
     * indexed together.
     */
    public static final String[] FAMILY_NAMES = {"Strings", "Guitar", "Piano", "Chromatic Percussion", "Organ",
            "Voice", "Brass", "Reed", "Pipe", "Ethnic", "Synthesizer", "Percussion"};

    /* Instruments grouped by category */
    public static final Instrument[] ORCHESTRA_GROUP =
            {VIOLIN, VIOLA, CELLO, CONTRA_BASS, STRINGS, TIMPANI, HARP};
    /**
     * Each group array is index-aligned with a label array below (GUITAR_GROUP with GUITAR_LABELS,
     * seven entries each), so adding an instrument to a group needs a label at the same position.
     * This group includes both bass guitars, which isPlainGuitar excludes.
     */
    public static final Instrument[] GUITAR_GROUP =
            {GUITAR, STEEL_GUITAR, ELECTRIC_GUITAR, GUITAR_BASS, ELECTRIC_GUITAR_BASS, UKULELE, MANDOLIN};
    /**
     * Paired with KEYBOARD_LABELS rather than a label array of matching name: PIANO_G_CLEF at
     * index 1 lines up with "Piano (G clef)".
     */
    public static final Instrument[] FAVORITE_INSTRUMENTS =
            {PIANO, PIANO_G_CLEF, ELECTRIC_PIANO, HARPSICHORD, CLAVINET};
    public static final Instrument[] PERCUSSION_GROUP =
            {CELESTA, GLOCKENSPIEL, MUSIC_BOX, VIBRAPHONE, MARIMBA, XYLOPHONE, TUBULAR_BELLS, DULCIMER};
    public static final Instrument[] ORGAN_GROUP =
            {ORGAN, CHURCH_ORGAN, HARMONIUM, ACCORDION, BANDONEON, HARMONICA};
    public static final Instrument[] VOICE_GROUP =
            {VOICE, SOPRANO, ALTO, TENOR, BASS};
    /**
     * BRASS_GROUP, REED_GROUP and WOODWIND_GROUP are the three arrays isWindInstrument scans, so
     * moving an instrument into or out of them changes that check.
     */
    public static final Instrument[] BRASS_GROUP =
            {TRUMPET, C_TRUMPET, BB_CORNET, EB_CORNET, FLUGEL_HORN, TROMBONE, TUBA, EUPHONIUM, FRENCH_HORN, BRASS_SECTION};
    public static final Instrument[] REED_GROUP =
            {SOPRANO_SAX, ALTO_SAX, TENOR_SAX, BARITONE_SAX, OBOE, ENGLISH_HORN, BASSOON, CLARINET, EB_CLARINET, ALTO_CLARINET, BASS_CLARINET};
    public static final Instrument[] WOODWIND_GROUP =
            {PICCOLO, FLUTE, PAN_FLUTE, OCARINA, RECORDER, TIN_WHISTLE, SHAKUHACHI};
    public static final Instrument[] ETHNIC_GROUP =
            {SITAR, BANJO, KOTO, SHAMISEN, KALIMBA, SHEHNAI, STEEL_DRUMS, BAG_PILE, FIDDLE};
    public static final Instrument[] SYNTH_GROUP =
            {SYNTH_LEAD, SYNTH_PAD, SYNTH_BASS, SYNTH_STRINGS, SYNTH_BRASS};
    /**
     * A one-element group so the drum kit can be listed like the other categories; DRUM_LABELS
     * holds its single caption.
     */
    public static final Instrument[] DRUM_GROUP = {DRUM};

    /* Display labels per category, parallel to the groups above. */
    public static final String[] ORCHESTRA_LABELS = {"Violin (G clef)", "Viola (C clef)",
            "Cello (F clef)", "Contrabass (F clef)", "String Ensemble (G-F clef)", "Timpani (F clef)",
            "Harp (G-F clef)"};

    /**
     * The clef suffixes in these labels are display text only; isKeyboard tests the suffix in
     * FULL_INSTRUMENT_NAMES, where the viola reads "(alto clef)" rather than the "(C clef)" used
     * in ORCHESTRA_LABELS.
     */
    public static final String[] GUITAR_LABELS = {"Guitar (G clef)", "Guitar (steel) (G clef)",
            "Electric Guitar (G clef)", "Bass Guitar (F clef)", "Electric Bass Guitar (F clef)",
            "Ukulele (G clef)", "Mandolin (G clef)"};

    public static final String[] KEYBOARD_LABELS = {"Piano (G-F clef)", "Piano (G clef)",
            "Electric Piano (G-F clef)", "Harpsichord (G-F clef)", "Clavinet (G-F clef)"};

    public static final String[] PERCUSSION_LABELS = {"Celesta (G-F clef)",
            "Glockenspiel (G clef)", "Music Box (G clef)", "Vibraphone (G clef)",
            "Marimba (G-F clef)", "Xylophone (G clef)", "Tubular Bells (G clef)",
            "Dulcimer (G clef)"};

    public static final String[] ORGAN_LABELS = {"Organ (G-F clef)", "Church Organ (G-F clef)",
            "Harmonium (G-F clef)", "Accordion (G-F clef)", "Bandoneon (G-F clef)",
            "Harmonica (G clef)"};

    public static final String[] VOICE_LABELS = {"Voice (G clef)", "Soprano (G clef)",
            "Alto (G clef)", "Tenor (G clef)", "Bass (F clef)"};

    public static final String[] BRASS_LABELS = {"Bb Trumpet (G clef)", "C Trumpet (G clef)",
            "Bb Cornet (G clef)", "Eb Cornet (G clef)", "Flugelhorn (G clef)",
            "Trombone (F clef)", "Tuba (F clef)", "Euphonium (F clef)", "French Horn (G clef)",
            "Brass Section (G-F clef)"};

    public static final String[] REED_LABELS = {"Soprano Sax (G clef)", "Alto Sax (G clef)",
            "Tenor Sax (G clef)", "Baritone Sax (G clef)", "Oboe (G clef)", "English Horn (G clef)",
            "Bassoon (F clef)", "Bb Clarinet (G clef)", "Eb Clarinet (G clef)", "Alto Clarinet (G clef)",
            "Bass Clarinet (G clef)"};

    public static final String[] WOODWIND_LABELS = {"Piccolo (G clef)", "Flute (G clef)",
            "Pan Flute (G clef)", "Ocarina (G clef)", "Recorder (G clef)", "Tin Whistle (G clef)",
            "Shakuhachi (G clef)"};

    public static final String[] ETHNIC_LABELS = {"Sitar (G clef)", "Banjo (G clef)",
            "Koto (G clef)", "Shamisen (G clef)", "Kalimba (G clef)", "Shehnai (G clef)",
            "Steel Drums (G clef)", "Bag Pile (G clef)", "Fiddle (G clef)"};

    public static final String[] SYNTH_LABELS = {"Synth Lead (G clef)", "Synth Pad (G-F clef)",
            "Synth Bass (F clef)", "Synth Strings (G-F clef)", "Synth Brass (G-F clef)"};

    public static final String[] DRUM_LABELS = {"Drumset"};

    /* Full display names, parallel to ALL_INSTRUMENTS */
    public static final String[] FULL_INSTRUMENT_NAMES = {"Piano (G-F clef)",
            "Electric Piano (G-F clef)", "Glockenspiel (G clef)", "Tubular Bells (G clef)",
            "Dulcimer (G clef)", "Guitar (G clef)", "Guitar (steel) (G clef)",
            "Electric Guitar (G clef)", "Bass Guitar (F clef)", "Electric Bass Guitar (F clef)",
            "Violin (G clef)", "Viola (alto clef)", "Cello (F clef)", "Contrabass (F clef)",
            "Flute (G clef)", "Pan Flute (G clef)", "Oboe (G clef)", "Bassoon (F clef)",
            "Trombone (F clef)", "Tuba (F clef)", "Euphonium (F clef)", "Soprano Sax (G clef)",
            "Alto Sax (G clef)", "Tenor Sax (G clef)", "Baritone Sax (G clef)",
            "Bb Trumpet (G clef)", "C Trumpet (G clef)", "Bb Cornet (G clef)",
            "Eb Cornet (G clef)", "Flugelhorn (G clef)", "Bb Clarinet (G clef)",
            "Eb Clarinet (G clef)", "Alto Clarinet (G clef)", "Bass Clarinet (G clef)",
            "French Horn (G clef)", "English Horn (G clef)", "Piccolo (G clef)",
            "Recorder (G clef)", "Harp (G-F clef)", "Vibraphone (G clef)",
            "Xylophone (G clef)", "Voice (G clef)", "Soprano (G clef)", "Alto (G clef)",
            "Tenor (G clef)", "Bass (F clef)", "Sitar (G clef)", "Banjo (G clef)",
            "Koto (G clef)", "Harpsichord (G-F clef)", "Clavinet (G-F clef)", "Celesta (G-F clef)",
            "Marimba (G-F clef)", "Accordion (G-F clef)", "Harmonica (G clef)",
            "Timpani (F clef)", "Ocarina (G clef)", "Bag Pile (G clef)", "Fiddle (G clef)",
            "Ukulele (G clef)", "Mandolin (G clef)", "Piano (G clef)",
            "String Ensemble (G-F clef)", "Drumset", "Music Box (G clef)", "Organ (G-F clef)",
            "Church Organ (G-F clef)", "Harmonium (G-F clef)", "Bandoneon (G-F clef)",
            "Synth Bass (F clef)", "Synth Strings (G-F clef)", "Brass Section (G-F clef)",
            "Synth Brass (G-F clef)", "Shakuhachi (G clef)", "Tin Whistle (G clef)",
            "Synth Lead (G clef)", "Synth Pad (G-F clef)", "Shamisen (G clef)",
            "Kalimba (G clef)", "Shehnai (G clef)", "Steel Drums (G clef)",};

    /* Short name list for instruments */
    public static final String[] SHORT_INSTRUMENT_NAMES = {"Piano", "E. Piano", "Glockenspiel",
            "Tubular Bells", "Dulcimer", "Guitar", "Guitar (steel)",
            "E. Guitar", "Bass Guitar", "E. Bass Guitar", "Violin", "Viola",
            "Cello", "Contrabass", "Flute", "Pan Flute", "Oboe", "Bassoon",
            "Trombone", "Tuba", "Euphonium", "Soprano Sax", "Alto Sax",
            "Tenor Sax", "Baritone Sax", "Bb Trumpet", "C Trumpet", "Bb Cornet",
            "Eb Cornet", "Flugelhorn", "Bb Clarinet", "Eb Clarinet", "Alto Clarinet",
            "Bass Clarinet", "French Horn", "English Horn", "Piccolo", "Recorder",
            "Harp", "Vibraphone", "Xylophone", "Voice", "Soprano", "Alto",
            "Tenor", "Bass", "Sitar", "Banjo", "Koto", "Harpsichord", "Clavinet",
            "Celesta", "Marimba", "Accordion", "Harmonica", "Timpani", "Ocarina",
            "Bag Pile", "Fiddle", "Ukulele", "Mandolin", "Piano", "String Ensemble",
            "Drumset", "Music Box", "Organ", "Church Organ", "Harmonium", "Bandoneon",
            "Synth Bass", "Synth Strings", "Brass Section", "Synth Brass", "Shakuhachi",
            "Tin Whistle", "Synth Lead", "Synth Pad", "Shamisen", "Kalimba",
            "Shehnai", "Steel Drums"};

    /**
     * Score abbreviations, index-aligned with ALL_INSTRUMENTS (81 entries) and read through
     * getAbbreviation; both piano entries, at index 0 and 61, share "Pno.".
     */
    public static final String[] ABBREVIATED_NAMES = {"Pno.", "E. Pno.", "Gl.", "T.B.", "Dlc.",
            "Gtr.", "Gtr. st.", "E. Gtr.", "Bass", "E. Bass", "Vln.", "Vla.", "Vc.",
            "Cb.", "Fl.", "Pn. Fl.", "Ob.", "Bsn.", "Trb.", "Tu.", "Eu.",
            "S. Sax.", "A. Sax.", "T. Sax.", "Bar. Sax.", "Bb Tpt.", "C Tpt.",
            "Bb Cnt.", "Eb Cnt.", "Flghn.", "Bb Cl.", "Eb Cl.", "A Cl.", "B Cl.",
            "Hn.", "E. Hn.", "Picc.", "Rec.", "Hrp.", "Vib.", "Xyl.", "Vo.",
            "S", "A", "T", "B", "Si.", "Bj.", "Ko.", "Hch.", "Clav.", "Cel.",
            "Mrb.", "Acc.", "Hca.", "Timp.", "Oca.", "B.P.", "Fddl.", "Uk.",
            "Mdn.", "Pno.", "Str.", "Dr.", "M. Box", "Org.", "Ch. Org.",
            "Harm.", "Bdn.", "Syn. B.", "Syn. Str.", "Brass", "Syn. Br.", "Shak.",
            "T. Wh.", "Syn. Ld.", "Syn. Pad", "Sham.", "Kal.", "Sheh.", "St. Dr."};

    /* Default MIDI program numbers for each instrument */
    public static final int[] DEFAULT_PROGRAMS =
            {1, 5, 10, 15, 16, 25, 26, 28, 33, 34, 41, 42, 43, 44, 74, 76, 69,
                    71, 58, 59, 59, 65, 66, 67, 68, 57, 57, 57, 57, 57, 72, 72, 72,
                    72, 61, 70, 73, 75, 47, 12, 14, 53, 53, 53, 53, 53, 105, 106,
                    108, 7, 8, 9, 13, 22, 23, 48, 80, 110, 111, 25, 25, 1,
                    49, 128, 11, 17, 20, 21, 24, 39, 51, 62, 63, 78, 79, 81,
                    89, 107, 109, 112, 115};

    /**
     * The four GUITAR_TUNING tables are aligned by index: the position findGuitarTuning returns
     * for a key selects the label, the note names and the pitch row. For example, "drop-d" is
     * index 1, giving "Drop D" and pitches {38, 45, 50, 55, 59, 64}.
     */
    public static final String[] GUITAR_TUNING_KEYS =
            {"standard", "drop-d", "half-step-down", "drop-c", "open-g", "open-d", "open-e", "dadgad"};
    public static final String[] GUITAR_TUNING_LABELS =
            {"Standard", "Drop D", "Half step down", "Drop C", "Open G", "Open D", "Open E", "DADGAD"};
    /**
     * Note names per string from the lowest string up, matching the pitch rows below; the flat and
     * sharp signs are Unicode characters, not ASCII letters.
     */
    public static final String[][] GUITAR_TUNING_NOTES =
            {{"E", "A", "D", "G", "B", "E"}, {"D", "A", "D", "G", "B", "E"},
                    {"E♭", "A♭", "D♭", "G♭", "B♭", "E♭"}, {"C", "G", "C", "F", "A", "D"},
                    {"D", "G", "D", "G", "B", "D"}, {"D", "A", "D", "F♯", "A", "D"},
                    {"E", "B", "E", "G♯", "B", "E"}, {"D", "A", "D", "G", "A", "D"}
            };
    /**
     * MIDI note numbers per string, lowest string first, six per row to match getStringCount's 6
     * for guitars. Standard tuning starts at 40 (E), and Drop D changes only that first string, to
     * 38.
     */
    public static final int[][] GUITAR_TUNING_PITCHES =
            {{40, 45, 50, 55, 59, 64}, {38, 45, 50, 55, 59, 64}, {39, 44, 49, 54, 58, 63},
                    {36, 43, 48, 53, 57, 62}, {38, 43, 50, 55, 59, 62}, {38, 45, 50, 54, 57, 62},
                    {40, 47, 52, 56, 59, 64}, {38, 45, 50, 55, 57, 62}};

    /**
     * Ukulele keys are searched through getTuningKeys and findTuningIndex, not findGuitarTuning;
     * the rows of the two tables below follow this order.
     */
    public static final String[] UKULELE_TUNING_KEYS =
            {"standard", "low-g", "d-tuning", "baritone"};
    /**
     * Standard and low-g carry identical note names; only their first pitch differs below (67
     * against 55), so the names alone cannot tell them apart.
     */
    public static final String[][] UKULELE_TUNING_NOTES =
            {{"G", "C", "E", "A"}, {"G", "C", "E", "A"}, {"A", "D", "F♯", "B"}, {"D", "G", "B", "E"}};
    /**
     * Strings are not in rising pitch order: standard tuning lists 67 before 60, while low-g puts
     * 55 first.
     */
    public static final int[][] UKULELE_TUNING_PITCHES =
            {{67, 60, 64, 69}, {55, 60, 64, 69}, {69, 62, 66, 71}, {50, 55, 59, 64}};

    /**
     * Fallback key list for every instrument that is neither a guitar nor a ukulele, so
     * findTuningIndex can match only "standard", at index 0, for them.
     */
    public static final String[] DEFAULT_TUNING_KEYS = {"standard"};

    /**
     * Fixed tunings with no alternatives, returned by getTuningPitches: four strings for ordinals
     * 9 and 10, four for ordinal 62 and five for the banjo row, each length equal to
     * getStringCount for the same ordinals.
     */
    public static final int[] BASS_TUNING_PITCHES = {28, 33, 38, 43};
    public static final int[] STRING_TUNING_PITCHES = {55, 62, 69, 76};
    /**
     * The first string (67) sits above the four that follow, so this row is not in rising order
     * either.
     */
    public static final int[] BANJO_TUNING_PITCHES = {67, 50, 55, 59, 62};

    /* General MIDI program names, indexed by program number (1-based) */
    public static final String[] GM_PROGRAM_NAMES =
            {"", "Grand Piano", "Bright Piano", "Electric Grand", "Honky-tonk",
                    "Electric Piano 1", "Electric Piano 2", "Harpsichord", "Clavinet", "Celesta",
                    "Glockenspiel", "Music Box", "Vibraphone", "Marimba", "Xylophone",
                    "Tubular Bells", "Dulcimer", "Drawbar Organ", "Percussive Organ", "Rock Organ",
                    "Church Organ", "Reed Organ", "Accordion", "Harmonica", "Tango Accordion",
                    "Nylon Guitar", "Steel Guitar", "Jazz Guitar", "Clean Guitar", "Muted Guitar",
                    "Overdrive Guitar", "Distorted Guitar", "Guitar Harmonics", "Acoustic Bass",
                    "Finger Bass", "Pick Bass", "Fretless Bass", "Slap Bass 1", "Slap Bass 2",
                    "Synth Bass 1", "Synth Bass 2", "Violin", "Viola", "Cello", "Contrabass",
                    "Tremolo Strings", "Pizzicato", "Harp", "Timpani", "String Ensemble",
                    "Slow Strings", "Synth Strings 1", "Synth Strings 2", "Choir Aahs",
                    "Voice Oohs", "Synth Voice", "Orchestra Hit", "Trumpet", "Trombone", "Tuba",
                    "Muted Trumpet", "French Horn", "Brass Section", "Synth Brass 1",
                    "Synth Brass 2", "Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax",
                    "Oboe", "English Horn", "Bassoon", "Clarinet", "Piccolo", "Flute", "Recorder",
                    "Pan Flute", "Blown Bottle", "Shakuhachi", "Whistle", "Ocarina", "Square Lead",
                    "Sawtooth Lead", "Calliope Lead", "Chiff Lead", "Charang Lead", "Voice Lead",
                    "Fifths Lead", "Bass and Lead", "New Age Pad", "Warm Pad", "Polysynth Pad",
                    "Choir Pad", "Bowed Pad", "Metallic Pad", "Halo Pad", "Sweep Pad", "Rain",
                    "Soundtrack", "Crystal", "Atmosphere", "Brightness", "Goblins", "Echoes",
                    "Sci-fi", "Sitar", "Banjo", "Shamisen", "Koto", "Kalimba", "Bagpipe",
                    "Fiddle", "Shanai", "Tinkle Bell", "Agogo", "Steel Drums", "Woodblock",
                    "Taiko Drum", "Melodic Tom", "Synth Drum", "Reverse Cymbal", "Guitar Fret Noise",
                    "Breath Noise", "Seashore", "Bird Tweet", "Telephone Ring", "Helicopter",
                    "Applause", "Gunshot"};

    /**
     * Thirteen family-name resources, index-aligned with DRUM_KIT_PROGRAMS below, whose starting
     * programs rise by 8 from 1 to 89 and then jump to 105 for the last family.
     */
    public static final int[] FAMILY_NAME_RES_IDS =
            {R.string.layer_family_piano, R.string.layer_family_chromatic, R.string.layer_family_organ,
                    R.string.layer_family_guitar, R.string.layer_family_bass,
                    R.string.layer_family_strings, R.string.layer_family_ensemble,
                    R.string.layer_family_brass, R.string.layer_family_reed, R.string.layer_family_pipe,
                    R.string.layer_family_lead, R.string.layer_family_pad, R.string.layer_family_ethnic};

    /* First program of each family in FAMILY_NAME_RES_IDS */
    public static final int[] DRUM_KIT_PROGRAMS =
            {1, 9, 17, 25, 33, 41, 49, 57, 65, 73, 81, 89, 105};

    public static final int[] PERCENT_LEVELS = {25, 50, 75, 100};

    /* Per-program lowest out-of-range note, and extra out-of-range notes */
    public static final HashMap NOTE_LIMITS = new HashMap();
    /**
     * Raw maps keyed by autoboxed Integer program numbers: NOTE_LIMITS holds an Integer threshold
     * and NOTE_EXCEPTIONS an int[] of single extra notes. isNoteAllowed casts the values back, so
     * any other value type stored here would throw ClassCastException there.
     */
    public static final HashMap NOTE_EXCEPTIONS = new HashMap();

    static {
        // Each row is {program, threshold}. A program missing from this table has no threshold,
        // and isNoteAllowed then returns false for it unless NOTE_EXCEPTIONS lists the note.
        int[][] limits = {
                {20, 98}, {23, 97}, {27, 97}, {29, 85}, {32, 86},
                {34, 85}, {35, 85}, {36, 85}, {37, 85}, {38, 85},
                {40, 97}, {41, 102}, {42, 97}, {44, 58}, {45, 101},
                {46, 97}, {49, 99}, {50, 103}, {53, 99}, {54, 98},
                {56, 97}, {58, 97}, {59, 73}, {60, 97}, {61, 97},
                {62, 97}, {65, 97}, {66, 85}, {68, 73}, {69, 97},
                {70, 86}, {71, 85}, {75, 98}, {111, 102}
        };
        for (int i = 0; i < limits.length; i++) {
            // put replaces on a repeated key, so a program listed twice would keep only its last
            // threshold.
            NOTE_LIMITS.put(limits[i][0], limits[i][1]);
        }
        // Programs 41 and 111 also have thresholds of 102 above, so note 94 counts for them
        // although it lies below 102.
        NOTE_EXCEPTIONS.put(41, new int[]{94});
        NOTE_EXCEPTIONS.put(111, new int[]{94});
    }

    /* ── Guitar tuning ── */

    public static int findGuitarTuning(String key) {
        // A missing key means standard tuning (index 0). Matching ignores case, and an unknown key
        // returns -1, which getTuningPitches clamps back to 0 with Math.max.
        if (key == null) return 0;
        for (int i = 0; i < GUITAR_TUNING_KEYS.length; i++) {
            if (GUITAR_TUNING_KEYS[i].equalsIgnoreCase(key)) return i;
        }
        return -1;
    }

    /**
     * Same search as findGuitarTuning, but over the key list chosen by getTuningKeys, so the index
     * refers to that instrument's own table; null gives 0 and a non-matching key gives -1.
     */
    public static int findTuningIndex(Instrument inst, String key) {
        if (key == null) return 0;
        String[] tunings = getTuningKeys(inst);
        for (int i = 0; i < tunings.length; i++) {
            if (tunings[i].equalsIgnoreCase(key)) return i;
        }
        return -1;
    }

    /**
     * Only GUITAR, STEEL_GUITAR and ELECTRIC_GUITAR (via isGuitar) get the eight guitar tunings;
     * UKULELE gets its four, and bass guitars, banjo and all others fall through to the single
     * "standard" key.
     */
    public static String[] getTuningKeys(Instrument inst) {
        if (isGuitar(inst)) return GUITAR_TUNING_KEYS;
        if (inst == UKULELE) return UKULELE_TUNING_KEYS;
        return DEFAULT_TUNING_KEYS;
    }

    /**
     * Identity checks against a fixed set; any instrument not named here, DRUM included, yields
     * false.
     */
    public static boolean isSustainable(Instrument inst) {
        return inst == PIANO || inst == ELECTRIC_PIANO || inst == HARP
                || inst == HARPSICHORD || inst == CLAVINET
                || inst == CELESTA || inst == ACCORDION
                || inst == MARIMBA || inst == STRINGS
                || inst == ORGAN || inst == CHURCH_ORGAN
                || inst == HARMONIUM || inst == BANDONEON
                || inst == SYNTH_STRINGS || inst == BRASS_SECTION
                || inst == SYNTH_BRASS || inst == SYNTH_PAD;
    }

    /**
     * Maps a program number to the nearest catalog instrument. The numbers here run one below
     * DEFAULT_PROGRAMS: 40 gives VIOLIN, whose default is 41, and 24 gives GUITAR, whose default
     * is 25. The checks are not in numeric order, but no two of them match the same number, so
     * their order does not affect the result.
     */
    public static Instrument instrumentForProgram(int program) {
        // Catches 0 to 3 and also every negative number.
        if (program < 4) return Instrument.PIANO;
        if (program < 6) return Instrument.ELECTRIC_PIANO;
        if (program == 6) return Instrument.HARPSICHORD;
        if (program == 7) return Instrument.CLAVINET;
        if (program == 8) return Instrument.CELESTA;
        if (program == 9) return Instrument.GLOCKENSPIEL;
        if (program == 10) return Instrument.MUSIC_BOX;
        if (program >= 16 && program <= 18) return Instrument.ORGAN;
        if (program == 19) return Instrument.CHURCH_ORGAN;
        if (program == 20) return Instrument.HARMONIUM;
        if (program == 23) return Instrument.BANDONEON;
        if (program == 14) return Instrument.TUBULAR_BELLS;
        if (program == 15) return Instrument.DULCIMER;
        if (program == 21) return Instrument.ACCORDION;
        if (program == 22) return Instrument.HARMONICA;
        if (program == 24) return Instrument.GUITAR;
        if (program == 25) return Instrument.STEEL_GUITAR;
        if (program >= 26 && program < 32) return Instrument.ELECTRIC_GUITAR;
        if (program == 32) return Instrument.GUITAR_BASS;
        if (program >= 33 && program < 38) return Instrument.ELECTRIC_GUITAR_BASS;
        if (program == 38 || program == 39) return Instrument.SYNTH_BASS;
        if (program == 40) return Instrument.VIOLIN;
        if (program == 41) return Instrument.VIOLA;
        if (program == 42) return Instrument.CELLO;
        // Four different programs collapse to STRINGS, so going back through getDefaultProgram
        // yields its single default, 49, not the number passed in.
        if (program == 48 || program == 49 || program == 44 || program == 45) return Instrument.STRINGS;
        if (program == 50 || program == 51) return Instrument.SYNTH_STRINGS;
        if (program == 61) return Instrument.BRASS_SECTION;
        if (program == 62 || program == 63) return Instrument.SYNTH_BRASS;
        if (program == 77) return Instrument.SHAKUHACHI;
        if (program == 78) return Instrument.TIN_WHISTLE;
        if (program >= 80 && program <= 87) return Instrument.SYNTH_LEAD;
        if (program >= 88 && program <= 103) return Instrument.SYNTH_PAD;
        if (program == 106) return Instrument.SHAMISEN;
        if (program == 108) return Instrument.KALIMBA;
        if (program == 111) return Instrument.SHEHNAI;
        if (program == 114) return Instrument.STEEL_DRUMS;
        if (program == 43) return Instrument.CONTRA_BASS;
        if (program == 47) return Instrument.TIMPANI;
        if (program == 73) return Instrument.FLUTE;
        if (program == 75 || program == 76) return Instrument.PAN_FLUTE;
        if (program == 68) return Instrument.OBOE;
        if (program == 70) return Instrument.BASSOON;
        if (program == 57) return Instrument.TROMBONE;
        if (program == 58) return Instrument.TUBA;
        if (program == 64) return Instrument.SOPRANO_SAX;
        if (program == 65) return Instrument.ALTO_SAX;
        if (program == 66) return Instrument.TENOR_SAX;
        if (program == 67) return Instrument.BARITONE_SAX;
        if (program == 56 || program == 59) return Instrument.TRUMPET;
        if (program == 71) return Instrument.CLARINET;
        if (program == 60) return Instrument.FRENCH_HORN;
        if (program == 69) return Instrument.ENGLISH_HORN;
        if (program == 72) return Instrument.PICCOLO;
        if (program == 74) return Instrument.RECORDER;
        if (program == 46) return Instrument.HARP;
        if (program == 11) return Instrument.VIBRAPHONE;
        if (program == 12) return Instrument.MARIMBA;
        if (program == 79) return Instrument.OCARINA;
        if (program == 13) return Instrument.XYLOPHONE;
        if (program >= 52 && program <= 54) return Instrument.VOICE;
        if (program == 104) return Instrument.SITAR;
        if (program == 105) return Instrument.BANJO;
        if (program == 107) return Instrument.KOTO;
        if (program == 109) return Instrument.BAG_PILE;
        if (program == 110) return Instrument.FIDDLE;
        // Numbers matched by no branch, such as 55, 112 or anything above 114, give
        // UNDEFINED_INSTRUMENT; since it is not in ALL_INSTRUMENTS, the index-based lookups then
        // read the PIANO row through findInstrumentIndex.
        return UNDEFINED_INSTRUMENT;
    }

    /**
     * True for isGuitarFamily ordinals except the two bass guitars, so at most six of that
     * family's eight ordinals qualify.
     */
    public static boolean isPlainGuitar(Instrument inst) {
        return isGuitarFamily(inst) && inst != GUITAR_BASS && inst != ELECTRIC_GUITAR_BASS;
    }

    /**
     * Chooses the clef from hard-coded ordinal lists: 12 gives C, 64 gives NEUTRAL, the long list
     * gives G, and every ordinal not listed, such as 0, 9, 10 or 13, falls to F. Because the cases
     * are ordinals, reordering or inserting Instrument constants changes each answer, and inst
     * must be non-null since ordinal() is called on it.
     */
    public static Mood getClef(Instrument inst) {
        // Cases are Instrument ordinals.
        switch (inst.ordinal()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 15:
            case 16:
            case 17:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 48:
            case 49:
            case 55:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
                return Mood.G;
            case 12:
                return Mood.C;
            case 64:
                return Mood.NEUTRAL;
            default:
                return Mood.F;
        }
    }

    /**
     * An instrument missing from ALL_INSTRUMENTS resolves to index 0, so it gets the piano
     * abbreviation "Pno." rather than an error.
     */
    public static String getAbbreviation(Instrument inst) {
        int index = findInstrumentIndex(inst);
        return ABBREVIATED_NAMES[index];
    }

    /**
     * Linear search on each instrument's midiProgram field in ALL_INSTRUMENTS order, so if two
     * instruments shared a code the earlier one would win; a code with no match returns PIANO.
     */
    public static Instrument fromCode(int code) {
        for (int i = 0; i < ALL_INSTRUMENTS.length; i++) {
            if (code == ALL_INSTRUMENTS[i].midiProgram) {
                return ALL_INSTRUMENTS[i];
            }
        }
        return PIANO;
    }

    /**
     * Identity search over ALL_INSTRUMENTS; an instrument not in the array, or null, returns 0,
     * which each index-based caller then reads as the PIANO row of its table.
     */
    public static int findInstrumentIndex(Instrument inst) {
        for (int i = 0; i < ALL_INSTRUMENTS.length; i++) {
            if (inst == ALL_INSTRUMENTS[i]) {
                return i;
            }
        }
        return 0;
    }

    /** True for the drum kit, whose notes sit on the staff by DrumMap rather than by pitch. */
    public static boolean isSpecialInstrument(Instrument inst) {
        return inst == Instrument.DRUM;
    }

    /** True for instruments written on a pair of staves (G and F clef), like the piano. */
    public static boolean isKeyboard(Instrument inst) {
        // Decided by display text alone: HARP's "Harp (G-F clef)" gives true and DRUM's "Drumset"
        // gives false, so renaming an entry in FULL_INSTRUMENT_NAMES changes this result.
        return FULL_INSTRUMENT_NAMES[findInstrumentIndex(inst)].endsWith("(G-F clef)");
    }

    /**
     * PIANO and PIANO_G_CLEF both return "Piano", since index 0 and index 61 hold the same short
     * name.
     */
    public static String getShortName(Instrument inst) {
        int index = findInstrumentIndex(inst);
        return SHORT_INSTRUMENT_NAMES[index];
    }

    /**
     * Returns the 1-based program stored in DEFAULT_PROGRAMS, e.g. 1 for PIANO and 128 for DRUM.
     */
    public static int getDefaultProgram(Instrument inst) {
        int index = findInstrumentIndex(inst);
        return DEFAULT_PROGRAMS[index];
    }

    /**
     * Returns a shift in semitones, always a whole number of octaves (24, 12, -12 or 0), chosen by
     * ordinal; like getClef, its answers move if the enum order changes.
     */
    public static int getOctaveShift(Instrument inst) {
        // Cases are Instrument ordinals.
        switch (inst.ordinal()) {
            case 3:
                return 24;

            case 37:
            case 38:
            case 41:
            case 52:
            case 75:
                return 12;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 14:
            case 45:
            case 48:
            case 70:
                return -12;

            default:
                return 0;
        }
    }

    /**
     * Per-program gain adjustments, 0 for every program not listed; the largest cut is -14 for
     * program 17 and the largest boost 4 for program 112.
     */
    public static float getVolumeOffset(int program) {
        if (program == 112) return 4f;
        if (program == 24) return -2f;
        if (program == 17) return -14f;
        if (program == 4) return -4f;
        if (program == 95 || program == 101) return 3f;
        if (program == 115) return -1f;
        if (program == 85) return -2f;
        if (program == 40) return -4f;
        if (program == 52) return -5f;
        return 0f;
    }

    /**
     * Keeps a stored program only if it is nonzero and one of the instrument's variants; otherwise
     * DRUM gets 33, the number getKitName calls "Jazz Kit", instead of its DEFAULT_PROGRAMS entry
     * of 128, and every other instrument gets getDefaultProgram. A stored 0 always falls through,
     * since the nonzero test runs before isProgramVariant, which would accept 0.
     */
    public static int resolveProgram(int storedProgram, Instrument inst) {
        if (storedProgram != 0 && isProgramVariant(storedProgram, inst)) {
            return storedProgram;
        }
        if (inst == Instrument.DRUM) {
            return 33;
        }
        return getDefaultProgram(inst);
    }

    /**
     * Steps to the next variant by adding one and returns 0, meaning the default, once the step
     * leaves the list. With variants {28, 27, 29, 30, 31}: 28 gives 29, 30 gives 31, 31 gives 32,
     * which is absent, so 0, and 27 gives 28, which equals the first entry, so also 0.
     */
    public static int nextProgram(int currentProgram, Instrument inst) {
        List<Integer> variants = getVariantPrograms(inst);
        int next = currentProgram + 1;
        // A drum program of 0 would otherwise step to 1, which getKitName names "Standard Kit",
        // and could be returned whenever the variant list contains 1 after its first entry; this
        // keeps 0 at 0 for drums.
        if (inst == Instrument.DRUM && next == 1) {
            return 0;
        }
        // A single-variant instrument always cycles to 0, because its one program is also
        // variants.get(0).
        if (variants.size() <= 1 || next == variants.get(0) || !variants.contains(next)) {
            return 0;
        }
        return next;
    }

    /**
     * Index 0 of GM_PROGRAM_NAMES is an empty placeholder, so 1-based program numbers index it
     * directly; 0, negatives and values above 128 return "".
     */
    public static String getProgramName(int prog) {
        if (prog >= 1 && prog <= 128) {
            return GM_PROGRAM_NAMES[prog];
        }
        return "";
    }

    /**
     * For DRUM the program picks one of eight fixed kit names (1, 9, 17, 25, 26, 33, 41, 49, the
     * same numbers as ordinal 64's list in getVariantPrograms); any other drum program gives "".
     * Other instruments get the General MIDI name, e.g. 41 gives "Violin".
     */
    public static String getKitName(int program, Instrument inst) {
        if (inst == Instrument.DRUM) {
            switch (program) {
                case 1:
                    return "Standard Kit";
                case 9:
                    return "Room Kit";
                case 17:
                    return "Power Kit";
                case 25:
                    return "Electronic Kit";
                case 26:
                    return "Analog Kit";
                case 33:
                    return "Jazz Kit";
                case 41:
                    return "Brush Kit";
                case 49:
                    return "Orchestra Kit";
                default:
                    return "";
            }
        }
        return getProgramName(program);
    }

    /**
     * Lists the programs an instrument can cycle through, keyed by ordinal; the first entry is the
     * one nextProgram never steps into. Instruments without a case get a one-element list holding
     * their default program. Arrays.asList returns a fixed-size list, so callers cannot add to it.
     */
    public static List<Integer> getVariantPrograms(Instrument inst) {
        // Cases are Instrument ordinals.
        switch (inst.ordinal()) {
            case 1:
            case 63:
                return Arrays.asList(1, 2, 3, 4);
            case 2:
                return Arrays.asList(5, 6);
            case 8:
                return Arrays.asList(28, 27, 29, 30, 31);
            case 10:
                return Arrays.asList(34, 35, 36, 37, 38);
            case 16:
                return Arrays.asList(76, 77);
            case 57:
                return Arrays.asList(49, 50, 45, 46);
            case 66:
                return Arrays.asList(17, 18, 19);
            case 73:
                return Arrays.asList(63, 64);
            case 64:
                // Kit numbers in the order offered; 33 comes first, the same number resolveProgram
                // falls back to for DRUM.
                return Arrays.asList(33, 1, 9, 17, 25, 26, 41, 49);
            case 70:
                return Arrays.asList(39, 40);
            case 71:
                return Arrays.asList(51, 52);
            case 76:
                return Arrays.asList(81, 82, 83, 84, 85, 86, 87, 88);
            case 77:
                return Arrays.asList(89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104);
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                return Arrays.asList(57, 60);
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                return Arrays.asList(53, 54, 55);
            default:
                // singletonList is immutable and holds only the DEFAULT_PROGRAMS entry, which is
                // the PIANO value for instruments absent from ALL_INSTRUMENTS.
                return Collections.singletonList(getDefaultProgram(inst));
        }
    }

    /**
     * Small signed offsets per ordinal group. getTuningOffsetB uses exactly the same groups with
     * other values (1, -1, -5, -8, -12, 2, -4 here against 2, -2, -9, -14, -21, 3, -7 there), so a
     * group added to one switch has no entry in the other until it is added there too.
     */
    public static int getTuningOffsetA(Instrument inst) {
        // Cases are Instrument ordinals.
        switch (inst.ordinal()) {
            case 60:
                return 1;
            case 22:
            case 26:
            case 28:
            case 30:
            case 31:
                return -1;
            case 23:
            case 33:
                return -5;
            case 24:
            case 34:
                return -8;
            case 25:
                return -12;
            case 29:
            case 32:
                return 2;
            case 35:
            case 36:
                return -4;
            default:
                return 0;
        }
    }

    /**
     * Companion to getTuningOffsetA with the same ordinal groups; each value here has the same
     * sign as its counterpart there and a larger magnitude, e.g. ordinal 25 gives -12 there and
     * -21 here.
     */
    public static int getTuningOffsetB(Instrument inst) {
        // Cases are Instrument ordinals.
        switch (inst.ordinal()) {
            case 60:
                return 2;
            case 22:
            case 26:
            case 28:
            case 30:
            case 31:
                return -2;
            case 23:
            case 33:
                return -9;
            case 24:
            case 34:
                return -14;
            case 25:
                return -21;
            case 29:
            case 32:
                return 3;
            case 35:
            case 36:
                return -7;
            default:
                return 0;
        }
    }

    /**
     * Identity checks only; HARP and TIMPANI, though in ORCHESTRA_GROUP, are not bowed here.
     */
    public static boolean isBowed(Instrument inst) {
        return inst == VIOLIN || inst == VIOLA || inst == CELLO || inst == CONTRA_BASS || inst == STRINGS || inst == FIDDLE;
    }

    /**
     * The same eight ordinals that getStringCount and getTuningPitches give strings to, so this
     * returns true exactly when getStringCount is nonzero.
     */
    public static boolean isGuitarFamily(Instrument inst) {
        // Cases are Instrument ordinals.
        switch (inst.ordinal()) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 48:
            case 61:
            case 62:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true when the note is at or above the program's NOTE_LIMITS threshold or equals one
     * of its NOTE_EXCEPTIONS; a program with neither entry always gives false. For program 41
     * (threshold 102, exception 94): 103 gives true, 94 gives true, 93 gives false.
     */
    public static boolean isNoteAllowed(int note, int program) {
        Integer limit = (Integer) NOTE_LIMITS.get(program);
        // A null limit means the program has no threshold, leaving only the exception list able to
        // return true.
        if (limit != null && note >= limit) return true;
        int[] exception = (int[]) NOTE_EXCEPTIONS.get(program);
        if (exception != null) {
            for (int ex : exception) {
                if (ex == note) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Narrower than isGuitarFamily: only the three instruments that getTuningKeys gives the guitar
     * tuning list.
     */
    public static boolean isGuitar(Instrument inst) {
        return inst == GUITAR || inst == STEEL_GUITAR || inst == ELECTRIC_GUITAR;
    }

    /**
     * Accepts 0 for every instrument as the default program, though 0 appears in no variant list.
     */
    public static boolean isProgramVariant(int program, Instrument inst) {
        return program == 0 || getVariantPrograms(inst).contains(program);
    }

    /**
     * Scans BRASS_GROUP, REED_GROUP and WOODWIND_GROUP in turn; instruments in only ETHNIC_GROUP
     * or SYNTH_GROUP, such as SHEHNAI or SYNTH_BRASS, are not counted.
     */
    public static boolean isWindInstrument(Instrument inst) {
        for (int i = 0; i < InstrumentTables.BRASS_GROUP.length; i++) {
            if (InstrumentTables.BRASS_GROUP[i] == inst) {
                return true;
            }
        }
        for (int i = 0; i < InstrumentTables.REED_GROUP.length; i++) {
            if (InstrumentTables.REED_GROUP[i] == inst) {
                return true;
            }
        }
        for (int i = 0; i < InstrumentTables.WOODWIND_GROUP.length; i++) {
            if (InstrumentTables.WOODWIND_GROUP[i] == inst) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the note by octaves while isNoteAllowed holds for it, at most four times, and keeps
     * the shifted note only if isNoteAllowed is false there; otherwise it returns the input.
     * Program 44 (threshold 58): 70 goes to 58, then 46, which is below, so 46. Note 110 drops
     * four times to 62, still at or above 58, so 110 comes back unchanged. For a program with no
     * entries the loop never runs.
     */
    public static int transposeToRange(int notePitch, int program) {
        int note = notePitch;
        int attempts = 0;
        // The note >= 12 guard keeps the lowered note from going below 0.
        while (attempts < 4 && note >= 12 && isNoteAllowed(note, program)) {
            note -= 12;
            attempts++;
        }
        return isNoteAllowed(note, program) ? notePitch : note;
    }

    /**
     * Each count equals the length of the pitch array getTuningPitches returns for the same
     * ordinal: 6 for ordinals 6 to 8, 5 for 48, 4 for 9, 10, 61 and 62, and 0 where no tuning
     * exists.
     */
    public static int getStringCount(Instrument inst) {
        // Cases are Instrument ordinals.
        switch (inst.ordinal()) {
            case 6:
            case 7:
            case 8:
                return 6;
            case 48:
                return 5;
            case 9:
            case 10:
            case 61:
            case 62:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Guitar ordinals read the key as a guitar tuning and ordinal 61 as a ukulele tuning, while
     * the other stringed cases ignore it. Returns null wherever getStringCount is 0, so callers
     * must check. The rows returned are the static table arrays themselves, so writing into one
     * changes it for every later caller.
     */
    public static int[] getTuningPitches(Instrument inst, String tuningKey) {
        // Cases are Instrument ordinals.
        switch (inst.ordinal()) {
            case 6:
            case 7:
            case 8:
                // Math.max turns findGuitarTuning's -1 for an unknown key into 0, standard tuning;
                // null already yields 0.
                int gi = Math.max(0, findGuitarTuning(tuningKey));
                return GUITAR_TUNING_PITCHES[gi];
            case 61:
                // Passes UKULELE explicitly so findTuningIndex searches UKULELE_TUNING_KEYS
                // whatever instrument this ordinal belongs to; -1 is clamped to 0 as above.
                int ui = Math.max(0, findTuningIndex(UKULELE, tuningKey));
                return UKULELE_TUNING_PITCHES[ui];
            case 9:
            case 10:
                return BASS_TUNING_PITCHES;
            case 62:
                return STRING_TUNING_PITCHES;
            case 48:
                return BANJO_TUNING_PITCHES;
            default:
                return null;
        }
    }

}
