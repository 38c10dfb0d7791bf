/*
 * Draws one staff row of a score onto an Android Canvas for a printed page, with every coordinate
 * taken relative to the bounds rectangle. prepareLayout must run first. It derives the staff
 * geometry from textStyle and flattens the layout's columns into two sets of parallel per-voice
 * lists: upperNotes, beamGroups2 and instruments, then lowerNotes, lowerXPositions and
 * bottomModes. It also precomputes beam geometry and bracket layouts, which the draw methods later
 * look up by chord or by rule. Each draw method then reads that shared state to add one kind of
 * marking, such as stems and beams, slurs, ties, pedal lines, octave lines, hairpins or spans.
 * drawStaff takes another path: it builds the editor's UIMusicStaff view at density 1, scales it
 * into the bounds and overlays chord names, dynamics, lyrics and section labels, sharing the
 * private lift value that staffView sets.
 */
package app.export;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.util.DurationKind;

import app.layout.BeamGroup;
import app.layout.LayoutOptions;
import app.layout.NoteEntry;
import app.layout.StaffRenderInfo;

import app.model.Chord;
import app.model.DrumMap;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.NoteType;
import app.model.OctaveSign;
import app.model.Ornament;
import app.model.Score;
import app.model.ScoreRect;
import music.Localization;
import app.model.Staff;

import app.ui3.NotationFontMetrics;

import app.util.ListUtils;

import app.input.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.graphics.Path;
import app.model.InstrumentTables;
import app.model.PedalType;
import app.model.SlurType;
import app.ui3.CapoFormatter;
import app.layout.BeamGroup2;
import app.layout.LineFit2;
import app.model.FingeringSolver;
import app.model.Note;
import app.model.BarlineType;
import app.ui3.TabDrawer;
import app.layout.Annotation;
import app.layout.BeamRule;
import app.layout.NoteLayout;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import app.layout.LineFit;
import app.layout.LineFitter;
import app.model.RangeState;
import app.ui3.ViewLayout;
import app.model.NoteHead;
import app.model.Track;
import android.content.Context;
import app.ui3.AppSettings;
import android.widget.AbsoluteLayout;
import com.sc.scorecreator.render.ui.UIMusicStaff;
import java.util.Iterator;
import app.model.ChordSymbol;
import app.model.GradualChange;
import app.ui3.ListHolder;

/**
 * Methods work on the shared public fields rather than on their parameters alone, so the fields a
 * method reads must be set before it is called; most of them are filled by prepareLayout.
 */
public final class StaffRenderer {
    /**
     * Blue used for labels drawn by drawLabelBelow and for fingering labels when addTextItems is
     * asked to highlight them.
     */
    public static final int ACCENT_COLOR = Color.rgb(41, 102, 168);
    /**
     * BeamGroup2 geometry for the lower voice, one for each entry of each column's beamGroups2,
     * appended by prepareLayout; findGroupByNote and findGroupByRange search it after barLines.
     */
    public ArrayList beamGroups;
    /**
     * NoteLayout brackets for the lower voice's beamRules2, appended by prepareLayout; findLayout
     * searches them second.
     */
    public ArrayList bottomMarkers;
    /**
     * BeamGroup2 geometry for the upper voice, appended by prepareLayout; it is searched before
     * beamGroups, so an upper group wins when a chord appears in both.
     */
    public ArrayList barLines;
    /**
     * NoteLayout brackets for the upper voice's beamRules; findLayout searches them first.
     */
    public ArrayList chordSymbols;
    // Clef in effect for each entry of upperNotes
    public ArrayList<Mood> instruments;
    // Clef in effect for each entry of lowerNotes
    public ArrayList<Mood> bottomModes;
    /**
     * Maps the chord of each child entry under a note entry to that entry's x plus the running
     * measure offset.
     */
    public HashMap fixedOffsets;
    /**
     * One stem-tip y for each upperNotes entry, appended in the same order by prepareLayout;
     * buildBarGroups overwrites entries in place with set, and getClampedHeight reads them back.
     */
    public ArrayList adjustedY;
    /**
     * Maps child-entry chords to their measure's staff type; when getNoteStyle finds an entry
     * here, it takes it over the voice lists.
     */
    public HashMap glyphMap;
    /**
     * Sum of all column widths, or the bounds width when there is no layout; open ties, glissandi
     * and spans run to contentWidth - 2 or to contentWidth.
     */
    public float contentWidth;
    public float maxWidth;
    public float cellWidth;
    /**
     * Upper end of the staff span that reaches staffTop down to chartTop, set by prepareLayout to
     * half of textStyle.baseline less half of staffTop.
     */
    public float baseline;
    public float staffBottom;
    public float staffSpacing;
    /**
     * Vertical step for each staff position, 0.5625 of textStyle.top; staffTop is eight of these
     * steps, since 4.5 / 0.5625 = 8.
     */
    public float lineGap;
    /**
     * Number of lyric rows on the first upper chord that has lyrics, or 0; hairpins move down by 4
     * whenever it is above zero.
     */
    public int extraRows;
    public float chordRaise;
    public NotationFontMetrics metrics;
    public Instrument instrument;
    public float glyphSize;
    public boolean showFretboard;
    /**
     * Page rectangle of this staff; the draw methods add its left and top to staff-local
     * coordinates.
     */
    public Rect bounds;
    public StaffRenderInfo layout;
    public Score score;
    /**
     * Score that supplies neighbouring notes for ties, the time signature and the format the staff
     * view is laid out on.
     */
    public Score axis;
    public KeySignature keySignature;
    /**
     * NEUTRAL selects createGroup, layoutLabels and separate upper and lower stem painting; any
     * other value selects buildBarGroups, layoutLabelsAlt and a single drawStems call.
     */
    public Mood clef;
    public Staff staff;
    /**
     * Passed to the staff view as its above-staff connector flag.
     */
    public boolean drawLeftBar;
    /**
     * Passed to the staff view as its below-staff connector flag.
     */
    public boolean drawRightBar;
    public int rowIndex;
    public float textX;
    /**
     * Upper-voice chords in left-to-right order across all visible columns; beamGroups2 and
     * instruments share its indices.
     */
    public ArrayList<Chord> upperNotes;
    // x positions of upperNotes
    public ArrayList<Float> beamGroups2;
    /**
     * Lower-voice chords; lowerXPositions and bottomModes share its indices.
     */
    public ArrayList<Chord> lowerNotes;
    public ArrayList<Float> lowerXPositions;
    public List noteEntries;
    public ScoreRect scoreRect;
    public Typeface boldFont;
    public float textSize;
    public Typeface labelTypeface;
    public Typeface titleTypeface;
    public Typeface boldTypeface2;
    public Typeface fretTypeface;
    public Typeface boldTypeface;
    public Typeface fingeringTypeface;

    /**
     * Finds the last column that has a measure, then reports whether the next bar of song starts
     * with a chord whose barre equals timeBeats. Each missing piece gives false: no layout, no
     * measure, a measure that is the last bar, or an empty next bar. Example: columns holding bars
     * 3 and 4 check the first chord of bar 5.
     */
    public static boolean startsNextBar(StaffRenderer renderer, int timeBeats) {
        if (renderer.axis != null) {
            StaffRenderInfo layout = renderer.layout;
            if (layout != null) {
                Measure measure = null;
                // The loop keeps overwriting measure, so the last column with a non-null measure
                // wins.
                for (LayoutOptions options : (List<LayoutOptions>) layout.columns) {
                    Measure optionsMeasure = options.measure;
                    if (optionsMeasure != null) {
                        measure = optionsMeasure;
                    }
                }
                if (measure != null) {
                    // indexOf returns -1 when the measure is not among song's bars, and that ends
                    // the check.
                    int measureIndex = renderer.song.bars.indexOf(measure);
                    if (measureIndex >= 0) {
                        int nextIndex = measureIndex + 1;
                        if (nextIndex < renderer.song.bars.size()) {
                            List nextNotes = ((Measure) renderer.song.bars.get(nextIndex)).notes;
                            if (!nextNotes.isEmpty() && ((Chord) nextNotes.get(0)).barre == timeBeats) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Highest vertical value of a chord for stem placement: the drum map's top line plus 8 for a
     * drum kit, or the maximum pitch otherwise; for short groups, buildBarGroups compares it
     * against a middle value of 13, 14 or 15.
     */
    public static int leftOffset(Chord note, boolean isDrumKit) {
        return isDrumKit ? DrumMap.maxLine(note) + 8 : note.getMaxPitch();
    }

    /**
     * Counterpart of leftOffset that gives the lowest value: the drum map's bottom line plus 8, or
     * the minimum pitch.
     */
    public static int rightOffset(Chord note, boolean isDrumKit) {
        return isDrumKit ? DrumMap.minLine(note) + 8 : note.getMinPitch();
    }

    // Groups consecutive notes whose value is not longer than noteValue into beam ranges
    public static ArrayList groupBeams(NoteType noteValue, List notes) {
        // A note qualifies when its tick count is at most this one. Example with ticks [4, 2, 2,
        // 4] and a divisor of 2: index 0 is skipped, 1 opens a run, 2 continues it and 3 closes it
        // as the group 1..2.
        short beamDivisor = Localization.noteValueTicks(noteValue);
        ArrayList groups = new ArrayList();
        // -1 marks that no run is open.
        int start = -1;

        for (int i = 0; i < notes.size(); ++i) {
            if (Localization.noteValueTicks(((NoteEntry) notes.get(i)).chord.noteValue) <= beamDivisor) {
                if (start == -1) {
                    start = i;
                }

                // A run that reaches the last note is closed here, because no later note can end
                // it; a single qualifying last note becomes a one-note group.
                if (i == notes.size() - 1) {
                    BeamGroup group = new BeamGroup();
                    group.start = start;
                    group.end = i;
                    groups.add(group);
                    start = -1;
                }
            } else if (start != -1) {
                BeamGroup group = new BeamGroup();
                group.start = start;
                group.end = i - 1;
                groups.add(group);
                start = -1;
            }
        }

        // The indices refer to positions in notes, not to chord positions in a measure.
        return groups;
    }

    /**
     * Ink width of text in the parts typeface at the given size; each call builds a fresh Paint.
     */
    public static float measureTextWidth(String text, float textSizeDp) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(NotationFontMetrics.getInstance().partsTypeface);
        paint.setTextSize(NotationFontMetrics.bracketHeightForSize(textSizeDp));
        paint.getTextBounds(text, 0, text.length(), bounds);
        return (float) bounds.width();
    }

    /**
     * Maps the ordinal that DurationKind gives for the value to the digit drawn on a bracket or
     * beam group; ordinals outside 1..5 give an empty string, so nothing visible is drawn.
     */
    public static String fingeringLabel(int fingering) {
        switch (DurationKind.ordinal(fingering)) {
            case 1:  return "3";
            case 2:  return "2";
            case 3:  return "4";
            case 4:  return "5";
            case 5:  return "6";
            default: return "";
        }
    }

    /**
     * True only when the chord has a bar and that bar's notes and auxNotes lists are both
     * non-empty; callers then take stem direction from the chord's layer, or keep ties above,
     * instead of using the clef fit.
     */
    public static boolean hasBeamGroup(Chord note) {
        Measure measure = note.bar;
        return measure != null && measure.notes.size() > 0 && measure.auxNotes.size() > 0;
    }

    /**
     * Draws text 2 below the bounds top in the second bold face, sized from the score rect height.
     */
    public final void drawLabel(Canvas canvas, String text, float x) {
        drawText(canvas, text, x, 2.0F, Color.BLACK, this.boldTypeface2,
                NotationFontMetrics.barlineWidthForSize(this.scoreRect.height));
    }

    // Draws the text with a thin frame around it
    public final void drawBox(Canvas canvas, String text, float x) {
        // The text and its measured bounds use the same face and size, so the frame matches what
        // is drawn.
        Typeface rehearsalFont = this.fretTypeface;
        float textSizePx = NotationFontMetrics.barlineWidthForSize(10.0F);
        // The text baseline sits 14 below the bounds top, and the frame below is built around it.
        drawText(canvas, text, x, 14.0F, Color.BLACK, rehearsalFont, textSizePx);
        Rect textBounds = AppUtils.measureTextBounds(text, rehearsalFont, textSizePx);
        int boxWidth = textBounds.width();
        int boxHeight = textBounds.height();
        Paint borderPaint = new Paint();
        borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(0.6F);
        Rect bounds = this.bounds;
        // The frame starts 2 left of x and does not use the bounds' own left offset. Example: text
        // 20 wide and 8 high at x 10 gives sides at 8 and 32, a top at 14 - 8 - 2 = 4 and a bottom
        // at 16, all relative to bounds.
        float xLeft = bounds.left + x;
        float textY = bounds.top + 14.0F;
        float xLeftEdge = xLeft - 2.0F;
        float yBottom = textY + 2.0F;
        float yTop = textY - boxHeight - 2.0F;
        canvas.drawLine(xLeftEdge, yBottom, xLeftEdge, yTop, borderPaint);
        float xRight = xLeft + boxWidth + 2.0F;
        canvas.drawLine(xRight, yBottom, xRight, yTop, borderPaint);
        canvas.drawLine(xLeftEdge, yBottom, xRight, yBottom, borderPaint);
        canvas.drawLine(xLeftEdge, yTop, xRight, yTop, borderPaint);
    }

    /**
     * Draws the tempo mark: the string "q" in the sync typeface at (x + 3, 11), then the tempo
     * text at (x + 10, 9).
     */
    public final void drawTempo(Canvas canvas, short tempo, float x) {
        Typeface noteQFont = this.metrics.syncTypeface;
        ScoreRect cell = this.scoreRect;
        float noteQRelHeight = 20.0F;
        // The glyph size is five times a score rect height from 4 to 8, so height 6 gives 30; any
        // other height keeps 20.
        if (cell.height != 4.0F) {
            if (cell.height == 5.0F) {
                noteQRelHeight = 25.0F;
            } else if (cell.height == 6.0F) {
                noteQRelHeight = 30.0F;
            } else if (cell.height == 7.0F) {
                noteQRelHeight = 35.0F;
            } else if (cell.height == 8.0F) {
                noteQRelHeight = 40.0F;
            }
        }

        drawText(canvas, "q", x + 3.0F, 11.0F, Color.BLACK, noteQFont, noteQRelHeight);
        // The tempo text size comes from gapForSize, not from the glyph table above.
        float eqGap = NotationFontMetrics.gapForSize(cell.height);
        drawText(canvas, ListUtils.concat(tempo, "= "), x + 10.0F, 9.0F, Color.BLACK, this.labelTypeface, eqGap);
    }

    // Thick horizontal bar through the middle of the staff with short vertical ends
    public final void drawRepeatMarks(Canvas canvas, float xOffset, float lineWidth) {
        float top = this.bounds.top;
        // Vertical centre between baseline and staffBottom.
        float lineY = (this.baseline + this.staffBottom) / 2.0F + top;
        // Inset from each end; lines no wider than 60 get (lineWidth - 20) / 2 instead. Example:
        // width 100 keeps 20 and gives a bar from x + 20 to x + 80, while width 40 gets 10 and
        // gives x + 10 to x + 30.
        float barlinePadding = 20.0F;
        if (!(lineWidth > 60.0F)) {
            barlinePadding = (lineWidth - 20.0F) / 2.0F;
        }
        Paint barPaint = new Paint();
        // The thick bar is 1.5 line gaps wide, then the same Paint thins to 0.4 for the end ticks,
        // so the order of these calls matters.
        barPaint.setStrokeWidth(this.lineGap * 1.5F);
        float startX = xOffset + barlinePadding;
        float endX = xOffset + lineWidth - barlinePadding;
        canvas.drawLine(startX, lineY, endX, lineY, barPaint);
        barPaint.setStrokeWidth(0.4F);
        // The end ticks reach two line gaps above and two below the bar.
        canvas.drawLine(startX, lineY - this.lineGap * 2.0F, startX, this.lineGap * 2.0F + lineY, barPaint);
        canvas.drawLine(endX, lineY - this.lineGap * 2.0F, endX, this.lineGap * 2.0F + lineY, barPaint);
    }

    // Draws an octave sign and returns the width it takes
    public final float drawAccidental(Canvas canvas, OctaveSign sign, float x, float y, float lift, float glyphWidth) {
        // Signs other than the two 15 variants draw one glyph in the bold font at the given y, and
        // report the caller's glyphWidth as their width.
        if (sign != OctaveSign.O15MA && sign != OctaveSign.O15MB) {
            char glyph = sign == OctaveSign.O8VA ? '\u05d8' : '\u05d9';
            drawText(canvas, "" + glyph, x, y, Color.BLACK, this.boldFont, this.textSize);
            return glyphWidth;
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(this.fingeringTypeface);
        p.setTextSize(NotationFontMetrics.octaveTextSizeForSize(this.scoreRect.height));
        Rect digitBounds = new Rect();
        p.getTextBounds("1", 0, 1, digitBounds);
        // The label is raised by lift and then lowered by half the height of the digit 1, which
        // centres it on y - lift.
        float octaveLabelY = digitBounds.height() / 2.0F + (y - lift);
        drawText(canvas, sign.getLabel(), x, octaveLabelY, Color.BLACK, this.fingeringTypeface, p.getTextSize());
        // The returned width is the label's advance plus 3, so a dashed line starts just past it.
        return p.measureText(sign.getLabel()) + 3.0F;
    }

    /**
     * Draws octave signs with dashed extension lines: above or below the staff for the upper
     * voice, and only below it for the lower voice.
     */
    public final void drawOctaveLines(Canvas canvas) {
        Paint paint = new Paint();
        ScoreRect scoreRect = this.scoreRect;
        float strokeWidth = NotationFontMetrics.dashStrokeWidthForSize(scoreRect.height);
        float lineLift = 0.0F;
        // Dashes run 3 on and 2 off.
        paint.setPathEffect(new DashPathEffect(new float[]{3.0F, 2.0F}, 0.0F));
        paint.setStrokeWidth(strokeWidth);
        Rect bounds = this.bounds;
        // Below-staff signs sit at the bottom of bounds.
        float belowY = bounds.height();
        float size = scoreRect.height;
        float signWidth = 12.0F;
        float aboveY;
        // Sizes 4 to 8 select the sign width, the y for above-staff signs and how far the dashed
        // line is lifted; any other size leaves all three at 0.
        if (size == 4.0F) {
            lineLift = 9.0F;
            aboveY = 15.0F;
        } else if (size == 5.0F) {
            lineLift = 12.0F;
            aboveY = 16.0F;
            signWidth = 15.0F;
        } else if (size == 6.0F) {
            signWidth = 17.0F;
            aboveY = 17.0F;
            lineLift = 14.0F;
        } else if (size == 7.0F) {
            signWidth = 20.0F;
            aboveY = 20.0F;
            lineLift = 16.0F;
        } else if (size == 8.0F) {
            aboveY = 22.0F;
            signWidth = 23.0F;
            lineLift = 19.0F;
        } else {
            signWidth = 0.0F;
            aboveY = 0.0F;
        }

        // i jumps past each run, so a run draws one sign and at most one line. Example: signs
        // [none, 8va, 8va, 8va, none] give one sign at note 1 and a line to note 3's x, and the
        // scan resumes at note 4.
        int i = 0;
        while (i < this.upperNotes.size()) {
            Chord note = (Chord) this.upperNotes.get(i);
            if (note.octaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
                // Last note of the run that shares this octave sign
                int runEnd = i;
                // A sign on the last note is a run of one.
                if (i < this.upperNotes.size() - 1) {
                    for (int next = i + 1; next < this.upperNotes.size(); next++) {
                        if (((Chord) this.upperNotes.get(next)).octaveSign != note.octaveSign) {
                            runEnd = next - 1;
                            break;
                        }
                        // A run that reaches the last note without a change ends there.
                        if (next == this.upperNotes.size() - 1) {
                            runEnd = this.upperNotes.size() - 1;
                        }
                    }
                }
                // The sign starts 4 left of the note; drawAccidental adds the bounds offset
                // through drawText, while the line below adds bounds.left itself.
                float startX = (Float) this.beamGroups2.get(i) - 4.0F;
                float signY;
                if (note.octaveSign.isAbove()) {
                    signY = aboveY;
                } else {
                    signY = belowY;
                }
                float width = drawAccidental(canvas, note.octaveSign, startX, signY, lineLift, signWidth);
                float endX = (Float) this.beamGroups2.get(runEnd);
                // The line is drawn only when the run has more than one note and its last x lies
                // past the sign's right edge; otherwise the sign stands alone.
                if (i < runEnd && endX > startX + width) {
                    float left = bounds.left;
                    // The line's y is the sign's y raised by lineLift, measured from bounds.top.
                    float lineY = bounds.top + signY - lineLift;
                    canvas.drawLine(startX + left + width, lineY, left + endX, lineY, paint);
                }
                i = runEnd + 1;
            } else {
                i++;
            }
        }

        int k = 0;
        while (k < this.lowerNotes.size()) {
            Chord note = (Chord) this.lowerNotes.get(k);
            // The lower voice draws only below-staff signs; its above-staff signs are stepped over
            // one note at a time.
            if (note.octaveSign.isBelow()) {
                int runEnd = k;
                if (k < this.lowerNotes.size() - 1) {
                    for (int next = k + 1; next < this.lowerNotes.size(); next++) {
                        if (((Chord) this.lowerNotes.get(next)).octaveSign != note.octaveSign) {
                            runEnd = next - 1;
                            break;
                        }
                        if (next == this.lowerNotes.size() - 1) {
                            runEnd = this.lowerNotes.size() - 1;
                        }
                    }
                }
                // Lower-voice signs always sit at the bottom of bounds.
                float startX = (Float) this.lowerXPositions.get(k) - 4.0F;
                float width = drawAccidental(canvas, note.octaveSign, startX, belowY, lineLift, signWidth);
                float endX = (Float) this.lowerXPositions.get(runEnd);
                if (k < runEnd && endX > startX + width) {
                    float left = bounds.left;
                    float lineY = bounds.top + belowY - lineLift;
                    canvas.drawLine(startX + left + width, lineY, left + endX, lineY, paint);
                }
                k = runEnd + 1;
            } else {
                k++;
            }
        }
    }

    /**
     * Draws portamento curves and glissando lines from each marked note to the next note of the
     * same voice, or toward the staff's end for the last note.
     */
    public final void drawGlissandoLines(Canvas canvas) {
        Rect mBand = this.bounds;
        Paint mPaint = new Paint();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(1.0F);

        for (int i = 0; i < this.upperNotes.size(); i++) {
            Chord note = (Chord) this.upperNotes.get(i);
            Mood mode = (Mood) this.instruments.get(i);
            // A portamento needs a pitched note and, unless it is the last note, a pitched next
            // note.
            if (note.ornament == Ornament.PORTAMENTO) {
                if (!note.isRest() && (i >= this.upperNotes.size() - 1 || !((Chord) this.upperNotes.get(i + 1)).isRest())) {
                    // The start x is past the head: +10 for whole notes and +7 otherwise, plus 3
                    // more when dotCount is not 1. Example: a quarter at 100 starts at 107 with
                    // dotCount 1 and at 110 with dotCount 0.
                    float x1 = (Float) this.beamGroups2.get(i) + (note.noteValue == NoteType.WHOLE ? 10 : 7) + (note.dotCount != 1 ? 3 : 0);
                    // Both ends use the starting note's clef, the next note's end included.
                    float y1 = NotationFontMetrics.advanceForPosition(note.getMinPitch(), mode, this.baseline, this.lineGap, true);
                    float x2;
                    float y2;
                    if (i < this.upperNotes.size() - 1) {
                        Chord nextNote = (Chord) this.upperNotes.get(i + 1);
                        x2 = (Float) this.beamGroups2.get(i + 1) - 4.0F;
                        y2 = NotationFontMetrics.advanceForPosition(nextNote.getMinPitch(), mode, this.baseline, this.lineGap, true);
                    } else {
                        // For the last note, the curve runs flat to 2 short of the content width.
                        x2 = this.contentWidth - 2.0F;
                        y2 = y1;
                    }
                    // A copy of the shared Paint, so the portamento drawing cannot change the
                    // Paint used for glissando lines.
                    Paint paint = new Paint(mPaint);
                    paint.setAntiAlias(true);
                    paint.setStrokeWidth(1.0F);
                    float startX = mBand.left;
                    float startY = mBand.top;
                    // NotationDrawing.drawPortamento receives absolute coordinates, so the bounds
                    // offsets are added here; lineGap is passed along with them.
                    android.support.v4.media.session.NotationDrawing.drawPortamento(canvas, startX + x1, startY + y1, startX + x2, startY + y2, this.lineGap, paint);
                }
            } else if (note.ornament == Ornament.GLISSANDO && (i <= 0 || !((Chord) this.upperNotes.get(i - 1)).isRest())) {
                // A glissando is skipped only when the previous note is a rest; unlike the
                // portamento check, the note itself and the next note may be rests.
                float noteX = (Float) this.beamGroups2.get(i);
                // Offsets for whole notes are 12 when dotCount is not 1 and 10 when it is; other
                // notes get 10 and 7.
                float x1 = note.noteValue == NoteType.WHOLE ? noteX + (note.dotCount != 1 ? 12.0F : 10.0F)
                        : noteX + (note.dotCount != 1 ? 10.0F : 7.0F);
                float y1 = NotationFontMetrics.advanceForPosition(note.getMinPitch(), mode, this.baseline, this.lineGap, true);
                float x2;
                float y2;
                if (i < this.upperNotes.size() - 1) {
                    Chord nextNote = (Chord) this.upperNotes.get(i + 1);
                    x2 = (Float) this.beamGroups2.get(i + 1) - 4.0F;
                    y2 = NotationFontMetrics.advanceForPosition(nextNote.getMinPitch(), mode, this.baseline, this.lineGap, true);
                } else {
                    x2 = this.contentWidth - 2.0F;
                    // With no next note, the line rises 4 toward the staff's end.
                    y2 = y1 - 4.0F;
                }
                float baseX = mBand.left;
                float baseY = mBand.top;
                canvas.drawLine(x1 + baseX, y1 + baseY, baseX + x2, baseY + y2, mPaint);
            }
        }

        // The lower voice follows the same rules, reading lowerXPositions and bottomModes.
        for (int i = 0; i < this.lowerNotes.size(); i++) {
            Chord note = (Chord) this.lowerNotes.get(i);
            Mood mode = (Mood) this.bottomModes.get(i);
            if (note.ornament == Ornament.PORTAMENTO) {
                if (!note.isRest() && (i >= this.lowerNotes.size() - 1 || !((Chord) this.lowerNotes.get(i + 1)).isRest())) {
                    float x1 = (Float) this.lowerXPositions.get(i) + (note.noteValue == NoteType.WHOLE ? 10 : 7) + (note.dotCount != 1 ? 3 : 0);
                    float y1 = NotationFontMetrics.advanceForPosition(note.getMinPitch(), mode, this.baseline, this.lineGap, true);
                    float x2;
                    float y2;
                    if (i < this.lowerNotes.size() - 1) {
                        Chord nextNote = (Chord) this.lowerNotes.get(i + 1);
                        x2 = (Float) this.lowerXPositions.get(i + 1) - 4.0F;
                        y2 = NotationFontMetrics.advanceForPosition(nextNote.getMinPitch(), mode, this.baseline, this.lineGap, true);
                    } else {
                        x2 = this.contentWidth - 2.0F;
                        y2 = y1;
                    }
                    Paint paint = new Paint(mPaint);
                    paint.setAntiAlias(true);
                    paint.setStrokeWidth(1.0F);
                    float startX = mBand.left;
                    float startY = mBand.top;
                    android.support.v4.media.session.NotationDrawing.drawPortamento(canvas, startX + x1, startY + y1, startX + x2, startY + y2, this.lineGap, paint);
                }
            } else if (note.ornament == Ornament.GLISSANDO && (i <= 0 || !((Chord) this.lowerNotes.get(i - 1)).isRest())) {
                float noteX = (Float) this.lowerXPositions.get(i);
                // The same offset table as the upper voice, written out branch by branch.
                float offset;
                if (note.noteValue == NoteType.WHOLE) {
                    if (note.dotCount != 1) {
                        offset = 12.0F;
                    } else {
                        offset = 10.0F;
                    }
                } else if (note.dotCount == 1) {
                    offset = 7.0F;
                } else {
                    offset = 10.0F;
                }
                float x1 = noteX + offset;
                float y1 = NotationFontMetrics.advanceForPosition(note.getMinPitch(), mode, this.baseline, this.lineGap, true);
                float x2;
                float y2;
                if (i < this.lowerNotes.size() - 1) {
                    Chord nextNote = (Chord) this.lowerNotes.get(i + 1);
                    x2 = (Float) this.lowerXPositions.get(i + 1) - 4.0F;
                    y2 = NotationFontMetrics.advanceForPosition(nextNote.getMinPitch(), mode, this.baseline, this.lineGap, true);
                } else {
                    x2 = this.contentWidth - 2.0F;
                    y2 = y1 - 4.0F;
                }
                float baseX = mBand.left;
                float baseY = mBand.top;
                canvas.drawLine(x1 + baseX, y1 + baseY, baseX + x2, baseY + y2, mPaint);
            }
        }
    }
    public ArrayList extraItems;
    public HashMap itemMap;
    public float cellHeight;
    public float slop;
    public float staffBaseline;
    public float conf;
    /**
     * How far slur curves bulge, and how far their ends shift away from the notes.
     */
    public float slurThickness;
    /**
     * Staff being drawn; its bars, instrument, key signature, capo settings and repeat count are
     * read here.
     */
    public Staff song;
    public Instrument component;
    public KeySignature barline;
    /**
     * Height of the row left free above the line; a positive value moves drawLabelBelow text up
     * into it and enables section labels in drawStaff.
     */
    public float chordGap;
    /**
     * Page format of this staff: height picks the font sizes, top fixes the staff geometry in
     * prepareLayout, baseline places the staff and the pedal lines, and left is the lyric size.
     */
    public ScoreRect textStyle;

    public final void drawPedals(Canvas canvas) {
        final ScoreRect style = this.textStyle;
        final Rect bounds = this.bounds;
        final Paint pen = new Paint();
        pen.setFlags(Paint.ANTI_ALIAS_FLAG);
        pen.setAntiAlias(true);
        pen.setStrokeWidth(1.0f);
        boolean beginOpen, endOpen;
        float before, after;
        for (int i = 0; i < this.upperNotes.size(); ++i) {
            final Chord n = this.upperNotes.get(i);
            // Each stop draws one line from its matching start.
            if (n.pedal != PedalType.PEDAL_LINE_STOP) continue;
            beginOpen = false;
            // If no start is found, the line runs from note 0 without an opening tick.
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
                // fitLine supplies the x of the start note and of the stop note.
                LineFit2 fit = this.fitLine(start, i, true);
                before = fit.startX;
                after = fit.endX;
            } else {
                // there is no earlier note to start the pedal from
                after = this.beamGroups2.get(0);
                // A stop on the first note has no start on this staff, so the line begins 30 left
                // of it.
                before = after - 30.0f;
            }
            // Nudge in slightly
            before -= 1.0f;
            // The end of the line extends 10 past the stop note's x.
            after += 10.0f;
            // a start that directly follows another pedal's stop gets no opening tick
            final boolean closedBefore = beginOpen && start > 0
                    && this.upperNotes.get(start - 1).pedal == PedalType.PEDAL_LINE_STOP;
            // check immediate forward
            endOpen = i < this.upperNotes.size() - 1
                    && this.upperNotes.get(i + 1).pedal == PedalType.PEDAL_LINE_START;
            // When the next note starts a new pedal, the line ends 1 left of that note's x and
            // closes with a caret 3 wide on each side and 3 tall, instead of a tick.
            if (endOpen) {
                LineFit2 fit = this.fitLine(i + 1, i + 1, true);
                after = fit.startX;
                after -= 1.0f;
            }
            // The pedal y is fixed by the page format, not by the notes.
            final float y = style.baseline + bounds.top - 10.0f;
            // The opening tick rises 3 from the line.
            if (beginOpen && !closedBefore)
                canvas.drawLine((float) bounds.left + before, y - 3.0f, (float) bounds.left + before, y, pen);
            canvas.drawLine(
                    (float) bounds.left + before, y,
                    (float) bounds.left + after, y,
                    pen
            );
            if (endOpen) {
                final float x = (float) bounds.left + after;
                canvas.drawLine(x - 3.0f, y, x, y - 3.0f, pen);
                canvas.drawLine(x, y - 3.0f, x + 3.0f, y, pen);
            } else canvas.drawLine((float) bounds.left + after, y - 3.0f, (float) bounds.left + after, y, pen);
        }
        // Walks back from the end and stops at the last stop; each start met before that is a
        // pedal held past the staff's end, drawn with an opening tick and no closing one.
        for (int i = this.upperNotes.size() - 1; i >= 0; --i) {
            final Chord n = this.upperNotes.get(i);
            if (n.pedal == PedalType.PEDAL_LINE_STOP)
                break;
            if (n.pedal == PedalType.PEDAL_LINE_START) {
                // the pedal is still held at the end of the staff
                if (i < this.upperNotes.size() - 1) {
                    // The line spans from the start to the last upper note.
                    LineFit2 fit = this.fitLine(i, this.upperNotes.size() - 1, true);
                    before = fit.startX;
                    after = fit.endX;
                } else {
                    // A start on the last note gets a 30-wide stub.
                    before = (Float) ListUtils.getFromEnd(this.beamGroups2, 1);
                    after = before + 30.0f;
                }
                before -= 1.0f;
                after += 10.0f;
                // There is no opening tick when the note before the start ends another pedal, so
                // the two lines join.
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
        // Lower-voice stops use the same span rules without join or caret handling: each line gets
        // its own closing tick, and an opening tick when a start was found.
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
        // Lower-voice pedals held past the staff's end always get an opening tick.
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
                after += 10.0f;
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

    /**
     * Paints stems and beams through StemBeamPainter wrapped in a CapoFormatter, with the canvas
     * moved to the bounds origin so the painter works in staff-local coordinates.
     */
    public final void drawNoteStems(Canvas canvas) {
        // Returns before save, so an empty upper voice needs no restore.
        if (this.upperNotes.isEmpty()) return;
        final Staff song = this.song;
        // flipUpper is true only for a non-null staff whose instrument InstrumentTables reports as
        // special.
        boolean flipUpper = song != null && InstrumentTables.isSpecialInstrument(song.instrument);

        canvas.save();
        final Rect bounds = this.bounds;
        canvas.translate((float) bounds.left, (float) bounds.top);
        final CapoFormatter stems = new CapoFormatter(new com.google.firebase.storage.StemBeamPainter(this, flipUpper, 7));
        // A NEUTRAL clef paints upper and lower stems in separate calls; other clefs use one
        // drawStems call.
        if (this.clef == Mood.NEUTRAL) {
            stems.drawUpperStems(canvas);
            stems.drawLowerStems(canvas);
        } else
            stems.drawStems(canvas);
        canvas.restore();
    }

    /**
     * Draws the label 9 below the bounds top, at a size taken from the page format's height.
     */
    public final void drawLabelAbove(Canvas canvas, String label, float x) {
        final float fontSize = NotationFontMetrics.spaceWidthForSize(this.textStyle.height);
        this.drawText(canvas, label, x, 9.0f, 0xff000000, this.fretTypeface, fontSize);
    }

    public final void drawLabelBelow(Canvas canvas, String label, float x) {
        // With a row above the line, the label is raised into it: chordGap 6 puts the baseline at
        // 4, and chordGap 14 puts it at -4, above the bounds top. Without such a row it sits at
        // 14.
        final float y = this.chordGap > 0.0f ? 10.0f - this.chordGap : 14.0f;
        float size = NotationFontMetrics.spaceWidthForSize(10.0f);
        // Labels of two or more characters shrink by 2.
        if (label.length() > 1) size -= 2.0f;
        this.drawText(canvas, label, x, y, ACCENT_COLOR, this.fretTypeface, size);
    }

    /**
     * Draws a curved stroke from (x1, y1) to (x2, y2) that bulges by outset to one side; thickness
     * is the stroke width.
     */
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
        // Midpoint of the two ends.
        float halfway = (x2 - x1) / 2.0f + x1;
        float halfway1 = (y2 - y1) / 2.0f + y1;
        // the control point lies perpendicular to the line between the ends
        double degree = Math.toRadians(Math.toDegrees(Math.atan2(halfway1 - y1, halfway - x1)) - 90.0);
        // flip picks the side. Example: ends (0, 0) and (20, 0) give an angle of -90 degrees, so
        // with flip the control point is (10, -outset), above the ends on the canvas, and without
        // flip it is (10, outset), below them.
        double off = flip ? outset : -outset;
        float width2 = (float) (Math.cos(degree) * off + halfway);
        float height2 = (float) (Math.sin(degree) * off + halfway1);

        // The first control point repeats the start, so only the bulge point shapes the curve.
        path.moveTo((float) bounds.left + x1, (float) bounds.top + y1);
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
        float ends = NotationFontMetrics.thicknessForSize(this.textStyle.height);
        // instruments is indexed in step with upperNotes, and bottomModes with lowerNotes, so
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
                    // found stays 0 when no start comes before the end, so the slur then runs from
                    // the first note.
                    int found = 0;
                    // scan backward to first open slur
                    for (int j = i - 1; j >= 0; --j) {
                        if (data.upperNotes.get(j).slur == SlurType.SLUR_START) {
                            found = j;
                            break;
                        }
                    }
                    // fitLine gives the ends of a line fitted to the notes' extents, and whether
                    // that line lies above them (up).
                    LineFit2 fit = this.fitLine(found, i, true);
                    xleft = fit.startX;
                    yleft = fit.startY;
                    xright = fit.endX;
                    yright = fit.endY;
                    whichSide = fit.up;
                    extraWidth = fit.level;
                } else {
                    // A slur ending on the first note has no start on this staff, so it is a
                    // 30-wide stub ending at this note. It goes on the side away from the note's
                    // beam or, for an unbeamed note, above when the note is a whole note or does
                    // not fit the clef.
                    final BeamGroup2 b = this.findGroupByNote(n);
                    whichSide = b != null ? !b.up : (!n.isNotWhole() || !n.fitsClef(c));
                    xright = this.beamGroups2.get(0);
                    yright = this.getNoteY(n, whichSide, c);
                    extraWidth = 1;
                    xleft = xright - 30.0f;
                    yleft = yright;
                }

                // The ends are pulled in, 8 from the left and 3 from the right, and moved half a
                // slur thickness away from the notes, upward when whichSide is true.
                xleft += 8.0f;
                xright -= 3.0f;
                yleft += (whichSide ? -this.slurThickness : this.slurThickness) / 2.0f;
                yright += (whichSide ? -this.slurThickness : this.slurThickness) / 2.0f;
                // Slurs whose level is above 2 bulge twice as far.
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
            // The backward walk stops at the last end, so only starts after it are drawn here.
            if (n.slur == SlurType.SLUR_END) {
                break;
            }
            if (n.slur == SlurType.SLUR_START) {
                float xleft, yright, xright;
                boolean whichSide;
                float yleft;
                int extraWidth;
                // An open slur spans to the last upper note; a slur starting on the last note is a
                // 30-wide stub to its right.
                if (i < data.upperNotes.size() - 1) {
                    LineFit2 fit = this.fitLine(i, data.upperNotes.size() - 1, true);
                    xleft = fit.startX;
                    yleft = fit.startY;
                    xright = fit.endX;
                    yright = fit.endY;
                    whichSide = fit.up;
                    extraWidth = fit.level;
                } else {
                    final BeamGroup2 b = this.findGroupByNote(n);
                    whichSide = b != null ? !b.up : (!n.isNotWhole() || !n.fitsClef(c));
                    xleft = (Float) ListUtils.getFromEnd(data.beamGroups2, 1);
                    xright = xleft + 30.0f;
                    yright = this.getNoteY(n, whichSide, c);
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
        // The lower voice follows the same rules, with fitLine reading the lower lists.
        for (int i = 0; i < data.lowerNotes.size(); ++i) {
            Chord n = data.lowerNotes.get(i);
            Mood c = data.bottomModes.get(i);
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
                    LineFit2 fit = this.fitLine(found, i, false);
                    xleft = fit.startX;
                    yleft = fit.startY;
                    xright = fit.endX;
                    yright = fit.endY;
                    whichSide = fit.up;
                    extraWidth = fit.level;
                } else {
                    BeamGroup2 b = this.findGroupByNote(n);
                    whichSide = b != null ? !b.up : (!n.isNotWhole() || !n.fitsClef(c));
                    xright = data.lowerXPositions.get(0);
                    yright = this.getNoteY(n, whichSide, c);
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
            Mood c = data.bottomModes.get(i);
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
                    whichSide = fit.up;
                    extraWidth = fit.level;
                } else {
                    BeamGroup2 b = this.findGroupByNote(n);
                    whichSide = b != null ? !b.up : (!n.isNotWhole() || !n.fitsClef(c));
                    xleft = (Float) ListUtils.getFromEnd(data.lowerXPositions, 1);
                    yleft = this.getNoteY(n, whichSide, c);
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
        float ends = NotationFontMetrics.thicknessForSize(this.textStyle.height);
        for (int i = 0; i < data.upperNotes.size(); ++i) {
            Chord n = data.upperNotes.get(i);
            if (n.slur == SlurType.SLUR_END) {
                float xleft;
                float yleft, yright, xright;
                boolean whichSide;
                // level stays 1 for stubs, which gives the smaller bulge.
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
                    LineFit2 fit2 = this.fitSpreadLine(found, i, true);
                    whichSide = fit2.up;
                    xleft = fit2.startX;
                    yleft = fit2.startY;
                    xright = fit2.endX;
                    yright = fit2.endY;
                    extraWidth = fit2.level;
                } else {
                    xright = this.beamGroups2.get(0);
                    xleft = xright - 30.0f;
                    // A stub takes the y of the chord's highest staff line.
                    yleft = this.getStemEnd(n, true);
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
                    LineFit2 fit2 = this.fitSpreadLine(i, data.upperNotes.size() - 1, true);
                    whichSide = fit2.up;
                    xleft = fit2.startX;
                    yleft = fit2.startY;
                    xright = fit2.endX;
                    yright = fit2.endY;
                    extraWidth = fit2.level;
                } else {
                    xleft = (Float) ListUtils.getFromEnd(data.beamGroups2, 1);
                    xright = xleft + 30.0f;
                    yleft = this.getStemEnd(n, true);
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
                    LineFit2 fit2 = this.fitSpreadLine(found, i, false);
                    xleft = fit2.startX;
                    yleft = fit2.startY;
                    xright = fit2.endX;
                    yright = fit2.endY;
                    extraWidth = fit2.level;
                } else {
                    xright = data.lowerXPositions.get(0);
                    xleft = xright - 30.0f;
                    // Lower-voice stubs use the chord's lowest staff line.
                    yleft = this.getStemEnd(n, false);
                    yright = yleft;
                    extraWidth = 1;
                }

                xleft += 8.0f;
                xright -= 3.0f;
                // Lower-voice ends always move down.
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
                    LineFit2 fit2 = this.fitSpreadLine(i, data.lowerNotes.size() - 1, false);
                    xleft = fit2.startX;
                    yleft = fit2.startY;
                    xright = fit2.endX;
                    yright = fit2.endY;
                    extraWidth = fit2.level;
                } else {
                    xleft = (Float) ListUtils.getFromEnd(data.lowerXPositions, 1);
                    xright = xleft + 30.0f;
                    yleft = this.getStemEnd(n, false);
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
    /**
     * Height of the staff span, 4.5 times textStyle.top; it is also the step between copies in
     * drawRepeatedGlyph.
     */
    public float staffTop;
    /**
     * Lower end of the staff span, baseline + staffTop.
     */
    public float chartTop;
    /**
     * Middle of the staff span; fitLine and fitSpreadLine compare distances to it to choose a
     * side.
     */
    public float bottomOffset;
    public int needSpacing;
    /**
     * Bulge that tie curves pass to drawCurve; their stroke width comes from scaleFactorForSize
     * instead.
     */
    public float strokeWidth;
    public FingeringSolver graph;
    /**
     * One ListHolder of chord-name x positions for each layout column, read by drawItemLabels;
     * drawStaff draws them only when this is set.
     */
    public List chordNames;

    /**
     * Draws ties placed by staff line (scaleValue of DrumMap.lineOf): above the upper voice and
     * below the lower one, from the previous note to each chord marked slurred. It also draws a
     * tie running off the staff's end when the layout says one continues.
     */
    public final void drawTickMarks(Canvas canvas) {
        float scale = NotationFontMetrics.scaleFactorForSize(textStyle.height);
        for (int i = 0; i < upperNotes.size(); i++) {
            Chord chord = (Chord) upperNotes.get(i);
            // A tie is skipped when the previous note in the voice list is a rest; on the first
            // note it starts 13 to the left.
            if (chord.slurred && (i <= 0 || !((Chord) upperNotes.get(i - 1)).isRest())) {
                // The previous note comes from the score, so it may lie on an earlier staff.
                Chord prevNote = axis.previousNote(chord);
                // All curves end 3 units left of the chord's x. upperNotes, beamGroups2 and
                // instruments are read with the same index, so they must stay parallel. The same
                // holds for lowerNotes, lowerXPositions and bottomModes.
                float beamX = (Float) beamGroups2.get(i) - 3.0F;
                // The start x is past the previous head: +6 when its dotCount is 1 and +11
                // otherwise. Example: a previous note at 40 with dotCount 1 and this chord at 80
                // give a tie from 46 to 77.
                float startX = i > 0
                        ? (Float) beamGroups2.get(i - 1) + (float) (prevNote.dotCount == 1 ? 6 : 11)
                        : beamX - 13.0F;
                // Matching pitches draw one tie per note, a line gap above its staff line;
                // otherwise one tie joins the two chords' extreme lines.
                if (Localization.hasSameChordPitches(chord, prevNote)) {
                    for (int j = 0; j < chord.notes.size(); j++) {
                        float sameY = (float) scaleValue(DrumMap.lineOf(
                                ((Note) chord.notes.get(j)).pitch)) - lineGap;
                        drawCurve(canvas, startX, sameY, beamX, sameY, true, Color.BLACK, strokeWidth, scale);
                    }
                } else {
                    // Uses the chord's highest line when hasBeamGroup holds or DrumMap.isBeamable
                    // is false, and its lowest line otherwise.
                    boolean withinPitchRange = hasBeamGroup(chord) || !DrumMap.isBeamable(chord);
                    float beamY = getStemEnd(chord, withinPitchRange);
                    float startY = i > 0
                            ? getStemEnd((Chord) upperNotes.get(i - 1), withinPitchRange)
                            : beamY;
                    drawCurve(canvas, startX, startY - lineGap, beamX, beamY - lineGap, true, Color.BLACK, strokeWidth, scale);
                }
            }
        }
        // With startsTied, the last upper note ties into the next staff, so the curve runs to
        // contentWidth - 2; nextNote decides between one tie per note and a single tie.
        if (layout.startsTied) {
            Chord chord = (Chord) ListUtils.fromEnd(upperNotes, 1);
            float startX = (Float) ListUtils.fromEnd(beamGroups2, 1) + (float) (chord.dotCount == 1 ? 6 : 11);
            float endX = contentWidth - 2.0F;
            Chord nextNote = axis.nextNote(chord);
            if (nextNote != null && Localization.hasSameChordPitches(nextNote, chord)) {
                for (int j = 0; j < chord.notes.size(); j++) {
                    float sameY = (float) scaleValue(DrumMap.lineOf(
                            ((Note) chord.notes.get(j)).pitch)) - lineGap;
                    drawCurve(canvas, startX, sameY, endX, sameY, true, Color.BLACK, strokeWidth, scale);
                }
            } else {
                float edgeY = getStemEnd(chord, hasBeamGroup(chord) || !DrumMap.isBeamable(chord)) - lineGap;
                drawCurve(canvas, startX, edgeY, endX, edgeY, true, Color.BLACK, strokeWidth, scale);
            }
        }
        for (int i = 0; i < lowerNotes.size(); i++) {
            Chord chord = (Chord) lowerNotes.get(i);
            if (chord.slurred && (i <= 0 || !((Chord) lowerNotes.get(i - 1)).isRest())) {
                Chord prevNote = axis.previousNote(chord);
                float beamX = (Float) lowerXPositions.get(i) - 3.0F;
                float startX = i > 0
                        ? (Float) lowerXPositions.get(i - 1) + (float) (prevNote.dotCount == 1 ? 6 : 11)
                        : beamX - 13.0F;
                if (Localization.hasSameChordPitches(chord, prevNote)) {
                    for (int j = 0; j < chord.notes.size(); j++) {
                        float sameY = (float) scaleValue(DrumMap.lineOf(
                                ((Note) chord.notes.get(j)).pitch)) + lineGap;
                        drawCurve(canvas, startX, sameY, beamX, sameY, false, Color.BLACK, strokeWidth, scale);
                    }
                } else {
                    float endY = getStemEnd(chord, false);
                    float startY = i > 0
                            ? getStemEnd((Chord) lowerNotes.get(i - 1), false)
                            : endY;
                    drawCurve(canvas, startX, startY + lineGap, beamX, endY + lineGap, false, Color.BLACK, strokeWidth, scale);
                }
            }
        }
        // The lower voice uses endsTied, and its curves go below.
        if (layout.endsTied) {
            Chord chord = (Chord) ListUtils.fromEnd(lowerNotes, 1);
            float startX = (Float) ListUtils.fromEnd(lowerXPositions, 1) + (float) (chord.dotCount == 1 ? 6 : 11);
            float endX = contentWidth - 2.0F;
            Chord nextNote = axis.nextNote(chord);
            if (nextNote != null && Localization.hasSameChordPitches(nextNote, chord)) {
                for (int j = 0; j < chord.notes.size(); j++) {
                    float sameY = (float) scaleValue(DrumMap.lineOf(
                            ((Note) chord.notes.get(j)).pitch)) + lineGap;
                    drawCurve(canvas, startX, sameY, endX, sameY, false, Color.BLACK, strokeWidth, scale);
                }
            } else {
                float beamY = getStemEnd(chord, false) + lineGap;
                drawCurve(canvas, startX, beamY, endX, beamY, false, Color.BLACK, strokeWidth, scale);
            }
        }
    }

    /**
     * Clef-aware version of the ties, using getScaledY and getNoteY, plus a short slur from each
     * chord's first grace note to its nearer main note. Upper-voice ties choose their side per
     * note or per chord; lower-voice ties stay below unless a beam group's stems are not up.
     */
    public final void drawMarkers(Canvas canvas) {
        float scale = NotationFontMetrics.scaleFactorForSize(textStyle.height);
        float dotScale = scale * 0.6F;
        for (int i = 0; i < upperNotes.size(); i++) {
            Chord chord = (Chord) upperNotes.get(i);
            Mood instrument = (Mood) instruments.get(i);
            // forcedAbove keeps ties above whenever hasBeamGroup is true.
            boolean forcedAbove = hasBeamGroup(chord);
            if (chord.slurred) {
                Chord prevNote = axis.previousNote(chord);
                float beamX = (Float) beamGroups2.get(i) - 3.0F;
                float startX = i > 0
                        ? (Float) beamGroups2.get(i - 1) + (float) (prevNote.dotCount == 1 ? 6 : 11)
                        : beamX - 13.0F;
                if (Localization.hasSameChordPitches(chord, prevNote)) {
                    for (int j = 0; j < chord.notes.size(); j++) {
                        int pitch = ((Note) chord.notes.get(j)).pitch;
                        // A single note ties below when its pitch fits the clef's range, unless
                        // forcedAbove is set.
                        boolean above = forcedAbove || !Chord.fitsWithinRange(pitch, pitch, instrument);
                        float sameY = (float) getScaledY(pitch, above, instrument) + (above ? -lineGap : lineGap);
                        drawCurve(canvas, startX, sameY, beamX, sameY, above, Color.BLACK, strokeWidth, scale);
                    }
                } else {
                    // With different pitches, ties go opposite a beam group's stems; unbeamed
                    // chords tie below only when the pitch span of both chords fits the range. The
                    // continue for a rest also skips this chord's grace-note curve.
                    boolean above = true;
                    int minPitch = chord.getMinPitch();
                    int maxPitch = chord.getMaxPitch();
                    float startY;
                    float endY;
                    if (i > 0) {
                        Chord prev = (Chord) upperNotes.get(i - 1);
                        if (prev.isRest()) {
                            // no slur and no grace-note slur after a rest
                            continue;
                        }
                        BeamGroup2 group = findGroupByNote(chord);
                        if (group != null) {
                            above = !group.up;
                        } else {
                            int minPitch2 = prev.getMinPitch();
                            int maxPitch2 = prev.getMaxPitch();
                            if (!forcedAbove && Chord.fitsWithinRange(Math.min(minPitch, minPitch2), Math.max(maxPitch, maxPitch2), instrument)) {
                                above = false;
                            }
                        }
                        endY = (float) getNoteY(chord, above, instrument);
                        startY = (float) getNoteY(prev, above, instrument);
                    } else {
                        if (!forcedAbove && Chord.fitsWithinRange(minPitch, maxPitch, instrument)) {
                            above = false;
                        }
                        endY = (float) getNoteY(chord, above, instrument);
                        startY = endY;
                    }
                    // The tie ends sit 1.5 line gaps beyond the heads. Example: lineGap 4 and a
                    // head at 30 give 24 above or 36 below.
                    float beamY = (float) ((double) endY + (above ? -lineGap : lineGap) * 1.5);
                    float startYAdj = (float) ((double) startY + (above ? -lineGap : lineGap) * 1.5);
                    drawCurve(canvas, startX, startYAdj, beamX, beamY, above, Color.BLACK, strokeWidth, scale);
                }
            }
            List graceNotes = chord.graceNotes;
            if (graceNotes != null && graceNotes.size() > 0) {
                float beamX = (Float) beamGroups2.get(i);
                // Only the first note of the first grace chord is used.
                Chord graceChord = (Chord) chord.graceNotes.get(0);
                Note graceNote = (Note) graceChord.notes.get(0);
                int maxPitch = chord.getMaxPitch();
                int minPitch = chord.getMinPitch();
                Note mainNote;
                // The grace note slurs to the chord's lowest note when it is at or below the
                // midpoint, and to the highest otherwise. Example: a chord spanning 60..72 has
                // midpoint 66, so a grace note at 64 goes to 60 and one at 68 goes to 72.
                if (graceNote.pitch <= minPitch + (maxPitch - minPitch) / 2) {
                    mainNote = chord.findNote(minPitch);
                } else {
                    mainNote = chord.findNote(maxPitch);
                }
                // The grace start x is read from glyphMap, plus 2.
                float glyphX = (Float) glyphMap.get(graceChord) + 2.0F;
                // The curve goes below, one line gap from the heads, when both pitches fit the
                // range, and above otherwise; it is drawn at 0.6 of the normal stroke.
                boolean withinPitchRange = Chord.fitsWithinRange(
                        Math.min(mainNote.pitch, graceNote.pitch),
                        Math.max(mainNote.pitch, graceNote.pitch),
                        instrument);
                float mainY = (float) getScaledY(mainNote.pitch, !withinPitchRange, instrument);
                float graceY = (float) getNoteY(graceChord, !withinPitchRange, instrument);
                graceY += withinPitchRange ? lineGap : -lineGap;
                drawCurve(canvas, glyphX, graceY, beamX, mainY + (withinPitchRange ? lineGap : -lineGap), !withinPitchRange, Color.BLACK, strokeWidth * 0.6F, dotScale);
            }
        }
        // A tie into the next staff, on the side the chord's own clef fit gives.
        if (layout.startsTied) {
            Chord chord = (Chord) ListUtils.fromEnd(upperNotes, 1);
            Mood instrument = (Mood) ListUtils.fromEnd(instruments, 1);
            boolean forcedAbove = hasBeamGroup(chord);
            float startX = (Float) ListUtils.fromEnd(beamGroups2, 1) + (float) (chord.dotCount == 1 ? 6 : 11);
            float endX = contentWidth - 2.0F;
            Chord nextNote = axis.nextNote(chord);
            if (nextNote != null && Localization.hasSameChordPitches(nextNote, chord)) {
                for (int j = 0; j < chord.notes.size(); j++) {
                    int pitch = ((Note) chord.notes.get(j)).pitch;
                    boolean above = forcedAbove || !Chord.fitsWithinRange(pitch, pitch, instrument);
                    float sameY = (float) getScaledY(pitch, above, instrument) + (above ? -lineGap : lineGap);
                    drawCurve(canvas, startX, sameY, endX, sameY, above, Color.BLACK, strokeWidth, scale);
                }
            } else {
                // A single tie goes above when forced, or when the chord does not fit the clef.
                boolean above = forcedAbove || !chord.fitsClef(instrument);
                float labelY = (float) getNoteY(chord, above, instrument) + (above ? -lineGap : lineGap);
                drawCurve(canvas, startX, labelY, endX, labelY, above, Color.BLACK, strokeWidth, scale);
            }
        }
        // In the lower voice, same-pitch ties and ties from before the first note always go below.
        for (int i = 0; i < lowerNotes.size(); i++) {
            Chord chord = (Chord) lowerNotes.get(i);
            Mood instrument = (Mood) bottomModes.get(i);
            if (chord.slurred) {
                Chord prevNote = axis.previousNote(chord);
                float beamX = (Float) lowerXPositions.get(i) - 3.0F;
                float startX = i > 0
                        ? (Float) lowerXPositions.get(i - 1) + (float) (prevNote.dotCount == 1 ? 6 : 11)
                        : beamX - 13.0F;
                if (Localization.hasSameChordPitches(chord, prevNote)) {
                    for (int j = 0; j < chord.notes.size(); j++) {
                        int pitch = ((Note) chord.notes.get(j)).pitch;
                        float sameY = (float) getScaledY(pitch, false, instrument) + lineGap;
                        drawCurve(canvas, startX, sameY, beamX, sameY, false, Color.BLACK, strokeWidth, scale);
                    }
                } else {
                    // results unused
                    chord.getMinPitch();
                    chord.getMaxPitch();
                    boolean above;
                    float startY;
                    float endY;
                    if (i > 0) {
                        Chord prev = (Chord) lowerNotes.get(i - 1);
                        if (prev.isRest()) {
                            continue;
                        }
                        // A beam group whose stems are not up turns the tie above.
                        BeamGroup2 group = findGroupByNote(chord);
                        if (group != null) {
                            above = !group.up;
                        } else {
                            // results unused
                            prev.getMinPitch();
                            prev.getMaxPitch();
                            above = false;
                        }
                        endY = (float) getNoteY(chord, above, instrument);
                        startY = (float) getNoteY(prev, above, instrument);
                    } else {
                        endY = (float) getNoteY(chord, false, instrument);
                        startY = endY;
                        above = false;
                    }
                    float beamY = endY + (above ? -lineGap : lineGap) * 1.5F;
                    float startYAdj = startY + (above ? -lineGap : lineGap) * 1.5F;
                    drawCurve(canvas, startX, startYAdj, beamX, beamY, above, Color.BLACK, strokeWidth, scale);
                }
            }
            List graceNotes = chord.graceNotes;
            // Lower-voice grace slurs always go below.
            if (graceNotes != null && graceNotes.size() > 0) {
                float beamX = (Float) lowerXPositions.get(i);
                Chord graceChord = (Chord) chord.graceNotes.get(0);
                Note graceNote = (Note) graceChord.notes.get(0);
                int maxPitch = chord.getMaxPitch();
                int minPitch = chord.getMinPitch();
                Note mainNote = graceNote.pitch <= minPitch + (maxPitch - minPitch) / 2
                        ? chord.findNote(minPitch)
                        : chord.findNote(maxPitch);
                float glyphX = (Float) glyphMap.get(graceChord) + 2.0F;
                float startY = (float) getScaledY(mainNote.pitch, false, instrument);
                float graceY = (float) getNoteY(graceChord, false, instrument);
                drawCurve(canvas, glyphX, graceY + lineGap, beamX, startY + lineGap, false, Color.BLACK, strokeWidth * 0.6F, dotScale);
            }
        }
        if (layout.endsTied) {
            Chord chord = (Chord) ListUtils.fromEnd(lowerNotes, 1);
            Mood instrument = (Mood) ListUtils.fromEnd(bottomModes, 1);
            float startX = (Float) ListUtils.fromEnd(lowerXPositions, 1) + (float) (chord.dotCount == 1 ? 6 : 11);
            float endX = contentWidth - 2.0F;
            Chord nextNote = axis.nextNote(chord);
            if (nextNote != null && Localization.hasSameChordPitches(nextNote, chord)) {
                for (int j = 0; j < chord.notes.size(); j++) {
                    float sameY = (float) getScaledY(((Note) chord.notes.get(j)).pitch, false, instrument) + lineGap;
                    drawCurve(canvas, startX, sameY, endX, sameY, false, Color.BLACK, strokeWidth, scale);
                }
            } else {
                float beamY = (float) getNoteY(chord, false, instrument) + lineGap;
                drawCurve(canvas, startX, beamY, endX, beamY, false, Color.BLACK, strokeWidth, scale);
            }
        }
    }

    public final void drawDayLabels(Canvas canvas) {
        ScoreRect barline = textStyle;
        Rect rect = bounds;
        if (upperNotes.isEmpty() || hasCapo()) {
            return;
        }
        float titleY = barline.baseline + rect.top - 10.0F;
        float fontSize = barline.height;
        // floorY is the bounds' left edge and is added to every x below.
        float floorY = rect.left;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(boldTypeface2);
        paint.setTextSize(NotationFontMetrics.barlineWidthForSize(fontSize));
        paint.setColor(Color.BLACK);
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(1.0F);
        linePaint.setColor(Color.BLACK);
        // Width reserved beside a harp pedal diagram, 1.1 + 12.6 = 13.7 line gaps; for example,
        // 54.8 for a line gap of 4.
        float columnWidth = lineGap * 1.1F + 12.599999F * lineGap;
        Paint clefPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clefPaint.setTypeface(fingeringTypeface);
        clefPaint.setTextSize(NotationFontMetrics.descentForSize(barline.height));

        for (int i = 0; i < upperNotes.size(); i++) {
            Chord chord = (Chord) upperNotes.get(i);
            // The diagram moves right by half the width of the dynamics text plus 4 when the chord
            // has dynamics.
            if (chord.harpPedals > 0) {
                float clefX = floorY + (Float) beamGroups2.get(i) - 2.0F;
                if (chord.getDynamicsText().length() > 0) {
                    clefX += clefPaint.measureText(chord.getDynamicsText()) / 2.0F + 4.0F;
                }
                // The diagram sits 1.4 line gaps above the label line.
                android.support.v4.media.session.NotationDrawing.drawHarpPedals(clefX, titleY - 1.4F * lineGap, lineGap, chord.harpPedals, Color.BLACK, canvas);
            }
        }

        // Span type 1 is labelled "l.v.", or "let ring" for the guitar family; type 2 is labelled
        // "P.M.".
        int[] spanTypes = new int[]{1, 2};
        for (int typeIndex = 0; typeIndex < spanTypes.length; typeIndex++) {
            int spanType = spanTypes[typeIndex];
            String label = spanType == 1
                    ? (song == null || !InstrumentTables.isGuitarFamily(song.instrument) ? "l.v." : "let ring")
                    : "P.M.";
            int i = 0;
            while (i < upperNotes.size()) {
                if (!((Chord) upperNotes.get(i)).hasSpanMark(spanType)) {
                    i++;
                    continue;
                }
                // Finds the longest run of consecutive chords that carry this span mark.
                int start = i;
                int end = i;
                while (end + 1 < upperNotes.size() && ((Chord) upperNotes.get(end + 1)).hasSpanMark(spanType)) {
                    end++;
                }
                // A run that reaches the last chord stays open when the next bar's first chord
                // continues it, as hasTiedNext reports.
                boolean openEnd = end == upperNotes.size() - 1 && hasTiedNext(spanType);
                float labelX = floorY + (Float) beamGroups2.get(start);
                // A run that starts on a chord with a harp diagram places its label past the
                // diagram.
                if (((Chord) upperNotes.get(start)).harpPedals > 0) {
                    labelX += columnWidth + 4.0F;
                }
                canvas.drawText(label, labelX, titleY, paint);
                // ascent is negative, so the line sits above the baseline by 35% of the ascent.
                float underlineY = titleY - -paint.ascent() * 0.35F;
                float underlineX1 = labelX + paint.measureText(label) + 3.0F;
                float endOffset;
                if (openEnd) {
                    endOffset = contentWidth;
                } else {
                    Chord last = (Chord) upperNotes.get(end);
                    // A closed run ends 10 past the last head: x + 10 for whole notes or x + 7
                    // otherwise, plus 3 when dotCount is not 1. Example: a quarter at 200 with
                    // dotCount 1 ends at 217.
                    float noteEnd = (Float) beamGroups2.get(end) + (last.noteValue == NoteType.WHOLE ? 10.0F : 7.0F);
                    if (last.dotCount != 1) {
                        noteEnd += 3.0F;
                    }
                    endOffset = noteEnd + 10.0F;
                }
                // The line never starts left of the label's end.
                float underlineX2 = Math.max(underlineX1, floorY + endOffset);
                // hookDrop is 0 for an open run and 3 otherwise.
                float hookDrop = openEnd ? 0.0F : 3.0F;
                android.support.v4.media.session.NotationDrawing.drawLetRingLine(canvas, underlineX1, underlineX2, underlineY, 1.0F, hookDrop, linePaint);
                // Scanning resumes after the run, so runs never overlap.
                i = end + 1;
            }
        }
    }

    /**
     * Draws text at (x, y) relative to bounds, with y as the text baseline; each call makes a new
     * Paint.
     */
    public final void drawText(Canvas canvas, String text, float x, float y, int color, Typeface typeface, float size) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        Rect rect = bounds;
        canvas.drawText(text, rect.left + x, rect.top + y, paint);
    }

    public final void drawBaselineText(Canvas canvas, String label, float x, int color) {
        // Draws text on the chartTop line in the bold font at textSize.
        drawText(canvas, label, x, chartTop, color, boldFont, textSize);
    }

    public final void drawFooterText(Canvas canvas, String label, float x) {
        // Sized by gapForSize and drawn 9 below the bounds top.
        float size = NotationFontMetrics.gapForSize(textStyle.height);
        drawText(canvas, label, x, 9.0F, Color.BLACK, labelTypeface, size);
    }
    public float extraSpacing;
    public float bottomMargin;
    /**
     * Set by staffView to half the gap between the score format's baseline and this staff's;
     * drawStaff lifts the view by it and drawItemLabels subtracts it, so staffView must run before
     * either of them uses it.
     */
    private float lift;
    public boolean drawSelection;
    public int gravity;

    /**
     * Order matters here: staffView sets lift before the translate below reads it, and the measure
     * positions must come from that same view.
     */
    public final void drawStaff(Canvas canvas) {
        // Each staff is drawn by the editor's own staff view, laid out as ScoreLayout lays out a
        // staff line, and fitted into this staff's rect on the page. The print layout measures in
        // page units (SystemLayout in tab mode), the view in density pixels, so the view is laid
        // out and drawn at density 1.
        float density = AppSettings.density;
        // AppSettings.density is global state; the finally block restores it even if layout or
        // drawing throws.
        AppSettings.density = 1.0f;
        try {
            UIMusicStaff view = staffView();
            // Scales the view down to fit the bounds width but never up; Math.max keeps a
            // zero-width view from dividing by zero. Example: bounds 500 wide and staffRight 625
            // give 0.8.
            float scale = Math.min(bounds.width() / Math.max(view.staffRight, 1.0f), 1.0f);
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(scale, scale);
            // The lift is applied after scaling, so it is in view units.
            canvas.translate(0.0f, -lift);
            view.onDraw(canvas);
            // Chord texts are drawn in the same scaled, lifted coordinates as the view.
            drawChordTexts(canvas, view);
            // The labels below are drawn after restore, so their x values are scaled by hand.
            canvas.restore();
            // Each section's name in the row ScorePdfWriter leaves over the line (chordGap), at its measure.
            List<Float> measureX = view.getMeasureStartRenderPositions();
            // Only measures with a tuplet and a non-empty marker get a label, and the loop stops
            // at the shorter of the columns and the measure positions.
            for (int i = 0; showAnnotations && chordGap > 0.0f && layout != null && i < layout.columns.size() && i < measureX.size(); i++) {
                Measure measure = ((LayoutOptions) layout.columns.get(i)).measure;
                if (measure != null && measure.hasTuplet() && measure.marker != null && measure.marker.length() > 0) {
                    // The label x is 5 left of the measure start, at least 3, then scaled.
                    // Example: a measure at 40 with scale 0.8 gives 28.
                    drawLabelBelow(canvas, measure.marker, Math.max(3.0f, measureX.get(i) - 5.0f) * scale);
                }
            }
            if (chordNames != null && layout != null) {
                drawItemLabels(canvas, view, scale);
            }
        } finally {
            AppSettings.density = density;
        }
    }

    /**
     * How far up the jump signs, and the jump texts and markings raised above the chord names,
     * reach in the staff view drawStaff draws (UIMusicStaff.raisedTextsTop); the staff's top where
     * none is. ScorePdfWriter.rise gives the rows room for them.
     */
    public final float raisedTextsTop() {
        // Builds a fresh view at density 1 for the query and restores the density afterwards, also
        // when the query fails.
        float density = AppSettings.density;
        AppSettings.density = 1.0f;
        try {
            return staffView().raisedTextsTop();
        } finally {
            AppSettings.density = density;
        }
    }

    /** The editor's staff view for this staff, laid out at density 1 as drawStaff draws it, the chord names' top (namesTop) set. */
    private UIMusicStaff staffView() {
        // Each call builds and lays out a new view.
        UIMusicStaff view = new UIMusicStaff(AppSettings.appContext);
        view.initResources();
        view.printMode = true;
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(bounds.width(), bounds.height(), 0, 0));
        // The staff counts as the first line when its first column holds the song's bar 0; that
        // also decides whether a pickup time signature is shown.
        boolean firstLine = layout != null && !layout.columns.isEmpty()
                && ((LayoutOptions) layout.columns.get(0)).measure != null
                && song.bars.indexOf(((LayoutOptions) layout.columns.get(0)).measure) == 0;
        view.setFirstStaff(firstLine);
        view.setShowTimeSignatureForEmptyFirstStaff(firstLine && axis.pickupTimeSignature != null);
        view.setTrack(song);
        view.printSong = axis;
        view.measureLayout = chordData;
        view.setInstrument(instrument);
        view.setStaffClef(clef);
        view.setTimeSignature(axis.timeSignature);
        view.setTone(song.keySignature);
        view.setMeasureLineNumber(measureNumber);
        // The view draws its endings at fixed heights from its top, above the staff where the editor
        // sets it: the view is laid out on the song's own format, as in the editor, and lifted onto the
        // page's staff, which stands higher in its rect; its tab stays where the page's format puts it.
        lift = (axis.format.baseline - textStyle.baseline) / 2.0f;
        // Example: a format baseline of 60 and a page baseline of 50 give a lift of 5, and the
        // view's padding becomes -5.
        view.padding = -lift;
        view.setSongFormat(axis.format);
        view.setMusicStaffRenderInfo(layout);
        view.setDrawSectionNames(showAnnotations);
        view.setDrawAboveStaffConnector(drawLeftBar);
        view.setDrawBelowStaffConnector(drawRightBar);
        // The jump texts and markings without room beside the chord names stand above them.
        Paint names = new Paint();
        names.setTypeface(metrics.getChordTypeface());
        names.setTextSize(textStyle.top);
        // The chord names of both voices are scanned.
        List<Chord> chords = new ArrayList<>(view.noteStops);
        chords.addAll(view.noteStops2);
        for (Chord chord : chords) {
            // namesTop only moves up: ascent is negative, so each name's top is its nameY baseline
            // plus that ascent.
            if (chord.extras != null) view.namesTop = Math.min(view.namesTop, nameY(view, chord) + names.getFontMetrics().ascent);
        }
        return view;
    }

    /** How far apart verse rows of the given lyric size stand: 10 at the smallest, 9 (6.75 on the page), growing with the size as in the editor. */
    static float verseStep(float lyricSize) {
        // Example: size 6.75 gives 10, size 13.5 gives 20, and size 5 still gives 10.
        return 10.0f * Math.max(1.0f, lyricSize / 6.75f);
    }

    /**
     * What the editor shows beside a staff, for each upper-voice chord of the printed one: its
     * chord name above the staff, its dynamics below the staff and above the lyrics where there is
     * room, and at the bottom of the staff's height its lyrics, a row of verseStep each, centred on the chord.
     */
    private void drawChordTexts(Canvas canvas, UIMusicStaff view) {
        Typeface chordTypeface = metrics.getChordTypeface();
        // The lyrics take the page's lyric size and face, the ones the print layout (SystemLayout)
        // makes room for, so neighbouring syllables keep a space between them.
        float lyricSize = textStyle.left;
        float dynamicsSize = NotationFontMetrics.ascentForSize(textStyle.height);
        // Starting lyric baseline: the page baseline plus lift, less 5; the loop below only pushes
        // it lower.
        float lyricY = textStyle.baseline + lift - 5.0f;
        // The lyric rows start below the staff's bottom line and the heads, stems, beams and staccato dots
        // that hang under the staff down to them, the second voice's in their measures too.
        for (Chord chord : view.noteStops) {
            if (chord.lyrics.size() > 0) {
                // Each chord with lyrics pushes the row down so that the first lyric's top lands 2
                // below the lower of the staff's bottom and the chord's ink; subtracting the text
                // bounds' top turns that top position into a baseline.
                lyricY = Math.max(lyricY, Math.max(view.getStaffYBottom(), view.inkBottom(chord)) + 2.0f - AppUtils.measureTextBounds((String) chord.lyrics.get(0), fretTypeface, lyricSize).top);
                // Second-voice chords in the same bar push the row down in the same way.
                for (Chord under : view.noteStops2) if (under.bar == chord.bar) lyricY = Math.max(lyricY, view.inkBottom(under) + 2.0f - AppUtils.measureTextBounds((String) chord.lyrics.get(0), fretTypeface, lyricSize).top);
            }
        }
        for (int i = 0; i < view.noteStops.size(); i++) {
            Chord chord = view.noteStops.get(i);
            float x = view.noteStopRenderPositions.get(i);
            if (chord.extras != null) {
                String name = chord.extras.toString();
                float width = AppUtils.measureTextWidth(name, chordTypeface, textStyle.top);
                // Names are centred on the note stop, then shifted 3 to the right.
                UIMusicStaff.drawText(canvas, name, x - width / 2.0f + 3.0f, nameY(view, chord), Color.BLACK, chordTypeface, textStyle.top);
            }
            String dynamics = chord.getDynamicsText();
            if (dynamics.length() > 0) {
                float width = AppUtils.measureTextWidth(dynamics, fingeringTypeface, dynamicsSize);
                // Below the staff, as in the editor, where the lyrics leave no room above them;
                // where it would then meet the chord's lyrics, below its last lyric row.
                float belowStaff = Math.max(view.getStaffYBottom(), view.inkBottom(chord)) + 2.0f - AppUtils.measureTextBounds(dynamics, fingeringTypeface, dynamicsSize).top;
                // Example: lyricY 60 and belowStaff 45 give max(50, 45) = 50. belowStaff 55 with
                // two lyric rows of size 6.75 gives 60 + 2 * 10 = 80, below the lyrics. A chord
                // without lyrics always takes the max rule.
                float dynamicsY = belowStaff > lyricY - 10.0f && chord.lyrics.size() > 0 ? lyricY + chord.lyrics.size() * verseStep(lyricSize) : Math.max(lyricY - 10.0f, belowStaff);
                UIMusicStaff.drawText(canvas, dynamics, x - width / 2.0f, dynamicsY, Color.BLACK, fingeringTypeface, dynamicsSize);
            }
            for (int row = 0; row < chord.lyrics.size(); row++) {
                String lyric = (String) chord.lyrics.get(row);
                // Empty or null rows keep their slot, so later verses stay on their own rows.
                if (lyric == null || lyric.length() == 0) {
                    continue;
                }
                float width = AppUtils.measureTextWidth(lyric, labelTypeface, lyricSize);
                UIMusicStaff.drawText(canvas, lyric, x - width / 2.0f, lyricY + row * verseStep(lyricSize), Color.BLACK, labelTypeface, lyricSize);
            }
        }
        // The second voice's chord names, as the first's, over the first voice's notes beside them.
        for (int i = 0; i < view.noteStops2.size(); i++) {
            Chord chord = view.noteStops2.get(i);
            if (chord.extras != null) {
                String name = chord.extras.toString();
                float width = AppUtils.measureTextWidth(name, chordTypeface, textStyle.top);
                UIMusicStaff.drawText(canvas, name, view.noteStopRenderPositions2.get(i) - width / 2.0f + 3.0f, nameY(view, chord), Color.BLACK, chordTypeface, textStyle.top);
            }
        }
    }

    /** The baseline of the chord's name over the staff view: over its notes, and its octave sign (the first voice's). */
    private static float nameY(UIMusicStaff view, Chord chord) {
        // A smaller y is higher, so the name goes 12 above the staff top, or 2 above the smaller
        // of the octave sign's top and the value getNoteStopLeftX returns, whichever is higher.
        return Math.min(view.getStaffYTop() - 12.0f, Math.min(view.octaveSignTop(chord), view.getNoteStopLeftX(chord)) - 2.0f);
    }

    /**
     * Start repeat at x: thick line at x+1, thin line at x+2.8, dots at x+4.6. This mirrors the
     * end repeat.
     */
    public final void drawRepeatBarline(
            Canvas canvas,
            float x,
            float top,
            float bottom,
            float spacing,
            Paint paint
    ) {
        // drawBarline adds the bounds offset itself, so x stays staff-local here.
        drawBarline(canvas, x + 1.0f, top, bottom, paint);
        // The thin line uses the caller's paint width.
        canvas.drawLine(
                bounds.left + x + 2.8f,
                bounds.top + top,
                bounds.left + x + 2.8f,
                bounds.top + bottom,
                paint
        );
        drawRepeatDots(canvas, x + 4.6f, top, bottom, spacing, paint);
    }

    /**
     * Draws two dots of radius 0.8, 0.75 of spacing above and below the middle. Example: top 0,
     * bottom 20 and spacing 4 give dots at 7 and 13.
     */
    public final void drawRepeatDots(
            Canvas canvas,
            float x,
            float top,
            float bottom,
            float spacing,
            Paint paint
    ) {
        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The fill paint copies only the caller's colour.
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(paint.getColor());
        float middleY = (top + bottom) / 2.0f;
        float dotOffset = spacing * 0.75f;
        canvas.drawCircle(
                bounds.left + x,
                bounds.top + middleY - dotOffset,
                0.8f,
                dotPaint
        );
        canvas.drawCircle(
                bounds.left + x,
                bounds.top + middleY + dotOffset,
                0.8f,
                dotPaint
        );
    }

    public final void drawBarline(Canvas canvas, float x, float top, float bottom, Paint paint) {
        float strokeWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(1.6f);
        canvas.drawLine(
                bounds.left + x,
                bounds.top + top,
                bounds.left + x,
                bounds.top + bottom,
                paint
        );
        paint.setStrokeWidth(strokeWidth);
    }

    /**
     * For each beam rule of each column, draws a bracket from the NoteLayout that findLayout finds
     * for that rule: a hook, a line to the gap, the rule's number in the gap from fingeringLabel,
     * a line on from the gap and a closing hook.
     */
    public final void drawVoiceLines(Canvas canvas) {
        ScoreRect scoreRect = this.textStyle;
        Rect rect = this.bounds;
        // Returns before any drawing when there is no layout.
        if (layout == null) return;
        Paint paint = new Paint();
        paint.setStrokeWidth(NotationFontMetrics.scaleFactorForSize(scoreRect.height));
        float flagHeightForSize = NotationFontMetrics.flagHeightForSize(scoreRect.height);
        float baselineForSize = NotationFontMetrics.baselineForSize(scoreRect.height);
        float measureX = 0.0f;
        // measureX is the running x of each measure's start. Rule geometry is relative to that
        // start.
        for (int i = 0; i < layout.columns.size(); i++) {
            LayoutOptions layoutOptions = (LayoutOptions) layout.columns.get(i);
            for (BeamRule beamRule : (List<BeamRule>) layoutOptions.beamRules) {
                NoteLayout noteLayout = findLayout(beamRule);
                float startX = noteLayout.startX;
                float endX = noteLayout.endX;
                float boxStartX = noteLayout.boxStartX;
                float boxEndX = noteLayout.boxEndX;
                float startY = noteLayout.startY;
                float endY = noteLayout.endY;
                float boxStartY = noteLayout.boxStartY;
                float boxEndY = noteLayout.boxEndY;
                // Upper brackets hook down by one line gap.
                canvas.drawLine(rect.left + measureX + startX, rect.top + startY + lineGap, rect.left + measureX + startX, rect.top + startY, paint);
                canvas.drawLine(rect.left + measureX + startX, rect.top + startY, rect.left + measureX + boxStartX, rect.top + boxStartY, paint);
                // The number sits half a flag height past the gap's start, less 1, one line gap
                // below the gap's y.
                drawText(canvas, fingeringLabel(beamRule.number), ((measureX + boxStartX) + (flagHeightForSize / 2.0f)) - 1.0f, boxStartY + lineGap, Color.BLACK, fretTypeface, baselineForSize);
                canvas.drawLine(rect.left + measureX + boxEndX, rect.top + boxEndY, rect.left + measureX + endX, rect.top + endY, paint);
                canvas.drawLine(rect.left + measureX + endX, rect.top + endY, rect.left + measureX + endX, rect.top + endY + lineGap, paint);
            }
            for (BeamRule beamRule : (List<BeamRule>) layoutOptions.beamRules2) {
                NoteLayout noteLayout = findLayout(beamRule);
                float startX = noteLayout.startX;
                float endX = noteLayout.endX;
                float boxStartX = noteLayout.boxStartX;
                float boxEndX = noteLayout.boxEndX;
                float startY = noteLayout.startY;
                float endY = noteLayout.endY;
                float boxStartY = noteLayout.boxStartY;
                float boxEndY = noteLayout.boxEndY;
                // Lower brackets hook up by one line gap.
                canvas.drawLine(rect.left + measureX + startX, (rect.top + startY) - lineGap, rect.left + measureX + startX, rect.top + startY, paint);
                canvas.drawLine(rect.left + measureX + startX, rect.top + startY, rect.left + measureX + boxStartX, rect.top + boxStartY, paint);
                drawText(canvas, fingeringLabel(beamRule.number), ((measureX + boxStartX) + (flagHeightForSize / 2.0f)) - 1.0f, boxStartY + lineGap, Color.BLACK, fretTypeface, baselineForSize);
                canvas.drawLine(rect.left + measureX + boxEndX, rect.top + boxEndY, rect.left + measureX + endX, rect.top + endY, paint);
                canvas.drawLine(rect.left + measureX + endX, rect.top + endY, rect.left + measureX + endX, (rect.top + endY) - lineGap, paint);
            }
            // Every column adds its width, hidden or not, matching the running offset in
            // prepareLayout.
            measureX += layoutOptions.width;
        }
    }

    /**
     * Clef of a chord: layer 1 looks in the upper lists and any other layer in the lower ones; a
     * glyphMap entry wins over both, and G is the result when nothing is found.
     */
    public final Mood getNoteStyle(Chord chord) {
        int indexOf;
        Mood mood = Mood.G;
        if (chord.layer == 1) {
            indexOf = upperNotes.indexOf(chord);
            if (indexOf != -1) {
                mood = (Mood) instruments.get(indexOf);
            }
        } else {
            indexOf = lowerNotes.indexOf(chord);
            if (indexOf != -1) {
                mood = (Mood) bottomModes.get(indexOf);
            }
        }
        if (glyphMap.containsKey(chord)) {
            return (Mood) glyphMap.get(chord);
        }
        return mood;
    }

    /**
     * Searches by identity through the upper groups, then the lower ones; null when the chord is
     * in no group.
     */
    public final BeamGroup2 findGroupByNote(Chord chord) {
        for (Object group : barLines) {
            BeamGroup2 beamGroup = (BeamGroup2) group;
            for (Object entry : beamGroup.notes) {
                if (((NoteEntry) entry).chord == chord) {
                    return beamGroup;
                }
            }
        }
        for (Object group : beamGroups) {
            BeamGroup2 beamGroup2 = (BeamGroup2) group;
            for (Object entry : beamGroup2.notes) {
                if (((NoteEntry) entry).chord == chord) {
                    return beamGroup2;
                }
            }
        }
        return null;
    }

    /**
     * Finds, by identity, the geometry built from a given BeamGroup, searching upper groups first.
     */
    public final BeamGroup2 findGroupByRange(BeamGroup beamGroup) {
        for (Object group : barLines) {
            BeamGroup2 beamGroup2 = (BeamGroup2) group;
            if (beamGroup2.beam == beamGroup) {
                return beamGroup2;
            }
        }
        for (Object group : beamGroups) {
            BeamGroup2 beamGroup3 = (BeamGroup2) group;
            if (beamGroup3.beam == beamGroup) {
                return beamGroup3;
            }
        }
        return null;
    }

    /**
     * Builds beam geometry for the NEUTRAL clef path from DrumMap staff lines. It gathers each
     * note's stem x, head y (tops) and minimum stem end (bottoms), then replaces the stem ends
     * with points on a clamped beam line.
     */
    public final BeamGroup2 createGroup(BeamGroup beamGroup, ArrayList entries, boolean upperVoice) {
        BeamGroup2 group = new BeamGroup2();
        group.beam = beamGroup;
        group.notes = new ArrayList();
        ScoreRect scoreRect = this.textStyle;
        float scaleFactorForSize = NotationFontMetrics.scaleFactorForSize(scoreRect.height);
        float flagHeightForSize = NotationFontMetrics.flagHeightForSize(scoreRect.height);
        boolean up = beamGroup.up;
        ArrayList chords = new ArrayList();
        ArrayList offsets = new ArrayList();
        ArrayList tops = new ArrayList();
        ArrayList bottoms = new ArrayList();
        // The indices start..end address entries, which hold only the chord-bearing entries of one
        // column.
        for (int i = beamGroup.start; i <= beamGroup.end; i++) {
            NoteEntry entry = (NoteEntry) entries.get(i);
            group.notes.add(entry);
            Chord chord = entry.chord;
            chords.add(chord);
            int maxLine;
            int minLine;
            if (upperVoice) {
                if (chord.isRest()) {
                    maxLine = 5;
                    minLine = 5;
                } else {
                    maxLine = -1;
                    minLine = -1;
                    for (Object note : chord.notes) {
                        int lineIndex = DrumMap.lineOf(((Note) note).pitch);
                        // -1 marks that no note has been seen yet.
                        maxLine = maxLine == -1 ? lineIndex : Math.max(maxLine, lineIndex);
                        minLine = minLine == -1 ? lineIndex : Math.min(minLine, lineIndex);
                    }
                }
                if (up) {
                    // Up stems stand a flag height to the right less 1.5 scale units; down stems
                    // stand 0.055 of the height to the right.
                    offsets.add(Float.valueOf((entry.x + flagHeightForSize) - (1.5f * scaleFactorForSize)));
                    tops.add(Float.valueOf(DrumMap.lineY(baseline, lineGap, minLine)));
                    // The minimum stem end is six line gaps beyond the extreme head.
                    bottoms.add(Float.valueOf(DrumMap.lineY(baseline, lineGap, maxLine) - (lineGap * 6.0f)));
                } else {
                    offsets.add(Float.valueOf(entry.x + (0.055f * scoreRect.height)));
                    tops.add(Float.valueOf(DrumMap.lineY(baseline, lineGap, maxLine)));
                    bottoms.add(Float.valueOf(DrumMap.lineY(baseline, lineGap, minLine) + (lineGap * 6.0f)));
                }
            } else {
                if (chord.isRest()) {
                    maxLine = 3;
                    minLine = 3;
                } else {
                    maxLine = -1;
                    minLine = -1;
                    for (Object note : chord.notes) {
                        int lineIndex2 = DrumMap.lineOf(((Note) note).pitch);
                        maxLine = maxLine == -1 ? lineIndex2 : Math.max(maxLine, lineIndex2);
                        minLine = minLine == -1 ? lineIndex2 : Math.min(minLine, lineIndex2);
                    }
                }
                // When upperVoice is false the stem is always placed this way, whatever the group's
                // above flag.
                offsets.add(Float.valueOf(entry.x + (scoreRect.height * 0.07f)));
                tops.add(Float.valueOf(DrumMap.lineY(baseline, lineGap, maxLine)));
                bottoms.add(Float.valueOf(DrumMap.lineY(baseline, lineGap, minLine) + (lineGap * 6.0f)));
            }
        }
        // The raw slope comes from the first two stems only.
        float firstOffset = ((Float) offsets.get(0)).floatValue();
        float secondOffset = ((Float) ListUtils.getAt(offsets, 1)).floatValue();
        float firstBottom = ((Float) bottoms.get(0)).floatValue();
        float slope = (((Float) ListUtils.getAt(bottoms, 1)).floatValue() - firstBottom) / (secondOffset - firstOffset);
        // Limit the beam slope; longer groups get a flatter beam.
        float maxSlope = offsets.size() > 3 ? 0.15f : 0.3f;
        // Clamp to [-maxSlope, maxSlope]. Example: 0.6 with three or fewer stems becomes 0.3;
        // with four or more it becomes 0.15.
        if (slope > maxSlope) {
            slope = maxSlope;
        } else if (slope < (-maxSlope)) {
            slope = -maxSlope;
        }
        // Line through the first stem's end at the clamped slope.
        float intercept = firstBottom - (firstOffset * slope);
        // Shift the beam so that no stem ends short of its minimum length.
        for (int i = 1; i < offsets.size(); i++) {
            float offset = ((Float) offsets.get(i)).floatValue();
            float target = ((Float) bottoms.get(i)).floatValue();
            float beamY = (offset * slope) + intercept;
            // A stem is short when the beam falls on the notehead side of its target. The
            // intercept only ever moves in the direction that lengthens stems (down when the beam
            // is above, up otherwise), so stems checked earlier, including the first, stay at
            // least their minimum length.
            if ((up && beamY > target) || (!up && beamY < target)) {
                intercept = target - (offset * slope);
            }
        }
        // The stem ends are replaced by points on the final beam line.
        bottoms.clear();
        for (int i = 0; i < offsets.size(); i++) {
            bottoms.add(Float.valueOf((((Float) offsets.get(i)).floatValue() * slope) + intercept));
        }
        group.xPositions = offsets;
        group.startYs = tops;
        group.endYs = bottoms;
        group.slope = slope;
        group.intercept = intercept;
        // up is copied unchanged from the input group.
        group.up = up;
        return group;
    }
    /**
     * Fingering solver; the view also receives it as measureLayout, and hasCapo and isFullTab
     * require it to be set.
     */
    public FingeringSolver chordData;
    public boolean colored;
    public boolean legacyGuitar;
    /**
     * fitLine and fitSpreadLine read upper-voice x positions from this list.
     */
    public ArrayList upperXPositions;

    /**
     * Y of the staff position for a pitch value under a clef, truncated to int; flag is passed
     * through to advanceForPosition.
     */
    public final int getScaledY(final int val0, final boolean flag, final Mood clef) {
        return (int) metrics.advanceForPosition(val0, clef, this.baseline, this.lineGap, flag);
    }

    // Y of the highest or lowest note of the chord, with the stem direction taken from the voice or the clef.
    public final int getNoteY(final Chord chord, final boolean highest, final Mood clef) {
        final int pitch = highest ? chord.getMaxPitch() : chord.getMinPitch();
        final boolean stemUp;
        // In a measure where hasBeamGroup holds, layer 1 counts as stem up; elsewhere the clef fit
        // decides.
        if (hasBeamGroup(chord)) {
            stemUp = chord.layer == 1;
        } else {
            stemUp = chord.fitsClef(clef);
        }
        return (int) metrics.advanceForPosition(pitch, clef, this.baseline, this.lineGap, stemUp);
    }

    // Y of the highest (or lowest) staff position among the chord's notes.
    public final float getStemEnd(final Chord chord, final boolean highest) {
        int position = -1;
        final ArrayList notes = chord.notes;
        for (int i = 0, n = notes.size(); i < n; i++) {
            final int notePosition = DrumMap.lineOf(((Note) notes.get(i)).pitch);
            // An empty chord leaves -1, which scaleValue maps to 10 line gaps below baseline.
            if (position == -1) {
                position = notePosition;
            } else if (highest) {
                position = Math.max(position, notePosition);
            } else {
                position = Math.min(position, notePosition);
            }
        }
        return scaleValue(position);
    }

    /**
     * Stem-tip y of an upper-layer chord from adjustedY, capped at baseline by taking the smaller
     * value; other chords, and indices beyond the end of adjustedY, give baseline.
     */
    public final float getClampedHeight(final Chord chord) {
        float paramFloat = baseline;
        if (chord.layer == 1) {
            final int index = upperNotes.indexOf(chord);
            if (index < adjustedY.size()) {
                paramFloat = Math.min(((Float) adjustedY.get(index)).floatValue(), baseline);
                return paramFloat;
            }
        }
        return paramFloat;
    }

    // Adds one fingering label per note to the row list of its group.
    public final void addTextItems(final ArrayList groups, final Chord chord, final float val3, final boolean flag, final boolean flag2, final float val5, final float val6, float val7, final float val8, final Paint paint) {
        // Nothing is added for a null chord, a rest, or when no fingering solver is set; notes
        // without a fingering are skipped.
        if (chord != null && !chord.isRest() && chordData != null) {
            if (flag) {
                // flag shrinks the text to 3/4 of its size.
                val7 *= 0.75F;
            }
            for (int count = 0, n = chord.notes.size(); count < n; count++) {
                final Note note = (Note) chord.notes.get(count);
                final RangeState range = chordData.getFingering(note);
                if (range == null) {
                    continue;
                }
                final String text = FingeringSolver.label(chord, range);
                final TextStyle label = new TextStyle();
                label.text = text;
                label.x = val3 + val8;
                // Each fingering row steps down by val6. Example: val5 20, val6 6 and range.min 3
                // give y 32.
                label.y = val5 + (range.min - 1) * val6;
                label.height = val7;
                // The shared paint's text size is changed so the label's width can be measured.
                paint.setTextSize(val7);
                label.width = paint.measureText(text);
                // flag2 colours the label with ACCENT_COLOR.
                label.color = flag2 ? ACCENT_COLOR : Color.BLACK;
                label.font = new ViewLayout();
                label.font.item = chord;
                // range.min also picks the row list, so groups must hold a list at index range.min
                // - 1.
                label.font.index = range.min;
                label.font.count = range.max;
                label.font.y = label.y;
                label.font.scale = label.width;
                label.font.flags = label.color;
                ((List) groups.get(label.font.index - 1)).add(label);
            }
        }
    }

    // Position 50 is passed through unchanged.
    public final int scaleValue(final int i) {
        if (i == 50) {
            return 50;
        } else {
            // Example: lineGap 4.5 and baseline 10 put position 9 at 10 and position 5 at 28, so
            // higher positions lie further up.
            return (int) ((9 - i) * this.lineGap + this.baseline);
        }
    }

    /**
     * Finds, by identity, the bracket layout built for a rule, searching upper layouts first; null
     * when there is none.
     */
    public final NoteLayout findLayout(final BeamRule rule) {
        for (Object item : chordSymbols) {
            final NoteLayout layout = (NoteLayout) item;
            if (layout.rule == rule) {
                return layout;
            }
        }
        for (Object item : bottomMarkers) {
            final NoteLayout layout = (NoteLayout) item;
            if (layout.rule == rule) {
                return layout;
            }
        }
        return null;
    }

    /**
     * Builds the beam for entries barGroup.start..barGroup.end of list. It returns the X of each
     * stem, the Y where each stem leaves its note, and the Y where each stem meets the beam. All
     * three lists run in the same order as group.notes.
     */
    public final BeamGroup2 buildBarGroups(final BeamGroup barGroup, final List list, final boolean forceFlag, final boolean shortNote) {
        final BeamGroup2 group = new BeamGroup2();
        group.beam = barGroup;
        group.notes = new ArrayList<>();
        final float scaleFactor = metrics.scaleFactorForSize(textStyle.height);
        float flagHeight = metrics.flagHeightForSize(textStyle.height);
        // Short groups, such as drawBeam's grace notes, get half-height flags and stems of 3 line
        // gaps instead of 6.
        if (shortNote) {
            flagHeight *= 0.5F;
        }
        final Chord firstChord = ((NoteEntry) list.get(barGroup.start)).chord;
        Mood style = getNoteStyle(firstChord);
        // Short groups with a NEUTRAL clef use drum-kit offsets and are then treated as G.
        final boolean singleNote = shortNote && style == Mood.NEUTRAL;
        if (singleNote) {
            style = Mood.G;
        }
        final int i = shortNote ? 3 : 6;
        int minModifiers = -1;
        int maxModifiers = -1;
        NoteEntry entry = null;
        // The first pass collects the lowest and highest offsets over the pitched notes and leaves
        // rests out.
        for (int index = barGroup.start; index <= barGroup.end; index++) {
			entry = (NoteEntry) list.get(index);
			group.notes.add(entry);
			Chord chord = entry.chord;
			if (!chord.isRest()) {
				minModifiers = minModifiers == -1 ? rightOffset(chord, singleNote)
						: Math.min(minModifiers, rightOffset(chord, singleNote));
				int modifiers = leftOffset(chord, singleNote);
				maxModifiers = maxModifiers == -1 ? modifiers : Math.max(maxModifiers, modifiers);
			}
        }

        boolean aboveFlag;
        if (shortNote) {
            // The middle value is 13 for G, 14 for C and 15 for other clefs; stems go up when the
            // highest note is no farther above it than the lowest note is below. Example: G with
            // offsets 10..14 gives 1 <= 3, so stems go up. A group of only rests keeps both at -1
            // and also goes up.
            final int var22 = style == Mood.G ?
                    13 :
                    style == Mood.C ? 14 : 15;
            if (singleNote || maxModifiers - var22 <= var22 - minModifiers) {
                aboveFlag = true;
            } else {
                aboveFlag = false;
            }
        } else {
            // Full-size groups keep the direction the layout chose.
            aboveFlag = barGroup.up;
        }

        final ArrayList noteX = new ArrayList();
        final ArrayList noteY = new ArrayList();
        final ArrayList stemY = new ArrayList();
        for (int index = barGroup.start; index <= barGroup.end; index++) {
			entry = (NoteEntry) list.get(index);
			final Chord chord = entry.chord;
			final int val11;
			final int val12;
			if (chord.isRest()) {
				// Rests sit at the middle value when forceFlag is true and 2 less otherwise;
				// prepareLayout passes true for the upper voice and false for the lower one.
				final int stemEdge = style == Mood.G ? 13 : (style == Mood.C ? 14 : 15);
				val11 = forceFlag ? stemEdge : stemEdge - 2;
				val12 = val11;
			} else {
				// With stems up, the stem leaves the lowest note and its minimum end is measured
				// from the highest; with stems down it is the reverse.
				val11 = aboveFlag ? rightOffset(chord, singleNote) : leftOffset(chord, singleNote);
				val12 = aboveFlag ? leftOffset(chord, singleNote) : rightOffset(chord, singleNote);
			}
            noteX.add(shortNote ?
                    aboveFlag ? entry.x + flagHeight : entry.x :
                    aboveFlag ? entry.x + flagHeight - 1.5F * scaleFactor : entry.x);
            noteY.add(metrics.advanceForPosition(val11, style, baseline, lineGap, aboveFlag));
            final float lineLength = metrics.advanceForPosition(val12, style, baseline, lineGap, aboveFlag);
            // 64th notes need 2 extra line gaps of stem.
            final int heightLimit = chord.noteValue == NoteType.S64TH ? i + 2 : i;
            stemY.add(aboveFlag ? lineLength - heightLimit * lineGap : lineLength + heightLimit * lineGap);
        }

        float minTop = 0f;
        float slope = 0f;

        // The raw slope comes from the first and last stem ends, then is clamped to 0.15 for more
        // than three stems and to 0.3 otherwise.
        slope = ((Float) stemY.get(0)).floatValue();
        final float scale = ((Float) stemY.get(stemY.size() - 1)).floatValue();
        final float xRange = ((Float) noteX.get(0)).floatValue();
        final float lengthRatio = ((Float) noteX.get(noteX.size() - 1)).floatValue() - xRange;
        slope = (scale - slope) / lengthRatio;
        final float maxSlope = noteX.size() > 3 ? 0.15F : 0.3F;
        if (slope > maxSlope) {
            slope = maxSlope;
        } else if (slope < -maxSlope) {
            slope = -maxSlope;
        }
        minTop = ((Float) stemY.get(0)).floatValue() - slope * ((Float) noteX.get(0)).floatValue();
        // Shift the beam line so that it clears every stem end.
        for (int stemIndex = 1; stemIndex < noteX.size(); stemIndex++) {
            final float xVal = ((Float) noteX.get(stemIndex)).floatValue();
            final float yVal = ((Float) stemY.get(stemIndex)).floatValue();
            // A stem is too short when the beam falls on the head side of its minimum end; the
            // line then moves to that end, and it only ever moves away from the heads.
            if (aboveFlag ? xVal * slope + minTop > yVal : xVal * slope + minTop < yVal) {
                minTop = yVal - xVal * slope;
            }
        }

        stemY.clear();
        for (int stemIndex = 0; stemIndex < noteX.size(); stemIndex++) {
            final float yVal = ((Float) noteX.get(stemIndex)).floatValue();
            stemY.add(Float.valueOf(yVal * slope + minTop));
            // Full-size groups with forceFlag record a y into adjustedY at this chord's index in
            // upperNotes, so set needs adjustedY to already hold that index and the chord to be an
            // upper-voice chord.
            if (!shortNote) {
                final Chord note = ((NoteEntry) list.get(barGroup.start + stemIndex)).chord;
                if (forceFlag) {
                    // Up stems record the beam y, raised 7 more unless the group's level is 1;
                    // down stems record the head y.
                    float stemTip = aboveFlag ? ((Float) stemY.get(stemIndex)).floatValue() : ((Float) noteY.get(stemIndex)).floatValue();
                    if (aboveFlag && 1 != barGroup.level) {
                        stemTip -= 7.0F;
                    }
                    adjustedY.set(this.upperNotes.indexOf(note), Float.valueOf(stemTip));
                }
            }
        }
        group.xPositions = noteX;
        group.startYs = noteY;
        group.endYs = stemY;
        group.slope = slope;
        group.intercept = minTop;
        group.up = aboveFlag;
        return group;
    }

    /**
     * Fits a straight line over notes startGroup..endGroup of one voice, with isTop choosing the
     * upper or lower lists, and returns the line's end points and side for slurs and pedals.
     */
    public final LineFit2 fitLine(final int startGroup, final int endGroup, final boolean isTop) {
        final NotationFontMetrics metrics = this.metrics;
        final ArrayList xPositions = new ArrayList();
        final ArrayList topPositions = new ArrayList();
        final ArrayList bottomPositions = new ArrayList();
        float minTop = 10000.0f;
        float maxBottom = -1.0f;
        for (int i = startGroup; i <= endGroup; i++) {
            final Chord chord = (Chord) (isTop ? upperNotes : lowerNotes).get(i);
            final Mood mode = (Mood) (isTop ? instruments : bottomModes).get(i);
            // The x comes from upperXPositions or lowerXPositions at the same index.
            xPositions.add(isTop ? upperXPositions.get(i) : lowerXPositions.get(i));

            float top;
            float bottom;
            final BeamGroup2 group = findGroupByNote(chord);
            // A beamed note spans its stem from head to beam, in either order.
            if (group != null) {
                top = 0.0f;
                bottom = 0.0f;
                for (int j = 0; j < group.notes.size(); j++) {
                    if (((NoteEntry) group.notes.get(j)).chord == chord) {
                        top = Math.min(((Float) group.startYs.get(j)).floatValue(), ((Float) group.endYs.get(j)).floatValue());
                        bottom = Math.max(((Float) group.startYs.get(j)).floatValue(), ((Float) group.endYs.get(j)).floatValue());
                    }
                }
            } else if (chord.isNotWhole()) {
                // An unbeamed stemmed note spans six line gaps from the head: upward from its
                // lowest note when the chord fits the clef, and downward from its highest
                // otherwise.
                if (chord.fitsClef(mode)) {
                    bottom = metrics.advanceForPosition(chord.getMinPitch(), mode, baseline, lineGap, true);
                    top = bottom - lineGap * 6.0f;
                } else {
                    top = metrics.advanceForPosition(chord.getMaxPitch(), mode, baseline, lineGap, false);
                    bottom = top + lineGap * 6.0f;
                }
            } else {
                // A whole note spans from its highest head to its lowest.
                top = metrics.advanceForPosition(chord.getMaxPitch(), mode, baseline, lineGap, false);
                bottom = metrics.advanceForPosition(chord.getMinPitch(), mode, baseline, lineGap, false);
            }
            topPositions.add(top);
            bottomPositions.add(bottom);
            minTop = Math.min(minTop, top);
            maxBottom = Math.max(maxBottom, bottom);
        }
        // The line goes above when the highest top is no farther from the staff middle than the
        // lowest bottom. Example: middle 30, highest top 10 and lowest bottom 45 give 20 <= 15,
        // which is false, so the line goes below.
        boolean isTopAligned = (bottomOffset - minTop) <= (maxBottom - bottomOffset);
        // LineFitter receives the side and the same slope limit used for beams.
        final LineFit line = LineFitter.fit(xPositions, isTopAligned ? topPositions : bottomPositions, isTopAligned, xPositions.size() > 3 ? 0.15f : 0.3f);
        float arc = 0.0f;
        float arc2 = 0.0f;
        arc = ((Float) xPositions.get(0)).floatValue() * line.slope + line.intercept;
        arc2 = ((Float) xPositions.get(xPositions.size() - 1)).floatValue() * line.slope + line.intercept;
        final LineFit2 lineFit = new LineFit2();
        lineFit.startX = ((Float) xPositions.get(0)).floatValue();
        lineFit.startY = arc;
        lineFit.endX = ((Float) xPositions.get(xPositions.size() - 1)).floatValue();
        lineFit.endY = arc2;
        lineFit.up = isTopAligned;
        // count is the number of notes covered.
        lineFit.count = endGroup - startGroup + 1;
        return lineFit;
    }

    /**
     * Same as fitLine, except that unbeamed notes are measured by staff line through getStemEnd
     * and DrumMap.isBeamable instead of by clef; isTopAligned only picks the voice, and the side
     * is chosen afresh.
     */
    public final LineFit2 fitSpreadLine(final int startGroup, final int endGroup, final boolean isTopAligned) {
        final ArrayList xPositions = new ArrayList();
        final ArrayList topPositions = new ArrayList();
        final ArrayList bottomPositions = new ArrayList();
        float minTop = 10000.0f;
        float maxBottom = -1.0f;
        for (int i = startGroup; i <= endGroup; i++) {
            final Chord chord = (Chord) (isTopAligned ? upperNotes : lowerNotes).get(i);
            xPositions.add(isTopAligned ? upperXPositions.get(i) : lowerXPositions.get(i));

            float top;
            float bottom;
            final BeamGroup2 group = findGroupByNote(chord);
            if (group != null) {
                top = 0.0f;
                bottom = 0.0f;
                for (int j = 0; j < group.notes.size(); j++) {
                    if (((NoteEntry) group.notes.get(j)).chord == chord) {
                        top = Math.min(((Float) group.startYs.get(j)).floatValue(), ((Float) group.endYs.get(j)).floatValue());
                        bottom = Math.max(((Float) group.startYs.get(j)).floatValue(), ((Float) group.endYs.get(j)).floatValue());
                    }
                }
            } else if (chord.isNotWhole()) {
                // A beamable stemmed note spans six line gaps up from its highest line; any other
                // stemmed note spans six line gaps down from its lowest.
                if (DrumMap.isBeamable(chord)) {
                    bottom = getStemEnd(chord, true);
                    top = bottom - lineGap * 6.0f;
                } else {
                    top = getStemEnd(chord, false);
                    bottom = top + lineGap * 6.0f;
                }
            } else {
                // A whole note gets the same downward span.
                top = getStemEnd(chord, false);
                bottom = top + lineGap * 6.0f;
            }
            topPositions.add(top);
            bottomPositions.add(bottom);
            minTop = Math.min(minTop, top);
            maxBottom = Math.max(maxBottom, bottom);
        }
        boolean isTopAligned2nd = (bottomOffset - minTop) <= (maxBottom - bottomOffset);
        final LineFit line = LineFitter.fit(xPositions , isTopAligned2nd ? topPositions : bottomPositions, isTopAligned2nd, xPositions.size() > 3 ? 0.15f : 0.3f);
        float arc = 0.0f;
        float arc2 = 0.0f;
        arc = ((Float) xPositions.get(0)).floatValue() * line.slope + line.intercept;
        arc2 = ((Float) xPositions.get(xPositions.size() - 1)).floatValue() * line.slope + line.intercept;
        final LineFit2 lineFit = new LineFit2();
        lineFit.startX = ((Float) xPositions.get(0)).floatValue();
        lineFit.startY = arc;
        lineFit.endX = ((Float) xPositions.get(xPositions.size() - 1)).floatValue();
        lineFit.endY = arc2;
        lineFit.up = isTopAligned2nd;
        lineFit.count = endGroup - startGroup + 1;
        return lineFit;
    }

    /**
     * Bracket geometry for the NEUTRAL clef path: each note of rule.start..rule.end gets a
     * candidate y, above or below as topAligned says, and a clamped line with a central gap for
     * the number is fitted to those candidates.
     */
    public final NoteLayout layoutLabels(final BeamRule rule, final ArrayList list, final boolean topAligned) {
        final NoteLayout labelSlope = new NoteLayout();
        labelSlope.rule = rule;
        new ArrayList();
        final float width = metrics.flagHeightForSize(textStyle.height);
        final Mood style = getNoteStyle(((NoteEntry) list.get(rule.start)).chord);
        final ArrayList xValues = new ArrayList();
        final ArrayList yValues = new ArrayList();
        for (int index = rule.start; index <= rule.end; index++) {
            final NoteEntry entry = (NoteEntry) list.get(index);
            final Chord chord = entry.chord;
            xValues.add(Float.valueOf(entry.x));
            float yCandidate;
            if (chord.isRest()) {
                // Rests use a fixed y: four line gaps above baseline, or eight below chartTop.
                yCandidate = topAligned ? this.baseline - this.lineGap * 4.0f : this.chartTop + this.lineGap * 8.0f;
            } else if (topAligned) {
                final int topTone = DrumMap.lineOf(DrumMap.highestNote(chord));
                // Above: three line gaps over the top note, six more for a stemmed note whose stem
                // points up, and never lower than two line gaps above baseline.
                yCandidate = DrumMap.lineY(baseline, this.lineGap, topTone) - this.lineGap * 3.0f;
                if (chord.isNotWhole() && (hasBeamGroup(chord) || chord.fitsClef(style))) {
                    yCandidate -= this.lineGap * 6.0f;
                }
                final float baselineOffset = this.baseline - this.lineGap * 2.0f;
                if (yCandidate > baselineOffset) {
                    yCandidate = baselineOffset;
                }
            } else {
                final int bottomTone = DrumMap.lineOf(DrumMap.lowestNote(chord));
                // Below: two line gaps under the bottom note, six more for a stemmed note, and at
                // least four line gaps under chartTop.
                yCandidate = DrumMap.lineY(baseline, this.lineGap, bottomTone) + this.lineGap * 2.0f;
                if (chord.isNotWhole()) {
                    yCandidate += this.lineGap * 6.0f;
                }
                final float chartOffset = this.chartTop + this.lineGap * 4.0f;
                if (yCandidate < chartOffset) {
                    yCandidate = chartOffset;
                }
            }
            yValues.add(yCandidate);
        }
        // Brackets above extend 1 to the left and 1 plus a flag height to the right; brackets
        // below extend half a flag height to the left and a flag height to the right.
        float xStart = ((Float) xValues.get(0)).floatValue() - (topAligned ? 1.0f : width / 2.0f);
        float xEnd = ((Float) xValues.get(xValues.size() - 1)).floatValue() + (topAligned ? 1.0f + width : width);
        float yStart = ((Float) yValues.get(0)).floatValue();
        float slope = (((Float) yValues.get(yValues.size() - 1)).floatValue() - yStart) / (xEnd - xStart);
        // The slope is clamped to 0.15 for more than three notes and to 0.3 otherwise.
        slope = slope > (xValues.size() > 3 ? 0.15f : 0.3f) ? (xValues.size() > 3 ? 0.15F : 0.3F) : (slope < -(xValues.size() > 3 ? 0.15F : 0.3F) ? -(xValues.size() > 3 ? 0.15F : 0.3F) : slope);
        float baseY = yStart - slope * xStart;
        for (int k = 1; k < xValues.size(); k++) {
            final float x = ((Float) xValues.get(k)).floatValue(), y = ((Float) yValues.get(k)).floatValue();
            // Moves the line away from the notes until it clears every candidate.
            if (topAligned ? x * slope + baseY > y : x * slope + baseY < y) {
                baseY = y - x * slope;
            }
        }
        labelSlope.startX = xStart;
        labelSlope.startY = slope * xStart + baseY;
        labelSlope.endX = xEnd;
        labelSlope.endY = slope * xEnd + baseY;
        // Leave a gap in the middle of the bracket.
        final float spacing = width * 0.75F;
        // The gap is 1.5 flag heights wide, centred on the midpoint. Example: ends at 10 and 50
        // with a flag height of 8 give a gap from 24 to 36.
        labelSlope.boxStartX = (xStart + xEnd) / 2.0f - spacing;
        labelSlope.boxStartY = slope * labelSlope.boxStartX + baseY;
        labelSlope.boxEndX = (xStart + xEnd) / 2.0f + spacing;
        labelSlope.boxEndY = slope * labelSlope.boxEndX + baseY;
        return labelSlope;
    }

    /**
     * Clef-aware counterpart of layoutLabels for clefs other than NEUTRAL, placing heads with
     * advanceForPosition.
     */
    public final NoteLayout layoutLabelsAlt(final BeamRule rule, final ArrayList list, final boolean isTop) {
        final NoteLayout layout = new NoteLayout();
        layout.rule = rule;
        new ArrayList();
        final float offset = metrics.flagHeightForSize(textStyle.height);
        final Chord firstChord = ((NoteEntry) list.get(rule.start)).chord;
        final Mood style = getNoteStyle(firstChord);
        // hasBeamGroup on the first chord decides for the whole bracket.
        final boolean beamed = hasBeamGroup(firstChord);
        // Place the bracket below the notes.
        final boolean skip = beamed && !isTop;
        // A bracket therefore goes below only for a lower voice in a measure where hasBeamGroup
        // holds; all others go above.
        final ArrayList xPositions = new ArrayList();
        final ArrayList yPositions = new ArrayList();
        for (int i = rule.start; i <= rule.end; i++) {
			final NoteEntry entry = (NoteEntry) list.get(i);
			final Chord chord = entry.chord;
			xPositions.add(Float.valueOf(entry.x));
            float val8;
            if (chord.isRest()) {
                val8 = skip ? this.chartTop + this.lineGap * 8.0F : this.baseline - this.lineGap * 4.0F;
            } else {
                if (skip) {
                    val8 = metrics.advanceForPosition(chord.getMinPitch(), style, this.baseline, this.lineGap, false) + this.lineGap * 2.0F;
                    if (chord.isNotWhole()) {
                        val8 += this.lineGap * 6.0F;
                    }
                    float min = this.chartTop + this.lineGap * 4.0F;
                    if (val8 < min) {
                        val8 = min;
                    }
                } else {
                    val8 = metrics.advanceForPosition(chord.getMaxPitch(), style, this.baseline, this.lineGap, false) - this.lineGap * 3.0F;
                    if (chord.isNotWhole() && (beamed || chord.fitsClef(style))) {
                        val8 -= this.lineGap * 6.0F;
                    }
                    float max = this.baseline - this.lineGap * 2.0F;
                    if (val8 > max) {
                        val8 = max;
                    }
                }
            }
            yPositions.add(Float.valueOf(val8));
        }
        float xStart = ((Float) xPositions.get(0)).floatValue() - (skip ? offset / 2.0F : 1.0F);
        float xEnd = ((Float) xPositions.get(xPositions.size() - 1)).floatValue() + (skip ? offset : 1.0F + offset);
        float yStart = ((Float) yPositions.get(0)).floatValue();
        float yEnd = ((Float) yPositions.get(yPositions.size() - 1)).floatValue();
        float slope = (yEnd - yStart) / (xEnd - xStart);
        slope = slope > (xPositions.size() > 3 ? 0.15f : 0.3f) ? (xPositions.size() > 3 ? 0.15F : 0.3F) : (slope < -(xPositions.size() > 3 ? 0.15F : 0.3F) ? -(xPositions.size() > 3 ? 0.15F : 0.3F) : slope);
        float baseY = yStart - xStart * slope;
        for (int k = 1; k < xPositions.size(); k++) {
            float x = ((Float) xPositions.get(k)).floatValue(), y = ((Float) yPositions.get(k)).floatValue();
            // The line moves down past candidates below it, or up past candidates above it, until
            // it clears each one.
            if (skip ? x * slope + baseY < y : x * slope + baseY > y) {
                baseY = y - x * slope;
            }
        }
        layout.startX = xStart;
        layout.startY = slope * xStart + baseY;
        layout.endX = xEnd;
        layout.endY = slope * xEnd + baseY;
        float factor = offset * 0.75F;
        layout.boxStartX = (xStart + xEnd) / 2.0F - factor;
        layout.boxStartY = slope * layout.boxStartX + baseY;
        layout.boxEndX = (xStart + xEnd) / 2.0F + factor;
        layout.boxEndY = slope * layout.boxEndX + baseY;
        return layout;
    }
    public ArrayList overlayItems;
    public ArrayList markerItems;
    public ArrayList spanItems;
    public ArrayList segmentItems;
    public ArrayList groupItems;
    public HashMap positionMap;
    public float staffWidth;
    public float barlineWidth;
    public float halfLineGap;
    public int textRowCount;
    public boolean showAnnotations;
    public Track track;
    public boolean connectAbove;
    public boolean connectBelow;
    public int measureNumber;
    public float annotationOffset;
    public ArrayList chords;
    public ArrayList chordXs;
    public ArrayList extraChords;
    public ArrayList extraChordXs;
    public List entries;
    public Typeface musicTypeface;
    public float musicTextSize;
    public Typeface numberTypeface;
    public Typeface textTypeface;
    public Typeface smallTypeface;
    public Typeface measureTypeface;

	//===================================================================

	public final boolean hasCapo() {
		// notation mode 1 shows no tablature
		return chordData != null
				&& bottomMargin > 0
				&& song != null
				&& song.getRepeatCount() != 1
				&& InstrumentTables.getStringCount(song.instrument) > 0;
	}

	/**
	 * Draws a character repeatedly, upwards or downwards from a position
	 *
	 * @param canvas      - the canvas
	 * @param fromTop     - draw upwards towards the top?
	 * @param repeatChar  - the repeating character
	 * @param xPos        - horizontal position of character
	 * @param yPos        - vertical position where to start drawing from
	 */
	public final void drawRepeatedGlyph(Canvas canvas,
	                                    boolean fromTop,
	                                    char repeatChar,
	                                    float xPos,
	                                    float yPos) {
		// Only six input characters map to a glyph; any other character draws the char value 0.
		char c;
		if (repeatChar == '&')
			c = (char)0x5d0;
		else if (repeatChar == '"')
			c = (char)0x5d3;
		else if (repeatChar == '#')
			c = (char)0x5d4;
		else if (repeatChar == '$')
			c = (char)0x5d5;
		else if (repeatChar == 0x400)
			c = (char)0x400;
		else if (repeatChar == 0x401)
			c = (char)0x401;
		else
			c = 0;

		// convert char to str
		String s = ListUtils.appendChar("", c);

		// Upward copies step by staffTop from yPos. Example: yPos 40 and lineGap 4 give
		// ceil(ceil(10) / 8) = 2 copies, at 40 and at 40 - staffTop.
		if (fromTop) {
			int count = (int)Math.ceil(Math.ceil(yPos / lineGap) / 8.0);
			for (int i = 0; i < count; i++)
				drawText(canvas, s, xPos, yPos - (i * staffTop), Color.BLACK, boldFont, textSize);
		} else {
			// Downward copies cover the space from yPos to the bounds bottom, and the first one is
			// one staffTop below yPos.
			int nCount = (int)Math.ceil(Math.ceil((bounds.height() - yPos) / lineGap) / 8.0);
			for (int i = 0; i < nCount; i++)
				drawText(canvas, s, xPos, yPos + ((i + 1) * staffTop), Color.BLACK, boldFont, textSize);
		}
	}

	public final boolean isFullTab() {
		// notation mode 3 shows tablature together with full music
		return chordData != null
				&& song != null
				&& song.getRepeatCount() == 3
				&& InstrumentTables.getStringCount(song.instrument) > 0;
	}

	/**
	 * Draws stems and beams for a list of notes beamed across the staff.
	 *
	 * @param canvas  the canvas
	 * @param notes   the beamed notes
	 * @param stemsUp direction passed to the beam layout
	 * @param xOff    horizontal offset of the measure
	 */
	public final void drawBeam(Canvas canvas, List notes, boolean stemsUp, float xOff) {
		// Draws only when both the first and the last note are grace notes; other groups are drawn
		// by drawStaffNotes.
		Rect rect = bounds;
		NoteEntry first = (NoteEntry) notes.get(0);
		NoteEntry last = (NoteEntry) ListUtils.fromEnd(1, notes);
		if (first.chord.isGrace() && last.chord.isGrace()) {
			BeamGroup range = new BeamGroup();
			range.start = 0;
			range.end = notes.size() - 1;
			// buildBarGroups with shortNote true gives short stems and half flags and writes
			// nothing to adjustedY; stemsUp is passed as forceFlag, which here only places rests.
			BeamGroup2 beams = buildBarGroups(range, notes, stemsUp, true);
			Paint p = new Paint();
			p.setColor(Color.BLACK);
			// Stems are 0.6 of the scale factor wide, and the main beam is twice that.
			float stemWidth = NotationFontMetrics.scaleFactorForSize(textStyle.height) * 0.6F;
			p.setStrokeWidth(stemWidth);

			// draw stems for group
			for (int j = 0; j < beams.notes.size(); j++) {
				float xPos = (Float) beams.xPositions.get(j), yPos = (Float) beams.startYs.get(j);
				float yEnd = (Float) beams.endYs.get(j);
				float x = rect.left + xOff + xPos;
				canvas.drawLine(x, yPos + rect.top, x, rect.top + yEnd, p);
			}

			/* draw beam */
			p.setStrokeWidth(stemWidth * 2.0F);
			float xPos = (Float) beams.xPositions.get(0);
			float xEnd = (Float) ListUtils.fromEnd(beams.xPositions, 1);
			float yPos = (Float) beams.endYs.get(0);
			float yEnd = (Float) ListUtils.fromEnd(beams.endYs, 1);
			canvas.drawLine(rect.left + xOff + xPos, yPos + rect.top, rect.left + xOff + xEnd, rect.top + yEnd, p);

			// draw 16th/32nd beams
			ArrayList<NoteType> dl = new ArrayList<>();
			// The list index j sets the number of extra beams: one for a 16th, two for a 32nd,
			// three for a 64th.
			dl.add(NoteType.SIXTEENTH);
			dl.add(NoteType.T32TH);
			dl.add(NoteType.S64TH);
			for (int j = 0; j < dl.size(); j++) {
				ArrayList beamGroup = groupBeams(dl.get(j), beams.notes);
				for (BeamGroup run : (List<BeamGroup>) beamGroup) {
					/* beam bounds */
					xPos = (Float) beams.xPositions.get(run.start);
					yPos = (Float) beams.endYs.get(run.start);
					// A lone short note gets a 3-unit stub that ends on the beam line, to the
					// right when it is the group's first note and to the left otherwise.
					if (run.start == run.end) {
						if (run.start == 0) xEnd = xPos + 3;
						else xEnd = xPos - 3;
						yEnd = beams.slope * xEnd + beams.intercept;
					} else {
						xEnd = (Float) beams.xPositions.get(run.end);
						yEnd = (Float) beams.endYs.get(run.end);
					}

					// if 16th, draw one beam, 2 if 32nd, 3 if 64th etc
					for (int k = 0; k <= j; k++) {
						// Each extra beam steps one line gap from the main beam toward the heads,
						// downward when stems are up.
						yPos += (beams.up ? lineGap : -lineGap);
						yEnd += (beams.up ? lineGap : -lineGap);
						canvas.drawLine(rect.left + xOff + xPos, rect.top + yPos, rect.left + xOff + xEnd, rect.top + yEnd, p);
					}
				}
			}
		}
	}

	/**
	 * Draws stems, main beams, group numbers and extra 16th to 64th beams for every beam group of
	 * every column, using the geometry prepareLayout stored in barLines and beamGroups.
	 */
	public final void drawStaffNotes(Canvas canvas) {
		// get style and convenience vars
		ScoreRect style = textStyle;
		Rect rect = bounds;

		// abort if no notes
		if (layout == null) return;

		float nWidth, flagH;
		Paint p = new Paint();
		float xOff = 0;

		// set paint flags
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		p.setAntiAlias(true);

		// set measurements
		float scale = NotationFontMetrics.scaleFactorForSize(style.height);
		// The beam width is half the size for sizes 4 to 8, so size 6 gives 3; other sizes give 1.
		if (style.height == 4)
			nWidth = 2f;
		else if (style.height == 5) nWidth = 2.5f;
		else if (style.height == 6) nWidth = 3f;
		else if (style.height == 7) nWidth = 3.5f;
		else if (style.height == 8) nWidth = 4f;
		else nWidth = 1f;
		flagH = NotationFontMetrics.flagHeightForSize(style.height);

		// loop through measures
		for (int i = 0; i < layout.columns.size(); i++) {
			// get measure info
			LayoutOptions o = (LayoutOptions) layout.columns.get(i);

			// draw beams by groups
			for (BeamGroup b : (List<BeamGroup>) o.beamGroups) {
				BeamGroup2 beams = findGroupByRange(b);

				// draw stems for group
				p.setStrokeWidth(scale);
				// Whole notes in a group get no stem.
				for (int j = 0; j < beams.notes.size(); j++) {

					// don't draw stems on notes that have none
					if (!((NoteEntry) beams.notes.get(j)).chord.isNotWhole()) continue;

					// normal stem
					float xPos = (Float) beams.xPositions.get(j), yPos = (Float) beams.startYs.get(j);
					float yEnd = (Float) beams.endYs.get(j);

					p.setColor(Color.BLACK);
					float x = rect.left + xOff + xPos;
					canvas.drawLine(x, yPos + rect.top, x, rect.top + yEnd, p);
				}

				// reset stroke size
				p.setStrokeWidth(nWidth);
				p.setColor(Color.BLACK);
				/* draw beam */
				float xPos = (Float) beams.xPositions.get(0);
				float xEnd = (Float) ListUtils.fromEnd(beams.xPositions, 1);
				float yPos = (Float) beams.endYs.get(0);
				float yEnd = (Float) beams.endYs.get(beams.xPositions.size() - 1);
				canvas.drawLine(rect.left + xOff + xPos, rect.top + yPos, rect.left + xOff + xEnd, rect.top + yEnd, p);

				// label the group with its number
				if (b.level != 0 &&
						b.level != 1) {
					// Levels 0 and 1 get no number; other levels are centred over the beam less
					// half a flag height, 2 line gaps above an up beam or 4 below a down one.
					float x1 = (xPos + xEnd - flagH) / 2;
					float baseline = ((yPos + yEnd) / 2) + (beams.up ? lineGap * -2 : lineGap * 4);
					drawText(canvas, fingeringLabel(b.level), xOff + x1, baseline,
							Color.BLACK, fretTypeface, NotationFontMetrics.baselineForSize(textStyle.height));
				}

				// draw 16th/32nd beams
				ArrayList<NoteType> dl = new ArrayList<>();
				dl.add(NoteType.SIXTEENTH);
				dl.add(NoteType.T32TH);
				dl.add(NoteType.S64TH);
				for (int j = 0; j < dl.size(); j++) {
					ArrayList beamGroup = groupBeams(dl.get(j), beams.notes);
					for (BeamGroup run : (List<BeamGroup>) beamGroup) {
						/* beam bounds */
						xPos = (Float) beams.xPositions.get(run.start);
						yPos = (Float) beams.endYs.get(run.start);
						// A lone note gets a 5-unit stub on the beam line, to the right when it is
						// the group's first note.
						if (run.start == run.end) {
							if (run.start == 0) xEnd = xPos + 5;
							else xEnd = xPos - 5;
							yEnd = beams.slope * xEnd + beams.intercept;
						} else {
							xEnd = (Float) beams.xPositions.get(run.end);
							yEnd = (Float) beams.endYs.get(run.end);
						}

						// if 16th, draw one beam, 2 if 32nd, 3 if 64th etc
						for (int k = 0; k <= j; k++) {
							// Extra beams step 1.4 line gaps toward the heads.
							yPos += (beams.up ? lineGap * 1.4f : -lineGap * 1.4f);
							yEnd += (beams.up ? lineGap * 1.4f : -lineGap * 1.4f);
							canvas.drawLine(rect.left + xOff + xPos, rect.top + yPos, rect.left + xOff + xEnd, rect.top + yEnd, p);
						}
					}
				}
			}

			// Lower-voice groups are drawn the same way.
			for (BeamGroup b : (List<BeamGroup>) o.beamGroups2) {
				BeamGroup2 beams = findGroupByRange(b);

				// draw stems for group
				p.setStrokeWidth(scale);
				for (int j = 0; j < beams.notes.size(); j++) {

					// don't draw stems on notes that have none
					if (!((NoteEntry) beams.notes.get(j)).chord.isNotWhole()) continue;

					// normal stem
					float xPos = (Float) beams.xPositions.get(j), yPos = (Float) beams.startYs.get(j);
					float yEnd = (Float) beams.endYs.get(j);

					p.setColor(Color.BLACK);
					float x = rect.left + xOff + xPos;
					canvas.drawLine(x, yPos + rect.top, x, yEnd + rect.top, p);
				}

				// reset stroke size
				p.setStrokeWidth(nWidth);
				p.setColor(Color.BLACK);
				/* draw beam */
				float xPos = (Float) beams.xPositions.get(0);
				float xEnd = (Float) ListUtils.fromEnd(beams.xPositions, 1);
				float yPos = (Float) beams.endYs.get(0);
				float yEnd = (Float) beams.endYs.get(beams.xPositions.size() - 1);
				canvas.drawLine(rect.left + xOff + xPos, rect.top + yPos, rect.left + xOff + xEnd, rect.top + yEnd, p);

				// label the group with its number
				if (b.level != 0 &&
						b.level != 1) {
					float x1 = (xPos + xEnd - flagH) / 2f;
					float baseline = ((yPos + yEnd) / 2) + (beams.up ? lineGap * -2 : lineGap * 4);
					drawText(canvas, fingeringLabel(b.level), xOff + x1, baseline,
							Color.BLACK, fretTypeface, NotationFontMetrics.baselineForSize(textStyle.height));
				}

				// draw 16th/32nd beams
				ArrayList<NoteType> dl = new ArrayList<>();
				dl.add(NoteType.SIXTEENTH);
				dl.add(NoteType.T32TH);
				dl.add(NoteType.S64TH);
				for (int j = 0; j < dl.size(); j++) {
					ArrayList beamGroup = groupBeams(dl.get(j), beams.notes);
					for (BeamGroup run : (List<BeamGroup>) beamGroup) {
						/* beam bounds */
						xPos = (Float) beams.xPositions.get(run.start);
						yPos = (Float) beams.endYs.get(run.start);
						if (run.start == run.end) {
							if (run.start == 0) xEnd = xPos + 5;
							else xEnd = xPos - 5;
							yEnd = beams.slope * xEnd + beams.intercept;
						} else {
							xEnd = (Float) beams.xPositions.get(run.end);
							yEnd = (Float) beams.endYs.get(run.end);
						}

						// if 16th, draw one beam, 2 if 32nd, 3 if 64th etc
						for (int k = 0; k <= j; k++) {
							yPos += (beams.up ? lineGap : -lineGap) * 1.4f;
							yEnd += (beams.up ? lineGap : -lineGap) * 1.4f;
							canvas.drawLine(rect.left + xOff + xPos, rect.top + yPos, rect.left + xOff + xEnd, rect.top + yEnd, p);
						}
					}
				}
			}

			// xOff advances by each column's width, hidden or not.
			xOff += o.width;
		}

	}

	/**
	 * Width of the tempo text built from beatsPerBar, plus 10 of padding; drawCapo uses it to move
	 * the capo text right.
	 */
	public final float measureLabelWidth(short beatsPerBar) {
		ScoreRect style = textStyle;
		float fontSize = NotationFontMetrics.gapForSize(style.height);
		String label = ListUtils.describeShort(beatsPerBar, "= ");
		return (AppUtils.measureTextBounds(label, labelTypeface, fontSize).width()) + 10;
	}

	/**
	 * Draws grace-note beam groups from each entry's children; only entries with two or more
	 * children are drawn, stems up for the upper voice and down for the lower.
	 */
	public final void drawBeams2(Canvas canvas) {
		float xOfs = 0;
		// draw beams for both note rows of the staff
		for (int i = 0; i < layout.columns.size(); i++) {
			LayoutOptions o = (LayoutOptions) layout.columns.get(i);
			for (NoteEntry n : (List<NoteEntry>) o.noteEntries) {
				// check if on beamed group
				if (n.children == null || n.children.size() <= 1) continue;
				drawBeam(canvas, n.children, true, xOfs);
			}
			for (NoteEntry n : (List<NoteEntry>) o.noteEntries2) {
				// check if on beamed group
				if (n.children == null || n.children.size() <= 1) continue;
				drawBeam(canvas, n.children, false, xOfs);
			}
			xOfs += o.width;
		}
	}

	/**
	 * Same test as startsNextBar, for this instance: true when the bar after the staff's last
	 * measure starts with a chord whose barre equals the given value.
	 */
	public final boolean hasTiedNext(int importanceOrdinal) {
		if (song == null || layout == null || layout.columns.isEmpty()) return false;
		Measure last = null;
		for (LayoutOptions lo : (List<LayoutOptions>) layout.columns) {
			if (lo.measure != null) last = lo.measure;
		}
		if (last == null) return false;
		int idx = song.bars.indexOf(last);
		if (idx < 0 || idx + 1 >= song.bars.size()) return false;
		List nextChords = ((Measure) song.bars.get(idx + 1)).notes;
		return !nextChords.isEmpty() && ((Chord) nextChords.get(0)).barre == importanceOrdinal;
	}

	/**
	 * Draws the capo text once, on the staff whose first measure is the song's first bar, and only
	 * when a transposition or a name is set.
	 */
	public final void drawCapo(Canvas canvas) {
		if (song == null || (song.semitones <= 0 && song.name == null) || layout == null) return;
		Measure measure = null;
		for (LayoutOptions lo : (List<LayoutOptions>) layout.columns) {
			// Unlike hasTiedNext, this takes the first column that has a measure.
			if (lo.measure != null) { measure = lo.measure; break; }
		}
		// only the first measure of the staff carries the capo text
		if (measure == null || song.bars.isEmpty() || measure != song.bars.get(0)) return;

		Context context = AppSettings.appContext;
		// Falls back to "Capo" when no app context is set.
		String label = context != null ? context.getString(com.sc.scorecreator.R.string.staff_capo) : "Capo";
		String capoText = CapoFormatter.format(song.semitones, song.name, label, song.instrument);
		// CapoFormatter can decline by returning null.
		if (capoText == null) return;

		LayoutOptions lo = (LayoutOptions) layout.columns.get(0);
		float x = 2, y = 8;
		// When a key is shown, the text moves past the tempo label and 1 lower.
		if (lo.showKey && lo.measure != null) {
			x = measureLabelWidth(lo.measure.width) + 12;
			y = 9;
		}
		drawText(canvas, capoText, x, y, Color.BLACK, boldTypeface2,
				NotationFontMetrics.scaleTo275(textStyle.height));
	}
    public float rowHeight;
    /**
     * Set by prepareLayout from the metrics' values for each size.
     */
    public float barGap;
    public Typeface partsTypeface;
    public Typeface headerTypeface;
    public Typeface lyricTypeface;
    public Typeface markTypeface;

    /**
     * Sets the staff geometry from textStyle, then fills the per-voice lists from the layout's
     * visible columns and builds beam and bracket geometry; it must run before any method that
     * reads those lists.
     */
    public final void prepareLayout(StaffRenderInfo layout) {
        this.layout = layout;
        this.partsTypeface = metrics.getCarlitoBoldTypeface();
        this.textSize = NotationFontMetrics.bracketHeightForSize(textStyle.top);
        this.barGap = 0.0f;
        // barGap takes the metrics value for tops from 4 to 8 and stays 0 for other sizes.
        float height = (float)textStyle.top;
        if(5.0 == height) {
            this.barGap = metrics.boldSym1At5;
        }
        if(4.0 == height) {
            this.barGap = metrics.boldSym1At4;
        }
        if(6.0 == height) {
            this.barGap = metrics.boldSym1At6;
        }
        if(7.0 == height) {
            this.barGap = metrics.boldSym1At7;
        }
        if(8.0 == height) {
            this.barGap = metrics.boldSym1At8;
        }
        // Example with top 8 and baseline 80: staffTop 36, baseline 80 / 2 - 18 = 22, chartTop 58,
        // bottomOffset 40 and lineGap 4.5.
        this.staffTop = this.textStyle.top * 4.5f;
        this.baseline = this.textStyle.baseline / 2.0f - this.staffTop / 2.0f;
        this.chartTop = this.baseline + this.staffTop;
        this.bottomOffset = this.baseline + this.staffTop / 2.0f;
        this.lineGap = this.textStyle.top * 0.5625f;
        // The per-voice lists and maps below are emptied before they are refilled.
        this.upperNotes.clear();
        this.lowerNotes.clear();
        this.beamGroups2.clear();
        this.lowerXPositions.clear();
        this.barLines.clear();
        this.beamGroups.clear();
        this.instruments.clear();
        this.bottomModes.clear();
        this.fixedOffsets.clear();
        this.glyphMap.clear();
        float xOffset = 0.0f;
        // Without a layout, the lists stay empty and contentWidth is the bounds width.
        if(layout == null) {
            this.contentWidth = (float)this.bounds.width();
        } else {
            List layoutOpts = layout.columns;
            for(Object layoutRow : layoutOpts) {
                LayoutOptions layoutOpt = (LayoutOptions)layoutRow;
                // Hidden columns add no notes but still add their width, so later x positions keep
                // their place.
                if(!layoutOpt.hidden) {
                    ArrayList curNotes = layoutOpt.noteEntries;
                    for(Object noteObj : curNotes) {
                        NoteEntry noteEntry = (NoteEntry)noteObj;
                        if(noteEntry.chord != null) {
                            this.upperNotes.add(noteEntry.chord);
                            // An entry's x is local to its column, so the running offset is added.
                            this.beamGroups2.add(Float.valueOf(noteEntry.x + xOffset));
                            this.instruments.add(layoutOpt.measure.staffType);
                            ArrayList stemNotes = noteEntry.children;
                            if(stemNotes != null) {
                                for(Object stemObj : stemNotes) {
                                    NoteEntry stemEntry = (NoteEntry)stemObj;
                                    this.fixedOffsets.put(stemEntry.chord, Float.valueOf(stemEntry.x + xOffset));
                                    this.glyphMap.put(stemEntry.chord, layoutOpt.measure.staffType);
                                }
                            }
                            // notePos is the chord's index in its measure, the index space the
                            // layout's beam groups use.
                            Chord myNote = (Chord)noteEntry.chord;
                            int notePos = layoutOpt.measure.notes.indexOf(myNote);
                            boolean inBeam = false;
                            for(Object groupObj : layoutOpt.beamGroups) {
                                BeamGroup beamGroup = (BeamGroup)groupObj;
                                if(notePos < beamGroup.start || notePos > beamGroup.end) {
                                    continue;
                                }
                                inBeam = true;
                                break;
                            }
                            // Vertical position of the note's stem end; beamed notes get 0
                            float yPos;
                            // Beamed notes get 0 here; on the path for clefs other than NEUTRAL,
                            // buildBarGroups overwrites them later.
                            if(inBeam) {
                                yPos = 0.0f;
                            } else if(myNote.isRest()) {
                                yPos = this.baseline;
                            } else {
                                int yIndex = this.upperNotes.indexOf(myNote);
                                Mood noteInst = (Mood)this.instruments.get(yIndex);
                                boolean useHidden;
                                if(hasBeamGroup(myNote)) {
                                    useHidden = myNote.layer == 1;
                                } else {
                                    useHidden = myNote.fitsClef(noteInst);
                                }
                                int maxPitch = myNote.getMaxPitch();
                                float baseline = this.baseline;
                                float lineGapVal = this.lineGap;
                                // Stem-up notes measure six line gaps up from the top head, and a
                                // tupletCount other than 1 raises the value 12 more.
                                yPos = NotationFontMetrics.advanceForPosition(maxPitch, noteInst, baseline, lineGapVal, useHidden);
                                if(useHidden) {
                                    yPos -= this.lineGap * 6.0f;
                                }
                                if(myNote.tupletCount != 1) {
                                    yPos -= 12.0f;
                                }
                            }
                            // One entry per upper chord, in upperNotes order, which
                            // getClampedHeight and buildBarGroups rely on.
                            this.adjustedY.add(Float.valueOf(yPos));
                        }
                    }
                    ArrayList bottomNotes = layoutOpt.noteEntries2;
                    for(Object noteObj : bottomNotes) {
                        NoteEntry noteEntry = (NoteEntry)noteObj;
                        if(noteEntry.chord != null) {
                            this.lowerNotes.add(noteEntry.chord);
                            this.lowerXPositions.add(Float.valueOf(noteEntry.x + xOffset));
                            this.bottomModes.add(layoutOpt.measure.staffType);
                            ArrayList stemNotes = noteEntry.children;
                            if(stemNotes != null) {
                                for(Object stemObj : stemNotes) {
                                    NoteEntry stemEntry = (NoteEntry)stemObj;
                                    this.fixedOffsets.put(stemEntry.chord, Float.valueOf(stemEntry.x + xOffset));
                                    this.glyphMap.put(stemEntry.chord, layoutOpt.measure.staffType);
                                }
                            }
                        }
                    }
                }
                xOffset += layoutOpt.width;
            }
            this.contentWidth = xOffset;
            // This second pass runs after adjustedY is complete, since buildBarGroups sets its
            // entries by index.
            for(int i = 0; i < this.layout.columns.size(); i++) {
                LayoutOptions layoutOpt = (LayoutOptions)this.layout.columns.get(i);
                // Only chord-bearing entries are kept, and the beam groups and rules index this
                // filtered list.
                ArrayList pop = new ArrayList();
                ArrayList upperNotes = layoutOpt.noteEntries;
                for(Object noteObj : upperNotes) {
                    NoteEntry noteEntry = (NoteEntry)noteObj;
                    if(noteEntry.chord != null) {
                        pop.add(noteEntry);
                    }
                }
                if(pop.size() > 0) {
                    List upperBeams = layoutOpt.beamGroups;
                    for(Object beamObj : upperBeams) {
                        BeamGroup beamSpec = (BeamGroup)beamObj;
                        BeamGroup2 result;
                        // A NEUTRAL clef uses the staff-line builders; other clefs use the
                        // clef-aware ones.
                        if(this.clef == Mood.NEUTRAL) {
                            result = createGroup(beamSpec, pop, true);
                        } else {
                            result = buildBarGroups(beamSpec, pop, true, false);
                        }
                        this.barLines.add(result);
                    }
                    List upperInfoList = layoutOpt.beamRules;
                    for(Object infoObj : upperInfoList) {
                        BeamRule info = (BeamRule)infoObj;
                        NoteLayout symbol;
                        if(this.clef == Mood.NEUTRAL) {
                            symbol = layoutLabels(info, pop, true);
                        } else {
                            symbol = layoutLabelsAlt(info, pop, true);
                        }
                        this.chordSymbols.add(symbol);
                    }
                }
                ArrayList bottomNotesLocal = new ArrayList();
                ArrayList bottomNoteEntries = layoutOpt.noteEntries2;
                for(Object noteObj : bottomNoteEntries) {
                    NoteEntry noteEntry = (NoteEntry)noteObj;
                    if(noteEntry.chord != null) {
                        bottomNotesLocal.add(noteEntry);
                    }
                }
                if(bottomNotesLocal.size() > 0) {
                    List lowerBeams = layoutOpt.beamGroups2;
                    for(Object beamObj : lowerBeams) {
                        BeamGroup beamSpec = (BeamGroup)beamObj;
                        BeamGroup2 result;
                        if(this.clef == Mood.NEUTRAL) {
                            result = createGroup(beamSpec, bottomNotesLocal, false);
                        } else {
                            result = buildBarGroups(beamSpec, bottomNotesLocal, false, false);
                        }
                        this.beamGroups.add(result);
                    }
                    List lowerInfoList = layoutOpt.beamRules2;
                    for(Object infoObj : lowerInfoList) {
                        BeamRule info = (BeamRule)infoObj;
                        NoteLayout symbol;
                        if(this.clef == Mood.NEUTRAL) {
                            symbol = layoutLabels(info, bottomNotesLocal, false);
                        } else {
                            symbol = layoutLabelsAlt(info, bottomNotesLocal, false);
                        }
                        this.bottomMarkers.add(symbol);
                    }
                }
            }
        }
        // Only the first upper chord with lyrics sets the row count.
        this.extraRows = 0;
        ArrayList myNotes = this.upperNotes;
        for(Object noteObj : myNotes) {
            Chord myNote = (Chord)noteObj;
            if(myNote.lyrics != null && myNote.lyrics.size() > 0) {
                this.extraRows = myNote.lyrics.size();
                break;
            }
        }
    }

    /**
     * Draws one character on the chartTop line.
     */
    public final void drawLabel(Canvas myCanvas, char myChar, float baseline) {
        drawBaselineText(myCanvas, ListUtils.concat("", myChar), baseline, Color.BLACK);
    }

    public final void drawLabelBelow(Canvas myCanvas, char myChar, float midLine, float distance) {
        // Draws one character the given distance below chartTop, in the parts typeface.
        drawText(myCanvas, ListUtils.concat("", myChar), midLine, this.chartTop + distance, Color.BLACK, partsTypeface, textSize);
    }

    // Crescendo hairpin; lowered when lyrics take extra rows
    public final void drawTick(Canvas myCanvas, boolean up, float start, float end) {
        Rect rect = this.bounds;
        // Example with height 40 and up false: both lines start at 36 and end at 32 and 40, an
        // opening wedge; with up true they start at 34 and 38, already open.
        float startY = (float)(rect.height() - (up ? 6 : 4));
        float startEndY = (float)(up?rect.height() - 2:rect.height() - 4);
        float endY = (float)(rect.height() - 8);
        float endEndY = (float)rect.height();
        if(this.extraRows > 0) {
            startY += 4.0f;
            startEndY += 4.0f;
            endY += 4.0f;
            endEndY += 4.0f;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1.0f);
        myCanvas.drawLine((float)(rect.left) + start, (float)rect.top + startY, (float)(rect.left) + end, (float)rect.top + endY, paint);
        myCanvas.drawLine((float)(rect.left) + start, (float)rect.top + startEndY, (float)(rect.left) + end, (float)rect.top + endEndY, paint);
    }

    public final void drawCrescendos(Canvas myCanvas) {
        // Each crescendo stop, marked by the value 2, draws one hairpin from the nearest earlier
        // start.
        for(int i = 1; i < this.upperNotes.size(); ++i) {
            Chord myNote = (Chord)this.upperNotes.get(i);
            if(2 == myNote.gradualChangeStop) {
                float start = -1.0f;
                for(int j = i - 1; j >= 0; --j) {
                    Chord prevNote = (Chord)this.upperNotes.get(j);
                    if(prevNote.gradualChange == GradualChange.CRESCENDO_START) {
                        start = ((Float)this.beamGroups2.get(j)).floatValue();
                        break;
                    }
                }
                // With no start on this staff, the hairpin begins at x 10 and is drawn open at its
                // start.
                boolean replace = start == -1.0f;
                if(start == -1.0f) {
                    start = 10.0f;
                }
                this.drawTick(myCanvas, replace, start, ((Float)this.beamGroups2.get(i)).floatValue() - 2.0f);
            }
        }
        // A start after the last stop continues past the staff and ends 15 past the last note.
        for(int k = this.upperNotes.size() - 1; k >= 0; --k) {
            Chord myNote = (Chord)this.upperNotes.get(k);
            if(2 == myNote.gradualChangeStop) {
                break;
            }
            GradualChange change = myNote.gradualChange;
            GradualChange dest = GradualChange.CRESCENDO_START;
            boolean changeMatch = change == dest;
            if(changeMatch) {
                this.drawTick(myCanvas, false, ((Float)this.beamGroups2.get(k)).floatValue(), ((Float)ListUtils.getFromEnd(this.beamGroups2, 1)).floatValue() + 15.0f);
                break;
            }
        }
    }

    // Diminuendo hairpin; lowered when lyrics take extra rows
    public final void drawDiminuendoTick(Canvas c, boolean up, float startX, float endX) {
        // The lines start 8 apart and meet at the end unless up is set: height 40 gives 32 and 40
        // at startX, then 36 and 36 at endX, or 34 and 38 when up.
        Rect rect = this.bounds;
        float diminuendoTop = (float) (rect.height() - 8);
        float diminuendoBottom = (float) rect.height();

        float topStart = (float) (rect.height() - (up ? 6 : 4));
        float topEnd = (float) (up ? rect.height() - 2 : rect.height() - 4);

        if (this.extraRows > 0) {
            diminuendoTop += 4.0F;
            diminuendoBottom += 4.0F;
            topStart += 4.0F;
            topEnd += 4.0F;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1.0F);

        c.drawLine((float) rect.left + startX, (float) rect.top + diminuendoTop,
                (float) rect.left + endX, (float) rect.top + topStart, paint);
        c.drawLine((float) rect.left + startX, (float) rect.top + diminuendoBottom,
                (float) rect.left + endX, (float) rect.top + topEnd, paint);
    }

    public final void drawDiminuendos(Canvas c) {
        Chord chord;
        for (int i = 1; i < this.upperNotes.size(); i++) {
            chord = (Chord) this.upperNotes.get(i);
            // Diminuendo stops are marked by the value 3.
            if (chord.gradualChangeStop == 3) {
                float startX = -1.0F;

                for (int j = i - 1; j >= 0; j--) {
                    chord = (Chord) this.upperNotes.get(j);
                    if (chord.gradualChange == GradualChange.DIMINUENDO_START) {
                        startX = ((Float) this.beamGroups2.get(j)).floatValue();
                        break;
                    }
                }

                // With no start on this staff, the hairpin begins at x 10 and still closes at its
                // end.
                if (startX == -1.0F) {
                    startX = 10.0F;
                }
                Float endX = ((Float) this.beamGroups2.get(i)).floatValue() - 2.0F;
                this.drawDiminuendoTick(c, false, startX, endX.floatValue());
            }
        }

        // A start after the last stop draws an open-ended hairpin to 15 past the last note.
        for (int i = this.upperNotes.size() - 1; i >= 0; i--) {
            chord = (Chord) this.upperNotes.get(i);
            if (chord.gradualChangeStop == 3) {
                return;
            }
            if (chord.gradualChange == GradualChange.DIMINUENDO_START) {
                Float startX = ((Float) this.beamGroups2.get(i)).floatValue();
                Float endX = ((Float) ListUtils.getFromEnd(this.beamGroups2, 1)).floatValue() + 15.0F;
                this.drawDiminuendoTick(c, true, startX.floatValue(), endX.floatValue());
                return;
            }
        }
    }

    /**
     * Draws a bracket: a left post from 3 above baseline up to y 10, a top line of the given
     * width, a right post only on the last measure, and "1" or "2" inside it at (x + 1, 17).
     */
    public final void drawEndingBracket(Canvas c, boolean leftBracket, float x, float width,
                                   boolean isLastMeasure) {
        Paint paint = new Paint();
        paint.setStrokeWidth(0.5F);

        c.drawLine((float) this.bounds.left + x, (float) this.bounds.top + this.baseline - 3.0F,
                (float) this.bounds.left + x, (float) this.bounds.top + 10.0F, paint);
        c.drawLine((float) this.bounds.left + x, (float) this.bounds.top + 10.0F,
                (float) this.bounds.left + x + width, (float) this.bounds.top + 10.0F, paint);
        if (isLastMeasure) {
            c.drawLine((float) this.bounds.left + x + width, (float) this.bounds.top + 10.0F,
                    (float) this.bounds.left + x + width, (float) this.bounds.top + this.baseline - 3.0F, paint);
        }

        String endingText = leftBracket ? "1" : "2";
        float brackTop = 17.0F;

        this.drawText(c, endingText, x + 1.0F, brackTop, Color.BLACK, this.fretTypeface,
                NotationFontMetrics.barlineWidthForSize(this.textStyle.top));
    }

    /**
     * Draws a top line at y 10 with a closing post at its right end, down to 3 above baseline.
     */
    public final void drawUnderline(Canvas c, float x, float width) {
        Paint paint = new Paint();
        paint.setStrokeWidth(0.5F);
        c.drawLine((float) this.bounds.left + x, (float) this.bounds.top + 10.0F,
                (float) this.bounds.left + x + width, (float) this.bounds.top + 10.0F, paint);
        c.drawLine((float) this.bounds.left + x + width, (float) this.bounds.top + 10.0F,
                (float) this.bounds.left + x + width, (float) this.bounds.top + this.baseline - 3.0F, paint);
    }

    /**
     * Needs a non-null layout. chordNames must line up index for index with layout.columns. The
     * view is the staff drawStaff draws at the scale.
     */
    public final void drawItemLabels(Canvas c, UIMusicStaff view, float scale) {
        ScoreRect style = this.textStyle;

        for (int i = 0; i < this.layout.columns.size(); i++) {
            LayoutOptions group = (LayoutOptions) this.layout.columns.get(i);
            // Columns without ornaments are skipped; each ChordSymbol in a column indexes that
            // column's ListHolder by halfBeatIndex.
            if (group.measure.ornaments != null) {

                ListHolder numericRule = (ListHolder) this.chordNames.get(i);
                for (Object chord : group.measure.ornaments) {
                    ChordSymbol symbol = (ChordSymbol) chord;
                    int index = symbol.halfBeatIndex;
                    // Symbols whose index falls outside the list are skipped.
                    if (index >= 0 && index < numericRule.items.size()) {

                        String label = symbol.toString();
                        float x = (Float) numericRule.items.get(index);
                        Typeface typeface = metrics.getChordTypeface();
                        // Centres the label on the x position, then shifts it 3 right and draws it
                        // 12 above the baseline, or higher, 2 over the notes under it (nameY).
                        float width = AppUtils.measureTextWidth(label, typeface, style.height), y = this.baseline - 7.0F - 5.0F;
                        x -= width / 2.0F;
                        for (int k = 0; k < view.noteStops.size(); k++) {
                            float stopX = view.noteStopRenderPositions.get(k) * scale;
                            // A note stop overlaps when its scaled x span, one gap width wide,
                            // meets the label's span from x + 3 to x + 3 + width.
                            if (stopX < x + 3.0F + width && stopX + NotationFontMetrics.gapWidthForSize(view.getSongFormat().height) * scale > x + 3.0F) {
                                // View y values are lifted by lift and scaled to page units.
                                // Example: a top of 20 with lift 5 and scale 0.8 gives (20 - 2 -
                                // 5) * 0.8 = 10.4.
                                y = Math.min(y, (Math.min(view.octaveSignTop(view.noteStops.get(k)), view.getNoteStopLeftX(view.noteStops.get(k))) - 2.0F - lift) * scale);
                            }
                        }
                        this.drawText(c, label, x + 3.0F,
                                y, Color.BLACK, typeface,
                                style.height);
                    }
                }
            }
        }
    }
}
