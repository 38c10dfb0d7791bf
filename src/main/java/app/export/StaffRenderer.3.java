package app.export;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.layout.BeamGroup2;
import app.layout.StaffRenderInfo;
import app.model.Chord;
import app.model.DrumMap;
import app.model.FingeringSolver;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.KeySignature;
import app.model.Mood;
import app.model.Note;
import app.model.NoteValue;
import app.model.Score;
import app.model.ScoreRect;
import app.model.ScoreUtils;
import app.model.StaffData;
import app.ui3.NotationFontMetrics;
import app.util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Draws ties, slurs, grace-note slurs and the "let ring" / "P.M." markings of a staff.
public final class StaffRenderer {
    public ArrayList instruments;
    public ArrayList lowerModes;
    public HashMap glyphMap;
    public float contentWidth;
    public float staffTop;
    public float chartTop;
    public float bottomOffset;
    public float lineGap;
    public int needSpacing;
    public float strokeWidth;
    public NotationFontMetrics metrics;
    public FingeringSolver graph;
    public Rect bounds;
    public StaffRenderInfo layout;
    public Score axis;
    public StaffData song;
    public KeySignature barline;
    public Instrument cellCalculator;
    public boolean drawLeftBar;
    public int extraRows;
    public ArrayList upperNotes;
    public ArrayList beamGroups2;
    public ArrayList lowerNotes;
    public ArrayList lowerXPositions;
    public List chordNames;
    public ScoreRect textStyle;
    public Typeface boldFont;
    public float textSize;
    public Typeface labelTypeface;
    public Typeface boldTypeface2;
    public Typeface fingeringTypeface;

    public final void drawTickMarks(Canvas canvas) {
        float scale = NotationFontMetrics.scaleFactorForSize(textStyle.height);
        for (int i = 0; i < upperNotes.size(); i++) {
            Chord chord = (Chord) upperNotes.get(i);
            // No slur is drawn from a rest. drawMarkers checks this only on its slur branch, so
            // same-pitch ties there are drawn even after a rest.
            if (chord.slurred && (i <= 0 || !((Chord) upperNotes.get(i - 1)).isRest())) {
                Chord prevNote = axis.previousNote(chord);
                // All curves end 3 units left of the chord's x. upperNotes, beamGroups2 and
                // instruments are read with the same index, so they must stay parallel. The same
                // holds for lowerNotes, lowerXPositions and lowerModes.
                float beamX = (Float) beamGroups2.get(i) - 3.0F;
                // Ties start just after the previous chord: 6 units if it has exactly one dot,
                // otherwise 11. The first chord of a row has no previous x on this row, so it gets
                // a 13-unit stub ending at beamX.
                float startX = i > 0
                        ? (Float) beamGroups2.get(i - 1) + (float) (prevNote.dotCount == 1 ? 6 : 11)
                        : beamX - 13.0F;
                if (ScoreUtils.hasSameChordPitches(chord, prevNote)) {
                    for (int j = 0; j < chord.notes.size(); j++) {
                        float sameY = (float) scaleValue(DrumMap.toStaffPosition(
                                ((Note) chord.notes.get(j)).pitch)) - lineGap;
                        drawCurve(canvas, startX, sameY, beamX, sameY, true, -16777216, strokeWidth, scale);
                    }
                } else {
                    // Upper-voice curves go above when the chord prefers it or its stem is not up.
                    // Lower-voice curves are always below.
                    boolean withinPitchRange = prefersAbove(chord) || !DrumMap.hasStemUp(chord);
                    float beamY = getPixelLimit(chord, withinPitchRange);
                    float startY = i > 0
                            ? getPixelLimit((Chord) upperNotes.get(i - 1), withinPitchRange)
                            : beamY;
                    drawCurve(canvas, startX, startY - lineGap, beamX, beamY - lineGap, true, -16777216, strokeWidth, scale);
                }
            }
        }
        // A chord continuing past the row gets a curve from its right side to 2 units before
        // contentWidth. With no next note, or different pitches, one slur-style curve is drawn
        // instead of per-note ties.
        if (layout.continuesUpper) {
            Chord chord = (Chord) ListUtils.fromEnd(upperNotes, 1);
            float startX = (Float) ListUtils.fromEnd(beamGroups2, 1) + (float) (chord.dotCount == 1 ? 6 : 11);
            float endX = contentWidth - 2.0F;
            Chord nextNote = axis.nextNote(chord);
            if (nextNote != null && ScoreUtils.hasSameChordPitches(nextNote, chord)) {
                for (int j = 0; j < chord.notes.size(); j++) {
                    float sameY = (float) scaleValue(DrumMap.toStaffPosition(
                            ((Note) chord.notes.get(j)).pitch)) - lineGap;
                    drawCurve(canvas, startX, sameY, endX, sameY, true, -16777216, strokeWidth, scale);
                }
            } else {
                float edgeY = getPixelLimit(chord, prefersAbove(chord) || !DrumMap.hasStemUp(chord)) - lineGap;
                drawCurve(canvas, startX, edgeY, endX, edgeY, true, -16777216, strokeWidth, scale);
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
                if (ScoreUtils.hasSameChordPitches(chord, prevNote)) {
                    for (int j = 0; j < chord.notes.size(); j++) {
                        float sameY = (float) scaleValue(DrumMap.toStaffPosition(
                                ((Note) chord.notes.get(j)).pitch)) + lineGap;
                        drawCurve(canvas, startX, sameY, beamX, sameY, false, -16777216, strokeWidth, scale);
                    }
                } else {
                    float endY = getPixelLimit(chord, false);
                    float startY = i > 0
                            ? getPixelLimit((Chord) lowerNotes.get(i - 1), false)
                            : endY;
                    drawCurve(canvas, startX, startY + lineGap, beamX, endY + lineGap, false, -16777216, strokeWidth, scale);
                }
            }
        }
        if (layout.continuesLower) {
            Chord chord = (Chord) ListUtils.fromEnd(lowerNotes, 1);
            float startX = (Float) ListUtils.fromEnd(lowerXPositions, 1) + (float) (chord.dotCount == 1 ? 6 : 11);
            float endX = contentWidth - 2.0F;
            Chord nextNote = axis.nextNote(chord);
            if (nextNote != null && ScoreUtils.hasSameChordPitches(nextNote, chord)) {
                for (int j = 0; j < chord.notes.size(); j++) {
                    float sameY = (float) scaleValue(DrumMap.toStaffPosition(
                            ((Note) chord.notes.get(j)).pitch)) + lineGap;
                    drawCurve(canvas, startX, sameY, endX, sameY, false, -16777216, strokeWidth, scale);
                }
            } else {
                float beamY = getPixelLimit(chord, false) + lineGap;
                drawCurve(canvas, startX, beamY, endX, beamY, false, -16777216, strokeWidth, scale);
            }
        }
    }

    public final void drawMarkers(Canvas canvas) {
        float scale = NotationFontMetrics.scaleFactorForSize(textStyle.height);
        float dotScale = scale * 0.6F;
        for (int i = 0; i < upperNotes.size(); i++) {
            Chord chord = (Chord) upperNotes.get(i);
            Mood instrument = (Mood) instruments.get(i);
            boolean forcedAbove = prefersAbove(chord);
            if (chord.slurred) {
                Chord prevNote = axis.previousNote(chord);
                float beamX = (Float) beamGroups2.get(i) - 3.0F;
                float startX = i > 0
                        ? (Float) beamGroups2.get(i - 1) + (float) (prevNote.dotCount == 1 ? 6 : 11)
                        : beamX - 13.0F;
                // Equal pitches make a tie per note. Each tie sits above or below its own
                // notehead, depending on whether that single pitch fits the instrument's range.
                if (ScoreUtils.hasSameChordPitches(chord, prevNote)) {
                    for (int j = 0; j < chord.notes.size(); j++) {
                        int pitch = ((Note) chord.notes.get(j)).pitch;
                        boolean above = forcedAbove || !Chord.fitsWithinRange(pitch, pitch, instrument);
                        float sameY = (float) getScaledY(pitch, above, instrument) + (above ? -lineGap : lineGap);
                        drawCurve(canvas, startX, sameY, beamX, sameY, above, -16777216, strokeWidth, scale);
                    }
                } else {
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
                            // Inside a beam group the slur goes on the side opposite the stems.
                            above = !group.stemUp;
                        } else {
                            int minPitch2 = prev.getMinPitch();
                            int maxPitch2 = prev.getMaxPitch();
                            // Without a group, the slur goes below only when the pitch span of
                            // both chords together fits the range and the chord does not prefer
                            // above.
                            if (!forcedAbove && Chord.fitsWithinRange(Math.min(minPitch, minPitch2), Math.max(maxPitch, maxPitch2), instrument)) {
                                above = false;
                            }
                        }
                        endY = (float) getLabelY(chord, above, instrument);
                        startY = (float) getLabelY(prev, above, instrument);
                    } else {
                        if (!forcedAbove && Chord.fitsWithinRange(minPitch, maxPitch, instrument)) {
                            above = false;
                        }
                        endY = (float) getLabelY(chord, above, instrument);
                        startY = endY;
                    }
                    // Slurs keep 1.5 line gaps from the notes and ties keep one. Canvas y grows
                    // downward, so "above" subtracts.
                    float beamY = (float) ((double) endY + (above ? -lineGap : lineGap) * 1.5);
                    float startYAdj = (float) ((double) startY + (above ? -lineGap : lineGap) * 1.5);
                    drawCurve(canvas, startX, startYAdj, beamX, beamY, above, -16777216, strokeWidth, scale);
                }
            }
            List graceNotes = chord.graceNotes;
            if (graceNotes != null && graceNotes.size() > 0) {
                float beamX = (Float) beamGroups2.get(i);
                Chord graceChord = (Chord) chord.graceNotes.get(0);
                Note graceNote = (Note) graceChord.notes.get(0);
                int maxPitch = chord.getMaxPitch();
                int minPitch = chord.getMinPitch();
                Note mainNote;
                // Picks the chord note the grace slur attaches to. A grace pitch at or below the
                // integer midpoint takes the lowest note, else the highest. For pitches 60..67 the
                // midpoint is 60 + 7/2 = 63, so grace 63 goes to 60 and grace 64 to 67.
                if (graceNote.pitch <= minPitch + (maxPitch - minPitch) / 2) {
                    mainNote = chord.findNote(minPitch);
                } else {
                    mainNote = chord.findNote(maxPitch);
                }
                // The grace chord must have an entry in glyphMap, since the Float is unboxed. The
                // curve starts 2 units right of it.
                float glyphX = (Float) glyphMap.get(graceChord) + 2.0F;
                boolean withinPitchRange = Chord.fitsWithinRange(
                        Math.min(mainNote.pitch, graceNote.pitch),
                        Math.max(mainNote.pitch, graceNote.pitch),
                        instrument);
                // When the span from grace note to main note fits the range, the curve hangs
                // below. Otherwise it arches above, with the one-gap offset flipped to match.
                float mainY = (float) getScaledY(mainNote.pitch, !withinPitchRange, instrument);
                float graceY = (float) getLabelY(graceChord, !withinPitchRange, instrument);
                graceY += withinPitchRange ? lineGap : -lineGap;
                // Grace slurs are drawn at 60% of the normal stroke width and scale.
                drawCurve(canvas, glyphX, graceY, beamX, mainY + (withinPitchRange ? lineGap : -lineGap), !withinPitchRange, -16777216, strokeWidth * 0.6F, dotScale);
            }
        }
        if (layout.continuesUpper) {
            Chord chord = (Chord) ListUtils.fromEnd(upperNotes, 1);
            Mood instrument = (Mood) ListUtils.fromEnd(instruments, 1);
            boolean forcedAbove = prefersAbove(chord);
            float startX = (Float) ListUtils.fromEnd(beamGroups2, 1) + (float) (chord.dotCount == 1 ? 6 : 11);
            float endX = contentWidth - 2.0F;
            Chord nextNote = axis.nextNote(chord);
            if (nextNote != null && ScoreUtils.hasSameChordPitches(nextNote, chord)) {
                for (int j = 0; j < chord.notes.size(); j++) {
                    int pitch = ((Note) chord.notes.get(j)).pitch;
                    boolean above = forcedAbove || !Chord.fitsWithinRange(pitch, pitch, instrument);
                    float sameY = (float) getScaledY(pitch, above, instrument) + (above ? -lineGap : lineGap);
                    drawCurve(canvas, startX, sameY, endX, sameY, above, -16777216, strokeWidth, scale);
                }
            } else {
                // With no single-note range check, the whole chord's clef fit decides the side.
                boolean above = forcedAbove || !chord.fitsClef(instrument);
                float labelY = (float) getLabelY(chord, above, instrument) + (above ? -lineGap : lineGap);
                drawCurve(canvas, startX, labelY, endX, labelY, above, -16777216, strokeWidth, scale);
            }
        }
        for (int i = 0; i < lowerNotes.size(); i++) {
            Chord chord = (Chord) lowerNotes.get(i);
            Mood instrument = (Mood) lowerModes.get(i);
            if (chord.slurred) {
                Chord prevNote = axis.previousNote(chord);
                float beamX = (Float) lowerXPositions.get(i) - 3.0F;
                float startX = i > 0
                        ? (Float) lowerXPositions.get(i - 1) + (float) (prevNote.dotCount == 1 ? 6 : 11)
                        : beamX - 13.0F;
                if (ScoreUtils.hasSameChordPitches(chord, prevNote)) {
                    for (int j = 0; j < chord.notes.size(); j++) {
                        int pitch = ((Note) chord.notes.get(j)).pitch;
                        float sameY = (float) getScaledY(pitch, false, instrument) + lineGap;
                        drawCurve(canvas, startX, sameY, beamX, sameY, false, -16777216, strokeWidth, scale);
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
                            // As in the upper loop, continuing skips this chord's grace-note slur
                            // as well.
                            continue;
                        }
                        BeamGroup2 group = findGroupByNote(chord);
                        if (group != null) {
                            above = !group.stemUp;
                        } else {
                            // results unused
                            prev.getMinPitch();
                            prev.getMaxPitch();
                            above = false;
                        }
                        endY = (float) getLabelY(chord, above, instrument);
                        startY = (float) getLabelY(prev, above, instrument);
                    } else {
                        endY = (float) getLabelY(chord, false, instrument);
                        startY = endY;
                        above = false;
                    }
                    float beamY = endY + (above ? -lineGap : lineGap) * 1.5F;
                    float startYAdj = startY + (above ? -lineGap : lineGap) * 1.5F;
                    drawCurve(canvas, startX, startYAdj, beamX, beamY, above, -16777216, strokeWidth, scale);
                }
            }
            List graceNotes = chord.graceNotes;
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
                float graceY = (float) getLabelY(graceChord, false, instrument);
                drawCurve(canvas, glyphX, graceY + lineGap, beamX, startY + lineGap, false, -16777216, strokeWidth * 0.6F, dotScale);
            }
        }
        if (layout.continuesLower) {
            Chord chord = (Chord) ListUtils.fromEnd(lowerNotes, 1);
            Mood instrument = (Mood) ListUtils.fromEnd(lowerModes, 1);
            float startX = (Float) ListUtils.fromEnd(lowerXPositions, 1) + (float) (chord.dotCount == 1 ? 6 : 11);
            float endX = contentWidth - 2.0F;
            Chord nextNote = axis.nextNote(chord);
            if (nextNote != null && ScoreUtils.hasSameChordPitches(nextNote, chord)) {
                for (int j = 0; j < chord.notes.size(); j++) {
                    float sameY = (float) getScaledY(((Note) chord.notes.get(j)).pitch, false, instrument) + lineGap;
                    drawCurve(canvas, startX, sameY, endX, sameY, false, -16777216, strokeWidth, scale);
                }
            } else {
                float beamY = (float) getLabelY(chord, false, instrument) + lineGap;
                drawCurve(canvas, startX, beamY, endX, beamY, false, -16777216, strokeWidth, scale);
            }
        }
    }

    public final void drawDayLabels(Canvas canvas) {
        ScoreRect barline = textStyle;
        Rect rect = bounds;
        // Nothing is drawn here when there are no upper chords or when hasCapo() is true.
        if (upperNotes.isEmpty() || hasCapo()) {
            return;
        }
        float titleY = barline.baseline + rect.top - 10.0F;
        float fontSize = barline.height;
        float floorY = rect.left;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(boldTypeface2);
        paint.setTextSize(NotationFontMetrics.barlineWidthForSize(fontSize));
        // -16777216 is opaque black (0xFF000000) in Android's ARGB int.
        paint.setColor(-16777216);
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(1.0F);
        linePaint.setColor(-16777216);
        // columnWidth is 13.7 line gaps. With lineGap 8, a label starting on a chord with
        // harpPedals shifts right by 109.6 + 4 = 113.6.
        float columnWidth = lineGap * 1.1F + 12.599999F * lineGap;
        Paint clefPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clefPaint.setTypeface(fingeringTypeface);
        clefPaint.setTextSize(NotationFontMetrics.descentForSize(barline.height));

        for (int i = 0; i < upperNotes.size(); i++) {
            Chord chord = (Chord) upperNotes.get(i);
            if (chord.harpPedals > 0) {
                float clefX = floorY + (Float) beamGroups2.get(i) - 2.0F;
                if (chord.getDynamicsText().length() > 0) {
                    // A non-empty dynamics text pushes the pedal x right by half its measured
                    // width plus 4.
                    clefX += clefPaint.measureText(chord.getDynamicsText()) / 2.0F + 4.0F;
                }
                android.support.v4.media.session.a_2.G(clefX, titleY - 1.4F * lineGap, lineGap, chord.harpPedals, -16777216, canvas);
            }
        }

        int[] spanTypes = new int[]{1, 2};
        // Each span type is scanned separately. Overlapping l.v. and P.M. runs are both drawn on
        // the same titleY.
        for (int typeIndex = 0; typeIndex < spanTypes.length; typeIndex++) {
            int spanType = spanTypes[typeIndex];
            // Type 1 reads "let ring" only for a guitar-family instrument of a non-null song, else
            // "l.v.". Type 2 is "P.M.".
            String label = spanType == 1
                    ? (song == null || !InstrumentTables.isGuitarFamily(song.instrument) ? "l.v." : "let ring")
                    : "P.M.";
            int i = 0;
            while (i < upperNotes.size()) {
                if (!((Chord) upperNotes.get(i)).hasSpanMark(spanType)) {
                    i++;
                    continue;
                }
                int start = i;
                int end = i;
                // Consecutive marked chords merge into one run with a single label and line.
                // Scanning resumes after the run.
                while (end + 1 < upperNotes.size() && ((Chord) upperNotes.get(end + 1)).hasSpanMark(spanType)) {
                    end++;
                }
                // Only a run that reaches the last upper chord and for which hasTiedNext(spanType)
                // holds is open: its line runs to contentWidth and gets no closing hook (hookDrop
                // 0). Any other run ends 3 units lower at the hook.
                boolean openEnd = end == upperNotes.size() - 1 && hasTiedNext(spanType);
                float labelX = floorY + (Float) beamGroups2.get(start);
                if (((Chord) upperNotes.get(start)).harpPedals > 0) {
                    labelX += columnWidth + 4.0F;
                }
                canvas.drawText(label, labelX, titleY, paint);
                float underlineY = titleY - -paint.ascent() * 0.35F;
                float underlineX1 = labelX + paint.measureText(label) + 3.0F;
                float endOffset;
                if (openEnd) {
                    endOffset = contentWidth;
                } else {
                    Chord last = (Chord) upperNotes.get(end);
                    // Closed runs end past the last chord's x: 10 for a whole note, else 7, plus 3
                    // unless it has exactly one dot, plus 10. For x = 200, an undotted quarter
                    // ends at 220, and a dotted whole also ends at 220.
                    float noteEnd = (Float) beamGroups2.get(end) + (last.noteValue == NoteValue.WHOLE ? 10.0F : 7.0F);
                    if (last.dotCount != 1) {
                        noteEnd += 3.0F;
                    }
                    endOffset = noteEnd + 10.0F;
                }
                // The line never ends left of where it starts. When the label is wider than the
                // run, the line has zero length.
                float underlineX2 = Math.max(underlineX1, floorY + endOffset);
                float hookDrop = openEnd ? 0.0F : 3.0F;
                android.support.v4.media.session.a_2.F(canvas, underlineX1, underlineX2, underlineY, 1.0F, hookDrop, linePaint);
                i = end + 1;
            }
        }
    }

    public final void drawText(Canvas canvas, String text, float x, float y, int color, Typeface typeface, float size) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        Rect rect = bounds;
        // x and y are relative to the top-left of bounds.
        canvas.drawText(text, rect.left + x, rect.top + y, paint);
    }

    public final void drawBaselineText(Canvas canvas, String label, float x, int color) {
        drawText(canvas, label, x, chartTop, color, boldFont, textSize);
    }

    public final void drawFooterText(Canvas canvas, String label, float x) {
        float size = NotationFontMetrics.gapForSize(textStyle.height);
        // Footer text sits at a fixed 9 units below bounds.top. Its size follows the text style
        // height.
        drawText(canvas, label, x, 9.0F, -16777216, labelTypeface, size);
    }
}
