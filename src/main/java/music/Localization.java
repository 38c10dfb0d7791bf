/*
 * Static music-theory and playback helpers over the score model. They cover key-signature tables
 * and spelling, accidental lookup, velocity, articulation and pitch-bend shaping, swing and
 * tempo-span timing, beam grouping, take and section labelling through a MetadataAccessor,
 * sound-font extraction and automatic chord generation. The largest path is
 * buildAccompanimentTrack: it gathers staves into weighted entries, picks major or minor per key
 * with isTonicDominant, cuts bars into ChordSlots filled by buildBeatSlot and
 * accumulatePitchWeights, scores createChordVariant options with a dynamic-programming pass, and
 * spells the winners with buildNoteFromChord and applyChordSpelling. The switch-based key helpers
 * read KeySignature ordinals 0–6 as one to seven sharps, 7 as none and 8–14 as one to seven flats,
 * while indexOfKey positions run parallel to KEY_CIRCLE_STEPS. The two non-final static fields are
 * presetCache, filled lazily under the class lock, and appContext.
 */
package music;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import app.layout.BeamGroup;
import app.layout.BeamRule;

import com.sc.scorecreator.R;

import app.ads.ComparatorByKind;

import app.model.*;
import app.loops.LoopLibrary;

import helpers.CollectionHelpers;

import app.util.ListUtils;

import app.misc.MiscUtils;

import app.overlay.OverlayLauncher;

import app.ui3.AppSettings;

import strings.StringHelpers;

import app.util.DurationKind;

import v4.TextBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and is declared abstract, so it is used as a function library rather
 * than instantiated.
 */
public abstract class Localization {
    /**
     * Semitone offsets of the seven degrees of a major scale above the tonic; createChordVariant
     * and buildNoteFromChord index it by chord degree when the slot is major, e.g. degree 4 gives
     * 7.
     */
    public static final int[] MAJOR_OFFSETS = new int[] { 0, 2, 4, 5, 7, 9, 11};
    /**
     * Natural-minor counterpart used when minor is true: degrees 2, 5 and 6 sit one semitone lower
     * than in MAJOR_OFFSETS, so degree 2 gives root 3.
     */
    public static final int[] MINOR_OFFSETS = new int[] { 0, 2, 3, 5, 7, 8, 10};
    /**
     * Same values as MAJOR_OFFSETS but used as the letter reference: getScaleDegreeFor matches an
     * offset to one of these seven entries and getAccidentalFor measures a pitch class against the
     * entry of a letter index.
     */
    public static final int[] SCALE_OFFSETS = new int[] {0, 2, 4, 5, 7, 9, 11};
    /**
     * Transition costs between generated chord kinds 0 to 2, read as INTERVAL_PENALTIES[previous
     * kind][next kind] in the path search of buildAccompanimentTrack and multiplied by 1.5 there;
     * e.g. kind 2 followed by kind 0 costs nothing, kind 2 followed by kind 1 costs 0.8 × 1.5 =
     * 1.2.
     */
    public static final float[][] INTERVAL_PENALTIES = {
            { 0.5f, 0.2f, 0.4f },
            { 0.4f, 0.5f, 0.1f },
            { 0.0f, 0.8f, 0.6f } };
    public static final String[] NOTE_NAMES = {
            "D",
            "C",
            "B",
            "E",
            "F",
            "G",
            "A"
    };
    /**
     * Maps place i of the base-3 accidental state to a staff step for getKeySignatureState, which
     * adds 7 before accidentalForDegree reduces the value modulo 7.
     */
    public static final int[] NOTE_ORDER_INDEX = {
            1, 0, 6, 2, 3, 4, 5
    };
    public static final Mood[] CLEFS = { Mood.G, Mood.F, Mood.C, Mood.NEUTRAL };
    /**
     * Fifteen keys ordered from seven sharps to seven flats; a key's position here is what
     * indexOfKey returns and what indexes KEY_CIRCLE_STEPS, so the two arrays must stay parallel.
     */
    public static final KeySignature[] KEY_SIGNATURES = {
            KeySignature.SEVEN_SHARPS,
            KeySignature.SIX_SHARPS,
            KeySignature.FIVE_SHARPS,
            KeySignature.FOUR_SHARPS,
            KeySignature.THREE_SHARPS,
            KeySignature.TWO_SHARPS,
            KeySignature.ONE_SHARP,
            KeySignature.NO_ACCIDENTALS,
            KeySignature.ONE_FLAT,
            KeySignature.TWO_FLATS,
            KeySignature.THREE_FLATS,
            KeySignature.FOUR_FLATS,
            KeySignature.FIVE_FLATS,
            KeySignature.SIX_FLATS,
            KeySignature.SEVEN_FLATS
    };
    public static final NoteType[] NOTE_VALUES = new NoteType[] {
            NoteType.WHOLE,
            NoteType.HALF,
            NoteType.QUARTER,
            NoteType.EIGHTH,
            NoteType.SIXTEENTH,
            NoteType.T32TH,
            NoteType.S64TH
    };
    /**
     * Tempo names kept parallel to TEMPO_BPMS by index, nineteen entries each; e.g. index 4 pairs
     * "Allegro" with 120.
     */
    public static final String[] TEMPO_NAMES = {
            "Adagietto",
            "Adagio",
            "Allegretto",
            "Allegrissimo",
            "Allegro",
            "Allegro moderato",
            "Andante",
            "Andante moderato",
            "Andantino",
            "Grave",
            "Larghetto",
            "Larghissimo",
            "Largo",
            "Lento",
            "Moderato",
            "Prestissimo",
            "Presto",
            "Vivace",
            "Vivacissimo"
    };
    public static final int[] TEMPO_BPMS = {
            72,
            66,
            112,
            172,
            120,
            116,
            76,
            92,
            80,
            25,
            60,
            25,
            40,
            45,
            108,
            200,
            168,
            140,
            172
    };
    public static final int[] STRUCTURE_NAMES = {
            R.string.structure_none,
            R.string.structure_verse_chorus,
            R.string.structure_verse_chorus_bridge,
            R.string.structure_verse_prechorus_chorus,
            R.string.structure_aaba,
            R.string.structure_strophic,
            R.string.structure_binary,
            R.string.structure_ternary,
            R.string.structure_blues,
            R.string.structure_custom
    };

    /**
     * Twenty-nine ascending values whose gaps repeat 2, 2, 1, 2, 2, 2, 1, one per staff step;
     * index % 7 is the step that getKeyDegrees lists, and the value is the natural pitch that
     * getKeyScalePitches, spellPitchNote and respellPitch move by accidentals.
     */
    public static final int[] KEY_CIRCLE_PITCHES = {
            1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 18, 20, 22, 24, 25, 27, 29, 30, 32, 34, 36, 37, 39, 41, 42, 44, 46, 48, 49
    };
    /**
     * Tonic pitch class for the key at the same position in KEY_SIGNATURES (position 7 gives 0,
     * position 6 gives 7); positions 0, 1 and 2 repeat the classes of positions 12, 13 and 14,
     * which is where chooseKeySpelling finds two candidates.
     */
    public static final int[] KEY_CIRCLE_STEPS = { 1, 6, 11, 4, 9, 2, 7, 0, 5, 10, 3, 8, 1, 6, 11};
    public static final int[] CHROMATIC_SCALE_OFFSETS = { 0, 2, 4, 5, 7, 9, 11};
    /**
     * Lazily loaded unmodifiable list of KitPreset parsed from the bundled preset JSON;
     * findPresets builds it once under the Localization.class lock and later calls reuse it, even
     * after a load that failed part way.
     */
    public static List presetCache;
    /**
     * Context that lookupStringResource prefers over AppSettings.appContext when set.
     */
    public static Context appContext;

    /**
     * Builds a new Measure for position pos of staffText, copying clef, key, width, time signature
     * and beat length from the existing bar there, or taking staff and score defaults when pos
     * lies outside the staff's bars. The result is not added to the staff.
     */
    public static Measure buildBarAt(int pos, Staff staffText, Score input) {
        Measure dest;
        // A negative or too large pos leaves source null, and every field below then takes its
        // fallback.
        Measure source = pos >= 0 &&
                pos < staffText.bars.size() ?
                staffText.bars.get(pos) :
                null;
        // The first bar of a score with a pickup ignores its stored time signature and beat
        // length, so both are rebuilt from the score's time signature.
        boolean pickupStart = pos == 0 &&
                input.usePickupMeasure &&
                input.pickupTimeSignature != null;

        dest = new Measure();
        dest.staffType = source != null ? source.staffType : staffText.clef;
        dest.accidentals = source != null ?
                source.getAccidentals() :
                staffText.keySignature;
        // A missing or non-positive bar width falls back to the score's tempo value.
        dest.width = source == null ||
                source.width <= 0 ? input.tempo : source.width;
        dest.timeSignature = source == null ||
                pickupStart ||
                source.timeSignature == null ? input.timeSignature : source.timeSignature;
        // When the beat length is not taken from source, computeRestSpan derives it from the
        // chosen time signature; e.g. a 6/8 fallback gives 3/8.
        dest.measureLength = source == null ||
                pickupStart ||
                source.measureLength == null ?
                computeRestSpan(dest.timeSignature) :
                source.measureLength;
        return dest;
    }

    /**
     * Returns the presets of one bank that are, or are not, drum kits, in file order. The first
     * call parses the asset into presetCache; the returned list is new on each call, so callers
     * may change it without touching the cache.
     */
    public static ArrayList findPresets(String bank, boolean drums) {
        List all;
        ArrayList result = new ArrayList();

        // The check and the store of presetCache both sit inside this class lock, so concurrent
        // first calls do not parse twice, and a non-null list is stored after the first attempt.
        synchronized( Localization.class ) {
            all = presetCache;

            if (all == null) {
                List loaded = new ArrayList();

                try {
                    InputStream  in = AppSettings.appContext.getAssets().open( "LoopLibrary/banks/SCSounds.json" );
                    try {
                        // LoopLibrary.readStream turns the stream into JSON text; a missing
                        // "presets" array leaves the loop empty and an empty list is cached.
                        JSONObject root = new JSONObject( LoopLibrary.readStream( in ) );
                        JSONArray presets = root.optJSONArray( "presets" );

                        for ( int i = 0; presets != null && i < presets.length(); i++) {
                            JSONObject json = presets.getJSONObject( i );
                            KitPreset preset = new KitPreset();

                            // Missing fields get neutral defaults: empty bank and id, program and
                            // gm 0, drums false and gain 0.
                            preset.bank = json.optString( "bank", "" );
                            preset.id = json.optString( "id", "" );
                            preset.program = json.optInt( "program", 0 );
                            preset.drums = json.optBoolean( "drums", false );
                            preset.gm = json.optInt( "gm", 0 );
                            preset.gain = (float)json.optDouble( "gain", 0.0 );
                            json.optString( "family", "" );

                            JSONObject keyNames = json.optJSONObject( "keyNames" );

                            if (keyNames != null) {
                                preset.keyNames = new HashMap<>();

                                Iterator<String> keys = keyNames.keys();
                                while ( keys.hasNext() ) {
                                    String key = keys.next();
                                    // Key names are stored under integers parsed from the JSON
                                    // keys; a non-numeric key throws, ends the whole load at the
                                    // catch below and keeps only the presets parsed before it.
                                    preset.keyNames.put( Integer.parseInt( key ), keyNames.getString( key ) );
                                }
                            }

                            loaded.add( preset );
                        }
                    }
                    finally {
                        in.close();
                    }
                }
                catch ( Exception e ) {
                    // Errors are only printed; execution falls through to cache whatever was
                    // parsed, so a failed load is not retried.
                    e.printStackTrace();
                }

                all = Collections.unmodifiableList( loaded );
                presetCache = all;
            }
        }

        // Filtering runs outside the lock over the unmodifiable cached list; bank must match
        // exactly, case-sensitive, and drums must be equal.
        for ( KitPreset preset : (List<KitPreset>)all ) {
            if (preset.bank.equals( bank ) && preset.drums == drums)
                result.add( preset );
        }
        return result;
    }

    /**
     * Maps one of the SPECIAL_MARKINGS texts to its DURATION_FLAGS bit, comparing
     * case-insensitively with dots and surrounding blanks removed; null or unknown text gives 0.
     */
    public static int parseMarkingValue(String text) {
        int len;
        String trimmed;

        if (text == null)
            return 0;

        // E.g. "  B.D. As Written " becomes "bd as written", which equals the normalized fifth
        // marking and returns 8192.
        trimmed = text.trim().toLowerCase( Locale.US ).replace(".", "");
        len = SPECIAL_MARKINGS.length;

        for (int i = 0; i < len; i++) {
            String candidate = SPECIAL_MARKINGS[i].toLowerCase(Locale.US).replace(".", "");
            if (candidate.equals( trimmed ))
                return DURATION_FLAGS[i];
        }
        return 0;
    }

    /**
     * Scales a MIDI velocity and clamps it to 1..127, so the result never drops to 0: 100 × 1.5
     * rounds to 150 and is cut to 127, 100 × 0.001 rounds to 0 and is raised to 1.
     */
    public static int scaleVelocity(float factor, int velocity) {
        return Math.max( 1, Math.min( 127, Math.round( velocity * factor ) ) );
    }

    /**
     * Tick lengths in descending order on the scale noteValueTicks uses, where a quarter is 480
     * ticks.
     */
    public static final int[] DURATION_TICKS = {
            3360, 2880, 1920, 1680, 1536, 1440, 1280, 960, 840, 768, 720, 640, 480, 420, 384, 360, 320, 240, 210, 192, 180, 160, 120, 105, 96, 90, 80, 60, 48, 40, 30, 24, 20
    };

    /**
     * Bits paired by index with SPECIAL_MARKINGS; they equal FLAG_BITS[9..15], whose
     * ARTICULATION_TAGS are the same seven markings in tag form.
     */
    public static final int[] DURATION_FLAGS = { 512, 1024, 2048, 4096, 8192, 16384, 32768, };
    public static final String[] SPECIAL_MARKINGS = {
            "Play time",
            "Fill",
            "Solo",
            "As written",
            "B.D. as written",
            "ad lib.",
            "simile"
    };

    /**
     * Powers of two from 1 to 2^21, paired by index with the 22 ARTICULATION_TAGS;
     * parseArticulationFlags and bitsToFlags rely on that pairing.
     */
    public static final int[] FLAG_BITS = {
            1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152
    };
    public static final String[] ARTICULATION_TAGS = {
            "let-ring",
            "palm-mute",
            "vibrato",
            "wide-vibrato",
            "pizz",
            "con-sord",
            "sul-pont",
            "sul-tasto",
            "col-legno",
            "play-time",
            "fill",
            "solo",
            "as-written",
            "bd-as-written",
            "ad-lib",
            "simile",
            "rit",
            "accel",
            "trill-line",
            "una-corda",
            "pres-de-la-table",
            "etouffe"
    };

    /**
     * Groups of mutually exclusive tags: 65024 is the sum of bits 512 to 32768 (play-time to
     * simile), and 196608 is 65536 | 131072 (rit and accel). parseArticulationFlags clears a group
     * before setting one of its bits, and adjustDurations reads the second mask.
     */
    public static final int[] ARTICULATION_MASKS = { 65024, 196608 };
    public static final OverlayLauncher cachePool = new OverlayLauncher( 19 );

    /**
     * Inverse of parseMarkingValue: returns the text whose DURATION_FLAGS entry equals value
     * exactly, or null, so a value with two bits set finds nothing.
     */
    public static String markingForValue(int value) {
        for (int i = 0; i < 7; i++) {
            if (DURATION_FLAGS[i] == value)
                return SPECIAL_MARKINGS[i];
        }
        return null;
    }

    /**
     * Creates a kind-3 option of quality 5 and prior weight 0.4 that remembers shift. In the path
     * search of buildAccompanimentTrack, a kind-3 chord moves at no cost only to an unaltered
     * option whose degree equals shift; any other successor costs 1.5 before scaling.
     */
    public static ChordOption createBiasedChord(int degree, int shift, boolean minor) {
        ChordOption option = createChordVariant(degree, 0, 5, 3, minor, 0.4f);
        option.shift = shift;
        return option;
    }

    /**
     * Resolves a sound-font key to a local file: the two known keys map to bundled file names,
     * which are first extracted from the assets; if that fails, a file of that name already in
     * LoopLibrary/banks of the files folder is used. Unknown keys and missing files give null.
     * Synchronized on the class, so concurrent calls through this method do not extract at the
     * same time.
     */
    public static synchronized File getSoundFontFile( String key ) {
        String bundledPath = "sc-acoustic".equals( key ) ? "SCAcoustic.sf2" : "sc-synth".equals( key ) ? "SCSynth.sf2" : null;

        if ( bundledPath == null )
            return null;

        File extracted = extractSoundFont( bundledPath );

        if ( extracted != null )
            return extracted;

        File download = new File( new File( AppSettings.appContext.getFilesDir(), "LoopLibrary/banks" ), bundledPath );
        return download.exists() ? download : null;
    }

    /**
     * Creates a ChordSlot for ticks [localTickStart, localTickEnd) of bar barIndex and fills its
     * twelve pitch-class weights from both voices of every entry that has this bar. keyOffset is
     * the slot's tonic, which makes the weight indexes tonic-relative, and multiTrack marks that
     * more than one staff takes part.
     */
    public static ChordSlot buildBeatSlot(int barIndex, int localTickStart, int localTickEnd, int keyOffset, boolean minor, ArrayList entries) {
        ChordSlot slot = new ChordSlot();
        slot.pitchWeights = new float[12];
        // Sentinels: no anchor pitch yet, and MAX_VALUE in the two ordering fields so the first
        // counted note of a non-first staff replaces them.
        slot.anchorPitch = -1;
        slot.anchorTick = Integer.MAX_VALUE;
        slot.anchorBar = Integer.MAX_VALUE;
        slot.barIndex = barIndex;
        slot.startTick = localTickStart;
        // Beat is counted in 240-tick units, so the second half of a 1920-tick bar starts at beat
        // 4 and a whole-bar slot at beat 0.
        slot.beat = localTickStart / 240;
        slot.keyOffset = keyOffset;
        slot.minor = minor;
        slot.multiTrack = entries.size() > 1;

        for ( Object entryObj : entries ) {
            Envelope entry = (Envelope)entryObj;
            if ( barIndex >= entry.point.bars.size() )
                continue;

            Measure m = entry.point.bars.get( barIndex );
            // Entries of staves other than the first (enabled false) are the ones that may set the
            // anchor pitch; the first staff only adds weight. entry.index shifts the pitches and
            // entry.value scales the weight.
            boolean anchor = !entry.enabled;

            accumulatePitchWeights( m.notes, m, localTickStart, localTickEnd, slot, entry.index, entry.value, anchor );
            accumulatePitchWeights( m.auxNotes, m, localTickStart, localTickEnd, slot, entry.index, entry.value, anchor );
        }

        return slot;
    }

    /**
     * Returns the two chords of a Bar pair, as splitVoiceLayers builds them, or a one-element list
     * holding note itself; a Bar with fewer than two items throws.
     */
    public static ArrayList flattenNote( Chord note ) {
        ArrayList result = new ArrayList();

        if ( !( note instanceof Bar ) ) {
            result.add( note );
            return result;
        }

        ArrayList items = ((Bar)note).items;
        result.add( (Chord)items.get( 0 ) );
        result.add( (Chord)items.get( 1 ) );
        return result;
    }

    /**
     * Rewrites the root letter and accidental of symbol so it names chord tone tonePos instead of
     * the root, leaving the chord type alone. Tones are stacked thirds, so tone j sits 2·j letters
     * above the root letter: for key offset 0, degree 4 and tonePos 1 the letter is (2 + 0 + 4) %
     * 7 = 6. The tone's pitch class is its tonic-relative entry in option.pitchClasses plus
     * keyOffset.
     */
    public static void applyChordSpelling(ChordSymbol symbol, ChordOption option, int tonePos, int keyOffset, KeySignature key) {
        int toneIndex = (tonePos * 2 + (getScaleDegreeFor(keyOffset, key) + option.degree)) % 7;
        int pitch = (((Integer)option.pitchClasses.get(tonePos)).intValue() + keyOffset) % 12;

        symbol.rootStep = ChordSymbol.STEP_NAMES[toneIndex];
        symbol.rootAccidental = getAccidentalFor(pitch, toneIndex);
    }

    /**
     * Turns a whitespace-separated tag list into FLAG_BITS, matching ARTICULATION_TAGS
     * case-insensitively; unknown tokens are ignored, and null or blank text gives 0.
     */
    public static int parseArticulationFlags(String text) {
        if (text == null)
            return 0;

        int result = 0;
        String[] tokens = text.trim().split("\\s+");

        for ( String token : tokens ) {
            for (int i = 0; i < 22; i++) {
                if (!ARTICULATION_TAGS[i].equalsIgnoreCase(token))
                    continue;

                for (int j = 0; j < 2; j++) {
                    int mask = ARTICULATION_MASKS[j];

                    // A tag in one of the ARTICULATION_MASKS groups first clears its whole group,
                    // so the last tag of a group wins: "palm-mute rit accel" gives 2 | 131072 =
                    // 131074.
                    if ((FLAG_BITS[i] & mask) != 0)
                        result &= ~mask;
                }

                result |= FLAG_BITS[i];
            }
        }
        return result;
    }

    /**
     * Stores prevStart in cachedSpan and prevEnd in cachedOffset, both truncated to short, and
     * puts prevEnd into the playbackTick of each note. Grace chords get cachedSpan = prevStart
     * with zero offset and zero note ticks. collectBarNotes calls this with (0, 0) to reset a
     * chord and then with the swing shifts.
     */
    public static void setNoteOffsets(Chord note, int prevStart, int prevEnd) {
        short end = note.cachedSpan = (short)prevStart;
        short start = note.cachedOffset = (short)prevEnd;

        for ( Object noteObj : note.notes ) {
            ((Note)noteObj).playbackTick = start;
        }

        List grace = note.graceNotes;

        if ( grace != null ) {
            for ( Object graceObj : grace ) {
                Chord g = (Chord)graceObj;
                g.cachedSpan = end;
                g.cachedOffset = 0;

                for ( Object gn : g.notes ) {
                    ((Note)gn).playbackTick = 0;
                }
            }
        }
    }

    /**
     * Looks up an Android string resource by name, turning dots and hyphens into underscores, e.g.
     * "menu.save-as" becomes "menu_save_as". An empty key, no available Context or an unknown
     * resource gives null.
     */
    public static String lookupStringResource(String key) {
        if (key == null || key.length() == 0)
            return null;

        String resName = key.replace('.', '_').replace('-', '_');
        Context ctx = appContext != null ? appContext : AppSettings.appContext;

        if (ctx == null)
            return null;

        // getIdentifier returns 0 for a name unknown in this package, which is mapped to null.
        int id = ctx.getResources().getIdentifier(resName, "string", ctx.getPackageName());
        return id != 0 ? ctx.getString(id) : null;
    }

    /**
     * Builds a two-point [tick, value] ramp for chords whose sforzando field is 7 or 8, when
     * isPercussion accepts the staff's key index or the instrument is bowed or wind; other cases
     * return an empty list. The first point sits at half the chord length but no later than tick
     * 120 with value 50, the second at the chord's end with 127. A 480-tick chord gives [120, 50],
     * [480, 127]; a 100-tick chord gives [50, 50], [100, 127].
     */
    public static ArrayList buildVelocityPairs(Chord note, Staff staffText) {
        ArrayList result = new ArrayList();

        if (note == null || staffText == null)
            return result;

        int flags = note.sforzando;

        if (flags != 7 && flags != 8)
            return result;

        boolean valid = isPercussion(staffText.getKeyIndex()) ||
                InstrumentTables.isBowed( staffText.instrument ) ||
                InstrumentTables.isWindInstrument( staffText.instrument );

        if (!valid)
            return result;

        int dur = note.getTicks();
        result.add( new int[] { Math.min( 120, dur / 2 ), 50 } );
        result.add( new int[] { dur, 127 } );
        return result;
    }

    /**
     * Finds the accidental in effect for staff step pitch at this chord. The nearest earlier
     * non-rest chord of the same voice that holds the step decides; otherwise the bar's key
     * signature does. A chord without a bar gets NONE.
     */
    public static Accidental findAccidental(int pitch, Chord note) {
        Measure m = note.bar;

        if (m == null)
            return Accidental.NONE;

        // Layer 2 is the second voice kept in auxNotes; any other layer searches notes.
        List notes = note.layer == 2 ? m.auxNotes : m.notes;
        int idx = notes.indexOf( note );

        // A chord missing from its voice list makes the search start from the last chord of the
        // bar.
        if (idx < 0)
            idx = notes.size();
        idx--;

        for (; idx >= 0; idx--) {
            Chord prev = (Chord)notes.get( idx );

            if ( !prev.isRest() && prev.hasNoteAt( pitch ) )
                return prev.getAccidentalAt( pitch );
        }
        // No earlier chord on this step, so the key signature's accidental for the step, or NONE,
        // applies.
        return accidentalForDegree( pitch, m.getAccidentals() );
    }

    /**
     * Returns special playback parameters for a few chord and pitch combinations and null
     * otherwise. The checks run in order and the first match wins, so a diamond-headed chord on
     * pitch 25, 26 or 106 is settled before any span mark is looked at. Rests and null chords give
     * null.
     */
    public static PlaybackParams2 getSoundParams(int pitch, Chord note) {
        if ( note != null && !note.isRest() ) {
            if ( note.noteHead == NoteHead.DIAMOND && ( pitch == 25 || pitch == 26 || pitch == 106 ) )
                return new PlaybackParams2( 9, 0.6666667f, 1.0f, 1.0f, 1.0f, -4.4f );

            if ( pitch == 47 && note.hasSpanMark( 1048576 ) )
                return new PlaybackParams2( 25, 0.7f, 0.6f, 0.8f, 0.8f, 0.0f );

            if ( isPercussion( pitch ) ) {
                if ( note.hasSpanMark( 256 ) )
                    return new PlaybackParams2( 116, 0.7f, 0.6f, 0.3f, 0.2f, -9.1f );

                // For percussion pitches, marks 64 and 128 apply only when isPizzicatoLike is
                // false.
                if ( !isPizzicatoLike( note ) ) {
                    if ( note.hasSpanMark( 64 ) )
                        return new PlaybackParams2( 93, 0.8f, 0.8f, 1.0f, 1.0f, -6.0f );

                    if ( note.hasSpanMark( 128 ) )
                        return new PlaybackParams2( 74, 0.6f, 0.6f, 1.0f, 1.0f, -6.9f );
                }
            }
        }
        return null;
    }

    /**
     * Returns the key's accidental type when the staff step pitch % 7 is one the key alters, else
     * NONE; e.g. when getKeyDegrees gives [3, 0], a pitch with pitch % 7 == 0 gets the key's
     * accidental.
     */
    public static Accidental accidentalForDegree(int pitch, KeySignature key) {
        return getKeyDegrees( key ).contains( pitch % 7 ) ? getKeyAccidentalType( key ) : Accidental.NONE;
    }

    /**
     * Semitone shift for playback: the octave sign's shift, plus 12 for harp harmonics.
     */
    public static int getMidiPitchOffset(Chord note) {
        return note.octaveSign.semitones() + ( note.technique == PlayingTechnique.HARP_HARMONIC ? 12 : 0 );
    }

    /**
     * Lists the staff steps (0–6, matching index % 7 of KEY_CIRCLE_PITCHES) that a key alters, in
     * the order the accidentals are added. Sharp keys take the first n of 3, 0, 4, 1, 5, 2, 6 and
     * flat keys the first n of 6, 2, 5, 1, 4, 0, 3. Ordinal 7 and any ordinal outside the cases
     * give an empty list.
     */
    public static ArrayList getKeyDegrees(KeySignature key) {
        ArrayList result = new ArrayList();

        switch ( key.ordinal() ) {
            case 0:
                result.add( Integer.valueOf( 3 ) );
                break;
            case 1:
                result.add( Integer.valueOf( 3 ) );
                result.add( Integer.valueOf( 0 ) );
                break;
            case 2:
                result.add( Integer.valueOf( 3 ) );
                result.add( Integer.valueOf( 0 ) );
                result.add( Integer.valueOf( 4 ) );
                break;
            case 3:
                TextBuilder.addAll( result, Integer.valueOf( 3 ), Integer.valueOf( 0 ), Integer.valueOf( 4 ), Integer.valueOf( 1 ) );
                break;
            case 4:
                TextBuilder.addAll( result, Integer.valueOf( 3 ), Integer.valueOf( 0 ), Integer.valueOf( 4 ), Integer.valueOf( 1 ) );
                result.add( Integer.valueOf( 5 ) );
                break;
            case 5:
                TextBuilder.addAll( result, Integer.valueOf( 3 ), Integer.valueOf( 0 ), Integer.valueOf( 4 ), Integer.valueOf( 1 ) );
                result.add( Integer.valueOf( 5 ) );
                result.add( Integer.valueOf( 2 ) );
                break;
            case 6:
                TextBuilder.addAll( result, Integer.valueOf( 3 ), Integer.valueOf( 0 ), Integer.valueOf( 4 ), Integer.valueOf( 1 ) );
                result.add( Integer.valueOf( 5 ) );
                result.add( Integer.valueOf( 2 ) );
                result.add( Integer.valueOf( 6 ) );
                break;
            case 8:
                result.add( Integer.valueOf( 6 ) );
                break;
            case 9:
                result.add( Integer.valueOf( 6 ) );
                result.add( Integer.valueOf( 2 ) );
                break;
            case 10:
                result.add( Integer.valueOf( 6 ) );
                result.add( Integer.valueOf( 2 ) );
                result.add( Integer.valueOf( 5 ) );
                break;
            case 11:
                TextBuilder.addAll( result, Integer.valueOf( 6 ), Integer.valueOf( 2 ), Integer.valueOf( 5 ), Integer.valueOf( 1 ) );
                break;
            case 12:
                TextBuilder.addAll( result, Integer.valueOf( 6 ), Integer.valueOf( 2 ), Integer.valueOf( 5 ), Integer.valueOf( 1 ) );
                result.add( Integer.valueOf( 4 ) );
                break;
            case 13:
                TextBuilder.addAll( result, Integer.valueOf( 6 ), Integer.valueOf( 2 ), Integer.valueOf( 5 ), Integer.valueOf( 1 ) );
                result.add( Integer.valueOf( 4 ) );
                result.add( Integer.valueOf( 0 ) );
                break;
            case 14:
                TextBuilder.addAll( result, Integer.valueOf( 6 ), Integer.valueOf( 2 ), Integer.valueOf( 5 ), Integer.valueOf( 1 ) );
                result.add( Integer.valueOf( 4 ) );
                result.add( Integer.valueOf( 0 ) );
                result.add( Integer.valueOf( 3 ) );
        }

        return result;
    }

    /**
     * Reads base-3 digit placeIndex of a state from encodeAccidentalState, which stores 1 plus the
     * digits; digits are 0 for flat, 1 for natural and 2 for sharp, as parseKeySignature writes
     * them. Out-of-range places and states of 0 or less read as 1. E.g. state 1103 gives (1102 /
     * 9) % 3 = 2 at place 2 and 1102 % 3 = 1 at place 0.
     */
    public static int digitAtPlace(int state, int placeIndex) {
        if ( state <= 0 || placeIndex < 0 || placeIndex >= 7 )
            return 1;

        int value = state - 1;

        for (int i = 0; i < placeIndex; i++)
            value /= 3;
        return value % 3;
    }

    /**
     * Builds the key's pitch for each of the 29 steps: the KEY_CIRCLE_PITCHES value, raised by one
     * in sharp keys or lowered by one in flat keys when its step i % 7 is one the key alters.
     */
    public static ArrayList getKeyScalePitches(KeySignature key) {
        ArrayList result = new ArrayList();
        ArrayList degrees = getKeyDegrees( key );
        int pitch;

        // The loop update passes the adjusted pitch, the result list and the index to
        // ListUtils.addStepped and takes its return value as the next index.
        for ( int i = 0; i < 29; i = ListUtils.addStepped( pitch, result, i, 1 ) ) {
            pitch = KEY_CIRCLE_PITCHES[i];

            if ( degrees.contains( i % 7 ) ) {
                Accidental acc = getKeyAccidentalType( key );

                if ( acc == Accidental.SHARP )
                    pitch++;
                else if ( acc == Accidental.FLAT )
                    pitch--;
            }
        }

        return result;
    }

    /**
     * Expands a list of chords into single chords. Bar pairs contribute their non-null items in
     * order, plain chords are kept, and null entries at either level are dropped.
     */
    public static ArrayList flattenNotes(List chords) {
        ArrayList result = new ArrayList();

        for ( Object chordObj : chords ) {
            Chord chord = (Chord)chordObj;

            if ( chord instanceof Bar ) {
                for ( Object itemObj : ((Bar)chord).items ) {
                    Chord item = (Chord)itemObj;

                    if ( item != null )
                        result.add( item );
                }
            }
            else if ( chord != null ) {
                result.add( chord );
            }
        }

        return result;
    }

    /**
     * Signed number of accidentals by ordinal: 1 to 7 for ordinals 0–6, −1 to −7 for 8–14, 0
     * otherwise. getScaleDegreeFor uses the sign to choose between sharp and flat spellings.
     */
    public static int getSignedAccidentalCount(KeySignature key) {
        switch ( key.ordinal() ) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            case 8:
                return -1;
            case 9:
                return -2;
            case 10:
                return -3;
            case 11:
                return -4;
            case 12:
                return -5;
            case 13:
                return -6;
            case 14:
                return -7;
            default:
                return 0;
        }
    }

    /**
     * True when the value at index, or the one before it, is below threshold; an out-of-range
     * index gives false. With durations [240, 120, 120] and threshold 240, indexes 1 and 2 are
     * true and index 0 is false.
     */
    public static boolean hasLowerNeighbor(ArrayList values, int index, int threshold) {
        return index >= 0 &&
                index < values.size() &&
                ( ((Integer)values.get( index )).intValue() < threshold ||
                        index > 0 && ((Integer)values.get( index - 1 )).intValue() < threshold );
    }

    /**
     * Maps dynamics ordinals 1–8 to velocities 15 to 127 in steps of 16; ordinal 0 and unknown
     * ordinals get 63, the same as ordinal 4. dynamicMarking uses the same ordinals for its text.
     */
    public static int dynamicToVelocity(DynamicsLevel level) {
        switch ( level.ordinal() ) {
            case 0:
            default:
                return 63;
            case 1:
                return 15;
            case 2:
                return 31;
            case 3:
                return 47;
            case 4:
                return 63;
            case 5:
                return 79;
            case 6:
                return 95;
            case 7:
                return 111;
            case 8:
                return 127;
        }
    }

    /**
     * Generates chord symbols for the first staff and returns them as ChordEvents of bar and beat;
     * without playable notes on that staff the list is empty. baseCycle 1 turns on bar splitting
     * by the main staff, the larger option sets and inversion spelling. fastMode skips the lookup
     * of chord symbols already written in the score.
     */
    public static ArrayList buildAccompanimentTrack(Score input, int baseCycle, boolean fastMode) {
        ArrayList result = new ArrayList();

        // An empty result comes back when there is no staff, or the first staff is tied, on a
        // neutral clef, or holds only rests.
        if ( !hasPlayableNotes( input ) )
            return result;

        Staff staff0 = input.tracks.get( 0 );
        boolean hasPickup = input.hasPickup();
        // minIndex is the first staff's index (0 in concert pitch). Entry indexes and written
        // symbols are taken relative to it, and the output is moved back by it before spelling.
        int minIndex = input.useConcertPitch ? 0 : staff0.index;
        ArrayList entries = new ArrayList();

        // the first staff always counts, other staves only when they hold pitched notes
        for ( Object obj : input.tracks ) {
            Staff point = (Staff)obj;
            boolean selected = point == staff0;
            boolean include = selected;

            // Other staves count only when untied, not on a neutral clef, not a drum instrument,
            // and holding at least one non-rest, non-grace chord in either voice.
            if ( !selected && !point.tied && point.clef != Mood.NEUTRAL && point.instrument != Instrument.DRUM ) {
                outer:
                for ( Measure m : (List<Measure>)point.bars ) {
                    for (int layer = 1; layer <= 2; layer++) {
                        List notes = layer == 1 ? m.notes : m.auxNotes;

                        if (notes == null)
                            continue;

                        for ( Object nObj : notes ) {
                            Chord c = (Chord)nObj;

                            if ( !c.isRest() && !c.grace ) {
                                include = true;
                                break outer;
                            }
                        }
                    }
                }
            }

            if (include) {
                Envelope entry = new Envelope();
                entry.point = point;
                // Pitch shift of this staff relative to the first one, passed as keyOffset to
                // accumulatePitchWeights.
                entry.index = (input.useConcertPitch ? 0 : point.index) - minIndex;
                // Other staves weigh 1.5 against 1.0 for the first; enabled marks the first staff,
                // whose notes never set the anchor pitch.
                entry.value = selected ? 1.0f : 1.5f;
                entry.enabled = selected;
                entries.add( entry );
            }
        }

        // The first entry is the first staff, since it leads input.tracks and is always included,
        // so refEntries holds just the other staves.
        ArrayList refEntries = new ArrayList( entries.subList( 1, entries.size() ) );
        // Groups the MeasureRefs of all included staves by the first staff's key signature in each
        // bar, so the major or minor decision is made once per key signature over the whole score.
        Object keyMap = new HashMap();

        for ( int bar = 0; bar < staff0.bars.size(); bar++ ) {
            Measure m = staff0.bars.get( bar );
            List list = (List)((Map)keyMap).get( m.getAccidentals() );

            if ( list == null ) {
                list = new ArrayList();
                ((Map)keyMap).put( m.getAccidentals(), list );
            }

            for ( Object entryObj : entries ) {
                Envelope entry = (Envelope)entryObj;
                if ( bar < entry.point.bars.size() ) {
                    MeasureRef refEntry = new MeasureRef();
                    refEntry.measure = entry.point.bars.get( bar );
                    refEntry.index = entry.index;
                    refEntry.selected = entry.enabled;
                    list.add( refEntry );
                }
            }
        }

        HashMap tonicDominant = new HashMap();

        for ( Object entryObj : ((Map)keyMap).entrySet() ) {
            Map.Entry kv = (Map.Entry)entryObj;
            // isTonicDominant's answer becomes the minor flag for every bar in that key.
            tonicDominant.put( (KeySignature)kv.getKey(), Boolean.valueOf( isTonicDominant( (KeySignature)kv.getKey(), (Iterable)kv.getValue() ) ) );
        }

        ArrayList slots = new ArrayList();

        for ( int bar = 0; bar < staff0.bars.size(); bar++ ) {
            Measure m = staff0.bars.get( bar );

            // A pickup bar gets no slot.
            if ( hasPickup && bar == 0 )
                continue;

            // Bars where every included staff is empty or has no bar at this index are skipped.
            boolean allEmpty = true;

            for ( Object entryObj : entries ) {
                Envelope entry = (Envelope)entryObj;
                if ( bar < entry.point.bars.size() && !entry.point.bars.get( bar ).isEmpty() ) {
                    allEmpty = false;
                    break;
                }
            }

            if (allEmpty)
                continue;

            // Tonic pitch class: the major tonic from getKeyCircleDegree, moved up 9 semitones in
            // minor, so 7 becomes 4.
            int tonic = getKeyCircleDegree( m.getAccidentals() );
            boolean minor = Boolean.TRUE.equals( tonicDominant.get( m.getAccidentals() ) );
            if (minor) {
                tonic += 9;
                tonic %= 12;
            }

            short barTicks = m.timeSignature.getTicks();
            ChordSlot wholeBar = buildBeatSlot( bar, 0, barTicks, tonic, minor, entries );

            boolean split = false;

            // Bars shorter than 960 ticks or of odd length stay whole; longer bars get candidate
            // halves split at barTicks / 2.
            if ( barTicks < 960 || barTicks % 2 != 0 ) {
                slots.add( wholeBar );
                continue;
            }

            int half = barTicks / 2;
            ChordSlot slotA = buildBeatSlot( bar, 0, half, tonic, minor, entries );
            ChordSlot slotB = buildBeatSlot( bar, half, barTicks, tonic, minor, entries );

            // With baseCycle 1 the halves split when their pitch-class sets overlap less than half
            // (areChordsDistinct). Otherwise the other staves decide alone: each half must hold at
            // least two pitch classes and the halves must differ. With no other staves the bar
            // stays whole.
            if ( baseCycle == 1 ) {
                if ( areChordsDistinct( slotA, slotB ) )
                    split = true;
            }
            else if ( !refEntries.isEmpty() ) {
                ChordSlot refA = buildBeatSlot( bar, 0, half, tonic, minor, refEntries );
                ChordSlot refB = buildBeatSlot( bar, half, barTicks, tonic, minor, refEntries );

                split = getActivePitchClasses( refA ).size() >= 2 &&
                        getActivePitchClasses( refB ).size() >= 2 &&
                        areChordsDistinct( refA, refB );
            }

            if (split) {
                slots.add( slotA );
                slots.add( slotB );
                continue;
            }

            slots.add( wholeBar );
        }

        if ( slots.size() == 0 )
            return result;

        int i = 0;

        while ( i < slots.size() ) {
            ChordSlot beat = (ChordSlot)slots.get( i );
            // isFirst and isLast feed the cadence terms in the scoring below.
            beat.isFirst = i == 0;
            beat.isLast = i == slots.size() - 1;
            ChordSlot next = i + 1 < slots.size() ? (ChordSlot)slots.get( i + 1 ) : null;

            // tupletBoundary is set when the next slot starts a new bar, to whether that bar has a
            // tuplet; otherwise it keeps its default.
            if ( next != null && next.barIndex != beat.barIndex )
                beat.tupletBoundary = staff0.bars.get( next.barIndex ).hasTuplet();

            boolean minor = beat.minor;
            ArrayList options = new ArrayList();

            // Candidate chords for a major slot. The arguments are degree, alteration, quality,
            // kind, minor and a prior weight subtracted from the score, so a higher weight makes a
            // chord less likely to win.
            if ( !minor ) {
                options.add( createChordVariant( 0, 0, 1, 0, minor, 0.0f ) );
                options.add( createChordVariant( 1, 0, 2, 1, minor, 0.1f ) );
                options.add( createChordVariant( 2, 0, 2, 0, minor, 0.3f ) );
                options.add( createChordVariant( 3, 0, 1, 1, minor, 0.0f ) );
                options.add( createChordVariant( 4, 0, 1, 2, minor, 0.0f ) );
                options.add( createChordVariant( 5, 0, 2, 0, minor, 0.1f ) );
                options.add( createChordVariant( 6, 0, 4, 2, minor, 1.0f ) );

                // baseCycle 1 adds further qualities, kind-3 options with a resolution degree from
                // createBiasedChord, and options on altered degrees.
                if ( baseCycle == 1 ) {
                    options.add( createChordVariant( 4, 0, 5, 2, minor, 0.3f ) );
                    options.add( createChordVariant( 1, 0, 6, 1, minor, 0.4f ) );
                    options.add( createChordVariant( 3, 0, 7, 1, minor, 0.5f ) );
                    options.add( createChordVariant( 0, 0, 7, 0, minor, 0.5f ) );
                    options.add( createChordVariant( 5, 0, 6, 0, minor, 0.4f ) );
                    options.add( createChordVariant( 6, 0, 18, 2, minor, 0.9f ) );
                    options.add( createBiasedChord( 1, 4, minor ) );
                    options.add( createBiasedChord( 2, 5, minor ) );
                    options.add( createBiasedChord( 5, 1, minor ) );
                    options.add( createBiasedChord( 0, 3, minor ) );
                    options.add( createChordVariant( 3, 0, 2, 4, minor, 0.5f ) );
                    options.add( createChordVariant( 6, -1, 1, 4, minor, 0.6f ) );
                    options.add( createChordVariant( 5, -1, 1, 4, minor, 0.7f ) );
                }
            }
            else {
                // Minor slots use their own mix of degrees and qualities, with roots from
                // MINOR_OFFSETS.
                options.add( createChordVariant( 0, 0, 2, 0, minor, 0.0f ) );
                options.add( createChordVariant( 1, 0, 4, 1, minor, 0.8f ) );
                options.add( createChordVariant( 2, 0, 1, 0, minor, 0.2f ) );
                options.add( createChordVariant( 3, 0, 2, 1, minor, 0.0f ) );
                options.add( createChordVariant( 4, 0, 2, 2, minor, 0.3f ) );
                options.add( createChordVariant( 4, 0, 1, 2, minor, 0.0f ) );
                options.add( createChordVariant( 5, 0, 1, 1, minor, 0.1f ) );
                options.add( createChordVariant( 6, 0, 1, 2, minor, 0.3f ) );

                if ( baseCycle == 1 ) {
                    options.add( createChordVariant( 4, 0, 5, 2, minor, 0.3f ) );
                    options.add( createChordVariant( 1, 0, 18, 1, minor, 0.6f ) );
                    options.add( createChordVariant( 0, 0, 6, 0, minor, 0.5f ) );
                    options.add( createChordVariant( 3, 0, 6, 1, minor, 0.4f ) );
                    options.add( createChordVariant( 5, 0, 7, 1, minor, 0.5f ) );
                    options.add( createChordVariant( 2, 0, 7, 0, minor, 0.5f ) );
                    options.add( createChordVariant( 6, 0, 5, 2, minor, 0.5f ) );
                    options.add( createBiasedChord( 0, 3, minor ) );
                    options.add( createBiasedChord( 1, 4, minor ) );
                }
            }

            beat.options = options;

            // a chord symbol written in the score replaces the generated options
            if (!fastMode) {
                Measure bar = staff0.bars.get( beat.barIndex );
                int tick = beat.startTick;
                int selectedTick = -1;
                ChordSymbol selected = null;
                int t = 0;

                // Walks the first voice of the slot's bar and keeps the last non-grace chord with
                // a symbol that starts at or before the slot; grace chords add no time.
                for ( Object noteObj2 : bar.notes ) {
                    Chord chord = (Chord)noteObj2;

                    if (t > tick)
                        break;

                    ChordSymbol ext = chord.extras;

                    if (ext != null && !chord.grace) {
                        selectedTick = t;
                        selected = ext;
                    }

                    if ( !chord.grace )
                        t += chord.getDurationTicks();
                }

                ArrayList ornamentRefs = bar.ornaments;

                if (ornamentRefs != null) {
                    for ( Object refObj : ornamentRefs ) {
                        ChordSymbol ref = (ChordSymbol)refObj;
                        // Symbols in the bar's ornaments list sit at halfBeatIndex × 240 ticks,
                        // negative indexes at 0. One at the same or a later tick than the
                        // note-attached symbol, but not past the slot start, takes over.
                        int refTick = Math.max( 0, ref.halfBeatIndex ) * 240;

                        if (refTick <= tick && refTick >= selectedTick) {
                            selectedTick = refTick;
                            selected = ref;
                        }
                    }
                }

                if (selected != null) {
                    ChordOption extra = new ChordOption();
                    // Kind 5 marks a written symbol: it gets its own transition cost and is never
                    // emitted as a new event at the end.
                    extra.kind = 5;
                    extra.degree = -1;
                    extra.quality = selected.typeId;
                    extra.symbol = selected;

                    ArrayList pcs = new ArrayList();

                    for ( Object vObj : ChordSymbol.intervals( selected.typeId ) ) {
                        int v = ((Integer)vObj).intValue();
                        // The chord type's intervals are shifted into the slot's tonic-relative
                        // frame and folded into 0..11; e.g. interval 4 with minIndex 2 and slot
                        // tonic 7 gives ((4 − 2 − 7) % 12 + 12) % 12 = 7.
                        pcs.add( Integer.valueOf( ( ( v - minIndex - beat.keyOffset ) % 12 + 12 ) % 12 ) );
                    }

                    extra.pitchClasses = pcs;
                    ArrayList single = new ArrayList();
                    single.add( extra );
                    beat.options = single;
                }
            }

            i++;
        }

        // best path through the options of all slots
        ArrayList scores = new ArrayList();
        ArrayList backtrack = new ArrayList();

        for ( int slotIndex = 0; slotIndex < slots.size(); slotIndex++ ) {
            ChordSlot current = (ChordSlot)slots.get( slotIndex );
            ChordSlot nextRef = slotIndex + 1 < slots.size() ? (ChordSlot)slots.get( slotIndex + 1 ) : null;

            // sc holds the best total score of a path ending in each option of this slot, and bp
            // the previous slot's option on that path (−1 in the first slot).
            float[] sc = new float[current.options.size()];
            int[] bp = new int[current.options.size()];

            for ( int opt = 0; opt < current.options.size(); opt++ ) {
                ChordOption option = (ChordOption)current.options.get( opt );
                float pitchScore;

                // A slot with no counted notes scores every option 0 on pitch, so function terms
                // and transitions decide.
                if ( current.totalWeight == 0.0f ) {
                    pitchScore = 0.0f;
                }
                else {
                    pitchScore = 0.0f;

                    for ( int pc = 0; pc < 12; pc++ ) {
                        float weight = current.pitchWeights[pc];

                        // Each weighted pitch class adds its weight when it is a chord tone and
                        // costs 0.8 of its weight otherwise.
                        if ( weight != 0.0f )
                            pitchScore += option.pitchClasses.contains( pc ) ?
                                    weight : weight * -0.8f;
                    }

                    // The sum is divided by the slot's total weight, scaled by 3 and reduced by
                    // the option's prior weight. With weight 2 on class 0 and 1 each on 4, 7 and 2
                    // (total 5), chord {0, 4, 7} scores (2 + 1 + 1 − 0.8) / 5 × 3 = 1.92 before
                    // the prior.
                    pitchScore = pitchScore / current.totalWeight * 3.0f - option.weight;

                    // When the other staves supplied an anchor (their earliest, then lowest note),
                    // a chord whose first tone equals it gains 1.0, and one that merely contains
                    // it gains 0.3.
                    if ( current.multiTrack && current.anchorPitch >= 0 && !option.pitchClasses.isEmpty() ) {
                        int root = ((Integer)option.pitchClasses.get( 0 )).intValue();

                        if ( root == current.anchorPitch )
                            pitchScore += 1.0f;
                        else if ( option.pitchClasses.contains( current.anchorPitch ) )
                            pitchScore += 0.3f;
                    }
                }

                // Tonic function is the unaltered degree-0 chord of quality 1 or 2; dominant
                // function is a kind-2 option on degree 4.
                boolean tonicFunction = option.degree == 0 &&
                        option.alteration == 0 &&
                        ( option.quality == 1 || option.quality == 2 );
                boolean dominantFunction = option.kind == 2 && option.degree == 4;
                float functionWeight = 0.0f;

                // Cadence terms: +1 for tonic at the start. At the end, +2 for tonic and −0.5 for
                // any other chord. +1 for a dominant just before the last slot or at a tuplet
                // boundary, and +0.3 for tonic at a tuplet boundary.
                if ( current.isFirst && tonicFunction )
                    functionWeight += 1.0f;
                if ( current.isLast )
                    functionWeight += tonicFunction ? 2.0f : -0.5f;
                if ( nextRef != null && ( nextRef.isLast || current.tupletBoundary ) && dominantFunction )
                    functionWeight += 1.0f;
                if ( current.tupletBoundary && tonicFunction )
                    functionWeight += 0.3f;
                // With an anchor from other staves these function terms count a quarter as much,
                // leaving the notes to dominate.
                if ( current.multiTrack && current.anchorPitch >= 0 )
                    functionWeight *= 0.25f;

                float finalScore = pitchScore + functionWeight;
                int bestIndex = -1;

                if ( slotIndex != 0 ) {
                    ChordSlot prev = (ChordSlot)slots.get( slotIndex - 1 );
                    float[] prevScores = (float[])scores.get( slotIndex - 1 );
                    // Starts below any reachable sum; the loop keeps only a strictly better
                    // predecessor, so ties go to the lower option index.
                    float best = -3.4028235E38f;

                    for ( int j = 0; j < prev.options.size(); j++ ) {
                        float candidate = prevScores[j] + finalScore;
                        ChordOption prevOpt = (ChordOption)prev.options.get( j );
                        float transitionPenalty;

                        // Transition costs are tried in order. Anything touching a written symbol
                        // costs 0.4, and the same chord again 0.2. Leaving a kind-3 chord costs 0
                        // toward its shift degree and 1.5 elsewhere. Entering kind 3 costs 0.6 and
                        // entering kind 4 0.7. Leaving kind 4 costs 0.3 toward kinds 0 or 2 and
                        // 0.8 otherwise, and the table covers the remaining kinds.
                        if ( prevOpt.kind == 5 || option.kind == 5 ) {
                            transitionPenalty = 0.4f;
                        }
                        else if ( prevOpt.degree == option.degree &&
                                prevOpt.alteration == option.alteration &&
                                prevOpt.quality == option.quality ) {
                            transitionPenalty = 0.2f;
                        }
                        else if (prevOpt.kind == 3) {
                            transitionPenalty = option.degree == prevOpt.shift &&
                                    option.alteration == 0
                                    ? 0.0f
                                    : 1.5f;
                        }
                        else if (option.kind == 3) {
                            transitionPenalty = 0.6f;
                        }
                        else if (option.kind == 4) {
                            transitionPenalty = 0.7f;
                        }
                        else if (prevOpt.kind == 4) {
                            transitionPenalty = option.kind == 0 ||
                                    option.kind == 2
                                    ? 0.3f
                                    : 0.8f;
                        }
                        else {
                            transitionPenalty = INTERVAL_PENALTIES[prevOpt.kind][option.kind];
                        }

                        // Costs are weighed 1.5 against the per-slot score.
                        candidate -= transitionPenalty * 1.5f;
                        if (candidate > best) {
                            best = candidate;
                            bestIndex = j;
                        }
                    }

                    finalScore = best;
                }

                sc[opt] = finalScore;
                bp[opt] = bestIndex;
            }

            scores.add( sc );
            backtrack.add( bp );
        }

        int[] optionIndex = new int[slots.size()];
        int optPtr = slots.size() - 1;
        int bestOpt = 0;

        // The best option of the last slot starts the backtrack; ties keep the lower index.
        for ( int opt = 1; opt < ((float[])scores.get( optPtr )).length; opt++ ) {
            if (((float[])scores.get( optPtr ))[opt] > ((float[])scores.get( optPtr ))[bestOpt])
                bestOpt = opt;
        }

        // Follows the back pointers to the first slot; the −1 read from slot 0 is never used,
        // because the loop ends there.
        for (; optPtr >= 0; optPtr--) {
            optionIndex[optPtr] = bestOpt;
            bestOpt = ((int[])backtrack.get( optPtr ))[bestOpt];
        }

        ArrayList symbols = new ArrayList();

        for ( int slotIndex = 0; slotIndex < slots.size(); slotIndex++ ) {
            ChordSlot slot = (ChordSlot)slots.get( slotIndex );
            ChordOption option = (ChordOption)slot.options.get( optionIndex[slotIndex] );
            Measure bar = staff0.bars.get( slot.barIndex );
            // Spelling returns to the first staff's frame: chooseKeySpelling moves the bar's key
            // by minIndex, and the tonic is moved by minIndex and folded into 0..11.
            KeySignature keySig = chooseKeySpelling( minIndex, bar.getAccidentals() );
            int keyOffset = ( slot.keyOffset + minIndex ) % 12;
            keyOffset = ( keyOffset + 12 ) % 12;
            ChordSymbol selected;

            // Written symbols are copied; generated ones are spelled from degree and key.
            if ( option.kind == 5 ) {
                selected = new ChordSymbol( option.symbol );
            }
            else {
                selected = buildNoteFromChord( option, keyOffset, slot.minor, keySig );
            }

            int root = -1;
            boolean anchorInTrack = slot.multiTrack && slot.anchorPitch >= 0;

            // With baseCycle 1 and an anchor, a generated chord whose second or third tone equals
            // the anchor is renamed after that tone; when both match, the later one wins.
            if ( baseCycle == 1 && option.kind != 5 && anchorInTrack ) {
                for ( int j = 1; j <= 2 && j < option.pitchClasses.size(); j++ ) {
                    if ( ((Integer)option.pitchClasses.get( j )).intValue() == slot.anchorPitch )
                        root = j;
                }
            }

            if (root > 0) {
                applyChordSpelling( selected, option, root, keyOffset, keySig );
            }
            else if ( baseCycle == 1 && slotIndex > 0 && option.kind != 5 && slot.beat == 0 && !anchorInTrack ) {
                ChordSlot prev = (ChordSlot)slots.get( slotIndex - 1 );
                ChordOption prevOpt = (ChordOption)prev.options.get( optionIndex[slotIndex - 1] );

                if ( prevOpt.kind != 5 &&
                        prevOpt.degree == option.degree &&
                        prevOpt.alteration == option.alteration &&
                        prevOpt.quality == option.quality ) {
                    int operator = -1;

                    if (option.pitchClasses.size() >= 3 && slot.totalWeight > 0.0f) {
                        float bestWeight = 0.0f;
                        int toneIndex = -1;

                        for ( int j = 0; j < 12; j++ ) {
                            if ( slot.pitchWeights[j] > bestWeight ) {
                                bestWeight = slot.pitchWeights[j];
                                toneIndex = j;
                            }
                        }

                        if ( toneIndex >= 0 && bestWeight >= slot.totalWeight * 0.4f ) {
                            for ( int j = 1; j <= 2; j++ ) {
                                if ( ((Integer)option.pitchClasses.get( j )).intValue() == toneIndex ) {
                                    operator = j;
                                    break;
                                }
                            }
                        }
                    }

                    if (operator > 0)
                        applyChordSpelling( selected, option, operator, keyOffset, keySig );
                }
            }

            symbols.add( selected );
        }

        for ( int slotIndex = 0; slotIndex < slots.size(); slotIndex++ ) {
            ChordSlot slot = (ChordSlot)slots.get( slotIndex );
            ChordOption option = (ChordOption)slot.options.get( optionIndex[slotIndex] );

            if ( option.kind != 5 ) {
                boolean modifiesFirst = false;

                // A generated slot adds no event when the slot before it lies in the same bar and
                // chose the same degree, alteration and quality with the same root spelling, so a
                // chord held across both halves of a bar is written once; slots resolved to
                // written symbols add nothing.
                if (slotIndex > 0) {
                    int ps = ((ChordSlot)slots.get( slotIndex - 1 )).barIndex;
                    int p = slot.barIndex;

                    if (ps == p) {
                        ChordOption prevSym = (ChordOption)( (ChordSlot)slots.get( slotIndex - 1 ) ).options.get( optionIndex[slotIndex - 1] );
                        ChordSymbol prev = (ChordSymbol)symbols.get( slotIndex - 1 );
                        ChordSymbol curr = (ChordSymbol)symbols.get( slotIndex );
                        boolean letterMatch = prev.rootStep == null &&
                                curr.rootStep == null ||
                                prev.rootStep != null &&
                                        prev.rootStep.equals( curr.rootStep ) &&
                                        prev.rootAccidental == curr.rootAccidental;

                        modifiesFirst = prevSym.kind != 5 &&
                                prevSym.degree == option.degree &&
                                prevSym.alteration == option.alteration &&
                                prevSym.quality == option.quality &&
                                letterMatch;
                    }
                }

                if ( !modifiesFirst ) {
                    ChordEvent event = new ChordEvent();
                    // Events carry the bar index and the slot's beat in 240-tick units.
                    event.measure = slot.barIndex;
                    event.beat = slot.beat;
                    event.chord = (ChordSymbol)symbols.get( slotIndex );
                    result.add( event );
                }
            }
        }

        return result;
    }

    /**
     * Position of pitch among KEY_CIRCLE_PITCHES, its step index, or −1 when pitch is not one of
     * the 29 natural values.
     */
    public static int indexOfKeyPitch(int pitch) {
        for ( int i = 0; i < 29; i++ ) {
            if ( pitch == KEY_CIRCLE_PITCHES[i] )
                return i;
        }
        return -1;
    }

    /**
     * Identity of a clip's source as file and name joined by "|"; collectKeysForName uses it to
     * drop duplicates.
     */
    public static String sourceKey(AudioClip clip) {
        return clip.file + "|" + clip.name;
    }

    /**
     * Tick length of the plain note values by NoteType ordinal, halving from 1920 at ordinal 0 to
     * 30 at ordinal 6; other ordinals give 0. ticksToNoteValue is the inverse.
     */
    public static short noteValueTicks(NoteType noteValue) {
        switch ( noteValue.ordinal() ) {
            case 0:
                return 1920;
            case 1:
                return 960;
            case 2:
                return 480;
            case 3:
                return 240;
            case 4:
                return 120;
            case 5:
                return 60;
            case 6:
                return 30;
            default:
                return 0;
        }
    }

    /**
     * Returns an articulation code for a pitch and chord, or 0. The tests run in order and the
     * first match wins, so the percussion-pitch rules come before the diamond-head and technique
     * ranges. Rests and null chords give 0.
     */
    public static int getArticulationCode(int pitch, Chord chord) {
        if ( chord == null || chord.isRest() )
            return 0;

        if ( isPercussion( pitch ) ) {
            if (isPizzicatoLike( chord ))
                return 46;

            // A percussion tremolo counts only for tremolo kinds 0 or 3 on whole, half or quarter
            // values.
            if ( chord.ornament == Ornament.TREMOLO && (
                    chord.tremoloKind == 0 || chord.tremoloKind == 3 ) ) {
                NoteType noteValue = chord.noteValue;
                if (noteValue == NoteType.WHOLE ||
                        noteValue == NoteType.HALF ||
                        noteValue == NoteType.QUARTER)
                    return 45;
            }
        }

        if (chord.hasSpanMark( 32 ) && pitch == 57)
            return 60;

        if ( chord.noteHead == NoteHead.DIAMOND ) {
            if (pitch >= 27 && pitch <= 32)
                return 32;

            if (pitch >= 33 && pitch <= 40)
                return 32;
        }

        if ( chord.hasSpanMark( 2 ) && (
                pitch == 27 ||
                        pitch == 28 ||
                        pitch == 30 ||
                        pitch == 31 ) )
            return 29;

        PlayingTechnique technique = chord.technique;
        if ( technique == PlayingTechnique.SLAP && pitch >= 33 && pitch <= 40 )
            return 37;

        if ( technique == PlayingTechnique.POP && pitch >= 33 && pitch <= 40 )
            return 38;

        return 0;
    }

    /**
     * Tick value for a chord: on a neutral clef, 30 per grace note; otherwise 60 for baseCycle 2,
     * the note value's ticks for baseCycle 3 (halved when dotCount is 1), and 0 for other cycles.
     * E.g. baseCycle 3 on a quarter gives 480, or 240 with dotCount 1.
     */
    public static int getNoteDelay(int baseCycle, Mood clef, Chord chord) {
        if ( clef == Mood.NEUTRAL && chord.graceNotes != null && chord.graceNotes.size() > 0 )
            return chord.graceNotes.size() * 30;

        if ( baseCycle == 2 )
            return 60;

        if ( baseCycle == 3 ) {
            short ticks = noteValueTicks( chord.noteValue );
            return chord.dotCount == 1 ? ticks / 2 : ticks;
        }

        return 0;
    }

    /**
     * Recomputes one value per measure from baseTicks where rit or accel spans (bits 65536 and
     * 131072, picked with mask 196608) occur, gliding each span from the current value toward a
     * target. Without any span, the result is a copy of the first size base values. measures holds
     * one list of chords per measure, and size is the shorter of the two lists.
     */
    public static ArrayList adjustDurations(List measures, ArrayList baseTicks, boolean ignoreSpans) {
        int size = Math.min( measures.size(), baseTicks.size() );
        ArrayList result = new ArrayList( baseTicks.subList( 0, size ) );
        int[] spanFlags = new int[size];
        boolean[] breakFlags = new boolean[size];
        int[] widths = new int[size];
        boolean hasSpans = false;

        for ( int i = 0; i < size; i++ ) {
            int minDuration = -1;
            // For each measure this gathers the union of span bits, whether any chord has aTempo
            // set, and the shortest chord length, which serves as the measure's interpolation
            // weight. An empty measure weighs 0.
            ArrayList flatNotes = flattenNotes( (List)measures.get( i ) );

            for ( Object noteObj : flatNotes ) {
                Chord note = (Chord)noteObj;

                spanFlags[i] |= note.spanMarks & 196608;
                breakFlags[i] = breakFlags[i] || note.aTempo;

                // ignoreSpans picks the chord's plain ticks instead of its duration ticks.
                int duration = ignoreSpans ? note.getTicks() : note.getDurationTicks();

                if ( minDuration != -1 )
                    duration = Math.min( minDuration, duration );

                minDuration = duration;
            }

            hasSpans = hasSpans || spanFlags[i] != 0;
            widths[i] = Math.max( 0, minDuration );
        }

        if (hasSpans) {
            double factor = 1.0;

            for ( int i = 0; i < size; i++ ) {
                int base = ((Integer)baseTicks.get( i )).intValue();
                // factor carries the ratio reached by an earlier span; aTempo or a change of base
                // value resets it to 1.
                boolean reset = breakFlags[i] || i > 0 && base != ((Integer)baseTicks.get( i - 1 )).intValue();

                if (reset)
                    factor = 1.0;

                int mask = spanFlags[i];
                // When both rit and accel bits are set, rit (65536) decides.
                if ( ( mask & 65536 ) != 0 )
                    mask = 65536;

                if (mask != 0) {
                    long totalWidth = widths[i];
                    int j = i;

                    // The span extends over the following measures that share the bit, stopping at
                    // a measure with aTempo.
                    while ( j + 1 < size && ( spanFlags[j + 1] & mask ) != 0 && !breakFlags[j + 1] ) {
                        j++;
                        totalWidth += widths[j];
                    }

                    double baseLength = base * factor;
                    boolean changes = j + 1 < size && ((Integer)baseTicks.get( j + 1 )).intValue() != base;
                    // The target is the next base value when it differs; otherwise it is 0.8 × the
                    // current value for rit and 1.2 × for accel.
                    double target = changes ? ((Integer)baseTicks.get( j + 1 )).intValue() : baseLength * ( mask == 65536 ? 0.8 : 1.2 );
                    long cumulative = 0L;

                    for (int k = i; k <= j; k++) {
                        // Each measure takes the value at the middle of its weight share. Two
                        // measures of width 240 gliding from 100 toward 80 get weights 0.25 and
                        // 0.75, so 95 and 85, and later measures continue at 80 (factor 0.8).
                        double weight = totalWidth > 0 ? ( cumulative + widths[k] / 2.0 ) / totalWidth :
                                1.0;
                        // Values are kept at 1 or more.
                        int value = (int)Math.max( 1, Math.round( baseLength + ( target - baseLength ) * weight ));

                        result.set( k, Integer.valueOf( value ) );
                        cumulative += widths[k];
                    }

                    // Skips past the span. The factor returns to 1 when the next base differs;
                    // otherwise the reached ratio carries on.
                    i = j;
                    factor = changes ?
                            1.0 :
                            target / base;
                }
                else {
                    result.set( i, Integer.valueOf( (int)Math.max( 1, Math.round( base * factor ) ) ) );
                }
            }
        }

        return result;
    }

    /**
     * Unsigned accidental count by ordinal, equal to the absolute value of
     * getSignedAccidentalCount; chooseKeySpelling picks the candidate with the smallest value.
     */
    public static int getKeyDistance(KeySignature key) {
        switch ( key.ordinal() ) {
            case 0:
            case 8:
                return 1;
            case 1:
            case 9:
                return 2;
            case 2:
            case 10:
                return 3;
            case 3:
            case 11:
                return 4;
            case 4:
            case 12:
                return 5;
            case 5:
            case 13:
                return 6;
            case 6:
            case 14:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * True when some value in keyPitches equals pitch modulo 12, with negatives folded correctly:
     * 13 and 1 match, and so do −11 and 1.
     */
    public static boolean containsPitchClass(ArrayList keyPitches, int pitch) {
        for ( Object pitchObj : keyPitches ) {
            if ( ( ( ( ( (Integer)pitchObj ).intValue() - pitch ) % 12 + 12 ) % 12 ) == 0 )
                return true;
        }
        return false;
    }

    /**
     * Uses the chord's ornament accidental when it is set and fits the requested side: sharp true
     * needs an ornament other than LOWER_MORDENT, sharp false needs LOWER_MORDENT. Otherwise
     * findAccidental decides.
     */
    public static Accidental spellPitch(Chord note, int pitch, boolean sharp) {
        Accidental hint = note.ornamentAccidental;
        boolean useHint = hint != Accidental.NONE &&
                sharp == ( note.ornament != Ornament.LOWER_MORDENT );

        return useHint ? hint : findAccidental( pitch, note );
    }

    /**
     * Returns the letter index 0–6 whose SCALE_OFFSETS entry equals offset. For an offset between
     * letters, sharp keys take the letter below and other keys the letter above: offset 1 gives 0
     * in a sharp key and 1 otherwise, which getAccidentalFor then spells as sharp or flat.
     */
    public static int getScaleDegreeFor(int offset, KeySignature key) {
        int sharpCount = getSignedAccidentalCount( key );
        boolean sharps = sharpCount > 0;
        int fallback = 0;

        for ( int i = 0; i < 7; i++ ) {
            int pitch = SCALE_OFFSETS[i];

            if (pitch == offset)
                return i;

            if (pitch == ( offset + 11 ) % 12 && sharps)
                fallback = i;
            if (pitch == ( offset + 1 ) % 12 && !sharps)
                fallback = i;
        }

        return fallback;
    }

    /**
     * Builds one Marker per section starting at each index from swingMeasureIndices. A section
     * runs to the next index or to the measure count, and its text comes from the longest track's
     * bar. Indexes [0, 4, 10] over 16 measures give lengths 4, 6 and 6; a missing marker text
     * becomes an empty string.
     */
    public static ArrayList buildLabelList(Score input) {
        ArrayList indexes = input.swingMeasureIndices();
        ArrayList result = new ArrayList();
        int size = input.measureCount();
        Staff staff = input.longestTrack();
        int i = 0;

        while (i < indexes.size()) {
            int start = ((Integer)indexes.get( i )).intValue();
            i++;
            int end = i < indexes.size() ? ((Integer)indexes.get( i )).intValue() : size;
            String text = staff.bars.get( start ).marker;
            result.add( new Marker( text != null ? text : "", end - start ) );
        }

        return result;
    }

    /**
     * Swing unit in ticks by QuantizeMode ordinal: 240 for 1, 120 for 2, and 0 for other ordinals
     * and null; 0 means no swing in collectBarNotes.
     */
    public static int getSwingTicks(QuantizeMode mode) {
        if (mode == null)
            return 0;

        switch ( mode.ordinal() ) {
            case 1:
                return 240;
            case 2:
                return 120;
            default:
                return 0;
        }
    }

    /**
     * Signed difference of the two keys' tonic pitch classes from KEY_CIRCLE_STEPS, key2 minus
     * key1, in −11..11 and not reduced modulo 12; a key not found counts as position 0.
     */
    public static int compareKeys(KeySignature key1, KeySignature key2) {
        int keyIndex1 = indexOfKey( key1 );
        int keyIndex2 = indexOfKey( key2 );
        return KEY_CIRCLE_STEPS[keyIndex2] - KEY_CIRCLE_STEPS[keyIndex1];
    }

    /**
     * Returns one QuantizeMode per measure. A bar's beam grouping with ordinal 1, 2 or 3 changes
     * the running mode for that bar and the ones after it. Dotted compound time turns swing off
     * for that bar alone, and null measures get the running mode.
     */
    public static ArrayList resolveSwingLevels(List measures, QuantizeMode baseGroup) {
        ArrayList result = new ArrayList();
        QuantizeMode group = baseGroup == null ?
                QuantizeMode.OFF :
                baseGroup;

        for ( Object measureObj : measures ) {
            Measure measure = (Measure)measureObj;

            if (measure == null) {
                result.add(group);
            }
            else {
                BeamGrouping beam = measure.getBeamGrouping();
                if (beam != null) {
                    switch ( beam.ordinal() ) {
                        case 1:
                            group = QuantizeMode.OFF;

                            break;
                        case 2:
                            group = QuantizeMode.EIGHTH;

                            break;
                        case 3:
                            group = QuantizeMode.SIXTEENTH;
                    }
                }

                Duration timeSignature = measure.timeSignature;
                QuantizeMode swingMode = timeSignature == null ||
                        !timeSignature.isDottedCompound() ?
                        group :
                        QuantizeMode.OFF;

                result.add(swingMode);
            }
        }

        return result;
    }

    /**
     * Spells a pitch as a step index and accidental. The pitch's position in keyDegrees becomes
     * the step, so that list must run parallel to KEY_CIRCLE_PITCHES, as the list from
     * getKeyScalePitches does; keyAccidentals holds the steps 0–6 that take the accidental.
     * Returns null when no step fits.
     */
    public static Note spellPitchNote(int pitch, ArrayList keyDegrees, ArrayList keyAccidentals, Accidental accidental, boolean allowNatural) {
        int index = keyDegrees.indexOf( Integer.valueOf( pitch ) );
        Accidental resolvedAccidental = Accidental.NONE;

        if (index != -1) {
            // A pitch found in the key list takes accidental only on altered steps and stays plain
            // otherwise.
            resolvedAccidental = !keyAccidentals.contains( Integer.valueOf( index % 7 ) ) ?
                    resolvedAccidental :
                    accidental;
        }
        else {
            // A natural pitch outside the key gets an explicit NATURAL when allowNatural is set.
            index = indexOfKeyPitch( pitch );

            if (index != -1) {
                if (allowNatural)
                    resolvedAccidental = Accidental.NATURAL;
            }
            else {
                // Otherwise it is spelled from a neighbouring natural: FLAT looks one above, and
                // anything else is treated as SHARP and looks one below. E.g. 2 as sharp is step 0
                // (value 1) with SHARP; 2 as flat is step 1 (value 3) with FLAT.
                Accidental useAccidental = accidental == Accidental.FLAT ?
                        Accidental.FLAT :
                        Accidental.SHARP;

                int slotPitch = useAccidental == Accidental.SHARP ? pitch - 1 : pitch + 1;

                index = indexOfKeyPitch( slotPitch );
                // A found neighbour gives that accidental; failing that, pitches just outside the
                // range fall back to the end steps, 0 as a flat on step 0 and 50 as a sharp on
                // step 28.
                if (index != -1)
                    resolvedAccidental = useAccidental;
                else if (pitch + 1 == KEY_CIRCLE_PITCHES[0]) {
                    resolvedAccidental = Accidental.FLAT;
                    index = 0;
                }
                else if (pitch - 1 == KEY_CIRCLE_PITCHES[28]) {
                    resolvedAccidental = Accidental.SHARP;
                    index = 28;
                }
            }
        }

        return index != -1 ? new Note( (byte)index, resolvedAccidental ) : null;
    }

    /**
     * Applies a take label to one key group, the items whose names share the part before '#'.
     * Without a time range it switches the whole group. With a range, updateHook splits items at
     * the borders, items inside get a new unique key, later items get new keys per name, and
     * labels and enabled flags are normalized per name before sorting. Returns false for an empty
     * key or when no item of the group with this label lies in the range.
     */
    public static boolean updateSectionLabels(String label, String key, ArrayList items, long beginTime, long endTime, MetadataAccessor accessor, app.model.TickListener updateHook) {
        String sameKey = baseKey( key );

        if (sameKey.length() == 0)
            return false;
        // A negative beginTime, or an empty or inverted range, means the whole clip.
        boolean wholeClip = beginTime < 0L || endTime <= beginTime;
        boolean matched = false;

        for ( Object itemObj : items ) {
            if ( baseKey( accessor.getName( itemObj ) ).equals( sameKey ) &&
                    Objects.equals( accessor.getLabel( itemObj ), label ) &&
                    ( wholeClip ||
                            accessor.getStartTime( itemObj ) < endTime && accessor.getEndTime( itemObj ) > beginTime ) ) {
                matched = true;
            }
        }
        if (!matched)
            return false;

        // Whole clip: for each name with an item carrying this label, items are disabled where the
        // label matches and enabled elsewhere.
        if (wholeClip) {
            Set applying = new HashSet();

            for ( Object itemObj : items ) {
                if ( baseKey( accessor.getName( itemObj ) ).equals( sameKey ) &&
                        Objects.equals( accessor.getLabel( itemObj ), label ) ) {
                    applying.add( accessor.getName( itemObj ) );
                }
            }

            for ( Object itemObj : items ) {
                String sq = accessor.getName( itemObj ) != null ?
                        accessor.getName( itemObj ) :
                        "";
                if (applying.contains(sq))
                    accessor.setEnabled( itemObj, !Objects.equals( accessor.getLabel( itemObj ), label ) );
            }

        }
        else {
            // split items crossing the range borders first
            long[] breaks = { endTime, beginTime };

            // The end border is processed before the begin border; the inner loop reads
            // items.size() on each pass, so items added by the hook are also checked.
            for (int i = 0; i < breaks.length; i++) {
                long tick = breaks[i];

                for (int j = 0; j < items.size(); j++) {
                    Object item = items.get( j );
                    if ( baseKey( accessor.getName( item ) ).equals( sameKey ) &&
                            accessor.getStartTime( item ) < tick &&
                            accessor.getEndTime( item ) > tick) {
                        updateHook.onTick( j, tick );
                    }
                }
            }

            // Items starting inside the range share one new key.
            String splitKey = makeUniqueSectionKey( sameKey );
            Map take = new HashMap();
            Set visit = new LinkedHashSet();

            visit.add( splitKey );

            for ( Object itemObj : items ) {
                if ( !baseKey( accessor.getName( itemObj ) ).equals( sameKey ) )
                    continue;

                if ( accessor.getStartTime( itemObj ) >= beginTime && accessor.getStartTime( itemObj ) < endTime ) {
                    accessor.setLabel( itemObj, splitKey );
                    accessor.setEnabled( itemObj, !accessor.getLabel( itemObj ).equals( label ) );
                }
                else if ( accessor.getStartTime( itemObj ) >= endTime ) {
                    // Items starting at or after the range end get one new key per name, reused
                    // through take.
                    String name = accessor.getName( itemObj );

                    if (!take.containsKey(name)) {
                        String replacement = makeUniqueSectionKey( sameKey );
                        take.put( name, replacement );
                    }

                    accessor.setLabel( itemObj, (String)take.get( name ) );
                    visit.add( accessor.getName( itemObj ) );
                }
                else {
                    visit.add( accessor.getName( itemObj ) );
                }
            }

            // Per name: when its items share a single label (null counts as one), the labels are
            // cleared and the items disabled. When none is disabled, items are enabled only where
            // their label differs from that of the last item.
            for ( Object nameObj : visit ) {
                String name = (String)nameObj;
                List sqv = new ArrayList();
                Set labels = new HashSet();
                boolean anyDisabled = false;

                for ( Object itemObj : items ) {
                    if (name.equals(accessor.getName( itemObj ))) {
                        sqv.add( itemObj );
                        labels.add( accessor.getLabel( itemObj ) );
                        anyDisabled = anyDisabled || !accessor.isEnabled( itemObj );
                    }
                }

                if ( labels.size() == 1 ) {
                    for ( Object itemObj : sqv ) {
                        accessor.setLabel( itemObj, null );
                        accessor.setEnabled( itemObj, false );
                    }
                }
                else if ( !sqv.isEmpty() && !anyDisabled ) {
                    String lastLabel = accessor.getLabel( sqv.get( sqv.size() - 1 ) );

                    for ( Object itemObj : sqv )
                        accessor.setEnabled( itemObj, !Objects.equals( accessor.getLabel( itemObj ), lastLabel ) );
                }
            }

            // Items are sorted with SlotComparator(accessor, 2) as the final step.
            Collections.sort( items, new SlotComparator( accessor, 2 ) );
        }

        return true;
    }

    /**
     * Dynamic text by ordinal: "ppp" for 1 up to "fff" for 8, with "mp" at 4; ordinal 0 and others
     * give an empty string.
     */
    public static String dynamicMarking(DynamicsLevel dynamicsLevel) {
        switch ( dynamicsLevel.ordinal() ) {
            case 1:
                return "ppp";
            case 2:
                return "pp";
            case 3:
                return "p";
            case 5:
                return "mf";
            case 6:
                return "f";
            case 7:
                return "ff";
            case 8:
                return "fff";
            case 4:
                return "mp";
            default:
                return "";
        }
    }

    /**
     * True for non-rest chords with a portamento ornament or with a bend or slide (see
     * hasOrnament).
     */
    public static boolean isPortamentoOrSlide(Chord chord) {
        return chord != null &&
                !chord.isRest() &&
                ( chord.ornament == Ornament.PORTAMENTO || hasOrnament( chord ) );
    }

    /**
     * Exact inverse of noteValueTicks for the seven plain lengths; any other tick count, including
     * dotted ones, falls back to S64TH.
     */
    public static NoteType ticksToNoteValue(int ticks) {
        switch ( ticks ) {
            case 30:
                return NoteType.S64TH;
            case 60:
                return NoteType.T32TH;
            case 120:
                return NoteType.SIXTEENTH;
            case 240:
                return NoteType.EIGHTH;
            case 480:
                return NoteType.QUARTER;
            case 960:
                return NoteType.HALF;
            case 1920:
                return NoteType.WHOLE;
            default:
                return NoteType.S64TH;
        }
    }

    /**
     * Multiplies factors for softer playback: 0.6 for X heads or 0.5 for ghost heads, then 0.9 for
     * mark 2 unless its articulation code is 29, and 0.75 each for hammer-on or pull-off and for
     * diamond heads. Also 0.8 for mark 32 unless the code is 60, 0.8 for left-hand pizzicato on
     * non-percussion pitches, 0.7 for harp harmonics and 0.85 for mark 524288. An X head with mark
     * 2 and no code 29 gives 0.6 × 0.9 = 0.54.
     */
    public static float getVelocityFactor(int pitch, Chord chord) {
        if ( chord == null || chord.isRest() )
            return 1.0f;

        float factor = 1.0f;

        if ( chord.noteHead == NoteHead.X )
            factor = 0.6f;
        else if ( chord.noteHead == NoteHead.GHOST )
            factor = 0.5f;

        if ( chord.hasSpanMark( 2 ) && getArticulationCode( pitch, chord ) != 29 )
            factor *= 0.9f;

        PlayingTechnique technique = chord.technique;

        if ( technique == PlayingTechnique.HAMMER_ON || technique == PlayingTechnique.PULL_OFF )
            factor *= 0.75f;
        if ( chord.noteHead == NoteHead.DIAMOND )
            factor *= 0.75f;
        if ( chord.hasSpanMark( 32 ) && getArticulationCode( pitch, chord ) != 60 )
            factor *= 0.8f;
        if ( chord.technique == PlayingTechnique.LEFT_HAND_PIZZICATO && !isPercussion( pitch ) )
            factor *= 0.8f;
        if ( chord.technique == PlayingTechnique.HARP_HARMONIC )
            factor *= 0.7f;
        if ( chord.hasSpanMark( 524288 ) )
            factor *= 0.85f;

        return factor;
    }

    /**
     * Matches tick counts of two thirds of the plain values (1280 = 1920 × 2/3 down to 20) within
     * 4 ticks, or within 2 for the two shortest; anything else is treated as a quarter.
     */
    public static NoteType approximateNoteValue(int ticks) {
        if (Math.abs( ticks - 1280 ) < 5) {
            return NoteType.WHOLE;
        } else if (Math.abs( ticks - 640 ) < 5) {
            return NoteType.HALF;
        } else if (Math.abs( ticks - 320 ) < 5) {
            return NoteType.QUARTER;
        } else if (Math.abs( ticks - 160 ) < 5) {
            return NoteType.EIGHTH;
        } else if (Math.abs( ticks - 80 ) < 5) {
            return NoteType.SIXTEENTH;
        } else if (Math.abs( ticks - 40 ) < 3) {
            return NoteType.T32TH;
        } else if (Math.abs( ticks - 20 ) < 3)
            return NoteType.S64TH;
        else
            return NoteType.QUARTER;
    }

    /**
     * Encodes seven base-3 digits plus 1, with place i worth 3^i. The digit at letter becomes
     * value, and the others are copied from state, or set to 1 when state is 0 or less.
     * encodeAccidentalState(0, -1, 1) gives the all-natural 1094, and setting place 2 to 2 gives
     * 1103.
     */
    public static int encodeAccidentalState(int state, int letter, int value) {
        int result = 1;
        int place = 1;

        for (int i = 0; i < 7; i++) {
            int digit = i == letter ? value : state > 0 ? digitAtPlace( state, i ) : 1;
            result += digit * place;
            place *= 3;
        }

        return result;
    }

    /**
     * SHARP for the seven sharp keys, FLAT for the seven flat keys, NONE for the rest.
     */
    public static Accidental getKeyAccidentalType(KeySignature keySignature) {
        if (keySignature == KeySignature.ONE_SHARP ||
                keySignature == KeySignature.TWO_SHARPS ||
                keySignature == KeySignature.THREE_SHARPS ||
                keySignature == KeySignature.FOUR_SHARPS ||
                keySignature == KeySignature.FIVE_SHARPS ||
                keySignature == KeySignature.SIX_SHARPS ||
                keySignature == KeySignature.SEVEN_SHARPS)
            return Accidental.SHARP;

        if (keySignature == KeySignature.ONE_FLAT ||
                keySignature == KeySignature.TWO_FLATS ||
                keySignature == KeySignature.THREE_FLATS ||
                keySignature == KeySignature.FOUR_FLATS ||
                keySignature == KeySignature.FIVE_FLATS ||
                keySignature == KeySignature.SIX_FLATS ||
                keySignature == KeySignature.SEVEN_FLATS)
            return Accidental.FLAT;

        return Accidental.NONE;
    }

    /**
     * Maps a signed fifths count −7..7 to a key; values outside that range fall back to no
     * accidentals.
     */
    public static KeySignature keyFromFifths(byte fifths) {
        switch ( fifths ) {
            case -7:
                return KeySignature.SEVEN_FLATS;
            case -6:
                return KeySignature.SIX_FLATS;
            case -5:
                return KeySignature.FIVE_FLATS;
            case -4:
                return KeySignature.FOUR_FLATS;
            case -3:
                return KeySignature.THREE_FLATS;
            case -2:
                return KeySignature.TWO_FLATS;
            case -1:
                return KeySignature.ONE_FLAT;
            case 0:
                return KeySignature.NO_ACCIDENTALS;
            case 1:
                return KeySignature.ONE_SHARP;
            case 2:
                return KeySignature.TWO_SHARPS;
            case 3:
                return KeySignature.THREE_SHARPS;
            case 4:
                return KeySignature.FOUR_SHARPS;
            case 5:
                return KeySignature.FIVE_SHARPS;
            case 6:
                return KeySignature.SIX_SHARPS;
            case 7:
                return KeySignature.SEVEN_SHARPS;
            default:
                return KeySignature.NO_ACCIDENTALS;
        }
    }

    /**
     * Spells pitch class pitch against letter scaleDegree. The gap to SCALE_OFFSETS[scaleDegree]
     * is folded into −5..6; ±1 gives sharp or flat, ±2 double sharp or double flat, and anything
     * else NONE. E.g. pitch 6 on letter 3 (offset 5) is a sharp, and pitch 10 on letter 6 (offset
     * 11) a flat.
     */
    public static Accidental getAccidentalFor(int pitch, int scaleDegree) {
        int diff = ( pitch - SCALE_OFFSETS[scaleDegree] ) % 12;
        diff = ( diff + 12 ) % 12;

        if ( diff > 6 )
            diff = diff - 12;

        if (diff == 1)
            return Accidental.SHARP;
        if (diff == -1)
            return Accidental.FLAT;
        if (diff == 2)
            return Accidental.DOUBLE_SHARP;
        if (diff == -2)
            return Accidental.DOUBLE_FLAT;

        return Accidental.NONE;
    }

    /**
     * Position of key in KEY_SIGNATURES; a key not found gives 0, the seven-sharp entry.
     */
    public static int indexOfKey(KeySignature key) {
        for ( int i = 0; i < 15; i++ ) {
            if (key == KEY_SIGNATURES[i])
                return i;
        }
        return 0;
    }

    /**
     * Joins spanningChords with the sameStaffItems they overlap under one label. The range runs
     * from the first spanning item's start to the latest end. The label is the first non-empty
     * name among overlapped items, or a new uppercase UUID when there is an overlap or more than
     * one spanning item; a single spanning item without overlap gets a null label.
     */
    public static void linkTiedNotes(List spanningChords, List sameStaffItems, boolean hasOverlap, MetadataAccessor accessor, SpanListener updateHook) {
        if ( spanningChords.isEmpty() )
            return;

        long beginTime = accessor.getStartTime( spanningChords.get( 0 ) );

        long endTime = beginTime;
        for ( Object keyObj : spanningChords ) {
            endTime = Math.max( endTime, accessor.getEndTime( keyObj ) );
        }

        ArrayList overlapping = new ArrayList();
        String label = null;

        for ( Object existingObj : sameStaffItems ) {
            if ( accessor.getEndTime( existingObj ) > beginTime && accessor.getStartTime( existingObj ) < endTime ) {
                overlapping.add( existingObj );
                if (label == null && accessor.getName( existingObj ) != null && accessor.getName( existingObj ).length() > 0) {
                    label = accessor.getName( existingObj );
                }
            }
        }

        if ( ( !overlapping.isEmpty() || spanningChords.size() > 1 ) && label == null )
            label = UUID.randomUUID().toString().toUpperCase();

        // Without hasOverlap, overlapped items adopt the label and are enabled; with it, only
        // items whose key group differs are relabelled.
        String labelBase = baseKey( label );
        for ( Object existingObj : overlapping ) {
            if (!hasOverlap) {
                accessor.setLabel( existingObj, label );
                accessor.setEnabled( existingObj, true );
            }
            else if ( !baseKey( accessor.getName( existingObj ) ).equals( labelBase ) )
                accessor.setLabel( existingObj, label );
        }

        boolean conflict = hasOverlap && !overlapping.isEmpty();

        for (int i = 0; i < spanningChords.size(); i++) {
            Object keyObj = spanningChords.get( i );
            accessor.setLabel( keyObj, label );
            // Spanning items are enabled except the last one, unless a conflict enables all of
            // them, and each is appended to sameStaffItems.
            accessor.setEnabled( keyObj, conflict || i + 1 < spanningChords.size() );
            sameStaffItems.add( keyObj );
        }

        if (conflict) {
            // On conflict the hook receives the last spanning item's label, the chosen label and
            // the covered range.
            updateHook.onSpan( accessor.getLabel( spanningChords.get( spanningChords.size() - 1 ) ), label, beginTime, endTime );
        }
    }

    /**
     * Rebuilds a spelled Note's pitch from its step value and single or double accidental, moves
     * it by offset and respells it with natural signs allowed; note.pitch must be a valid
     * KEY_CIRCLE_PITCHES index.
     */
    public static Note respellPitch(Note note, ArrayList keyDegrees, ArrayList keyAccidentals, Accidental accidental, int offset) {
        int pitch = KEY_CIRCLE_PITCHES[note.pitch];

        if ( note.accidental == Accidental.SHARP )
            pitch++;
        else if ( note.accidental == Accidental.FLAT )
            pitch--;

        else if ( note.accidental == Accidental.DOUBLE_SHARP )
            pitch += 2;
        else if ( note.accidental == Accidental.DOUBLE_FLAT )
            pitch -= 2;

        return spellPitchNote( pitch + offset, keyDegrees, keyAccidentals, accidental, true );
    }

    /**
     * Adds weight to slot.pitchWeights for each note of non-grace, non-rest chords that start
     * within [minTick, maxTick) of the bar; a chord starting before minTick adds nothing, even if
     * it sounds into the range. keyOffset is this staff's shift, trackWeight scales the weight,
     * and primary lets the notes compete for the slot's anchor.
     */
    public static void accumulatePitchWeights(
            List chords,
            Measure measure,
            int minTick,
            int maxTick,
            ChordSlot slot,
            int keyOffset,
            float trackWeight,
            boolean primary
    ) {
        int tick = 0;

        if (chords == null)
            return;

        for ( Object chordObj : chords ) {
            Chord chord = (Chord)chordObj;

            // Grace chords neither count nor advance time.
            if ( chord.grace )
                continue;

            short noteTicks = chord.getDurationTicks();

            if ( tick >= minTick && tick < maxTick && ( !chord.isRest() ) ) {
                // Weight is the length in quarters (480 ticks), times 3 on the downbeat or 2 on
                // another beat start, times the track weight: a quarter at tick 0 on a 1.5 track
                // weighs 1 × 3 × 1.5 = 4.5.
                float weight = noteTicks / 480.0f;
                float bonus = 1.0f;

                // downbeat and beat starts weigh more
                if ( tick == 0 ) {
                    bonus = 3.0f;
                }
                else {
                    short beatTicks = measure.getBeatDisplay().getTicks();
                    // A non-positive beat length falls back to 480.
                    if ( beatTicks <= 0 )
                        beatTicks = 480;
                    if ( tick % beatTicks == 0 )
                        bonus = 2.0f;
                }

                weight *= bonus;
                weight *= trackWeight;

                for ( Object noteObj : chord.notes ) {
                    Note note = (Note)noteObj;
                    Accidental oldAccidental = note.accidental;

                    // The inherited accidental is applied only to compute the MIDI pitch, and the
                    // note's own accidental is restored right after, so the score is left as it
                    // was.
                    MiscUtils.applyInheritedAccidental( note, measure );

                    int midiPitch = note.midiPitch( measure.staffType );
                    note.accidental = oldAccidental;
                    int pitch = midiPitch + keyOffset;
                    // Pitch class relative to the slot's tonic, folded into 0..11 for negative
                    // differences.
                    int pitchClass = ( ( pitch - slot.keyOffset ) % 12 + 12 ) % 12;

                    slot.pitchWeights[pitchClass] += weight;
                    slot.totalWeight += weight;

                    if (primary) {
                        int barOld = slot.anchorBar;
                        // anchorBar stores the start tick and anchorTick the pitch of the current
                        // anchor; an earlier start wins, then a lower pitch, so the anchor is the
                        // lowest of the first-sounding notes.
                        boolean older = tick < barOld || tick == barOld && pitch < slot.anchorTick;

                        if (older) {
                            slot.anchorBar = tick;
                            slot.anchorTick = pitch;
                            slot.anchorPitch = pitchClass;
                        }
                    }
                }
            }

            tick += noteTicks;
        }
    }

    /**
     * Picks the key whose tonic lies baseCycle semitones from currentKey's tonic. When two
     * KEY_SIGNATURES entries share that pitch class, the smaller getKeyDistance wins and a tie
     * keeps the first; e.g. pitch class 1 matches positions 0 and 12.
     */
    public static KeySignature chooseKeySpelling(int baseCycle, KeySignature currentKey) {
        int keyIdx = indexOfKey( currentKey );
        // The loops normalize by whole turns of 12, so any int offset works.
        int pc = KEY_CIRCLE_STEPS[keyIdx] + baseCycle;
        while ( pc < 0 ) {
            pc += 12;
        }
        while ( pc >= 12 ) {
            pc -= 12;
        }
        ArrayList candidates = new ArrayList();

        for ( int i = 0; i < 15; i++ ) {
            if ( KEY_CIRCLE_STEPS[i] == pc )
                candidates.add( KEY_SIGNATURES[i] );
        }
        if (candidates.size() == 1)
            return (KeySignature)candidates.get( 0 );

        int bestScore = 1000;
        KeySignature bestKey = (KeySignature)candidates.get( 0 );

        for ( Object candidateObj : candidates ) {
            KeySignature candidate = (KeySignature)candidateObj;
            int score = getKeyDistance( candidate );

            if (score < bestScore) {
                bestScore = score;
                bestKey = candidate;
            }
        }

        return bestKey;
    }

    /**
     * Raises chord.releaseOffset, treated here as a velocity, for accents and sforzando. Accent
     * strength is the largest of 20, 28 and 4 for the ACCENTO, MARCATO and TENUTO articulations
     * present. Nothing changes when there is no accent and sforzando is 1.
     */
    public static void applyNoteVelocity(Chord chord) {
        int accent = 0;

        for ( Object articulationObj : chord.articulations ) {
            Articulation2 articulation = (Articulation2)articulationObj;

            if (articulation == Articulation2.ACCENTO)
                accent = Math.max( accent, 20 );
            else if (articulation == Articulation2.MARCATO)
                accent = Math.max( accent, 28 );
            else if (articulation == Articulation2.TENUTO)
                accent = Math.max( accent, 4 );
        }

        if (accent > 0 || chord.sforzando != 1) {
            int velocity = chord.releaseOffset;

            // A non-positive stored value starts from 63.
            if ( velocity <= 0 )
                velocity = 63;

            // DurationKind.kindOf(sforzando) picks the boost: 0 adds nothing, 3 adds 44, 6 adds 36
            // with a floor of 95, 7 adds 44 with a floor of 111, and others add 36, each capped at
            // 127. E.g. 80 with kind 6 and a MARCATO gives 116, then 116 + 28 capped to 127.
            switch ( DurationKind.kindOf( chord.sforzando ) ) {
                case 0:
                    break;
                case 3:
                    velocity += 44;
                    velocity = Math.min( 127, velocity);
                    break;
                case 6:
                    velocity += 36;
                    velocity = Math.min( 127, Math.max( 95, velocity ) );
                    break;
                case 7:
                    velocity += 44;
                    velocity = Math.min( 127, Math.max( 111, velocity ) );
                    break;
                default:
                    velocity += 36;
                    velocity = Math.min( 127, velocity );
                    break;
            }

            chord.releaseOffset = (short)Math.min( 127, velocity + accent );
        }
    }

    /**
     * Respells a sequence of keys. An entry equal to its predecessor repeats the last result,
     * anchor becomes keySignature, and other keys are moved by cycle semitones through
     * chooseKeySpelling.
     */
    public static ArrayList respellKeySequence(ArrayList keys, int cycle, KeySignature anchor, KeySignature keySignature) {
        ArrayList result = new ArrayList();

        for ( int i = 0; i < keys.size(); i++ ) {
            KeySignature previous = i == 0 ? null : (KeySignature)keys.get( i - 1 );
            KeySignature current = (KeySignature)keys.get( i );

            if ( previous != null && current == previous ) {
                result.add( (KeySignature)CollectionHelpers.itemFromEnd( result, 1 ) );
            }
            else {
                result.add( current == anchor ?
                        keySignature :
                        chooseKeySpelling( cycle, current ) );
            }
        }

        return result;
    }

    /**
     * Lays out one voice of a row of measures on bar-relative ticks, resets the chords' offsets
     * and, when swing applies, shifts off-beat starts and ends through setNoteOffsets. offset 2
     * picks the second voice. The first measure starts at rowOffset and later measures at 0;
     * swingGroups holds one mode per measure, as resolveSwingLevels builds it.
     */
    public static void collectBarNotes(List measures, int offset, int rowOffset, List swingGroups, int swingRatio) {
        ArrayList chords = new ArrayList();
        ArrayList ticks = new ArrayList();
        ArrayList durations = new ArrayList();
        ArrayList swingLevels = new ArrayList();
        boolean hasSwing = false;

        for ( int measureIndex = 0; measureIndex < measures.size(); measureIndex++ ) {
            Measure measure = (Measure)measures.get( measureIndex );

            if ( measure == null )
                continue;

            List source = offset == 2 ? measure.auxNotes : measure.notes;
            int tick = measureIndex == 0 ? rowOffset : 0;
            int level = getSwingTicks( measureIndex < swingGroups.size() ?
                    (QuantizeMode)swingGroups.get( measureIndex ) :
                    QuantizeMode.OFF );

            hasSwing = hasSwing || level > 0;

            // An empty voice adds a new rest of bar length to the working lists only; the measure
            // itself is not changed.
            if ( source.isEmpty() ) {
                chords.add( Chord.createRest() );
                ticks.add( Integer.valueOf( tick ) );
                durations.add( Integer.valueOf( measure.timeSignature != null ? measure.timeSignature.getTicks() : 0 ) );
                swingLevels.add( Integer.valueOf( level ) );
            }
            else {
                for ( Object chordObj : source ) {
                    Chord added = (Chord)chordObj;
                    // Clears earlier swing offsets before new ones are worked out.
                    setNoteOffsets( added, 0, 0 );
                    chords.add( added );
                    ticks.add( Integer.valueOf( tick ) );
                    // A bar-less whole rest with the listed field values counts as a full bar of
                    // the measure's time signature; other chords use their duration ticks.
                    int duration = added.bar == null &&
                            added.isRest() &&
                            added.noteValue == NoteType.WHOLE &&
                            measure.timeSignature != null &&
                            added.cachedDurationTicks == 0 &&
                            added.dotCount == 1 &&
                            added.tupletCount == 1 ?
                            measure.timeSignature.getTicks() :
                            added.getDurationTicks();

                    durations.add( Integer.valueOf( duration ) );
                    swingLevels.add( Integer.valueOf( level ) );
                    tick += duration;
                }
            }
        }

        // Swing runs only for ratios above 50 and when some measure has a swing unit.
        if (hasSwing && swingRatio > 50) {
            for (int i = 0; i < chords.size(); i++) {
                Chord note = (Chord)chords.get( i );
                int level = ((Integer)swingLevels.get( i )).intValue();

                if ( level != 0 && !note.isRest() && note.tupletCount == 1 && !note.tremolo ) {
                    int levelTicks = level * 2;
                    // levelTicks is the swing pair and shift its share past straight: level 240
                    // and ratio 66 give pair 480 and shift round(16 × 480 / 100) = 77.
                    int shift = (int)Math.round( ( swingRatio - 50 ) * levelTicks / 100.0 );

                    int tickStart = ((Integer)ticks.get( i )).intValue();
                    int duration = ((Integer)durations.get( i )).intValue();
                    // A boundary is off-beat when it lies halfway into a pair and neither chord
                    // next to it is shorter than the swing unit; hasLowerNeighbor at i + 1 checks
                    // this chord and the one after its end.
                    boolean startIsOffBeat = tickStart % levelTicks == level && !hasLowerNeighbor( durations, i, level );
                    boolean endIsOffBeat = ( tickStart + duration ) % levelTicks == level &&
                            !hasLowerNeighbor( durations, i + 1, level );

                    int before = startIsOffBeat ? shift : 0;
                    int after = endIsOffBeat ? shift : 0;

                    // Only chords with a non-zero shift are touched; before lands in cachedSpan,
                    // and after in cachedOffset and the notes' playbackTick.
                    if ( before != 0 || after != 0 )
                        setNoteOffsets( note, before, after );
                }
            }
        }
    }

    /**
     * True when both slots hold notes and their active pitch-class sets share less than half of
     * their union: {0, 4, 7} against {2, 7, 11} share 1 of 5, so 0.2, and the slots are distinct.
     */
    public static boolean areChordsDistinct(ChordSlot a, ChordSlot b) {
        if (a.totalWeight <= 0.0f || b.totalWeight <= 0.0f)
            return false;

        HashSet aPitches = getActivePitchClasses( a );
        HashSet bPitches = getActivePitchClasses( b );

        HashSet common = new HashSet( aPitches );
        common.retainAll( bPitches );

        HashSet union = new HashSet( aPitches );
        union.addAll( bPitches );

        return union.size() > 0 && (float)common.size() / union.size() < 0.5f;
    }

    /**
     * Gives a plain trill to non-rest chords without an ornament that carry mark 262144, the
     * FLAG_BITS value paired with "trill-line".
     */
    public static void convertRollsToTrills(List chords) {
        for ( Object chordObj : chords ) {
            Chord chord = (Chord)chordObj;

            if ( chord.hasSpanMark( 262144 ) && chord.ornament == Ornament.ORNAMENT_NONE && !chord.isRest() )
                chord.ornament = Ornament.TRILL;
        }
    }

    /**
     * True for non-rest chords with a bend, a slide in or a slide out.
     */
    public static boolean hasOrnament(Chord chord) {
        return chord != null &&
                !chord.isRest() &&
                ( chord.bend != BendRelease.NONE || chord.slideIn != Placement.NONE || chord.slideOut != JumpDirection.NONE );
    }

    /**
     * Collects the distinct source keys (file|name) of clips whose take group has the same part
     * before '#' as name; an empty name gives an empty list.
     */
    public static ArrayList collectKeysForName(String name, List items) {
        String baseName = baseKey( name );
        ArrayList keys = new ArrayList();

        if (baseName.length() == 0)
            return keys;

        for ( Object itemObj : items ) {
            String key = sourceKey( (AudioClip)itemObj );
            if ( baseKey( ( (AudioClip)itemObj ).takeGroup ).equals( baseName ) && !keys.contains( key ) )
                keys.add( key );
        }

        return keys;
    }

    /**
     * Returns cycle, treated as a velocity, lowered for the chord. It is capped at 60 for X heads,
     * scaled by 0.4 for mark 2 unless the articulation code is 29, and capped at 120 for mark
     * 2097152, but never goes below the smaller of cycle and 12. E.g. 100 with mark 2 gives 40,
     * while 20 gives 8 and is raised back to 12.
     */
    public static int getClampedVelocity(Chord note, int pitch, int cycle) {
        if ( note == null || note.isRest() )
            return cycle;

        int velocity = cycle;

        if ( note.noteHead == NoteHead.X )
            velocity = Math.min( velocity, 60 );

        if ( note.hasSpanMark( 2 ) && getArticulationCode( pitch, note ) != 29 )
            velocity = Math.round( velocity * 0.4f );

        if ( note.hasSpanMark( 2097152 ) )
            velocity = Math.min( velocity, 120 );

        return Math.max( Math.min( cycle, 12 ), velocity );
    }

    /**
     * Controller/value pairs in MIDI order: 101 and 100 at 0 select registered parameter 0
     * (pitch-bend sensitivity), data entry 6 and 38 write 12 and 0, and 101/100 at 127 deselect
     * it; the 12 matches the ±12-semitone scale of toPitchBend.
     */
    public static int[][] getDefaultControllers() {
        return new int[][] { { 101, 0 }, { 100, 0 }, { 6, 12 }, { 38, 0 }, { 101, 127 }, { 100, 127 } };
    }

    /**
     * Fixed set of pitch numbers treated as percussion by the playback helpers: 41–45, 49, 50 and
     * 111.
     */
    public static boolean isPercussion(int pitch) {
        return pitch >= 41 && pitch <= 45 ||
                pitch == 49 ||
                pitch == 50 ||
                pitch == 111;
    }

    /**
     * Builds a pitch-bend curve for one chord as [tick, value] pairs. It first lists [time,
     * semitones] breakpoints for slide in, bend or pre-bend release and slide out. It then
     * interpolates them linearly in steps of about ten ticks, keeping only points where the 14-bit
     * value changes. nextInterval is the semitone step to the following note, used by a NEXT slide
     * out.
     */
    public static ArrayList buildPitchBendCurve(Chord note, int ticks, Integer nextInterval) {
        ArrayList bendPoints = new ArrayList();
        ArrayList prevLevel = new ArrayList();
        // Very short chords are treated as 12 ticks long.
        int span = Math.max( 12, ticks );

        boolean preBendRelease = note.bend == BendRelease.PRE_BEND_RELEASE;

        // A pre-bend release starts 2 semitones up, which is also the level a slide in settles on.
        double releasedSemis = preBendRelease ? 2.0 : 0.0;
        double currentSemis = preBendRelease ? 2.0 : 0.0;

        Placement slideIn = note.slideIn;

        // A slide in starts 3 semitones below or above and reaches the released level after a
        // quarter of the span, at most 120 ticks.
        currentSemis += slideIn == Placement.BELOW ? -3.0 : slideIn == Placement.ABOVE ? 3.0 : 0.0;

        prevLevel.add( new double[] { 0.0, currentSemis } );

        double startTime = 0.0;

        if ( note.slideIn != Placement.NONE ) {
            startTime = Math.min( span / 4.0, 120.0 );
            prevLevel.add( new double[] { startTime, releasedSemis } );
            currentSemis = releasedSemis;
        }

        // A bend holds until span/12 (at most 30 ticks) or the slide-in end, then rises over
        // span/3 (at most 240 ticks) to its target above the released level. For a 480-tick chord
        // with target 2 the points are [0, 0], [30, 0], [190, 2].
        if ( note.bend == BendRelease.QUARTER || note.bend == BendRelease.HALF || note.bend == BendRelease.FULL || note.bend == BendRelease.FULL_RELEASE ) {
            startTime = Math.max( startTime, Math.min( span / 12.0, 30.0 ) );
            prevLevel.add( new double[] { startTime, currentSemis } );

            startTime = Math.min( span / 3.0, 240.0 ) + startTime;

            double targetSemis;
            // Target semitones by bend ordinal: 1 gives 0.5, 2 gives 1, and 3 to 5 give 2.
            switch ( note.bend.ordinal() ) {
                case 1:
                    targetSemis = 0.5;
                    break;
                case 2:
                    targetSemis = 1.0;
                    break;
                case 3:
                case 4:
                case 5:
                    targetSemis = 2.0;
                    break;
                default:
                    targetSemis = 0.0;
                    break;
            }

            currentSemis = releasedSemis + targetSemis;
            prevLevel.add(new double[] { startTime, currentSemis });

            // A full release holds until 55% of the span, then falls back to 0 over span/3 (at
            // most 240 ticks), ending no later than the span.
            if ( note.bend == BendRelease.FULL_RELEASE ) {
                startTime = Math.max( startTime, span * 0.55 );
                prevLevel.add( new double[] { startTime, currentSemis } );

                startTime = Math.min( span, Math.min( span / 3.0, 240.0 ) + startTime );
                prevLevel.add( new double[] { startTime, 0.0 } );
                currentSemis = 0.0;
            }
        }
        else if ( preBendRelease ) {
            // A pre-bend release without a bend holds 2 semitones until 40% of the span and then
            // releases to 0.
            startTime = Math.max( startTime, span * 0.4 );
            prevLevel.add( new double[] { startTime, currentSemis } );

            startTime = Math.min( span, Math.min( span / 3.0, 240.0 ) + startTime );
            prevLevel.add( new double[] { startTime, 0.0 } );
            currentSemis = 0.0;
        }

        // A slide out up or down moves 5 semitones over the last third of the chord, at most 240
        // ticks.
        if ( note.slideOut == JumpDirection.DOWN || note.slideOut == JumpDirection.UP ) {
            prevLevel.add( new double[] { Math.max( startTime, span - Math.min( span / 3.0, 240.0 ) ), currentSemis } );

            prevLevel.add( new double[] { span, currentSemis + ( note.slideOut == JumpDirection.DOWN ? -5.0 : 5.0 ) } );
        }
        else if ( note.slideOut == JumpDirection.NEXT && nextInterval != null && nextInterval.intValue() != 0 && Math.abs( nextInterval.intValue() ) <= 12 ) {
            // A NEXT slide glides over the last quarter (at most 240 ticks) toward the next note
            // and reaches the interval one tick before the end; a unison or an interval beyond an
            // octave gets no glide.
            prevLevel.add(new double[] { Math.max( startTime, span - Math.min( span / 4.0, 240.0 ) ), currentSemis });

            prevLevel.add( new double[] { span - 1, nextInterval.intValue() });
        }

        // interpolate the break points in steps of about ten ticks
        int globalFromP = Integer.MIN_VALUE;

        for (int i = 0; i < prevLevel.size(); i++) {
            double[] p = (double[])prevLevel.get( i );
            if (i == 0) {
                // The first breakpoint is always emitted at tick 0.
                globalFromP = toPitchBend( p[1] );
                bendPoints.add( new int[] { 0, globalFromP } );
            }
            else {
                double[] prev = (double[])prevLevel.get( i - 1 );
                double duration = p[0] - prev[0];
                int steps = Math.max( 1, (int)Math.round( duration / 10.0 ) );

                for (int step = 1; step <= steps; step++) {
                    int t = (int)Math.round( duration * step / (double)steps + prev[0] );
                    double value = ( p[1] - prev[1] ) * step / (double)steps + prev[1];
                    int bend = toPitchBend( value );

                    // Points repeating the previous value are dropped; globalFromP tracks the last
                    // emitted value.
                    if (bend != globalFromP || step == steps) {
                        if (bend != globalFromP) {
                            bendPoints.add( new int[] { t, bend });
                        }
                        globalFromP = bend;
                    }
                }
            }
        }

        return bendPoints;
    }

    /**
     * True for non-rest chords played flutter-tongue without an ornament.
     */
    public static boolean isFlutterTongue(Chord note) {
        return !note.isRest() &&
                note.technique == PlayingTechnique.FLUTTER_TONGUE &&
                note.ornament == Ornament.ORNAMENT_NONE;
    }

    /**
     * Converts semitones to a 14-bit pitch-bend value centred on 8192 with 8191/12 per semitone,
     * clamped to 0..16383: +2 gives 9557, +12 gives 16383 and −12 gives 1.
     */
    public static int toPitchBend(double semitones) {
        return Math.max( 0, Math.min( 16383, (int)Math.round( semitones * 8191.0 / 12.0 + 8192.0 ) ) );
    }

    /**
     * Decides the minor flag that buildAccompanimentTrack uses to move the tonic 9 semitones up.
     * Notes of both voices of each referenced bar are weighed by length in quarters at three pitch
     * classes: the key's tonic, 9 above and 8 above. Any weight 8 above is enough; otherwise the
     * last note of the first staff's first voice must be 9 above, and that class must weigh at
     * least as much as the tonic.
     */
    public static boolean isTonicDominant(KeySignature keySignature, Iterable references) {
        int circleDegree = getKeyCircleDegree( keySignature );
        int canonicalPc = ( circleDegree + 9 ) % 12;
        int canonicalDeg = ( circleDegree + 8 ) % 12;
        float tonicWeight = 0.0f;
        float secondWeight = 0.0f;
        float dominantWeight = 0.0f;
        int channel = -1;

        for ( Object referenceObj : references ) {
            MeasureRef reference = (MeasureRef)referenceObj;
            Measure measure = reference.measure;

            for (int layer = 1; layer <= 2; layer++) {
                List notes = layer == 1 ? measure.notes : measure.auxNotes;

                if (notes == null)
                    continue;

                for ( Object noteObj : notes ) {
                    Chord note = (Chord)noteObj;

                    if ( note.isRest() || note.grace )
                        continue;

                    float weight = note.getDurationTicks() / 480.0f;

                    for ( Object innerObj : note.notes ) {
                        Note inner = (Note)innerObj;
                        Accidental oldAccidental = inner.accidental;

                        // Inherited accidentals are applied for the pitch and then restored, as in
                        // accumulatePitchWeights.
                        MiscUtils.applyInheritedAccidental( inner, measure );

                        int previous = channel;
                        int pitch = inner.midiPitch( measure.staffType );
                        inner.accidental = oldAccidental;

                        // Pitch class with the staff's shift added, folded into 0..11.
                        channel = ( pitch + reference.index ) % 12;
                        channel = ( channel + 12 ) % 12;

                        if (channel == circleDegree)
                            tonicWeight += weight;
                        if (channel == canonicalPc)
                            dominantWeight += weight;
                        if (channel == canonicalDeg)
                            secondWeight += weight;

                        // only the first voice of the selected staff decides the last note
                        if ( !reference.selected || layer != 1 )
                            channel = previous;
                    }
                }
            }
        }

        return secondWeight > 0.0f || channel == canonicalPc && dominantWeight >= tonicWeight;
    }

    /**
     * Copies a bundled sound font from the assets into LoopLibrary/app of the files folder and
     * returns it, or null when there is no Context or on any error. An existing copy with the
     * asset's length is reused as it is.
     */
    public static File extractSoundFont(String fileName) {
        Context ctx = AppSettings.appContext;

        if (ctx == null)
            return null;

        File extracted = new File(ctx.getFilesDir(), "LoopLibrary/app/".concat(fileName));

        try {
            long length;

            // The descriptor only supplies the length; openFd throws for compressed assets, which
            // ends in the catch and returns null.
            try (AssetFileDescriptor fd = ctx.getAssets().openFd("LoopLibrary/banks/".concat(fileName))) {
                length = fd.getLength();
            }

            if (extracted.exists() && extracted.length() == length)
                return extracted;

            extracted.getParentFile().mkdirs();

            // copy into a temporary file first so an interrupted copy is never used
            File partFile = new File(extracted.getPath() + ".part");

            try (InputStream src = ctx.getAssets().open("LoopLibrary/banks/".concat(fileName))) {
                try (OutputStream dst = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[65536];
                    int read;

                    while ((read = src.read(buffer)) > 0)
                        dst.write(buffer, 0, read);
                }
            }

            // A failed rename gives null.
            return partFile.renameTo(extracted) ? extracted : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when both chords hold the same number of notes and each note of chord1 is found in
     * chord2 by pitch; a null chord2 gives false, and chord1 must not be null.
     */
    public static boolean hasSameChordPitches(Chord chord1, Chord chord2) {
        if (chord2 == null || chord1.notes.size() != chord2.notes.size()) {
            return false;
        }
        for (int i = 0; i < chord1.notes.size(); i++) {
            if (!chord2.hasNoteAt(((Note) chord1.notes.get(i)).pitch)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lists n, then its divisors from n/2 down to 2, then 1, in descending order: 12 gives [12, 6,
     * 4, 3, 2, 1], and n of 1 or less gives [1].
     */
    public static ArrayList divisorsOf(int n) {
        ArrayList result = new ArrayList();
        if (n > 1) {
            result.add(Integer.valueOf(n));
        }
        for (int i = n / 2; i > 1; i--) {
            if (n % i == 0) {
                result.add(Integer.valueOf(i));
            }
        }
        result.add(Integer.valueOf(1));
        return result;
    }

    /**
     * True for left-hand or snap pizzicato techniques or for span marks 16 or 256; null gives
     * false.
     */
    public static boolean isPizzicatoLike(Chord note) {
        return note != null && (note.technique == PlayingTechnique.LEFT_HAND_PIZZICATO || note.technique == PlayingTechnique.SNAP_PIZZICATO || note.hasSpanMark(16) || note.hasSpanMark(256));
    }

    /**
     * Finds beam groups for one voice of a bar (offset 1 for the first, otherwise the second) and
     * sets each group's stem direction. Runs of short non-tuplet notes are grouped per beat,
     * repeated with the beat halved down to 240 ticks. Overlaps are then pruned, end rests
     * trimmed, the BeamRule entries in rules appended and sorted, and directions set. Bars flagged
     * playable yield no groups.
     */
    public static ArrayList computeBeamGroups(Measure measure, ArrayList rules, boolean ok, int offset) {
        ArrayList groups = new ArrayList();
        if (measure.playable) {
            return groups;
        }
        List notes = offset == 1 ? measure.notes : measure.auxNotes;
        if (measure.timeSignature == null) {
            System.out.println();
        }
        short barTicks = measure.timeSignature.getTicks();
        // Beat length comes from the bar's measureLength, and each pass of the outer loop halves
        // it, so a 720-tick beat also scans at 360 but stops before 180.
        int beatTicks = measure.measureLength.getTicks();

        // beam runs of short notes within each beat, halving the beat down to an eighth
        while (beatTicks >= 240) {
            int start = -1;
            int tick = 0;
            for (int index = 0; index < notes.size(); index++) {
                Chord note = (Chord) notes.get(index);
                short ticks = note.getDurationTicks();
                // A note joins the run when it is shorter than a quarter, not in a tuplet, and, on
                // a drum staff, beamable by DrumMap.
                if (note.isShorterThanQuarter() && note.tupletCount == 1 && (measure.staffType != Mood.NEUTRAL || DrumMap.isBeamable(note))) {
                    if (start == -1) {
                        start = index;
                    }
                    int beatStart = tick / beatTicks;
                    int end = tick + ticks;
                    // Once a note ends past its beat the run closes; it becomes a group only when
                    // the note ends exactly on the beat line and the run holds at least two notes.
                    if (end / beatTicks > beatStart) {
                        if (end % beatTicks == 0 && start != -1 && start < index) {
                            BeamGroup group = new BeamGroup();
                            group.start = start;
                            group.end = index;
                            groups.add(group);
                        }
                        start = -1;
                    }
                } else {
                    if (start != -1) {
                        int last = index - 1;
                        // A non-beamable note closes a run of at least two notes into a group only
                        // if it starts on a beat line.
                        if (start < last && tick % beatTicks == 0) {
                            BeamGroup group = new BeamGroup();
                            group.start = start;
                            group.end = last;
                            groups.add(group);
                        }
                    }
                    start = -1;
                }
                tick += ticks;
                // A running total past the bar length stops the scan.
                if (tick > barTicks) {
                    break;
                }
            }
            beatTicks /= 2;
        }

        // drop or trim groups overlapping earlier ones
        for (int i = groups.size() - 1; i > 0; i--) {
            BeamGroup group = (BeamGroup) groups.get(i);
            for (int j = i - 1; j >= 0; j--) {
                BeamGroup other = (BeamGroup) groups.get(j);
                // A later group lying wholly inside an earlier one is dropped; one straddling an
                // earlier group's end starts after it, and one straddling its start ends before
                // it.
                if (group.start >= other.start && group.end <= other.end) {
                    groups.remove(group);
                    break;
                }
                if (group.start >= other.start && group.start < other.end && group.end > other.end) {
                    group.start = other.end + 1;
                    continue;
                }
                if (group.start < other.start && group.end > other.start && group.end <= other.end) {
                    group.end = other.start - 1;
                }
            }
        }

        // trim rests at both ends
        for (int i = groups.size() - 1; i >= 0; i--) {
            BeamGroup group = (BeamGroup) groups.get(i);
            int first = group.start;
            while (true) {
                if (first > group.end) {
                    first = -1;
                    break;
                }
                if (!((Chord) notes.get(first)).isRest()) {
                    break;
                }
                first++;
            }
            int last = group.end;
            while (true) {
                if (last < group.start) {
                    last = -1;
                    break;
                }
                if (!((Chord) notes.get(last)).isRest()) {
                    break;
                }
                last--;
            }
            // Groups left with a single note or only rests are removed.
            if (first != -1 && first != last) {
                group.start = first;
                group.end = last;
            } else {
                groups.remove(group);
            }
        }

        ArrayList allGroups = new ArrayList();
        allGroups.addAll(groups);
        // Rules become groups with their number as level, and all groups are then sorted with
        // ComparatorByKind(3).
        if (rules.size() > 0) {
            for (Object ruleObj : rules) {
                BeamRule rule = (BeamRule) ruleObj;
                BeamGroup group = new BeamGroup();
                group.start = rule.start;
                group.end = rule.end;
                group.level = rule.number;
                allGroups.add(group);
            }
            Collections.sort(allGroups, new ComparatorByKind(3));
        }
        // With ok set and both voices holding notes, the first voice gets stems up and the second
        // down, whatever the pitches.
        boolean byVoice = ok && measure.notes.size() > 0 && measure.auxNotes.size() > 0;
        for (Object groupObj : allGroups) {
            BeamGroup group = (BeamGroup) groupObj;
            boolean allDrums = measure.staffType == Mood.NEUTRAL;
            for (int index = group.start; allDrums && index <= group.end; index++) {
                Chord note = (Chord) notes.get(index);
                for (Object pitchObj : note.notes) {
                    Note pitchNote = (Note) pitchObj;
                    allDrums = allDrums && (note.isRest() || DrumMap.isDrumPitch(pitchNote.pitch));
                }
            }
            if (byVoice) {
                group.up = offset == 1;
                continue;
            }
            // Groups on a neutral-clef bar whose notes are all drum pitches or rests point up.
            if (allDrums) {
                group.up = true;
                continue;
            }
            int lowestPitch = -1;
            int highestPitch = -1;
            for (int index = group.start; index <= group.end; index++) {
                Chord note = (Chord) notes.get(index);
                if (!note.isRest()) {
                    if (lowestPitch == -1) {
                        lowestPitch = note.getMinPitch();
                    } else {
                        lowestPitch = Math.min(lowestPitch, note.getMinPitch());
                    }
                    if (highestPitch == -1) {
                        highestPitch = note.getMaxPitch();
                    } else {
                        highestPitch = Math.max(highestPitch, note.getMaxPitch());
                    }
                }
            }
            int middle = measure.staffType == Mood.G ? 13 : measure.staffType == Mood.C ? 14 : 15;
            // Otherwise stems go up when the highest note lies no farther above the clef's middle
            // value than the lowest lies below it: middle 13, lowest 10 and highest 14 give 1 ≤ 3,
            // so up.
            group.up = highestPitch - middle <= middle - lowestPitch;
        }
        return allGroups;
    }

    /**
     * Drops enabled items of a key group that have a disabled item of the same name, then clears
     * the labels of the group's remaining items; the list is rewritten in place. An empty key
     * leaves every item unchanged.
     */
    public static void removeSectionItems(String key, List items, MetadataAccessor accessor) {
        String sameKey = baseKey(key);
        ArrayList result = new ArrayList();
        for (Object one : items) {
            if (sameKey.length() == 0 || !baseKey(accessor.getName(one)).equals(sameKey)) {
                result.add(one);
                continue;
            }
            boolean hasOtherDisabled = false;
            // Only enabled items can be dropped, so the disabled copies stay.
            if (accessor.isEnabled(one)) {
                for (Object two : items) {
                    if (two != one && !accessor.isEnabled(two) && accessor.getName(one).equals(accessor.getName(two))) {
                        hasOtherDisabled = true;
                    }
                }
            }
            if (!hasOtherDisabled) {
                result.add(one);
            }
        }
        for (Object item : result) {
            if (sameKey.length() > 0 && baseKey(accessor.getName(item)).equals(sameKey)) {
                accessor.setLabel(item, null);
            }
        }
        items.clear();
        items.addAll(result);
    }

    /**
     * Derives the beat unit of a time signature. Numerators divisible by 3 give 3 beats over
     * eighths or shorter and 1 otherwise. Even numerators give the smaller of the numerator and
     * half the denominator, and other odd ones give 1. So 6/8 gives 3/8, 3/4 gives 1/4, 4/4 gives
     * 2/4, 2/2 gives 1/2 and 5/4 gives 1/4.
     */
    public static Duration computeRestSpan(Duration ts) {
        int num = ts.numerator;
        byte den = ts.denominator;
        int beats = 1;
        if (num % 3 == 0) {
            if (den >= 8) {
                beats = 3;
            }
        } else if (num % 2 == 0) {
            beats = num > den / 2 ? den / 2 : num;
        }
        return new Duration((byte) beats, den);
    }

    /**
     * Tonic pitch class of a key from its ordinal. Sharps count as +1..+7 fifths, no accidentals
     * as 0, and flats as −1..−7. Positive counts step 7 semitones each and negative ones 5, modulo
     * 12, so one sharp gives 7, two sharps 2 and one flat 5.
     */
    public static int getKeyCircleDegree(KeySignature key) {
        int fifths = key.ordinal();
        if (fifths < 7) {
            fifths++;
        } else if (fifths == 7) {
            fifths = 0;
        } else {
            fifths = -(fifths - 7);
        }
        return (fifths >= 0 ? fifths * 7 : -fifths * 5) % 12;
    }

    /**
     * Builds the text shown for one note of a chord in the bar's first voice. An accidental
     * written on the note wins. Next, the latest earlier chord in the bar with the same step and a
     * written accidental gives the name. Then key-altered steps get the key's flat or sharp sign
     * appended, and anything else uses the plain name. Rests and chords outside the first voice
     * give an empty string.
     */
    public static String getNoteLabel(Note note, Chord chord, Measure targetMeasure, int labelMode) {
        if ( chord.isRest() ) {
            return "";
        }
        int index = targetMeasure.notes.indexOf(chord);
        if ( index == -1 ) {
            return "";
        }
        if ( note.accidental != Accidental.NONE ) {
            return note.formatName( labelMode, targetMeasure.staffType, chord );
        }
        boolean spaced = true;
        for ( int prev = index - 1; prev >= 0; prev-- ) {
            for ( Object otherObj : targetMeasure.notes.get(prev).notes ) {
                Note other = (Note)otherObj;
                if ( other.pitch == note.pitch && other.accidental != Accidental.NONE ) {
                    return other.formatName(labelMode, targetMeasure.staffType, chord);
                }
            }
        }
        if (getKeyDegrees( targetMeasure.getAccidentals() ).contains( note.pitch % 7 )) {
            String name = note.formatName( labelMode, targetMeasure.staffType, chord );
            Accidental keyAccidental = getKeyAccidentalType(targetMeasure.getAccidentals());
            boolean fretboardNoticeShown = AppSettings.fretboardModeNoticeShown;
            // The appended sign is separated by a space only in label modes 2 and 4.
            if ( labelMode != 2 && labelMode != 4 ) {
                spaced = false;
            }
            if ( keyAccidental == Accidental.FLAT ) {
                return CollectionHelpers.builderWith(name).append(spaced ? " b" : "b").toString();
            }
            return keyAccidental == Accidental.SHARP ? CollectionHelpers.builderWith(name).append(spaced ? " #" : "#").toString() : name;
        }
        return note.formatName( labelMode, targetMeasure.staffType, chord );
    }

    /**
     * Inverse of swingName for stored text: "straight", "eighth" and "sixteenth" map to their
     * groupings, anything else to NONE.
     */
    public static BeamGrouping parseSwingName(String text) {
        if ("straight".equals(text)) {
            return BeamGrouping.STRAIGHT;
        }
        if ("eighth".equals(text)) {
            return BeamGrouping.EIGHTH;
        }
        if ("sixteenth".equals(text)) {
            return BeamGrouping.SIXTEENTH;
        }
        return BeamGrouping.NONE;
    }

    /**
     * Re-aligns a row of bars into columns by start tick. A bar with a second voice is followed by
     * a copy carrying that voice, each virtual bar lists its chord start ticks, and one column is
     * made for each tick at which some virtual bar starts a chord. Each returned row holds one
     * cell per original bar, a chord or, for two-voice bars, a Bar pair of both voices. All bars
     * are measured against the first virtual bar with notes.
     */
    public static ArrayList splitVoiceLayers(int n, List /*<Measure>*/bars, boolean addRests) {
        // second voices become extra measures of their own
        ArrayList virtual = new ArrayList();
        for (int mi = 0; mi < bars.size(); mi++) {
            Measure m = (Measure) bars.get(mi);
            virtual.add(m);
            if (m.auxNotes.size() > 0) {
                // The copy keeps the bar's other fields while its first voice is replaced by the
                // second voice.
                Measure clone = new Measure(m);
                clone.notes.clear();
                clone.notes.addAll(m.auxNotes);
                virtual.add(clone);
            }
        }
        short ticks = 0;
        for (Object obj : virtual) {
            Measure m2 = (Measure) obj;
            if (m2.notes.size() > 0) {
                ticks = m2.timeSignature.getTicks();
                break;
            }
        }
        // Without any notes, the bar length comes from the first time signature found and a single
        // column at tick 0 is produced.
        boolean noNotes = ticks == 0;
        if (noNotes) {
            for (Object obj : virtual) {
                Duration timeSignature = ((Measure) obj).timeSignature;
                if (timeSignature != null) {
                    ticks = timeSignature.getTicks();
                    break;
                }
            }
        }

        ArrayList noteStartTicks = new ArrayList();
        for (Object obj : virtual) {
            Measure measure = (Measure) obj;
            ArrayList startTicks = new ArrayList();
            short currentTicks = 0;
            for (Object chordObj : measure.notes) {
                startTicks.add(Short.valueOf(currentTicks));
                currentTicks = (short) (((Chord) chordObj).getDurationTicks() + currentTicks);
            }
            noteStartTicks.add(startTicks);
        }

        // one column per tick at which any measure starts a chord
        ArrayList tickColumns = new ArrayList();
        int[] pos = new int[virtual.size()];
        for (int ii = 0; ii < virtual.size(); ii++) {
            pos[ii] = 0;
        }
        for (int startTick = 0; startTick < ticks; startTick++) {
            ArrayList column = new ArrayList();
            boolean hasNote = false;
            for (int columnIndex = 0; columnIndex < virtual.size(); columnIndex++) {
                Measure columnBar = (Measure) virtual.get(columnIndex);
                List columnStarts = (List) noteStartTicks.get(columnIndex);
                int pv = pos[columnIndex];
                Chord chord;
                if (pv < columnStarts.size() && ((Short) columnStarts.get(pv)).shortValue() == startTick) {
                    chord = columnBar.notes.get(pv);
                    pos[columnIndex]++;
                    hasNote = true;
                } else if (addRests) {
                    chord = new Chord();
                    // With addRests, a gap becomes a new chord lasting to that bar's next start or
                    // to the bar end. For 1920-tick bars with quarters at 0 and 480 against a half
                    // at 0, the second bar gets a 1920 − 480 = 1440 filler at 480.
                    chord.cachedTicks = (short) (columnStarts.size() > 0 && pv < columnStarts.size() ? ((Short) columnStarts.get(pv)).shortValue() - startTick : ticks - startTick);
                } else {
                    chord = null;
                }
                column.add(chord);
            }
            if (hasNote || noNotes && startTick == 0) {
                tickColumns.add(column);
            }
            if (noNotes) {
                break;
            }
        }

        // fold the second voice columns back into bars
        ArrayList bv = new ArrayList<>();
        for (Object columnObj : tickColumns) {
            List column = (List) columnObj;
            ArrayList row = new ArrayList<>();
            int originalIndex = 0;
            // Cells are taken back in bar order: one column entry per single-voice bar and two
            // consecutive entries per two-voice bar.
            for (int barIndex = 0; barIndex < bars.size(); barIndex++) {
                if (((Measure) bars.get(barIndex)).auxNotes.size() == 0) {
                    row.add((Chord) column.get(originalIndex));
                    originalIndex++;
                } else {
                    Bar pair = new Bar();
                    ArrayList items = new ArrayList();
                    pair.items = items;
                    int secondIndex = originalIndex + 1;
                    items.add((Chord) column.get(originalIndex));
                    originalIndex += 2;
                    items.add((Chord) column.get(secondIndex));
                    row.add(pair);
                }
            }
            bv.add(row);
        }
        return bv;
    }

    /**
     * Display name by BeamGrouping ordinal: 1 gives "Straight", 2 "Swing" and 3 "Swing 16ths";
     * other ordinals and null give an empty string.
     */
    public static String swingName(BeamGrouping subdivision) {
        if (subdivision == null) {
            return "";
        }
        int ordinal = subdivision.ordinal();
        if (ordinal != 1) {
            if (ordinal != 2) {
                return ordinal != 3 ? "" : "Swing 16ths";
            }
            return "Swing";
        }
        return "Straight";
    }

    /**
     * Decides the accidental for a step from the latest accidental written on it in chords,
     * skipping rests: one that differs from state returns state, one equal to state returns NONE,
     * and none at all returns after.
     */
    public static Accidental findTieAccidental(List chords, Accidental state, Accidental after, int pitch) {
        // the latest accidental written on this pitch decides
        Note differing = null;
        search:
        for (int i = chords.size() - 1; i >= 0; i--) {
            Chord chord = (Chord) chords.get(i);
            if (chord.isRest()) {
                continue;
            }
            for (Object noteObj : chord.notes) {
                Note note = (Note) noteObj;
                if (note.pitch == pitch && note.accidental != Accidental.NONE) {
                    if (note.accidental != state) {
                        differing = note;
                    }
                    break search;
                }
            }
        }
        if (differing != null) {
            return state;
        }
        Note matching = null;
        search:
        for (int i = chords.size() - 1; i >= 0; i--) {
            Chord chord = (Chord) chords.get(i);
            if (chord.isRest()) {
                continue;
            }
            for (Object noteObj : chord.notes) {
                Note note = (Note) noteObj;
                if (note.pitch == pitch && note.accidental != Accidental.NONE && note.accidental == state) {
                    matching = note;
                    break search;
                }
            }
        }
        if (matching != null) {
            return Accidental.NONE;
        }
        return after;
    }

    /**
     * Lists the FLAG_BITS set in bits from low to high: 131074 gives [2, 131072].
     */
    public static ArrayList bitsToFlags(int bits) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < 22; i++) {
            int flag = FLAG_BITS[i];
            if ((bits & flag) != 0) {
                result.add(Integer.valueOf(flag));
            }
        }
        return result;
    }

    /**
     * Finds complete tuplet runs in one voice and returns them as BeamRules holding the first and
     * last index and the tuplet count. A run of consecutive tuplet chords closes when its total
     * ticks fills a note value, and any non-tuplet chord drops an open run. The first chord only
     * opens a run, so a lone tuplet chord forms no rule.
     */
    public static ArrayList collectBeams(Measure measure, int layer) {
        ArrayList result = new ArrayList();
        List chords = layer == 1 ? measure.notes : measure.auxNotes;
        int start = -1;
        int totalTicks = 0;
        for (int i = 0; i < chords.size(); i++) {
            Chord chord = (Chord) chords.get(i);
            if (chord.tupletCount != 1) {
                totalTicks = chord.getDurationTicks() + totalTicks;
                if (start == -1) {
                    start = i;
                } else {
                    int count = chord.tupletCount;
                    // a tuplet is complete once it fills a plain or dotted note value
                    boolean complete = count != 3 && count != 4
                            ? totalTicks == 1920 || totalTicks == 960 || totalTicks == 480 || totalTicks == 240 || totalTicks == 120 || totalTicks == 60
                            : totalTicks == 2880 || totalTicks == 1440 || totalTicks == 720 || totalTicks == 360 || totalTicks == 180 || totalTicks == 90;
                    // Counts 3 and 4 test the dotted totals and the others the plain ones; a count
                    // of 4 needs at least three chords and a count of 6 at least four before a
                    // total counts.
                    if (count == 4 && i - start < 2) {
                        complete = false;
                    }
                    if (count == 6 && i - start < 3) {
                        complete = false;
                    }
                    if (complete) {
                        BeamRule rule = new BeamRule();
                        rule.start = start;
                        rule.end = i;
                        rule.number = count;
                        result.add(rule);
                        start = -1;
                        totalTicks = 0;
                    }
                }
            } else {
                start = -1;
                totalTicks = 0;
            }
        }
        return result;
    }

    /**
     * Resource text followed by a space and the number, e.g. a text "Take" with 3 gives "Take 3".
     */
    public static String formatStringWithNumber(Context context, int resId, int number) {
        Locale locale = Locale.US;
        return context.getString(resId) + " " + number;
    }

    /**
     * True when the first staff is neither on a neutral clef nor tied and holds a non-rest chord
     * in either voice; grace chords count here. No staves gives false.
     */
    public static boolean hasPlayableNotes(Score score) {
        if (score.tracks.size() == 0) {
            return false;
        }
        Staff staff = score.tracks.get(0);
        if (staff.clef == Mood.NEUTRAL || staff.tied) {
            return false;
        }
        Iterator it = staff.bars.iterator();
        while (it.hasNext()) {
            Measure measure = (Measure) it.next();
            Iterator it2 = measure.notes.iterator();
            while (it2.hasNext()) {
                if (!((Chord) it2.next()).isRest()) {
                    return true;
                }
            }
            List auxNotes = measure.auxNotes;
            if (auxNotes != null) {
                Iterator it3 = auxNotes.iterator();
                while (it3.hasNext()) {
                    if (!((Chord) it3.next()).isRest()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the label, a "#" separator and a random uppercase UUID through
     * StringHelpers.joinToBuilder; baseKey cuts at the first '#', which groups such keys by their
     * label.
     */
    public static String makeUniqueSectionKey(String sectionLabel) {
        return StringHelpers.joinToBuilder(sectionLabel, "#").append(UUID.randomUUID().toString().toUpperCase()).toString();
    }

    /**
     * Builds a chord option on a scale degree. The root is the degree's offset in the chosen mode
     * plus alteration, and the chord tones are the intervals of quality from
     * ChordSymbol.intervals, shifted by the root and folded into 0..11 relative to the tonic. The
     * path search treats the first tone as the root.
     */
    public static ChordOption createChordVariant(int degree, int alteration, int quality, int kind, boolean minor, float weight) {
        ChordOption option = new ChordOption();
        option.degree = degree;
        option.alteration = alteration;
        option.quality = quality;
        option.kind = kind;
        option.weight = weight;
        int root = (minor ? MINOR_OFFSETS[degree] : MAJOR_OFFSETS[degree]) + alteration;
        ChordSymbol sym = new ChordSymbol();
        sym.rootStep = "C";
        sym.typeId = quality;
        ArrayList pitches = new ArrayList();
        ArrayList scale = ChordSymbol.intervals( sym.typeId );
        for ( Object valueObj : scale ) {
            // E.g. degree 4 in major gives root 7, and an interval of 4 becomes 11.
            pitches.add(Integer.valueOf((((((Integer) valueObj).intValue() + root) % 12) + 12) % 12));
        }
        option.pitchClasses = pitches;
        return option;
    }

    /**
     * Pads shorter tracks with bars copied from the longest one, but only for scores without saved
     * state that have swing measure indices.
     */
    public static void expandBarsIfNeeded(Score score) {
        if (!score.hasSavedState()) {
            if (!score.swingMeasureIndices().isEmpty()) {
                padBarsToMatchTrack(score);
            }
        }
    }

    /**
     * True when the chord's voice is not exactly full and the chord with dotCount changed still
     * fits. A 1920-tick bar holding 1440 ticks, with a 480-tick chord whose changed copy lasts
     * 720, gives 720 − 480 + 1440 = 1680 ≤ 1920.
     */
    public static boolean canSplitNote(Chord chord, int dotCount, Measure measure) {
        int totalDuration = measure.timeSignature.getTicks();
        Iterator it = (chord.layer == 1 ? measure.notes : measure.auxNotes).iterator();
        int usedTicks = 0;
        while (it.hasNext()) {
            usedTicks += ((Chord) it.next()).getDurationTicks();
        }
        if (usedTicks != totalDuration) {
            short oldTicks = chord.getDurationTicks();
            // The change is tried on a copy, so the chord itself is left alone.
            Chord copy = new Chord(chord);
            copy.dotCount = dotCount;
            if (copy.getDurationTicks() - oldTicks + usedTicks <= totalDuration) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends note-free bars to each track shorter than the longest one. Layout, repeat, marker,
     * text and beam settings are copied from the longest track's bar at the same position, while
     * the track keeps its own clef.
     */
    public static void padBarsToMatchTrack(Score score) {
        Staff longest = score.longestTrack();
        if (longest != null) {
            int count = longest.bars.size();
            for (Object trackObj : score.tracks) {
                Staff track = (Staff) trackObj;
                if (track == longest) {
                    continue;
                }
                for (int bar = track.bars.size(); bar < count; bar++) {
                    Measure source = longest.bars.get(bar);
                    Measure copy = new Measure();
                    copy.staffType = track.clef;
                    KeySignature key = track.keySignature;
                    // A track sharing the longest track's key follows that bar's key, so key
                    // changes carry over; a track with its own key keeps it.
                    if (key == longest.keySignature) {
                        key = source.getAccidentals();
                    }
                    copy.accidentals = key;
                    copy.width = source.width;
                    copy.timeSignature = source.timeSignature;
                    copy.measureLength = source.measureLength;
                    copy.barline = source.barline;
                    copy.marker = source.marker;
                    copy.repeatStart = source.repeatStart;
                    copy.repeatEnd = source.repeatEnd;
                    copy.repeatCount = source.repeatCount;
                    copy.beatUnit = source.beatUnit;
                    copy.beats = source.beats;
                    copy.title = source.title;
                    copy.lyric = source.lyric;
                    copy.endingNumber = source.endingNumber;
                    copy.setBeamGrouping(source.getBeamGrouping());
                    copy.setClef(source.getClef());
                    copy.ghost = source.ghost;
                    track.bars.add(copy);
                }
            }
        }
    }

    /**
     * Spells a generated option as a chord symbol. The root letter is the key's letter for
     * keyOffset moved by the degree, and the accidental compares the root's pitch class with that
     * letter. Degree 4 in major at offset 0 gives letter 4 and pitch 7, with no accidental.
     */
    public static ChordSymbol buildNoteFromChord(ChordOption option, int keyOffset, boolean minor, KeySignature key) {
        int letter = (getScaleDegreeFor(keyOffset, key) + option.degree) % 7;
        int absPitch = (keyOffset + (minor ? MINOR_OFFSETS[option.degree] : MAJOR_OFFSETS[option.degree]) + option.alteration + 12) % 12;
        ChordSymbol symbol = new ChordSymbol();
        symbol.rootStep = ChordSymbol.STEP_NAMES[letter];
        symbol.rootAccidental = getAccidentalFor(absPitch, letter);
        symbol.typeId = option.quality;
        return symbol;
    }

    /**
     * Part of a key before the first '#' (character 35); the whole string when there is none, and
     * an empty string for null or empty input.
     */
    public static String baseKey(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return "";
        }
        int index = filePath.indexOf(35);
        if (index < 0) {
            return filePath;
        }
        return filePath.substring(0, index);
    }

    /**
     * Parses seven characters 'f', 'n' or 's' into an accidental state with digits 0, 1 and 2; a
     * wrong length or any other character gives 0. "nnnsnnn" gives 1094 + 27 = 1121.
     */
    public static int parseKeySignature(String text) {
        if (text == null || text.length() != 7) {
            return 0;
        }
        int result = encodeAccidentalState(0, -1, 1);
        for (int i = 0; i < 7; i++) {
            char c = text.charAt(i);
            int flag = 1;
            if (c == 'f') {
                flag = 0;
            } else if (!(c == 'n' || c == 's')) {
                return 0;
            } else if (c == 's') {
                flag = 2;
            }
            result = encodeAccidentalState(result, i, flag);
        }
        return result;
    }

    /**
     * Pitch classes with positive weight in the slot, used by areChordsDistinct and the
     * bar-splitting test.
     */
    public static HashSet getActivePitchClasses(ChordSlot slot) {
        HashSet result = new HashSet();
        for (int pc = 0; pc < 12; pc++) {
            if (slot.pitchWeights[pc] > 0.0f) {
                result.add(Integer.valueOf(pc));
            }
        }
        return result;
    }

    /**
     * Encodes a key as an accidental state: it starts all natural (1094) and sets place i to 2 or
     * 0 when step NOTE_ORDER_INDEX[i] is sharpened or flattened by the key.
     */
    public static int getKeySignatureState(KeySignature key) {
        int state = encodeAccidentalState(0, -1, 1);
        for (int i = 0; i < 7; i++) {
            Accidental acc = accidentalForDegree(NOTE_ORDER_INDEX[i] + 7, key);
            if (acc == Accidental.SHARP || acc == Accidental.FLAT) {
                int value = acc == Accidental.SHARP ? 2 : 0;
                state = encodeAccidentalState(state, i, value);
            }
        }
        return state;
    }

    /**
     * True when neither chord is a rest or empty and the two given pitches differ by 1 to 12 in
     * either direction; the chords' own pitches are not compared.
     */
    public static boolean isLeapBetween(Chord a, Chord b, int firstPitch, int secondPitch) {
        if (a.isRest() || b.isRest() || a.notes.isEmpty() || b.notes.isEmpty()) {
            return false;
        }
        int diff = secondPitch - firstPitch;
        return diff != 0 && Math.abs(diff) <= 12;
    }

    /**
     * True when b carries a connected tremolo, a has no ornament, neither has grace notes, both
     * hold notes, and together they last at least 240 ticks.
     */
    public static boolean isConnectedTremolo(Chord a, Chord b) {
        if (a != null && b != null && b.ornament == Ornament.CONNECTED_TREMOLO && !a.isRest() && !b.isRest() && !a.notes.isEmpty() && !b.notes.isEmpty()
                && (a.graceNotes == null || a.graceNotes.isEmpty())
                && (b.graceNotes == null || b.graceNotes.isEmpty())
                && a.ornament == Ornament.ORNAMENT_NONE) {
            return a.getTicks() + b.getTicks() >= 240;
        }
        return false;
    }

    /**
     * Builds [tick, bend] points over the last third of curveTicks, at most 480 ticks, in steps of
     * about ten ticks, moving linearly toward fromP semitones; the last point is pulled to
     * curveTicks − 1. For 480 ticks the fade is 160 ticks from 320, with 16 points from 330 to
     * 479.
     */
    public static ArrayList buildFadeCurve(int curveTicks, int fromP) {
        ArrayList result = new ArrayList();
        int fadeLen = Math.min(curveTicks / 3, 480);
        if (fadeLen > 0) {
            int startTick = curveTicks - fadeLen;
            int steps = Math.max(1, fadeLen / 10);
            for (int i = 1; i <= steps; i++) {
                int tick = (int) Math.round(fadeLen * (double) i / steps) + startTick;
                if (i == steps) {
                    tick = Math.max(startTick, curveTicks - 1);
                }
                result.add(new int[]{tick, toPitchBend(fromP * (double) i / steps)});
            }
        }
        return result;
    }

    /**
     * Builds groups − 1 entries through ListUtils.addStepped with 60 each, then adds the
     * remainder. 150 gives 2 groups and a last entry of 90, and fewer than 60 ticks give a single
     * entry equal to ticks.
     */
    public static ArrayList splitTicksIntoGroupsOf60(int ticks) {
        ArrayList<Integer> result = new ArrayList();
        int groups = Math.max(1, ticks / 60);
        int i = 0;
        while (i < groups - 1) {
            i = ListUtils.addStepped(60, result, i, 1);
        }
        result.add(Integer.valueOf(ticks - ((groups - 1) * 60)));
        return result;
    }

    /**
     * First preset in the filtered bank list whose program number matches, or null.
     */
    public static KitPreset findPresetByProgram(String bank, int program, boolean drums) {
        Iterator it = findPresets(bank, drums).iterator();
        KitPreset preset;
        do {
            if (!it.hasNext()) {
                return null;
            }
            preset = (KitPreset) it.next();
        } while (preset.program != program);
        return preset;
    }
}
