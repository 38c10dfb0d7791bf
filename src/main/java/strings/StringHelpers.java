package strings;

/** Builder shortcuts used by the model and the staff view. */
public final class StringHelpers {

    private StringHelpers() {
    }

    public static StringBuilder builderOf(String text) {
        StringBuilder sb = new StringBuilder();
        sb.append(text);
        return sb;
    }

    /** A builder holding text followed by separator. */
    public static StringBuilder joinToBuilder(String text, String separator) {
        StringBuilder sb = new StringBuilder();
        sb.append(text);
        sb.append(separator);
        return sb;
    }

    public static String concatChar(String text, char c) {
        return text + c;
    }
}
