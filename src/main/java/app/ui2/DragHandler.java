/*
 * Applies a drag delta to one corner of a crop rectangle stored in four Compose float states. The
 * moved edges are bounded so they stay inside the PhotoFrame and at least step away from the
 * opposite edges. invoke receives the x and y deltas as boxed Floats, and axis picks the corner.
 * Every branch writes only xState and yState and reads widthState and heightState as limits, so
 * each corner's caller decides which edge states go into those fields.
 */
package app.ui2;

import app.view.FormViewUtils;

public final class DragHandler implements kotlin.jvm.functions.Function2 {
    public final int axis;
    /**
     * Minimum gap kept between opposite edges, in the frame's coordinates.
     */
    public final float step;
    public final PhotoFrame frame;
    public final androidx.compose.runtime.MutableState xState;
    public final androidx.compose.runtime.MutableState widthState;
    public final androidx.compose.runtime.MutableState yState;
    public final androidx.compose.runtime.MutableState heightState;

    /**
     * Both constructors store the same fields; they differ only in taking frame and step in
     * swapped order.
     */
    public DragHandler(
            float step, PhotoFrame frame, androidx.compose.runtime.MutableState xState,
            androidx.compose.runtime.MutableState widthState, androidx.compose.runtime.MutableState yState,
            androidx.compose.runtime.MutableState heightState, int axis) {
        this.axis = axis;
        this.step = step;
        this.frame = frame;
        this.xState = xState;
        this.widthState = widthState;
        this.yState = yState;
        this.heightState = heightState;
    }

    public DragHandler(
            PhotoFrame frame, float step, androidx.compose.runtime.MutableState xState,
            androidx.compose.runtime.MutableState widthState, androidx.compose.runtime.MutableState yState,
            androidx.compose.runtime.MutableState heightState, int axis) {
        this.axis = axis;
        this.frame = frame;
        this.step = step;
        this.xState = xState;
        this.widthState = widthState;
        this.yState = yState;
        this.heightState = heightState;
    }

    @Override
    public final Object invoke(Object deltaX, Object deltaY) {
        int axis = this.axis;
        float dragX = (Float) deltaX;
        float dragY = (Float) deltaY;
        // 0: top-left, 1: top-right, 2: bottom-left, otherwise bottom-right handle
        switch (axis) {
            case 0: {
                // The left edge may move no further left than the frame, and no closer than step
                // to the right edge held in widthState. For example, frame.left 10, right 200 and
                // step 48 give the range 10 to 152.
                float newX = ComponentsKt.readAlphaState(this.xState) + dragX;
                PhotoFrame frame = this.frame;
                float minX = frame.left;
                float maxX = ComponentsKt.readOffsetState(this.widthState) - this.step;
                this.xState.setValue(FormViewUtils.clampFloat(newX, minX, maxX));
                // The top edge likewise stays between frame.top and the bottom edge in heightState
                // minus step.
                float newY = ComponentsKt.readScaleState(this.yState) + dragY;
                float minY = frame.top;
                float maxY = ComponentsKt.readRotationState(this.heightState) - this.step;
                this.yState.setValue(FormViewUtils.clampFloat(newY, minY, maxY));
                break;
            }
            case 1: {
                // Here xState holds the right edge, bounded below by the left edge in widthState
                // plus step and above by the frame's right side, left + width. yState still holds
                // the top edge.
                float newWidth = ComponentsKt.readOffsetState(this.xState) + dragX;
                float minWidth = ComponentsKt.readAlphaState(this.widthState) + this.step;
                PhotoFrame frame = this.frame;
                float maxWidth = frame.left + frame.width;
                this.xState.setValue(FormViewUtils.clampFloat(newWidth, minWidth, maxWidth));
                float newHeight = ComponentsKt.readScaleState(this.yState) + dragY;
                float minHeight = frame.top;
                float maxHeight = ComponentsKt.readRotationState(this.heightState) - this.step;
                this.yState.setValue(FormViewUtils.clampFloat(newHeight, minHeight, maxHeight));
                break;
            }
            case 2:
                // xState is the left edge as in case 0, while yState holds the bottom edge. The
                // bottom edge is kept at least step below the top edge in heightState and no lower
                // than frame.top + frame.height.
                this.xState.setValue(
                        FormViewUtils.clampFloat(
                                ComponentsKt.readAlphaState(this.xState) + dragX,
                                this.frame.left,
                                ComponentsKt.readOffsetState(this.widthState) - this.step));
                this.yState.setValue(
                        FormViewUtils.clampFloat(
                                ComponentsKt.readRotationState(this.yState) + dragY,
                                ComponentsKt.readScaleState(this.heightState) + this.step,
                                this.frame.top + this.frame.height));
                break;
            default:
                // Combines the right-edge bounds of case 1 with the bottom-edge bounds of case 2.
                // For example, frame 0,0,300,400 with left 50 and step 48 lets the right edge
                // range from 98 to 300.
                this.xState.setValue(
                        FormViewUtils.clampFloat(
                                ComponentsKt.readOffsetState(this.xState) + dragX,
                                ComponentsKt.readAlphaState(this.widthState) + this.step,
                                this.frame.left + this.frame.width));
                this.yState.setValue(
                        FormViewUtils.clampFloat(
                                ComponentsKt.readRotationState(this.yState) + dragY,
                                ComponentsKt.readScaleState(this.heightState) + this.step,
                                this.frame.top + this.frame.height));
                break;
        }

        return kotlin.Unit.INSTANCE;
    }
}
