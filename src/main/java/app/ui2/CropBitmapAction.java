/*
 * Crops a source bitmap to a rectangle held in four Compose states and hands the result to
 * onResult. scaleState holds the PhotoFrame in which the bitmap is shown, and the four edges use
 * the same coordinates. The edges are scaled to bitmap pixels, bounded to the bitmap and cut out
 * with Bitmap.createBitmap. When no frame is set, the frame has no area, or the crop throws, the
 * uncropped source is delivered instead.
 */
package app.ui2;

import android.graphics.Bitmap;

import app.view.FormViewUtils;


import notation.NotationUtils;

public final class CropBitmapAction implements kotlin.jvm.functions.Function0 {

    public final kotlin.jvm.functions.Function1 onResult;
    public final Bitmap source;
    public final androidx.compose.runtime.MutableState scaleState;
    public final androidx.compose.runtime.MutableState leftState;
    public final androidx.compose.runtime.MutableState topState;
    public final androidx.compose.runtime.MutableState rightState;
    public final androidx.compose.runtime.MutableState bottomState;

    public CropBitmapAction(
            kotlin.jvm.functions.Function1 onResult, Bitmap source, androidx.compose.runtime.MutableState scaleState,
            androidx.compose.runtime.MutableState leftState, androidx.compose.runtime.MutableState topState,
            androidx.compose.runtime.MutableState rightState, androidx.compose.runtime.MutableState bottomState) {
        this.onResult = onResult;
        this.source = source;
        this.scaleState = scaleState;
        this.leftState = leftState;
        this.topState = topState;
        this.rightState = rightState;
        this.bottomState = bottomState;
    }

    @Override
    public final Object invoke() {
        Object result = source;
        PhotoFrame frame = (PhotoFrame) scaleState.getValue();
        Object unit = kotlin.Unit.INSTANCE;
        if (frame != null) {
            float frameW = frame.width;
            float leftF = ComponentsKt.readAlphaState(leftState);
            float topF = ComponentsKt.readScaleState(topState);
            float rightF = ComponentsKt.readOffsetState(rightState);
            float bottomF = ComponentsKt.readRotationState(bottomState);
            float frameTop = frame.top;
            float frameLeft = frame.left;
            float frameH = frame.height;
            boolean invalid = false;
            // A zero or negative frame size would give infinite or negative scale factors below,
            // so such frames yield the source.
            if (frameW <= 0.0f || frameH <= 0.0f) {
                invalid = true;
            }
            if (invalid) {
                result = source;
            } else {
                // Map the crop edges from frame coordinates to bitmap pixels
                float scaleX = source.getWidth() / frameW;
                float scaleY = source.getHeight() / frameH;
                // Example: a 1000x800 bitmap shown in a 500x400 frame at left 20 gives scaleX 2,
                // so a left edge at 70 maps to (70 - 20) * 2 = 100 pixels.
                int left = NotationUtils.roundFloatToInt((leftF - frameLeft) * scaleX);
                int top = NotationUtils.roundFloatToInt((topF - frameTop) * scaleY);
                int right = NotationUtils.roundFloatToInt((rightF - frameLeft) * scaleX);
                int bottom = NotationUtils.roundFloatToInt((bottomF - frameTop) * scaleY);
                int maxSize = PhotoUtils.maxSize;
                // The bounds given to clampInt keep the origin inside the bitmap and the size
                // between 1 pixel and what remains past the origin. This satisfies createBitmap's
                // bounds even for edges dragged beyond the frame; for example, width 1000, x 990
                // and right 1200 give a width bound of 1 to 10.
                int xClamped = FormViewUtils.clampInt(left, 0, source.getWidth() - 1);
                int yClamped = FormViewUtils.clampInt(top, 0, source.getHeight() - 1);
                int wClamped = FormViewUtils.clampInt(right - xClamped, 1, source.getWidth() - xClamped);
                int hClamped = FormViewUtils.clampInt(bottom - yClamped, 1, source.getHeight() - yClamped);
                try {
                    result = Bitmap.createBitmap(source, xClamped, yClamped, wClamped, hClamped);
                } catch (Throwable e) {
                    // A failed crop keeps the whole bitmap.
                    result = source;
                }
            }
        }

        // The callback receives a Bitmap in every branch, either the cropped copy or the source
        // itself.
        onResult.invoke(result);
        return unit;
    }
}
