package app.shape.corner;

import app.density.Density;
import app.density.FloatUtils;

/**
 * A [CornerSize] that represents an absolute corner size. The corner radius will not change
 * regardless of the size of the shape.
 */
public final class CornerSizeAbsolute implements CornerSize {
    public final float sizeDp;

    public CornerSizeAbsolute(float sizeDp) {
        this.sizeDp = sizeDp;
    }

    /**
     * shapeSize is ignored: the radius depends only on sizeDp and the density conversion.
     */
    @Override
    public final float toPx(long shapeSize, Density density) {
        return density.X(sizeDp);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CornerSizeAbsolute)) {
            return false;
        }
        CornerSizeAbsolute other = (CornerSizeAbsolute) obj;
        return FloatUtils.areEqual(sizeDp, other.sizeDp);
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(sizeDp);
    }

    @Override
    public final String toString() {
        return "CornerSize(size = " + sizeDp + ".dp)";
    }
}
