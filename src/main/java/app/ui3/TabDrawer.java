/*
 * Draws guitar tablature markings onto a Canvas for two lines of chords, using the note layouts
 * that beatsByNote holds for each chord. The static draw builds one TabDrawer and walks both
 * lines, drawing slides, hammer-on and pull-off arcs and bend arrows for each chord. It then draws
 * labelled spans for line1 only: the "let ring" and "P.M." rows, and when asked, bracket spans 4
 * and 8 and "C" barre runs. Coordinates are relative to originX and originY and are offset only on
 * output. placeRect records every placed label box in occupiedRects and moves later boxes upward
 * to avoid earlier ones, so the order of the label calls decides the stacking.
 */
package app.ui3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.media.session.NotationDrawing;

import app.util.ListUtils;
import app.model.BendRelease;
import app.model.Chord;
import app.model.JumpDirection;
import app.model.PlayingTechnique;
import app.model.Placement;
import app.util.MathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Draws tablature markings for chords: slides, hammer-ons and pull-offs, bends and span labels.
 */
public final class TabDrawer {
    public final Canvas canvas;
    /**
     * A chord with no entry is treated as having no note layouts.
     */
    public final HashMap<Chord, List<ViewLayout>> beatsByNote;
    public final float originX;
    public final float originY;
    public final float staffBottom;
    public final float spacing;
    public final float lineSpacing;
    public final float gap;
    public final float strokeWidth;
    public final float staffRight;
    public final Typeface typeface;
    public final float textSize;
    /**
     * Label boxes already placed, in unoffset coordinates; placeRect both reads this list and
     * appends to it, so stacking is per TabDrawer instance.
     */
    public final ArrayList<RectF> occupiedRects = new ArrayList<>();

    /**
     * Returns a new empty list rather than null for an unmapped chord, so callers can iterate
     * without a check; that list is not stored in the map.
     */
    public final List<ViewLayout> getBeats(Chord chord) {
        List<ViewLayout> beats = beatsByNote.get(chord);
        return beats == null ? new ArrayList<ViewLayout>() : beats;
    }

    /**
     * Returns the layout with the smallest index, or null when the chord has no layouts; on equal
     * indexes the first one is kept, because the comparison is strict.
     */
    public final ViewLayout getTopBeat(Chord pair) {
        ViewLayout best = null;
        for (ViewLayout c : getBeats(pair)) {
            if (best == null || c.index < best.index) {
                best = c;
            }
        }
        return best;
    }

    /**
     * Fills a triangle with its tip at (staffX, staffY) and its base arrowHeight away and 1.2 ×
     * arrowHeight wide; direction 1 puts the base above the tip (pointing down), and -1 puts it
     * below (pointing up).
     */
    public final void drawDirectionArrow(float staffX, float staffY, float arrowHeight, int direction, int color) {
        Paint p = ListUtils.newPaint(1, color);
        p.setStyle(Paint.Style.FILL);
        Path path = new Path();
        float x = originX + staffX;
        float tipY = originY + staffY;
        path.moveTo(x, tipY);
        path.lineTo(x - arrowHeight * 0.6f, tipY - direction * arrowHeight);
        path.lineTo(x + arrowHeight * 0.6f, tipY - direction * arrowHeight);
        path.close();
        canvas.drawPath(path, p);
    }

    /**
     * Finds each maximal run of consecutive chords carrying the span mark, and draws text at the
     * run's start followed by a let-ring line to its end. A run that reaches the last chord is
     * open when filter.isRecordable(span) holds: it then extends to staffRight, and the last
     * length argument to drawLetRingLine is 0 instead of 4 × gap. A run whose first chord has no
     * layouts is skipped.
     */
    public final void drawTextRow(List<Chord> pairs, int span, String text, NoteFilter filter) {
        int n = pairs.size();
        for (int i = 0; i < n; i++) {
            if (!pairs.get(i).hasSpanMark(span)) continue;
            int j = i;
            while (j + 1 < n && pairs.get(j + 1).hasSpanMark(span)) j++;
            ViewLayout head = getTopBeat(pairs.get(i));
            ViewLayout tail = getTopBeat(pairs.get(j));
            if (head != null) {
                boolean open = (j == n - 1 && filter.isRecordable(span));
                Paint textPaint = createTextPaint(head.flags);
                float labelWidth = textPaint.measureText(text);
                float left = head.x - head.scale / 2f;
                // The right end is staffRight when the run is open, otherwise one lineSpacing past
                // the tail layout's right edge; if the tail has no layout, it is just the label's
                // width.
                float rightEnd = open ? staffRight
                        : tail != null ? tail.x + tail.scale / 2f + lineSpacing : left + labelWidth;
                float endNeeded = Math.max(rightEnd, left + labelWidth);
                // The label starts below the staff, is raised to clear nearby bend and H/P labels,
                // and is then pushed up past boxes already placed.
                float bottom = computeBottom(i, j, pairs);
                bottom = placeRect(left, endNeeded, bottom, textSize);
                canvas.drawText(text, originX + left, originY + bottom, textPaint);
                bottom -= 0.35f * textSize;
                // The line starts three gaps after the label; Math.max below keeps its end from
                // falling before its start when the run is shorter than the label.
                float labelEnd = left + labelWidth + 3f * gap;
                Paint linePaint = createStrokePaint(head.flags);
                linePaint.setStrokeWidth(gap);
                // NotationDrawing takes unoffset coordinates, so the canvas is translated for the
                // call and restored afterwards.
                canvas.save();
                canvas.translate(originX, originY);
                NotationDrawing.drawLetRingLine(canvas, labelEnd, Math.max(labelEnd, rightEnd),
                        bottom, gap, open ? 0f : 4f * gap, linePaint);
                canvas.restore();
            }
            i = j;
        }
    }

    public TabDrawer(Canvas canvas,
              HashMap<Chord, List<ViewLayout>> beatsByNote,
              float originX, float originY, float staffBottom,
              float spacing, float lineSpacing, float gap, float strokeWidth,
              float staffRight, Typeface typeface, float textSize) {
        this.canvas = canvas;
        this.beatsByNote = beatsByNote;
        this.originX = originX;
        this.originY = originY;
        this.staffBottom = staffBottom;
        this.spacing = spacing;
        this.lineSpacing = lineSpacing;
        this.gap = gap;
        this.strokeWidth = strokeWidth;
        this.staffRight = staffRight;
        this.typeface = typeface;
        this.textSize = textSize;
    }

    /**
     * The order of the drawing steps matters: the per-chord markings come first, then the span
     * labels, which are placed in call order, so "P.M." stacks above "let ring" where they
     * overlap.
     */
    public static void draw(Canvas canvas,
                     HashMap<Chord, List<ViewLayout>> beatsByNote,
                     List<Chord> line1, List<Chord> line2,
                     float originX, float originY, float staffBottom,
                     float spacing, float lineSpacing, float gap, float strokeWidth,
                     float staffRight, Typeface typeface, float textSize, boolean drawTextRows,
                     NoteFilter filter) {
        TabDrawer d = new TabDrawer(canvas, beatsByNote, originX, originY, staffBottom,
                spacing, lineSpacing, gap, strokeWidth, staffRight, typeface, textSize);
        List<Chord>[] lines = new List[] { line1, line2 };
        float staffWidth = d.staffRight;
        float baseLineSpacing = d.lineSpacing;
        // Both lines get per-chord markings; after this loop, span labels are drawn for line1
        // only.
        for (int lineIndex = 0; lineIndex < 2; lineIndex++) {
            List<Chord> pairs = lines[lineIndex];
            int n = pairs.size();
            for (int i = 0; i < n; i++) {
                Chord chord = pairs.get(i);
                // Rests and chords without layouts get no markings.
                if (chord.isRest()) continue;
                List<ViewLayout> beats = d.getBeats(chord);
                if (beats.isEmpty()) continue;
                // Slide markers
                float sw = d.spacing * 0.3f;
                float slideLen = baseLineSpacing * 2.4f;
                for (ViewLayout beat : d.getBeats(chord)) {
                    Paint slidePaint = d.createStrokePaint(beat.flags);
                    // Slide strokes start or end one gap outside the half-scale width of the note.
                    float left = beat.x - beat.scale / 2f - gap;
                    float right = beat.x + beat.scale / 2f + gap;
                    // Slide-in: BELOW starts lower and rises into the note; any other placement
                    // starts higher and falls into it.
                    if (chord.slideIn != Placement.NONE) {
                        float dir = chord.slideIn == Placement.BELOW ? 1f : -1f;
                        d.drawLine(left - slideLen, beat.y + dir * sw / 2f, left,
                                beat.y - dir * sw / 2f, slidePaint);
                    }
                    // Slide-out DOWN falls away from the note and UP rises, each over slideLen.
                    if (chord.slideOut == JumpDirection.DOWN || chord.slideOut == JumpDirection.UP) {
                        float dir = chord.slideOut == JumpDirection.DOWN ? 1f : -1f;
                        d.drawLine(right, beat.y - dir * sw / 2f, right + slideLen,
                                beat.y + dir * sw / 2f, slidePaint);
                    }
                }
                // A NEXT slide connects into the following chord; on the last chord of the line,
                // each note's line instead runs flat to two gaps before staffRight.
                if (chord.slideOut == JumpDirection.NEXT) {
                    if (i == n - 1) {
                        for (ViewLayout beat : d.getBeats(chord)) {
                            d.drawLine(beat.x + beat.scale / 2f + gap, beat.y,
                                    staffWidth - 2f * gap, beat.y, d.createStrokePaint(beat.flags));
                        }
                    } else {
                        Chord next = pairs.get(i + 1);
                        if (!next.isRest()) {
                            boolean matched = false;
                            for (ViewLayout beat : d.getBeats(chord)) {
                                for (ViewLayout nextEntry : d.getBeats(next)) {
                                    // Notes are paired by equal index; the line rises toward a
                                    // next note with a larger count, falls toward a smaller count,
                                    // and is flat when the counts are equal.
                                    if (nextEntry.index == beat.index) {
                                        float dir = nextEntry.count > beat.count ? 1f : nextEntry.count < beat.count ? -1f : 0f;
                                        d.drawLine(beat.x + beat.scale / 2f + gap, beat.y + dir * sw / 2f,
                                                nextEntry.x - nextEntry.scale / 2f - gap,
                                                nextEntry.y - dir * sw / 2f, d.createStrokePaint(beat.flags));
                                        matched = true;
                                    }
                                }
                            }
                            // When no index matches, only the top note gets a short slide, rising
                            // when the next chord's getMaxPitch is higher and falling otherwise.
                            if (!matched) {
                                ViewLayout tb = d.getTopBeat(chord);
                                ViewLayout tn = d.getTopBeat(next);
                                if (tb != null && tn != null) {
                                    float dir = chord.getMaxPitch() < next.getMaxPitch() ? 1f : -1f;
                                    float rightEdge = tb.x + tb.scale / 2f + gap;
                                    d.drawLine(rightEdge, tb.y + dir * sw / 2f, rightEdge + slideLen,
                                            tb.y - dir * sw / 2f, d.createStrokePaint(tb.flags));
                                }
                            }
                        }
                    }
                }
                // Hammer-on / pull-off arc
                if ((chord.technique == PlayingTechnique.HAMMER_ON || chord.technique == PlayingTechnique.PULL_OFF)
                        && i != 0) {
                    // The arc ends on the top note and needs a previous chord that is not a rest;
                    // it starts at that chord's note whose index is closest to the end note's
                    // index, keeping the first one on ties.
                    ViewLayout end = d.getTopBeat(chord);
                    Chord prev = pairs.get(i - 1);
                    if (end != null && !prev.isRest()) {
                        ViewLayout start = null;
                        for (ViewLayout beat : d.getBeats(prev)) {
                            if (start == null || Math.abs(beat.index - end.index) < Math.abs(start.index - end.index)) {
                                start = beat;
                            }
                        }
                        if (start != null) {
                            // Both ends sit 0.55 × spacing above their notes, and the peak sits
                            // 0.45 × spacing above the higher end.
                            float sy = start.y - d.spacing * 0.55f;
                            float ey = end.y - d.spacing * 0.55f;
                            float arcTop = Math.min(sy, ey) - d.spacing * 0.45f;
                            Path path = new Path();
                            path.moveTo(start.x + d.originX, sy + d.originY);
                            // The control point is chosen so the curve's midpoint lands on arcTop:
                            // a quadratic's midpoint y is (sy + 2·cy + ey) / 4, so cy = 2·arcTop −
                            // (sy + ey) / 2; for example, sy = ey = 10 and arcTop = 5 give cy = 0
                            // and a midpoint of 5.
                            path.quadTo((start.x + end.x) / 2f + d.originX, 2f * arcTop + d.originY - (sy + ey) / 2f,
                                    end.x + d.originX, ey + d.originY);
                            d.canvas.drawPath(path, d.createStrokePaint(end.flags));
                            // The H or P label is centred over the arc, one gap above its peak.
                            String label = chord.technique == PlayingTechnique.HAMMER_ON ? "H" : "P";
                            Paint tp = d.createTextPaint(end.flags);
                            d.canvas.drawText(label, d.originX + (start.x + end.x) / 2f - tp.measureText(label) / 2f,
                                    d.originY + arcTop - d.gap, tp);
                        }
                    }
                }
                // Full-release / bend markers
                if (chord.bend != BendRelease.NONE) {
                    // Bends rise from the top note to endY, a fixed height 1.1 × spacing above
                    // staffBottom.
                    ViewLayout top = d.getTopBeat(chord);
                    if (top != null) {
                        float bw = d.spacing * 1.2f;
                        float bh = bw * 0.28f;
                        float endX = top.x + top.scale / 2f + d.gap;
                        float endY = d.staffBottom - d.spacing * 1.1f;
                        Paint bendPaint = d.createStrokePaint(top.flags);
                        // A pre-bend release draws a vertical line at the note's right edge; any
                        // other bend draws a curve that first moves bw to the right, so its arrow
                        // and label also shift by bw.
                        if (chord.bend == BendRelease.PRE_BEND_RELEASE) {
                            d.drawLine(endX, top.y, endX, endY + bh * 0.5f, bendPaint);
                        } else {
                            Path path = new Path();
                            path.moveTo(endX + d.originX, top.y + d.originY);
                            path.quadTo(endX + bw + d.originX, top.y + d.originY,
                                    endX + bw + d.originX, endY + bh * 0.5f + d.originY);
                            d.canvas.drawPath(path, bendPaint);
                            endX += bw;
                        }
                        // The arrow tip is at endY, pointing up; its base lies bh below, so a line
                        // ending at endY + bh/2 meets the arrow's body.
                        d.drawDirectionArrow(endX, endY, bh, -1, top.flags);
                        // QUARTER and HALF show ¼ and ½; every other bend kind shows "full".
                        String label = chord.bend == BendRelease.QUARTER ? "\u00bc"
                                : chord.bend == BendRelease.HALF ? "\u00bd" : "full";
                        Paint labelPaint = d.createTextPaint(top.flags);
                        d.canvas.drawText(label, endX + d.originX - labelPaint.measureText(label) / 2f,
                                endY + d.originY - d.gap * 2f, labelPaint);
                        // Release kinds add a return curve from endY down toward releaseY, ending
                        // in a downward arrow bw further right.
                        if (chord.bend == BendRelease.FULL_RELEASE || chord.bend == BendRelease.PRE_BEND_RELEASE) {
                            float releaseY = MathUtils.interpolate(top.y, endY, 0.75f, endY);
                            Path releasePath = new Path();
                            releasePath.moveTo(endX + d.originX, endY + d.originY);
                            releasePath.quadTo(endX + bw + d.originX, endY + d.originY,
                                    endX + bw + d.originX, releaseY + d.originY - bh * 0.5f);
                            d.canvas.drawPath(releasePath, bendPaint);
                            d.drawDirectionArrow(endX + bw, releaseY, bh, 1, top.flags);
                        }
                    }
                }
            }
        }
        // "let ring" and "P.M." labels
        d.drawTextRow(line1, 1, "let ring", filter);
        // Only line1 carries span labels; line2 gets none.
        d.drawTextRow(line1, 2, "P.M.", filter);
        // With drawTextRows false, the bracket spans and the C barre runs are not drawn.
        if (!drawTextRows) return;
        int nn = line1.size();
        // Spans 4 and 8 are drawn as brackets; span 8 is the thick kind, with a wider stroke, more
        // lift and a deeper bracket.
        for (int span : new int[] { 4, 8 }) {
            for (int i = 0; i < nn; i++) {
                if (!line1.get(i).hasSpanMark(span)) continue;
                int j = i;
                while (j + 1 < nn && line1.get(j + 1).hasSpanMark(span)) j++;
                ViewLayout head = d.getTopBeat(line1.get(i));
                ViewLayout tail = d.getTopBeat(line1.get(j));
                if (head != null) {
                    // The run is open, as in drawTextRow, when it reaches the end of the line and
                    // filter.isRecordable(span) holds.
                    boolean open = (j == nn - 1 && filter.isRecordable(span));
                    boolean thick = span == 8;
                    float headX = head.x - head.scale / 2f;
                    float rightBlock = open ? staffWidth
                            : tail != null ? tail.x + tail.scale / 2f + baseLineSpacing : headX + baseLineSpacing * 3f;
                    // A bracket is at least three lineSpacings wide.
                    float rightEnd = Math.max(rightBlock, headX + baseLineSpacing * 3f);
                    float lift = thick ? baseLineSpacing * 0.6f : baseLineSpacing * 0.35f;
                    float bottom = d.computeBottom(i, j, line1);
                    // Reserves a box of height 2·lift + 2·gap; taking lift and one gap off its
                    // bottom lands exactly at the box's middle, for example lift 3.5 and gap 2
                    // give a height of 11 and a raise of 5.5.
                    bottom = d.placeRect(headX, rightEnd, bottom, 2f * lift + 2f * d.gap);
                    bottom -= lift;
                    bottom -= d.gap;
                    Paint barrePaint = d.createStrokePaint(head.flags);
                    if (thick) {
                        barrePaint.setStrokeWidth(d.gap * 1.4f);
                    } else {
                        barrePaint.setStrokeWidth(d.strokeWidth);
                    }
                    d.canvas.save();
                    d.canvas.translate(d.originX, d.originY);
                    float depth = thick ? baseLineSpacing * 2.6f : baseLineSpacing * 1.6f;
                    NotationDrawing.drawBarreBracket(d.canvas,
                            headX, rightEnd, bottom, depth, lift, barrePaint);
                    d.canvas.restore();
                }
                i = j;
            }
        }
        // Barre runs are consecutive chords with the same positive barre value; each run gets "C "
        // plus CapoFormatter.format(barre) and a line drawn like drawTextRow's, and is open when
        // it reaches the end and filter.isPlayable(barre) holds.
        int runStart = 0;
        while (runStart < nn) {
            int barre = line1.get(runStart).barre;
            if (barre <= 0) {
                runStart++;
                continue;
            }
            int j = runStart;
            while (j + 1 < nn && line1.get(j + 1).barre == barre) j++;
            ViewLayout head = d.getTopBeat(line1.get(runStart));
            ViewLayout tail = d.getTopBeat(line1.get(j));
            if (head != null) {
                boolean open = (j == nn - 1 && filter.isPlayable(barre));
                String label = "C " + CapoFormatter.format(barre);
                Paint textPaint = d.createTextPaint(head.flags);
                float headX = head.x - head.scale / 2f;
                float rightBlock = open ? staffWidth
                        : tail != null ? tail.x + tail.scale / 2f + baseLineSpacing : headX + textPaint.measureText(label);
                float rightEnd = Math.max(rightBlock, headX + textPaint.measureText(label));
                float bottom = d.computeBottom(runStart, j, line1);
                bottom = d.placeRect(headX, rightEnd, bottom, d.textSize);
                d.canvas.drawText(label, d.originX + headX, d.originY + bottom, textPaint);
                bottom -= d.textSize * 0.35f;
                float labelEnd = headX + textPaint.measureText(label) + 3f * d.gap;
                Paint barrePaint = d.createStrokePaint(head.flags);
                d.canvas.save();
                d.canvas.translate(d.originX, d.originY);
                // The line ends at rightBlock, while rightEnd, which is at least the label's
                // width, only sizes the reserved box.
                NotationDrawing.drawLetRingLine(d.canvas, labelEnd, Math.max(labelEnd, rightBlock),
                        bottom, d.gap, open ? 0f : 4f * d.gap, barrePaint);
                d.canvas.restore();
            }
            // Continues after the run, so a change to another positive value starts a new run at
            // that chord.
            runStart = j + 1;
        }
    }

    /**
     * Adds the origin to both points; callers pass unoffset coordinates.
     */
    public final void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
        canvas.drawLine(originX + x1, originY + y1, originX + x2, originY + y2, paint);
    }

    /**
     * Text paint in the drawer's typeface and textSize; callers pass a layout's flags as the
     * colour.
     */
    public final Paint createTextPaint(int color) {
        Paint paint = ListUtils.newPaint(1, color);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        return paint;
    }

    /**
     * Round-capped stroke at strokeWidth; drawTextRow narrows the width to gap after creating the
     * paint.
     */
    public final Paint createStrokePaint(int color) {
        Paint paint = ListUtils.newPaint(1, color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    /**
     * Baseline for a label over chords start..end: 0.6 × spacing above staffBottom, raised to
     * clear bend labels on the chords from start - 1 to end and H/P labels on the chords from
     * start to end. The chord before the run counts for bends because its bend marking reaches to
     * the right. Example with staffBottom 100, spacing 10, textSize 12 and gap 2: the default is
     * 94, a bend gives 71 and an H/P gives 76.
     */
    public final float computeBottom(int start, int end, List<Chord> pairs) {
        float bottom = staffBottom - spacing * 0.6f;
        for (int k = Math.max(0, start - 1); k <= end; k++) {
            if (pairs.get(k).bend != BendRelease.NONE) {
                bottom = Math.min(bottom, staffBottom - spacing * 1.1f - textSize - 2f * gap - gap);
            }
            if (k >= start && (pairs.get(k).technique == PlayingTechnique.HAMMER_ON || pairs.get(k).technique == PlayingTechnique.PULL_OFF)) {
                bottom = Math.min(bottom, staffBottom - spacing * 1.2f - textSize);
            }
        }
        return bottom;
    }

    /**
     * Moves a box of the given height, whose bottom edge is at bottom, upward until it overlaps no
     * box in occupiedRects, then records it. RectF.intersects is strict, so boxes that only touch
     * do not count as overlapping. Example: an existing box spanning y 80–94 and a new box
     * spanning 90–100 give a bottom of 78 when gap is 2.
     */
    public final float placeRect(float left, float right, float bottom, float height) {
        boolean moved = true;
        while (moved) {
            moved = false;
            RectF candidate = new RectF(left, bottom - height, right, bottom);
            int count = occupiedRects.size();
            int i = 0;
            while (i < count) {
                RectF existing = occupiedRects.get(i);
                if (RectF.intersects(candidate, existing)) {
                    // The candidate is not rebuilt during a scan, so the last overlapping box in
                    // the list sets the new bottom; the outer loop then rescans every box with the
                    // moved candidate.
                    bottom = existing.top - gap;
                    moved = true;
                }
                i++;
            }
        }
        occupiedRects.add(new RectF(left, bottom - height, right, bottom));
        return bottom;
    }
}
