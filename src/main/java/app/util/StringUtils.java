package app.util;

/** String joins shared by the model, the editor and the file code. */
public final class StringUtils {

    private StringUtils() {
    }

    /** A builder holding text followed by more. */
    public static StringBuilder builder(String text, String more) {
        StringBuilder sb = new StringBuilder();
        sb.append(text);
        sb.append(more);
        return sb;
    }

    public static StringBuilder builderOf(String text, String more) {
        return builder(text, more);
    }

    public static StringBuilder concatBuilder(String text, String more) {
        return builder(text, more);
    }

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /** before, value and after: wrap(5, "+", " dB") is "+5 dB". */
    public static String wrap(int value, String before, String after) {
        return before + value + after;
    }
}
