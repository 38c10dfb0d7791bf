package app.util;

/**
 * Helpers for the small enumerations the model stores as ints numbered from 1 (1 is the first
 * constant, usually "none"): sforzando, breath, dots, tuplets, grace notes, repeats, endings,
 * chord types, line modes.
 */
public final class DurationKind {

    private DurationKind() {
    }

    /** The stored values of an enumeration with count constants: 1 to count. */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    /** Zero-based position of a stored value. */
    public static int ordinal(int value) {
        return value - 1;
    }

    public static int ordinalOf(int value) {
        return value - 1;
    }

    public static int kindOf(int value) {
        return value - 1;
    }

    public static int level(int value) {
        return value - 1;
    }

    public static int hashOf(int value) {
        return Integer.hashCode(value);
    }
}
