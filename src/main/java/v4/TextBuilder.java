package v4;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Shortcuts for builders, lists, sforzando and word-mark names, and tick and row arithmetic. */
public final class TextBuilder {

    /** Sforzando kinds 2 to 8 (1 is none), as written in song files and MusicXML. */
    private static final String[] SFORZANDO_NAMES = { "sf", "sfz", "sffz", "fz", "rfz", "sfp", "sfpp" };

    private TextBuilder() {
    }

    public static void addAll(List list, Object... items) {
        Collections.addAll(list, items);
    }

    /** Appends first and second to sb and returns its text. */
    public static String appendAll(StringBuilder sb, Object first, Object second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    public static String concat(StringBuilder sb, Object first, Object second) {
        return appendAll(sb, first, second);
    }

    /** name, open, number and close: concat(2, "Drums", " (", ").wav") is "Drums (2).wav". */
    public static String concat(int number, String name, String open, String close) {
        return name + open + number + close;
    }

    /** The name of sforzando kind value (2 to 8). */
    public static String sforzandoName(int value) {
        return SFORZANDO_NAMES[value - 2];
    }

    /** The sforzando kind a mark name stands for, 1 when it is none of them. */
    public static int wordCode(String word) {
        for (int i = 0; i < SFORZANDO_NAMES.length; i++) {
            if (SFORZANDO_NAMES[i].equalsIgnoreCase(word)) {
                return i + 2;
            }
        }
        return 1;
    }

    /** The tick count steps later, scaled by convert and moved by offset. */
    public static int computeTick(int tick, int steps, int convert, int offset) {
        return (tick + steps) * convert + offset;
    }

    /** x of the start of row count after origin, rows being width plus gap wide. */
    public static int rowOffset(int width, int gap, int count, int origin) {
        return (width + gap) * count + origin;
    }

    public static RuntimeException unexpectedItem(Iterator it) {
        return new ClassCastException(String.valueOf(it.next()));
    }
}
