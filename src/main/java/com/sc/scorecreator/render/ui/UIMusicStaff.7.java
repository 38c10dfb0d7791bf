package com.sc.scorecreator.render.ui;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import app.model.Chord;
import model.Clef;
import app.model.DrumMap;
import app.model.Measure;
import app.model.ScoreRect;
import app.model.Staff;

import app.ui3.AppSettings;
import app.ui3.NotationFontMetrics;

import com.sc.scorecreator.SongEditingActivity;

import collections.ListUtils;

import geometry.LineFitter;

import layout.Anchor;
import layout.BeamGroup;
import layout.BeamGroup2;
import layout.BeamRule;
import layout.LineFit;
import layout.LineFit2;
import layout.NoteEntry;
import layout.NoteLayout;

import util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UIMusicStaff extends TextView {

    public HashMap cache;

    public ArrayList noteStopRightPositions;

    public float staffR;

    public float staffTop;

    public float staffBottom;

    public float staffCenter;

    public float lineSpacing2;

    public List noteStops;

    public List noteStopRenderPositions;

    public NotationFontMetrics fontMetrics;

    public List noteStops2;

    public List noteStopRenderPositions2;

    public HashMap graceNotePositions;

    public SongEditingActivity activity;

    public ArrayList barlineXs;

    public ScoreRect songFormat;

    public String label;

    public Staff track;

    public boolean compactMode;

    public Typeface boldFont;

    public Typeface boldTypeface2;

    public float fontSize2;

    public int defaultColor;

    public int highlightColor;

    public int dimColor;

    public Clef staffClef;

    public int altColor;

    public ArrayList beamList;

    public ArrayList highlightedNotes;

    public ArrayList selectedNotes;

    public ArrayList beatGroups;

    public ArrayList beatGroups2;

    public ArrayList bracketLines;

    public boolean dragging;

    public ArrayList extraMarks;

    public boolean flagY;

    public boolean aboveStaff;

    public boolean belowStaff;

    public float lastPointerX;

    /**
     * Fits one beam line across noteStops[i..i2] inclusive; z picks voice 1 lists, otherwise voice
     * 2. Requires i <= i2, or the first-element reads below fail on an empty list.
     */
    public final LineFit2 fitLine(int i, int i2, boolean z) {
        List list = z ? this.noteStops : this.noteStops2;
        List list2 = z ? this.noteStopRenderPositions : this.noteStopRenderPositions2;
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        // Sentinels that the first chord's low and high values always replace.
        float f = 10000.0f;
        float f2 = -1.0f;
        for (int i3 = i; i3 <= i2; i3++) {
            Chord chord = (Chord) list.get(i3);
            arrayList.add((Float) list2.get(i3));
            BeamGroup2 findBeatGroup = findBeatGroup(chord);
            float f3;
            float f4;
            if (findBeatGroup != null) {
                f3 = 0.0f;
                f4 = 0.0f;
                // If a chord appears more than once in the group, the last match wins. Start and
                // end are ordered so f3 is always the smaller y.
                for (int i5 = 0; i5 < findBeatGroup.notes.size(); i5++) {
                    if (((NoteEntry) findBeatGroup.notes.get(i5)).chord == chord) {
                        f3 = Math.min(((Float) findBeatGroup.starts.get(i5)).floatValue(), ((Float) findBeatGroup.ends.get(i5)).floatValue());
                        f4 = Math.max(((Float) findBeatGroup.starts.get(i5)).floatValue(), ((Float) findBeatGroup.ends.get(i5)).floatValue());
                    }
                }
            } else if (chord.isNotWhole() && DrumMap.isStemUp(chord)) {
                // With no group, the beam span is six line spacings from the extreme note, above
                // it for stems up and below it otherwise.
                f4 = getExtremeLinePosition(chord, true);
                f3 = f4 - (this.lineSpacing2 * 6.0f);
            } else {
                f3 = getExtremeLinePosition(chord, false);
                f4 = (this.lineSpacing2 * 6.0f) + f3;
            }
            arrayList2.add(Float.valueOf(f3));
            arrayList3.add(Float.valueOf(f4));
            f = Math.min(f, f3);
            f2 = Math.max(f2, f4);
        }
        // Fits against the lows when the topmost value is no farther from the centre line than the
        // bottommost. For example, with centre 100, low 70 and high 140, 30 <= 40 gives useLows.
        boolean z2 = this.staffCenter - f <= f2 - this.staffCenter;
        // Same slope limit as the layoutBeam methods: 0.15 for more than three notes, 0.3
        // otherwise.
        LineFit g = LineFitter.fit(arrayList, z2 ? arrayList2 : arrayList3, z2, arrayList.size() > 3 ? 0.15f : 0.3f);
        float floatValue = (((Float) arrayList.get(0)).floatValue() * g.slope) + g.intercept;
        float floatValue2 = ((Float) ListUtils.fromEnd(arrayList, 1)).floatValue();
        float f5 = g.slope;
        LineFit2 lineFit2 = new LineFit2();
        lineFit2.startX = ((Float) arrayList.get(0)).floatValue();
        lineFit2.startY = floatValue;
        lineFit2.endX = ((Float) ListUtils.fromEnd(arrayList, 1)).floatValue();
        lineFit2.endY = (floatValue2 * f5) + g.intercept;
        lineFit2.useLows = z2;
        lineFit2.count = (i2 - i) + 1;
        return lineFit2;
    }

    public final int getStyleFor(Chord chord) {
        // compactMode overrides everything, and selection takes precedence over highlight.
        return compactMode ? this.defaultColor : this.selectedNotes.contains(chord) ?
                this.altColor : this.highlightedNotes.contains(chord) ?
                this.highlightColor : this.defaultColor;
    }

    /**
     * Places a beam for entries rule.start..rule.end so that every note's target y lies on the
     * beam's outer side. isStem means the beam goes above the notes (smaller y).
     */
    public final NoteLayout layoutBeamSide(BeamRule beamRule, ArrayList arrayList, boolean isStem) {
        NoteLayout noteLayout = new NoteLayout();
        noteLayout.rule = beamRule;
        ArrayList arrayList2 = new ArrayList();
        float gapWidthForSize = NotationFontMetrics.gapWidthForSize(this.songFormat.height);
        Clef noteClef = getNoteClef(((NoteEntry) arrayList.get(beamRule.start)).chord);
        ArrayList arrayList3 = new ArrayList();
        ArrayList arrayList4 = new ArrayList();
        for (int i = beamRule.start; i <= beamRule.end; i++) {
            NoteEntry noteEntry = (NoteEntry) arrayList.get(i);
            Chord chord = noteEntry.chord;
            arrayList3.add(Float.valueOf(noteEntry.x));
            if (chord.isRest()) {
                // Rests never pull the beam; they get a target four spacings above the staff or
                // eight below it.
                arrayList4.add(Float.valueOf(isStem ? (this.staffTop - (4.0f * this.lineSpacing2)) : ((8.0f * this.lineSpacing2) + this.staffBottom)));
            } else if (isStem) {
                int x = DrumMap.maxPitch(chord);
                float maxNoteY = this.staffTop - (2.0f * this.lineSpacing2);
                float w = DrumMap.positionY(this.staffTop, this.lineSpacing2, DrumMap.staffPosition(x)) - (3.0f * this.lineSpacing2);
                if (chord.isNotWhole() && (hasVoicePair(chord) || chord.fitsClef(noteClef))) {
                    w -= 6.0f * this.lineSpacing2;
                }
                // The target is the smaller of w and two spacings above the staff top, so an upper
                // beam never sits lower than that.
                if (!(w > maxNoteY)) {
                    maxNoteY = w;
                }
                arrayList4.add(Float.valueOf(maxNoteY));
            } else {
                int B = DrumMap.staffPosition(DrumMap.minPitch(chord));
                float maxNoteY2 = this.staffBottom + (4.0f * this.lineSpacing2);
                float w2 = DrumMap.positionY(this.staffTop, this.lineSpacing2, B) + (2.0f * this.lineSpacing2);
                float f = chord.isNotWhole() ? w2 + (6.0f * this.lineSpacing2) : w2;
                // The lower-beam target is at least four spacings below the staff bottom.
                if (f < maxNoteY2) {
                    f = maxNoteY2;
                }
                arrayList4.add(Float.valueOf(f));
            }
        }
        // The beam starts one density unit left of the first stem going up, or half a gap going
        // down. It ends a gap past the last x, plus density going up.
        float floatValue = ((Float) arrayList3.get(0)).floatValue() - (isStem ? AppSettings.density : gapWidthForSize / 2.0f);
        float floatValue2 = (isStem ? AppSettings.density + gapWidthForSize : gapWidthForSize) + ((Float) ListUtils.fromEnd(arrayList3, 1)).floatValue();
        float floatValue3 = ((Float) arrayList4.get(0)).floatValue();
        // The raw slope runs from the first target to the last across the beam's own x span.
        float floatValue4 = (((Float) ListUtils.fromEnd(arrayList4, 1)).floatValue() - floatValue3) / (floatValue2 - floatValue);
        float f2 = arrayList3.size() > 3 ? 0.15f : 0.3f;
        // limit the beam slope to +/- f2
        float slope = floatValue4;
        if (slope > f2) {
            slope = f2;
        } else if (slope < -f2) {
            slope = -f2;
        }
        // The line is built to pass through (startX, first target). For example, startX 50, target
        // 100 and slope 0.15 give an intercept of 92.5.
        float f3 = floatValue * slope;
        float f4 = floatValue3 - f3;
        // Each correction only moves the line farther from the notes, so notes already checked
        // stay satisfied and index 0 needs no check. Continuing the example, a note at x 100
        // needing y <= 95 sees 107.5 and resets the intercept to 80.
        for (int i2 = 1; i2 < arrayList3.size(); i2++) {
            float floatValue5 = ((Float) arrayList3.get(i2)).floatValue();
            float floatValue6 = ((Float) arrayList4.get(i2)).floatValue();
            float f5 = (slope * floatValue5) + f4;
            if (isStem ? f5 > floatValue6 : f5 < floatValue6) {
                f4 = floatValue6 - (slope * floatValue5);
            }
        }
        noteLayout.startX = floatValue;
        noteLayout.endX = floatValue2;
        noteLayout.endY = (slope * floatValue2) + f4;
        noteLayout.startY = f3 + f4;
        float f6 = (floatValue + floatValue2) / 2.0f;
        // Handle box centred on the beam's midpoint, 0.75 gap widths to each side, lying on the
        // beam line.
        float f7 = gapWidthForSize * 0.75f;
        noteLayout.boxStartX = f6 - f7;
        noteLayout.boxStartY = (slope * noteLayout.boxStartX) + f4;
        noteLayout.boxEndX = f6 + f7;
        noteLayout.boxEndY = (slope * noteLayout.boxEndX) + f4;
        return noteLayout;
    }

    /**
     * Returns the first anchor at this beat whose first chord is this exact instance (identity,
     * not equals), or null.
     */
    public final Anchor findTie(int beat, Chord chord) {
        ArrayList anchors = this.activity.editState.anchors;
        int size = anchors.size();
        for (int i = 0; i < size; i++) {
            Anchor anchor = (Anchor) anchors.get(i);
            if (anchor.beat == beat && anchor.chords.get(0) == chord) {
                return anchor;
            }
        }
        return null;
    }

    /**
     * Same placement as layoutBeamSide, but the side is decided here: the beam goes below (z) only
     * when the first chord has a voice pair and isStem is false. Pitch y comes from the clef of
     * the first chord.
     */
    public final NoteLayout layoutBeamStems(BeamRule beamRule, ArrayList arrayList, boolean isStem) {
        NoteLayout noteLayout = new NoteLayout();
        noteLayout.rule = beamRule;
        ArrayList arrayList2 = new ArrayList();
        float gapWidthForSize = NotationFontMetrics.gapWidthForSize(this.songFormat.height);
        Chord chord = ((NoteEntry) arrayList.get(beamRule.start)).chord;
        Clef noteClef = getNoteClef(chord);
        boolean voicePair = hasVoicePair(chord);
        // z inverts the meaning of isStem compared with layoutBeamSide.
        boolean z = voicePair && !isStem;
        ArrayList arrayList3 = new ArrayList();
        ArrayList arrayList4 = new ArrayList();
        for (int i = beamRule.start; i <= beamRule.end; i++) {
            NoteEntry noteEntry = (NoteEntry) arrayList.get(i);
            Chord chord2 = noteEntry.chord;
            arrayList3.add(Float.valueOf(noteEntry.x));
            if (chord2.isRest()) {
                arrayList4.add(Float.valueOf(z ? (this.staffBottom + (8.0f * this.lineSpacing2)) : (this.staffTop - (4.0f * this.lineSpacing2))));
            } else if (z) {
                float advanceForPosition = NotationFontMetrics.advanceForPosition(chord2.getMinPitch(), noteClef, this.staffTop, this.lineSpacing2, false) + (2.0f * this.lineSpacing2);
                float f = chord2.isNotWhole() ? advanceForPosition + (6.0f * this.lineSpacing2) : advanceForPosition;
                if (f < this.staffBottom + (4.0f * this.lineSpacing2)) {
                    f = this.staffBottom + (4.0f * this.lineSpacing2);
                }
                arrayList4.add(Float.valueOf(f));
            } else {
                float advanceForPosition2 = NotationFontMetrics.advanceForPosition(chord2.getMaxPitch(), noteClef, this.staffTop, this.lineSpacing2, false) - (3.0f * this.lineSpacing2);
                if (chord2.isNotWhole() && (voicePair || chord2.fitsClef(noteClef))) {
                    advanceForPosition2 -= 6.0f * this.lineSpacing2;
                }
                if (advanceForPosition2 > this.staffTop - (2.0f * this.lineSpacing2)) {
                    advanceForPosition2 = this.staffTop - (2.0f * this.lineSpacing2);
                }
                arrayList4.add(Float.valueOf(advanceForPosition2));
            }
        }
        float floatValue = ((Float) arrayList3.get(0)).floatValue() - (z ? gapWidthForSize / 2.0f : AppSettings.density);
        float floatValue2 = (z ? gapWidthForSize : AppSettings.density + gapWidthForSize) + ((Float) ListUtils.fromEnd(arrayList3, 1)).floatValue();
        float floatValue3 = ((Float) arrayList4.get(0)).floatValue();
        float floatValue4 = (((Float) ListUtils.fromEnd(arrayList4, 1)).floatValue() - floatValue3) / (floatValue2 - floatValue);
        float f2 = arrayList3.size() > 3 ? 0.15f : 0.3f;
        // limit the beam slope to +/- f2
        float slope = floatValue4;
        if (slope > f2) {
            slope = f2;
        } else if (slope < -f2) {
            slope = -f2;
        }
        float f3 = floatValue * slope;
        float f4 = floatValue3 - f3;
        for (int i2 = 1; i2 < arrayList3.size(); i2++) {
            float floatValue5 = ((Float) arrayList3.get(i2)).floatValue();
            float floatValue6 = ((Float) arrayList4.get(i2)).floatValue();
            float f5 = (slope * floatValue5) + f4;
            // Upper beams must stay at or above each target, lower beams at or below.
            if (!z ? f5 > floatValue6 : f5 < floatValue6) {
                f4 = floatValue6 - (slope * floatValue5);
            }
        }
        noteLayout.startX = floatValue;
        noteLayout.endX = floatValue2;
        noteLayout.endY = (slope * floatValue2) + f4;
        noteLayout.startY = f3 + f4;
        float f6 = (floatValue + floatValue2) / 2.0f;
        float f7 = gapWidthForSize * 0.75f;
        noteLayout.boxStartX = f6 - f7;
        noteLayout.boxStartY = (slope * noteLayout.boxStartX) + f4;
        noteLayout.boxEndX = f6 + f7;
        noteLayout.boxEndY = (slope * noteLayout.boxEndX) + f4;
        return noteLayout;
    }

    /**
     * Finds the chord or grace note under x for voice 1, or noteStops2 for any other voice. As a
     * side effect, it records lastPointerX and whether the touch is above or below the staff.
     */
    public final Chord hitTestNote(PointF point, int voice, boolean checkRange) {
        if (!(point.x >= this.staffR)) {
            // With checkRange, a touch is rejected only when it is outside the active range and
            // also outside the 20%–80% band of baseline times density.
            if (checkRange && !isTouchInActiveRange(point)) {
                float y = point.y;
                float baseline = this.songFormat.baseline;
                float density = AppSettings.density;
                if (y <= 0.2F * baseline * density || y >= baseline * 0.8F * density) {
                    return null;
                }
            }
            this.lastPointerX = point.x;
            this.aboveStaff = false;
            this.belowStaff = false;
            float y = point.y;
            float top = this.staffTop;
            float spacing = this.lineSpacing2;
            // Above or below means more than one line spacing beyond the staff edge.
            if (y <= top - spacing) {
                this.aboveStaff = true;
            } else if (y >= this.staffBottom + spacing) {
                this.belowStaff = true;
            }
            // last barline left of the touch point
            int barIndex = this.barlineXs.size() - 1;
            float barX;
            while (true) {
                if (barIndex < 0) {
                    barIndex = 0;
                    barX = 0.0F;
                    break;
                }
                if ((Float) this.barlineXs.get(barIndex) < point.x) {
                    barX = (Float) this.barlineXs.get(barIndex);
                    break;
                }
                barIndex--;
            }
            if (voice == 1) {
                if (this.noteStopRenderPositions.size() > 0) {
                    // Scans right to left, so the nearest stop left of the touch within the same
                    // bar wins. A chord's grace notes are tried only after the chord itself fails.
                    for (int i2 = this.noteStopRenderPositions.size() - 1; i2 >= 0; i2--) {
                        float stopX = (Float) this.noteStopRenderPositions.get(i2);
                        if (stopX < point.x && stopX > barX) {
                            return (Chord) this.noteStops.get(i2);
                        }
                        Chord chord = (Chord) this.noteStops.get(i2);
                        List graceNotes = chord.graceNotes;
                        if (graceNotes != null && graceNotes.size() > 0) {
                            for (int i3 = chord.graceNotes.size() - 1; i3 >= 0; i3--) {
                                Chord graceNote = (Chord) chord.graceNotes.get(i3);
                                float graceX = (Float) this.graceNotePositions.get(graceNote);
                                if (graceX < point.x && graceX > barX) {
                                    return graceNote;
                                }
                            }
                        }
                    }
                    // Only reached when no stop lies between the barline and the touch. The last
                    // voice 1 chord is still returned if its measure ends its staff and barIndex
                    // is more than one past that measure's index.
                    if ((Float) CollectionUtils.fromEnd(1, this.noteStopRenderPositions) < point.x) {
                        Measure measure = ((Chord) CollectionUtils.fromEnd(1, this.noteStops)).measure;
                        Staff staff = this.activity.score.findStaff(measure);
                        if (staff != null && measure == CollectionUtils.fromEnd(1, staff.measures)) {
                            Chord chord = (Chord) CollectionUtils.fromEnd(1, this.noteStops);
                            if (barIndex - this.activity.score.indexOfMeasure(chord.measure) > 1) {
                                return chord;
                            }
                        }
                        return null;
                    }
                }
                return null;
            }
            if (this.noteStopRenderPositions2.size() > 0) {
                for (int i2 = this.noteStopRenderPositions2.size() - 1; i2 >= 0; i2--) {
                    float stopX = (Float) this.noteStopRenderPositions2.get(i2);
                    if (stopX < point.x && stopX > barX) {
                        return (Chord) this.noteStops2.get(i2);
                    }
                    Chord chord = (Chord) this.noteStops2.get(i2);
                    List graceNotes = chord.graceNotes;
                    if (graceNotes != null && graceNotes.size() > 0) {
                        for (int i3 = chord.graceNotes.size() - 1; i3 >= 0; i3--) {
                            Chord graceNote = (Chord) chord.graceNotes.get(i3);
                            float graceX = (Float) this.graceNotePositions.get(graceNote);
                            if (graceX < point.x && graceX > barX) {
                                return graceNote;
                            }
                        }
                    }
                }
                // Voice 2 returns its last chord whenever the touch is right of it, with no
                // measure check.
                if ((Float) CollectionUtils.fromEnd(1, this.noteStopRenderPositions2) < point.x) {
                    return (Chord) CollectionUtils.fromEnd(1, this.noteStops2);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Searches voice 1 groups before voice 2 groups and matches by identity.
     */
    public final BeamGroup2 findBeam(BeamGroup beamRange) {
        int size = this.beatGroups.size();
        for (int i = 0; i < size; i++) {
            BeamGroup2 group = (BeamGroup2) this.beatGroups.get(i);
            if (group.beamGroup == beamRange) {
                return group;
            }
        }
        int size2 = this.beatGroups2.size();
        for (int i = 0; i < size2; i++) {
            BeamGroup2 group = (BeamGroup2) this.beatGroups2.get(i);
            if (group.beamGroup == beamRange) {
                return group;
            }
        }
        return null;
    }

    public final boolean isInStaffArea(PointF p1, boolean strictCheck) {
        AbsoluteLayout.LayoutParams absoluteLayout = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
        float absoluteX = p1.x;
        float absoluteY = p1.y;
        // strictCheck tests only x within [0, staffR). Otherwise y must also be inside the
        // baseline band or in the active range.
        if (strictCheck) {
            if ( absoluteX >= 0f && absoluteX < staffR ) {
                return true;
            }
        } else {
            if ( absoluteX >= 0f && absoluteX < staffR &&
                    (absoluteY > 0.2 * (double) (songFormat.baseline * AppSettings.density)
                            &&
                            absoluteY < (double) (songFormat.baseline * AppSettings.density) * 0.8
                            || isTouchInActiveRange( p1 ))) {
                return true;
            }
        }
        return false;
    }

    /**
     * bracketLines is searched before extraMarks; the first layout holding this exact rule is
     * returned, or null.
     */
    public final NoteLayout findBeamLayout(BeamRule rule) {
        Iterator iterator = this.bracketLines.iterator();
        while (iterator.hasNext()) {
            NoteLayout nl = (NoteLayout) iterator.next();
            if (nl.rule == rule) {
                return nl;
            }
        }
        iterator = this.extraMarks.iterator();
        while (iterator.hasNext()) {
            NoteLayout nl = (NoteLayout) iterator.next();
            if (nl.rule == rule) {
                return nl;
            }
        }
        return null;
    }

}
