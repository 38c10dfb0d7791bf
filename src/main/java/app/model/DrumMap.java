package app.model;

import android.graphics.RectF;

import com.sc.scorecreator.R;

import app.util.ListUtils;
import app.util.DurationKind;
import app.dialog.NoteGlyph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static tables and helpers for the drum staff. Piece ids 0-32 index the per-piece arrays. Ids
 * 100-102 exist only in the palette and are stored as pitch 4 with startTick 2, pitch 4 with
 * startTick 1, and pitch 8 with dots 1.
 */
public abstract class DrumMap implements Serializable {

    // palette order; 100-102 are the extended entries
    public static final int[] pieceOrder = {
            0, 4, 3, 7, 8, 9, 10, 11, 1, 2, 5, 6, 12, 15, 16, 17, 13, 14, 18, 19, 100, 101, 102,
            20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
    };

    public static final int[] pieceRanks = {
            8, 10, 11, 12, 16, 18, 18, 18, 18, 19, 19, 4, 4,
    };

    // English piece names indexed by piece
    public static final String[] pieceNames = {
            "Bass Drum", "Low Floor Tom", "High Floor Tom", "Low Tom", "Snare Drum", "Low-Mid Tom",
            "High-Mid Tom", "High Tom", "Ride Cymbal", "Crash Cymbal", "Closed Hi-Hat", "Open Hi-Hat",
            "Pedal Hi-Hat", "China Cymbal", "Splash Cymbal", "Bass Drum 2", "Snare Drum 2", "Crash Cymbal 2",
            "Cowbell", "Tambourine", "Ride Cymbal 2", "Hi-Hat 2", "Half-Open Hi-Hat", "Hi-Hat Foot Splash",
            "Hand Clap", "High Woodblock", "Low Woodblock", "Triangle", "Claves", "Shaker", "Maracas",
            "Rhythm Slash", "Beat Slash",
    };

    // piece keys indexed by piece
    public static final String[] pieceKeys = {
            "bass-drum", "low-floor-tom", "high-floor-tom", "low-tom", "snare-drum", "low-mid-tom",
            "high-mid-tom", "high-tom", "ride-cymbal", "crash-cymbal", "closed-hi-hat", "open-hi-hat",
            "pedal-hi-hat", "china-cymbal", "splash-cymbal", "bass-drum-2", "snare-drum-2", "crash-cymbal-2",
            "cowbell", "tambourine", "ride-cymbal-2", "hi-hat-2", "half-open-hi-hat", "hi-hat-foot-splash",
            "hand-clap", "woodblock-high", "woodblock-low", "triangle", "claves", "shaker", "maracas",
            "rhythm-slash", "beat-slash",
    };

    // English names for extended entries (100+)
    public static final String[] specialNames = {
            "Cross-Stick", "Rim Shot", "Ride Bell",
    };

    // integer string resource IDs indexed by piece
    public static final int[] pieceNameIds = {
            R.string.drum_bass_drum,
            R.string.drum_low_floor_tom,
            R.string.drum_high_floor_tom,
            R.string.drum_low_tom,
            R.string.drum_snare_drum,
            R.string.drum_low_mid_tom,
            R.string.drum_high_mid_tom,
            R.string.drum_high_tom,
            R.string.drum_ride_cymbal,
            R.string.drum_crash_cymbal,
            R.string.drum_closed_hi_hat,
            R.string.drum_open_hi_hat,
            R.string.drum_pedal_hi_hat,
            R.string.drum_china_cymbal,
            R.string.drum_splash_cymbal,
            R.string.drum_bass_drum_2,
            R.string.drum_snare_drum_2,
            R.string.drum_crash_cymbal_2,
            R.string.drum_cowbell,
            R.string.drum_tambourine,
            R.string.drum_ride_cymbal_2,
            R.string.drum_hi_hat_2,
            R.string.drum_half_open_hi_hat,
            R.string.drum_hi_hat_foot_splash,
            R.string.drum_hand_clap,
            R.string.drum_woodblock_high,
            R.string.drum_woodblock_low,
            R.string.drum_triangle,
            R.string.drum_claves,
            R.string.drum_shaker,
            R.string.drum_maracas,
            R.string.drum_rhythm_slash,
            R.string.drum_beat_slash,
    };

    // string resource IDs for extended entries (100+)
    public static final int[] specialNameIds = {
            R.string.drum_cross_stick,
            R.string.drum_rim_shot,
            R.string.drum_ride_bell,
    };

    // notehead kind: 0 normal, 1 x / diamond, 2 triangle, 3 slash
    public static final int[] noteheadKinds = {
            0, // 0 = Bass Drum
            0, // 1 = Low Floor Tom
            0, // 2 = High Floor Tom
            0, // 3 = Low Tom
            0, // 4 = Snare Drum
            0, // 5 = Low-Mid Tom
            0, // 6 = High-Mid Tom
            0, // 7 = High Tom
            1, // 8 = Ride Cymbal
            1, // 9 = Crash Cymbal
            1, // 10 = Closed Hi-Hat
            1, // 11 = Open Hi-Hat
            1, // 12 = Pedal Hi-Hat
            1, // 13 = China Cymbal
            1, // 14 = Splash Cymbal
            0, // 15 = Bass Drum 2
            0, // 16 = Snare Drum 2
            1, // 17 = Crash Cymbal 2
            2, // 18 = Cowbell
            2, // 19 = Tambourine
            1, // 20 = Ride Cymbal 2
            1, // 21 = Hi-Hat 2
            1, // 22 = Half-Open Hi-Hat
            1, // 23 = Hi-Hat Foot Splash
            2, // 24 = Hand Clap
            2, // 25 = High Woodblock
            2, // 26 = Low Woodblock
            2, // 27 = Triangle
            2, // 28 = Claves
            2, // 29 = Shaker
            2, // 30 = Maracas
            3, // 31 = Rhythm Slash
            3, // 32 = Beat Slash
    };

    public static final String[] staffSteps = {
            "F",  // 0 = Bass Drum          → 4-F
            "G",  // 1 = Low Floor Tom      → 4-G
            "A",  // 2 = High Floor Tom     → 4-A
            "B",  // 3 = Low Tom            → 4-B
            "C",  // 4 = Snare Drum         → 5-C
            "D",  // 5 = Low-Mid Tom        → 5-D
            "E",  // 6 = High-Mid Tom       → 5-E
            "F",  // 7 = High Tom           → 5-F
            "F",  // 8 = Ride Cymbal        → 5-F
            "A",  // 9 = Crash Cymbal       → 5-A
            "G",  // 10 = Closed Hi-Hat     → 5-G
            "G",  // 11 = Open Hi-Hat       → 5-G
            "D",  // 12 = Pedal Hi-Hat      → 4-D
            "C",  // 13 = China Cymbal      → 6-C
            "B",  // 14 = Splash Cymbal     → 5-B
            "E",  // 15 = Bass Drum 2       → 4-E
            "D",  // 16 = Snare Drum 2      → 5-D
            "B",  // 17 = Crash Cymbal 2    → 5-B
            "E",  // 18 = Cowbell           → 5-E
            "D",  // 19 = Tambourine        → 5-D
            "D",  // 20 = Ride Cymbal 2     → 5-D
            "E",  // 21 = Hi-Hat 2          → 5-E
            "G",  // 22 = Half-Open Hi-Hat  → 5-G
            "D",  // 23 = Hi-Hat Foot Splash → 4-D
            "B",  // 24 = Hand Clap         → 4-B
            "F",  // 25 = High Woodblock    → 5-F
            "C",  // 26 = Low Woodblock     → 5-C
            "A",  // 27 = Triangle          → 5-A
            "G",  // 28 = Claves            → 5-G
            "B",  // 29 = Shaker            → 5-B
            "C",  // 30 = Maracas           → 6-C
            "B",  // 31 = Rhythm Slash      → 4-B
            "B",  // 32 = Beat Slash        → 4-B
    };

    public static final String[] staffOctaves = {
            "4", // 0 = Bass Drum
            "4", // 1 = Low Floor Tom
            "4", // 2 = High Floor Tom
            "4", // 3 = Low Tom
            "5", // 4 = Snare Drum
            "5", // 5 = Low-Mid Tom
            "5", // 6 = High-Mid Tom
            "5", // 7 = High Tom
            "5", // 8 = Ride Cymbal
            "5", // 9 = Crash Cymbal
            "5", // 10 = Closed Hi-Hat
            "5", // 11 = Open Hi-Hat
            "4", // 12 = Pedal Hi-Hat
            "6", // 13 = China Cymbal
            "5", // 14 = Splash Cymbal
            "4", // 15 = Bass Drum 2
            "5", // 16 = Snare Drum 2
            "5", // 17 = Crash Cymbal 2
            "5", // 18 = Cowbell
            "5", // 19 = Tambourine
            "5", // 20 = Ride Cymbal 2
            "5", // 21 = Hi-Hat 2
            "5", // 22 = Half-Open Hi-Hat
            "4", // 23 = Hi-Hat Foot Splash
            "4", // 24 = Hand Clap
            "5", // 25 = High Woodblock
            "5", // 26 = Low Woodblock
            "5", // 27 = Triangle
            "5", // 28 = Claves
            "5", // 29 = Shaker
            "6", // 30 = Maracas
            "4", // 31 = Rhythm Slash
            "4", // 32 = Beat Slash
    };

    /**
     * Every glyph table has one char per piece 0-32, in pieceNames order. buildGlyph picks sets
     * 1-7 by duration ordinal, sets 9-13 by line level and set 8 for the name, so a new piece must
     * be added to every table.
     */
    public static final char[] glyphsSet1 =
            {0xBC, 0xBD, 0xBE, 0xBF, 0xC0, 0xC1, 0xC2, 0xC3,
                    0x300, 0x308, 0x310, 0x318, 0x320, 0x328, 0x351,
                    0xBB, 0xC1, 0x351,
                    0x39B, 0x3A4, 0xC1, 0xC2, 0x310, 0x320,
                    0xBF, 0xC3, 0xC0, 0xC5, 0xC4, 0xC6, 0xC7,
                    0xBF, 0xBF};
    public static final char[] glyphsSet2 =
            {0xDC, 0xDD, 0xDE, 0xDF, 0xE0, 0xE1, 0xE2, 0xE3,
                    0x301, 0x309, 0x311, 0x319, 0x321, 0x329, 0x352,
                    0xDB, 0xE1, 0x352,
                    0x39C, 0x3A5, 0xE1, 0xE2, 0x311, 0x321,
                    0xDF, 0xE3, 0xE0, 0xE5, 0xE4, 0xE6, 0xE7,
                    0xDF, 0xDF};
    public static final char[] glyphsSet3 =
            {0xFC, 0xFD, 0xFE, 0xFF, 0x100, 0x101, 0x102, 0x103,
                    0x302, 0x30A, 0x312, 0x31A, 0x322, 0x32A, 0x353,
                    0xFB, 0x101, 0x353,
                    0x39D, 0x3A6, 0x101, 0x102, 0x312, 0x322,
                    0xFF, 0x103, 0x100, 0x105, 0x104, 0x106, 0x107,
                    0xFF, 0xFF};
    public static final char[] glyphsSet4 =
            {0x11C, 0x11D, 0x11E, 0x11F, 0x120, 0x121, 0x122, 0x123,
                    0x303, 0x30B, 0x313, 0x31B, 0x323, 0x32B, 0x354,
                    0x11B, 0x121, 0x354,
                    0x39E, 0x3A7, 0x121, 0x122, 0x313, 0x323,
                    0x11F, 0x123, 0x120, 0x125, 0x124, 0x126, 0x127,
                    0x11F, 0x11F};
    public static final char[] glyphsSet5 =
            {0x13C, 0x13D, 0x13E, 0x13F, 0x140, 0x141, 0x142, 0x143,
                    0x304, 0x30C, 0x314, 0x31C, 0x324, 0x32C, 0x355,
                    0x13B, 0x141, 0x355,
                    0x39F, 0x3A8, 0x141, 0x142, 0x314, 0x324,
                    0x13F, 0x143, 0x140, 0x145, 0x144, 0x146, 0x147,
                    0x13F, 0x13F};
    public static final char[] glyphsSet6 =
            {0x15C, 0x15D, 0x15E, 0x15F, 0x160, 0x161, 0x162, 0x163,
                    0x305, 0x30D, 0x315, 0x31D, 0x325, 0x32D, 0x356,
                    0x15B, 0x161, 0x356,
                    0x3A0, 0x3A9, 0x161, 0x162, 0x315, 0x325,
                    0x15F, 0x163, 0x160, 0x165, 0x164, 0x166, 0x167,
                    0x15F, 0x15F};
    public static final char[] glyphsSet7 =
            {0x17C, 0x17D, 0x17E, 0x17F, 0x180, 0x181, 0x182, 0x183,
                    0x306, 0x30E, 0x316, 0x31E, 0x326, 0x32E, 0x357,
                    0x17B, 0x181, 0x357,
                    0x3A1, 0x3AA, 0x181, 0x182, 0x316, 0x326,
                    0x17F, 0x183, 0x180, 0x185, 0x184, 0x186, 0x187,
                    0x17F, 0x17F};
    public static final char[] glyphsSet8 =
            {'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', // 0〜7
                    'o', 'q', 'p', 'p', 'g', 's', 'r', 'g', // 8〜15
                    'm', 'r', 'n', 'm', 'm', 'n', 'p', 'g', // 16〜23
                    'k', 'o', 'l', 'q', 'p', 'r', 's', // 24〜30
                    'k', 'k'}; // 31〜32
    public static final char[] glyphsSet9 =
            {0x3FC, 0x3FD, 0x3FE, 0x3FF, 0x400, 0x401, 0x402, 0x403,
                    0x403, 0x405, 0x404, 0x404, 0x3FB, 0x407, 0x406,
                    0x3FB, 0x401, 0x406, 0x402,
                    0x401, 0x401, 0x402, 0x404, 0x3FB,
                    0x3FF, 0x403, 0x400, 0x405, 0x404, 0x406, 0x407,
                    0x3FF, 0x3FF};
    public static final char[] glyphsSet10 =
            {0x41D, 0x41E, 0x41F, 0x420, 0x421, 0x422, 0x423, 0x424,
                    0x424, 0x426, 0x425, 0x425, 0x41C, 0x428, 0x427,
                    0x41C, 0x422, 0x427, 0x423,
                    0x422, 0x422, 0x423, 0x425, 0x41C,
                    0x420, 0x424, 0x421, 0x426, 0x425, 0x427, 0x428,
                    0x420, 0x420};
    public static final char[] glyphsSet11 =
            {0x43E, 0x43F, 0x440, 0x441, 0x442, 0x443, 0x444, 0x445,
                    0x445, 0x447, 0x446, 0x446, 0x43D, 0x449, 0x448,
                    0x43D, 0x443, 0x448, 0x444,
                    0x443, 0x443, 0x444, 0x446, 0x43D,
                    0x441, 0x445, 0x442, 0x447, 0x446, 0x448, 0x449,
                    0x441, 0x441};
    public static final char[] glyphsSet12 =
            {0x45F, 0x460, 0x461, 0x462, 0x463, 0x464, 0x465, 0x466,
                    0x466, 0x468, 0x467, 0x467, 0x45E,         0x46A,
                    0x469, 0x45E, 0x464, 0x469, 0x465, 0x464, 0x464,
                    0x465, 0x467, 0x45E, 0x462, 0x466, 0x463, 0x468,
                    0x467, 0x469, 0x46A, 0x462, 0x462};
    public static final char[] glyphsSet13 =
            {0x480, 0x481, 0x482, 0x483, 0x484, 0x485, 0x486, 0x487,
                    0x487, 0x489, 0x491, 0x488, 0x47F, 0x48B, 0x48A,
                    0x47F, 0x485, 0x48A, 0x486,
                    0x485, 0x485, 0x486, 0x491, 0x47F,
                    0x483, 0x487, 0x484, 0x489, 0x488, 0x48A, 0x48B,
                    0x483, 0x483};

    public static final int[][] tomGroups = {
            {7, 6, 5, 3, 2, 1}, // 0: all toms
            {6},                // 1: kit with 1 tom
            {6, 2},             // 2: kit with 2 toms
            {6, 5, 2},          // 3: kit with 3 toms
            {6, 5, 2, 1},       // 4: kit with 4 toms
            {7, 6, 5, 2, 1},    // 5: kit with 5 toms
    };

    /**
     * Holds Integer piece ids, 100-102 included. getCachedPiece and cachedCount build it with
     * style 0 when it is still null.
     */
    public static ArrayList cachedPieces = null;
    public static int cachedStyle = 0; // 0: full palette, 1-5: number of toms in the kit


    // builds the palette piece list for a kit style
    public static void buildCache(int style) {
        // treat invalid style as 0 (full palette)
        if (style < 1 || style > 5) style = 0;
        // return immediately if cache is valid for the requested style
        if (cachedPieces != null && style == cachedStyle) return;
        // cachedStyle is set before the list is built. The cache counts as valid only when
        // cachedPieces is non-null and the style matches.
        cachedStyle = style;

        ArrayList<Integer> ret = new ArrayList<>();
        // Style 0 copies pieceOrder as it stands; the loop bound 36 equals pieceOrder.length and
        // must change with it.
        if (style == 0) {
            // no filtering — all pieces in pieceOrder
            for (int idx = 0; idx < 36; idx = ListUtils.appendAndNext(pieceOrder[idx], ret, idx, 1)) {
            }
        } else {
            // Fixed head of a kit palette: bass, snare, top tom, then the bottom tom, then ride,
            // crash and both hi-hats. A one-tom kit takes Pedal Hi-Hat in the bottom-tom slot
            // because its only tom is already the top. For style 4 (toms 6, 5, 2, 1) the list
            // starts 0, 4, 6, 1, 8, 9, 10, 11.
            ret.addAll(Arrays.asList(
                    0, // Bass Drum
                    4, // Snare Drum
                    tomGroups[style][0], // T1: top tom
                    (style > 1) ? tomGroups[style][style - 1] : 12, // T2: bottom tom or Pedal Hi-Hat
                    8, // Ride Cymbal
                    9, // Crash Cymbal
                    10, // Closed Hi-Hat
                    11)); // Open Hi-Hat
            // Adds the toms between top and bottom, indexes 1 to style - 2. Style 4 appends 5 then
            // 2, and styles 1 and 2 append none.
            for (int j = 1; j < style - 1; j = ListUtils.appendAndNext(tomGroups[style][j], ret, j, 1)) {
            }
            // collect remaining pieces in pieceOrder but exclude
            // anything already inserted or shared with tomGroups[0]
            for (int piece : pieceOrder) {
                // Every tom in tomGroups[0] is skipped here, so toms outside the kit never reach a
                // kit palette. The rest, ids 100-102 included, follow in pieceOrder order without
                // duplicates.
                boolean inTomGroup0 = false;
                for (int t : tomGroups[0]) {
                    if (t == piece) {
                        inTomGroup0 = true;
                        break;
                    }
                }
                if (!inTomGroup0 && !ret.contains(piece)) ret.add(piece);
            }
        }

        cachedPieces = ret;
    }

    // number of pieces in the palette of the cached kit style
    public static int count() {
        buildCache(cachedStyle);
        return cachedPieces.size();
    }

    // the piece at a palette position
    public static int pitchAt(int index) {
        buildCache(cachedStyle);
        return ((Integer) cachedPieces.get(index)).intValue();
    }

    // returns the localized piece name; ids 100+ are the extended entries
    public static String getPieceName(android.content.Context ctx, int piece) {
        // Only 0-32 and 100-102 are valid; any other value throws ArrayIndexOutOfBoundsException.
        return ctx.getString(piece >= 100
                ? specialNameIds[piece - 100]
                : pieceNameIds[piece]);
    }

    /**
     * Returns "Tom n" when the piece is a tom of the given kit style (1-5), else the piece name.
     */
    public static String getTomName(android.content.Context ctx, int piece, int style) {
        // Piece 2 with style 3 is the third tom of {6, 5, 2} and reads as "Tom 3" through the
        // drum_tom_number format. Out-of-range styles always fall back to the piece name.
        int tomNum = (style >= 1 && style <= 5) ? tomNumber(piece, style) : 0;
        if (tomNum > 0) {
            return String.format(ctx.getString(R.string.drum_tom_number), tomNum);
        }
        return getPieceName(ctx, piece);
    }

    // 1-based position of the piece in the kit's tom list, 0 if not there; invalid style uses all toms
    public static int tomNumber(int piece, int style) {
        // Invalid styles scan all six toms of row 0, e.g. tomNumber(2, 0) is 5 while tomNumber(2,
        // 3) is 3.
        int count = (style >= 1 && style <= 5) ? style : 6;
        for (int j = 0; j < count; j++) {
            int row = count == 6 ? 0 : style;
            if (tomGroups[row][j] == piece) return j + 1;
        }
        return 0;
    }

    // a tom missing from the kit style is replaced by the kit tom with the closest staff line
    public static int nearestKitTom(int piece, int style) {
        boolean isTom = false;
        for (int t : tomGroups[0]) {
            if (t == piece) {
                isTom = true;
                break;
            }
        }
        // Only toms missing from a valid kit are remapped. Any other piece, and every piece when
        // the style is out of range, comes back unchanged.
        if (isTom && style >= 1 && style <= 5 && tomNumber(piece, style) <= 0) {
            int best = tomGroups[style][0];
            int bestDist = 100;
            for (int j = 0; j < style; j++) {
                int tom = tomGroups[style][j];
                int dist = Math.abs(pieceLines[tom] - pieceLines[piece]);
                if (dist < bestDist) {
                    best = tom;
                    bestDist = dist;
                }
            }
            return best;
        }
        return piece;
    }

    /**
     * Staff glyph for a note: a 0x29A-based code (0x27A-based when disabled) offset by the piece's
     * staff line.
     */
    public static char charFor(Note n, NoteType d, boolean disable) {
        if (noteheadFor(n, d) != null) {
            return (char) ((disable ? 0x27A : 0x29A) + pieceLines[n.pitch]);
        } else {
            byte drumType = n.pitch;
            int line = lineOf(drumType);
            if (disable) return (char) (0x27A + line);

            boolean isUpstemDrum = (drumType >= 0 && drumType < 33)
                    && noteheadKinds[drumType] == 1   // x / diamond noteheads (cymbals and hi-hats)
                    && d != NoteType.WHOLE && d != NoteType.HALF;
            return (char) (0x29A + line + ((isUpstemDrum && line >= 9) ? 1 : 0));
        }
    }

    // true when the chord is not a rest and every note is piece 32
    public static boolean hasOnlyNotes(Chord c) {
        // A rest or an empty chord never counts as slash-only.
        if (c.isRest() || c.notes.isEmpty()) return false;
        for (Object n : c.notes) {
            if (((Note) n).pitch != 32) return false;
        }
        return true;
    }

    // ride, crash, china and splash cymbals
    public static boolean isCymbalType(int piece) {
        return piece == 8 || piece == 20 || piece == 9 || piece == 17 || piece == 13 || piece == 14;
    }

    // bass drums, pedal hi-hat and hi-hat foot splash
    public static boolean isBassType(int piece) {
        return piece == 0 || piece == 15 || piece == 12 || piece == 23;
    }

    /**
     * True for an all-slash chord; otherwise only when the chord's top and bottom lines sum to
     * less than 10.
     */
    public static boolean isBeamable(Chord c) {
        // Starts true only for a non-empty chord and is cleared at the first note that is not
        // piece 31 or 32, so only all-slash chords skip the line check.
        boolean allSpecial = c.notes.size() > 0;
        for (Object n : c.notes) {
            if (allSpecial && isSpecialPiece(((Note) n).pitch)) continue;
            allSpecial = false;
            break;
        }

        if (!allSpecial) {
            int topLine = -1, bottomLine = -1;
            for (int idx = 0; idx < c.notes.size(); ++idx) {
                int line = lineOf(((Note) c.notes.get(idx)).pitch);
                if (bottomLine == -1 || bottomLine > line) bottomLine = line;
                if (topLine == -1 || topLine < line) topLine = line;
            }
            int pitchSpread = topLine - 5 - (5 - bottomLine);
            if (pitchSpread >= 0) return false;
        }
        return true;
    }

    public static int getCachedPiece(int index) {
        if (cachedPieces == null) buildCache(0);
        // Out-of-range indexes read as piece 0 (Bass Drum) rather than throwing.
        return (index < 0 || index >= cachedPieces.size()) ? 0 : (int) cachedPieces.get(index);
    }

    public static int cachedCount() {
        if (cachedPieces == null) buildCache(0);
        return cachedPieces.size();
    }

    // staff line per piece
    public static final int[] pieceLines = {
            2, 3, 4, 5, 6, 7, 8, 9,
            9, 11, 10, 10, 0, 13, 12,
            1, 7, 12, 8, 7,
            7, 8, 10, 0, 5, 9, 6, 11,
            10, 12, 13, 5, 5
    };

    // song-file names of pieces 20 to 32 (null below 20); the file stores such a note by name
    public static final String[] drumNames = new String[33];

    // index written in place of pieces 20 to 32: their staff line
    public static final int[] displayPositions = new int[13];

    static {
        for (int i = 20; i < 33; i++) {
            drumNames[i] = pieceKeys[i];
            displayPositions[i - 20] = pieceLines[i];
        }
    }

    // pad icon of a drum key: keys 100 and 101 show piece 4, 102 shows piece 8, others themselves
    public static int iconTypeOf(int key) {
        if (key == 100 || key == 101) return 4;
        if (key == 102) return 8;
        return key;
    }

    // ordering rank of a pad icon type (pieceRanks), 0 outside the table
    public static int iconRank(int iconType) {
        return iconType >= 0 && iconType < pieceRanks.length ? pieceRanks[iconType] : 0;
    }

    // group of a drum key: the notehead kind of its icon (skins, cymbals, small percussion, slashes)
    public static int groupOf(int key) {
        int type = iconTypeOf(key);
        return type >= 0 && type < 33 ? noteheadKinds[type] : 0;
    }

    // true for the pitches that stand for drum pieces (0 to 32)
    public static boolean isDrumPitch(byte pitch) {
        return pitch >= 0 && pitch < 33;
    }

    // piece with the given song-file name, -1 when there is none
    public static int findDrum(String name) {
        for (int i = 20; i < 33; i++) {
            if (drumNames[i].equals(name)) return i;
        }
        return -1;
    }

    // true for the rhythm slash and beat slash pieces
    public static boolean isSpecialPiece(int piece) {
        return piece == 31 || piece == 32;
    }

    // subdivision level of the chord's grace notes (inverse of createSubdivisions), 0 if none
    public static int beamCount(Chord c) {
        List graces = c.graceNotes;
        if (graces == null) return 0;
        // A single type-2 grace reads as level 1. Two or three graces must all be type-3
        // sixteenths; any other shape, an empty list included, gives 0.
        if (graces.size() == 1 && ((Chord) graces.get(0)).graceNoteType == 2) return 1;
        if (graces.size() != 2 && graces.size() != 3) return 0;
        for (Object gc : graces) {
            Chord grace = (Chord) gc;
            if (grace.graceNoteType != 3 || grace.noteValue != NoteType.SIXTEENTH) return 0;
        }
        return (graces.size() == 2) ? 2 : 3;
    }

    // rendering / layout
    public static NoteGlyph buildGlyph(int piece, NoteType duration, int d, int lineMode) {
        NoteGlyph glyph = new NoteGlyph();
        // createNote expands 100-102. Ride Bell (102), for example, is drawn as Ride Cymbal with
        // dots 1 and so gets glyph.y = 3.
        Note n = createNote(piece);
        // Open Hi-Hat (11) takes the Closed Hi-Hat glyphs and is told apart by glyph.y = 1 below,
        // which tests the unmapped n.pitch.
        byte pitch = n.pitch == 11 ? 10 : n.pitch;
        // Beat Slash (32) always gets the whole-duration glyph, with d and lineMode forced to 1,
        // so it never gets name chars.
        boolean isSpecial = pitch == 32;
        if (isSpecial) {
            duration = NoteType.WHOLE;
            d = 1;
            lineMode = 1;
        }
        NoteHead head = noteheadFor(n, duration);

        if (head == NoteHead.X || head == NoteHead.DIAMOND || head == NoteHead.TRIANGLE || head == NoteHead.SLASH) {
            glyph.metrics = head;
        }

        glyph.x = getFlags(n);

        glyph.visible = !isSpecial && (duration == NoteType.WHOLE || duration == NoteType.HALF);

        int line = pieceLines[pitch];

        char set3Sym = glyphsSet3[pitch];
        if (set3Sym >= 0xFB && set3Sym <= 0x107 && line >= 5) {
            float bottomY;
            if (duration == NoteType.WHOLE) {
                bottomY = (float) line * 4.0f - 4.5f;
                glyph.bounds = new RectF(1.5f, bottomY - 3.5f, 16.5f, bottomY + 3.5f);
            } else {
                bottomY = (float) line * 4.0f - 4.5f;
                glyph.bounds = new RectF(5.5f, bottomY - 3.5f, 14f, bottomY + 3.5f);
            }
            if (duration != NoteType.WHOLE) glyph.flipped = true;
        }

        // The piece checks come first, so a dotted Open Hi-Hat still gets y 1.
        if (n.pitch == 11) {
            glyph.y = 1;
        } else if (n.pitch == 22) {
            glyph.y = 2;
        } else if (n.pitch == 23) {
            glyph.y = 4;
        } else if (n.dots == 1) {
            glyph.y = 3;
        }

        // Ordinals 0-6 pick sets 1-7; any other duration leaves symbol unassigned here.
        switch (duration.ordinal()) {
            case 0:
                glyph.symbol = glyphsSet1[pitch];
                break;
            case 1:
                glyph.symbol = glyphsSet2[pitch];
                break;
            case 2:
                glyph.symbol = glyphsSet3[pitch];
                break;
            case 3:
                glyph.symbol = glyphsSet4[pitch];
                break;
            case 4:
                glyph.symbol = glyphsSet5[pitch];
                break;
            case 5:
                glyph.symbol = glyphsSet6[pitch];
                break;
            case 6:
                glyph.symbol = glyphsSet7[pitch];
                break;
        }

        // Levels 1-5 pick sets 9-13; any other level leaves shape unassigned here.
        switch (DurationKind.level(lineMode)) {
            case 1:
                glyph.mark = glyphsSet9[pitch];
                break;
            case 2:
                glyph.mark = glyphsSet10[pitch];
                break;
            case 3:
                glyph.mark = glyphsSet11[pitch];
                break;
            case 4:
                glyph.mark = glyphsSet12[pitch];
                break;
            case 5:
                glyph.mark = glyphsSet13[pitch];
                break;
        }

        // d == 1 leaves name unset. d == 3 repeats the set-8 char, and any other d uses it once.
        if (d != 1) {
            char nameSym = glyphsSet8[pitch];
            String result = ListUtils.concat("", nameSym);
            if (d == 3) {
                result += nameSym;
            }
            glyph.name = result;
        }

        return glyph;
    }

    // staff line for a given piece (sentinel values clamped to 0)
    public static int lineOf(int piece) {
        if (piece == 50) return 0;
        if (piece >= 33) return 0;
        return pieceLines[piece];
    }

    // max staff line in chord, -1 if empty
    public static int maxLine(Chord c) {
        // An empty chord gives -1.
        int result = -1;
        for (int idx = 0; idx < c.notes.size(); ++idx) {
            int line = lineOf(((Note) c.notes.get(idx)).pitch);
            if (result < line) {
                result = line;
            }
        }
        return result;
    }

    // min staff line in chord
    public static int minLine(Chord c) {
        // An empty chord gives -1; otherwise the result is the smallest line.
        int result = -1;
        for (int idx = 0; idx < c.notes.size(); ++idx) {
            int line = lineOf(((Note) c.notes.get(idx)).pitch);
            if (result == -1 || result > line) {
                result = line;
            }
        }
        return result;
    }

    // duration-dependent glyph for the piece's staff line; 0 for other durations
    public static char charForDuration(int piece, NoteType d, boolean tapped) {
        int line = lineOf(piece);
        int offset;
        switch (d.ordinal()) {
            case 3:
                offset = tapped ? 0xFA : 0x11A;
                break;
            case 4:
                offset = tapped ? 0x13A : 0x15A;
                break;
            case 5:
                offset = tapped ? 0x17A : 0x19A;
                break;
            case 6:
                offset = tapped ? 0x1BA : 0x1DA;
                break;
            default:
                return 0;
        }
        return (char) (offset + line);
    }

    // piece with the highest staff line in chord, -1 if empty
    public static int highestNote(Chord c) {
        byte result = -1;
        int bestLine = -1;

        for (int idx = 0; idx < c.notes.size(); ++idx) {
            Note n = (Note) c.notes.get(idx);
            int line = lineOf(n.pitch);
            if (bestLine < line) {
                result = n.pitch;
                bestLine = line;
            }
        }
        return result;
    }

    public static int lowestNote(Chord c) {
        // An empty chord returns 1000; ties keep the earlier note.
        int result = 1000;
        int bestLine = 1000;

        for (int idx = 0; idx < c.notes.size(); ++idx) {
            Note n = (Note) c.notes.get(idx);
            int line = lineOf(n.pitch);
            if (bestLine > line) {
                result = n.pitch;
                bestLine = line;
            }
        }
        return result;
    }

    // special notehead for the note, null for a plain one
    public static NoteHead noteheadFor(Note n, NoteType d) {
        byte drumType = n.pitch;
        // Only pitches 0-32 can get a special head; 50 falls outside too.
        if (drumType == 50 || drumType < 0 || drumType >= 33) return null;
        int line = pieceLines[drumType];
        boolean special = getFlags(n) != 0;
        switch (noteheadKinds[drumType]) {
            case 1:
                if (d != NoteType.WHOLE && d != NoteType.HALF) {
                    if (special || line != 0 && line < 9) {
                        return NoteHead.X;
                    } else {
                        return null;
                    }
                } else {
                    return NoteHead.DIAMOND;
                }
            case 2:
                if (special || line != 7 && line != 8) {
                    return NoteHead.TRIANGLE;
                } else {
                    return null;
                }
            case 3:
                return NoteHead.SLASH;
            default:
                // Plain-notehead pieces report NORMAL only when a flag is set, so a ghost or
                // technique note never returns null.
                return special ? NoteHead.NORMAL : null;
        }
    }

    // bit flags: 1 ghost, 2 / 4 technique, 8 choke, 16 let ring
    public static int getFlags(Note n) {
        // The ghost bit comes from tied and is set for any pitch; every other bit needs a pitch of
        // 0-32.
        int flags = n.tied ? 1 : 0;
        byte dt = n.pitch;
        if (dt != 50 && dt >= 0 && dt < 33) {
            if (noteheadKinds[dt] == 0) {
                // Technique bits apply only to plain-notehead pieces: startTick 1 sets 2 and
                // startTick 2 sets 4.
                if (n.startTick == 1) {
                    flags |= 2;
                } else if (n.startTick == 2) {
                    flags |= 4;
                }
            }
            // Choke is stored in grace and counts only on cymbals.
            if (n.grace && isCymbalType(dt)) {
                flags |= 8;
            }
            if(n.hidden) flags |= 16;
        }
        return flags;
    }

    // notehead name, or null for a plain notehead
    public static String getNoteheadName(Note n, NoteType d) {
        byte dt = n.pitch;
        if (dt < 0 || dt >= 33) return null;
        switch (noteheadKinds[dt]) {
            case 0:
                // startTick 2 is the Cross-Stick form (id 100) and startTick 1 the Rim Shot form
                // (id 101).
                if (n.startTick == 1) return "back slashed";
                if (n.startTick == 2) return "circled";
                return null;
            case 1:
                // Only the duration decides between diamond and x here; flags and lines are
                // ignored, unlike noteheadFor.
                return (d == NoteType.WHOLE || d == NoteType.HALF) ? "diamond" : "x";
            case 2:
                return "triangle";
            case 3:
                return "slash";
            default:
                return null;
        }
    }

    // palette id of the note: 100-102 for the extended entries
    public static int getPieceKey(Note n) {
        byte dt = n.pitch;
        // Reverses createNote for ids 100-102. Only pitches 4 and 8 qualify, so Snare Drum 2 with
        // startTick 2 stays 16.
        if (dt == 4 && n.startTick == 2) return 100;
        if (dt == 4 && n.startTick == 1) return 101;
        if (dt == 8 && n.dots == 1) return 102;
        return dt;
    }

    public static int toMidi(Note n) {
        byte dt = n.pitch;
        // Snare Drum 2 with startTick 2 also sounds as 37, and Ride Cymbal 2 with dots 1 as 53.
        // startTick 1 has no note of its own and falls back to the plain piece.
        if (n.startTick == 2 && (dt == 4 || dt == 16)) return 37; // cross-stick
        if (n.dots == 1 && (dt == 8 || dt == 20)) return 53; // ride bell
        return pieceToMidi(dt);
    }

    /**
     * Kit's own name for a drum note first, then the default drum name; null when neither exists.
     */
    public static String nameFor(KitPreset kit, int midi) {
        // The kit's own name is used only when it has a text resource.
        if (kit != null && kit.keyNames != null) {
            String mapped = music.Localization.lookupStringResource(kit.keyNames.get(midi));
            if (mapped != null) return mapped;
        }
        android.content.Context ctx = app.ui3.AppSettings.appContext;
        return ctx != null ? getMidiLabel(ctx, midi) : null;
    }

    /**
     * Returns the localized display name for the given MIDI drum note number,
     * or null if no piece maps back to that value.
     */
    public static String getMidiLabel(android.content.Context ctx, int midi) {
        if (midi == 37) return ctx.getString(R.string.drum_cross_stick);
        if (midi == 53) return ctx.getString(R.string.drum_ride_bell);
        int piece = pieceFromMidi(midi);
        // The round trip drops notes that pieceFromMidi maps only loosely. 60 maps to High Tom,
        // whose own note is 50, so it gets no label; unlisted notes map to Low Tom 3, and of those
        // only 45 survives.
        if (piece >= 0 && piece < 33 && DrumMap.pieceToMidi(piece) == midi)
            return getPieceName(ctx, piece);
        return null;
    }

    /**
     * Any id other than 100-102 is narrowed to byte and stored as the pitch without a range check.
     */
    public static Note createNote(int extendedId) {
        Note n = new Note();
        switch (extendedId) {
            case 100:
                n.pitch = 4;
                n.startTick = 2;
                break;
            case 101:
                n.pitch = 4;
                n.startTick = 1;
                break;
            case 102:
                n.pitch = 8;
                n.dots = 1;
                break;
            default:
                n.pitch = (byte) extendedId;
                break;
        }
        return n;
    }

    // sets the note's piece from a MIDI drum note; 37 marks cross-stick, 53 ride bell
    public static void applyMidiNote(int midi, Note n) {
        // Unlisted notes land on Low Tom 3. Other attributes of n are left as they were, so a
        // reused note keeps any earlier startTick or dots.
        n.pitch = (byte) pieceFromMidi(midi);
        if (midi == 37) {
            n.startTick = 2;
            return;
        }
        if (midi == 53) {
            n.dots = 1;
        }
    }

    //finds closest valid piece to targetLine
    public static int nearestPiece(int targetLine, boolean preferX, boolean preferTriangle) {
        int[] candidates = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 14, 15, 16, 18, 19, 20, 21, 22, 23,
                24, 25, 26, 27, 28, 29, 30};
        // preferX takes precedence over preferTriangle; the kinds are those of noteheadKinds.
        int desired = preferX ? 1 : (preferTriangle ? 2 : 0);
        // Target lines are clamped to 0-13, the span of pieceLines.
        int clamped = Math.max(0, Math.min(13, targetLine));
        int bestDist = 100, bestPiece = 4, anyExact = -1;
        for (int raw : candidates) {
            int ptLine = pieceLines[raw];
            int dist = Math.abs(ptLine - clamped);
            if (dist == 0 && noteheadKinds[raw] == desired) return raw;
            if (dist == 0 && anyExact == -1) anyExact = raw;
            if (dist < bestDist && noteheadKinds[raw] == desired) {
                bestDist = dist;
                bestPiece = raw;
            }
        }
        if (anyExact != -1) return anyExact;
        return bestPiece;
    }

    public static boolean isAttributeApplicable(int type, int piece, String name) {
        // Slash pieces and anything outside 0-32 take no attribute.
        if (piece < 0 || piece >= 33 || DrumMap.isSpecialPiece(piece)) {
            return false;
        }
        boolean plainX = DrumMap.noteheadKinds[piece] == 0;
        if ("drumTechnique".equals(name)) return plainX;

        if ("drumSpot".equals(name)) {
            // drumSpot allows only cymbals for type 1, only plain-notehead pieces for type 2, and
            // either for any other type.
            if (type == 1) return DrumMap.isCymbalType(piece);
            if (type == 2) return plainX;
            return plainX || DrumMap.isCymbalType(piece);
        }
        if ("drumChoke".equals(name)) return DrumMap.isCymbalType(piece);
        // Ghost, let ring and unknown names apply to every remaining piece.
        return true;
    }

    // General MIDI drum note → piece; unknown notes map to piece 3
    public static int pieceFromMidi(int note) {
        // 35 is Bass Drum 0 and 36 is Bass Drum 2 (15). Cross-stick 37 and ride bell 53 fold into
        // Snare Drum and Ride Cymbal; applyMidiNote restores the variant.
        if (note == 31 || note == 37 || note == 38) return 4;
        if (note == 39) return 24;
        if (note == 36) return 15;
        if (note == 35) return 0;
        if (note == 32 || note == 33 || note == 42) return 10;
        if (note == 46) return 11;
        if (note == 44) return 12;
        if (note == 51 || note == 53) return 8;
        if (note == 59) return 20;
        if (note == 55) return 14;
        if (note == 49) return 9;
        if (note == 57) return 17;
        if (note == 52) return 13;
        if (note == 50 || note == 60) return 7;
        if (note == 48 || note == 61 || note == 65) return 6;
        if (note == 41 || note == 86 || note == 87) return 1;
        if (note == 43) return 2;
        if (note == 47 || note == 62 || note == 63 || note == 66 || note == 78 || note == 79)
            return 5;
        if (note == 70) return 30;
        if (note == 82) return 29;
        if (note == 27 || note == 28 || note == 29 || note == 30 || note == 40) return 16;
        if (note == 75) return 28;
        if (note == 76) return 25;
        if (note == 77) return 26;
        if (note == 34 || note == 56 || note == 67 || note == 68) return 18;
        if (note == 54 || note == 58 || note == 69 || note == 71 || note == 72 || note == 73 || note == 74 || note == 83 || note == 84 || note == 85)
            return 19;
        if (note == 80 || note == 81) return 27;
        // Any note not listed above, negatives included, becomes Low Tom 3.
        return 3;
    }

    // piece → General MIDI drum note, 0 if none
    public static int pieceToMidi(int pitch) {
        // Hi-Hat 2 shares 42 with Closed Hi-Hat, and pieces 22 and 23 share 46 with Open Hi-Hat,
        // so pieceFromMidi never returns 21-23. Slashes and any other value give 0.
        switch (pitch) {
            case 0:
                return 35;
            case 1:
                return 41;
            case 2:
                return 43;
            case 3:
                return 45;
            case 4:
                return 38;
            case 5:
                return 47;
            case 6:
                return 48;
            case 7:
                return 50;
            case 8:
                return 51;
            case 9:
                return 49;
            case 10:
                return 42;
            case 11:
                return 46;
            case 12:
                return 44;
            case 13:
                return 52;
            case 14:
                return 55;
            case 15:
                return 36;
            case 16:
                return 40;
            case 17:
                return 57;
            case 18:
                return 56;
            case 19:
                return 54;
            case 20:
                return 59;
            case 21:
                return 42;
            case 22:
            case 23:
                return 46;
            case 24:
                return 39;
            case 25:
                return 76;
            case 26:
                return 77;
            case 27:
                return 81;
            case 28:
                return 75;
            case 29:
                return 82;
            case 30:
                return 70;
            default:
                return 0;
        }
    }

    // pieces below 20 → MIDI note, others → 100 + piece
    public static int toExtendedId(int pt) {
        // Pieces below 20 give MIDI notes 35-57 and pieces from 20 up give 120 and more, so
        // neither range overlaps the palette ids 100-102. For example, 4 gives 38 and 25 gives
        // 125.
        return pt < 20 ? pieceToMidi(pt) : 100 + pt;
    }

    // Y of a staff line
    public static float lineY(float pt, float ls, int line) {
        return pt + ((float) (9 - line)) * ls;
    }

    // 2 = bass drums and foot hi-hats, 0 = cymbals and hi-hats, 1 = everything else
    public static int pieceKind(int midiPitch) {
        // Unlisted MIDI notes map to Low Tom 3 and so give 1.
        int piece = pieceFromMidi(midiPitch);
        if (isBassType(piece)) return 2;
        if (isCymbalType(piece) || piece == 10 || piece == 11 || piece == 22 || piece == 21)
            return 0; // cymbals and hi-hats
        return 1; // other
    }

    /**
     * Keys read by setAttribute, getAttribute and isAttributeApplicable; each is stored in a
     * reused Note field.
     */
    public static final String[] attributeKeys = {
            "drumTechnique",
            "drumGhost",
            "drumSpot",
            "drumChoke",
            "drumLetRing"
    };

    // drumTechnique→startTick, drumGhost→tied, drumSpot→dots, drumChoke→grace, drumLetRing→hidden
    public static void setAttribute(Note n, String key, int val) {
        // Unknown keys are ignored; the boolean fields treat any non-zero value as true.
        if      ("drumTechnique".equals(key)) n.startTick = val;
        else if ("drumGhost".equals(key))     n.tied      = val != 0;
        else if ("drumSpot".equals(key))      n.dots      = val;
        else if ("drumChoke".equals(key))     n.grace     = val != 0;
        else if ("drumLetRing".equals(key))   n.hidden    = val != 0;
    }

    public static int getAttribute(Note n, String key) {
        // Booleans read back as 0 or 1, and unknown keys as 0.
        if ("drumTechnique".equals(key)) return n.startTick;
        if ("drumGhost".equals(key))     return n.tied ? 1 : 0;
        if ("drumSpot".equals(key))      return n.dots;
        if ("drumChoke".equals(key))     return n.grace ? 1 : 0;
        if ("drumLetRing".equals(key))   return n.hidden ? 1 : 0;
        return 0;
    }

    // index of the piece with this key, -1 if none
    public static int indexOfName(String name) {
        if (name == null) return -1;
        // 33 is the length of pieceKeys, and the match is case-sensitive.
        for (int idx = 0; idx < 33; ++idx) {
            if (pieceKeys[idx].equals(name)) return idx;
        }
        return -1;
    }

    // index of the piece with this English name (any case), -1 if none
    public static int indexOfNameIgnoreCase(String name) {
        if (name == null) return -1;
        for (int idx = 0; idx < 33; ++idx) {
            if (pieceNames[idx].equalsIgnoreCase(name)) return idx;
        }
        return -1;
    }

    public static ArrayList createSubdivisions(int subdivLevel, Chord ch) {
        ArrayList graces = new ArrayList();

        // Level 0, a rest or an empty chord yields an empty list.
        if (subdivLevel == 0) return graces;
        if (!ch.isRest() && !ch.notes.isEmpty()) {
            Note baseNote = (Note) ch.notes.get(0);

            // The graces copy the first plain-notehead piece other than bass drums 0 and 15, or
            // the first note when none qualifies.
            for (Object n : ch.notes) {
                Note note = (Note) n;
                byte dt = note.pitch;
                if (dt >= 0 && dt < 33 && noteheadKinds[dt] == 0 && dt != 0 && dt != 15) {
                    baseNote = note;
                    break;
                }
            }

            // Level 1 makes one eighth of type 2 and level 2 two sixteenths of type 3. Any other
            // level, negatives included, makes three sixteenths of type 3, which beamCount reads
            // as 3.
            int count = subdivLevel == 1 ? 1 : (subdivLevel == 2 ? 2 : 3);
            for (int k = 0; k < count; ++k) {
                Chord grace = new Chord(new Note(baseNote.pitch));
                grace.grace = true;
                grace.graceNoteType = (subdivLevel == 1) ? 2 : 3;
                grace.noteValue = subdivLevel == 1 ? NoteType.EIGHTH : NoteType.SIXTEENTH;
                grace.layer = ch.layer;
                grace.bar = ch.bar;
                graces.add(grace);
            }
        }
        return graces;
    }
}
