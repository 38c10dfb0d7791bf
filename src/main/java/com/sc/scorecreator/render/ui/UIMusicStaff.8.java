/*
 * Renders one staff row of the score editor onto the view's canvas. It reads layout and state that
 * other code stores in the public fields before a draw. The single onDraw pass draws the five
 * staff lines and the editing previews first. It then walks the measure layouts left to right,
 * adding each width to a running x offset, and draws signatures, endings, navigation marks,
 * annotations, upper-voice then lower-voice note heads, and barlines; without a staff layout it
 * draws only a clef, key and optional time signature with one closing barline. Last come the end
 * barline, cursor, final mark, selection highlight and a fixed sequence of layer passes picked by
 * clef and compact mode, and useStoredHighlight is cleared so stored highlight states serve one
 * completed draw.
 */
package com.sc.scorecreator.render.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import app.model.BarlineType;
import model.Clef;
import model.Dynamic;
import model.DynamicTexts;
import model.InstrumentKind;
import model.Instruments;
import app.model.KeySignature;
import model.Marking;
import app.model.Measure;
import app.model.Note;
import app.model.NoteHead;
import model.PedalMark;
import model.StaffStyle;
import model.TimeSignature;
import model.Track;

import com.sc.scorecreator.SongEditingActivity;

import strings.StringUtils;

import layout.BeatGrid;
import layout.Palette;
import layout.Screen;
import layout.SignatureGlyphs;
import layout.StaffMetrics;

import notation.AnchorPoint;
import notation.ChordLayout;
import notation.FingeringLayout;
import notation.FretLabelLayout;
import notation.MeasureLayout;
import notation.NoteHeadLayout;
import notation.StaffLayout;
import notation.StringNumberLayout;
import notation.TimeSignatureLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import util.ListUtils;

import enums.EnumOrdinals;

import fonts.TextWidths;

/**
 * All content is painted by the overridden onDraw, which does not call the TextView
 * implementation, so text set on the view is not painted by it. When a pedal start has an anchor,
 * the layout parameters are cast to AbsoluteLayout.LayoutParams, so in that case the view must sit
 * in an AbsoluteLayout.
 */
public class UIMusicStaff extends TextView {
    /**
     * In compact mode, lower-voice heads that would otherwise use defaultColor take this color
     * before their alpha is applied; heads in a highlighted chord keep their highlight color.
     */
    public static final int SECONDARY_VOICE_COLOR = Color.rgb(41, 102, 168);
    /**
     * When true, the draw highlights the 30 dp slot just after the last real measure, taken from
     * measurePositions.
     */
    public boolean highlightNextMeasure;
    public ArrayList noteViews;
    public boolean hasSelectedMeasure;
    public ArrayList labelViews;
    public boolean connectTop;
    public float clefWidth;
    public boolean connectBottom;
    public float staffWidth;
    /**
     * When true, every drawn barline gets an upward connector, and a secondary-staff track skips
     * ending brackets and ending lines.
     */
    public boolean connectedAbove;
    public float barlineInset;
    /**
     * When true, every drawn barline gets a downward connector starting at staffBottom.
     */
    public boolean connectedBelow;
    public float noteSpacing;
    public boolean showAppendArea;
    public float staffTop;
    public Paint stemPaint;
    /**
     * Baseline for note glyphs. On-staff heads are drawn at staffBottom, and off-staff heads at
     * staffBottom minus their own y. Lower barline connectors and beat lines are also measured
     * from here.
     */
    public float staffBottom;
    public Path slurPath;
    /**
     * Optional measure whose clef and time signature are drawn past the last measure of the row;
     * compact mode skips it.
     */
    public MeasureLayout trailingMeasure;
    /**
     * Half the distance between adjacent staff lines. Lines are drawn 2 * halfSpace apart, so the
     * five lines span 8 * halfSpace below staffTop; for example, halfSpace 6 puts lines at
     * staffTop + 0, 12, 24, 36 and 48.
     */
    public float halfSpace;
    public boolean highlightAppendArea;
    public ArrayList noteBounds;
    public List beamGroups;
    /**
     * Recomputed from halfSpace at the start of every draw, so a value written here from outside
     * is overwritten.
     */
    public float lineSpacing;
    public List slurGroups;
    public ArrayList tieGroups;
    public StaffMetrics metrics;
    public List tupletGroups;
    public ArrayList hairpinGroups;
    public HashMap glyphCache;
    /**
     * Holds one BeatGrid per entry of measures, looked up by the same index when beat lines are
     * drawn.
     */
    public List beatGrids;
    public ArrayList measures;
    public SongEditingActivity activity;
    /**
     * Boxed Float x positions read by the next-measure highlight, indexed by the count of
     * non-placeholder measures.
     */
    public ArrayList measurePositions;
    public StaffLayout staffLayout;
    public StaffStyle staffStyle;
    public String staffName;
    public Track track;
    /**
     * When true, chords use their stored highlightState instead of checking playingNotes and
     * selectedNotes. A draw that reaches the end sets it back to false.
     */
    public boolean useStoredHighlight;
    public Typeface musicTypeface;
    public float musicFontSize;
    public Typeface textTypeface;
    public Typeface chordTypeface;
    public Typeface tabTypeface;
    public float textSize;
    public int defaultColor;
    public int highlightColor;
    public int beatLineColor;
    public Clef clef;
    public int playbackColor;
    public KeySignature keySignature;
    public TimeSignature timeSignature;
    public boolean atLineStart;
    /**
     * When true, the last measure of the row gets no closing barline unless drawEndBarline is also
     * set.
     */
    public boolean continuesOnNextLine;
    public ArrayList selectedNotes;
    public boolean drawEndBarline;
    public ArrayList playingNotes;
    /**
     * Consulted for every grace chord; membership in this list alone decides whether the grace
     * heads are highlighted.
     */
    public ArrayList selectedGraceNotes;
    public boolean showTimeSignature;
    public boolean showSongSignature;
    /**
     * Number of the row's first measure; a value of 0 or less turns measure numbering off for the
     * whole row.
     */
    public int measureNumberOffset;
    public boolean showAnnotations;
    public boolean hideMeasureText;
    public boolean showLedgerPreview;
    public boolean ledgerAbove;
    public boolean ledgerBelow;
    /**
     * Set to true whenever a head whose note is the editor's selected note is drawn; this method
     * never sets it back to false.
     */
    public boolean drewCurrentNote;
    /**
     * Horizontal center of the ledger-line preview; the preview is drawn only while this is above
     * 0.
     */
    public float ledgerX;

    /**
     * Besides painting, each draw rewrites the x and y of pedal-start anchors it finds, so their
     * coordinates follow the most recent draw.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        StaffStyle currentStyle = staffStyle;
        // With no staff style nothing is drawn, and the method returns before useStoredHighlight
        // is cleared, so the flag keeps its value for the next draw.
        if (currentStyle == null) {
            return;
        }
        lineSpacing = halfSpace * 2.0F;
        // Width used to center placeholder glyphs and measure-rest heads and to step repeat
        // barlines left of the measure edge. With scale 4 and density 2 it is 4 * 2.5 * 2 = 20 px.
        float glyphWidth = currentStyle.getScale() * 2.5F * Screen.density;
        // Same formula as glyphWidth, read from the style field; it is used only to center beat
        // lines on their beat positions.
        float beatGlyphWidth = staffStyle.getScale() * 2.5F * Screen.density;
        StaffLayout layout = this.staffLayout;
        if (layout != null) {
            ListUtils.fromEnd(1, layout.measures);
        }
        // Compact mode skips the staff lines, append area, ledger preview, clefs, time signatures,
        // repeat-start glyphs, barlines and trailing signatures. It also skips chords outside the
        // active voice and selects a shorter list of layer passes.
        boolean compactMode = isCompactMode();
        // A new Paint is made for each draw, anti-aliased with a 0.6 dp stroke. Its color starts
        // as the Paint default, is switched to highlightColor for some strokes, and is set to
        // defaultColor afterwards.
        Paint paint = new Paint();
        paint.setFlags(1);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(Screen.density * 0.6F);
        float lineY = staffTop;
        // Draws five staff lines from staffTop downward, each 2 * halfSpace below the last, across
        // the full staffWidth.
        if (!compactMode) {
            for (int line = 0; line < 5; line++) {
                canvas.drawLine(0.0F, lineY, staffWidth, lineY, paint);
                lineY += halfSpace * 2.0F;
            }
        }
        // The song-signature highlight depends on whether the first measure holds marks for the
        // current signature mode. Mode 1 checks the treble marks and mode 2 the bass marks; any
        // other mode, or an empty measure list, counts as no marks.
        if (this.showSongSignature) {
            byte signatureMode = this.activity.getSignatureMode();
            boolean hasSignatureMarks;
            if (measures.size() > 0) {
                Measure firstMeasure = (Measure) measures.get(0);
                if (signatureMode == 1 && firstMeasure.getTrebleMarks().size() > 0
                        || signatureMode == 2 && firstMeasure.getBassMarks().size() > 0) {
                    hasSignatureMarks = true;
                } else {
                    hasSignatureMarks = false;
                }
            } else {
                hasSignatureMarks = false;
            }
            float highlightX;
            float highlightWidth;
            // With marks, the highlight covers the signature from x 0 to its width plus 10 dp and
            // gets a separator on its right edge. Without marks, a 15 dp strip starts right after
            // the signature. With density 2 and signature width 60, marks give x 0 and width 80
            // with the separator at 80; no marks give x 60 and width 30.
            if (hasSignatureMarks) {
                float songSignatureWidth = getSongSignatureWidth();
                highlightWidth = Screen.density * 10.0F + songSignatureWidth;
                highlightX = 0.0F;
            } else {
                highlightX = getSongSignatureWidth();
                highlightWidth = Screen.density * 15.0F;
            }
            drawHighlight(canvas, paint, highlightX, highlightWidth);
            paint.setColor(this.highlightColor);
            if (hasSignatureMarks) {
                float separatorX = highlightX + highlightWidth;
                float top = staffTop;
                // The separator runs from staffTop to staffTop + 8 * halfSpace, which is the span
                // from the top staff line to the bottom one.
                canvas.drawLine(separatorX, top, separatorX, halfSpace * 8.0F + top, paint);
            }
            paint.setColor(this.defaultColor);
        }
        // Highlights a 30 dp slot at the position just past the real measures. With 3
        // non-placeholder measures and 5 stored positions it uses measurePositions[3]; if the
        // count reaches the list size, nothing is drawn.
        if (highlightNextMeasure) {
            int size = getNonPlaceHolderMeasures().size();
            if (size < measurePositions.size()) {
                drawHighlight(canvas, paint, (Float) measurePositions.get(size), Screen.density * 30.0F);
            }
        }
        if (showAppendArea && !compactMode) {
            float appendY = staffTop;
            for (int line = 0; line < 5; line++) {
                float startX = staffWidth;
                canvas.drawLine(startX, appendY, Screen.density * 150.0F + startX, appendY, paint);
                appendY += halfSpace * 2.0F;
            }
            // The highlighted append area redraws the same lines from 5 dp to 145 dp past
            // staffWidth in highlightColor, leaving a 5 dp plain margin at each end.
            if (highlightAppendArea) {
                paint.setColor(this.highlightColor);
                float highlightY = staffTop;
                for (int line = 0; line < 5; line++) {
                    float startX = staffWidth;
                    float density = Screen.density;
                    canvas.drawLine(density * 5.0F + startX, highlightY, density * 145.0F + startX, highlightY, paint);
                    highlightY += halfSpace * 2.0F;
                }
                paint.setColor(this.defaultColor);
            }
        }
        // Previews five ledger lines, each 20 dp long and centered on ledgerX; ledgerAbove wins
        // when both flags are set.
        if (showLedgerPreview && ledgerX > 0.0F && !compactMode) {
            paint.setColor(this.highlightColor);
            if (ledgerAbove) {
                // Above the staff, the first preview line sits one line spacing above staffTop,
                // and each following one a further 2 * halfSpace up.
                float ledgerY = staffTop - halfSpace * 2.0F;
                for (int line = 0; line < 5; line++) {
                    float centerX = ledgerX;
                    float halfLength = Screen.density * 10.0F;
                    canvas.drawLine(centerX - halfLength, ledgerY, halfLength + centerX, ledgerY, paint);
                    ledgerY -= halfSpace * 2.0F;
                }
            } else if (ledgerBelow) {
                float top = staffTop;
                float ledgerY = halfSpace * 10.0F + top;
                for (int line = 0; line < 5; line++) {
                    float centerX = ledgerX;
                    float halfLength = Screen.density * 10.0F;
                    canvas.drawLine(centerX - halfLength, ledgerY, halfLength + centerX, ledgerY, paint);
                    ledgerY += halfSpace * 2.0F;
                }
            }
            paint.setColor(this.defaultColor);
        }
        // Cleared on every draw and set again only if some measure layout in this row is selected,
        // placeholders included.
        hasSelectedMeasure = false;
        StaffLayout currentLayout = this.staffLayout;
        float selectedX;
        float endBarlineWidth;
        int endBarline;
        // With a layout, selectedX stays -1 and endBarline stays 0 unless a measure sets them; an
        // endBarline of 0 means no closing barline is drawn after the loop.
        if (currentLayout != null) {
            List layouts = currentLayout.measures;
            // Collects measures whose closing point was found while scanning an ending from its
            // start. The ending-line step skips them, so a closed ending is not drawn twice.
            ArrayList closedEndings = new ArrayList<>();
            selectedX = -1.0F;
            endBarline = 0;
            // Running left edge of the current measure. Each layout's width is added after that
            // measure is drawn, so every per-measure x is a stored offset plus measureX.
            float measureX = 0.0F;
            endBarlineWidth = 0.0F;
            float firstStart = 0.0F;
            for (int index = 0; index < layouts.size(); index++) {
                MeasureLayout measureLayout = (MeasureLayout) layouts.get(index);
                if (index == 0) {
                    // Left edge of the first measure's content, used as the start of lines for
                    // endings that began on an earlier row.
                    firstStart = measureLayout.getStartOffset();
                }
                boolean placeholder = measureLayout.placeholder;
                String navigationText = null;
                if (placeholder) {
                    // A placeholder draws one glyph centered in the measure. Width 100 at measureX
                    // 200 with glyphWidth 20 gives center 250 and glyph x 240. The glyph is marked
                    // selected when its measure is the selection's measure, and the track's label,
                    // if any, is centered on the same point.
                    float center = measureLayout.getWidth() / 2.0F + measureX;
                    float halfGlyph = glyphWidth / 2.0F;
                    float placeholderX = center - halfGlyph;
                    drawPlaceholder(canvas, placeholderX, measureLayout.getMeasure() == this.activity.selection.getMeasure());
                    Track placeholderTrack = this.track;
                    String label;
                    if (placeholderTrack != null) {
                        label = placeholderTrack.getPlaceholderLabel(measureLayout.getMeasure());
                    } else {
                        label = null;
                    }
                    if (label != null) {
                        drawPlaceholderLabel(canvas, label, placeholderX + halfGlyph);
                    }
                } else if (measureLayout.selected) {
                    selectedX = measureLayout.getStartOffset() + measureX;
                }
                if (measureLayout.selected) {
                    hasSelectedMeasure = true;
                }
                if (measureLayout.showsTempo()) {
                    drawTempo(canvas, measureLayout.getMeasure().getTempo(), measureX);
                }
                boolean numbered;
                // Style 0 numbers only the first measure of the row, and only when its number
                // exceeds 1. Other styles number every measure whose number (offset plus index) is
                // a multiple of 5 above 1; with offset 3, indexes 2 and 7 show 5 and 10. The
                // numbered flag shifts rehearsal marks and annotations 12 dp to the right.
                if (measureNumberOffset > 0) {
                    if (Screen.getMeasureNumberStyle() == 0) {
                        if (index != 0) {
                            numbered = false;
                        } else {
                            int number = measureNumberOffset;
                            if (number <= 1) {
                                numbered = false;
                            } else {
                                drawMeasureNumber(canvas, number, measureX);
                                numbered = true;
                            }
                        }
                    } else {
                        int number = measureNumberOffset + index;
                        if (number % 5 != 0 || number <= 1) {
                            numbered = false;
                        } else {
                            drawMeasureNumber(canvas, number, measureX);
                            numbered = true;
                        }
                    }
                } else {
                    numbered = false;
                }
                // Clef and time-signature glyphs use offsets stored in the layout, relative to the
                // measure's left edge. A time symbol replaces the stacked numerator and
                // denominator.
                if (!compactMode && measureLayout.getClefGlyph() != null) {
                    drawStaffGlyphs(canvas, measureLayout.getClefGlyph().text, measureLayout.getClefGlyph().offset + measureX, this.defaultColor);
                }
                if (!compactMode && measureLayout.getTimeSignature() != null) {
                    TimeSignatureLayout time = measureLayout.getTimeSignature();
                    if (time.getSymbol() != null) {
                        drawStaffGlyphs(canvas, time.getSymbol(), time.symbolOffset + measureX, this.defaultColor);
                    } else {
                        drawStaffGlyphs(canvas, time.numerator, time.numeratorOffset + measureX, this.defaultColor);
                        drawStaffGlyphs(canvas, time.denominator, time.denominatorOffset + measureX, this.defaultColor);
                    }
                }
                float contentX;
                // A repeat start on the row's first measure is drawn at its own x, which also
                // becomes contentX, the left edge used for endings and navigation marks. measureX
                // is 0 for the first measure, so that x needs no offset.
                if (!compactMode && index == 0 && measureLayout.hasRepeatStart()) {
                    drawStaffGlyphs(canvas, "#", measureLayout.getRepeatStartX(), this.defaultColor);
                    contentX = measureLayout.getRepeatStartX();
                } else {
                    contentX = measureX;
                }
                Track endingTrack = this.track;
                // Ending types 2 and 3 start an ending bracket, which a secondary staff connected
                // above skips. The scan sums widths from this measure forward until one closes the
                // ending, and records that measure in closedEndings; reaching the end of the row
                // leaves the bracket open.
                if (endingTrack != null && (!endingTrack.isSecondaryStaff() || !connectedAbove)
                        && (measureLayout.getEndingType() == 2 || measureLayout.getEndingType() == 3)) {
                    int next = index;
                    float endingWidth = 0.0F;
                    boolean closed;
                    while (true) {
                        if (next >= layouts.size()) {
                            closed = false;
                            break;
                        }
                        MeasureLayout following = (MeasureLayout) layouts.get(next);
                        endingWidth = following.getWidth() + endingWidth;
                        if (following.closesEnding) {
                            closedEndings.add(following);
                            closed = true;
                            break;
                        }
                        next++;
                    }
                    float endingX;
                    // On the first measure without a repeat start, the bracket moves 15 dp right
                    // and is shortened by the same amount; with a repeat start, it begins at the
                    // repeat glyph and is shortened by that x. For example, widths 100 and 120
                    // with density 2 give x 30 and width 190.
                    if (index == 0) {
                        if (!measureLayout.hasRepeatStart()) {
                            float indent = Screen.density * 15.0F;
                            endingX = indent + contentX;
                            endingWidth -= indent;
                        } else {
                            endingWidth -= measureLayout.getRepeatStartX();
                            endingX = contentX;
                        }
                    } else {
                        endingX = contentX;
                    }
                    boolean firstEnding;
                    // Type 2 is passed as the first-ending flag, and type 3 as the other kind.
                    if (measureLayout.getEndingType() == 2) {
                        firstEnding = true;
                    } else {
                        firstEnding = false;
                    }
                    drawEnding(canvas, firstEnding, endingX, endingWidth, closed);
                }
                Track endingLineTrack = this.track;
                // A measure that closes an ending not started in this row draws a line from the
                // row's first content start to its own right edge. If the ending started in this
                // row, the scan above already added the closing measure to closedEndings, so it is
                // skipped here.
                if (endingLineTrack != null && (!endingLineTrack.isSecondaryStaff() || !connectedAbove)
                        && measureLayout.closesEnding && !closedEndings.contains(measureLayout)) {
                    drawEndingLine(canvas, firstStart, measureLayout.getWidth() + measureX - firstStart);
                }
                // Navigation marks 2 and 3 are drawn at contentX, 25 dp further right on the row's
                // first measure unless a repeat start already moved contentX.
                if (measureLayout.getNavigationMark() == 2) {
                    drawStaffGlyphs(canvas, "Y", (index == 0 && !measureLayout.hasRepeatStart() ? Screen.density * 25.0F : 0.0F) + contentX, this.defaultColor);
                }
                if (measureLayout.getNavigationMark() == 3) {
                    drawStaffGlyphs(canvas, "Z", contentX + (index == 0 && !measureLayout.hasRepeatStart() ? Screen.density * 25.0F : 0.0F), this.defaultColor);
                }
                // The section name is drawn 10 units right of the measure's left edge, and only
                // when it is non-empty.
                if (measureLayout.getSectionName() != null && measureLayout.getSectionName().length() > 0) {
                    drawSectionName(canvas, measureLayout.getSectionName(), measureX + 10.0F);
                }
                boolean hasRehearsalMark;
                if (measureLayout.getMeasure() != null && measureLayout.getMeasure().getRehearsalMark() != null
                        && measureLayout.getMeasure().getRehearsalMark().length() > 0) {
                    hasRehearsalMark = true;
                } else {
                    hasRehearsalMark = false;
                }
                // The rehearsal mark x is measureX - 5 dp but never below 3 dp, plus 12 dp when a
                // number is drawn. With density 2, measureX 0 gives max(6, -10) = 6, and measureX
                // 200 gives 190, or 214 when numbered.
                if (hasRehearsalMark) {
                    float density = Screen.density;
                    float markX = Math.max(density * 3.0F, measureX - density * 5.0F);
                    if (numbered) {
                        markX += Screen.density * 12.0F;
                    }
                    drawRehearsalMark(canvas, measureLayout.getMeasure().getRehearsalMark(), markX);
                }
                if (this.showAnnotations && !hideMeasureText && measureLayout.getMeasure() != null
                        && measureLayout.getMeasure().hasText() && measureLayout.getMeasure().getText() != null
                        && measureLayout.getMeasure().getText().length() > 0) {
                    // Measure text needs annotations shown, hideMeasureText off and non-empty
                    // text; its x comes from getMeasureTextX given the numbering and rehearsal
                    // flags computed above.
                    float textX = getMeasureTextX(measureLayout, measureX, numbered, hasRehearsalMark);
                    drawMeasureText(canvas, measureLayout.getMeasure().getText(), textX);
                }
                boolean annotationsShown = this.showAnnotations;
                Dynamic noDynamic = Dynamic.NONE;
                if (annotationsShown && measureLayout.getMeasure() != null && measureLayout.getMeasure().getDynamic() != noDynamic) {
                    Track dynamicTrack = this.track;
                    // The track's first measure gets no dynamic here.
                    if (dynamicTrack == null || dynamicTrack.getMeasures().isEmpty()
                            || measureLayout.getMeasure() != this.track.getMeasures().get(0)) {
                        // Dynamics start from the same base as rehearsal marks. A non-compact
                        // tempo on this measure replaces that base with the tempo's width plus 10
                        // dp past measureX, and the result is never left of getAnnotationStartX.
                        float density = Screen.density;
                        float dynamicX = Math.max(density * 3.0F, measureX - density * 5.0F);
                        if (numbered) {
                            dynamicX += Screen.density * 12.0F;
                        }
                        if (measureLayout.showsTempo() && !measureLayout.getMeasure().isTempoCompact()) {
                            dynamicX = getTempoWidth(measureLayout.getMeasure().getTempo()) + measureX + Screen.density * 10.0F;
                        }
                        float startX = Math.max(dynamicX, getAnnotationStartX(measureLayout, measureX, numbered, hasRehearsalMark));
                        drawDynamic(canvas, DynamicTexts.forDynamic(measureLayout.getMeasure().getDynamic()), startX);
                    }
                }
                boolean markingsShown = this.showAnnotations;
                Marking noMarking = Marking.NONE;
                // Markings follow the dynamic on the same baseline. When this measure draws a
                // dynamic (set, and not the track's first measure), the marking moves right by the
                // dynamic's width plus 8 dp. fitAnnotationX then adjusts x using the marking's
                // width, and the text is drawn at y 17 dp in chord color and chord typeface.
                if (markingsShown && measureLayout.getMeasure() != null && measureLayout.getMeasure().getMarking() != noMarking) {
                    float density = Screen.density;
                    float markingX = Math.max(density * 3.0F, measureX - density * 5.0F);
                    if (numbered) {
                        markingX += Screen.density * 12.0F;
                    }
                    if (measureLayout.showsTempo() && !measureLayout.getMeasure().isTempoCompact()) {
                        markingX = getTempoWidth(measureLayout.getMeasure().getTempo()) + measureX + Screen.density * 10.0F;
                    }
                    Track markingTrack = this.track;
                    boolean firstTrackMeasure;
                    if (markingTrack != null && !markingTrack.getMeasures().isEmpty()
                            && measureLayout.getMeasure() == this.track.getMeasures().get(0)) {
                        firstTrackMeasure = true;
                    } else {
                        firstTrackMeasure = false;
                    }
                    if (measureLayout.getMeasure().getDynamic() != noDynamic && !firstTrackMeasure) {
                        float dynamicWidth = getChordTextWidth(DynamicTexts.forDynamic(measureLayout.getMeasure().getDynamic()));
                        markingX = Screen.density * 8.0F + dynamicWidth + markingX;
                    }
                    String markingText = getMarkingText(measureLayout.getMeasure().getMarking());
                    float textX = fitAnnotationX(measureLayout, measureX, Math.max(markingX, getAnnotationStartX(measureLayout, measureX, numbered, hasRehearsalMark)), getChordTextWidth(markingText));
                    float fontSize = StaffMetrics.chordTextSize(staffStyle.chordFontSize);
                    drawText(canvas, markingText, textX, Screen.density * 17.0F, Palette.chordColor, chordTypeface, fontSize);
                }
                String extraText;
                // Extra marking text stacks after both the dynamic and the marking, each step
                // adding its width plus 8 dp. With density 2, base 6, dynamic width 20 and marking
                // width 30, the dynamic-shifted x is 42 and the extra text starts at 88, before
                // the annotation-start and fit adjustments.
                if (this.showAnnotations && measureLayout.getMeasure() != null) {
                    extraText = getExtraMarkingText(measureLayout.getMeasure());
                } else {
                    extraText = null;
                }
                if (extraText != null) {
                    float density = Screen.density;
                    float extraX = Math.max(density * 3.0F, measureX - density * 5.0F);
                    if (numbered) {
                        extraX += Screen.density * 12.0F;
                    }
                    if (measureLayout.showsTempo() && !measureLayout.getMeasure().isTempoCompact()) {
                        extraX = getTempoWidth(measureLayout.getMeasure().getTempo()) + measureX + Screen.density * 10.0F;
                    }
                    Track extraTrack = this.track;
                    boolean firstTrackMeasure = extraTrack != null && !extraTrack.getMeasures().isEmpty()
                            && measureLayout.getMeasure() == this.track.getMeasures().get(0);
                    if (measureLayout.getMeasure().getDynamic() != noDynamic && !firstTrackMeasure) {
                        float dynamicWidth = getChordTextWidth(DynamicTexts.forDynamic(measureLayout.getMeasure().getDynamic()));
                        extraX += Screen.density * 8.0F + dynamicWidth;
                    }
                    if (measureLayout.getMeasure().getMarking() != noMarking) {
                        float markingWidth = getChordTextWidth(getMarkingText(measureLayout.getMeasure().getMarking()));
                        extraX += Screen.density * 8.0F + markingWidth;
                    }
                    float textX = fitAnnotationX(measureLayout, measureX, Math.max(extraX, getAnnotationStartX(measureLayout, measureX, numbered, hasRehearsalMark)), getChordTextWidth(extraText));
                    float fontSize = StaffMetrics.chordTextSize(staffStyle.chordFontSize);
                    drawText(canvas, extraText, textX, Screen.density * 17.0F, Palette.chordColor, chordTypeface, fontSize);
                }
                // Placeholder measures draw no chords. Real measures draw the upper voice with all
                // decorations, then the lower voice.
                if (!measureLayout.placeholder) {
                    ArrayList upperChords = measureLayout.upperVoice;
                    int chordCount = upperChords.size();
                    int chordIndex = 0;
                    NoteHead crossHead;
                    NoteHead triangleHead;
                    while (true) {
                        // The head-type constants are read on each pass and compared by identity
                        // in the head and grace branches below.
                        triangleHead = NoteHead.TRIANGLE;
                        crossHead = NoteHead.X;
                        if (chordIndex >= chordCount) {
                            break;
                        }
                        Object item = upperChords.get(chordIndex);
                        chordIndex++;
                        ChordLayout chord = (ChordLayout) item;
                        // In compact mode, chords that are not in the active voice are skipped
                        // entirely; layouts without a chord object are still drawn.
                        if (compactMode && chord.getChord() != null && !chord.getChord().isInActiveVoice()) {
                            continue;
                        }
                        if (chord.getNoteHeads() != null) {
                            boolean measureRest;
                            if (chord.getChord() != null && chord.getChord().isMeasureRest()) {
                                measureRest = true;
                            } else {
                                measureRest = false;
                            }
                            // 0: normal, 1: selected, 2: playing
                            int highlight;
                            // Stored states take precedence. Otherwise playback beats selection,
                            // so a chord that is both playing and selected gets 2.
                            if (useStoredHighlight) {
                                highlight = chord.highlightState;
                            } else if (playingNotes.contains(chord.getChord())) {
                                highlight = 2;
                            } else if (this.selectedNotes.contains(chord.getChord())) {
                                highlight = 1;
                            } else {
                                highlight = 0;
                            }
                            ArrayList heads = (ArrayList) chord.getNoteHeads();
                            int headCount = heads.size();
                            int headIndex = 0;
                            while (headIndex < headCount) {
                                Object headItem = heads.get(headIndex);
                                headIndex++;
                                NoteHeadLayout head = (NoteHeadLayout) headItem;
                                float headX;
                                if (measureRest) {
                                    // A measure rest ignores its head's x and is centered in the
                                    // measure using glyphWidth.
                                    headX = measureLayout.getCenterX() + measureX - glyphWidth / 2.0F;
                                } else {
                                    headX = head.getX() + measureX;
                                }
                                SongEditingActivity editor = this.activity;
                                Note headNote;
                                int color;
                                // The head whose note is the editor's current selection gets
                                // highlightColor whatever the chord state, and sets
                                // drewCurrentNote.
                                if (editor != null && (headNote = head.note) != null && headNote == editor.selection.note) {
                                    color = this.highlightColor;
                                    drewCurrentNote = true;
                                } else if (highlight == 0) {
                                    color = this.defaultColor;
                                } else if (highlight == 1) {
                                    color = this.highlightColor;
                                } else {
                                    color = playbackColor;
                                }
                                // In compact mode, unhighlighted upper-voice heads are faded by
                                // the alpha from getVoiceAlpha with the false flag.
                                if (compactMode && highlight == 0) {
                                    color = withAlpha(color, getVoiceAlpha(chord.getChord(), false));
                                }
                                float headY;
                                // Off-staff heads carry their own y, measured up from staffBottom;
                                // on-staff heads sit on staffBottom itself. The NotationDrawing
                                // helpers below use this computed y, while drawGlyphAt takes the
                                // raw head y.
                                if (head.isOffStaff()) {
                                    headY = staffBottom - head.getY();
                                } else {
                                    headY = staffBottom;
                                }
                                String tabText = head.tabText;
                                // Tab notes are drawn as text with the head glyph, in the bold
                                // default typeface or tabTypeface, at textSize(scale) times the
                                // head's scale. A scale of 0, a negative scale or NaN fails the >
                                // 0 test and becomes 1.
                                if (tabText != null) {
                                    String glyph = "" + head.getGlyph();
                                    Typeface font = this.musicTypeface;
                                    float fontSize = this.musicFontSize;
                                    Typeface typeface = head.bold ? Typeface.DEFAULT_BOLD : tabTypeface;
                                    float scaledSize = StaffMetrics.textSize(staffStyle.getScale());
                                    float scale = head.scale;
                                    if (!(scale > 0.0F)) {
                                        scale = 1.0F;
                                    }
                                    android.support.v4.media.session.NotationDrawing.drawTabNote(canvas, tabText, glyph, headX, headY, font, fontSize, typeface,
                                            scale * scaledSize, color);
                                } else if (head.getHeadType() != crossHead && head.getHeadType() != NoteHead.DIAMOND && head.getHeadType() != triangleHead
                                        && head.getHeadType() != NoteHead.SLASH) {
                                    if (head.decoration != 0) {
                                        String glyph = "" + head.getGlyph();
                                        Typeface font = this.musicTypeface;
                                        float fontSize = this.musicFontSize;
                                        int decoration = head.decoration;
                                        float density = Screen.density;
                                        android.support.v4.media.session.NotationDrawing.drawFramedHead(canvas, glyph, headX, headY, font, fontSize, decoration, color,
                                                density * 3.0F, 1.1F * density);
                                    } else if (head.isOffStaff()) {
                                        drawGlyphAt(canvas, head.getGlyph(), headX, head.getY(), color);
                                    } else {
                                        drawGlyph(canvas, head.getGlyph(), headX, color);
                                    }
                                } else {
                                    android.support.v4.media.session.NotationDrawing.drawNoteHead(canvas, head.getHeadType(), head.filled, "" + head.getGlyph(), headX, headY,
                                            this.musicTypeface, this.musicFontSize, color, Screen.density * 1.0F);
                                }
                                NoteHead headType = head.getHeadType();
                                NoteHead ghostHead = NoteHead.GHOST;
                                // Ghost heads get a second, unfilled drawNoteHead pass on top of
                                // the one already drawn.
                                if (headType == ghostHead) {
                                    android.support.v4.media.session.NotationDrawing.drawNoteHead(canvas, ghostHead, false, "" + head.getGlyph(), headX, headY,
                                            this.musicTypeface, this.musicFontSize, color, Screen.density * 1.0F);
                                }
                                int markType = head.markType;
                                // Head brackets are drawn when markType is non-zero or showMark is
                                // set.
                                if (markType != 0 || head.showMark) {
                                    android.support.v4.media.session.NotationDrawing.drawHeadBrackets(canvas, markType, head.showMark, "" + head.getGlyph(), headX, headY,
                                            this.musicTypeface, this.musicFontSize, color, Screen.density * 1.0F);
                                }
                                // The staccato dot uses the same y rule as the head, with 2.5 dp
                                // and 1 dp size arguments.
                                if (head.staccato) {
                                    float dotY = head.isOffStaff() ? staffBottom - head.getY() : staffBottom;
                                    String glyph = "" + head.getGlyph();
                                    Typeface font = this.musicTypeface;
                                    float fontSize = this.musicFontSize;
                                    float density = Screen.density;
                                    android.support.v4.media.session.NotationDrawing.drawHeadDot(canvas, glyph, headX, dotY, font, fontSize, color, density * 2.5F,
                                            density * 1.0F);
                                }
                            }
                            // Fingerings, string numbers and fret labels share one placement.
                            // Their x comes from the item, or is centered for a measure rest, and
                            // their y is the note's staff position under this staff's clef plus 1,
                            // 2 or 3 dp for close, normal or far; close wins if both flags are
                            // set. Their color follows the chord highlight only, not the
                            // current-note override.
                            if (chord.getFingerings() != null) {
                                ArrayList fingerings = (ArrayList) chord.getFingerings();
                                int fingeringCount = fingerings.size();
                                int fingeringIndex = 0;
                                while (fingeringIndex < fingeringCount) {
                                    Object fingeringItem = fingerings.get(fingeringIndex);
                                    fingeringIndex++;
                                    FingeringLayout fingering = (FingeringLayout) fingeringItem;
                                    float fingeringX = measureRest ? measureLayout.getCenterX() + measureX - glyphWidth / 2.0F : fingering.x + measureX;
                                    int fingeringColor = highlight == 0 ? this.defaultColor : highlight == 1 ? this.highlightColor : playbackColor;
                                    Note fingeredNote = fingering.note;
                                    byte position = fingeredNote.getPosition();
                                    Clef noteClef = this.clef;
                                    float top = staffTop;
                                    float space = halfSpace;
                                    float noteY = StaffMetrics.noteY(position, noteClef, top, space, false);
                                    float fingeringY = (fingering.close ? Screen.density * 1.0F : fingering.far ? Screen.density * 3.0F : Screen.density * 2.0F) + noteY;
                                    drawText(canvas, fingering.note.getFingering(), fingeringX, fingeringY, fingeringColor, StaffMetrics.getInstance().getFingeringTypeface(), Screen.density * 9.0F);
                                }
                            }
                            // String numbers show the note's string label in the string-number
                            // typeface at 9 dp.
                            if (chord.getStringNumbers() != null) {
                                ArrayList stringNumbers = (ArrayList) chord.getStringNumbers();
                                int stringCount = stringNumbers.size();
                                int stringIndex = 0;
                                while (stringIndex < stringCount) {
                                    Object stringItem = stringNumbers.get(stringIndex);
                                    stringIndex++;
                                    StringNumberLayout stringNumber = (StringNumberLayout) stringItem;
                                    float stringX = measureRest ? measureLayout.getCenterX() + measureX - glyphWidth / 2.0F : stringNumber.x + measureX;
                                    int stringColor = highlight == 0 ? this.defaultColor : highlight == 1 ? this.highlightColor : playbackColor;
                                    Note stringNote = stringNumber.note;
                                    byte position = stringNote.getPosition();
                                    Clef noteClef = this.clef;
                                    float top = staffTop;
                                    float space = halfSpace;
                                    float noteY = StaffMetrics.noteY(position, noteClef, top, space, false);
                                    float stringY = (stringNumber.close ? Screen.density * 1.0F : stringNumber.far ? Screen.density * 3.0F : Screen.density * 2.0F) + noteY;
                                    drawText(canvas, stringNumber.note.getStringLabel(), stringX, stringY, stringColor, StaffMetrics.getInstance().getStringNumberTypeface(), Screen.density * 9.0F);
                                }
                            }
                            // Fret labels are drawn unless hideFretLabels() returns true. They
                            // show the note's fret value formatted by fretText, in the alternate
                            // style when the track's instrument uses it, at 11 dp.
                            if (chord.fretLabels != null && !hideFretLabels()) {
                                ArrayList fretLabels = chord.fretLabels;
                                int labelCount = fretLabels.size();
                                int labelIndex = 0;
                                while (labelIndex < labelCount) {
                                    Object labelItem = fretLabels.get(labelIndex);
                                    labelIndex++;
                                    FretLabelLayout fretLabel = (FretLabelLayout) labelItem;
                                    float labelX = measureRest ? measureLayout.getCenterX() + measureX - glyphWidth / 2.0F : fretLabel.x + measureX;
                                    int labelColor = highlight == 0 ? this.defaultColor : highlight == 1 ? this.highlightColor : playbackColor;
                                    Note labelNote = fretLabel.note;
                                    byte position = labelNote.getPosition();
                                    Clef noteClef = this.clef;
                                    float top = staffTop;
                                    float space = halfSpace;
                                    float noteY = StaffMetrics.noteY(position, noteClef, top, space, false);
                                    float labelY = (fretLabel.close ? Screen.density * 1.0F : fretLabel.far ? Screen.density * 3.0F : Screen.density * 2.0F) + noteY;
                                    Track labelTrack = this.track;
                                    boolean alternateLabels = labelTrack != null && Instruments.usesAlternateLabels(labelTrack.getInstrument());
                                    drawText(canvas, android.support.v4.media.session.NotationDrawing.fretText(fretLabel.note.getFretValue(), alternateLabels), labelX, labelY, labelColor,
                                            StaffMetrics.getInstance().getFretLabelTypeface(), Screen.density * 11.0F);
                                }
                            }
                            // Grace chords take highlightColor when listed in selectedGraceNotes
                            // and defaultColor otherwise. Playback and current-note state do not
                            // affect them, and a measure rest does not move them.
                            if (chord.getGraceNotes() != null) {
                                ArrayList graceChords = (ArrayList) chord.getGraceNotes();
                                int graceCount = graceChords.size();
                                int graceIndex = 0;
                                while (graceIndex < graceCount) {
                                    Object graceItem = graceChords.get(graceIndex);
                                    graceIndex++;
                                    ChordLayout grace = (ChordLayout) graceItem;
                                    boolean graceSelected = this.selectedGraceNotes.contains(grace.getChord());
                                    ArrayList graceHeads = (ArrayList) grace.getNoteHeads();
                                    int graceHeadCount = graceHeads.size();
                                    int graceHeadIndex = 0;
                                    while (graceHeadIndex < graceHeadCount) {
                                        Object graceHeadItem = graceHeads.get(graceHeadIndex);
                                        graceHeadIndex++;
                                        NoteHeadLayout head = (NoteHeadLayout) graceHeadItem;
                                        float headX = head.getX() + measureX;
                                        int graceColor;
                                        if (!graceSelected) {
                                            graceColor = this.defaultColor;
                                        } else if (graceSelected) {
                                            graceColor = this.highlightColor;
                                        } else {
                                            graceColor = playbackColor;
                                        }
                                        // Cross and triangle grace heads are drawn by drawNoteHead
                                        // at staffBottom minus their y, with a 0.8 dp size
                                        // argument; every other type, diamond and slash included,
                                        // uses drawGlyphAt.
                                        if (head.getHeadType() != crossHead && head.getHeadType() != triangleHead) {
                                            drawGlyphAt(canvas, head.getGlyph(), headX, head.getY(), graceColor);
                                        } else {
                                            android.support.v4.media.session.NotationDrawing.drawNoteHead(canvas, head.getHeadType(), false, "" + head.getGlyph(),
                                                    headX, staffBottom - head.getY(), this.musicTypeface, this.musicFontSize, graceColor, Screen.density * 0.8F);
                                        }
                                    }
                                }
                            }
                            // A pedal start also moves its kind-4 anchor, in the parent layout's
                            // coordinates, to 60 dp right of the mark, or 60 dp left when the
                            // right side would pass staffWidth, and to 20 dp below staffBottom.
                            // With density 2, pedalX 500 and staffWidth 520, the right side
                            // reaches 620, past the edge, so x becomes the layout x + 380. The
                            // mark is highlighted when that anchor is the selection's anchor, and
                            // stays in defaultColor when no anchor is found.
                            if (chord.getChord().getPedalMark() == PedalMark.PEDAL_MARK_START) {
                                int pedalColor = this.defaultColor;
                                float pedalX = chord.position + measureX;
                                AnchorPoint anchor = findAnchor(4, chord.getChord());
                                if (anchor != null) {
                                    AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) getLayoutParams();
                                    float density = Screen.density;
                                    float offset = 60.0F * density;
                                    if (offset + pedalX < staffWidth) {
                                        anchor.x = layoutParams.x + pedalX + offset;
                                    } else {
                                        anchor.x = layoutParams.x + pedalX - offset;
                                    }
                                    anchor.y = density * 20.0F + (layoutParams.y + staffBottom);
                                    if (anchor == this.activity.selection.getAnchor()) {
                                        pedalColor = this.highlightColor;
                                    }
                                }
                                // Pedal glyphs sit 5 px above the bottom of the view, not at a
                                // position relative to the staff lines.
                                drawText(canvas, "\u0972", chord.position + measureX, getLayoutParams().height - 5, pedalColor, this.musicTypeface, this.musicFontSize);
                            } else if (chord.getChord().getPedalMark() == PedalMark.PEDAL_MARK_STOP) {
                                drawText(canvas, "\u0973", chord.position + measureX, getLayoutParams().height - 5, this.defaultColor, this.musicTypeface, this.musicFontSize);
                            }
                        }
                    }
                    // The lower voice uses the same skipping, highlight and current-note rules as
                    // the upper voice. It draws only heads, every head type as a plain glyph, and
                    // grace notes, with no tab text, fingerings, labels or pedals.
                    ArrayList lowerChords = measureLayout.lowerVoice;
                    int lowerCount = lowerChords.size();
                    int lowerIndex = 0;
                    while (lowerIndex < lowerCount) {
                        Object item = lowerChords.get(lowerIndex);
                        lowerIndex++;
                        ChordLayout chord = (ChordLayout) item;
                        if (compactMode && chord.getChord() != null && !chord.getChord().isInActiveVoice()) {
                            continue;
                        }
                        if (chord.getNoteHeads() != null) {
                            boolean measureRest = chord.getChord() != null && chord.getChord().isMeasureRest();
                            int highlight;
                            if (useStoredHighlight) {
                                highlight = chord.highlightState;
                            } else if (playingNotes.contains(chord.getChord())) {
                                highlight = 2;
                            } else if (this.selectedNotes.contains(chord.getChord())) {
                                highlight = 1;
                            } else {
                                highlight = 0;
                            }
                            ArrayList heads = (ArrayList) chord.getNoteHeads();
                            int headCount = heads.size();
                            int headIndex = 0;
                            while (headIndex < headCount) {
                                Object headItem = heads.get(headIndex);
                                headIndex++;
                                NoteHeadLayout head = (NoteHeadLayout) headItem;
                                float headX;
                                if (measureRest) {
                                    headX = measureLayout.getCenterX() + measureX - glyphWidth / 2.0F;
                                } else {
                                    headX = head.getX() + measureX;
                                }
                                SongEditingActivity editor = this.activity;
                                Note headNote;
                                int color;
                                if (editor != null && (headNote = head.note) != null && headNote == editor.selection.note) {
                                    color = this.highlightColor;
                                    drewCurrentNote = true;
                                } else if (highlight == 0) {
                                    color = this.defaultColor;
                                } else if (highlight == 1) {
                                    color = this.highlightColor;
                                } else {
                                    color = playbackColor;
                                }
                                // In compact mode, unhighlighted lower-voice heads that would use
                                // defaultColor switch to SECONDARY_VOICE_COLOR, and then every
                                // unhighlighted lower head is faded with the lower-voice alpha.
                                if (compactMode && highlight == 0) {
                                    if (color == this.defaultColor) {
                                        color = SECONDARY_VOICE_COLOR;
                                    }
                                    color = withAlpha(color, getVoiceAlpha(chord.getChord(), true));
                                }
                                if (head.isOffStaff()) {
                                    drawGlyphAt(canvas, head.getGlyph(), headX, head.getY(), color);
                                } else {
                                    drawGlyph(canvas, head.getGlyph(), headX, color);
                                }
                            }
                            if (chord.getGraceNotes() != null) {
                                ArrayList graceChords = (ArrayList) chord.getGraceNotes();
                                int graceCount = graceChords.size();
                                int graceIndex = 0;
                                while (graceIndex < graceCount) {
                                    Object graceItem = graceChords.get(graceIndex);
                                    graceIndex++;
                                    ChordLayout grace = (ChordLayout) graceItem;
                                    boolean graceSelected = this.selectedGraceNotes.contains(grace.getChord());
                                    ArrayList graceHeads = (ArrayList) grace.getNoteHeads();
                                    int graceHeadCount = graceHeads.size();
                                    int graceHeadIndex = 0;
                                    while (graceHeadIndex < graceHeadCount) {
                                        Object graceHeadItem = graceHeads.get(graceHeadIndex);
                                        graceHeadIndex++;
                                        NoteHeadLayout head = (NoteHeadLayout) graceHeadItem;
                                        float headX = head.getX() + measureX;
                                        int graceColor;
                                        if (!graceSelected) {
                                            graceColor = this.defaultColor;
                                        } else if (graceSelected) {
                                            graceColor = this.highlightColor;
                                        } else {
                                            graceColor = playbackColor;
                                        }
                                        if (head.getHeadType() != crossHead && head.getHeadType() != triangleHead) {
                                            drawGlyphAt(canvas, head.getGlyph(), headX, head.getY(), graceColor);
                                        } else {
                                            android.support.v4.media.session.NotationDrawing.drawNoteHead(canvas, head.getHeadType(), false, "" + head.getGlyph(),
                                                    headX, staffBottom - head.getY(), this.musicTypeface, this.musicFontSize, graceColor, Screen.density * 0.8F);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // measureX now holds this measure's right edge, which the navigation text and
                // barline code below rely on before the next iteration.
                measureX = measureLayout.getWidth() + measureX;
                // Navigation text is right-aligned to the measure's right edge, using its width in
                // the default typeface at the style's text size. Ordinals without a case draw
                // nothing.
                switch (EnumOrdinals.ordinal(measureLayout.getNavigationMark())) {
                    case 3:
                        navigationText = "To Coda";
                        break;
                    case 4:
                        navigationText = "Fine";
                        break;
                    case 5:
                        navigationText = "D.C";
                        break;
                    case 6:
                        navigationText = "D.S";
                        break;
                    case 7:
                        navigationText = "D.C al Fine";
                        break;
                    case 8:
                        navigationText = "D.S al Fine";
                        break;
                    case 9:
                        navigationText = "D.C al Coda";
                        break;
                    case 10:
                        navigationText = "D.S al Coda";
                        break;
                    default:
                        break;
                }
                if (navigationText != null) {
                    float fontSize = StaffMetrics.textSize(staffStyle.getScale());
                    drawNavigationText(canvas, navigationText, measureX - TextWidths.measure(navigationText, Typeface.DEFAULT, fontSize));
                }
                // Barline glyph codes: 34 repeat both, 35 repeat start, 36 repeat end,
                // 38 single, 1024 double, 1025 final.
                BarlineType finalType = BarlineType.BARLINE_FINAL;
                // 1024 is the starting value, kept for double barlines because that is the only
                // branch that does not assign a glyph.
                int barlineGlyph = 1024;
                BarlineType doubleType = BarlineType.BARLINE_DOUBLE;
                // Between measures of a row, a repeat end is moved glyphWidth left of the edge, a
                // repeat start alone sits on the edge, and plain, double and final barlines are
                // inset by barlineInset. Compact mode draws none of them.
                if (!compactMode && index < layouts.size() - 1) {
                    MeasureLayout nextLayout = (MeasureLayout) layouts.get(index + 1);
                    float barlineX;
                    if (measureLayout.hasRepeatEnd() && !nextLayout.hasRepeatStart()) {
                        barlineX = measureX - glyphWidth;
                        barlineGlyph = 36;
                    } else if (!measureLayout.hasRepeatEnd() && nextLayout.hasRepeatStart()) {
                        barlineGlyph = 35;
                        barlineX = measureX;
                    } else if (measureLayout.hasRepeatEnd() && nextLayout.hasRepeatStart()) {
                        barlineX = measureX - glyphWidth;
                        barlineGlyph = 34;
                    } else if (measureLayout.getBarline() == doubleType) {
                        barlineX = measureX - barlineInset;
                    } else if (measureLayout.getBarline() == finalType) {
                        barlineX = measureX - barlineInset;
                        barlineGlyph = 1025;
                    } else {
                        barlineX = measureX - barlineInset;
                        barlineGlyph = 38;
                    }
                    drawGlyph(canvas, (char) barlineGlyph, barlineX, this.defaultColor);
                    // Connectors continue the barline into the staves joined above and below.
                    if (connectedAbove) {
                        drawBarlineConnector(canvas, true, (char) barlineGlyph, barlineX, staffTop, this.defaultColor);
                    }
                    if (connectedBelow) {
                        drawBarlineConnector(canvas, false, (char) barlineGlyph, barlineX, staffBottom, this.defaultColor);
                    }
                } else if (!continuesOnNextLine || drawEndBarline) {
                    if (measureLayout.hasRepeatEnd()) {
                        endBarlineWidth = metrics.getRepeatBarlineWidth(staffStyle.getScale());
                        endBarline = 36;
                    } else if (measureLayout.getBarline() == doubleType) {
                        endBarlineWidth = metrics.getDoubleBarlineWidth(staffStyle.getScale());
                        endBarline = 1024;
                    } else if (measureLayout.getBarline() == finalType) {
                        endBarlineWidth = metrics.getFinalBarlineWidth(staffStyle.getScale());
                        endBarline = 1025;
                    } else {
                        endBarlineWidth = metrics.getBarlineWidth(staffStyle.getScale());
                        endBarline = 38;
                    }
                }
            }
            // Trailing signatures go 10 dp past the last measure's right edge, with the time
            // signature after the clef's width. For stacked digits, the smaller offset is aligned
            // to that x: offsets 4 and 0 put the denominator at the base and the numerator 4 units
            // right of it.
            MeasureLayout trailing = trailingMeasure;
            if (trailing != null && !compactMode) {
                float offset = Screen.density * 10.0F;
                if (trailing.getClefGlyph() != null) {
                    String clefText = trailingMeasure.getClefGlyph().text;
                    drawStaffGlyphs(canvas, clefText, measureX + offset, this.defaultColor);
                    offset += getClefWidth(clefText);
                }
                if (trailingMeasure.getTimeSignature() != null) {
                    TimeSignatureLayout time = trailingMeasure.getTimeSignature();
                    if (time.getSymbol() != null) {
                        drawStaffGlyphs(canvas, time.getSymbol(), measureX + offset, this.defaultColor);
                    } else {
                        String numerator = time.numerator;
                        float timeX = measureX + offset - Math.min(time.numeratorOffset, time.denominatorOffset);
                        drawStaffGlyphs(canvas, numerator, timeX + time.numeratorOffset, this.defaultColor);
                        drawStaffGlyphs(canvas, time.denominator, timeX + time.denominatorOffset, this.defaultColor);
                    }
                }
            }
            // Beat lines appear only in the measure that contains the selection position. They
            // extend 10 dp above and below the staff and are centered with half of beatGlyphWidth,
            // and the selection's beat is highlighted.
            if (beatGrids != null && this.activity.showBeatLines) {
                for (int measureIndex = 0; measureIndex < measures.size(); measureIndex++) {
                    Measure measure = (Measure) measures.get(measureIndex);
                    if (isSelectedMeasure(measure, this.activity.selection.getPosition())) {
                        ArrayList positions = ((BeatGrid) beatGrids.get(measureIndex)).positions;
                        paint.setStrokeWidth(1.0F);
                        TimeSignature time = measure.timeSignature;
                        // Compound meters get a line every third beat.
                        int beatStep = time.denominator == 8 && time.numerator % 3 == 0 ? 3 : 2;
                        // Beat 0 is never drawn. Outside compound meters every second beat gets a
                        // line, so a 4/4 grid with positions 0 to 4 gets beats 2 and 4, while 6/8
                        // gets beat 3, plus 6 if that position exists.
                        for (int beat = 1; beat < positions.size(); beat++) {
                            if (beat % beatStep == 0) {
                                float position = (Float) positions.get(beat);
                                paint.setColor(beat == this.activity.selection.getBeat() ? this.highlightColor : beatLineColor);
                                float lineX = beatGlyphWidth / 2.0F + position;
                                float top = staffTop;
                                float overhang = Screen.density * 10.0F;
                                canvas.drawLine(lineX, top - overhang, lineX, staffBottom + overhang, paint);
                            }
                        }
                        // Restores the color and the 0.6 dp stroke so the remaining strokes of
                        // this draw are unaffected by the 1 px beat lines.
                        paint.setColor(this.defaultColor);
                        paint.setStrokeWidth(Screen.density * 0.6F);
                    }
                }
            }
        } else {
            // Without a layout, the row shows the clef glyph for the guitar instrument kind
            // followed by the key signature, both preceded by an apostrophe character and drawn
            // from x 0.
            String signature = "'" + SignatureGlyphs.clefGlyph(this.clef, InstrumentKind.GUITAR) + SignatureGlyphs.keyGlyphs(keySignature, this.clef);
            drawStaffGlyphs(canvas, signature, 0.0F, this.defaultColor);
            // The time signature follows only at the start of a line with showTimeSignature set.
            // It is a symbol when timeSymbol is not the zero character; otherwise two rows are
            // right-aligned to a shared edge. Signature width 50 with upper width 10 and lower
            // width 18 gives edge 68, with the upper row at 58 and the lower at 50.
            if (atLineStart && showTimeSignature) {
                float signatureWidth = getGlyphWidth(signature, staffStyle.getScale());
                char timeSymbol = SignatureGlyphs.timeSymbol(timeSignature);
                if (timeSymbol != '\0') {
                    drawStaffGlyphs(canvas, StringUtils.concat("", timeSymbol), signatureWidth, this.defaultColor);
                } else {
                    String upper = SignatureGlyphs.upperGlyphs(timeSignature.getUpperValue());
                    String lower = SignatureGlyphs.lowerGlyphs(timeSignature.getLowerValue());
                    float upperWidth = getGlyphWidth(upper, staffStyle.getScale());
                    float lowerWidth = getGlyphWidth(lower, staffStyle.getScale());
                    float right = Math.max(upperWidth, lowerWidth) + signatureWidth;
                    drawStaffGlyphs(canvas, upper, right - upperWidth, this.defaultColor);
                    drawStaffGlyphs(canvas, lower, right - lowerWidth, this.defaultColor);
                }
            }
            // This path always ends with barline glyph 38 at the staff's right end and never draws
            // a selection highlight.
            endBarlineWidth = metrics.getBarlineWidth(staffStyle.getScale());
            selectedX = -1.0F;
            endBarline = 38;
        }
        // The recorded end barline is right-aligned so that its width ends exactly at staffWidth;
        // for example, staffWidth 800 and width 12 put it at 788.
        if (endBarline != 0 && !compactMode) {
            String glyph = StringUtils.concat("", (char) endBarline);
            float barlineX = staffWidth - endBarlineWidth;
            drawStaffGlyphs(canvas, glyph, barlineX, this.defaultColor);
            if (connectedAbove) {
                drawBarlineConnector(canvas, true, (char) endBarline, barlineX, staffTop, this.defaultColor);
            }
            if (connectedBelow) {
                drawBarlineConnector(canvas, false, (char) endBarline, barlineX, staffBottom, this.defaultColor);
            }
        }
        // The cursor is drawn after the barlines and before the selection highlight and layer
        // passes, which can paint over it.
        drawCursor(canvas);
        // The final mark is checked only for numbering style 0 with no append area, using the
        // measure of the layout that ListUtils.fromEnd(1, layouts) returns. An empty layout list
        // draws no final mark.
        if (this.staffLayout != null && !showAppendArea && Screen.getMeasureNumberStyle() == 0) {
            List layouts = this.staffLayout.measures;
            if (!layouts.isEmpty() && ((MeasureLayout) ListUtils.fromEnd(1, layouts)).getMeasure().hasFinalMark()) {
                drawFinalMark(canvas, staffWidth);
            }
        }
        // The selection highlight starts 1.5 dp right of the selected measure's start and is 13.5
        // dp wide. The -1 default, or a start at exactly 0, draws nothing.
        if (selectedX > 0.0F) {
            float density = Screen.density;
            drawHighlight(canvas, paint, 1.5F * density + selectedX, density * 13.5F);
        }
        try {
            // The passes run in order, and later ones paint over earlier ones. The neutral clef
            // gets the percussion set, compact mode gets only chord symbols, rhythm slashes and
            // lyrics, and other staves get the full notation set. An exception stops the rest of
            // the current set, so a failure in drawBeams also drops the flags and every pass after
            // them.
            if (this.staffLayout != null) {
                if (this.clef == Clef.NEUTRAL) {
                    drawStems(canvas);
                    drawBeams(canvas);
                    drawFlags(canvas);
                    drawPercussionNotes(canvas);
                    drawPercussionTies(canvas);
                    drawTuplets(canvas);
                    drawArticulations(canvas);
                    drawHairpins(canvas);
                } else if (compactMode) {
                    drawChordSymbols(canvas);
                    drawRhythmSlashes(canvas);
                    drawLyrics(canvas);
                } else {
                    drawStems(canvas);
                    drawBeams(canvas);
                    drawFlags(canvas);
                    drawTies(canvas);
                    drawSlurs(canvas);
                    drawAccidentals(canvas);
                    drawLedgerLines(canvas);
                    drawGlissandos(canvas);
                    drawTuplets(canvas);
                    drawLyrics(canvas);
                    drawArticulations(canvas);
                    drawHairpins(canvas);
                    drawOrnaments(canvas);
                    drawChordSymbols(canvas);
                }
            }
        } catch (Exception e) {
            // Errors from the layer passes are ignored.
        }
        // Draws vertical joins at x 0: from the view's top down to staffTop, and from staffBottom
        // down to the view's layout height. Both y values are truncated to whole pixels.
        if (connectTop) {
            canvas.drawLine(0.0F, 0.0F, 0.0F, (int) staffTop, paint);
        }
        if (connectBottom) {
            canvas.drawLine(0.0F, (int) staffBottom, 0.0F, getLayoutParams().height, paint);
        }
        // Reached only when staffStyle was set. Later draws recompute highlights from playingNotes
        // and selectedNotes unless the flag is set again.
        useStoredHighlight = false;
    }
}
