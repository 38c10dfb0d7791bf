package com.sc.scorecreator.render.helper;

import com.sc.scorecreator.render.model.LineEquation;

import java.util.List;

public class MathHelper {

    /**
     * y = ax + b, calculate a b
     * @param xs x set
     * @param ys y set
     * @param upDirection upper line or down line
     * @param maxSlope maximum absolute slope
     */
    public static LineEquation calculateLineEquation(List<Float> xs, List<Float> ys, boolean upDirection, float maxSlope) {
        // Slope comes from the first and last points only, clamped to ±maxSlope. For example,
        // (0,0) and (10,10) with maxSlope 0.5 give slope 0.5.
        float x1 = xs.get(0), x2 = xs.get(xs.size() - 1), y1 = ys.get(0), y2 = ys.get(ys.size() - 1);
        float slope = (y2 - y1) / (x2 - x1);
        if (slope > maxSlope) {
            slope = maxSlope;
        } else if (slope < -maxSlope) {
            slope = -maxSlope;
        }
        float b = y1 - slope * x1;

        // b is shifted so every point lies on or above the line when upDirection, and on or below
        // it otherwise. Index 0 already fits.
        for (int i = 1; i < xs.size(); ++i) {
            float x = xs.get(i);
            float y = ys.get(i);

            float yb = slope * x + b;
            if (upDirection) {
                if (yb > y) {
                    b = y - slope * x;
                }
            } else {
                if (yb < y) {
                    b = y - slope * x;
                }
            }
        }
        LineEquation equation = new LineEquation();
        equation.a = slope;
        equation.b = b;
        return equation;
    }
}
