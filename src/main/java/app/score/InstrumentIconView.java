/*
 * Draws a rounded, clickable key that stacks an optional vector icon, a title, an optional detail
 * line and an optional row of eight rhythm bars from top to bottom. totalHeight and onDraw walk
 * the same stack with the same spacings, so the measured height fits what is drawn, and a change
 * to one must be mirrored in the other. Each icon is painted in black once per name and pixel size
 * into a shared static cache, then tinted at draw time, so one bitmap serves both states. Setters
 * store the value, then request layout when it changes height and always redraw.
 */
package app.score;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.sc.scorecreator.R;

import app.util.ListUtils;

import java.util.HashMap;

/** Draws a single quick-edit instrument key as a tappable icon with a title, optional detail and rhythm bars. */
public final class InstrumentIconView extends View {

    /** Rendered icon bitmaps keyed by icon name and pixel size. */
    public static final HashMap<String, Bitmap> bitmapCache = new HashMap<>();

    public final String title;
    /**
     * Null means a text-only key. Otherwise it picks the icon shape, with unrecognised keys
     * drawing the default shape.
     */
    public final String iconKey;
    public final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint detailPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final float titleSize;
    public final float detailSize;
    public final RectF boundsRect = new RectF();
    /**
     * Multiplier for every dp measure below.
     */
    public final float density;

    public String detail;
    public boolean selected;
    /**
     * Only the first 8 entries are read: 0 draws a line-coloured bar, 2 the full active colour,
     * and any other nonzero value a faded one.
     */
    public int[] rhythm;

    public InstrumentIconView(Context context, String title, String iconKey) {
        super(context);
        this.title = title;
        this.iconKey = iconKey;
        this.density = getResources().getDisplayMetrics().density;
        // The title is 12sp when an icon shares the key and 14sp otherwise.
        titleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                iconKey != null ? 12 : 14, getResources().getDisplayMetrics());
        detailSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                getResources().getDisplayMetrics());
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        detailPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 600, false));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f * density);
        strokePaint.setColor(context.getColor(R.color.sc_brand));
        setClickable(true);
        setFocusable(true);
        // The initial accessibility text is the title alone, since no detail is set yet.
        updateContentDescription();
    }
    public void setDetail(String detail) {
        this.detail = detail;
        updateContentDescription();
        // A detail line changes the height, so layout is requested as well as a redraw.
        requestLayout();
        invalidate();
    }
    public void setOn(boolean on) {
        this.selected = on;
        // Keeps the platform selected state in step with the field that onDraw reads.
        setSelected(on);
        invalidate();
    }
    public void setRhythm(int[] rhythm) {
        this.rhythm = rhythm;
        requestLayout();
        invalidate();
    }
    public final void updateContentDescription() {
        // A title "Bass" with detail "Pick" reads "Bass, Pick".
        setContentDescription(detail == null ? title : title + ", " + detail);
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressed feedback fades the whole view to 60% opacity.
        setAlpha(isPressed() ? 0.6f : 1f);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        // Width always takes the spec size, whatever its mode.
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightSpec) :
                (int) Math.ceil(totalHeight());
        setMeasuredDimension(width, height);
    }

    private float totalHeight() {
        Paint.FontMetrics metrics = new Paint.FontMetrics();
        // The size is reset because fitText may have left the shared paint shrunk by the last
        // draw.
        titlePaint.setTextSize(titleSize);
        titlePaint.getFontMetrics(metrics);
        // 8dp padding above and below, plus the title line height rounded up as in onDraw.
        float total = 8 * 2 * density + ceil(metrics.descent - metrics.ascent);
        if (iconKey != null) {
            // 24dp icon plus a 4dp gap, matching the 28dp step in onDraw.
            total += 28 * density;
        }
        if (detail != null) {
            detailPaint.setTextSize(detailSize);
            detailPaint.getFontMetrics(metrics);
            // 2dp gap plus the detail line height.
            total += 2 * density + ceil(metrics.descent - metrics.ascent);
        }
        if (rhythm != null) {
            // 6dp gap plus the 7dp bar height.
            total += 13 * density;
        }
        return total;
    }

    private static float ceil(float value) {
        return (float) Math.ceil(value);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int valueColor = getContext().getColor(R.color.sc_text);
        int brandColor = getContext().getColor(R.color.sc_brand_ink);
        // Text colour at 60% alpha, which is 153 of 255, used for unselected content.
        int detailColor = Color.argb(Math.round(255 * 0.6f), Color.red(valueColor), Color.green(valueColor), Color.blue(valueColor));
        float radius = 12 * density;
        boundsRect.set(0, 0, getWidth(), getHeight());
        fillPaint.setColor(getContext().getColor(selected ? R.color.sc_brand_wash : R.color.sc_quick_edit_key));
        canvas.drawRoundRect(boundsRect, radius, radius, fillPaint);
        if (selected) {
            // Insetting by half the stroke keeps the whole outline inside the view, and shrinking
            // the radius by the same amount keeps the corners concentric with the fill.
            float inset = strokePaint.getStrokeWidth() / 2;
            boundsRect.inset(inset, inset);
            canvas.drawRoundRect(boundsRect, radius - inset, radius - inset, strokePaint);
        }

        float y = 8 * density;
        // Leaves 8dp on each side for text and bars.
        float contentWidth = getWidth() - 16 * density;
        Paint.FontMetrics metrics = new Paint.FontMetrics();
        if (iconKey != null) {
            // Icon side in pixels; at density 1.5 it is 36.
            int icon = Math.round(24 * density);
            // The size is part of the key, so bitmaps for different densities are kept apart.
            String cacheKey = iconKey + "@" + icon;
            Bitmap bitmap = bitmapCache.get(cacheKey);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(icon, icon, Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(bitmap);
                // The shapes below use a 24-unit grid, scaled to the bitmap's pixel size.
                float scale = icon / 24f;
                bitmapCanvas.scale(scale, scale);
                Paint icons = new Paint(Paint.ANTI_ALIAS_FLAG);
                icons.setColor(Color.BLACK);
                Paint line = ListUtils.createPaint(Paint.ANTI_ALIAS_FLAG, Color.BLACK);
                line.setStyle(Paint.Style.STROKE);
                Paint erase = new Paint(Paint.ANTI_ALIAS_FLAG);
                // CLEAR makes this paint punch transparent holes in shapes already drawn.
                erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // "guitar" and "bass" share one branch with different coordinates; any other key,
                // including unknown ones, falls to default.
                switch (iconKey) {
                    case "piano" -> {
                        line.setStrokeWidth(1.7f);
                        bitmapCanvas.drawRoundRect(new RectF(2.5f, 5, 21.5f, 19), 2.2f, 2.2f, line);
                        line.setStrokeWidth(1.4f);
                        for (float x : new float[]{8.8f, 15.2f}) {
                            bitmapCanvas.drawLine(x, 12, x, 19, line);
                        }
                        for (float x : new float[]{6.9f, 10.9f, 13.3f, 17.3f}) {
                            bitmapCanvas.drawRoundRect(new RectF(x - .2f, 5, x + 2.2f, 12.5f), .6f, .6f, icons);
                        }
                    }
                    case "strings" -> {
                        bitmapCanvas.drawOval(new RectF(6.6f, 12.4f, 17.4f, 21.8f), icons);
                        bitmapCanvas.drawOval(new RectF(7.6f, 6.6f, 16.4f, 14.2f), icons);
                        bitmapCanvas.drawRect(new RectF(9.4f, 11.4f, 14.6f, 14.4f), icons);
                        bitmapCanvas.drawRoundRect(new RectF(11.1f, 1.6f, 12.9f, 7.6f), .8f, .8f, icons);
                        bitmapCanvas.drawOval(new RectF(10.4f, .8f, 13.6f, 3.4f), icons);
                        bitmapCanvas.drawRoundRect(new RectF(9.3f, 12.2f, 10.3f, 17.2f), .5f, .5f, erase);
                        bitmapCanvas.drawRoundRect(new RectF(13.7f, 12.2f, 14.7f, 17.2f), .5f, .5f, erase);
                    }
                    case "guitar", "bass" -> {
                        boolean bass = iconKey.equals("bass");
                        bitmapCanvas.drawOval(bass ? new RectF(3.6f, 12.2f, 12.2f, 20.8f) : new RectF(3, 11, 12.8f, 20.8f), icons);
                        bitmapCanvas.drawOval(bass ? new RectF(8.2f, 9.2f, 13.8f, 14.8f) : new RectF(8.4f, 7.8f, 15.4f, 14.8f), icons);
                        line.setStrokeWidth(bass ? 1.9f : 2.1f);
                        line.setStrokeCap(Paint.Cap.ROUND);
                        bitmapCanvas.drawLine(12, 12, bass ? 20.5f : 19, bass ? 3.5f : 5, line);
                        // save and restore confine the translate and rotate to the shape drawn
                        // between them.
                        bitmapCanvas.save();
                        bitmapCanvas.translate(bass ? 21 : 19.6f, bass ? 3 : 4.4f);
                        bitmapCanvas.rotate(-45);
                        bitmapCanvas.drawRoundRect(new RectF(-1.6f, -2.6f, 1.6f, 2.6f), 1, 1, icons);
                        bitmapCanvas.restore();
                        if (bass) {
                            for (float offset : new float[]{0, 2.4f}) {
                                bitmapCanvas.save();
                                bitmapCanvas.translate(8.3f + offset * .7f, 15.9f - offset * .7f);
                                bitmapCanvas.rotate(45);
                                bitmapCanvas.drawRoundRect(new RectF(-2.2f, -.55f, 2.2f, .55f), .5f, .5f, erase);
                                bitmapCanvas.restore();
                            }
                        } else {
                            bitmapCanvas.drawOval(new RectF(8.6f, 11.6f, 11.6f, 14.6f), erase);
                        }
                    }
                    case "arpeggio" -> {
                        line.setStrokeWidth(1.2f);
                        for (int i = 0; i < 4; i++) {
                            // Each step moves 4.9 units right and 2.6 units up, so the four
                            // rotated ovals and their lines rise from left to right.
                            float x = 4.6f + i * 4.9f;
                            float center = 20.2f - i * 2.6f;
                            bitmapCanvas.save();
                            bitmapCanvas.translate(x, center);
                            bitmapCanvas.rotate((float) Math.toDegrees(-.35));
                            bitmapCanvas.drawOval(new RectF(-2.2f, -1.55f, 2.2f, 1.55f), icons);
                            bitmapCanvas.restore();
                            bitmapCanvas.drawLine(x + 1.75f, center - .6f, x + 1.75f, center - 10.5f, line);
                        }
                        Path path = new Path();
                        path.moveTo(5.75f, 9.7f);
                        path.lineTo(21.05f, 1.9f);
                        path.lineTo(21.05f, 4.3f);
                        path.lineTo(5.75f, 12.1f);
                        path.close();
                        bitmapCanvas.drawPath(path, icons);
                    }
                    default -> {
                        bitmapCanvas.drawRect(new RectF(3.5f, 11, 20.5f, 18), icons);
                        bitmapCanvas.drawOval(new RectF(3.5f, 15, 20.5f, 21), icons);
                        bitmapCanvas.drawOval(new RectF(3.5f, 8, 20.5f, 14), icons);
                        bitmapCanvas.drawOval(new RectF(5, 9.2f, 19, 12.8f), erase);
                        line.setStrokeWidth(1.6f);
                        line.setStrokeCap(Paint.Cap.ROUND);
                        bitmapCanvas.drawLine(4.5f, 2, 10.5f, 9, line);
                        bitmapCanvas.drawLine(19.5f, 2, 13.5f, 9, line);
                    }
                }
                // Entries stay in the static map for as long as it lives; nothing here removes
                // them.
                bitmapCache.put(cacheKey, bitmap);
            }
            // SRC_IN keeps the bitmap's alpha but replaces its colour, so the black shapes take
            // the brand or detail colour.
            iconPaint.setColorFilter(new PorterDuffColorFilter(selected ? brandColor : detailColor, PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, (getWidth() - icon) / 2f, y, iconPaint);
            y += 28 * density;
        }

        String titleText;
        if (iconKey != null) {
            // Icon keys centre the title across nearly the full width and let it shrink to 60%.
            // Text-only keys left-align it within the content width and allow 70%.
            titleText = fitText(titlePaint, title, titleSize, 0.6f, getWidth() - 6 * density);
        } else {
            titleText = fitText(titlePaint, title, titleSize, .7f, contentWidth);
        }
        titlePaint.setColor(selected ? valueColor : detailColor);
        titlePaint.getFontMetrics(metrics);
        // The baseline is set at y minus ascent, which is negative, so the top of the text lands
        // at y.
        canvas.drawText(titleText, iconKey != null ? (getWidth() - titlePaint.measureText(titleText)) / 2f : 8 * density, y - metrics.ascent, titlePaint);
        y += ceil(metrics.descent - metrics.ascent);
        if (detail != null) {
            y += 2 * density;
            String detailText = fitText(detailPaint, detail, detailSize, .6f, contentWidth);
            detailPaint.setColor(selected ? brandColor : detailColor);
            detailPaint.getFontMetrics(metrics);
            canvas.drawText(detailText, 8 * density, y - metrics.ascent, detailPaint);
            y += ceil(metrics.descent - metrics.ascent);
        }
        if (rhythm != null) {
            y += 6 * density;
            float gap = 2 * density;
            // Eight bars and seven gaps fill the content width. With 200px content and a 4px gap:
            // (200 − 28) / 8 = 21.5px per bar.
            float barWidth = (contentWidth - 7 * gap) / 8;
            int active = selected ? brandColor : detailColor;
            // Inactive bars are the active colour at 45% of its alpha.
            int inactive = Color.argb(Math.round(Color.alpha(active) * 0.45f), Color.red(active), Color.green(active), Color.blue(active));
            for (int i = 0; i < 8; i++) {
                // A rhythm shorter than 8 entries leaves the remaining bars as 0.
                int color = i < rhythm.length ? rhythm[i] : 0;
                if (color == 0) {
                    color = getContext().getColor(R.color.sc_line);
                } else {
                    color = color == 2 ? active : inactive;
                }
                fillPaint.setColor(color);
                float x = 8 * density + i * (barWidth + gap);
                boundsRect.set(x, y, x + barWidth, y + 7 * density);
                canvas.drawRoundRect(boundsRect, gap, gap, fillPaint);
            }
        }
    }

    /** Shrinks the text size down to the given fraction to fit the width, then ellipsizes what still overflows. */
    public static String fitText(TextPaint paint, String text, float size, float min, float maxWidth) {
        // The size is set first because paints are shared and keep whatever size was last used.
        paint.setTextSize(size);
        float width = paint.measureText(text);
        // The width > 0 test keeps the division below from dividing by zero.
        if (width > maxWidth && width > 0) {
            // Scales proportionally but never below size × min. With size 14, max 100 and width
            // 140: 14 × 100 / 140 = 10, which is above the 8.4 floor, so 10 is used.
            paint.setTextSize(Math.max(size * min, size * maxWidth / width));
        }
        // Whatever still overflows at the reduced size is cut at the end with an ellipsis.
        return TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END).toString();
    }
}
