package app.layout;

import java.util.List;

/**
 * Fits the straight line of a slur or beam over a run of notes.
 */
public final class LineFitter {

    private LineFitter() {
    }

    /**
     * The line through the first and last point with its slope kept within maxSlope, then moved
     * so that every point lies on one side of it: above all points (smaller y) when above is set,
     * below them otherwise.
     */
    public static LineFit fit(List xs, List ys, boolean above, float maxSlope) {
        LineFit fit = new LineFit();
        float x1 = (Float) xs.get(0);
        float y1 = (Float) ys.get(0);
        float x2 = (Float) xs.get(xs.size() - 1);
        float y2 = (Float) ys.get(ys.size() - 1);
        float slope = x2 != x1 ? (y2 - y1) / (x2 - x1) : 0.0F;
        if (slope > maxSlope) {
            slope = maxSlope;
        } else if (slope < -maxSlope) {
            slope = -maxSlope;
        }
        float intercept = y1 - slope * x1;
        for (int i = 0; i < xs.size(); i++) {
            float x = (Float) xs.get(i);
            float y = (Float) ys.get(i);
            float lineY = slope * x + intercept;
            if (above ? y < lineY : y > lineY) {
                intercept = y - slope * x;
            }
        }
        fit.slope = slope;
        fit.intercept = intercept;
        return fit;
    }
}
