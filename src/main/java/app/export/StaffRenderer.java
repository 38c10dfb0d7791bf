package app.export;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import common.DurationKind;

import layout.BeamGroup;
import layout.LayoutOptions;
import layout.NoteEntry;
import layout.StaffRenderInfo;

import app.model.Chord;
import app.model.DrumMap;
import model.Instrument;
import model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.NoteType;
import model.OctaveSignType;
import app.model.Ornament;
import model.Score;
import app.model.ScoreRect;
import app.model.ScoreUtils;
import app.model.Song;
import app.model.Staff;

import app.ui3.NotationFontMetrics;

import text.ListUtils;

import app.input.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class StaffRenderer {
    public static final int ACCENT_COLOR = Color.rgb(41, 102, 168);
    public ArrayList beamGroups;
    public ArrayList bottomMarkers;
    public ArrayList barLines;
    public ArrayList chordSymbols;
    // Clef in effect for each entry of upperNotes
    public ArrayList instruments;
    // Clef in effect for each entry of lowerNotes
    public ArrayList bottomModes;
    public HashMap fixedOffsets;
    public ArrayList adjustedY;
    public HashMap glyphMap;
    public float contentWidth;
    public float maxWidth;
    public float cellWidth;
    public float baseline;
    public float staffBottom;
    public float staffSpacing;
    public float lineGap;
    public int extraRows;
    public float chordRaise;
    public NotationFontMetrics metrics;
    public Instrument instrument;
    public float glyphSize;
    public boolean showFretboard;
    public Rect bounds;
    public StaffRenderInfo layout;
    public Score score;
    public Song axis;
    public KeySignature keySignature;
    public Mood clef;
    public Staff staff;
    public boolean drawLeftBar;
    public boolean drawRightBar;
    public int rowIndex;
    public float textX;
    public ArrayList upperNotes;
    // x positions of upperNotes
    public ArrayList beamGroups2;
    public ArrayList lowerNotes;
    public ArrayList lowerXPositions;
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
     * True when the bar after this row's last measure opens with a chord whose barre equals
     * timeBeats. False when axis or layout is null, when no entry has a measure, when that measure
     * is not in axis.bars, when it is the final bar, or when the next bar has no notes.
     */
    public static boolean startsNextBar(StaffRenderer renderer, int timeBeats) {
        if (renderer.axis != null) {
            StaffRenderInfo layout = renderer.layout;
            if (layout != null) {
                Measure measure = null;
                // Later entries overwrite earlier ones, so the last entry with a measure decides
                // which bar counts as current.
                for (LayoutOptions options : (List<LayoutOptions>) layout.entries) {
                    Measure optionsMeasure = options.measure;
                    if (optionsMeasure != null) {
                        measure = optionsMeasure;
                    }
                }
                if (measure != null) {
                    int measureIndex = renderer.axis.bars.indexOf(measure);
                    if (measureIndex >= 0) {
                        int nextIndex = measureIndex + 1;
                        if (nextIndex < renderer.axis.bars.size()) {
                            List nextNotes = ((Measure) renderer.axis.bars.get(nextIndex)).notes;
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
     * Drum kits use DrumMap positions shifted by 8. Other instruments use the chord's pitch
     * extremes. rightOffset follows the same rule with the minimum.
     */
    public static int leftOffset(Chord note, boolean isDrumKit) {
        return isDrumKit ? DrumMap.maxPosition(note) + 8 : note.getMaxPitch();
    }

    public static int rightOffset(Chord note, boolean isDrumKit) {
        return isDrumKit ? DrumMap.minPosition(note) + 8 : note.getMinPitch();
    }

    // Groups consecutive notes whose value is not longer than noteValue into beam ranges
    public static ArrayList groupBeams(NoteType noteValue, List notes) {
        short beamDivisor = ScoreUtils.noteValueTicks(noteValue);
        ArrayList groups = new ArrayList();
        int start = -1;

        for (int i1 = 0; i1 < notes.size(); ++i1) {
            if (ScoreUtils.noteValueTicks(((NoteEntry) notes.get(i1)).chord.noteValue) <= beamDivisor) {
                if (start == -1) {
                    start = i1;
                }

                // A run still open at the final note is closed here. Without this, a trailing run
                // of short notes would get no group.
                if (i1 == notes.size() - 1) {
                    BeamGroup group = new BeamGroup();
                    group.start = start;
                    group.end = i1;
                    groups.add(group);
                    start = -1;
                }
            } else if (start != -1) {
                BeamGroup group = new BeamGroup();
                group.start = start;
                group.end = i1 - 1;
                groups.add(group);
                start = -1;
            }
        }

        return groups;
    }

    /**
     * Returns the width of the tight ink bounds from getTextBounds, not the advance width. The
     * text size comes from bracketHeightForSize, not from the dp value directly.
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
     * The ordinal-to-digit mapping is not sequential. Any other ordinal, including 0, yields an
     * empty string.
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
     * True only when the note belongs to a bar and that bar has both notes and auxNotes.
     */
    public static boolean hasBeamGroup(Chord note) {
        Measure measure = note.bar;
        return measure != null && measure.notes.size() > 0 && measure.auxNotes.size() > 0;
    }

    /**
     * -16777216 is 0xFF000000, opaque black (Color.BLACK), as in the other draw calls here.
     */
    public final void drawLabel(Canvas canvas, String text, float x) {
        drawText(canvas, text, x, 2.0F, -16777216, this.boldTypeface2,
                NotationFontMetrics.barlineWidthForSize(this.scoreRect.height));
    }

    // Draws the text with a thin frame around it
    public final void drawBox(Canvas canvas, String text, float x) {
        Typeface rehearsalFont = this.fretTypeface;
        float textSizePx = NotationFontMetrics.barlineWidthForSize(10.0F);
        drawText(canvas, text, x, 14.0F, -16777216, rehearsalFont, textSizePx);
        Rect textBounds = AppUtils.measureTextBounds(text, rehearsalFont, textSizePx);
        int boxWidth = textBounds.width();
        int boxHeight = textBounds.height();
        Paint borderPaint = new Paint();
        borderPaint.setFlags(1);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(0.6F);
        Rect bounds = this.bounds;
        float xLeft = bounds.left + x;
        // The 14 must match the y passed to drawText above, or the frame will not surround the
        // text.
        float textY = bounds.top + 14.0F;
        float xLeftEdge = xLeft - 2.0F;
        float yBottom = textY + 2.0F;
        // The text is treated as sitting entirely above its baseline, with a 2px margin on every
        // side. Example: x 30, bounds at (10,50), text 20x8 gives a frame from x 38 to 62 and y 54
        // to 66.
        float yTop = textY - boxHeight - 2.0F;
        canvas.drawLine(xLeftEdge, yBottom, xLeftEdge, yTop, borderPaint);
        float xRight = xLeft + boxWidth + 2.0F;
        canvas.drawLine(xRight, yBottom, xRight, yTop, borderPaint);
        canvas.drawLine(xLeftEdge, yBottom, xRight, yBottom, borderPaint);
        canvas.drawLine(xLeftEdge, yTop, xRight, yTop, borderPaint);
    }

    public final void drawTempo(Canvas canvas, short tempo, float x) {
        Typeface noteQFont = this.metrics.syncTypeface;
        ScoreRect cell = this.scoreRect;
        float noteQRelHeight = 20.0F;
        // Glyph size is 5 x cell height for heights 4 to 8. Any other height keeps 20.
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

        drawText(canvas, "q", x + 3.0F, 11.0F, -16777216, noteQFont, noteQRelHeight);
        float eqGap = NotationFontMetrics.gapForSize(cell.height);
        drawText(canvas, ListUtils.concat(tempo, "= "), x + 10.0F, 9.0F, -16777216, this.labelTypeface, eqGap);
    }

    // Thick horizontal bar through the middle of the staff with short vertical ends
    public final void drawRepeatMarks(Canvas canvas, float xOffset, float lineWidth) {
        float top = this.bounds.top;
        float lineY = (this.baseline + this.staffBottom) / 2.0F + top;
        float barlinePadding = 20.0F;
        // Widths up to 60 center a bar exactly 20 long. Example: width 40 gives padding 10, so the
        // bar runs from x+10 to x+30. Below width 20 the padding goes negative, and the bar still
        // stays 20 long.
        if (!(lineWidth > 60.0F)) {
            barlinePadding = (lineWidth - 20.0F) / 2.0F;
        }
        Paint barPaint = new Paint();
        barPaint.setStrokeWidth(this.lineGap * 1.5F);
        float startX = xOffset + barlinePadding;
        float endX = xOffset + lineWidth - barlinePadding;
        canvas.drawLine(startX, lineY, endX, lineY, barPaint);
        barPaint.setStrokeWidth(0.4F);
        // Each end tick spans two line gaps above and below the bar.
        canvas.drawLine(startX, lineY - this.lineGap * 2.0F, startX, this.lineGap * 2.0F + lineY, barPaint);
        canvas.drawLine(endX, lineY - this.lineGap * 2.0F, endX, this.lineGap * 2.0F + lineY, barPaint);
    }

    // Draws an octave sign and returns the width it takes
    public final float drawAccidental(Canvas canvas, OctaveSignType sign, float x, float y, float lift, float glyphWidth) {
        // Single-glyph signs return the caller's glyphWidth unchanged. Only the 15ma/15mb labels
        // are measured.
        if (sign != OctaveSignType.O15MA && sign != OctaveSignType.O15MB) {
            char glyph = sign == OctaveSignType.O8VA ? '\u05d8' : '\u05d9';
            drawText(canvas, "" + glyph, x, y, -16777216, this.boldFont, this.textSize);
            return glyphWidth;
        }
        Paint p = new Paint(1);
        p.setTypeface(this.fingeringTypeface);
        p.setTextSize(NotationFontMetrics.octaveTextSizeForSize(this.scoreRect.height));
        Rect digitBounds = new Rect();
        p.getTextBounds("1", 0, 1, digitBounds);
        // y - lift is where drawOctaveLines puts the dashed line. Adding half a digit's height
        // centers the label on that line.
        float octaveLabelY = digitBounds.height() / 2.0F + (y - lift);
        drawText(canvas, sign.getLabel(), x, octaveLabelY, -16777216, this.fingeringTypeface, p.getTextSize());
        // The extra 3 leaves a gap between the label and the start of the dashed line.
        return p.measureText(sign.getLabel()) + 3.0F;
    }

    /**
     * Draws one sign per run of consecutive notes sharing an octave sign, plus a dashed line to
     * the last note of the run.
     */
    public final void drawOctaveLines(Canvas canvas) {
        Paint paint = new Paint();
        ScoreRect scoreRect = this.scoreRect;
        float strokeWidth = NotationFontMetrics.dashStrokeWidthForSize(scoreRect.height);
        float lineLift = 0.0F;
        paint.setPathEffect(new DashPathEffect(new float[]{3.0F, 2.0F}, 0.0F));
        paint.setStrokeWidth(strokeWidth);
        Rect bounds = this.bounds;
        float belowY = bounds.height();
        float size = scoreRect.height;
        float signWidth = 12.0F;
        float aboveY;
        // Sign width, baseline and line lift per staff size. Any size outside 4 to 8 gets zero for
        // all three, and signs below still use the band height.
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

        int i = 0;
        // This upper pass handles signs in either direction. The lower pass below handles only
        // signs that go below.
        while (i < this.upperNotes.size()) {
            Chord note = (Chord) this.upperNotes.get(i);
            if (note.octaveSign != OctaveSignType.OCTAVE_SIGN_NONE) {
                // Last note of the run that shares this octave sign
                int runEnd = i;
                // runEnd stays i for the final note. Otherwise it becomes the last consecutive
                // index with the same sign.
                if (i < this.upperNotes.size() - 1) {
                    for (int next = i + 1; next < this.upperNotes.size(); next++) {
                        if (((Chord) this.upperNotes.get(next)).octaveSign != note.octaveSign) {
                            runEnd = next - 1;
                            break;
                        }
                        if (next == this.upperNotes.size() - 1) {
                            runEnd = this.upperNotes.size() - 1;
                        }
                    }
                }
                float startX = (Float) this.beamGroups2.get(i) - 4.0F;
                float signY;
                if (note.octaveSign.isAbove()) {
                    signY = aboveY;
                } else {
                    signY = belowY;
                }
                float width = drawAccidental(canvas, note.octaveSign, startX, signY, lineLift, signWidth);
                float endX = (Float) this.beamGroups2.get(runEnd);
                // The line is drawn only for runs of two or more notes, and only when the last
                // note lies right of the sign's end.
                if (i < runEnd && endX > startX + width) {
                    float left = bounds.left;
                    float lineY = bounds.top + signY - lineLift;
                    canvas.drawLine(startX + left + width, lineY, left + endX, lineY, paint);
                }
                // Jumps past the whole run, so each run gets only one sign.
                i = runEnd + 1;
            } else {
                i++;
            }
        }

        int k = 0;
        while (k < this.lowerNotes.size()) {
            Chord note = (Chord) this.lowerNotes.get(k);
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
     * Portamento links a note to the next one through a_2.M. Glissando uses a straight line. Both
     * start right of the notehead and end 4 before the next note's x.
     */
    public final void drawGlissandoLines(Canvas canvas) {
        Rect mBand = this.bounds;
        Paint mPaint = new Paint();
        mPaint.setFlags(1);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(1.0F);

        for (int i = 0; i < this.upperNotes.size(); i++) {
            Chord note = (Chord) this.upperNotes.get(i);
            // Both ends of each line are placed with this note's clef, including the next note's
            // pitch. Heights use the lowest pitch of each chord.
            Mood mode = (Mood) this.instruments.get(i);
            if (note.ornament == Ornament.PORTAMENTO) {
                // Portamento is skipped on a rest, or when the following note is a rest.
                if (!note.isRest() && (i >= this.upperNotes.size() - 1 || !((Chord) this.upperNotes.get(i + 1)).isRest())) {
                    // The offset is 7, or 10 for a whole note, plus 3 unless dotCount is exactly
                    // 1.
                    float x1 = (Float) this.beamGroups2.get(i) + (note.noteValue == NoteType.WHOLE ? 10 : 7) + (note.dotCount != 1 ? 3 : 0);
                    float y1 = NotationFontMetrics.advanceForPosition(note.getMinPitch(), mode, this.baseline, this.lineGap, true);
                    float x2;
                    float y2;
                    if (i < this.upperNotes.size() - 1) {
                        Chord nextNote = (Chord) this.upperNotes.get(i + 1);
                        x2 = (Float) this.beamGroups2.get(i + 1) - 4.0F;
                        y2 = NotationFontMetrics.advanceForPosition(nextNote.getMinPitch(), mode, this.baseline, this.lineGap, true);
                    } else {
                        // On the row's last note, the line runs to 2 before the content edge and
                        // stays level.
                        x2 = this.contentWidth - 2.0F;
                        y2 = y1;
                    }
                    Paint paint = new Paint(mPaint);
                    paint.setAntiAlias(true);
                    paint.setStrokeWidth(1.0F);
                    float startX = mBand.left;
                    float startY = mBand.top;
                    android.support.v4.media.session.a_2.M(canvas, startX + x1, startY + y1, startX + x2, startY + y2, this.lineGap, paint);
                }
            } else if (note.ornament == Ornament.GLISSANDO && (i <= 0 || !((Chord) this.upperNotes.get(i - 1)).isRest())) {
                // Glissando is skipped only when the previous note is a rest. Offsets: whole note
                // 12, or 10 with one dot. Any other note 10, or 7 with one dot.
                float noteX = (Float) this.beamGroups2.get(i);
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
                    // With no next note, the line ends 4 higher than it starts.
                    y2 = y1 - 4.0F;
                }
                float baseX = mBand.left;
                float baseY = mBand.top;
                canvas.drawLine(x1 + baseX, y1 + baseY, baseX + x2, baseY + y2, mPaint);
            }
        }

        // Same rules as the upper pass, using the lower notes' x positions and clefs.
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
                    android.support.v4.media.session.a_2.M(canvas, startX + x1, startY + y1, startX + x2, startY + y2, this.lineGap, paint);
                }
            } else if (note.ornament == Ornament.GLISSANDO && (i <= 0 || !((Chord) this.lowerNotes.get(i - 1)).isRest())) {
                float noteX = (Float) this.lowerXPositions.get(i);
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
}
