package com.sc.scorecreator.render.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.widget.TextView;

import app.model.Chord;
import model.Duration;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import model.PitchUtils;
import model.SongFormat;
import model.StaffSettings;
import model.StaffStyle;
import model.TabPosition;
import model.TimeSignature;
import model.Tuning;

import com.sc.scorecreator.SongEditingActivity;

import common.Lists;

import util.ListUtils;

import layout.BeatGrid;
import layout.NotationMetrics;
import layout.Screen;
import layout.TabNoteHit;

import beams.BeamGeometry;
import beams.BeamLayout;
import beams.BeamNote;
import beams.MeasureBeams;
import beams.NoteRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import drawing.TextItem;

public class UIMusicStaff extends TextView {
    public static final int SELECTION_COLOR = Color.rgb(41, 102, 168);
    public HashMap itemsByKey;
    public ArrayList pendingEntries;
    public boolean drawAboveStaffConnector;
    public boolean drawBelowStaffConnector;
    public boolean drawAboveBarLineConnector;
    public boolean drawBelowBarLineConnector;
    public float lineSpacing;
    public float staffTop;
    public float staffBottom;
    public float lineSpacing2;
    public Tuning measureLayout;
    public float noteOffset;
    public NotationMetrics metrics;
    public List beatGrids;
    public ArrayList measures;
    public SongEditingActivity activity;
    public BeamLayout musicStaffRenderInfo;
    public SongFormat songFormat;
    public String label;
    public boolean useNoteColors;
    public StaffStyle staffStyle;
    public Typeface musicTypeface;
    public float fontSize;
    public Typeface textTypeface;
    public Typeface secondaryTypeface;
    public int defaultColor;
    public int highlightColor;
    public Mood staffClef;
    public int altColor;
    public StaffSettings staffSettings;
    public ArrayList textItems;
    public TimeSignature timeSignature;
    public ArrayList hitItems;
    public boolean editable;
    public boolean highlighted;
    public boolean drawBarLineForLastStaffLastMeasure;
    public ArrayList selectedChords;
    public ArrayList markedChords;
    public ArrayList extraChords;
    public boolean visible;
    public boolean drawLedgerLines;
    public void setDrawAboveBarLineConnector(boolean z) {
        this.drawAboveBarLineConnector = z;
    }
    public void setDrawAboveStaffConnector(boolean z) {
        this.drawAboveStaffConnector = z;
    }
    public void setDrawBarLineForLastStaffLastMeasure(boolean z) {
        this.drawBarLineForLastStaffLastMeasure = z;
    }

    public void setDrawBelowBarLineConnector(boolean z) {
        this.drawBelowBarLineConnector = z;
    }

    public void setDrawBelowStaffConnector(boolean z) {
        this.drawBelowStaffConnector = z;
    }

    public void setDrawLedgerLines(boolean z) {
        this.drawLedgerLines = z;
    }


    /**
     * Builds one text item per tab note of a non-rest chord and appends it to the list for that
     * note's string line. Nothing is added when there is no tab layout, and notes without a tab
     * position are skipped. The col list is indexed by position.min - 1, so lines count from 1 and
     * col must already hold a list for every line used.
     */
    public final void addTabNoteTexts(ArrayList col, Chord chord, float x, boolean small, boolean flag, float barY, float stepW, float textSize, Paint paint) {
        if (!chord.isRest() && this.measureLayout != null) {
            // base color of the chord's fret numbers
            int baseColor = getStyleFor(chord);
            // Small chords use three quarters of the size, so 12 becomes 9.
            float noteTextSize = small ? textSize * 0.75f : textSize;
            for (Note note : chord.notes) {
                TabPosition position = measureLayout.positionOf(note);
                if (position == null) continue;
                String s = Tuning.fretText(chord, position);
                TextItem drawable = new TextItem();
                drawable.text = s;
                drawable.x = x + Screen.density * 5.0f;
                drawable.y = barY + (position.min - 1) * stepW;
                drawable.size = noteTextSize;
                // The paint must have the drawn size before measureText, or the stored width will
                // not match the text. The paint keeps this size after the call.
                paint.setTextSize(noteTextSize);
                drawable.width = paint.measureText(s);
                // Per-note coloring (playing note, selection, chord color)
                int colorIndex;
                // The playing note wins over selection, and selection wins over the chord's own
                // color. Selection only replaces the default color, so chord-specific colors stay
                // visible while selected.
                if (activity != null
                        && activity.playbackState != null
                        && note == activity.playbackState.currentNote) {
                    colorIndex = highlightColor;             // highlight
                } else if (flag && baseColor == defaultColor) {
                    colorIndex = SELECTION_COLOR;                       // selected
                } else {
                    colorIndex = baseColor;
                }
                // Apply alpha
                if (colorIndex == defaultColor
                        || colorIndex == SELECTION_COLOR) {
                    colorIndex = withAlpha(colorIndex, getNoteAlpha(chord, flag));
                }
                drawable.color = colorIndex;
                // The hit record copies the chord, line, column, y, width and final color so a
                // touch can be matched to this exact fret number.
                TabNoteHit action = new TabNoteHit();
                drawable.hit = action;
                action.chord = chord;
                action.line = position.min;
                action.column = position.max;
                action.y = drawable.y;
                action.width = drawable.width;
                action.color = colorIndex;
                ((List) col.get(position.min - 1)).add(drawable);
            }
        }
    }


    /**
     * Returns a grid position index at or left of point.x, scanning from the end in steps of
     * slots. Returns -1 when there are no grids, when no measure holds the chord, or when no
     * tested position matches. beatGrids is indexed by the same measure index as measures.
     */
    public final int findNoteIndexAt(PointF point, Chord targetChord) {
        if (beatGrids != null && beatGrids.size() != 0) {
            int measureIndex = -1;
            Measure measure = null;
            for (int i = 0; i < measures.size(); i++) {
                measure = (Measure) measures.get(i);
                if (measure.upperChords.contains(targetChord) || measure.lowerChords.contains(targetChord)) {
                    measureIndex = i;
                    break;
                }
            }
            if (measureIndex == -1) return -1;
            BeatGrid timeMarker = (BeatGrid) beatGrids.get(measureIndex);

            // compound eighth-note meters step through the grid by three positions
            int slots;
            // Eighth-note meters whose numerator divides by 3 (3/8, 6/8, 9/8) step by 3. Other
            // eighth meters such as 5/8 and all other denominators step by 2.
            if (measure.timeSignature.denominator == 8) {
                byte q = measure.timeSignature.numerator;
                slots = (q % 3 == 0) ? 3 : 2;
            } else {
                slots = 2;
            }

            // With 8 positions and slots 2, this tests 6, 4 and 2. Index 0 is never tested, so a
            // touch left of every tested position gives -1.
            for (int i = timeMarker.positions.size() - slots; i > 0; i -= slots) {
                if ((Float) timeMarker.positions.get(i) <= point.x) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Draws one glyph repeatedly, upward from y or downward to the bottom of the view.
     */
    public final void drawRepeatedGlyph(Canvas canvas, boolean repeatAbove, char glyph, float x, float y, int color) {
        char mapped = glyph;
        // only these glyphs are drawn; any other becomes the empty character
        switch (glyph) {
            case '\"': mapped = '\u05d3'; break;
            case '#': mapped = '\u05d4'; break;
            case '$': mapped = '\u05d5'; break;
            case '&':
            case '\u0400':
            case '\u0401': break;
            default: mapped = 0;
        }
        String str = ListUtils.concat("", mapped);
        if (repeatAbove) {
            // Copies are drawn upward from y, one lineSpacing apart. For example, y 100 with
            // lineSpacing2 5 gives 20 / 8 = 2.5, which rounds up to 3 copies at y, y - lineSpacing
            // and y - 2 * lineSpacing.
            double repeatSpacing = Math.ceil(y / lineSpacing2) / 8.0;
            int i = 0;
            int j = (int) Math.ceil(repeatSpacing);
            while (i < j) {
                float baseline = y - (float)i * lineSpacing;
                drawText(canvas, str, x, baseline, color, musicTypeface, fontSize);
                i++;
            }
        } else {
            // This branch needs layout params to be set. Copies start one lineSpacing below y. For
            // example, height 200, y 100 and lineSpacing2 5 give 100 / 5 / 8 = 2.5, which rounds
            // up to 3 copies.
            float remainingHeight = getLayoutParams().height - y;
            double spacesPerTile = Math.ceil(remainingHeight) / lineSpacing2 / 8.0;
            int i = 0;
            int j = (int) Math.ceil(spacesPerTile);
            while (i < j) {
                drawText(canvas, str, x, y + (float)(i + 1) * lineSpacing, color, musicTypeface, fontSize);
                i++;
            }
        }
    }


    /**
     * When the touch is in range and hits a chord with tab positions, returns the pitch of the
     * note whose line is closest to the touch. Otherwise returns a staff step derived from the
     * touch height and the clef.
     */
    public final int getStaffPositionAt(int measureIndex, PointF point) {
        int i;
        boolean rangeVisible = isTouchInActiveRange(point);
        Chord targetChord = null;
        if (rangeVisible) {
            targetChord = hitTestNote(point, measureIndex, false);
            if (targetChord != null && measureLayout != null) {
                int clickedLine = getBeatIndex(point.y);
                int bestDistance = Integer.MAX_VALUE;
                Note bestNote = null;
                for (Note note : targetChord.notes) {
                    TabPosition position = measureLayout.positionOf(note);
                    if (position == null) continue;
                    int diff = Math.abs(position.min - clickedLine);
                    // Strict less-than keeps the first note on a tie.
                    if (diff < bestDistance) {
                        bestDistance = diff;
                        bestNote = note;
                    }
                }
                if (bestNote != null) {
                    i = bestNote.pitch;
                    return i;
                }
            }
        }
        // otherwise round the touch to the nearest staff step
        float lineRad = (staffTop - point.y) / lineSpacing2;
        // The cast truncates toward zero, so the sign decides the direction of the half offset.
        // This rounds half away from zero: -1.6 becomes -2 and 1.6 becomes 2. Always adding 0.5
        // would turn -1.6 into -1.
        i = (int) (lineRad < 0.0f ? lineRad - 0.5 : lineRad + 0.5);
        int stepsFromG = (i + 17);
        targetChord = hitTestNote(point, measureIndex, false);
        // The clef of the chord under the touch is used when there is one, otherwise the staff's
        // clef. At step 0 this gives 17 for G, 18 for C and 19 for F.
        Mood clef = targetChord != null ? getNoteClef(targetChord) : staffClef;
        if (clef == Mood.C) {
            stepsFromG += 1;
        } else if (clef == Mood.F) {
            stepsFromG += 2;
        }

        return stepsFromG;
    }


    /**
     * Draws stems and beams only for a group whose first and last chords are grace notes; any
     * other group draws nothing. beatValues must not be empty.
     */
    public final void drawBeam(Canvas canvas, List beatValues, boolean stemUp, float x) {
        BeamNote first = (BeamNote) beatValues.get(0);
        BeamNote last = (BeamNote) Lists.fromEnd(1, beatValues);
        if (first.chord.isGraceNote() && last.chord.isGraceNote()) {
            NoteRange range = new NoteRange();
            range.start = 0;
            range.end = beatValues.size() - 1;
            BeamGeometry beam = layoutNoteGroup(range, beatValues, stemUp, true);
            Paint p = new Paint();
            p.setFlags(1);
            p.setAntiAlias(true);
            float stemWidth = NotationMetrics.stemWidth(songFormat.staffSize) * 0.6f;
            // Grace stems are 60% of the normal stem width but never thinner than 1 pixel.
            float thickness = (stemWidth < 1.0f) ? 1.0f : stemWidth;
            p.setStrokeWidth(thickness);
            for (int i2 = 0; i2 < beam.notes.size(); i2++) {
                BeamNote note = (BeamNote) beam.notes.get(i2);
                int colorIndex = useNoteColors ? note.colorIndex : (selectedChords.contains(note.chord) ? 2 : selectedChords.contains(note.chord) ? 1 : 0);
                float stemX = (float) beam.stemX.get(i2);
                float stemTop = (float) beam.stemStartY.get(i2);
                float stemBottom = (float) beam.stemEndY.get(i2);
                p.setColor(colorIndex == 0 ? defaultColor : colorIndex == 1 ? highlightColor : altColor);
                canvas.drawLine(x + stemX, stemTop, x + stemX, stemBottom, p);
            }
            p.setColor(defaultColor);
            // The main beam is twice the stem thickness and always uses the default color.
            p.setStrokeWidth(thickness * 2.0f);
            float startX = (float) beam.stemX.get(0);
            float endX = (float) ListUtils.fromEnd(beam.stemX, 1);
            canvas.drawLine(x + startX, (float) beam.stemEndY.get(0), x + endX, (float) ListUtils.fromEnd(beam.stemEndY, 1), p);
            ArrayList durations = new ArrayList();
            durations.add(Duration.SIXTEENTH);
            durations.add(Duration.T32TH);
            durations.add(Duration.S64TH);
            // Level index i3 draws i3 + 1 extra lines: one for sixteenths, two for 32nds and three
            // for 64ths. Each line moves one lineSpacing2 further from the main beam.
            for (int i3 = 0; i3 < durations.size(); i3++) {
                ArrayList ranges = groupBeams((Duration) durations.get(i3), beam.notes);
                for (Object o : ranges) {
                    NoteRange t = (NoteRange) o;
                    startX = (float) beam.stemX.get(t.start);
                    float startY = (float) beam.stemEndY.get(t.start);
                    float endY;
                    if (t.start != t.end) {
                        endX = (float) beam.stemX.get(t.end);
                        endY = (float) beam.stemEndY.get(t.end);
                    } else if (t.start == 0) {
                        endX = startX + Screen.density * 4.0f;
                        endY = beam.slope * endX + beam.intercept;
                    } else {
                        endX = startX - Screen.density * 4.0f;
                        endY = beam.slope * endX + beam.intercept;
                    }
                    for (int i4 = 0; i4 <= i3; i4++) {
                        startY += beam.stemUp ? lineSpacing2 : -lineSpacing2;
                        endY += beam.stemUp ? lineSpacing2 : -lineSpacing2;
                        canvas.drawLine(x + startX, startY, x + endX, endY, p);
                    }
                }
            }
        }
    }

    /**
     * Returns the y of the highest staff step among the chord's notes when findTop is set,
     * otherwise the lowest. -1 marks "no value yet", so a chord with no notes passes -1 to
     * getLineYForStep.
     */
    public final float getExtremeLinePosition(Chord targetChord, boolean findTop) {
        int result;
        if (findTop) {
            result = -1;
            for (Note note : targetChord.notes) {
                int p = PitchUtils.toStaffStep(note.pitch);
                if (result == -1) {
                    result = p;
                } else {
                    result = Math.max(result, p);
                }
            }
        } else {
            result = -1;
            for (Note note : targetChord.notes) {
                int p = PitchUtils.toStaffStep(note.pitch);
                if (result == -1) {
                    result = p;
                } else {
                    result = Math.min(result, p);
                }
            }
        }

        return getLineYForStep(result);
    }


    /**
     * Draws stems, beams, tuplet labels and secondary beams for every measure in the render info.
     * Upper and lower beams are handled the same way.
     */
    public final void drawStaff(Canvas canvas) {
        if (musicStaffRenderInfo != null) {
            Paint p = new Paint();
            Duration sixteenth = Duration.SIXTEENTH;
            Duration thirtySecond = Duration.T32TH;
            Duration sixtyFourth = Duration.S64TH;
            p.setFlags(1);
            p.setAntiAlias(true);
            float stemWidth = NotationMetrics.stemWidth(songFormat.staffSize);
            // beam thickness grows with the staff size
            float beamWidth = (songFormat.staffSize == 4.0f) ? 2.2f * Screen.density : ((songFormat.staffSize == 5.0f) ? 2.7f * Screen.density : ((songFormat.staffSize == 6.0f) ? 3.2f * Screen.density : ((songFormat.staffSize == 7.0f) ? 3.7f * Screen.density : ((songFormat.staffSize == 8.0f) ? 4.2f * Screen.density : ((songFormat.staffSize == 9.0f) ? 4.7f * Screen.density : ((songFormat.staffSize == 10.0f) ? 5.2f * Screen.density : ((songFormat.staffSize == 11.0f) ? 5.7f * Screen.density : ((songFormat.staffSize == 12.0f) ? 6.2f * Screen.density : ((songFormat.staffSize == 13.0f) ? 6.7f * Screen.density : ((songFormat.staffSize == 14.0f) ? 7.2f * Screen.density : ((songFormat.staffSize == 15.0f) ? 7.7f * Screen.density : ((songFormat.staffSize == 16.0f) ? 8.2f * Screen.density : Screen.density))))))))))));
            float tupletWidth = NotationMetrics.tupletWidth(songFormat.staffSize);
            float xOffset = 0.0f;
            int lineIndex = 0;
            while (lineIndex < musicStaffRenderInfo.measures.size()) {
                MeasureBeams line = (MeasureBeams) musicStaffRenderInfo.measures.get(lineIndex);
                for (NoteRange beamRef : (List<NoteRange>) line.upperBeams) {
                    BeamGeometry findBeam = findBeam(beamRef);
                    p.setStrokeWidth(stemWidth);
                    for (int i = 0; i < findBeam.notes.size(); i++) {
                        BeamNote note = (BeamNote) findBeam.notes.get(i);
                        // Rests get no stem but still take part in the beam's first and last x.
                        if (!note.chord.isRest()) {

                            int colorIndex;
                            if (useNoteColors) {
                                colorIndex = note.colorIndex;
                            } else if (selectedChords.contains(note.chord)) {
                                colorIndex = 2;
                            } else if (selectedChords.contains(note.chord)) {
                                colorIndex = 1;
                            } else {
                                colorIndex = 0;
                            }
                            float x = (float) findBeam.stemX.get(i);
                            float startY = (float) findBeam.stemStartY.get(i);
                            float endY = (float) findBeam.stemEndY.get(i);
                            int color = colorIndex == 0 ? defaultColor : (colorIndex == 1 ? highlightColor : altColor);
                            p.setColor(color);
                            canvas.drawLine(xOffset + x, startY, xOffset + x, endY, p);
                        }
                    }
                    p.setColor(defaultColor);
                    p.setStrokeWidth(beamWidth);
                    float startX = (float) findBeam.stemX.get(0);
                    float endX = (float) ListUtils.fromEnd(findBeam.stemX, 1);
                    float startYLine = (float) findBeam.stemEndY.get(0);
                    float endYLine = (float) findBeam.stemEndY.get(findBeam.stemX.size() - 1);
                    canvas.drawLine(xOffset + startX, startYLine, xOffset + endX, endYLine, p);
                    // Tuplet values 0 and 1 draw no label. The label is centered on the beam: left
                    // 10, right 50 and width 8 give x 26. It sits two spacings above the beam for
                    // stems up and four below for stems down.
                    if (beamRef.tuplet != 0 && beamRef.tuplet != 1) {
                        float left = startX;
                        float right = endX;
                        float tw = tupletWidth;
                        float tx = (left + right - tw) / 2.0F;
                        float h = findBeam.stemUp ? -2 * lineSpacing2 : 4 * lineSpacing2;
                        float ty = (startYLine + endYLine) / 2.0f + h;
                        float textSize = NotationMetrics.tupletTextSize(songFormat.staffSize);
                        drawText(canvas, getTupletLabel(beamRef.tuplet), xOffset + tx, ty, defaultColor, Typeface.defaultFromStyle(1), textSize);
                    }
                    ArrayList durations = new ArrayList();
                    durations.add(sixteenth);
                    durations.add(thirtySecond);
                    durations.add(sixtyFourth);
                    // Secondary beams here are spaced 1.4 times lineSpacing2 with 7dp stubs, wider
                    // than the grace-note beams. The stroke stays at beamWidth.
                    for (int i2 = 0; i2 < durations.size(); i2++) {
                        ArrayList ranges = groupBeams((Duration) durations.get(i2), findBeam.notes);
                        for (Object o : ranges) {
                            NoteRange t = (NoteRange) o;
                            startX = (float) findBeam.stemX.get(t.start);
                            startYLine = (float) findBeam.stemEndY.get(t.start);
                            float endYLineVal;
                            float endXVal;
                            if (t.start != t.end) {
                                endXVal = (float) findBeam.stemX.get(t.end);
                                endYLineVal = (float) findBeam.stemEndY.get(t.end);
                            } else if (t.start == 0) {
                                endXVal = startX + Screen.density * 7.0f;
                                endYLineVal = findBeam.slope * endXVal + findBeam.intercept;
                            } else {
                                endXVal = startX - Screen.density * 7.0f;
                                endYLineVal = findBeam.slope * endXVal + findBeam.intercept;
                            }
                            for (int i3 = 0; i3 <= i2; i3++) {
                                startYLine = (float) (startYLine + (findBeam.stemUp ? lineSpacing2 : -lineSpacing2) * 1.4);
                                endYLineVal = (float) (endYLineVal + (findBeam.stemUp ? lineSpacing2 : -lineSpacing2) * 1.4);
                                canvas.drawLine(xOffset + startX, startYLine, xOffset + endXVal, endYLineVal, p);
                            }
                        }
                    }
                }
                Iterator it5 = line.lowerBeams.iterator();
                while (it5.hasNext()) {
                    NoteRange beamRef2 = (NoteRange) it5.next();
                    BeamGeometry findBeam2 = findBeam(beamRef2);
                    p.setStrokeWidth(stemWidth);
                    for (int i4 = 0; i4 < findBeam2.notes.size(); i4++) {
                        BeamNote note2 = (BeamNote) findBeam2.notes.get(i4);
                        if (!note2.chord.isRest()) {
                            int voiceType = useNoteColors ? note2.colorIndex : (selectedChords.contains(note2.chord) ? 2 : (selectedChords.contains(note2.chord) ? 1 : 0));
                            float x2 = (float) findBeam2.stemX.get(i4);
                            float y1 = (float) findBeam2.stemStartY.get(i4);
                            float y2 = (float) findBeam2.stemEndY.get(i4);
                            int voiceColor = voiceType == 0 ? defaultColor : (voiceType == 1 ? highlightColor : altColor);
                            p.setColor(voiceColor);
                            canvas.drawLine(xOffset + x2, y1, xOffset + x2, y2, p);
                        }
                    }
                    p.setColor(defaultColor);
                    p.setStrokeWidth(beamWidth);
                    float startX = (float) findBeam2.stemX.get(0);
                    float endX = (float) ListUtils.fromEnd(findBeam2.stemX, 1);
                    float startYLine = (float) findBeam2.stemEndY.get(0);
                    float endYLine = (float) findBeam2.stemEndY.get(findBeam2.stemX.size() - 1);
                    canvas.drawLine(xOffset + startX, startYLine, xOffset + endX, endYLine, p);
                    if (beamRef2.tuplet != 0 && beamRef2.tuplet != 1) {
                        float left = startX;
                        float right = endX;
                        float tw = tupletWidth;
                        float tx = (left + right - tw) / 2.0F;
                        float h = findBeam2.stemUp ? -2 * lineSpacing2 : 4 * lineSpacing2;
                        float ty = (startYLine + endYLine) / 2.0f + h;
                        float textSize2 = NotationMetrics.tupletTextSize(songFormat.staffSize);
                        drawText(canvas, getTupletLabel(beamRef2.tuplet), xOffset + tx, ty, defaultColor, Typeface.defaultFromStyle(1), textSize2);
                    }
                    ArrayList durations2 = new ArrayList();
                    durations2.add(sixteenth);
                    durations2.add(thirtySecond);
                    durations2.add(sixtyFourth);
                    for (int i5 = 0; i5 < durations2.size(); i5++) {
                        ArrayList ranges2 = groupBeams((Duration) durations2.get(i5), findBeam2.notes);
                        for (Object o : ranges2) {
                            NoteRange t2 = (NoteRange) o;
                            startX = (float) findBeam2.stemX.get(t2.start);
                            startYLine = (float) findBeam2.stemEndY.get(t2.start);
                            float endYLineVal;
                            float endXVal;
                            if (t2.start != t2.end) {
                                endXVal = (float) findBeam2.stemX.get(t2.end);
                                endYLineVal = (float) findBeam2.stemEndY.get(t2.end);
                            } else if (t2.start == 0) {
                                endXVal = startX + Screen.density * 7.0f;
                                endYLineVal = findBeam2.slope * endXVal + findBeam2.intercept;
                            } else {
                                endXVal = startX - Screen.density * 7.0f;
                                endYLineVal = findBeam2.slope * endXVal + findBeam2.intercept;
                            }
                            for (int i6 = 0; i6 <= i5; i6++) {
                                startYLine += (findBeam2.stemUp ? lineSpacing2 : -lineSpacing2) * 1.4F;
                                endYLineVal += (findBeam2.stemUp ? lineSpacing2 : -lineSpacing2) * 1.4F;
                                canvas.drawLine(xOffset + startX, startYLine, xOffset + endXVal, endYLineVal, p);
                            }
                        }
                    }
                }
                // Beam coordinates are local to each measure, so the running sum of measure widths
                // places them on the staff.
                xOffset += line.width;
                lineIndex++;
            }
        }
    }


    /**
     * Returns the y of the chord's highest or lowest position. With a voice pair, the chord's
     * stored stemDirection of 1 means up; otherwise the chord decides its direction from the clef.
     */
    public final int getStemEndPosition(Chord targetChord, boolean above, Mood clef) {
        int pos = above ? targetChord.getHighestPosition() : targetChord.getLowestPosition();
        boolean forceUp = hasVoicePair(targetChord) ? targetChord.stemDirection == 1 : targetChord.isStemUp(clef);
        return (int) NotationMetrics.positionToY(pos, clef, staffTop, lineSpacing2, forceUp);
    }
}
