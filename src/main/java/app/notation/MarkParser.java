package app.notation;

import v4.TextBuilder;

/** Reads the sforzando and breath names a song file stores on a note-stop; 0 when absent or unknown. */
public final class MarkParser {

    private MarkParser() {
    }

    /** Sforzando kind 2 to 8 for its name, as TextBuilder.sforzandoName writes it. */
    public static int sforzandoLevel(String value) {
        int code = TextBuilder.wordCode(value);
        return code != 1 ? code : 0;
    }

    /** 2 for "mark", 3 for "caesura". */
    public static int breathLevel(String value) {
        if ("mark".equals(value)) {
            return 2;
        }
        if ("caesura".equals(value)) {
            return 3;
        }
        return 0;
    }
}
