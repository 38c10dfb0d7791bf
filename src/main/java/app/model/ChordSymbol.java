/*
 * Models a chord symbol as a root step and accidental, an optional bass step and accidental, a
 * numeric typeId and an optional half-beat position. The three parallel type tables map each
 * typeId to its display symbol and its name, while baseType, intervals and alterations switch on
 * DurationKind.ordinalOf(typeId) rather than on the id itself. findTypeId works the other way,
 * turning a type name and a list of alterations back into an id. pitches, toMusicXml and toString
 * each derive their output from the current fields, so nothing is cached between calls.
 */
package app.model;

import app.loops.SongFileUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import app.util.DurationKind;
import v4.TextBuilder;

public final class ChordSymbol implements Serializable {
    /**
     * Half-beat position, where -1 means unset; toMusicXml then omits the half-beat-index
     * attribute.
     */
    public int halfBeatIndex;
    /**
     * Expected to be one of STEP_NAMES, since rootStepIndex treats any other value as index 0 (C).
     */
    public String rootStep;
    public Accidental rootAccidental;
    /**
     * Null means there is no bass note, and pitches, equals, toMusicXml and toString all branch on
     * that.
     */
    public String bassStep;
    public Accidental bassAccidental;
    public int typeId;
    public static final String[] STEP_NAMES = {"C", "D", "E", "F", "G", "A", "B"};
    /**
     * Semitones above C for the entry of STEP_NAMES at the same index, e.g. index 4 (G) is 7.
     */
    public static final int[] STEP_SEMITONES = {0, 2, 4, 5, 7, 9, 11};
    /**
     * TYPE_SYMBOLS, TYPE_IDS and TYPE_NAMES are parallel, so index i gives one type's symbol, id
     * and name, e.g. index 5 is id 6, symbol m7, name minor-seventh. Lookups scan TYPE_IDS for the
     * id and read the other arrays at the found index.
     */
    public static final String[] TYPE_SYMBOLS = {"", "m", "+", "dim", "7", "m7", "maj7", "dim7", "+7", "m7b5", "m(maj7)", "6", "m6", "9", "m9", "maj9", "11", "maj11", "m11", "13", "maj13", "m13", "sus2", "sus4", "5", "add9", "m(add9)", "6/9", "7sus4", "9sus4", "7b5", "7b9", "7#9", "maj7#11"};
    public static final int[] TYPE_IDS = {1, 2, 3, 4, 5, 6, 7, 16, 17, 18, 8, 9, 10, 11, 12, 13, 19, 20, 21, 22, 23, 24, 14, 15, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
    public static final String[] TYPE_NAMES = {"major", "minor", "augmented", "diminished", "dominant", "minor-seventh", "major-seventh", "diminished-seventh", "augmented-seventh", "half-diminished", "major-minor", "major-sixth", "minor-sixth", "dominant-ninth", "minor-ninth", "major-ninth", "dominant-11th", "major-11th", "minor-11th", "dominant-13th", "major-13th", "minor-13th", "suspended-second", "suspended-fourth", "power", "add-ninth", "minor-add-ninth", "six-nine", "dominant-suspended-fourth", "ninth-suspended-fourth", "dominant-flat-fifth", "dominant-flat-ninth", "dominant-sharp-ninth", "major-seventh-sharp-11th"};

    /**
     * Defaults to typeId 1, the major entry, with no accidentals and no half-beat position; both
     * step fields stay null.
     */
    public ChordSymbol() {
        rootAccidental = Accidental.NONE;
        bassAccidental = Accidental.NONE;
        typeId = 1;
        halfBeatIndex = -1;
    }

    /**
     * Copies every field of other, including halfBeatIndex, which equals and hashCode ignore.
     */
    public ChordSymbol(ChordSymbol other) {
        rootStep = other.rootStep;
        rootAccidental = other.rootAccidental;
        bassStep = other.bassStep;
        bassAccidental = other.bassAccidental;
        typeId = other.typeId;
        halfBeatIndex = other.halfBeatIndex;
    }

    /**
     * Maps the extended types keyed by ordinals 24 to 33 to the typeId of the chord they build on,
     * and returns any other typeId unchanged. Read through TYPE_IDS, the results are 1 major, 2
     * minor, 9 major-sixth, 15 suspended-fourth, 5 dominant and 7 major-seventh.
     */
    public static int baseType(int typeId) {
        return switch (DurationKind.ordinalOf(typeId)) {
            case 24, 25 -> 1;
            case 26 -> 2;
            case 27 -> 9;
            case 28, 29 -> 15;
            case 30, 31, 32 -> 5;
            case 33 -> 7;
            default -> typeId;
        };
    }

    /**
     * Returns the chord's semitone offsets above the root, starting with 0. An ordinal with no
     * case yields an empty list, so pitches then returns only the bass note, if there is one.
     */
    public static ArrayList<Integer> intervals(int typeId) {
        var result = new ArrayList<Integer>();
        switch (DurationKind.ordinalOf(typeId)) {
            case 0:
                result.add(0);
                result.add(4);
                result.add(7);
                break;
            case 1:
                result.add(0);
                result.add(3);
                result.add(7);
                break;
            case 2:
                result.add(0);
                result.add(4);
                result.add(8);
                break;
            case 3:
                result.add(0);
                result.add(3);
                result.add(6);
                break;
            case 4:
                TextBuilder.addAll(result, 0, 4, 7, 10);
                break;
            case 5:
                TextBuilder.addAll(result, 0, 3, 7, 10);
                break;
            case 6:
                TextBuilder.addAll(result, 0, 4, 7, 11);
                break;
            case 7:
                TextBuilder.addAll(result, 0, 3, 7, 11);
                break;
            case 8:
                TextBuilder.addAll(result, 0, 4, 7, 9);
                break;
            case 9:
                TextBuilder.addAll(result, 0, 3, 7, 9);
                break;
            // Offsets past 12 place upper extensions in the next octave: 14 is the ninth, 17 the
            // eleventh and 21 the thirteenth.
            case 10:
                TextBuilder.addAll(result, 0, 4, 7, 10);
                result.add(14);
                break;
            case 11:
                TextBuilder.addAll(result, 0, 3, 7, 10);
                result.add(14);
                break;
            case 12:
                TextBuilder.addAll(result, 0, 4, 7, 11);
                result.add(14);
                break;
            case 13:
                result.add(0);
                result.add(2);
                result.add(7);
                break;
            case 14:
                result.add(0);
                result.add(5);
                result.add(7);
                break;
            case 15:
                TextBuilder.addAll(result, 0, 3, 6, 9);
                break;
            case 16:
                TextBuilder.addAll(result, 0, 4, 8, 10);
                break;
            case 17:
                TextBuilder.addAll(result, 0, 3, 6, 10);
                break;
            case 18:
                TextBuilder.addAll(result, 0, 4, 7, 10);
                result.add(17);
                break;
            case 19:
                TextBuilder.addAll(result, 0, 4, 7, 11);
                result.add(17);
                break;
            case 20:
                TextBuilder.addAll(result, 0, 3, 7, 10);
                result.add(17);
                break;
            case 21:
                TextBuilder.addAll(result, 0, 4, 7, 10);
                result.add(21);
                break;
            case 22:
                TextBuilder.addAll(result, 0, 4, 7, 11);
                result.add(21);
                break;
            case 23:
                TextBuilder.addAll(result, 0, 3, 7, 10);
                result.add(21);
                break;
            // Only the root, the fifth and the octave 12 are listed, so this chord has no third.
            case 24:
                result.add(0);
                result.add(7);
                result.add(12);
                break;
            case 25:
                TextBuilder.addAll(result, 0, 4, 7, 14);
                break;
            case 26:
                TextBuilder.addAll(result, 0, 3, 7, 14);
                break;
            case 27:
                TextBuilder.addAll(result, 0, 4, 7, 9);
                result.add(14);
                break;
            case 28:
                TextBuilder.addAll(result, 0, 5, 7, 10);
                break;
            case 29:
                TextBuilder.addAll(result, 0, 5, 7, 10);
                result.add(14);
                break;
            case 30:
                TextBuilder.addAll(result, 0, 4, 6, 10);
                break;
            case 31:
                TextBuilder.addAll(result, 0, 4, 7, 10);
                result.add(13);
                break;
            case 32:
                TextBuilder.addAll(result, 0, 4, 7, 10);
                result.add(15);
                break;
            case 33:
                TextBuilder.addAll(result, 0, 4, 7, 11);
                result.add(18);
                break;
        }
        return result;
    }

    /**
     * Lists the GridKey alterations that set the extended types at ordinals 25 to 33 apart from
     * their base type. Ordinal 24 and every ordinal below it return an empty list. findTypeId
     * matches these lists against parsed alterations.
     */
    public static ArrayList<GridKey> alterations(int typeId) {
        var result = new ArrayList<GridKey>();
        switch (DurationKind.ordinalOf(typeId)) {
            case 25, 26, 27 ->
                    result.add(new GridKey(9, 0, "add"));
            case 28 ->
                    result.add(new GridKey(7, 0, "add"));
            case 29 -> {
                result.add(new GridKey(7, 0, "add"));
                result.add(new GridKey(9, 0, "add"));
            }
            case 30 ->
                    result.add(new GridKey(5, -1, "alter"));
            case 31 ->
                    result.add(new GridKey(9, -1, "add"));
            case 32 ->
                    result.add(new GridKey(9, 1, "add"));
            case 33 ->
                    result.add(new GridKey(11, 1, "add"));
        }
        return result;
    }

    /**
     * Resolves a type name, ignoring case, to its TYPE_IDS entry, and falls back to 1 when the
     * name is unknown or null. Given a non-empty alters list, it then looks for an extended type
     * built on that base whose own alteration list has the same size and is wholly contained in
     * alters, so order does not matter. The first such id in TYPE_IDS order wins; if none matches,
     * the base id is returned.
     */
    public static int findTypeId(String name, ArrayList<GridKey> alters) {
        int base = 0;
        // 34 is the length of TYPE_NAMES and TYPE_IDS.
        for (var i = 0; i < 34; i++) {
            if (TYPE_NAMES[i].equalsIgnoreCase(name)) {
                base = TYPE_IDS[i];
                break;
            }
        }
        if (base == 0) base = 1;
        if (alters != null && !alters.isEmpty()) {
            for (var id : TYPE_IDS) {
                // Only ordinals 24 and above are candidates; ordinal 24 has an empty alteration
                // list, so it can never match a non-empty alters.
                if (!(DurationKind.ordinalOf(id) >= 24)) continue;
                if (!(baseType(id) == base)) continue;
                var candidate = alterations(id);
                if (candidate.size() == alters.size() && alters.containsAll(candidate)) return id;
            }
        }
        return base;
    }

    /**
     * Index of bassStep in STEP_NAMES, or 0 when bassStep is null or not a step name.
     */
    public final byte bassStepIndex() {
        for (var i = 0; i < 7; i++)
            if (STEP_NAMES[i].equals(bassStep)) return (byte) (i % 7);
        return 0;
    }

    public final byte rootStepIndex() {
        for (var i = 0; i < 7; i++)
            if (STEP_NAMES[i].equals(rootStep)) return (byte) (i % 7);
        return 0;
    }

    /**
     * Builds pitch numbers in semitones from C: the optional bass first, then the root plus each
     * interval. Values are not wrapped into 0 to 11. For example, root E with offsets 0, 3, 7
     * gives 4, 7, 11, and a bass G flat puts 7 - 1 - 12 = -6 in front.
     */
    public final ArrayList<Integer> pitches() {
        var notes = new ArrayList<Integer>();
        if (bassStep != null) {
            // bass note sounds an octave below the chord
            var bassPitch = STEP_SEMITONES[bassStepIndex()] + (bassAccidental == Accidental.SHARP ? 1 : bassAccidental == Accidental.FLAT ? -1 : 0);
            notes.add(bassPitch - 12);
        }
        var intervals = intervals(typeId);
        // SHARP adds one semitone and FLAT subtracts one, so C flat gives -1.
        var rootPitch = STEP_SEMITONES[rootStepIndex()] + (rootAccidental == Accidental.SHARP ? 1 : rootAccidental == Accidental.FLAT ? -1 : 0);
        for (var interval : intervals) notes.add(rootPitch + interval);
        return notes;
    }

    /**
     * Compares the root, the accidentals, the bass and typeId but not halfBeatIndex, so the same
     * chord at two positions is equal; hashCode hashes the same five fields.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof ChordSymbol other)) return false;
        // The bass clause treats two null bass steps as equal, and a null against a non-null as
        // unequal.
        return Objects.equals(rootStep, other.rootStep) && rootAccidental == other.rootAccidental && (bassStep == null && other.bassStep == null || (bassStep != null) && bassStep.equals(other.bassStep)) && bassAccidental == other.bassAccidental && typeId == other.typeId;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(rootStep, rootAccidental, bassStep, bassAccidental, typeId);
    }

    public final void setHalfBeatIndex(int halfBeatIndex) {
        this.halfBeatIndex = halfBeatIndex;
    }

    /**
     * Formats one self-closing chord element, preceded by a newline and seven tabs of indentation.
     * The type name is looked up through TYPE_IDS and is empty for an unknown id.
     */
    public final String toMusicXml() {
        var sb = new StringBuilder();
        var attrs = halfBeatIndex != -1 ? " half-beat-index=\"" + halfBeatIndex + "\"" : "";
        var typeName = "";
        for (var i = 0; i < TYPE_IDS.length; i++) {
            if (typeId == TYPE_IDS[i]) {
                typeName = TYPE_NAMES[i];
                break;
            }
        }
        // Add chord-type-ext for extended chords
        if (DurationKind.ordinalOf(typeId) >= 24) {
            var base = baseType(typeId);
            var baseName = "";
            for (var i = 0; i < TYPE_IDS.length; i++) {
                if (base == TYPE_IDS[i]) {
                    baseName = TYPE_NAMES[i];
                    break;
                }
            }
            // The value closes the chord-type quote itself, so the format string emits two
            // attributes: baseName major with typeName add-ninth gives chord-type="major"
            // chord-type-ext="add-ninth".
            typeName = baseName + "\" chord-type-ext=\"" + typeName;
        }
        if (bassStep != null) {
            // Locale.US keeps the formatting independent of the default locale; the bass
            // attributes are written only when bassStep is set.
            sb.append(String.format(Locale.US, "\n" + "\t\t\t\t\t\t\t<chord root-name=\"%s\" root-accidental=\"%s\" bass-name=\"%s\" bass-accidental=\"%s\" chord-type=\"%s\"%s />", rootStep, SongFileUtils.accidentalToString(rootAccidental), bassStep, SongFileUtils.accidentalToString(bassAccidental), typeName, attrs));
        } else {
            sb.append(String.format(Locale.US, "\n" + "\t\t\t\t\t\t\t<chord root-name=\"%s\" root-accidental=\"%s\" chord-type=\"%s\"%s />", rootStep, SongFileUtils.accidentalToString(rootAccidental), typeName, attrs));
        }
        return sb.toString();
    }

    /**
     * Builds the display name from the root, then # for sharp or b for any other accidental, then
     * the type symbol, then /bass with its accidental. For example, root F sharp with typeId 6 and
     * bass A gives F#m7/A. A null root gives an empty string, and an unknown typeId adds no
     * symbol.
     */
    @Override
    public final String toString() {
        if (rootStep == null) return "";
        var name = rootStep;
        if (rootAccidental != Accidental.NONE)
            name += rootAccidental == Accidental.SHARP ? "#" : "b";
        var type = "";
        for (var i = 0; i < TYPE_IDS.length; i++) {
            if (typeId == TYPE_IDS[i]) {
                type = TYPE_SYMBOLS[i];
                break;
            }
        }
        name += type;
        if (bassStep != null) {
            name += "/" + bassStep;
            if (bassAccidental != Accidental.NONE)
                name += bassAccidental == Accidental.SHARP ? "#" : "b";
        }
        return name;
    }
}
