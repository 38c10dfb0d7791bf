/*
 * Maps each Instrument to its display names, abbreviation, clef, MIDI program and transposition,
 * and maps names, IDs and MIDI programs back to an Instrument. The master table INSTRUMENTS fixes
 * an index. INSTRUMENT_NAMES, INSTRUMENT_NAMES_WITH_CLEFS, INSTRUMENT_ABBREVIATED_NAMES and
 * INSTRUMENT_MIDI_PROGRAMS are read at that same index, so getInstrumentIndex is the shared first
 * step of each per-instrument getter. Eleven family groups, each with parallel instrument, name
 * and name-with-clef arrays, list the instruments by family. Clef, transposition and playback
 * answers come from switch statements, some keyed on enum ordinals, so reordering the Instrument
 * enum changes their results.
 */
package com.sc.scorecreator.model.music;

import java.io.Serializable;

/**
 * Implements Serializable but holds only static members, and static fields are not part of a
 * serialized instance, so every table is reached statically.
 */
public class MusicInstruments implements Serializable {

	/**
	 * Master order of the 60 supported instruments. Its index is the key into the four flat arrays
	 * further down, each of which must keep exactly this order and length. UNDEFINED_INSTRUMENT is
	 * not listed, so searches of this array fall back to index 0 for it.
	 */
	public static Instrument[] INSTRUMENTS = new Instrument[] {
		Instrument.PIANO, Instrument.ELECTRIC_PIANO, Instrument.GLOCKENSPIEL, Instrument.TUBULAR_BELLS, Instrument.DULCIMER,
		Instrument.GUITAR, Instrument.STEEL_GUITAR, Instrument.ELECTRIC_GUITAR, Instrument.GUITAR_BASS, Instrument.ELECTRIC_GUITAR_BASS,
		Instrument.VIOLIN, Instrument.VIOLA, Instrument.CELLO, Instrument.CONTRA_BASS, Instrument.FLUTE,
		Instrument.PAN_FLUTE, Instrument.OBOE, Instrument.BASSOON, Instrument.TROMBONE, Instrument.TUBA,
		Instrument.EUPHONIUM, Instrument.SOPRANO_SAX, Instrument.ALTO_SAX, Instrument.TENOR_SAX, Instrument.BARITONE_SAX,
		Instrument.TRUMPET, Instrument.C_TRUMPET, Instrument.BB_CORNET, Instrument.EB_CORNET, Instrument.FLUGEL_HORN,
		Instrument.CLARINET, Instrument.EB_CLARINET, Instrument.ALTO_CLARINET, Instrument.BASS_CLARINET, Instrument.FRENCH_HORN,
		Instrument.ENGLISH_HORN, Instrument.PICCOLO, Instrument.HARP, Instrument.VIBRAPHONE, Instrument.XYLOPHONE,
		Instrument.VOICE, Instrument.SOPRANO, Instrument.ALTO, Instrument.TENOR, Instrument.BASS,
		Instrument.SITAR, Instrument.BANJO, Instrument.KOTO, Instrument.HARPSICHORD, Instrument.CLAVINET,
		Instrument.CELESTA, Instrument.MARIMBA, Instrument.ACCORDION, Instrument.TIMPANI, Instrument.OCARINA,
		Instrument.BAG_PILE, Instrument.FIDDLE, Instrument.UKULELE, Instrument.MANDOLIN, Instrument.DRUM
	};    
    
    /**
     * Must equal the length of INSTRUMENT_GROUP_NAMES and the number of numbered group array
     * families below.
     */
    public static final int NUM_OF_INSTRUMENT_GROUPS = 11;
    
    // INSTRUMENT GROUPS
    public static String[] INSTRUMENT_GROUP_NAMES = new String[]{"Strings", "Guitar", "Piano", "Chromatic Percussion", "Organ", "Voice", "Brass",
            "Reed", "Pipe", "Ethnic", "Percussion"};
    
    // Instruments are mapped to these arrays. So violin is instrument 0 so its index in this is 0 and it
    // maps to INSTRUMENTS index 10 (see above)
    
    // THE INSTRUMENTS ARRAYS FOR EACH GROUP
    public static Instrument[] INSTRUMENT_GROUP_1_INSTRUMENTS = new Instrument[] { Instrument.VIOLIN, Instrument.VIOLA, Instrument.CELLO,
    	    Instrument.CONTRA_BASS, Instrument.TIMPANI, Instrument.HARP };
    /**
     * Each group's instrument array shares its order with the same-numbered name arrays. For
     * example, index 3 here is GUITAR_BASS, which is "Bass Guitar" in INSTRUMENT_GROUP_2 and "Bass
     * Guitar (F clef)" in INSTRUMENT_GROUP_2_WITH_CLEFS.
     */
    public static Instrument[] INSTRUMENT_GROUP_2_INSTRUMENTS = new Instrument[] { Instrument.GUITAR, Instrument.STEEL_GUITAR,
    	    Instrument.ELECTRIC_GUITAR, Instrument.GUITAR_BASS, Instrument.ELECTRIC_GUITAR_BASS, Instrument.UKULELE, Instrument.MANDOLIN };
    public static Instrument[] INSTRUMENT_GROUP_3_INSTRUMENTS = new Instrument[] { Instrument.PIANO, Instrument.HARPSICHORD, Instrument.CLAVINET };
    public static Instrument[] INSTRUMENT_GROUP_4_INSTRUMENTS = new Instrument[] { Instrument.CELESTA, Instrument.GLOCKENSPIEL,
    	    Instrument.VIBRAPHONE, Instrument.MARIMBA, Instrument.XYLOPHONE, Instrument.TUBULAR_BELLS, Instrument.DULCIMER };
    /**
     * ACCORDION is the only member of group 5, which INSTRUMENT_GROUP_NAMES lists as "Organ".
     */
    public static Instrument[] INSTRUMENT_GROUP_5_INSTRUMENTS = new Instrument[] { Instrument.ACCORDION };
    public static Instrument[] INSTRUMENT_GROUP_6_INSTRUMENTS = new Instrument[] { Instrument.VOICE, Instrument.SOPRANO, Instrument.ALTO,
    	    Instrument.TENOR, Instrument.BASS };
    public static Instrument[] INSTRUMENT_GROUP_7_INSTRUMENTS = new Instrument[] { Instrument.TRUMPET, Instrument.C_TRUMPET, Instrument.BB_CORNET,
    	    Instrument.EB_CORNET, Instrument.FLUGEL_HORN, Instrument.TROMBONE, Instrument.TUBA, Instrument.EUPHONIUM, Instrument.FRENCH_HORN };
    public static Instrument[] INSTRUMENT_GROUP_8_INSTRUMENTS = new Instrument[] { Instrument.SOPRANO_SAX, Instrument.ALTO_SAX, Instrument.TENOR_SAX,
    	    Instrument.BARITONE_SAX, Instrument.OBOE, Instrument.ENGLISH_HORN, Instrument.BASSOON, Instrument.CLARINET, Instrument.EB_CLARINET,
    	    Instrument.ALTO_CLARINET, Instrument.BASS_CLARINET };
    public static Instrument[] INSTRUMENT_GROUP_9_INSTRUMENTS = new Instrument[] { Instrument.PICCOLO, Instrument.FLUTE, Instrument.PAN_FLUTE,
    	    Instrument.OCARINA };
    public static Instrument[] INSTRUMENT_GROUP_10_INSTRUMENTS = new Instrument[] { Instrument.SITAR, Instrument.BANJO, Instrument.KOTO,
    	    Instrument.BAG_PILE, Instrument.FIDDLE };
    /**
     * DRUM is the only member of group 11, and its display name is "Drumset" in both group name
     * arrays.
     */
    public static Instrument[] INSTRUMENT_GROUP_11_INSTRUMENTS = new Instrument[] { Instrument.DRUM };
    
    // GROUPS NO CLEFS
    public static String[] INSTRUMENT_GROUP_1 = new String[]{"Violin", "Viola", "Cello", "Contrabass", "Timpani", "Harp"};
    /**
     * Short labels without clefs, in the same order as INSTRUMENT_GROUP_2_INSTRUMENTS, so "E.
     * Guitar" sits at the index of ELECTRIC_GUITAR.
     */
    public static String[] INSTRUMENT_GROUP_2 = new String[]{"Guitar", "Guitar (steel)", "E. Guitar", "Bass Guitar", "E. Bass Guitar", "Ukulele",
            "Mandolin"};
    public static String[] INSTRUMENT_GROUP_3 = new String[]{"Piano", "Harpsichord", "Clavinet"};
    public static String[] INSTRUMENT_GROUP_4 = new String[]{"Celesta", "Glockenspiel", "Vibraphone", "Marimba", "Xylophone", "Tubular Bells",
            "Dulcimer"};
    public static String[] INSTRUMENT_GROUP_5 = new String[]{"Accordion"};
    public static String[] INSTRUMENT_GROUP_6 = new String[]{"Voice", "Soprano", "Alto", "Tenor", "Bass"};
    public static String[] INSTRUMENT_GROUP_7 = new String[]{"Bb Trumpet", "C Trumpet", "Bb Cornet", "Eb Cornet", "Flugelhorn", "Trombone", "Tuba",
            "Euphonium", "French Horn"};
    public static String[] INSTRUMENT_GROUP_8 = new String[]{"Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax", "Oboe", "English Horn",
            "Bassoon", "Bb Clarinet", "Eb Clarinet", "Alto Clarinet", "Bass Clarinet"};
    public static String[] INSTRUMENT_GROUP_9 = new String[]{"Piccolo", "Flute", "Pan Flute", "Ocarina"};
    public static String[] INSTRUMENT_GROUP_10 = new String[]{"Sitar", "Banjo", "Koto", "Bag Pile", "Fiddle"};
    public static String[] INSTRUMENT_GROUP_11 = new String[]{"Drumset"};

    // GROUPS INCLUDING CLEFS NEXT TO THEM
    public static String[] INSTRUMENT_GROUP_1_WITH_CLEFS = new String[]{"Violin (G clef)", "Viola (C clef)", "Cello (F clef)", "Contrabass (F clef)",
            "Timpani (F clef)", "Harp (G-F clef)"};
    /**
     * The clef-labelled group arrays spell names out ("Electric Guitar") where the plain group
     * arrays abbreviate them, but both keep the same index per instrument.
     */
    public static String[] INSTRUMENT_GROUP_2_WITH_CLEFS = new String[]{"Guitar (G clef)", "Guitar (steel) (G clef)", "Electric Guitar (G clef)",
            "Bass Guitar (F clef)", "Electric Bass Guitar (F clef)", "Ukulele (G clef)", "Mandolin (G clef)"};
    public static String[] INSTRUMENT_GROUP_3_WITH_CLEFS = new String[]{"Piano (G-F clef)", "Harpsichord (G-F clef)", "Clavinet (G-F clef)"};
    public static String[] INSTRUMENT_GROUP_4_WITH_CLEFS = new String[]{"Celesta (G-F clef)", "Glockenspiel (G clef)", "Vibraphone (G clef)",
            "Marimba (G-F clef)", "Xylophone (G clef)", "Tubular Bells (G clef)", "Dulcimer (G clef)"};
    public static String[] INSTRUMENT_GROUP_5_WITH_CLEFS = new String[]{"Accordion (G-F clef)"};
    /**
     * In group 6 only Bass carries the F clef label, which agrees with
     * getClefForSingleClefInstrument, where BASS falls to the default F.
     */
    public static String[] INSTRUMENT_GROUP_6_WITH_CLEFS = new String[]{"Voice (G clef)", "Soprano (G clef)", "Alto (G clef)", "Tenor (G clef)",
            "Bass (F clef)"};
    public static String[] INSTRUMENT_GROUP_7_WITH_CLEFS = new String[]{"Bb Trumpet (G clef)", "C Trumpet (G clef)", "Bb Cornet (G clef)",
            "Eb Cornet (G clef)", "Flugelhorn (G clef)", "Trombone (F clef)", "Tuba (F clef)", "Euphonium (F clef)", "French Horn (G clef)"};
    public static String[] INSTRUMENT_GROUP_8_WITH_CLEFS = new String[]{"Soprano Sax (G clef)", "Alto Sax (G clef)", "Tenor Sax (G clef)",
            "Baritone Sax (G clef)", "Oboe (G clef)", "English Horn (G clef)", "Bassoon (F clef)", "Bb Clarinet (G clef)",
            "Eb Clarinet (G clef)", "Alto Clarinet (G clef)", "Bass Clarinet (G clef)"};
    public static String[] INSTRUMENT_GROUP_9_WITH_CLEFS = new String[]{"Piccolo (G clef)", "Flute (G clef)", "Pan Flute (G clef)", "Ocarina (G clef)"};
    public static String[] INSTRUMENT_GROUP_10_WITH_CLEFS = new String[]{"Sitar (G clef)", "Banjo (G clef)", "Koto (G clef)", "Bag Pile (G clef)",
            "Fiddle (G clef)"};
    public static String[] INSTRUMENT_GROUP_11_WITH_CLEFS = new String[]{"Drumset"};

    // MIDI INSTRUMENTs
    public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_1 = new int[]{41, 42, 43, 44};
    /**
     * These per-group program values are not read by getMidiProgramIndex, which reads the flat
     * INSTRUMENT_MIDI_PROGRAMS instead.
     */
    public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_2 = new int[]{25, 33, 25, 25};
    public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_3 = new int[]{1, 7, 8};
    public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_4 = new int[]{9, 10, 12, 13, 14, 15, 16};
    public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_5 = new int[]{22};
    /**
     * Repeated values make several instruments of one group share a program; all five voice
     * entries here use 53.
     */
    public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_6 = new int[]{53, 53, 53, 53, 53};
    public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_7 = new int[]{57, 57, 57, 57, 57, 58, 59, 59, 61};
    public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_8 = new int[]{65, 66, 67, 68, 69, 70, 71, 72, 72, 72, 72};
    public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_9 = new int[]{73, 74, 76, 80};
    public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_10 = new int[]{105, 106, 108, 110, 111};
    /**
     * Group 11's single value, 128, equals the DRUM entry of INSTRUMENT_MIDI_PROGRAMS.
     */
    public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_11 = new int[]{128};

    /**
     * Clef-labelled names aligned with INSTRUMENTS and read by getInstrumentNameWithClefs. Viola
     * appears here as "(alto clef)" but as "(C clef)" in INSTRUMENT_GROUP_1_WITH_CLEFS, so the two
     * arrays cannot be matched against each other by string.
     */
    static String[] INSTRUMENT_NAMES_WITH_CLEFS = new String[]{"Piano (G-F clef)", "Electric Piano (G-F clef)", "Glockenspiel (G clef)",
            "Tubular Bells (G clef)", "Dulcimer (G clef)", "Guitar (G clef)", "Guitar (steel) (G clef)", "Electric Guitar (G clef)",
            "Bass Guitar (F clef)", "Electric Bass Guitar (F clef)", "Violin (G clef)", "Viola (alto clef)", "Cello (F clef)",
            "Contrabass (F clef)", "Flute (G clef)", "Pan Flute (G clef)", "Oboe (G clef)", "Bassoon (F clef)", "Trombone (F clef)",
            "Tuba (F clef)", "Euphonium (F clef)", "Soprano Sax (G clef)", "Alto Sax (G clef)", "Tenor Sax (G clef)",
            "Baritone Sax (G clef)", "Bb Trumpet (G clef)", "C Trumpet (G clef)", "Bb Cornet (G clef)", "Eb Cornet (G clef)",
            "Flugelhorn (G clef)", "Bb Clarinet (G clef)", "Eb Clarinet (G clef)", "Alto Clarinet (G clef)", "Bass Clarinet (G clef)",
            "French Horn (G clef)", "English Horn (G clef)", "Piccolo (G clef)", "Harp (G-F clef)", "Vibraphone (G clef)",
            "Xylophone (G clef)", "Voice (G clef)", "Soprano (G clef)", "Alto (G clef)", "Tenor (G clef)", "Bass (F clef)",
            "Sitar (G clef)", "Banjo (G clef)", "Koto (G clef)", "Harpsichord (G-F clef)", "Clavinet (G-F clef)", "Celesta (G-F clef)",
            "Marimba (G-F clef)", "Accordion (G-F clef)", "Timpani (F clef)", "Ocarina (G clef)", "Bag Pile (G clef)", "Fiddle (G clef)",
            "Ukulele (G clef)", "Mandolin (G clef)", "Drumset"};
    /**
     * Aligned with INSTRUMENTS and the only array that getInstrumentFromName searches, so renaming
     * an entry changes which strings resolve to that instrument. For example, entry 10 is "Violin"
     * and INSTRUMENTS[10] is VIOLIN.
     */
    static String[] INSTRUMENT_NAMES = new String[]{"Piano", "E. Piano", "Glockenspiel", "Tubular Bells", "Dulcimer", "Guitar", "Guitar (steel)",
            "E. Guitar", "Bass Guitar", "E. Bass Guitar", "Violin", "Viola", "Cello", "Contrabass", "Flute", "Pan Flute", "Oboe", "Bassoon",
            "Trombone", "Tuba", "Euphonium", "Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax", "Bb Trumpet", "C Trumpet", "Bb Cornet",
            "Eb Cornet", "Flugelhorn", "Bb Clarinet", "Eb Clarinet", "Alto Clarinet", "Bass Clarinet", "French Horn", "English Horn", "Piccolo",
            "Harp", "Vibraphone", "Xylophone", "Voice", "Soprano", "Alto", "Tenor", "Bass", "Sitar", "Banjo", "Koto", "Harpsichord", "Clavinet",
            "Celesta", "Marimba", "Accordion", "Timpani", "Ocarina", "Bag Pile", "Fiddle", "Ukulele", "Mandolin", "Drumset"};
    /**
     * Aligned with INSTRUMENTS. Entries need not be unique: "Bass" at index 8 (GUITAR_BASS) equals
     * the full name of BASS in INSTRUMENT_NAMES. Nothing here maps an abbreviation back to an
     * instrument.
     */
    static String[] INSTRUMENT_ABBREVIATED_NAMES = new String[]{"Pno.", "E. Pno.", "Gl.", "T.B.", "Dlc.", "Gtr.", "Gtr. st.", "E. Gtr.", "Bass",
            "E. Bass", "Vln.", "Vla.", "Vc.", "Cb.", "Fl.", "Pn. Fl.", "Ob.", "Bsn.", "Trb.", "Tu.", "Eu.", "S. Sax.", "A. Sax.", "T. Sax.",
            "Bar. Sax.", "Bb Tpt.", "C Tpt.", "Bb Cnt.", "Eb Cnt.", "Flghn.", "Bb Cl.", "Eb Cl.", "A Cl.", "B Cl.", "Hn.", "E. Hn.", "Picc.",
            "Hrp.", "Vib.", "Xyl.", "Vo.", "S", "A", "T", "B", "Si.", "Bj.", "Ko.", "Hch.", "Clav.", "Cel.", "Mrb.", "Acc.", "Timp.", "Oca.",
            "B.P.", "Fddl.", "Uk.", "Mdn.", "Dr."};
    /**
     * MIDI program per instrument, aligned with INSTRUMENTS and returned by getMidiProgramIndex.
     * Several instruments share a value; for example, indices 25 to 29 (TRUMPET to FLUGEL_HORN)
     * are all 57, so an instrument cannot be recovered uniquely from these values.
     */
    static int[] INSTRUMENT_MIDI_PROGRAMS = new int[]{1, 5, 10, 15, 16, 25, 26, 28, 33, 34, 41, 42, 43, 44, 74, 76, 69, 71, 58, 59, 59, 65, 66,
            67, 68, 57, 57, 57, 57, 57, 72, 72, 72, 72, 61, 70, 73, 47, 12, 14, 53, 53, 53, 53, 53, 105, 106, 108, 7, 8, 9, 13, 22, 48, 80, 110,
            111, 25, 25, 128};

    public static Clef getClefForSingleClefInstrument(Instrument instrument) {
	// Switching on a null Instrument throws NullPointerException.
	switch (instrument) {
	case PIANO:
	case ELECTRIC_PIANO:
	case GLOCKENSPIEL:
	case TUBULAR_BELLS:
	case DULCIMER:
	case GUITAR:
	case STEEL_GUITAR:
	case ELECTRIC_GUITAR:
	case VIOLIN:
	case FLUTE:
	case OBOE:
	case SOPRANO_SAX:
	case ALTO_SAX:
	case TENOR_SAX:
	case BARITONE_SAX:
	case CLARINET:
	case EB_CLARINET:
	case ALTO_CLARINET:
	case BASS_CLARINET:
	case TRUMPET:
	case C_TRUMPET:
	case BB_CORNET:
	case EB_CORNET:
	case FLUGEL_HORN:
	case FRENCH_HORN:
	case ENGLISH_HORN:
	case PICCOLO:
	case HARP:
	case VIBRAPHONE:
	case XYLOPHONE:
	case VOICE:
	case SOPRANO:
	case ALTO:
	case TENOR:
	case SITAR:
	case BANJO:
	case KOTO:
	case PAN_FLUTE:
	case OCARINA:	
	case BAG_PILE:
	case FIDDLE:
	case UKULELE:	
	case MANDOLIN:
	    return Clef.G;
	// VIOLA is the only instrument given the C clef.
	case VIOLA:
	    return Clef.C;
	// DRUM gets the NEUTRAL clef, and its names carry no clef label either.
	case DRUM:
	    return Clef.NEUTRAL;
	// Every constant without a case lands here, so a newly added enum constant becomes an F-clef
	// instrument unless a case is added. This covers CELLO, BASSOON, TUBA, BASS and TIMPANI. It
	// also covers HARPSICHORD, CLAVINET, CELESTA, MARIMBA and ACCORDION, which useGrandClef
	// reports, while PIANO, ELECTRIC_PIANO and HARP are listed above and get G.
	default:
	    return Clef.F;
	}
    }

    /**
     * Linear identity search of INSTRUMENTS. An instrument that is not found, such as
     * UNDEFINED_INSTRUMENT or null, yields 0, so the name getters then return the PIANO row, for
     * example "Piano" and "Pno.".
     */
    public static int getInstrumentIndex(Instrument instrument) {
	for (int index = 0; index < INSTRUMENTS.length; index++) {
	    if (instrument == INSTRUMENTS[index]) {
		return index;
	    }
	}	
	// This fallback of 0 is the same value a genuine PIANO match returns, so callers cannot detect
	// a miss from the result.
	return 0;
    }

    /**
     * Reads INSTRUMENT_NAMES at the index that getInstrumentIndex finds; VIOLIN gives index 10 and
     * "Violin".
     */
    public static String getInstrumentName(Instrument instrument) {
        int index = getInstrumentIndex(instrument);
        return INSTRUMENT_NAMES[index];
    }

    /**
     * Uses the same index into the clef-labelled array; VIOLA gives index 11 and "Viola (alto
     * clef)".
     */
    public static String getInstrumentNameWithClefs(Instrument instrument) {
        int index = getInstrumentIndex(instrument);
        return INSTRUMENT_NAMES_WITH_CLEFS[index];
    }
    
    /**
     * Case-insensitive reverse of getInstrumentName. The first INSTRUMENT_NAMES entry equal to the
     * argument decides, and its index picks the INSTRUMENTS element.
     */
    public static Instrument getInstrumentFromName(String instrumentName) {
	// DRUM's listed name is "Drumset", so "Drum" is accepted separately and both strings resolve
	// to DRUM. A null name fails this test and every equalsIgnoreCase below.
	if ("Drum".equalsIgnoreCase(instrumentName)) {
	    return Instrument.DRUM;
	}
	for (int index = 0; index < INSTRUMENT_NAMES.length; index++) {
	    // For example, "e. guitar" matches index 7 and returns ELECTRIC_GUITAR. Only plain display
	    // names match, not abbreviations or clef-labelled names.
	    if (INSTRUMENT_NAMES[index].equalsIgnoreCase(instrumentName)) {
		return INSTRUMENTS[index];
	    }
	}
	// Unknown and null names fall back to PIANO, the same result that a real "Piano" gives.
	return INSTRUMENTS[0];
    }

    /**
     * Finds the instrument whose val field equals the ID, searching in INSTRUMENTS order, so the
     * first match wins if two instruments share a val.
     */
    public static Instrument getInstrumentFromInstrumentID(int instrumentID) {
	for (int index = 0; index < INSTRUMENTS.length; index++) {
	    if (instrumentID == INSTRUMENTS[index].val) {
		return INSTRUMENTS[index];
	    }
	}
	// An ID matching no listed instrument returns PIANO, indistinguishable from a real PIANO
	// match.
	return INSTRUMENTS[0];
    }

    /**
     * Index into the abbreviation array; CELLO at index 12 gives "Vc.".
     */
    public static String getInstrumentAbbreviatedName(Instrument instrument) {
        int index = getInstrumentIndex(instrument);
        return INSTRUMENT_ABBREVIATED_NAMES[index];
    }

    /**
     * Returns the INSTRUMENT_MIDI_PROGRAMS value at the instrument's index, not the index itself.
     * VIOLIN, at index 10, returns 41, and an unknown instrument gets PIANO's 1.
     */
    public static int getMidiProgramIndex(Instrument instrument) {
        int index = getInstrumentIndex(instrument);
        return INSTRUMENT_MIDI_PROGRAMS[index];
    }

    // Cases are ordinals of the Instrument enum
    public static int getTransposingSemitoneForInstrument(Instrument instrument) {
	// Semitone shift for transposing instruments. The case groups must stay in step with
	// getTransposingDiatonicForInstrument, which pairs each value here with a step count: 2 with
	// 1, -2 with -1, -9 with -5, -14 with -8, -21 with -12, 3 with 2, and -7 with -4. Inserting or
	// reordering Instrument constants shifts these ordinals and changes which instruments
	// transpose.
	switch (instrument.ordinal()) {
	case 57:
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
	// Every unlisted ordinal gets a shift of 0.
	default:
	    return 0;
	}
    }
    
    // Cases are ordinals of the Instrument enum
    public static Instrument getPlaybackInstrumentForInstrument(Instrument instrument) {
	// Chooses the instrument used for playback. Unlisted ordinals fall out of the switch, and the
	// instrument plays as itself.
	switch (instrument.ordinal()) {
	case 32:
	case 33:
	case 34:
	    return Instrument.CLARINET;
	case 27:
	case 28:
	case 29:
	case 30:
	    return Instrument.TRUMPET;
	case 42:
	case 43:
	case 44:
	case 45:
	    return Instrument.VOICE;
	case 21:
	    return Instrument.TUBA;
	case 58:
	case 59:
	    return Instrument.GUITAR;
	}	
	// The switch has no default branch, so this return covers every unlisted ordinal.
	return instrument;
    }
    
    /**
     * Octave adjustment added at playback, in semitones. PICCOLO, XYLOPHONE and CELESTA sound 12
     * higher and GLOCKENSPIEL 24 higher, while the three guitars, CONTRA_BASS, TENOR and BANJO
     * sound 12 lower. Unlike the ordinal switches, this one matches named constants, so enum order
     * does not affect it.
     */
    public static int getPlaybackAddedSemitones(Instrument instrument) {
	switch (instrument) {
	case PICCOLO:
	case XYLOPHONE:
	case CELESTA:
	    return 12;
	case GLOCKENSPIEL:
	    return 24;
	case GUITAR:
	case STEEL_GUITAR:
	case ELECTRIC_GUITAR:
	case CONTRA_BASS:
	case TENOR:
	case BANJO:
	    return -12;
	}
	// Reached by every constant without a case, since the switch has no default.
	return 0;
    }

    // Cases are ordinals of the Instrument enum
    public static int getTransposingDiatonicForInstrument(Instrument instrument) {
	// Returns a count of diatonic steps instead of semitones, over the same ordinal groups as the
	// semitone switch. Change both switches together so that each group keeps its paired values.
	switch (instrument.ordinal()) {
	case 57:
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
	// Unlisted ordinals get 0 steps.
	default:
	    return 0;
	}
    }

    /**
     * Maps a MIDI program number to an Instrument by testing branches in order, so the first true
     * condition wins. For example, 28 reaches the 26-to-31 range and returns ELECTRIC_GUITAR,
     * while 44 matches no branch and returns UNDEFINED_INSTRUMENT.
     */
    public static Instrument calculateInstrumentFromMIDIProgram(int program) {
	// Values below 4, negatives included, give PIANO. The later program < 6 test sees only 4 and
	// 5, because smaller values have already returned.
	if (program < 4) {
	    return Instrument.PIANO;
	} else if (program < 6) {
	    return Instrument.ELECTRIC_PIANO;
	} else if (program == 6) {
	    return Instrument.HARPSICHORD;
	} else if (program == 7) {
	    return Instrument.CLAVINET;
	} else if (program == 8) {
	    return Instrument.CELESTA;
	} else if (program == 9) {
	    return Instrument.GLOCKENSPIEL;
	} else if (program == 14) {
	    return Instrument.TUBULAR_BELLS;
	} else if (program == 15) {
	    return Instrument.DULCIMER;
	} else if (program == 21) {
	    return Instrument.ACCORDION;
	} else if (program == 24) {
	    return Instrument.GUITAR;
	} else if (program == 25) {
	    return Instrument.STEEL_GUITAR;
	} else if (program >= 26 && program < 32) {
	    return Instrument.ELECTRIC_GUITAR;
	} else if (program == 32) {
	    return Instrument.GUITAR_BASS;
	} else if (program >= 33 && program < 40) {
	    return Instrument.ELECTRIC_GUITAR_BASS;
	} else if (program == 40) {
	    return Instrument.VIOLIN;
	} else if (program == 41) {
	    return Instrument.VIOLA;
	} else if (program == 42) {
	    return Instrument.CELLO;
	} else if (program == 43) {
	    return Instrument.CONTRA_BASS;
	} else if (program == 47) {
	    return Instrument.TIMPANI;
	} else if (program == 73) {
	    return Instrument.FLUTE;
	} else if (program == 75) {
	    return Instrument.PAN_FLUTE;
	} else if (program == 68) {
	    return Instrument.OBOE;
	} else if (program == 70) {
	    return Instrument.BASSOON;
	} else if (program == 57) {
	    return Instrument.TROMBONE;
	} else if (program == 58) {
	    return Instrument.TUBA;
	} else if (program == 64) {
	    return Instrument.SOPRANO_SAX;
	} else if (program == 65) {
	    return Instrument.ALTO_SAX;
	} else if (program == 66) {
	    return Instrument.TENOR_SAX;
	} else if (program == 67) {
	    return Instrument.BARITONE_SAX;
	} else if (program == 56) {
	    return Instrument.TRUMPET;
	} else if (program == 71) {
	    return Instrument.CLARINET;
	} else if (program == 60) {
	    return Instrument.FRENCH_HORN;
	} else if (program == 69) {
	    return Instrument.ENGLISH_HORN;
	} else if (program == 72) {
	    return Instrument.PICCOLO;
	} else if (program == 46) {
	    return Instrument.HARP;
	} else if (program == 11) {
	    return Instrument.VIBRAPHONE;
	} else if (program == 12) {
	    return Instrument.MARIMBA;
	} else if (program == 79) {
	    return Instrument.OCARINA;
	} else if (program == 13) {
	    return Instrument.XYLOPHONE;
	} else if (program == 52) {
	    // Program 52 is the only one that yields VOICE. SOPRANO to BASS, UKULELE, MANDOLIN and
	    // DRUM are never returned by this method.
	    return Instrument.VOICE;
	} else if (program == 104) {
	    return Instrument.SITAR;
	} else if (program == 105) {
	    return Instrument.BANJO;
	} else if (program == 107) {
	    return Instrument.KOTO;
	} else if (program == 109) {
	    return Instrument.BAG_PILE;
	} else if (program == 110) {
	    return Instrument.FIDDLE;
	}
	// Any unmatched program, including values above 110, returns UNDEFINED_INSTRUMENT. That
	// constant has no entry in INSTRUMENTS, so the name getters give PIANO's names for it.
	return Instrument.UNDEFINED_INSTRUMENT;
    }

    /**
     * True for exactly the eight instruments whose flat clef labels read "G-F clef". The
     * comparison is by identity, so null returns false.
     */
    public static boolean useGrandClef(Instrument instrument) {
	return instrument == Instrument.PIANO
		|| instrument == Instrument.ELECTRIC_PIANO
		|| instrument == Instrument.HARP
		|| instrument == Instrument.HARPSICHORD
		|| instrument == Instrument.CLAVINET	
		|| instrument == Instrument.CELESTA
		|| instrument == Instrument.ACCORDION
		|| instrument == Instrument.MARIMBA;
    }

}
