package android.support.v4.media.session;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.model.NoteHead;

/**
 * App drawing helpers filed under a library name: note heads of special shapes, framed and
 * bracketed heads, dots, the portamento line, l.v./P.M. and barre lines, harp pedal diagrams and
 * fret text. Used by the editor staff, the tab drawer and the exporters.
 */
public final class NotationDrawing {

    private NotationDrawing() {
    }

    /** Compares two ints: negative, zero or positive. */
    public static int compare(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    /**
     * Fret text: the text unchanged, or, with alternate notation, a fret number as a letter
     * (a for the open string, then b, c, ... without j), as lute tablature writes it.
     */
    public static String fretText(String text, boolean alternate) {
        if (text == null) {
            return "";
        }
        if (!alternate) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                int j = i;
                while (j < text.length() && Character.isDigit(text.charAt(j))) {
                    j++;
                }
                int fret = Integer.parseInt(text.substring(i, j));
                String letters = "abcdefghiklmnopqrstuvwxyz";
                out.append(fret < letters.length() ? letters.charAt(fret) : text.substring(i, j));
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static Paint textPaint(Typeface typeface, float size, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setColor(color);
        return paint;
    }

    /** The ink bounds of a glyph drawn at (x, y). */
    private static RectF glyphBounds(String glyph, float x, float y, Paint paint) {
        Rect r = new Rect();
        paint.getTextBounds(glyph, 0, glyph.length(), r);
        return new RectF(x + r.left, y + r.top, x + r.right, y + r.bottom);
    }

    /** A portamento: a wavy line from (x1, y1) to (x2, y2), one wave per line gap. */
    public static void drawPortamento(Canvas canvas, float x1, float y1, float x2, float y2, float lineGap, Paint paint) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length <= 0.0F || lineGap <= 0.0F) {
            return;
        }
        float ux = dx / length;
        float uy = dy / length;
        float amplitude = lineGap / 4.0F;
        Paint stroke = new Paint(paint);
        stroke.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        path.moveTo(x1, y1);
        int steps = Math.max(2, (int) (length / (lineGap / 8.0F)));
        for (int i = 1; i <= steps; i++) {
            float t = length * i / steps;
            float offset = (float) (Math.sin(t / lineGap * 2.0 * Math.PI) * amplitude);
            path.lineTo(x1 + ux * t - uy * offset, y1 + uy * t + ux * offset);
        }
        canvas.drawPath(path, stroke);
    }

    /**
     * A let-ring or palm-mute line: dashed from x1 to x2 at y, closed by a hook of hookDrop going
     * down at x2 (none when hookDrop is 0).
     */
    public static void drawLetRingLine(Canvas canvas, float x1, float x2, float y, float unit, float hookDrop, Paint paint) {
        float dash = unit * 4.0F;
        float x = x1;
        while (x < x2) {
            canvas.drawLine(x, y, Math.min(x + dash, x2), y, paint);
            x += dash * 2.0F;
        }
        if (hookDrop > 0.0F) {
            canvas.drawLine(x2, y, x2, y + hookDrop, paint);
        }
    }

    /** A barre bracket from x1 to x2, lifted above bottom, its ends turned down by depth. */
    public static void drawBarreBracket(Canvas canvas, float x1, float x2, float bottom, float depth, float lift, Paint paint) {
        float y = bottom - lift;
        canvas.drawLine(x1, y, x2, y, paint);
        canvas.drawLine(x1, y, x1, y + depth, paint);
        canvas.drawLine(x2, y, x2, y + depth, paint);
    }

    /**
     * A harp pedal diagram at (x, y): seven pedals D C B | E F G A on a line, each drawn above
     * (flat), on (natural) or below (sharp) the line. harpPedals packs two bits per pedal, the
     * first pedal in the lowest bits: 0 flat, 1 natural, 2 sharp.
     */
    public static void drawHarpPedals(float x, float y, float lineGap, int harpPedals, int color, Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(Math.max(1.0F, lineGap / 8.0F));
        float step = lineGap;
        float width = step * 8.0F;
        canvas.drawLine(x, y, x + width, y, paint);
        // The divider stands between the third and fourth pedal.
        float dividerX = x + step * 3.5F;
        canvas.drawLine(dividerX, y - lineGap, dividerX, y + lineGap, paint);
        for (int i = 0; i < 7; i++) {
            int state = (harpPedals >> (i * 2)) & 3;
            float px = x + step * (i < 3 ? i + 0.5F : i + 1.5F);
            float top = state == 0 ? y - lineGap : (state == 1 ? y - lineGap / 2.0F : y);
            canvas.drawLine(px, top, px, top + lineGap, paint);
        }
    }

    /** A tab note: its fret text drawn centred where the note head glyph would stand. */
    public static void drawTabNote(Canvas canvas, String text, String glyph, float x, float y, Typeface music, float musicSize,
                         Typeface typeface, float size, int color) {
        Paint glyphPaint = textPaint(music, musicSize, color);
        RectF head = glyphBounds(glyph, x, y, glyphPaint);
        Paint paint = textPaint(typeface, size, color);
        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        float tx = head.centerX() - r.width() / 2.0F - r.left;
        float ty = head.centerY() + r.height() / 2.0F - r.bottom;
        canvas.drawText(text, tx, ty, paint);
    }

    /** A note head in a frame: 1 a circle, 2 a square, any other value a diamond around it. */
    public static void drawFramedHead(Canvas canvas, String glyph, float x, float y, Typeface typeface, float size, int frame, int color,
                         float pad, float strokeWidth) {
        Paint paint = textPaint(typeface, size, color);
        canvas.drawText(glyph, x, y, paint);
        RectF b = glyphBounds(glyph, x, y, paint);
        b.inset(-pad, -pad);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setColor(color);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(strokeWidth);
        if (frame == 1) {
            canvas.drawCircle(b.centerX(), b.centerY(), Math.max(b.width(), b.height()) / 2.0F, stroke);
        } else if (frame == 2) {
            canvas.drawRect(b, stroke);
        } else {
            Path path = new Path();
            path.moveTo(b.centerX(), b.top);
            path.lineTo(b.right, b.centerY());
            path.lineTo(b.centerX(), b.bottom);
            path.lineTo(b.left, b.centerY());
            path.close();
            canvas.drawPath(path, stroke);
        }
    }

    /**
     * A note head of a special shape in the box of the normal head glyph: a cross, a diamond, a
     * triangle, a slash, or a ghost head (the normal head in parentheses). Filled shapes are
     * painted, the others stroked.
     */
    public static void drawNoteHead(Canvas canvas, NoteHead headType, boolean filled, String glyph, float x, float y, Typeface typeface,
                         float size, int color, float strokeWidth) {
        Paint glyphPaint = textPaint(typeface, size, color);
        RectF b = glyphBounds(glyph, x, y, glyphPaint);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        Path path = new Path();
        if (headType == NoteHead.X) {
            canvas.drawLine(b.left, b.top, b.right, b.bottom, paint);
            canvas.drawLine(b.left, b.bottom, b.right, b.top, paint);
            return;
        } else if (headType == NoteHead.DIAMOND) {
            path.moveTo(b.centerX(), b.top);
            path.lineTo(b.right, b.centerY());
            path.lineTo(b.centerX(), b.bottom);
            path.lineTo(b.left, b.centerY());
            path.close();
        } else if (headType == NoteHead.TRIANGLE) {
            path.moveTo(b.centerX(), b.top);
            path.lineTo(b.right, b.bottom);
            path.lineTo(b.left, b.bottom);
            path.close();
        } else if (headType == NoteHead.SLASH) {
            paint.setStrokeWidth(Math.max(strokeWidth, b.height() / 4.0F));
            canvas.drawLine(b.left, b.bottom, b.right, b.top, paint);
            return;
        } else if (headType == NoteHead.GHOST) {
            drawHeadBrackets(canvas, 0, true, glyph, x, y, typeface, size, color, strokeWidth);
            return;
        } else {
            canvas.drawText(glyph, x, y, glyphPaint);
            return;
        }
        canvas.drawPath(path, paint);
    }

    /** Brackets around a note head: parentheses when parenthesized or bracket is 1, square ones otherwise. */
    public static void drawHeadBrackets(Canvas canvas, int bracket, boolean parenthesized, String glyph, float x, float y, Typeface typeface,
                         float size, int color, float strokeWidth) {
        Paint glyphPaint = textPaint(typeface, size, color);
        RectF b = glyphBounds(glyph, x, y, glyphPaint);
        float gap = b.height() / 3.0F;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        if (parenthesized || bracket == 1) {
            RectF left = new RectF(b.left - gap * 2.0F, b.top - gap / 2.0F, b.left, b.bottom + gap / 2.0F);
            canvas.drawArc(left, 120.0F, 120.0F, false, paint);
            RectF right = new RectF(b.right, b.top - gap / 2.0F, b.right + gap * 2.0F, b.bottom + gap / 2.0F);
            canvas.drawArc(right, -60.0F, 120.0F, false, paint);
        } else {
            float lx = b.left - gap;
            float rx = b.right + gap;
            float top = b.top - gap / 2.0F;
            float bottom = b.bottom + gap / 2.0F;
            canvas.drawLine(lx, top, lx, bottom, paint);
            canvas.drawLine(lx, top, lx + gap / 2.0F, top, paint);
            canvas.drawLine(lx, bottom, lx + gap / 2.0F, bottom, paint);
            canvas.drawLine(rx, top, rx, bottom, paint);
            canvas.drawLine(rx, top, rx - gap / 2.0F, top, paint);
            canvas.drawLine(rx, bottom, rx - gap / 2.0F, bottom, paint);
        }
    }

    /** A dot of the given radius centred under the note head glyph, one stroke width below it. */
    public static void drawHeadDot(Canvas canvas, String glyph, float x, float y, Typeface typeface, float size, int color, float radius,
                         float strokeWidth) {
        Paint glyphPaint = textPaint(typeface, size, color);
        RectF b = glyphBounds(glyph, x, y, glyphPaint);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(b.centerX(), b.bottom + strokeWidth + radius, radius, paint);
    }
}
