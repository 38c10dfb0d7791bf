package app.export;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.model.Chord;
import app.model.InstrumentTables;
import app.model.Instrument;
import app.model.KeySignature2;
import app.model.Mood;
import app.model.PedalType;
import app.model.ScoreRect;
import app.model.Score;
import app.model.SlurType;
import app.model.Staff;

import app.ui3.CapoFormatter;
import app.ui3.NotationColors;
import app.ui3.NotationFontMetrics;

import ib.BeamGroup2;
import ib.LineFit2;
import ib.StaffRenderInfo;

import d3.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Draws pedal lines, note stems, labels and slurs of the upper and lower voices.
 */
public final class StaffRenderer {
    public ArrayList<Mood> instruments;
    public ArrayList<Mood> cellCalculator;
    public ArrayList extraItems;
    public HashMap itemMap;
    public float cellWidth;
    public float cellHeight;
    public float slop;
    public float staffBaseline;
    public float conf;
    public float slurThickness;
    public NotationFontMetrics metrics;
    public Rect bounds;
    public StaffRenderInfo layout;
    public Staff staff;
    public Score song;
    public Instrument component;
    public Mood clef;
    public KeySignature2 barline;
    public float chordGap;
    /**
     * Upper notes pair by index with instruments, and with beamGroups2 as their x positions.
     */
    public ArrayList<Chord> upperNotes;
    public ArrayList<Float> beamGroups2;
    /**
     * Lower notes pair by index with cellCalculator, and with lowerXPositions as their x
     * positions.
     */
    public ArrayList<Chord> lowerNotes;
    public ArrayList<Float> lowerXPositions;
    public ScoreRect textStyle;
    public Typeface fretTypeface;

    public final void drawPedals(Canvas canvas) {
        final ScoreRect style = this.textStyle;
        final Rect bounds = this.bounds;
        final Paint pen = new Paint();
        pen.setFlags(Paint.ANTI_ALIAS_FLAG);
        pen.setAntiAlias(true);
        pen.setStrokeWidth(1.0f);
        boolean beginOpen, endOpen;
        float before, after;
        // Only the first and last entries of beamGroups2 are read here, as x positions for pedals
        // at the edges.
        for (int i = 0; i < this.upperNotes.size(); ++i) {
            final Chord n = this.upperNotes.get(i);
            if (n.pedal != PedalType.PEDAL_LINE_STOP) continue;
            beginOpen = false;
            int start = 0;
            if (i > 0) {
                // scan backward to the matching pedal start
                for (int j = i - 1; j >= 0; --j) {
                    if (this.upperNotes.get(j).pedal == PedalType.PEDAL_LINE_START) {
                        beginOpen = true;
                        start = j;
                        break;
                    }
                }
                // If the scan finds no start, start stays 0 and beginOpen stays false. The line
                // then runs from the first note with no opening tick.
                LineFit2 fit = this.fitLine(start, i, true);
                before = fit.startX;
                after = fit.endX;
            } else {
                // there is no earlier note to start the pedal from
                after = this.beamGroups2.get(0);
                // A stop on the first note has nothing to fit against, so the line covers a fixed
                // 30 px before it. With a first x of 100, the nudges below give 69 to 110.
                before = after - 30.0f;
            }
            // Nudge in slightly
            before -= 1.0f;
            after += 10.0f;
            // a start that directly follows another pedal's stop gets no opening tick
            final boolean closedBefore = beginOpen && start > 0
                    && this.upperNotes.get(start - 1).pedal == PedalType.PEDAL_LINE_STOP;
            // check immediate forward
            endOpen = i < this.upperNotes.size() - 1
                    && this.upperNotes.get(i + 1).pedal == PedalType.PEDAL_LINE_START;
            // When a new pedal starts on the very next note, the end moves back to that note's
            // start and gets a caret instead of a closing tick. This override comes after the
            // nudge above, so the caret is not pushed 10 px right.
            if (endOpen) {
                LineFit2 fit = this.fitLine(i + 1, i + 1, true);
                after = fit.startX;
                after -= 1.0f;
            }
            // The pedal line sits 10 px above the text baseline, and every tick spans from it to 3
            // px higher.
            final float y = style.baseline + bounds.top - 10.0f;
            // A start found by the scan gets a 3 px tick rising from the line. It skips the tick
            // when a caret from the previous stop already marks that spot.
            if (beginOpen && !closedBefore)
                canvas.drawLine((float) bounds.left + before, y - 3.0f, (float) bounds.left + before, y, pen);
            canvas.drawLine(
                    (float) bounds.left + before, y,
                    (float) bounds.left + after, y,
                    pen
            );
            if (endOpen) {
                final float x = (float) bounds.left + after;
                // These two strokes form a caret 6 px wide, peaking 3 px above the line at the
                // next pedal's start.
                canvas.drawLine(x - 3.0f, y, x, y - 3.0f, pen);
                canvas.drawLine(x, y - 3.0f, x + 3.0f, y, pen);
            } else canvas.drawLine((float) bounds.left + after, y - 3.0f, (float) bounds.left + after, y, pen);
        }
        // Scanning from the end stops at the last stop, so only starts after it are drawn as held
        // to the end of the staff. Such lines get no closing tick.
        for (int i = this.upperNotes.size() - 1; i >= 0; --i) {
            final Chord n = this.upperNotes.get(i);
            if (n.pedal == PedalType.PEDAL_LINE_STOP)
                break;
            if (n.pedal == PedalType.PEDAL_LINE_START) {
                // the pedal is still held at the end of the staff
                if (i < this.upperNotes.size() - 1) {
                    LineFit2 fit = this.fitLine(i, this.upperNotes.size() - 1, true);
                    before = fit.startX;
                    after = fit.endX;
                } else {
                    // A start on the last note extends a fixed 30 px past its x.
                    before = (Float) ListUtils.getFromEnd(this.beamGroups2, 1);
                    after = before + 30.0f;
                }
                before -= 1.0f;
                after += 10.0f;
                // As in the first pass, a start directly after a stop gets no opening tick, since
                // that stop drew a caret there.
                if (i <= 0 || this.upperNotes.get(i - 1).pedal != PedalType.PEDAL_LINE_STOP) {
                    final float top = style.baseline + bounds.top;
                    canvas.drawLine(
                            (float) bounds.left + before, top - 13.0f,
                            (float) bounds.left + before, top - 10.0f,
                            pen
                    );
                }
                float y = style.baseline + bounds.top - 10.0f;
                canvas.drawLine(
                        (float) bounds.left + before, y,
                        (float) bounds.left + after, y,
                        pen
                );
            }
        }
        // The lower voice has no caret handling. Each stop gets a closing tick, and an opening
        // tick when a start is found, even if pedals touch.
        for (int i = 0; i < this.lowerNotes.size(); ++i) {
            if (this.lowerNotes.get(i).pedal == PedalType.PEDAL_LINE_STOP) {
                beginOpen = false;
                if (i > 0) {
                    int start = 0;
                    // scan backward to the matching pedal start
                    for (int j = i - 1; j >= 0; --j) {
                        if (this.lowerNotes.get(j).pedal == PedalType.PEDAL_LINE_START) {
                            beginOpen = true;
                            start = j;
                            break;
                        }
                    }
                    LineFit2 fit = this.fitLine(start, i, true);
                    before = fit.startX;
                    after = fit.endX;
                } else {
                    after = this.lowerXPositions.get(0);
                    before = after - 30.0f;
                }
                before -= 1.0f;
                after += 10.0f;

                final float top = style.baseline + bounds.top;
                if (beginOpen) {
                    canvas.drawLine(
                            (float) bounds.left + before, top - 13.0f,
                            (float) bounds.left + before, top - 10.0f,
                            pen
                    );
                }
                final float y = style.baseline + bounds.top - 10.0f;
                canvas.drawLine(
                        (float) bounds.left + before, y,
                        (float) bounds.left + after, y,
                        pen
                );
                canvas.drawLine(
                        (float) bounds.left + after, top - 13.0f,
                        (float) bounds.left + after, top - 10.0f,
                        pen
                );
            }
        }
        // Held lower-voice pedals always draw their opening tick.
        for (int i = this.lowerNotes.size() - 1; i >= 0; --i) {
            final Chord n = this.lowerNotes.get(i);
            if (n.pedal == PedalType.PEDAL_LINE_STOP)
                break;
            if (n.pedal == PedalType.PEDAL_LINE_START) {
                // the pedal is still held at the end of the staff
                if (i < this.lowerNotes.size() - 1) {
                    LineFit2 fit = this.fitLine(i, this.lowerNotes.size() - 1, true);
                    before = fit.startX;
                    after = fit.endX;
                } else {
                    before = (Float) ListUtils.getFromEnd(this.lowerXPositions, 1);
                    after = before + 30.0f;
                }
                before -= 1.0f;
                after -= 10.0f;
                final float top = style.baseline + bounds.top;
                canvas.drawLine(
                        (float) bounds.left + before, top - 13.0f,
                        (float) bounds.left + before, top - 10.0f,
                        pen
                );
                float y = style.baseline + bounds.top - 10.0f;
                canvas.drawLine(
                        (float) bounds.left + before, y,
                        (float) bounds.left + after, y,
                        pen
                );
            }
        }
    }

    public final void drawNoteStems(Canvas canvas) {
        // Nothing is drawn when the upper voice is empty, even if the lower voice has notes.
        if (this.upperNotes.isEmpty()) return;
        final Score song = this.song;
        // A missing song means the upper stems are not flipped.
        boolean flipUpper = song != null && InstrumentTables.shouldFlip(song.bars);

        canvas.save();
        final Rect bounds = this.bounds;
        // Stems are drawn in staff-relative coordinates. The save and restore keep this
        // translation from reaching later drawing.
        canvas.translate((float) bounds.left, (float) bounds.top);
        final CapoFormatter stems = new CapoFormatter(new com.google.firebase.storage.f_2(this, flipUpper, 7));
        // A NEUTRAL clef draws upper and lower stems as separate passes, and any other value draws
        // them through one call.
        if (this.clef == Mood.NEUTRAL) {
            stems.drawUpperStems(canvas);
            stems.drawLowerStems(canvas);
        } else
            stems.drawStems(canvas);
        canvas.restore();
    }

    public final void drawLabelAbove(Canvas canvas, String label, float x) {
        final float fontSize = NotationFontMetrics.textSize(this.textStyle.fontSize);
        // Labels above sit at a fixed y of 9 in black, sized from the staff text style.
        this.drawText(canvas, label, x, 9.0f, 0xff000000, this.fretTypeface, fontSize);
    }

    public final void drawLabelBelow(Canvas canvas, String label, float x) {
        // A positive chordGap raises the label from 10 by that amount, so a gap of 3 gives y 7.
        // Otherwise the label sits at 14.
        final float y = this.chordGap > 0.0f ? 10.0f - this.chordGap : 14.0f;
        float size = NotationFontMetrics.textSize(10.0f);
        // Labels longer than one character shrink by 2.
        if (label.length() > 1) size -= 2.0f;
        this.drawText(canvas, label, x, y, NotationColors.labelColor, this.fretTypeface, size);
    }

    public final void drawCurve(
            Canvas canvas, float x1, float y1, float x2, float y2,
            boolean flip, int color, float outset, float thickness
    ) {
        Rect bounds = this.bounds;
        Paint pen = new Paint();
        pen.setAntiAlias(true);
        pen.setStyle(Paint.Style.STROKE);
        pen.setColor(color);
        pen.setStrokeWidth(thickness);
        Path path = new Path();
        float halfway = (x2 - x1) / 2.0f + x1;
        float halfway1 = (y2 - y1) / 2.0f + y1;
        // the control point lies perpendicular to the line between the ends
        double degree = Math.toRadians(Math.toDegrees(Math.atan2(halfway1 - y1, halfway - x1)) - 90.0);
        // With flip true and an outset of 4, that level line gets its control point at (20,-4),
        // above it on screen. With flip false it lands at (20,4), below.
        double off = flip ? outset : -outset;
        float width2 = (float) (Math.cos(degree) * off + halfway);
        float height2 = (float) (Math.sin(degree) * off + halfway1);

        // Callers pass staff-relative coordinates, and the bounds offset is added here for every
        // point.
        path.moveTo((float) bounds.left + x1, (float) bounds.top + y1);
        // The first control point repeats the start, so the only bend comes from the offset point.
        // The curve still ends exactly on (x2, y2).
        path.cubicTo(
                (float) bounds.left + x1, (float) bounds.top + y1,
                (float) bounds.left + width2, (float) bounds.top + height2,
                (float) bounds.left + x2, (float) bounds.top + y2
        );
        canvas.drawPath(path, pen);
    }

    /**
     * Assumes that SLUR_END comes after SLUR_START.
     */
    public final void drawSlursAbove(Canvas canvas) {
        final StaffRenderer data = this;
        float ends = NotationFontMetrics.lineWidth(this.textStyle.fontSize);
        // instruments is indexed in step with upperNotes, and cellCalculator with lowerNotes, so
        // each must be at least as long as its voice.
        for (int i = 0; i < data.upperNotes.size(); ++i) {
            Chord n = data.upperNotes.get(i);
            Mood c = data.instruments.get(i);
            if (n.slur == SlurType.SLUR_END) {
                float xleft;
                float yleft, yright, xright;
                boolean whichSide;
                int extraWidth;
                if (i > 0) {
                    // The scan finds the nearest earlier start. With none, found stays 0 and the
                    // slur runs from the first note.
                    int found = 0;
                    // scan backward to first open slur
                    for (int j = i - 1; j >= 0; --j) {
                        if (data.upperNotes.get(j).slur == SlurType.SLUR_START) {
                            found = j;
                            break;
                        }
                    }
                    LineFit2 fit = this.fitLine(found, i, true);
                    xleft = fit.startX;
                    yleft = fit.startY;
                    xright = fit.endX;
                    yright = fit.endY;
                    whichSide = fit.above;
                    extraWidth = fit.span;
                } else {
                    final BeamGroup2 b = this.findGroupByNote(n);
                    // A beam group's stem direction wins here. Without one, a stemless or
                    // stem-down note puts the slur above, and a stem-up note puts it below.
                    whichSide = b != null ? !b.stemUp : (!n.hasStem() || !n.isStemUp(c));
                    xright = this.beamGroups2.get(0);
                    yright = this.getLabelY(n, whichSide, c);
                    extraWidth = 1;
                    // An end on the first note has no start to fit, so the slur covers a fixed 30
                    // px before it at one height.
                    xleft = xright - 30.0f;
                    yleft = yright;
                }

                // The ends are pulled in, 8 px on the left and 3 on the right. A slur fitted from
                // 100 to 160 is drawn from 108 to 157.
                xleft += 8.0f;
                xright -= 3.0f;
                // Each end moves half the thickness toward the slur's side: up when above, down
                // when below. A thickness of 4 moves them 2 px.
                yleft += (whichSide ? -this.slurThickness : this.slurThickness) / 2.0f;
                yright += (whichSide ? -this.slurThickness : this.slurThickness) / 2.0f;
                // The bulge is slurThickness and doubles once the fitted span exceeds 2. A span of
                // 3 with thickness 4 bulges 8 px, and the stroke width comes from the font size.
                drawCurve(
                        canvas,
                        xleft, yleft,
                        xright, yright,
                        whichSide, 0xff000000,
                        extraWidth <= 2 ? this.slurThickness : this.slurThickness * 2.0f,
                        ends
                );
            }
        }
        // a slur still open at the end of the staff
        for (int i = data.upperNotes.size() - 1; i >= 0; --i) {
            Chord n = data.upperNotes.get(i);
            Mood c = data.instruments.get(i);
            // Stopping at the last end keeps starts that were already closed from being drawn a
            // second time.
            if (n.slur == SlurType.SLUR_END) {
                break;
            }
            if (n.slur == SlurType.SLUR_START) {
                float xleft, yright, xright;
                boolean whichSide;
                float yleft;
                int extraWidth;
                if (i < data.upperNotes.size() - 1) {
                    LineFit2 fit = this.fitLine(i, data.upperNotes.size() - 1, true);
                    xleft = fit.startX;
                    yleft = fit.startY;
                    xright = fit.endX;
                    yright = fit.endY;
                    whichSide = fit.above;
                    extraWidth = fit.span;
                } else {
                    final BeamGroup2 b = this.findGroupByNote(n);
                    whichSide = b != null ? !b.stemUp : (!n.hasStem() || !n.isStemUp(c));
                    // A start on the last note gets a fixed 30 px stub past its x.
                    xleft = (Float) ListUtils.getFromEnd(data.beamGroups2, 1);
                    xright = xleft + 30.0f;
                    yright = this.getLabelY(n, whichSide, c);
                    yleft = yright;
                    extraWidth = 1;
                }

                xleft += 8.0f;
                xright -= 3.0f;
                yleft += (whichSide ? -this.slurThickness : this.slurThickness) / 2.0f;
                yright += (whichSide ? -this.slurThickness : this.slurThickness) / 2.0f;
                drawCurve(
                        canvas,
                        xleft, yleft,
                        xright, yright,
                        whichSide, 0xff000000,
                        extraWidth <= 2 ? this.slurThickness : this.slurThickness * 2.0f,
                        ends
                );
            }
        }
        for (int i = 0; i < data.lowerNotes.size(); ++i) {
            Chord n = data.lowerNotes.get(i);
            Mood c = data.cellCalculator.get(i);
            if (n.slur == SlurType.SLUR_END) {
                float xleft;
                float yleft, yright, xright;
                boolean whichSide;
                int extraWidth;
                if (i > 0) {
                    int found = 0;
                    // scan backward to first open slur
                    for (int j = i - 1; j >= 0; --j) {
                        if (data.lowerNotes.get(j).slur == SlurType.SLUR_START) {
                            found = j;
                            break;
                        }
                    }
                    // Lower-voice slurs are fitted with the voice flag false, and the fit's above
                    // flag still picks the side.
                    LineFit2 fit = this.fitLine(found, i, false);
                    xleft = fit.startX;
                    yleft = fit.startY;
                    xright = fit.endX;
                    yright = fit.endY;
                    whichSide = fit.above;
                    extraWidth = fit.span;
                } else {
                    BeamGroup2 b = this.findGroupByNote(n);
                    whichSide = b != null ? !b.stemUp : (!n.hasStem() || !n.isStemUp(c));
                    xright = data.lowerXPositions.get(0);
                    yright = this.getLabelY(n, whichSide, c);
                    xleft = xright - 30.0f;
                    yleft = yright;
                    extraWidth = 1;
                }

                xleft += 8.0f;
                xright -= 3.0f;
                yleft += (whichSide ? -this.slurThickness : this.slurThickness) / 2.0f;
                yright += (whichSide ? -this.slurThickness : this.slurThickness) / 2.0f;
                drawCurve(
                        canvas,
                        xleft, yleft,
                        xright, yright,
                        whichSide, 0xff000000,
                        extraWidth <= 2 ? this.slurThickness : this.slurThickness * 2.0f,
                        ends
                );
            }
        }
        // a slur still open at the end of the staff
        for (int i = data.lowerNotes.size() - 1; i >= 0; --i) {
            Chord n = data.lowerNotes.get(i);
            Mood c = data.cellCalculator.get(i);
            if (n.slur == SlurType.SLUR_END) {
                break;
            }
            if (n.slur == SlurType.SLUR_START) {
                float xleft, yright, xright;
                boolean whichSide;
                float yleft;
                int extraWidth;
                if (i < data.lowerNotes.size() - 1) {
                    LineFit2 fit = this.fitLine(i, data.lowerNotes.size() - 1, false);
                    xleft = fit.startX;
                    yleft = fit.startY;
                    xright = fit.endX;
                    yright = fit.endY;
                    whichSide = fit.above;
                    extraWidth = fit.span;
                } else {
                    BeamGroup2 b = this.findGroupByNote(n);
                    whichSide = b != null ? !b.stemUp : (!n.hasStem() || !n.isStemUp(c));
                    xleft = (Float) ListUtils.getFromEnd(data.lowerXPositions, 1);
                    yleft = this.getLabelY(n, whichSide, c);
                    xright = xleft + 30.0f;
                    yright = yleft;
                    extraWidth = 1;
                }

                xleft += 8.0f;
                xright -= 3.0f;
                yleft += (whichSide ? -this.slurThickness : this.slurThickness) / 2.0f;
                yright += (whichSide ? -this.slurThickness : this.slurThickness) / 2.0f;
                drawCurve(
                        canvas,
                        xleft, yleft,
                        xright, yright,
                        whichSide, 0xff000000,
                        extraWidth <= 2 ? this.slurThickness : this.slurThickness * 2.0f,
                        ends
                );
            }
        }
    }

    /**
     * Assumes that SLUR_END comes after SLUR_START.
     */
    public final void drawSlursBelow(Canvas canvas) {
        final StaffRenderer data = this;
        float ends = NotationFontMetrics.lineWidth(this.textStyle.fontSize);
        for (int i = 0; i < data.upperNotes.size(); ++i) {
            Chord n = data.upperNotes.get(i);
            if (n.slur == SlurType.SLUR_END) {
                float xleft;
                float yleft, yright, xright;
                boolean whichSide;
                int extraWidth = 1;
                if (i > 0) {
                    int found = 0;
                    // scan backward to first open slur
                    for (int j = i - 1; j >= 0; --j) {
                        if (data.upperNotes.get(j).slur == SlurType.SLUR_START) {
                            found = j;
                            break;
                        }
                    }
                    // This pass fits with fitLineSimple, whose above flag picks the side for the
                    // upper voice.
                    LineFit2 fit2 = this.fitLineSimple(found, i, true);
                    whichSide = fit2.above;
                    xleft = fit2.startX;
                    yleft = fit2.startY;
                    xright = fit2.endX;
                    yright = fit2.endY;
                    extraWidth = fit2.span;
                } else {
                    xright = this.beamGroups2.get(0);
                    xleft = xright - 30.0f;
                    // With no start to fit, the upper slur is placed above, at the height
                    // getPixelLimit gives for the note.
                    yleft = this.getPixelLimit(n, true);
                    yright = yleft;
                    whichSide = true;
                }

                xleft += 8.0f;
                xright -= 3.0f;
                yleft += (whichSide ? -this.slurThickness : this.slurThickness) / 2.0f;
                yright += (whichSide ? -this.slurThickness : this.slurThickness) / 2.0f;
                drawCurve(
                        canvas,
                        xleft, yleft,
                        xright, yright,
                        whichSide, 0xff000000,
                        extraWidth <= 2 ? this.slurThickness : this.slurThickness * 2.0f,
                        ends
                );
            }
        }
        // a slur still open at the end of the staff
        for (int i = data.upperNotes.size() - 1; i >= 0; --i) {
            Chord n = data.upperNotes.get(i);
            if (n.slur == SlurType.SLUR_END) {
                break;
            }
            if (n.slur == SlurType.SLUR_START) {
                float xleft, yright, xright;
                boolean whichSide;
                float yleft;
                int extraWidth;
                if (i < data.upperNotes.size() - 1) {
                    LineFit2 fit2 = this.fitLineSimple(i, data.upperNotes.size() - 1, true);
                    whichSide = fit2.above;
                    xleft = fit2.startX;
                    yleft = fit2.startY;
                    xright = fit2.endX;
                    yright = fit2.endY;
                    extraWidth = fit2.span;
                } else {
                    xleft = (Float) ListUtils.getFromEnd(data.beamGroups2, 1);
                    xright = xleft + 30.0f;
                    yleft = this.getPixelLimit(n, true);
                    extraWidth = 1;
                    yright = yleft;
                    whichSide = true;
                }

                xleft += 8.0f;
                xright -= 3.0f;
                yleft += (whichSide ? -this.slurThickness : this.slurThickness) / 2.0f;
                yright += (whichSide ? -this.slurThickness : this.slurThickness) / 2.0f;
                drawCurve(
                        canvas,
                        xleft, yleft,
                        xright, yright,
                        whichSide, 0xff000000,
                        extraWidth <= 2 ? this.slurThickness : this.slurThickness * 2.0f,
                        ends
                );
            }
        }
        for (int i = 0; i < data.lowerNotes.size(); ++i) {
            Chord n = data.lowerNotes.get(i);
            if (n.slur == SlurType.SLUR_END) {
                float xleft;
                float yleft, yright, xright;
                int extraWidth;
                if (i > 0) {
                    int found = 0;
                    // scan backward to first open slur
                    for (int j = i - 1; j >= 0; --j) {
                        if (data.lowerNotes.get(j).slur == SlurType.SLUR_START) {
                            found = j;
                            break;
                        }
                    }
                    // Only the positions and span of this fit are used.
                    LineFit2 fit2 = this.fitLineSimple(found, i, false);
                    xleft = fit2.startX;
                    yleft = fit2.startY;
                    xright = fit2.endX;
                    yright = fit2.endY;
                    extraWidth = fit2.span;
                } else {
                    xright = data.lowerXPositions.get(0);
                    xleft = xright - 30.0f;
                    yleft = this.getPixelLimit(n, false);
                    yright = yleft;
                    extraWidth = 1;
                }

                xleft += 8.0f;
                xright -= 3.0f;
                // Lower-voice slurs here are always drawn below: the ends shift down and the curve
                // is not flipped, whatever the fit reports.
                yleft += this.slurThickness / 2.0f;
                yright += this.slurThickness / 2.0f;
                drawCurve(
                        canvas,
                        xleft, yleft,
                        xright, yright,
                        false, 0xff000000,
                        extraWidth <= 2 ? this.slurThickness : this.slurThickness * 2.0f,
                        ends
                );
            }
        }
        // a slur still open at the end of the staff
        for (int i = data.lowerNotes.size() - 1; i >= 0; --i) {
            Chord n = data.lowerNotes.get(i);
            if (n.slur == SlurType.SLUR_END) {
                break;
            }
            if (n.slur == SlurType.SLUR_START) {
                float xleft, yright, xright;
                float yleft;
                int extraWidth;
                if (i < data.lowerNotes.size() - 1) {
                    LineFit2 fit2 = this.fitLineSimple(i, data.lowerNotes.size() - 1, false);
                    xleft = fit2.startX;
                    yleft = fit2.startY;
                    xright = fit2.endX;
                    yright = fit2.endY;
                    extraWidth = fit2.span;
                } else {
                    xleft = (Float) ListUtils.getFromEnd(data.lowerXPositions, 1);
                    xright = xleft + 30.0f;
                    // A start on the last lower note gets a level 30 px stub at the height
                    // getPixelLimit gives.
                    yleft = this.getPixelLimit(n, false);
                    yright = yleft;
                    extraWidth = 1;
                }

                xleft += 8.0f;
                xright -= 3.0f;
                yleft += this.slurThickness / 2.0f;
                yright += this.slurThickness / 2.0f;
                drawCurve(
                        canvas,
                        xleft, yleft,
                        xright, yright,
                        false, 0xff000000,
                        extraWidth <= 2 ? this.slurThickness : this.slurThickness * 2.0f,
                        ends
                );
            }
        }
    }
}
