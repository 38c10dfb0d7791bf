package app.export;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import beam.BeamGroup;
import beam.BeamGroup2;
import beam.BeamRule;
import beam.LineFit;
import beam.LineFit2;
import beam.NoteEntry;
import beam.NoteLayout;
import beam.StaffRenderInfo;

import geometry.LineFitter;

import app.model.Chord;
import app.model.DrumMap;
import app.model.FingeringSolver;
import model.KeySignature;
import app.model.Mood;
import app.model.Note;
import app.model.NoteType;
import app.model.RangeState;
import app.model.ScoreRect;
import app.model.Staff;

import app.ui3.NotationFontMetrics;
import app.ui3.ViewLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes stem, beam and bracket geometry for one staff, with Y growing downward as on an Android
 * canvas. The public lists run in parallel by index: upperNotes, upperXPositions, instruments and
 * adjustedY for the upper voice, and lowerNotes, lowerXPositions and bottomModes for the lower
 * voice.
 */
public final class StaffRenderer {
    public static final int ACCENT_COLOR = Color.rgb(41, 102, 168);
    public ArrayList chordSymbols;
    public ArrayList bottomMarkers;
    public ArrayList instruments;
    public ArrayList bottomModes;
    public ArrayList adjustedY;
    public float baseline;
    public float chartTop;
    public float bottomOffset;
    public float lineGap;
    public NotationFontMetrics metrics;
    public FingeringSolver chordData;
    public Rect bounds;
    public StaffRenderInfo layout;
    public Staff song;
    public Mood clef;
    public KeySignature barline;
    public boolean colored;
    public boolean legacyGuitar;
    public int gravity;
    public ArrayList upperNotes;
    public ArrayList upperXPositions;
    public ArrayList lowerNotes;
    public ArrayList lowerXPositions;
    public ScoreRect textStyle;
    public Typeface boldTypeface;
    public Typeface boldTypeface2;

    public final int getScaledY(final int val0, final boolean flag, final Mood clef) {
        return (int) metrics.advanceForPosition(val0, clef, this.baseline, this.lineGap, flag);
    }

    // Y of the highest or lowest note of the chord, with the stem direction taken from the voice or the clef.
    public final int getNoteY(final Chord chord, final boolean highest, final Mood clef) {
        final int pitch = highest ? chord.getMaxPitch() : chord.getMinPitch();
        final boolean stemUp;
        if (hasBeamGroup(chord)) {
            // Inside a beam, layer 1 stems up and every other layer stems down.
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
            final int notePosition = DrumMap.positionOf(((Note) notes.get(i)).pitchValue);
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
     * Returns the stored stem tip for an upper-voice chord, never lower than the baseline. Any
     * other chord gets the baseline.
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
        if (chord != null && !chord.isRest() && chordData != null) {
            if (flag) {
                // Fingerings under flag are drawn at three quarters of the size.
                val7 *= 0.75F;
            }
            for (int count = 0, n = chord.notes.size(); count < n; count++) {
                final Note note = (Note) chord.notes.get(count);
                final RangeState range = chordData.getFingering(note);
                if (range == null) {
                    continue;
                }
                final String text = FingeringSolver.match(chord, range);
                final TextStyle label = new TextStyle();
                label.text = text;
                label.x = val3 + val8;
                // startGroup counts from 1, and each group moves the label down by val6. For
                // example, val5 100, val6 12 and group 3 give 124.
                label.y = val5 + (range.startGroup - 1) * val6;
                label.height = val7;
                // This leaves the paint's text size changed after the call.
                paint.setTextSize(val7);
                label.width = paint.measureText(text);
                label.color = flag2 ? ACCENT_COLOR : Color.BLACK;
                label.rect = new ViewLayout();
                label.rect.item = chord;
                label.rect.index = range.startGroup;
                label.rect.count = range.endGroup;
                label.rect.y = label.y;
                label.rect.scale = label.width;
                label.rect.flags = label.color;
                ((List) groups.get(label.rect.index - 1)).add(label);
            }
        }
    }

    // Position 50 is passed through unchanged.
    public final int scaleValue(final int i) {
        if (i == 50) {
            return 50;
        } else {
            // Each position step is one lineGap, and position 9 sits on the baseline. For example,
            // with lineGap 10, position 5 maps to baseline + 40.
            return (int) ((9 - i) * this.lineGap + this.baseline);
        }
    }

    /**
     * chordSymbols is searched before bottomMarkers. Rules are matched by identity, and the first
     * match wins. Returns null when neither list holds the rule.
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
     * three lists run in the same order as group.entries.
     */
    public final BeamGroup2 buildBarGroups(final BeamGroup barGroup, final List list, final boolean forceFlag, final boolean shortNote) {
        final BeamGroup2 group = new BeamGroup2();
        group.group = barGroup;
        group.entries = new ArrayList<>();
        final float scaleFactor = metrics.scaleFactorForSize(textStyle.height);
        float flagHeight = metrics.flagHeightForSize(textStyle.height);
        if (shortNote) {
            flagHeight *= 0.5F;
        }
        final Chord firstChord = ((NoteEntry) list.get(barGroup.start)).chord;
        Mood style = getNoteStyle(firstChord);
        // A short group whose first chord has no clef style is laid out as if in G, and every stem
        // goes up.
        final boolean singleNote = shortNote && style == Mood.NEUTRAL;
        if (singleNote) {
            style = Mood.G;
        }
        // Stem length in line gaps: 3 for short notes and 6 otherwise. A 64th note adds 2 more.
        final int i = shortNote ? 3 : 6;
        int minModifiers = -1;
        int maxModifiers = -1;
        NoteEntry entry = null;
        for (int index = barGroup.start; index <= barGroup.end; index++) {
			entry = (NoteEntry) list.get(index);
			group.entries.add(entry);
			Chord chord = entry.chord;
			if (!chord.isRest()) {
				// Rests are skipped, so the extremes come only from sounding chords. -1 means no
				// chord has been seen yet.
				minModifiers = minModifiers == -1 ? rightOffset(chord, singleNote)
						: Math.min(minModifiers, rightOffset(chord, singleNote));
				int modifiers = leftOffset(chord, singleNote);
				maxModifiers = maxModifiers == -1 ? modifiers : Math.max(maxModifiers, modifiers);
			}
        }

        boolean aboveFlag;
        if (shortNote) {
            // 13, 14 or 15 is the middle position for the style. Stems go up when the highest
            // extreme lies no further above the middle than the lowest lies below it. For example,
            // with middle 13, max 16 and min 8, the test is 3 <= 5, so the stems go up.
            final int var22 = style == Mood.G ?
                    13 :
                    style == Mood.C ? 14 : 15;
            if (singleNote || maxModifiers - var22 <= var22 - minModifiers) {
                aboveFlag = true;
            } else {
                aboveFlag = false;
            }
        } else {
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
				final int stemEdge = style == Mood.G ? 13 : (style == Mood.C ? 14 : 15);
				// Rests sit at the middle position when forceFlag is set, and two positions lower
				// otherwise.
				val11 = forceFlag ? stemEdge : stemEdge - 2;
				val12 = val11;
			} else {
				val11 = aboveFlag ? rightOffset(chord, singleNote) : leftOffset(chord, singleNote);
				val12 = aboveFlag ? leftOffset(chord, singleNote) : rightOffset(chord, singleNote);
			}
            // An up stem sits on the right side of the notehead, so its X moves right by the flag
            // width. For full-size notes the shift is reduced by 1.5 * scaleFactor.
            noteX.add(shortNote ?
                    aboveFlag ? entry.x + flagHeight : entry.x :
                    aboveFlag ? entry.x + flagHeight - 1.5F * scaleFactor : entry.x);
            noteY.add(metrics.advanceForPosition(val11, style, baseline, lineGap, aboveFlag));
            final float lineLength = metrics.advanceForPosition(val12, style, baseline, lineGap, aboveFlag);
            final int heightLimit = chord.noteValue == NoteType.S64TH ? i + 2 : i;
            // The stem end lies heightLimit gaps beyond the far note. It is above the note for up
            // stems and below it for down stems.
            stemY.add(aboveFlag ? lineLength - heightLimit * lineGap : lineLength + heightLimit * lineGap);
        }

        float minTop = 0f;
        float slope = 0f;

        slope = ((Float) stemY.get(0)).floatValue();
        final float scale = ((Float) stemY.get(stemY.size() - 1)).floatValue();
        final float xRange = ((Float) noteX.get(0)).floatValue();
        final float lengthRatio = ((Float) noteX.get(noteX.size() - 1)).floatValue() - xRange;
        // The slope runs from the first stem end to the last. It is clamped to ±0.15 when there
        // are more than three notes and to ±0.3 otherwise, so long groups stay flatter.
        slope = (scale - slope) / lengthRatio;
        final float maxSlope = noteX.size() > 3 ? 0.15F : 0.3F;
        if (slope > maxSlope) {
            slope = maxSlope;
        } else if (slope < -maxSlope) {
            slope = -maxSlope;
        }
        // The line starts through the first stem end. The loop then only moves it outward, so no
        // stem ends up shorter than its computed length.
        minTop = ((Float) stemY.get(0)).floatValue() - slope * ((Float) noteX.get(0)).floatValue();
        // Shift the beam line so that it clears every stem end.
        for (int i1 = 1; i1 < noteX.size(); i1++) {
            final float xVal = ((Float) noteX.get(i1)).floatValue();
            final float yVal = ((Float) stemY.get(i1)).floatValue();
            // For up stems, a line below a stem end (larger Y) is lifted to that end. For down
            // stems, the line is lowered.
            if (aboveFlag ? xVal * slope + minTop > yVal : xVal * slope + minTop < yVal) {
                minTop = yVal - xVal * slope;
            }
        }

        // The stem ends are replaced by points on the fitted beam line, so every stem reaches the
        // beam.
        stemY.clear();
        for (int i1 = 0; i1 < noteX.size(); i1++) {
            final float yVal = ((Float) noteX.get(i1)).floatValue();
            stemY.add(Float.valueOf(yVal * slope + minTop));
            if (!shortNote) {
                final Chord note = ((NoteEntry) list.get(barGroup.start + i1)).chord;
                if (forceFlag) {
                    float stemTip = aboveFlag ? ((Float) stemY.get(i1)).floatValue() : ((Float) noteY.get(i1)).floatValue();
                    // Only full-size groups with forceFlag write to adjustedY. Each chord must be
                    // present in upperNotes. The stored value is the beam Y for up stems, raised 7
                    // more when count is not 1, or the notehead Y for down stems.
                    if (aboveFlag && 1 != barGroup.count) {
                        stemTip -= 7.0F;
                    }
                    adjustedY.set(this.upperNotes.indexOf(note), Float.valueOf(stemTip));
                }
            }
        }
        group.noteXs = noteX;
        group.noteYs = noteY;
        group.stemYs = stemY;
        group.slope = slope;
        group.intercept = minTop;
        group.stemUp = aboveFlag;
        return group;
    }

    /**
     * Fits a line across chords startGroup..endGroup of one voice. It needs startGroup <=
     * endGroup. The returned endpoints lie at the first and last X.
     */
    public final LineFit2 fitLine(final int startGroup, final int endGroup, final boolean isTop) {
        final NotationFontMetrics metrics = this.metrics;
        final ArrayList xPositions = new ArrayList();
        final ArrayList topPositions = new ArrayList();
        final ArrayList bottomPositions = new ArrayList();
        // 10000 and -1 act as "no value yet" starting points for the extremes.
        float minTop = 10000.0f;
        float maxBottom = -1.0f;
        for (int i = startGroup; i <= endGroup; i++) {
            final Chord chord = (Chord) (isTop ? upperNotes : lowerNotes).get(i);
            final Mood mode = (Mood) (isTop ? instruments : bottomModes).get(i);
            xPositions.add(isTop ? upperXPositions.get(i) : lowerXPositions.get(i));

            float top;
            float bottom;
            final BeamGroup2 group = findGroupByNote(chord);
            if (group != null) {
                top = 0.0f;
                bottom = 0.0f;
                for (int j = 0; j < group.entries.size(); j++) {
                    if (((NoteEntry) group.entries.get(j)).chord == chord) {
                        // A beamed chord spans from its notehead to its beam end. If the chord is
                        // not found in its group, both values stay 0.
                        top = Math.min(((Float) group.noteYs.get(j)).floatValue(), ((Float) group.stemYs.get(j)).floatValue());
                        bottom = Math.max(((Float) group.noteYs.get(j)).floatValue(), ((Float) group.stemYs.get(j)).floatValue());
                    }
                }
            } else if (chord.isNotWhole()) {
                // An unbeamed stemmed chord spans its notes plus a 6-gap stem on the side the clef
                // puts it.
                if (chord.fitsClef(mode)) {
                    bottom = metrics.advanceForPosition(chord.getMinPitch(), mode, baseline, lineGap, true);
                    top = bottom - lineGap * 6.0f;
                } else {
                    top = metrics.advanceForPosition(chord.getMaxPitch(), mode, baseline, lineGap, false);
                    bottom = top + lineGap * 6.0f;
                }
            } else {
                top = metrics.advanceForPosition(chord.getMaxPitch(), mode, baseline, lineGap, false);
                bottom = metrics.advanceForPosition(chord.getMinPitch(), mode, baseline, lineGap, false);
            }
            topPositions.add(top);
            bottomPositions.add(bottom);
            minTop = Math.min(minTop, top);
            maxBottom = Math.max(maxBottom, bottom);
        }
        // The line goes on the side whose extreme lies closer to bottomOffset. A tie puts it on
        // top.
        boolean isTopAligned = (bottomOffset - minTop) <= (maxBottom - bottomOffset);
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
        lineFit.topAligned = isTopAligned;
        lineFit.count = endGroup - startGroup + 1;
        return lineFit;
    }

    /**
     * Like fitLine, but heights come from DrumMap positions. The argument picks only the voice.
     * The returned alignment is computed again from the extents.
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
                for (int j = 0; j < group.entries.size(); j++) {
                    if (((NoteEntry) group.entries.get(j)).chord == chord) {
                        top = Math.min(((Float) group.noteYs.get(j)).floatValue(), ((Float) group.stemYs.get(j)).floatValue());
                        bottom = Math.max(((Float) group.noteYs.get(j)).floatValue(), ((Float) group.stemYs.get(j)).floatValue());
                    }
                }
            } else if (chord.isNotWhole()) {
                if (DrumMap.isStemUp(chord)) {
                    bottom = getStemEnd(chord, true);
                    top = bottom - lineGap * 6.0f;
                } else {
                    top = getStemEnd(chord, false);
                    bottom = top + lineGap * 6.0f;
                }
            } else {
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
        lineFit.topAligned = isTopAligned2nd;
        lineFit.count = endGroup - startGroup + 1;
        return lineFit;
    }

    /**
     * Places a bracket line above (topAligned) or below the entries rule.start..rule.end. Its
     * middle is left open for a label.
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
                // A rest has no pitch, so it gets a fixed height: 4 gaps above the baseline when
                // the bracket is on top, or 8 gaps below chartTop when it is underneath.
                yCandidate = topAligned ? this.baseline - this.lineGap * 4.0f : this.chartTop + this.lineGap * 8.0f;
            } else if (topAligned) {
                final int topTone = DrumMap.positionOf(DrumMap.highestPitch(chord));
                yCandidate = DrumMap.yForPosition(baseline, this.lineGap, topTone) - this.lineGap * 3.0f;
                // A stem-up chord needs 6 more gaps of room so the bracket clears the stem.
                if (chord.isNotWhole() && (hasBeamGroup(chord) || chord.fitsClef(style))) {
                    yCandidate -= this.lineGap * 6.0f;
                }
                final float baselineOffset = this.baseline - this.lineGap * 2.0f;
                // The bracket is never lower than 2 gaps above the baseline.
                if (yCandidate > baselineOffset) {
                    yCandidate = baselineOffset;
                }
            } else {
                final int bottomTone = DrumMap.positionOf(DrumMap.lowestPitch(chord));
                yCandidate = DrumMap.yForPosition(baseline, this.lineGap, bottomTone) + this.lineGap * 2.0f;
                if (chord.isNotWhole()) {
                    yCandidate += this.lineGap * 6.0f;
                }
                final float chartOffset = this.chartTop + this.lineGap * 4.0f;
                // The bracket is never higher than 4 gaps below chartTop.
                if (yCandidate < chartOffset) {
                    yCandidate = chartOffset;
                }
            }
            yValues.add(yCandidate);
        }
        // The bracket overhangs the outer notes. Above the notes it extends 1 to the left and 1 +
        // width to the right. Below them it extends width/2 to the left and width to the right.
        float xStart = ((Float) xValues.get(0)).floatValue() - (topAligned ? 1.0f : width / 2.0f);
        float xEnd = ((Float) xValues.get(xValues.size() - 1)).floatValue() + (topAligned ? 1.0f + width : width);
        float yStart = ((Float) yValues.get(0)).floatValue();
        // The slope is measured over the full bracket width, not just between the first and last
        // note, and then clamped like a beam.
        float slope = (((Float) yValues.get(yValues.size() - 1)).floatValue() - yStart) / (xEnd - xStart);
        slope = slope > (xValues.size() > 3 ? 0.15f : 0.3f) ? (xValues.size() > 3 ? 0.15F : 0.3F) : (slope < -(xValues.size() > 3 ? 0.15F : 0.3F) ? -(xValues.size() > 3 ? 0.15F : 0.3F) : slope);
        float baseY = yStart - slope * xStart;
        for (int k = 1; k < xValues.size(); k++) {
            final float x = ((Float) xValues.get(k)).floatValue(), y = ((Float) yValues.get(k)).floatValue();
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
        labelSlope.gapStartX = (xStart + xEnd) / 2.0f - spacing;
        labelSlope.gapStartY = slope * labelSlope.gapStartX + baseY;
        labelSlope.gapEndX = (xStart + xEnd) / 2.0f + spacing;
        labelSlope.gapEndY = slope * labelSlope.gapEndX + baseY;
        return labelSlope;
    }

    /**
     * Same as layoutLabels, except pitch heights come from the font metrics and the side is chosen
     * from the first chord's beaming.
     */
    public final NoteLayout layoutLabelsAlt(final BeamRule rule, final ArrayList list, final boolean isTop) {
        final NoteLayout layout = new NoteLayout();
        layout.rule = rule;
        new ArrayList();
        final float offset = metrics.flagHeightForSize(textStyle.height);
        final Chord firstChord = ((NoteEntry) list.get(rule.start)).chord;
        final Mood style = getNoteStyle(firstChord);
        final boolean beamed = hasBeamGroup(firstChord);
        // Place the bracket below the notes.
        final boolean skip = beamed && !isTop;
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
            // Below the notes the line may only move down, and above them it may only move up, so
            // it clears every entry.
            if (skip ? x * slope + baseY < y : x * slope + baseY > y) {
                baseY = y - x * slope;
            }
        }
        layout.startX = xStart;
        layout.startY = slope * xStart + baseY;
        layout.endX = xEnd;
        layout.endY = slope * xEnd + baseY;
        float factor = offset * 0.75F;
        layout.gapStartX = (xStart + xEnd) / 2.0F - factor;
        layout.gapStartY = slope * layout.gapStartX + baseY;
        layout.gapEndX = (xStart + xEnd) / 2.0F + factor;
        layout.gapEndY = slope * layout.gapEndX + baseY;
        return layout;
    }
}
