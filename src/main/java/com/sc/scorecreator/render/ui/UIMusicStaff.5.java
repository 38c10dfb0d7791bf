/*
 * Draws one staff of a score onto an Android Canvas, reading everything from public fields rather
 * than from parameters. The paired lists noteStops/noteStopRenderPositions and
 * noteStops2/noteStopRenderPositions2 give each voice's chords and their x positions, and the
 * drawing methods walk them in step. drawStaffContent builds the tab staff when hasActiveNotes()
 * is true. It places fret labels per string, separates overlapping labels, and draws string lines,
 * barlines, repeat signs, time signatures, the TAB letters and finally TabDrawer output.
 * drawPedalMarks2 handles the opposite case, drawing harp pedals and spanned text marks, while the
 * remaining methods supply repeat-sign pieces, occupied text intervals and accompaniment mark
 * strings.
 */
package com.sc.scorecreator.render.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import app.ui.ActionDispatcher;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.ui3.AppSettings;
import app.ui3.ListHolder;
import app.ui3.NotationFontMetrics;
import app.ui3.TabDrawer;
import drawing.TabNotePosition;

import app.compat.TypedWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import layout.Annotation;
import layout.LayoutOptions;
import layout.NoteEntry;
import layout.StaffRenderInfo;

import app.model.BarlineType;
import app.model.Chord;
import app.model.ChordSymbol;
import app.model.Mood;
import app.model.Duration;
import app.model.FillType;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.Measure;
import app.model.NoteType;
import app.model.ScoreRect;
import app.model.Score;
import app.model.SongSettings;
import app.model.Staff;

import shared.MeasureDrawer;

import app.ads.ComparatorByKind;

import app.dialog.TextLabel;

import app.input.AppUtils;

/**
 * The per-voice chord and position lists, cache, measures and barlineXs must all be filled before
 * a draw method runs, since the methods read them without null checks.
 */
public class UIMusicStaff extends TextView {
    public ArrayList dotList;
    public ArrayList noteStopClefs;
    public float staffRight;
    public float lineSpacing;
    public float staffBottom;
    public float staffTop;
    public float lineSpacing2;
    /**
     * Index i here pairs with index i of noteStopRenderPositions, so both lists must keep the same
     * length and order.
     */
    public List<Chord> noteStops;
    public List<Float> noteStopRenderPositions;
    public ArrayList<Chord> chordNoteStops;
    public NotationFontMetrics fmm;
    /**
     * Second-voice lists, paired by index with noteStopRenderPositions2 exactly as the first
     * voice's lists are.
     */
    public List<Chord> noteStops2;
    public List<Float> noteStopRenderPositions2;
    public ArrayList<Chord> chordNoteStops2;
    // x positions of the chords in chordNoteStops and chordNoteStops2
    public HashMap<Chord, Float> cache;
    public List<ListHolder> measureBeatDividerPositions;
    public ArrayList measures;
    public SongEditingActivity activity;
    /**
     * Outside the isVoiceTwo branch, drawStaffContent draws barlines from entry 1 onward and adds
     * its own at staffRight, so entry 0 is never drawn.
     */
    public ArrayList<Float> barlineXs;
    public StaffRenderInfo musicStaffRenderInfo;
    public ScoreRect songFormat;
    public String label;
    public int cursorIndex;
    public Staff track;
    public boolean compactMode;
    public Instrument instrument;
    public Typeface musicTypeface;
    public float fontSize;
    public Typeface boldTypeface;
    public Typeface belowTypeface;
    public Typeface boldFont;
    public Typeface boldTypeface2;
    public int defaultColor;
    public Mood staffClef;
    public boolean flagY;
    public boolean drawBarLineForLastStaffLastMeasure;

    /**
     * Runs only when there are chords and hasActiveNotes() is false, which is the opposite of
     * drawStaffContent's condition, so for a given state only one of the two draws anything.
     */
    public final void drawPedalMarks2(Canvas g) {
        if (!noteStops.isEmpty() && !hasActiveNotes()) {
            // Marks sit on a baseline 10 units above the view's bottom edge, taken from the layout
            // height rather than from the staff fields.
            float baseline = getLayoutParams().height - AppSettings.unitSize * 10.0F;
            float textSize = NotationFontMetrics.spaceWidthForSize(songFormat.height);
            Paint paint = new Paint(1);
            paint.setTypeface(this.boldFont);
            paint.setTextSize(textSize);
            Paint symbolPaint = new Paint(1);
            symbolPaint.setStrokeWidth(AppSettings.unitSize * 1.0F);
            float length = lineSpacing2;
            // The width reserved for a harp pedal diagram is 13.7 line spacings, e.g. 137 px when
            // lineSpacing2 is 10.
            float pedalWidth = length * 1.1F + 12.599999F * length;
            Paint vPedal = new Paint(1);
            vPedal.setTypeface(fmm.getAmaranthTypeface());
            vPedal.setTextSize(NotationFontMetrics.ascentForSize(songFormat.height) * AppSettings.unitSize);
            for (int index = 0; index < noteStops.size(); index++) {
                Chord chord = noteStops.get(index);
                if (chord.harpPedals > 0) {
                    float pedalX = noteStopRenderPositions.get(index) - AppSettings.unitSize * 2.0F;
                    // A chord with dynamics text moves its pedal diagram right by 4 units plus
                    // half that text's width at the vPedal size, e.g. 4 + 30/2 = 19 px with
                    // unitSize 1 and a 30 px text.
                    if (chord.getDynamicsText().length() > 0) {
                        pedalX += AppSettings.unitSize * 4.0F + vPedal.measureText(chord.getDynamicsText()) / 2.0F;
                    }
                    android.support.v4.media.session.NotationDrawing.drawHarpPedals(pedalX, baseline - 1.4F * lineSpacing2, lineSpacing2, chord.harpPedals, getStyleFor(chord), g);
                }
            }

            // Two passes over the same chords, one per span-mark kind; kind 1 and kind 2 runs are
            // found and drawn independently.
            int[] markTypes = {1, 2};
            for (int i = 0; i < markTypes.length; i++) {
                int kind = markTypes[i];
                // Kind 1 reads "let ring" on a guitar-family track and "l.v." otherwise, including
                // when track is null; every other kind reads "P.M.".
                String text = kind == 1 ? (track != null && InstrumentTables.isGuitarFamily(track.instrument) ? "let ring" : "l.v.") : "P.M.";
                int si = 0;
                // Consecutive chords carrying the mark form one run drawn once, and si then jumps
                // past the run's end. With marks on chords 2, 3 and 4, a single text and line are
                // drawn and scanning resumes at 5.
                while (si < noteStops.size()) {
                    if (!noteStops.get(si).hasSpanMark(kind)) {
                        si++;
                        continue;
                    }
                    int end = si;
                    while (end + 1 < noteStops.size() && noteStops.get(end + 1).hasSpanMark(kind)) {
                        end += 1;
                    }
                    // a mark that reaches the last chord and goes on is drawn to the staff's right edge
                    boolean toStaffEnd = end == noteStops.size() - 1 && containsActiveNote(kind);
                    int color = getStyleFor(noteStops.get(si));
                    paint.setColor(color);
                    symbolPaint.setColor(color);
                    float textX = noteStopRenderPositions.get(si);
                    if (noteStops.get(si).harpPedals > 0) {
                        textX += AppSettings.unitSize * 4.0F + pedalWidth;
                    }
                    g.drawText(text, textX, baseline, paint);
                    // ascent() is negative, so the line sits above the baseline by 35% of the text
                    // ascent.
                    float lineY = baseline - -paint.ascent() * 0.35F;
                    float begin = paint.measureText(text) + textX;
                    // The line begins 3 units after the drawn text ends; the text itself moves
                    // past the pedal diagram when the run's first chord has pedals.
                    float lineStart = AppSettings.unitSize * 3.0F + begin;
                    float unit = AppSettings.unitSize;
                    float lineEnd;
                    if (toStaffEnd) {
                        lineEnd = staffRight;
                    } else {
                        Chord last = noteStops.get(end);
                        float lastX = noteStopRenderPositions.get(end);
                        // Worked case with unitSize 1, a whole note at x = 200 and dotCount 1: 200
                        // + 13 = 213, the dot branch is skipped, and lineEnd = 223.
                        float noteWidth = last.noteValue == NoteType.WHOLE ? 13 : 10;
                        float x = noteWidth * unit + lastX;
                        if (last.dotCount != 1) {
                            x = 3.0F * unit + x;
                        }
                        lineEnd = unit * 10.0F + x;
                    }
                    // Math.max keeps the end from falling left of the start on short runs; the
                    // final argument is 0 for a line ending at staffRight and 4 units otherwise.
                    android.support.v4.media.session.NotationDrawing.drawLetRingLine(g, lineStart, Math.max(lineStart, lineEnd), lineY, unit, toStaffEnd ? 0.0F : unit * 4.0F, symbolPaint);
                    si = end + 1;
                }
            }
        }
    }

    /**
     * The y coordinate passed is the staffBottom field, drawn in musicTypeface at fontSize.
     */
    public final void drawAboveStaff(Canvas canvas, String text, float xPos, int color) {
        drawText(canvas, text, xPos, staffBottom, color, musicTypeface, fontSize);
    }

    /**
     * Returns null when there is no accompaniment track, the fade level is 0, measure or track is
     * null, or the measure is not in track.bars.
     */
    public final String getAccompanimentEndingMark(Measure measure) {
        Score song = activity != null ? activity.currentSong : null;
        SongSettings acc = (song != null && song.hasAccompanimentTrack()) ? song.accompaniment : null;
        int fadeMeasures = acc != null ? acc.fadeLevel() : 0;
        if (fadeMeasures == 0 || measure == null || track == null) return null;
        int idx = track.bars.indexOf(measure);
        if (idx < 0) return null;
        // With 20 bars and a fade of 4 measures, only index 16 gets the mark; if the fade exceeds
        // the bar count, the start clamps to bar 0.
        int startIdx = Math.max(0, track.bars.size() - fadeMeasures);
        if (idx != startIdx) return null;
        // The mark goes on the first of the last fadeMeasures measures.
        return "slow".equals(acc.fadeType) ? "rit." : getContext().getString(R.string.accompaniment_ending_fade_mark);
    }

    public final void drawBelowStaff(Canvas canvas, String text, float xPos) {
        float fontSize = NotationFontMetrics.clefHeightForSize(songFormat.height);
        // Uses a fixed y of 17 units and the default color, with the size taken from
        // clefHeightForSize of the format height.
        drawText(canvas, text, xPos, 17.0f * AppSettings.unitSize, defaultColor,
                belowTypeface, fontSize);
    }

    public final String getAccompanimentMarkText(FillType fillType) {
        // Maps by enum position, so reordering FillType's constants changes which text each value
        // gets; ordinal 0 and any ordinal above 4 give an empty string.
        switch (fillType.ordinal()) {
            case 1: return getContext().getString(R.string.accompaniment_mark_break);
            case 2: return getContext().getString(R.string.accompaniment_mark_hit);
            case 3: return getContext().getString(R.string.accompaniment_mark_nodrums);
            case 4: return getContext().getString(R.string.accompaniment_mark_fill);
            default: return "";
        }
    }

    /**
     * Needs a non-null track, since the string count is read from track.instrument; staffTop and
     * staffBottom here are locals that shadow the fields of the same names.
     */
    public final void drawStaffContent(Canvas canvas) {
        if (hasActiveNotes() && musicStaffRenderInfo != null) {
            // Tab staff: fret numbers and tab-specific elements
            int numStrings = InstrumentTables.getStringCount(track.instrument);
            float staffTop = getLeftMargin();
            float staffSpan = getStaffSpan();
            // Six strings spaced 8 px apart give a height of 5 × 8 = 40 px.
            float staffHeight = (numStrings - 1) * staffSpan;
            float staffBottom = staffTop + staffHeight;
            // Labels are collected per string, then pushed apart where they overlap.
            float axisWidth = lineSpacing2 * 3f;
            Paint clefPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            clefPaint.setTypeface(fmm.getCarlitoForStyle(false, false));
            ArrayList<List<TextLabel>> axes = new ArrayList<>();
            for (int string = 0; string < numStrings; string++) {
                axes.add(new ArrayList<TextLabel>());
            }
            // Labels come from both voices and from both chord lists; the latter are laid out only
            // when cache holds an x position for the chord.
            for (int i = 0; i < noteStops.size(); i++) {
                layoutNoteHeads(axes, noteStops.get(i), noteStopRenderPositions.get(i), false, false, staffTop, staffSpan, axisWidth, clefPaint);
            }
            for (int i = 0; i < noteStops2.size(); i++) {
                layoutNoteHeads(axes, noteStops2.get(i), noteStopRenderPositions2.get(i), false, true, staffTop, staffSpan, axisWidth, clefPaint);
            }
            for (Chord chord : chordNoteStops) {
                Float pos = cache.get(chord);
                if (pos != null) {
                    layoutNoteHeads(axes, chord, pos, true, false, staffTop, staffSpan, axisWidth, clefPaint);
                }
            }
            for (Chord chord : chordNoteStops2) {
                Float pos = cache.get(chord);
                if (pos != null) {
                    layoutNoteHeads(axes, chord, pos, true, true, staffTop, staffSpan, axisWidth, clefPaint);
                }
            }
            for (List<TextLabel> axis : axes) {
                // Within each string, after sorting, each label is treated as centered on left
                // with width right. It is pushed right until it clears the previous label by 2
                // units, and because the previous label may already have moved, the pushes cascade
                // along the string.
                Collections.sort(axis, new ComparatorByKind(18));
                for (int i = 1; i < axis.size(); i++) {
                    TextLabel h = axis.get(i - 1);
                    TextLabel c = axis.get(i);
                    // With unitSize 1, a previous label at 100 with width 20 ends at 110; a
                    // 10-wide label must then be centered at no less than 110 + 5 + 2 = 117, so
                    // one at 112 moves to 117.
                    float prevRight = h.right / 2f + h.left;
                    float minLeft = AppSettings.unitSize * 2f + (c.right / 2f + prevRight);
                    if (c.left < minLeft) {
                        c.left = minLeft;
                    }
                }
            }
            Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStrokeWidth(0.6f * AppSettings.unitSize);
            linePaint.setColor(defaultColor);
            for (int string = 0; string < numStrings; string++) {
                float y = string * staffSpan + staffTop;
                // Starts at 0, so each string line begins at the view's left edge and is broken
                // around every label, leaving 1 unit of padding on each side.
                float previousRight = 0f; // Track where the last label ended
                for (TextLabel h : axes.get(string)) {
                    float halfWidth = h.right / 2f;
                    float left = h.left - halfWidth - 1f * AppSettings.unitSize;
                    float right = halfWidth + h.left + 1f * AppSettings.unitSize;
                    // Draw line from the end of the last label up to the start of this one minus padding
                    if (left > previousRight) {
                        canvas.drawLine(previousRight, y, left, y, linePaint);
                    }
                    // Taking the max keeps an earlier, wider label from letting a line be drawn
                    // through it.
                    previousRight = Math.max(previousRight, right);
                }
                // Draw line from the end of the very last label to the right edge of the staff
                if (previousRight < staffRight) {
                    canvas.drawLine(previousRight, y, staffRight, y, linePaint);
                }
            }

            // Barlines come from the render info's per-measure widths, accumulated left to right
            // from x = 0.
            if (isVoiceTwo()) {
                List<LayoutOptions> optionsList = musicStaffRenderInfo.layoutOptions;
                float x = 0f;
                canvas.drawLine(0f, staffTop, 0f, staffBottom, linePaint);
                // Start-repeat sign when a repeat begins at the start.
                if (!optionsList.isEmpty() && optionsList.get(0).repeatStart) {
                    drawRepeatDots(canvas, 0f, staffTop, staffBottom, linePaint);
                }
                for (int li = 0; li < optionsList.size(); li++) {
                    LayoutOptions options = optionsList.get(li);
                    x += options.width;
                    // The last measure's barline is snapped to staffRight instead of the summed
                    // width.
                    float barlineX = (li == optionsList.size() - 1) ? staffRight : x;
                    boolean nextIsRepeatStart = li + 1 < optionsList.size() && optionsList.get(li + 1).repeatStart;
                    if (options.repeatEnd) {
                        // End-repeat sign: the dots, a thin line, then the closing barline.
                        drawDotPair(canvas, barlineX - 5.5f * AppSettings.unitSize, staffTop, staffBottom, linePaint);
                        canvas.drawLine(barlineX - 3f * AppSettings.unitSize, staffTop, barlineX - 3f * AppSettings.unitSize, staffBottom, linePaint);
                        drawBarline(canvas, barlineX, staffTop, staffBottom, linePaint);
                    } else {
                        BarlineType lineType = options.barlineType;
                        if (lineType == BarlineType.BARLINE_DOUBLE) {
                            canvas.drawLine(barlineX - 3f * AppSettings.unitSize, staffTop, barlineX - 3f * AppSettings.unitSize, staffBottom, linePaint);
                            canvas.drawLine(barlineX, staffTop, barlineX, staffBottom, linePaint);
                        } else if (lineType == BarlineType.BARLINE_FINAL) {
                            canvas.drawLine(barlineX - 3.5f * AppSettings.unitSize, staffTop, barlineX - 3.5f * AppSettings.unitSize, staffBottom, linePaint);
                            drawBarline(canvas, barlineX, staffTop, staffBottom, linePaint); // thick
                        } else {
                            canvas.drawLine(barlineX, staffTop, barlineX, staffBottom, linePaint);
                        }
                    }
                    // A repeat starting in the next measure draws its opening sign just right of
                    // this barline.
                    if (nextIsRepeatStart) drawRepeatDots(canvas, barlineX, staffTop, staffBottom, linePaint);
                }
                // Measure annotations: a text, or the time-signature digits.
                float musicX = 0f;
                float height = staffBottom - staffTop;
                List<LayoutOptions> musicOptionsList = musicStaffRenderInfo.layoutOptions;
                for (LayoutOptions options : musicOptionsList) {
                    Annotation annotation = options.annotation;
                    Measure measure = options.measure;
                    if (annotation != null && measure != null) {
                        Duration timeSignature = measure.timeSignature;
                        if (timeSignature != null) {
                            // The x is clamped to at least 1.8 staff spans so an annotation never
                            // sits over the TAB letters at the staff's start.
                            float annotationX = Math.max(
                                    (annotation.text != null
                                            ? annotation.textX
                                            : annotation.symbolX) + musicX,
                                    getStaffSpan() * 1.8f);
                            if (annotation.text != null) {
                                float annotationY = 2.0f * lineSpacing2 + (staffTop + staffBottom) / 2f;
                                drawText(canvas, annotation.text,
                                        annotationX, annotationY,
                                        defaultColor, musicTypeface, fontSize);
                            } else {
                                // Time-signature digits sized relative to the staff height.
                                Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
                                paint4.setTypeface(fmm.getCarlitoForStyle(false, true));
                                // Digits are sized from the staff height, e.g. 44 px / 2.2 = 20 px
                                // text.
                                paint4.setTextSize(height / 2.2f);
                                paint4.setColor(defaultColor);
                                String numerator = String.valueOf(timeSignature.numerator);
                                String denominator = String.valueOf(timeSignature.denominator);
                                float centerX = Math.max(paint4.measureText(numerator),
                                        paint4.measureText(denominator)) / 2f + annotationX;
                                // Subtracting half of (descent + ascent) centers each digit on the
                                // quarter and three-quarter heights of the staff.
                                float numeratorY = height / 4f + staffTop - (paint4.descent() + paint4.ascent()) / 2f;
                                float denominatorY = height * 3f / 4f + staffTop - (paint4.descent() + paint4.ascent()) / 2f;
                                canvas.drawText(numerator, centerX - paint4.measureText(numerator) / 2f, numeratorY, paint4);
                                canvas.drawText(denominator, centerX - paint4.measureText(denominator) / 2f, denominatorY, paint4);
                            }
                        }
                    }
                    musicX += options.width;
                }
            } else {
                // Without voice-two layout, barlines come straight from barlineXs plus a final one
                // at staffRight.
                for (int i = 1; i < barlineXs.size(); i++) {
                    float barX = barlineXs.get(i);
                    canvas.drawLine(barX, staffTop, barX, staffBottom, linePaint);
                }
                canvas.drawLine(staffRight, staffTop, staffRight, staffBottom, linePaint);
            }

            // TAB letters are drawn only when both the measures list and the track's bars are
            // non-empty.
            if (measures.size() > 0 && track.bars.size() > 0) {
                // Calculate proper font size for tab staff
                float tabFontSize = (lineSpacing2 * 2f + staffHeight) / 2.6f;
                Paint tabLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                tabLabelPaint.setTypeface(fmm.getCarlitoForStyle(false, true));
                tabLabelPaint.setTextSize(tabFontSize);
                tabLabelPaint.setColor(defaultColor);
                // The letters T, A and B are stacked around the staff's middle.
                float step = 0.7f * tabFontSize;
                float spacing = step * 1.15f;
                float startY = (staffTop + staffBottom) / 2f + step / 2f;
                String[] letters = {"T", "A", "B"};

                for (int i = 0; i < letters.length; i++) {
                    String letter = letters[i];
                    float letterWidth = tabLabelPaint.measureText(letter);

                    // Center this letter within the slot
                    // (relying on the 'A' as a reference for the slot width)
                    float startX = 4.5f * AppSettings.unitSize +
                            (tabLabelPaint.measureText("A") - letterWidth) / 2f;
                    // i − 1 runs −1, 0, 1, so T, A and B sit one spacing above, at, and one
                    // spacing below startY.
                    float yAxis = startY + (i - 1) * spacing;

                    canvas.drawText(letter, startX, yAxis, tabLabelPaint);
                }
            }

            // Groups each label's TabNotePosition under its item, so TabDrawer receives one list
            // per item.
            HashMap n = new HashMap<>();
            for (List<TextLabel> current : axes) {
                for (TextLabel h : current) {
                    clefPaint.setTextSize(h.bottom);
                    clefPaint.setColor(h.gravity);
                    // Center the text vertically on its line
                    float y = h.top - (clefPaint.descent() + clefPaint.ascent()) / 2f;
                    canvas.drawText(h.text, h.left - h.right / 2f, y, clefPaint);
                    TabNotePosition position = h.typeface;
                    // The position takes the label's final center after the overlap pass, so
                    // TabDrawer sees the shifted x rather than the chord's original x.
                    position.x = h.left;
                    List<TabNotePosition> list = (List<TabNotePosition>) n.get(position.item);
                    if (list == null) {
                        list = new ArrayList<>();
                        n.put(h.typeface.item, list);
                    }
                    list.add(h.typeface);
                }
            }
            TabDrawer.draw(canvas, n, noteStops, noteStops2, 0, 0,
                    staffTop, staffSpan, lineSpacing2, AppSettings.unitSize, AppSettings.unitSize * 1.1f, staffRight, boldFont, NotationFontMetrics.spaceWidthForSize(songFormat.height), isVoiceTwo(), new ActionDispatcher(this, 15));
        }
    }

    /**
     * Appends [start, end] x intervals taken by chord texts to occupied; nothing is removed, so
     * callers supply the list and may pass one already partly filled.
     */
    public final void collectLyricBounds(LayoutOptions options, int index, float lyricX, float textSize, ArrayList<float[]> occupied) {
        // --- Chord symbols attached to the notes of this measure ---
        for (NoteEntry noteEntry : options.entries) {
            Chord chord = noteEntry.chord;
            if (chord == null || chord.extras == null) continue;
            String chordLabel = chord.extras.toString();
            float chordWidth = AppUtils.measureTextWidth(chordLabel, Typeface.DEFAULT, textSize);
            float unit = AppSettings.unitSize;
            float boxWidth = 5f * unit + chordWidth;
            // Each box is the text width plus 5 units, centered 3 units right of the note. With
            // lyricX 100, offset 20, unit 1 and a 10-wide text, the box is 15 wide and covers
            // 115.5 to 130.5.
            float entryX = unit * 3f + (lyricX + noteEntry.offset - boxWidth / 2);
            occupied.add(new float[] {entryX, boxWidth + entryX});
        }
        // --- Measure-level chord symbols keyed by beat index ---
        if (index < 0 || measureBeatDividerPositions == null || index >= measureBeatDividerPositions.size()
                || options.measure == null || options.measure.ornaments == null) return;
        ListHolder beatDividers = measureBeatDividerPositions.get(index);
        for (ChordSymbol ornament : options.measure.ornaments) {
            // Ornaments whose beat index lies outside this measure's divider positions are
            // ignored.
            if (ornament.index < 0 || ornament.index >= beatDividers.items.size()) continue;
            String ornamentLabel = ornament.toString();
            float ornamentWidth = AppUtils.measureTextWidth(ornamentLabel, Typeface.DEFAULT, textSize);
            float boxWidth = AppSettings.unitSize * 5f + ornamentWidth;
            float anchor = AppSettings.unitSize * 3f + (beatDividers.items.get(ornament.index) - boxWidth / 2);
            occupied.add(new float[] {anchor, boxWidth + anchor});
        }
    }

    /**
     * Offsets from x, in units: drawBarline at 1.5, the thin line at 4, the dots at 6.5.
     */
    public final void drawRepeatDots(Canvas canvas, float x, float top, float bottom, Paint linePaint) {
        // Start-repeat sign: the barline from drawBarline, a thin line, then the dots.
        float u = AppSettings.unitSize;
        drawBarline(canvas, x + 1.5f * u, top, bottom, linePaint);
        canvas.drawLine(x + 4f * u, top, x + 4f * u, bottom, linePaint);
        drawDotPair(canvas, x + 6.5f * u, top, bottom, linePaint);
    }

    /**
     * Two filled dots of radius 1.2 units, placed 0.75 staff spans above and below the vertical
     * middle, in linePaint's color.
     */
    public final void drawDotPair(Canvas canvas, float x, float top, float bottom, Paint linePaint) {
        float centerY = (top + bottom) / 2f;
        float stemHeightPx = getStaffSpan() * 0.75f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(linePaint.getColor());
        canvas.drawCircle(x, centerY - stemHeightPx, 1.2f * AppSettings.unitSize, p);
        canvas.drawCircle(x, centerY + stemHeightPx, 1.2f * AppSettings.unitSize, p);
    }

    /**
     * Draws only for the isVoiceTwo layout with render info and a track present.
     */
    public final void drawSlurs(Canvas canvas) {
        if (!isVoiceTwo() || musicStaffRenderInfo == null || track == null) return;
        // x position of each chord of both voices.
        HashMap<Chord, Float> positions = new HashMap<>();
        for (int i = 0; i < noteStops.size(); i++) {
            Chord chord = noteStops.get(i);
            float x = noteStopRenderPositions.get(i);
            // Each x is shifted 5 units right of the chord's stored position; a chord listed in
            // both voices keeps the voice-two value, since that loop runs second.
            positions.put(chord, 5f * AppSettings.unitSize + x);
        }
        for (int i = 0; i < noteStops2.size(); i++) {
            Chord chord = noteStops2.get(i);
            float x = noteStopRenderPositions2.get(i);
            positions.put(chord, 5f * AppSettings.unitSize + x);
        }
        // Hands all measures and the chord x map to MeasureDrawer.draw, along with the staff
        // geometry and the string count of track.instrument.
        MeasureDrawer.draw(canvas, measures, positions, 0f, 0f, getLeftMargin(), getStaffSpan(), lineSpacing2, AppSettings.unitSize, InstrumentTables.getStringCount(track.instrument), track.stemsUp, fmm.getCarlitoForStyle(false, true), new TypedWrapper(this, 13));
    }
}
