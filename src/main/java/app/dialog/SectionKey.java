/*
 * Draws a rounded rectangle in fillPaint over the whole bounds, then, when keyImage is set, draws
 * that image centred on top, clamped to the bounds but never scaled up. Alpha and colour filters
 * reach only the fill, not the image.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The background of a keyboard key label: a rounded key in the fill colour, with an optional image
 * centred on it.
 */
public final class SectionKey extends Drawable {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Drawable keyImage;
    private final float radius;

    public SectionKey(Context context) {
        // The corner radius is 4 dp, fixed from the display density when the drawable is made.
        radius = 4.0F * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawRoundRect(new RectF(b), radius, radius, fillPaint);
        if (keyImage != null) {
            // An image with no intrinsic size fills the bounds; a larger one is cut to them, so a
            // 48 px image on a 40 px key gets 40 px.
            int w = Math.min(b.width(), keyImage.getIntrinsicWidth() > 0 ? keyImage.getIntrinsicWidth() : b.width());
            int h = Math.min(b.height(), keyImage.getIntrinsicHeight() > 0 ? keyImage.getIntrinsicHeight() : b.height());
            int left = b.centerX() - w / 2;
            int top = b.centerY() - h / 2;
            keyImage.setBounds(left, top, left + w, top + h);
            keyImage.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners leave parts of the bounds undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
