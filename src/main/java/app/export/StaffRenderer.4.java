package app.export;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import sort.ItemComparator;

import app.model.BarlineType;
import app.model.Chord;
import app.model.DrumMap;
import model.Instrument;
import app.model.InstrumentTables;
import model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.ScoreRect;
import app.model.Song;
import app.model.Staff;
import app.ui3.NotationFontMetrics;
import app.ui3.TabDrawer;
import render.BarRenderer;
import util.ListUtils;
import view.ViewCallback;
import callback.PurchaseCallback;

import engraving.Annotation;
import engraving.BeamGroup;
import engraving.BeamGroup2;
import engraving.BeamRule;
import engraving.LayoutOptions;
import engraving.NoteEntry;
import engraving.NoteLayout;
import engraving.StaffRenderInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws the tablature staff (string lines, fret labels, barlines, repeats, time signatures and TAB
 * letters), as well as beams, voice brackets and beam geometry for notation.
 */
public final class StaffRenderer {

    public static final int ACCENT_COLOR = Color.rgb(0x29, 0x66, 0xA8);

    public ArrayList barLines;
    public ArrayList beamGroups;
    public ArrayList instruments;
    public ArrayList bottomModes;
    public HashMap glyphMap;
    public HashMap fixedOffsets;
    public float contentWidth;
    public float baseline;
    public float lineGap;
    public float extraSpacing;
    public NotationFontMetrics metrics;
    public float bottomMargin;
    public Rect bounds;
    public StaffRenderInfo layout;
    public Staff staff;
    public Song song;
    public Instrument instrument;
    public Mood clef;
    public KeySignature keySignature;
    public boolean drawSelection;
    public int gravity;
    public ArrayList upperNotes;
    public ArrayList beamGroups2;
    public ArrayList lowerNotes;
    public ArrayList lowerXPositions;
    public ScoreRect textStyle;
    public Typeface boldFont;
    public float textSize;
    public Typeface labelTypeface;
    public Typeface boldTypeface2;
    public Typeface fretTypeface;
    public Typeface titleTypeface;

    public final void drawStaff(Canvas canvas) {
        float baseY;
        Typeface mono = fretTypeface;
        ScoreRect style = textStyle;
        NotationFontMetrics metrics = this.metrics;
        Rect bounds = this.bounds;
        // Draws only when hasCapo() is true and a layout exists. Everything is drawn relative to
        // bounds.left and bounds.top.
        if (hasCapo() && layout != null) {
            int n = InstrumentTables.getStringCount(this.song.instrument);
            // Strings are 3 line gaps apart. The same spacing is passed as the repeat-dot spacing
            // below.
            float lineSpacing = this.lineGap * 3.0f;
            if (isFullTab()) {
                baseY = baseline;
            } else {
                baseY = bounds.height() - this.bottomMargin + 4.0f;
            }
            float top = baseY;
            // Example: 6 strings with lineGap 2 give spacing 6 and a staff 30 units tall.
            float staffHeight = (n - 1) * lineSpacing;
            float bottom = top + staffHeight;
            float reserve = this.lineGap * 3.0f;
            float h = style.height;
            // Throws NullPointerException here when metrics is null, even though the call that
            // follows is static.
            metrics.getClass();
            float tabFontSize = NotationFontMetrics.flagHeightForSize(h) / 2.0f;

            // Flag 1 is Paint.ANTI_ALIAS_FLAG.
            Paint tp = new Paint(1);
            tp.setTypeface(labelTypeface);
            // One label list per string, indexed by row from the top line.
            ArrayList lines = new ArrayList();
            for (int _i = 0; _i < n; _i += 1) {
                lines.add(new ArrayList());
            }
            // upperNotes and beamGroups2 are index-aligned: beamGroups2 holds each upper chord's
            // x.
            for (int _i = 0; _i < upperNotes.size(); _i += 1) {
                addTextItems(
                        lines,
                        (Chord) upperNotes.get(_i),
                        ((Float) beamGroups2.get(_i)).floatValue(),
                        false,
                        false,
                        top,
                        lineSpacing,
                        reserve,
                        tabFontSize,
                        tp
                );
            }
            // The loop is bounded by lowerXPositions, so lowerNotes must have at least as many
            // entries.
            for (int _i = 0; _i < lowerXPositions.size(); _i += 1) {
                addTextItems(
                        lines,
                        (Chord) lowerNotes.get(_i),
                        ((Float) lowerXPositions.get(_i)).floatValue(),
                        false,
                        true,
                        top,
                        lineSpacing,
                        reserve,
                        tabFontSize,
                        tp
                );
            }
            for (Map.Entry<Chord, Float> entry : (Set<Map.Entry<Chord, Float>>) this.fixedOffsets.entrySet()) {
                addTextItems(
                        lines,
                        entry.getKey(),
                        entry.getValue().floatValue(),
                        true,
                        false,
                        top,
                        lineSpacing,
                        reserve,
                        tabFontSize,
                        tp
                );
            }
            // Push overlapping labels on the same string apart.
            for (Object line : lines) {
                List<TextStyle> items = (List<TextStyle>) line;
                // Items must be in left-to-right order before pushing. Each item is compared with
                // the already-moved previous one, so pushes cascade along the string.
                Collections.sort(items, new ItemComparator(28));
                for (int _j = 1; _j < items.size(); _j += 1) {
                    TextStyle prev = items.get(_j - 1);
                    TextStyle curr = items.get(_j);
                    // Keep at least 1.5 units between label edges. Example: prev at x=10 with
                    // width 4 and curr with width 6 give minX = 10 + 2 + 3 + 1.5 = 16.5.
                    float minX = prev.x + (prev.width / 2.0f) + (curr.width / 2.0f) + 1.5f;
                    if (curr.x < minX) {
                        curr.x = minX;
                    }
                }
            }
            Paint sp = new Paint(1);
            sp.setStrokeWidth(0.4f);
            // -16777216 is opaque black (0xFF000000).
            sp.setColor(-16777216);
            for (int row = 0; row < n; row += 1) {
                float lineY = top + (row * lineSpacing);
                float cursorX = 0.0f;
                for (TextStyle ts : (List<TextStyle>) lines.get(row)) {
                    // The string line stops 1 unit short of each label on both sides, so the
                    // digits sit in a gap.
                    float lineStart = ts.x - (ts.width / 2.0f) - 1.0f;
                    float end = ts.x + (ts.width / 2.0f) + 1.0f;
                    if (lineStart > cursorX) {
                        canvas.drawLine(
                                bounds.left + cursorX,
                                bounds.top + lineY,
                                bounds.left + lineStart,
                                bounds.top + lineY,
                                sp
                        );
                    }
                    // max keeps cursorX from moving backwards, so no segment is redrawn over an
                    // earlier label.
                    cursorX = Math.max(cursorX, end);
                }
                // Finishes the string line out to the content width after the last label. An empty
                // string row gets one full-width line.
                if (cursorX < contentWidth) {
                    canvas.drawLine(
                            bounds.left + cursorX,
                            bounds.top + lineY,
                            bounds.left + contentWidth,
                            bounds.top + lineY,
                            sp
                    );
                }
            }
            if (isFullTab()) {
                float positionX;
                float barTop = top;
                float barBottom = bottom;
                canvas.drawLine(
                        bounds.left,
                        bounds.top + barTop,
                        bounds.left,
                        bounds.top + barBottom,
                        sp
                );
                List options = layout.options;
                float repeatSpacing = this.lineGap * 3.0f;
                if (!options.isEmpty() && ((LayoutOptions) options.get(0)).repeatStart) {
                    drawRepeatBarline(canvas, 0.0f, barTop, barBottom, repeatSpacing, sp);
                }
                float xPos = 0.0f;
                int k = 0;
                while (k < options.size()) {
                    LayoutOptions opts = (LayoutOptions) options.get(k);
                    xPos += opts.width;
                    // The last barline is snapped to contentWidth, so the sum of measure widths
                    // cannot leave it short of or past the string lines.
                    if (k == options.size() - 1) {
                        positionX = contentWidth;
                    } else {
                        positionX = xPos;
                    }
                    float lineRight = positionX;
                    // k is advanced before this check, so nextRepeatStart refers to the following
                    // measure. A start repeat is drawn right after this barline.
                    k += 1;
                    boolean nextRepeatStart = k < options.size() && ((LayoutOptions) options.get(k)).repeatStart;
                    if (opts.repeatEnd) {
                        drawRepeatDots(canvas, lineRight - 4.0f, barTop, barBottom, repeatSpacing, sp);
                        canvas.drawLine(
                                bounds.left + lineRight - 2.0f,
                                bounds.top + barTop,
                                bounds.left + lineRight - 2.0f,
                                bounds.top + barBottom,
                                sp
                        );
                        drawBarline(canvas, lineRight, barTop, barBottom, sp);
                    } else if (opts.barlineType == BarlineType.BARLINE_DOUBLE) {
                        canvas.drawLine(
                                bounds.left + lineRight - 2.0f,
                                bounds.top + barTop,
                                bounds.left + lineRight - 2.0f,
                                bounds.top + barBottom,
                                sp
                        );
                        canvas.drawLine(
                                bounds.left + lineRight,
                                bounds.top + barTop,
                                bounds.left + lineRight,
                                bounds.top + barBottom,
                                sp
                        );
                    } else if (opts.barlineType == BarlineType.BARLINE_FINAL) {
                        canvas.drawLine(
                                bounds.left + lineRight - 2.5f,
                                bounds.top + barTop,
                                bounds.left + lineRight - 2.5f,
                                bounds.top + barBottom,
                                sp
                        );
                        drawBarline(canvas, lineRight, barTop, barBottom, sp);
                    } else {
                        canvas.drawLine(
                                bounds.left + lineRight,
                                bounds.top + barTop,
                                bounds.left + lineRight,
                                bounds.top + barBottom,
                                sp
                        );
                    }
                    if (nextRepeatStart) {
                        drawRepeatBarline(canvas, lineRight, barTop, barBottom, repeatSpacing, sp);
                    }
                }
                List labelled = layout.options;
                float labelTop = top;
                float labelBottom = bottom;
                float labelHeight = labelBottom - labelTop;
                float labelMinX = this.lineGap * 3.0f;
                float labelX = 0.0f;
                for (LayoutOptions opts : (List<LayoutOptions>) labelled) {
                    Annotation marker = opts.annotation;
                    Measure meas = opts.measure;
                    if (marker != null && meas != null && meas.timeSignature != null) {
                        float labelOffset = marker.text != null ? marker.textOffset : marker.signatureOffset;
                        // Labels never start left of 5.4 line gaps, so they stay clear of the TAB
                        // letters at the staff start.
                        float labelLeft = Math.max(labelX + labelOffset, labelMinX * 1.8f);
                        if (marker.text != null) {
                            float textSz = textSize;
                            float fontTop = (labelTop + labelBottom) / 2.0f;
                            drawTextLine(
                                    canvas,
                                    marker.text,
                                    labelLeft,
                                    fontTop + (this.lineGap * 2.0f),
                                    -16777216,
                                    boldFont,
                                    textSz
                            );
                        } else {
                            float numSize = labelHeight / 2.2f;
                            Paint numPaint = new Paint(1);
                            numPaint.setTypeface(mono);
                            numPaint.setTextSize(numSize);
                            numPaint.setColor(-16777216);
                            String numerator = String.valueOf(meas.timeSignature.numerator);
                            String denominator = String.valueOf(meas.timeSignature.denominator);
                            float tokenWidth = Math.max(numPaint.measureText(numerator), numPaint.measureText(denominator));
                            float tokenX = labelLeft + tokenWidth / 2.0f;
                            // Subtracting half of ascent plus descent centres the digits
                            // vertically. The numerator is centred on the upper quarter of the
                            // staff and the denominator on the lower quarter.
                            float baseLine1Y = labelTop + labelHeight / 4.0f - (numPaint.ascent() + numPaint.descent()) / 2.0f;
                            float baseLine2Y = labelTop + (labelHeight * 3.0f) / 4.0f - (numPaint.ascent() + numPaint.descent()) / 2.0f;
                            canvas.drawText(
                                    numerator,
                                    bounds.left + tokenX - numPaint.measureText(numerator) / 2.0f,
                                    bounds.top + baseLine1Y,
                                    numPaint
                            );
                            canvas.drawText(
                                    denominator,
                                    bounds.left + tokenX - numPaint.measureText(denominator) / 2.0f,
                                    bounds.top + baseLine2Y,
                                    numPaint
                            );
                        }
                    }
                    // Advances for every measure, labelled or not, so labelX stays at the current
                    // measure's start.
                    labelX += opts.width;
                }
            }
            else {
                float barX = 0.0f;
                for (LayoutOptions options : (List<LayoutOptions>) layout.options) {
                    // Skips x = 0, so no barline is drawn at the left edge in this mode. The right
                    // edge is drawn separately below.
                    if (barX > 0.0f) {
                        canvas.drawLine(
                                bounds.left + barX,
                                bounds.top + top,
                                bounds.left + barX,
                                bounds.top + bottom,
                                sp
                        );
                    }
                    barX += options.width;
                }
                float rightX = bounds.left + contentWidth;
                canvas.drawLine(
                        rightX,
                        bounds.top + top,
                        rightX,
                        bounds.top + bottom,
                        sp
                );
            }
            Paint pp = new Paint(1);
            pp.setTypeface(mono);
            // Example: lineGap 2 and six strings give spacing 6 and staffHeight 30, so the font
            // size is (4 + 30) / 2.6, about 13.1.
            float labelFontSize = (this.lineGap * 2.0f + staffHeight) / 2.6f;
            pp.setTextSize(labelFontSize);
            pp.setColor(-16777216);
            float glyphFontSize = labelFontSize * 0.7f;
            float glyphSpacing = 1.15f * glyphFontSize;
            float startOffsetY = (top + bottom) / 2.0f + glyphFontSize / 2.0f;
            String[] letters = new String[] { "T", "A", "B" };
            for (int i = 0; i < 3; i += 1) {
                float letterWidth = pp.measureText(letters[i]);
                float hAdv = pp.measureText("A");
                String letter = letters[i];
                float leftBound = bounds.left + 3;
                // i - 1 gives -1, 0, +1, so "A" sits on the staff middle with T above and B below.
                float verticalOffset = (i - 1) * glyphSpacing;
                // Each letter is centred within the advance of "A", so narrower letters line up
                // with it.
                float releaseX = hAdv - letterWidth;
                canvas.drawText(
                        letter,
                        leftBound + releaseX / 2.0f,
                        bounds.top + startOffsetY + verticalOffset,
                        pp
                );
            }
            HashMap offsetByIndex = new HashMap();
            for (Object lineItems : lines) {
                for (TextStyle ts : (List<TextStyle>) lineItems) {
                    tp.setTextSize(ts.textSize);
                    tp.setColor(ts.color);
                    float releaseY = ts.y - (tp.ascent() + tp.descent()) / 2.0f;
                    float leftPadding = ts.width;
                    canvas.drawText(
                            ts.text,
                            bounds.left + ts.x - leftPadding / 2.0f,
                            bounds.top + releaseY,
                            tp
                    );
                    // Writes back the x after overlap pushing, so TabDrawer sees the moved
                    // positions.
                    ts.glyph.x = ts.x;
                    List offsets = (List) offsetByIndex.get(ts.glyph.index);
                    if (offsets == null) {
                        offsets = new ArrayList();
                        offsetByIndex.put(ts.glyph.index, offsets);
                    }
                    offsets.add(ts.glyph);
                }
            }
            ArrayList chords = this.lowerNotes;
            // Limits the chords to the ones that have an x position, so the sublist cannot exceed
            // either list.
            int visibleCount = Math.min(chords.size(), lowerXPositions.size());
            List subList = chords.subList(0, visibleCount);
            TabDrawer.draw(
                    canvas,
                    offsetByIndex,
                    upperNotes,
                    subList,
                    bounds.left,
                    bounds.top,
                    top,
                    lineSpacing,
                    lineGap,
                    1.0f,
                    0.7f,
                    contentWidth,
                    boldTypeface2,
                    NotationFontMetrics.barlineWidthForSize(style.height),
                    isFullTab(),
                    new PurchaseCallback(this)
            );
        }
    }

    /**
     * Start repeat at x = f: thick line at f+1, thin line at f+2.8, dots at f+4.6. This mirrors
     * the end repeat.
     */
    public final void drawRepeatBarline(
            Canvas canvas,
            float f,
            float f2,
            float f3,
            float f4,
            Paint paint
    ) {
        drawBarline(canvas, f + 1.0f, f2, f3, paint);
        canvas.drawLine(
                bounds.left + f + 2.8f,
                bounds.top + f2,
                bounds.left + f + 2.8f,
                bounds.top + f3,
                paint
        );
        drawRepeatDots(canvas, f + 4.6f, f2, f3, f4, paint);
    }

    public final void drawRepeatDots(
            Canvas canvas,
            float f,
            float f2,
            float f3,
            float f4,
            Paint paint
    ) {
        Paint paint2 = new Paint(1);
        paint2.setStyle(Paint.Style.FILL);
        paint2.setColor(paint.getColor());
        float f5 = (f2 + f3) / 2.0f;
        // Dots sit 0.75 of the given spacing above and below the staff middle. With string spacing
        // 6 that is 4.5 units each way.
        float f6 = f4 * 0.75f;
        canvas.drawCircle(
                bounds.left + f,
                bounds.top + f5 - f6,
                0.8f,
                paint2
        );
        canvas.drawCircle(
                bounds.left + f,
                bounds.top + f5 + f6,
                0.8f,
                paint2
        );
    }

    public final void drawBeams(Canvas canvas) {
        // Only for the full tab view with a layout.
        if (!isFullTab() || layout == null) return;
        NotationFontMetrics notationFontMetrics = this.metrics;
        float f = textStyle.height;
        notationFontMetrics.getClass();
        float flagHeightForSize = NotationFontMetrics.flagHeightForSize(f) / 2.0f;
        HashMap hashMap = new HashMap();
        for (int i = 0; i < upperNotes.size(); i++) {
            // Maps each chord to its x shifted by half a flag height. A chord in both lists keeps
            // the lower-voice value because it is put last.
            hashMap.put(
                    (Chord) upperNotes.get(i),
                    Float.valueOf(((Float) beamGroups2.get(i)).floatValue() + flagHeightForSize)
            );
        }
        for (int i2 = 0; i2 < lowerNotes.size(); i2++) {
            hashMap.put(
                    (Chord) lowerNotes.get(i2),
                    Float.valueOf(((Float) lowerXPositions.get(i2)).floatValue() + flagHeightForSize)
            );
        }
        ArrayList arrayList = new ArrayList();
        // Measures that are null are left out of the list passed on.
        for (LayoutOptions options : (List<LayoutOptions>) layout.options) {
            Measure measure = options.measure;
            if (measure != null) {
                arrayList.add(measure);
            }
        }
        float f2 = baseline;
        float f3 = lineGap;
        Rect rect = bounds;
        BarRenderer.drawMeasures(
                canvas,
                arrayList,
                hashMap,
                rect.left,
                rect.top,
                f2,
                f3 * 3.0f,
                f3,
                1.0f,
                InstrumentTables.getStringCount(song.instrument),
                song.stemsUp,
                fretTypeface,
                new ViewCallback(this, 20)
        );
    }

    /**
     * Draws a 1.6-wide line and then restores the paint's previous width, so callers sharing the
     * thin 0.4 paint keep drawing thin lines afterwards.
     */
    public final void drawBarline(Canvas canvas, float f, float f2, float f3, Paint paint) {
        float strokeWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(1.6f);
        canvas.drawLine(
                bounds.left + f,
                bounds.top + f2,
                bounds.left + f,
                bounds.top + f3,
                paint
        );
        paint.setStrokeWidth(strokeWidth);
    }

    public final void drawVoiceLines(Canvas canvas) {
        ScoreRect scoreRect = this.textStyle;
        NotationFontMetrics notationFontMetrics = this.metrics;
        Rect rect = this.bounds;
        if (layout == null) return;
        Paint paint = new Paint();
        float height = scoreRect.height;
        notationFontMetrics.getClass();
        paint.setStrokeWidth(NotationFontMetrics.scaleFactorForSize(height));
        float flagHeightForSize = NotationFontMetrics.flagHeightForSize(scoreRect.height);
        float baselineForSize = NotationFontMetrics.baselineForSize(scoreRect.height);
        float f = 0.0f;
        // f is the running x of each measure's start. Rule geometry is relative to that start.
        for (int i = 0; i < layout.options.size(); i++) {
            LayoutOptions layoutOptions = (LayoutOptions) layout.options.get(i);
            for (BeamRule beamRule : (List<BeamRule>) layoutOptions.upperRules) {
                // The result of findLayout is dereferenced without a check, so it must not be null
                // for any rule.
                NoteLayout noteLayout = findLayout(beamRule);
                float f2 = noteLayout.stemStartX;
                float f3 = noteLayout.stemEndX;
                float f4 = noteLayout.tailStartX;
                float f5 = noteLayout.tailEndX;
                float f6 = noteLayout.stemTopY;
                float f7 = noteLayout.stemBottomY;
                float f8 = noteLayout.tailStartY;
                float f9 = noteLayout.tailEndY;
                // Upper bracket: a tick of one line gap below the stem top, a slanted line to the
                // tail with the fingering label at its start, and a mirrored tick at the other
                // end.
                canvas.drawLine(rect.left + f + f2, rect.top + f6 + lineGap, rect.left + f + f2, rect.top + f6, paint);
                canvas.drawLine(rect.left + f + f2, rect.top + f6, rect.left + f + f4, rect.top + f8, paint);
                drawTextLine(canvas, fingeringLabel(beamRule.finger), ((f + f4) + (flagHeightForSize / 2.0f)) - 1.0f, f8 + lineGap, -16777216, fretTypeface, baselineForSize);
                canvas.drawLine(rect.left + f + f5, rect.top + f9, rect.left + f + f3, rect.top + f7, paint);
                canvas.drawLine(rect.left + f + f3, rect.top + f7, rect.left + f + f3, rect.top + f7 + lineGap, paint);
            }
            for (BeamRule beamRule : (List<BeamRule>) layoutOptions.lowerRules) {
                NoteLayout noteLayout = findLayout(beamRule);
                float f10 = noteLayout.stemStartX;
                float f11 = noteLayout.stemEndX;
                float f12 = noteLayout.tailStartX;
                float f13 = noteLayout.tailEndX;
                float f14 = noteLayout.stemTopY;
                float f15 = noteLayout.stemBottomY;
                float f16 = noteLayout.tailStartY;
                float f17 = noteLayout.tailEndY;
                // Lower bracket: the same shape with the ticks pointing up by one line gap.
                canvas.drawLine(rect.left + f + f10, (rect.top + f14) - lineGap, rect.left + f + f10, rect.top + f14, paint);
                canvas.drawLine(rect.left + f + f10, rect.top + f14, rect.left + f + f12, rect.top + f16, paint);
                drawTextLine(canvas, fingeringLabel(beamRule.finger), ((f + f12) + (flagHeightForSize / 2.0f)) - 1.0f, f16 + lineGap, -16777216, fretTypeface, baselineForSize);
                canvas.drawLine(rect.left + f + f13, rect.top + f17, rect.left + f + f11, rect.top + f15, paint);
                canvas.drawLine(rect.left + f + f11, rect.top + f15, rect.left + f + f11, (rect.top + f15) - lineGap, paint);
            }
            f += layoutOptions.width;
        }
    }

    public final Mood getNoteStyle(Chord chord) {
        int indexOf;
        Mood mood = Mood.GENTLE;
        // Layer 1 looks in the upper lists and any other layer in the lower ones. instruments and
        // bottomModes are index-aligned with upperNotes and lowerNotes.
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
        // An entry in glyphMap takes priority over the per-list style. GENTLE is used when the
        // chord is found in neither.
        if (glyphMap.containsKey(chord)) {
            return (Mood) glyphMap.get(chord);
        }
        return mood;
    }

    public final BeamGroup2 findGroupByNote(Chord chord) {
        // Compares chords by identity. barLines is searched before beamGroups, and the first match
        // wins. Returns null if no group holds the chord.
        for (Object group : barLines) {
            BeamGroup2 beamGroup = (BeamGroup2) group;
            for (Object entry : beamGroup.entries) {
                if (((NoteEntry) entry).note == chord) {
                    return beamGroup;
                }
            }
        }
        for (Object group : beamGroups) {
            BeamGroup2 beamGroup2 = (BeamGroup2) group;
            for (Object entry : beamGroup2.entries) {
                if (((NoteEntry) entry).note == chord) {
                    return beamGroup2;
                }
            }
        }
        return null;
    }

    public final BeamGroup2 findGroupByRange(BeamGroup beamGroup) {
        for (Object group : barLines) {
            BeamGroup2 beamGroup2 = (BeamGroup2) group;
            // Compares groups by identity, with barLines searched first. Returns null if no group
            // matches.
            if (beamGroup2.group == beamGroup) {
                return beamGroup2;
            }
        }
        for (Object group : beamGroups) {
            BeamGroup2 beamGroup3 = (BeamGroup2) group;
            if (beamGroup3.group == beamGroup) {
                return beamGroup3;
            }
        }
        return null;
    }

    /**
     * Builds beam geometry for one group. offsets are stem x values, tops are the notehead ends of
     * the stems, bottoms are the beam ends on the fitted line, and slope and intercept describe
     * that line.
     */
    public final BeamGroup2 createGroup(BeamGroup beamGroup, ArrayList arrayList, boolean z) {
        BeamGroup2 beamGroup3 = new BeamGroup2();
        beamGroup3.group = beamGroup;
        beamGroup3.entries = new ArrayList();
        NotationFontMetrics notationFontMetrics = this.metrics;
        ScoreRect scoreRect = this.textStyle;
        float f = scoreRect.height;
        notationFontMetrics.getClass();
        float scaleFactorForSize = NotationFontMetrics.scaleFactorForSize(f);
        float flagHeightForSize = NotationFontMetrics.flagHeightForSize(scoreRect.height);
        boolean z2 = beamGroup.above;
        ArrayList arrayList2 = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        ArrayList arrayList4 = new ArrayList();
        ArrayList arrayList5 = new ArrayList();
        // Entries from start to end inclusive are taken from the given list, so both indices must
        // be valid in it.
        for (int i2 = beamGroup.start; i2 <= beamGroup.end; i2++) {
            NoteEntry entry = (NoteEntry) arrayList.get(i2);
            beamGroup3.entries.add(entry);
            Chord chord = entry.note;
            arrayList2.add(chord);
            int maxLine;
            int minLine;
            if (z) {
                if (chord.isRest()) {
                    maxLine = 5;
                    minLine = 5;
                } else {
                    // -1 marks "no pitch seen yet". A non-rest chord with no notes keeps -1 for
                    // both lines.
                    maxLine = -1;
                    minLine = -1;
                    for (Object note : chord.notes) {
                        int lineIndex = DrumMap.lineIndex(((Note) note).pitch);
                        maxLine = maxLine == -1 ? lineIndex : Math.max(maxLine, lineIndex);
                        minLine = minLine == -1 ? lineIndex : Math.min(minLine, lineIndex);
                    }
                }
                // With the beam above, the stem sits at offset plus flag height minus 1.5 scale
                // units. It starts at the lowest line and must reach at least 6 line gaps beyond
                // the highest.
                if (z2) {
                    arrayList3.add(Float.valueOf((entry.offset + flagHeightForSize) - (1.5f * scaleFactorForSize)));
                    arrayList4.add(Float.valueOf(DrumMap.yForLine(baseline, lineGap, minLine)));
                    arrayList5.add(Float.valueOf(DrumMap.yForLine(baseline, lineGap, maxLine) - (lineGap * 6.0f)));
                } else {
                    // With the beam below, the stem sits just right of the offset and runs from
                    // the highest line to at least 6 line gaps past the lowest.
                    arrayList3.add(Float.valueOf(entry.offset + (0.055f * scoreRect.height)));
                    arrayList4.add(Float.valueOf(DrumMap.yForLine(baseline, lineGap, maxLine)));
                    arrayList5.add(Float.valueOf(DrumMap.yForLine(baseline, lineGap, minLine) + (lineGap * 6.0f)));
                }
            } else {
                if (chord.isRest()) {
                    maxLine = 3;
                    minLine = 3;
                } else {
                    maxLine = -1;
                    minLine = -1;
                    for (Object note : chord.notes) {
                        int lineIndex2 = DrumMap.lineIndex(((Note) note).pitch);
                        maxLine = maxLine == -1 ? lineIndex2 : Math.max(maxLine, lineIndex2);
                        minLine = minLine == -1 ? lineIndex2 : Math.min(minLine, lineIndex2);
                    }
                }
                // When z is false the stem is always placed this way, whatever the group's above
                // flag.
                arrayList3.add(Float.valueOf(entry.offset + (scoreRect.height * 0.07f)));
                arrayList4.add(Float.valueOf(DrumMap.yForLine(baseline, lineGap, maxLine)));
                arrayList5.add(Float.valueOf(DrumMap.yForLine(baseline, lineGap, minLine) + (lineGap * 6.0f)));
            }
        }
        float floatValue = ((Float) arrayList3.get(0)).floatValue();
        float floatValue2 = ((Float) ListUtils.getAt(arrayList3, 1)).floatValue();
        float floatValue3 = ((Float) arrayList5.get(0)).floatValue();
        // Slope of the target line between the first stem and the entry ListUtils.getAt picks at
        // 1, as rise in beam end per unit of x. Example: beam ends 12 apart over stems 20 apart
        // give 0.6 before clamping.
        float floatValue4 = (((Float) ListUtils.getAt(arrayList5, 1)).floatValue() - floatValue3) / (floatValue2 - floatValue);
        // Limit the beam slope; longer groups get a flatter beam.
        float f8 = arrayList3.size() > 3 ? 0.15f : 0.3f;
        // Clamp to [-f8, f8]. Example: 0.6 with three or fewer stems becomes 0.3; with four or
        // more it becomes 0.15.
        if (floatValue4 > f8) {
            floatValue4 = f8;
        } else if (floatValue4 < (-f8)) {
            floatValue4 = -f8;
        }
        // Intercept of the clamped line, chosen so the beam passes exactly through the first
        // stem's target end.
        float f9 = floatValue3 - (floatValue * floatValue4);
        // Shift the beam so that no stem ends short of its minimum length.
        for (int i7 = 1; i7 < arrayList3.size(); i7++) {
            float floatValue5 = ((Float) arrayList3.get(i7)).floatValue();
            float floatValue6 = ((Float) arrayList5.get(i7)).floatValue();
            float f10 = (floatValue5 * floatValue4) + f9;
            // A stem is short when the beam falls on the notehead side of its target. The
            // intercept only ever moves in the direction that lengthens stems (down when z2, up
            // otherwise), so stems checked earlier, including the first, stay at least their
            // minimum length.
            if ((z2 && f10 > floatValue6) || (!z2 && f10 < floatValue6)) {
                f9 = floatValue6 - (floatValue5 * floatValue4);
            }
        }
        // From here on bottoms holds the actual beam y at each stem rather than the minimum
        // targets, so every stem ends on one straight beam.
        arrayList5.clear();
        for (int i = 0; i < arrayList3.size(); i++) {
            arrayList5.add(Float.valueOf((((Float) arrayList3.get(i)).floatValue() * floatValue4) + f9));
        }
        beamGroup3.offsets = arrayList3;
        beamGroup3.tops = arrayList4;
        beamGroup3.bottoms = arrayList5;
        beamGroup3.slope = floatValue4;
        beamGroup3.intercept = f9;
        beamGroup3.up = z2;
        return beamGroup3;
    }
}
