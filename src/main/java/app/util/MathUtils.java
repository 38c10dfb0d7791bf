package app.util;

import java.util.List;

/** Small arithmetic helpers shared by the model and the drawing code. */
public final class MathUtils {

    private MathUtils() {
    }

    /** (a - b) * t + c: with c equal to b this moves from b towards a by the fraction t. */
    public static float interpolate(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }

    /** The element at index, wrapped around the list's size. */
    public static Object getWrapped(List list, int index) {
        return list.get(index % list.size());
    }
}
