/*
 * Draws a music-notation sign inside a text chip, chosen by the current sign value. onDraw first
 * lets the parent chip draw as usual, then adds one of several branches on top: centered styled
 * text for the downward arpeggio, or vector shapes built from lines, paths, noteheads and
 * arrowheads for the other handled signs. Every size is given in density-independent units and
 * multiplied by the screen density, so the icons keep the same physical size on any display.
 * setSign stores the value and asks the view to redraw; drawNoteHead and createStrokePaint are
 * shared helpers that most branches call.
 */
package com.sc.scorecreator.render.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.support.v4.media.session.Accidental;
import android.util.AttributeSet;

import app.util.ListUtils;

import app.dialog.NoteArticulation;

import parcel.ChipTextView;

import p9.MathUtil;

/**
 * A chip that shows text for arpeggio direction and vector icons
 * (arrows/curves) for all other {@link NoteArticulation} signs.
 */
public class SignChipView extends ChipTextView {
// ------------------------------ FIELDS ------------------------------

    public NoteArticulation sign = NoteArticulation.NONE;

// --------------------------- CONSTRUCTORS ---------------------------

    public SignChipView(Context context, AttributeSet attrs) {
        // Passes the XML attributes through, so the chip can be inflated from a layout; the sign
        // starts as NONE, so only the parent's drawing appears until setSign is called.
        super(context, attrs);
    }

    /**
     * Draws a small filled notehead ellipse tilted by 20°.
     */
    public static void drawNoteHead(Canvas canvas, float cx, float cy, int color, float unit) {
        // The oval spans 7 by 5 units around (cx, cy). For example, a unit of 2 gives a 14 by 10
        // pixel head before it is tilted.
        Paint headPaint = ListUtils.createPaint(Paint.ANTI_ALIAS_FLAG, color);
        headPaint.setStyle(Paint.Style.FILL);
        // save/restore limits the -20 degree rotation about the head's centre to this oval, so the
        // caller's later lines are drawn unrotated.
        canvas.save();
        canvas.rotate(-20, cx, cy);
        canvas.drawOval(cx - 3.5f * unit, cy - 2.5f * unit, cx + 3.5f * unit, cy + 2.5f * unit, headPaint);
        canvas.restore();
    }

    /**
     * Builds a new paint on each call, using the text color in effect at draw time, so the icon
     * follows the chip's current text color. Round caps and joins soften the ends of short
     * strokes.
     */
    public final Paint createStrokePaint(float stroke) {
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(getCurrentTextColor());
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(stroke);
        return strokePaint;
    }

// -------------------------- OTHER METHODS --------------------------

    public NoteArticulation getSign() {
        return sign;
    }

    @Override public final void onDraw(Canvas canvas) {
        // The parent draws first, so each icon below is painted over whatever the chip itself
        // renders.
        super.onDraw(canvas);
        if (sign==NoteArticulation.NONE) {
            return;
        }
        // density converts the dp offsets below to pixels. At density 2, spread is 9 px and half
        // is 7 px.
        float density = getResources().getDisplayMetrics().density;
        int color = getCurrentTextColor();

        if (sign==NoteArticulation.ARPEGGIO_DOWN) {
            // Arpeggio is drawn from the chip's own text, centered horizontally.
            String text = getText()==null ? "" : getText().toString();
            if (text.length()==0) {
                return;
            }
            float textWidth = getPaint().measureText(text);
            // Centers the text inside the padded content area. With width 100, padding 10 on each
            // side and text width 40, startX = 10 + (80 - 40) / 2 = 30.
            float startX = getPaddingLeft() + ((getWidth() - getPaddingLeft() - getPaddingRight()) - textWidth) / 2;
            Accidental.drawStyledText(canvas, text, startX, getBaseline(), getTypeface(), getTextSize(),
                    color, 2.5f*density, density);
            return;
        }

        // All icons are laid out around the view's center, so the chip's padding does not move
        // them.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float spread = 4.5f * density;
        float half = 3.5f * density;

        if (sign==NoteArticulation.X_HEAD) {
            Paint p = createStrokePaint(1.6f * density);
            // The two diagonals cross at the center. At density 2 the first runs from (cx-9, cy-7)
            // to (cx+9, cy+7).
            canvas.drawLine(cx - spread, cy - half, cx + spread, cy + half, p);
            canvas.drawLine(cx - spread, cy + half, cx + spread, cy - half, p);
        } else if (sign==NoteArticulation.DIAMOND_HEAD) {
            Paint p = createStrokePaint(1.4f * density);
            Path path = new Path();
            path.moveTo(cx - spread, cy);
            // The top and bottom corners reach 1 dp past half, which makes the diamond slightly
            // taller than the X head.
            path.lineTo(cx, cy - half - 1f * density);
            path.lineTo(cx + spread, cy);
            path.lineTo(cx, cy + half + 1f * density);
            path.close();
            canvas.drawPath(path, p);
        } else if (sign==NoteArticulation.GHOST_HEAD) {
            Paint fill = ListUtils.createPaint(Paint.ANTI_ALIAS_FLAG, color);
            fill.setStyle(Paint.Style.FILL);
            canvas.save();
            canvas.rotate(-20, cx, cy);
            // The filled head uses the same spread and half as the other heads, and the rotation
            // is undone before the brackets are drawn.
            canvas.drawOval(cx - spread, cy - half, cx + spread, cy + half, fill);
            canvas.restore();
            Paint p = createStrokePaint(1.2f * density);
            float pad = 1.5f * density;
            float curve = 3f * density;
            Path leftArc = new Path();
            leftArc.moveTo(cx - spread - pad, cy - half - pad);
            // Each bracket starts and ends pad outside the oval's box. Its control point lies
            // curve further out, so the bracket bows away from the head.
            leftArc.quadTo(cx - spread - pad - curve, cy, cx - spread - pad, cy + half + pad);
            canvas.drawPath(leftArc, p);
            Path rightArc = new Path();
            rightArc.moveTo(cx + spread + pad, cy - half - pad);
            rightArc.quadTo(cx + spread + pad + curve, cy, cx + spread + pad, cy + half + pad);
            canvas.drawPath(rightArc, p);
        } else if (sign==NoteArticulation.BEND_QUARTER || sign==NoteArticulation.BEND_HALF ||
                sign==NoteArticulation.BEND_FULL || sign==NoteArticulation.BEND_RELEASE ||
                sign==NoteArticulation.PRE_BEND) {
            // release is true for both release and pre-bend. Those signs move the head 11 dp left
            // instead of 7, leaving room for the extra curve back down.
            boolean release = (sign==NoteArticulation.BEND_RELEASE) || (sign==NoteArticulation.PRE_BEND);
            // Notehead with a tail rising to an up arrowhead (straight for
            // pre-bend, curved to the right otherwise) and the bend amount
            // as text beside the arrow.
            float headX = cx - (release ? 11 : 7) * density;
            float headY = cy + 6f * density;
            drawNoteHead(canvas, headX, headY, color, density);
            Paint p = createStrokePaint(1.3f * density);
            float stemX = headX + spread;
            float stemTopY = cy - 7f * density;
            float tailX;
            if (sign==NoteArticulation.PRE_BEND) {
                tailX = stemX;
                // The tail stops 2 dp below stemTopY, where the arrowhead's base sits, so the
                // filled triangle covers the line's end.
                canvas.drawLine(stemX, headY, tailX, stemTopY + 2f * density, p);
            } else {
                tailX = stemX + 8f * density;
                Path bendArc = new Path();
                bendArc.moveTo(stemX, headY);
                // The control point lies at the head's height below the tail's tip, so the curve
                // leaves the head sideways and arrives at the tip moving straight up.
                bendArc.quadTo(tailX, headY, tailX, stemTopY + 2f * density);
                canvas.drawPath(bendArc, p);
            }
            // Arrowhead at the tail's tip, pointing up.
            Paint fill = ListUtils.createPaint(Paint.ANTI_ALIAS_FLAG, color);
            fill.setStyle(Paint.Style.FILL);
            Path arrow = new Path();
            arrow.moveTo(tailX, stemTopY);
            arrow.lineTo(tailX - 2.5f * density, stemTopY + 4f * density);
            arrow.lineTo(tailX + 2.5f * density, stemTopY + 4f * density);
            arrow.close();
            canvas.drawPath(arrow, fill);
            // Quarter and half bends get their own fraction characters. Full bend, release and
            // pre-bend all show "1".
            String fraction = sign==NoteArticulation.BEND_QUARTER ? "\u00bc" :
                    (sign==NoteArticulation.BEND_HALF ? "\u00bd" : "1");
            Paint textPaint = ListUtils.createPaint(Paint.ANTI_ALIAS_FLAG, color);
            textPaint.setTextSize(8f * density);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
            canvas.drawText(fraction, tailX + 3f * density, stemTopY + 1f * density, textPaint);
            // Release and pre-bend also get a curve back down ending in a
            // down arrowhead.
            if (release) {
                // The down curve starts just under the up arrow's tip and ends 2 dp above the down
                // arrowhead's point. That point sits at cy + 3 dp, 8 dp right of the tail.
                float dropX = tailX + 8f * density;
                float dropY = cy + 3f * density;
                Path down = new Path();
                down.moveTo(tailX, stemTopY + 1f * density);
                down.quadTo(dropX, stemTopY + 1f * density, dropX, dropY - 2f * density);
                canvas.drawPath(down, p);
                Path downArrow = new Path();
                downArrow.moveTo(dropX, dropY);
                downArrow.lineTo(dropX - 2.5f * density, dropY - 4f * density);
                downArrow.lineTo(dropX + 2.5f * density, dropY - 4f * density);
                downArrow.close();
                canvas.drawPath(downArrow, fill);
            }
        } else if (sign==NoteArticulation.SLIDE_IN_BELOW || sign==NoteArticulation.SLIDE_IN_ABOVE ||
                sign==NoteArticulation.SCOOP || sign==NoteArticulation.PLOP) {
            // Slide-in from below and scoop start low, and the other two start high. Scoop and
            // plop use a curve, and the two slides use a straight line.
            boolean fromBelow = (sign==NoteArticulation.SLIDE_IN_BELOW) || (sign==NoteArticulation.SCOOP);
            boolean curved = (sign==NoteArticulation.SCOOP) || (sign==NoteArticulation.PLOP);
            float hx = cx + 6f * density;
            drawNoteHead(canvas, hx, cy, color, density);
            Paint p = createStrokePaint(1.4f * density);
            // The line starts 11 dp left of center and stops 5 dp short of the head, 1.5 dp off
            // its center line.
            float lineStartX = cx - 11f * density;
            float lineStartY = fromBelow ? cy + 7f * density : cy - 7f * density;
            float lineEndX = hx - 5f * density;
            float lineEndY = fromBelow ? cy + 1.5f * density : cy - 1.5f * density;
            if (curved) {
                Path c = new Path();
                c.moveTo(lineStartX, lineStartY);
                // The control point shares the end's y, so the curve reaches the notehead moving
                // horizontally.
                c.quadTo(MathUtil.interpolate(lineEndX, lineStartX, 0.4f, lineStartX), lineEndY,
                        lineEndX, lineEndY);
                canvas.drawPath(c, p);
            } else {
                canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, p);
            }
        } else if (sign==NoteArticulation.DOIT || sign==NoteArticulation.FALL ||
                sign==NoteArticulation.SLIDE_OUT_DOWN || sign==NoteArticulation.SLIDE_OUT_UP) {
            boolean downward = (sign==NoteArticulation.SLIDE_OUT_DOWN) || (sign==NoteArticulation.FALL);
            boolean curved = (sign==NoteArticulation.FALL) || (sign==NoteArticulation.DOIT);
            // Mirrors the slide-in layout: the head sits left of center, and the line runs out to
            // 11 dp right of center.
            float hx = cx - 6f * density;
            drawNoteHead(canvas, hx, cy, color, density);
            Paint p = createStrokePaint(1.4f * density);
            float lineStartX = hx + 5f * density;
            float lineStartY = downward ? cy + 1.5f * density : cy - 1.5f * density;
            float lineEndX = cx + 11f * density;
            float lineEndY = downward ? cy + 7f * density : cy - 7f * density;
            if (curved) {
                Path c = new Path();
                c.moveTo(lineStartX, lineStartY);
                // Here the control point shares the start's y, so the curve leaves the notehead
                // horizontally before bending up or down.
                c.quadTo(MathUtil.interpolate(lineEndX, lineStartX, 0.6f, lineStartX), lineStartY,
                        lineEndX, lineEndY);
                canvas.drawPath(c, p);
            } else {
                canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, p);
            }
        } else if (sign==NoteArticulation.SLIDE_NEXT) {
            float lower = 9f * density;
            float upper = 4f * density;
            // The heads sit 9 dp either side of center, the left one 4 dp low and the right one 4
            // dp high. The connecting line reuses upper as its horizontal half-length.
            drawNoteHead(canvas, cx - lower, cy + upper, color, density);
            drawNoteHead(canvas, cx + lower, cy - upper, color, density);
            Paint p = createStrokePaint(1.4f * density);
            canvas.drawLine(cx - upper, cy + 2.5f * density, cx + upper, cy - 2.5f * density, p);
        } else if (sign==NoteArticulation.VIBRATO || sign==NoteArticulation.WIDE_VIBRATO) {
            boolean wide = (sign==NoteArticulation.WIDE_VIBRATO);
            Paint p = createStrokePaint((wide ? 1.8f : 1.4f) * density);
            Path wave = new Path();
            float startX = cx - 13f * density;
            float endX = cx + 13f * density;
            float amplitude = (wide ? 3f : 1.8f) * density;
            float period = (wide ? 10f : 6f) * density;
            // 41 points, s from 0 to 40, sample a sine over 26 dp. Period and span both scale with
            // density, so the cycle count stays fixed: about 4.3 cycles for normal vibrato and 2.6
            // for wide.
            int steps = 40;
            for (int s=0;s<=steps;s++) {
                float t = startX + (endX - startX) * s / steps;
                double angle = (t - startX) * 2 * Math.PI / period;
                float y = cy + (float)(Math.sin(angle) * amplitude);
                if (s==0) wave.moveTo(t, y); else wave.lineTo(t, y);
            }
            canvas.drawPath(wave, p);
        } else if (sign==NoteArticulation.STRUM_UP || sign==NoteArticulation.STRUM_DOWN) {
            // Three stacked noteheads with a vertical brush stroke on their
            // right and a direction arrow at the brush's tip.
            for (int i=-1;i<=1;i++) {
                // i from -1 to 1 stacks three heads 5 dp apart on a column 5 dp left of center.
                drawNoteHead(canvas, cx - 5f * density, cy + i * 5f * density, color, density);
            }
            float brushX = cx + 7f * density;
            Paint brushPaint = createStrokePaint(1.4f * density);
            canvas.drawLine(brushX, cy - 8f * density, brushX, cy + 8f * density, brushPaint);
            Paint fill = ListUtils.createPaint(Paint.ANTI_ALIAS_FLAG, color);
            fill.setStyle(Paint.Style.FILL);
            float tipY = sign==NoteArticulation.STRUM_UP ? cy - 9f * density : cy + 9f * density;
            // dir flips the arrow. For STRUM_UP the tip is at cy - 9 dp and the base at cy - 4.5
            // dp, so the triangle overlaps the brush's top end.
            float dir = sign==NoteArticulation.STRUM_UP ? -1f : 1f;
            Path arrow = new Path();
            arrow.moveTo(brushX, tipY);
            arrow.lineTo(brushX - 3f * density, tipY - dir * 4.5f * density);
            arrow.lineTo(brushX + 3f * density, tipY - dir * 4.5f * density);
            arrow.close();
            canvas.drawPath(arrow, fill);
        }
    }

// --------------------- GETTER / SETTER METHODS ---------------------

    public void setSign(NoteArticulation sign) {
        // The public field can also be written directly, but only this setter calls invalidate,
        // which schedules onDraw to show the new sign.
        this.sign = sign;
        invalidate();
    }
}
