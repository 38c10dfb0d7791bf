package helpers;

import java.util.List;

/** List and builder shortcuts used by music.Localization. */
public final class CollectionHelpers {

    private CollectionHelpers() {
    }

    /** The element n places from the end: n 1 is the last one. */
    public static Object itemFromEnd(List list, int n) {
        return list.get(list.size() - n);
    }

    public static StringBuilder builderWith(String text) {
        StringBuilder sb = new StringBuilder();
        sb.append(text);
        return sb;
    }
}
