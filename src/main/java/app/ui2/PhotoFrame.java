/*
 * An immutable rectangle of four floats giving left and top position plus width and height. Its
 * equals, hashCode and toString are based on those values, so equal frames compare equal when
 * stored in Compose state.
 */
package app.ui2;

import app.util.ListUtils;

public final class PhotoFrame {

    public final float left;
    public final float top;
    public final float width;
    public final float height;

    public PhotoFrame(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PhotoFrame)) {
            return false;
        }
        PhotoFrame other = (PhotoFrame) obj;
        // Float.compare treats NaN as equal to itself and tells 0.0 from -0.0, unlike ==. This
        // keeps equals consistent with Float.hashCode.
        if (Float.compare(this.left, other.left) != 0) {
            return false;
        }
        if (Float.compare(this.top, other.top) != 0) {
            return false;
        }
        if (Float.compare(this.width, other.width) != 0) {
            return false;
        }
        return Float.compare(this.height, other.height) == 0;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the order left, top, width, height, with 31 passed to each
        // ListUtils.combineHash step and the height hash added last.
        return Float.hashCode(this.height)
                + ListUtils.combineHash(
                        this.width,
                        ListUtils.combineHash(
                                this.top, Float.hashCode(this.left) * 31, 31),
                        31);
    }

    @Override
    public final String toString() {
        // Builds text such as PhotoFrame(left=0.0, top=0.0, width=100.0, height=50.0), with the
        // height and ')' handed to ListUtils.appendClosing.
        StringBuilder sb = new StringBuilder("PhotoFrame(left=");
        sb.append(this.left);
        sb.append(", top=");
        sb.append(this.top);
        sb.append(", width=");
        sb.append(this.width);
        sb.append(", height=");
        return ListUtils.appendClosing(sb, this.height, ')');
    }
}
