package app.shape.corner;

import app.density.Density;
import f1.f_2;

/**
 * A [CornerSize] that represents a percentage of the minimum dimension. For example, if the
 * shape's Size is 200px * 100px, then the corner size is percent / 100 of 100px.
 */
public final class CornerSizePercent implements CornerSize {
    public final float percent;

    public CornerSizePercent(float percent) {
        this.percent = percent;
        // The range is checked after the assignment, but the throw keeps an out-of-range instance
        // from being returned. NaN passes, since both comparisons are false for it.
        if (percent < 0.0f || percent > 100.0f) {
            throw new IllegalArgumentException("The percent should be in the range of [0, 100]");
        }
    }

    @Override
    public final float toPx(long shapeSize, Density density) {
        float min = f_2.c(shapeSize);
        // Example: percent 25 and a value of 100 from shapeSize give 25. Density is not used.
        return (percent / 100.0f) * min;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CornerSizePercent)) {
            return false;
        }
        CornerSizePercent other = (CornerSizePercent) obj;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Float.hashCode.
        return Float.compare(percent, other.percent) == 0;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(percent);
    }

    @Override
    public final String toString() {
        return "CornerSize(size = " + percent + "%)";
    }
}
