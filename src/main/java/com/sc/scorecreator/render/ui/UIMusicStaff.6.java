package com.sc.scorecreator.render.ui;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import app.model.ScoreRect;
import app.model.Measure;
import app.model.Mood;
import app.model.FingeringSolver;
import app.model.DrumMap;
import app.model.Chord;
import app.model.Instrument;
import app.model.Staff;
import app.model.Duration;
import app.model.NoteType;
import app.model.KeySignature;
import app.model.Note;

import com.sc.scorecreator.SongEditingActivity;

import app.util.ListUtils;

import app.ui3.AppSettings;
import app.ui3.ListHolder;
import app.ui3.NotationFontMetrics;

import app.layout.BeamGroup;
import app.layout.BeamGroup2;
import app.layout.LineFit;
import app.layout.LayoutOptions;
import app.layout.StaffRenderInfo;
import app.layout.NoteEntry;
import app.layout.LineFit2;
import app.layout.BeamRule;
import app.layout.NoteLayout;

import app.fit.LineFitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UIMusicStaff extends TextView {
    public ArrayList beatGroups;
    public ArrayList beatGroups2;
    public ArrayList chordNoteStops2;
    public ArrayList noteStopStemYs;
    public Typeface boldFont;
    public Typeface boldTypeface;
    public SongEditingActivity activity;
    public ArrayList bottomGlyphs;
    public HashMap clefOverrides;
    public FingeringSolver measureLayout;
    public List measureBeatDividerPositions;
    public float staffTop, staffBottom, staffRight;
    public List noteStopRenderPositions;
    public List noteStopRenderPositions2;
    public ArrayList noteStopClefs;
    public ArrayList measureStartPositions;
    public float lineSpacing2;
    public float ledgerLineLength;
    public boolean dragging;
    public String fontName;
    public String label;
    public Mood staffClef;
    public ArrayList measures;
    public Instrument instrument;
    public ScoreRect songFormat;
    public Staff track;
    public StaffRenderInfo musicStaffRenderInfo;
    public LayoutOptions waitingMeasureRenderInfo;
    public NotationFontMetrics fontMetrics;
    public List noteStops, noteStops2;
    public ArrayList graceNoteStops;
    public int defaultColor, dimColor;
    public KeySignature tone;
    public Duration timeSignature;

    /**
     * Lays out a beam over arrayList entries beamGroup.start..beamGroup.end inclusive, placing
     * notes by DrumMap staff lines. With useStemDirection false every stem is laid out downward,
     * ending 6 line spacings below pitchY of the min line, while the returned up flag is
     * beamGroup.up in both cases.
     */
    public final BeamGroup2 layoutBeamGroup(BeamGroup beamGroup, ArrayList arrayList, boolean useStemDirection) {
        BeamGroup2 beamGroup2 = new BeamGroup2();
        beamGroup2.beam = beamGroup;
        beamGroup2.notes = new ArrayList();
        float fGapWidthForSize = this.fontMetrics.gapWidthForSize(this.songFormat.height);
        boolean isUptack = beamGroup.up;
        ArrayList arrayList2 = new ArrayList();
        ArrayList finalStartPositions = new ArrayList();
        ArrayList noteYs = new ArrayList();
        ArrayList stemEndYs = new ArrayList();

        for (int i4 = beamGroup.start; i4 <= beamGroup.end; i4++) {
            NoteEntry entry = (NoteEntry) arrayList.get(i4);
            beamGroup2.notes.add(entry);
            Chord chord = entry.chord;
            arrayList2.add(chord);
            if (useStemDirection) {
                int max;
                int min;
                if (chord.isRest()) {
                    max = 5;
                    min = 5;
                } else {
                    max = -1;
                    min = -1;
                    for (Object o : chord.notes) {
                        int iStaffLine = DrumMap.staffLine(((Note) o).pitch);
                        max = max == -1 ? iStaffLine : Math.max(max, iStaffLine);
                        min = min == -1 ? iStaffLine : Math.min(min, iStaffLine);
                    }
                }
                if (isUptack) {
                    // Up stems shift right by the gap width less 5% of the format height; the head
                    // y comes from the min line and the stem end sits 6 line spacings above the
                    // max line.
                    finalStartPositions.add(Float.valueOf((entry.x + fGapWidthForSize) - (this.songFormat.height * 0.05f)));
                    noteYs.add(Float.valueOf(DrumMap.pitchY(this.staffTop, this.lineSpacing2, min)));
                    stemEndYs.add(Float.valueOf(DrumMap.pitchY(this.staffTop, this.lineSpacing2, max) - (this.lineSpacing2 * 6.0f)));
                } else {
                    finalStartPositions.add(Float.valueOf(entry.x));
                    noteYs.add(Float.valueOf(DrumMap.pitchY(this.staffTop, this.lineSpacing2, max)));
                    stemEndYs.add(Float.valueOf(DrumMap.pitchY(this.staffTop, this.lineSpacing2, min) + (this.lineSpacing2 * 6.0f)));
                }
            } else {
                int max;
                int min;
                if (chord.isRest()) {
                    max = 3;
                    min = 3;
                } else {
                    max = -1;
                    min = -1;
                    for (Object o : chord.notes) {
                        int iStaffLine = DrumMap.staffLine(((Note) o).pitch);
                        max = max == -1 ? iStaffLine : Math.max(max, iStaffLine);
                        min = min == -1 ? iStaffLine : Math.min(min, iStaffLine);
                    }
                }
                finalStartPositions.add(Float.valueOf(entry.x));
                noteYs.add(Float.valueOf(DrumMap.pitchY(this.staffTop, this.lineSpacing2, max)));
                stemEndYs.add(Float.valueOf(DrumMap.pitchY(this.staffTop, this.lineSpacing2, min) + (this.lineSpacing2 * 6.0f)));
            }
        }
        float fFloatValue = (Float) finalStartPositions.get(0);
        // The slope uses only the first point and the one ListUtils.getAt(..., 1) returns; the
        // other notes affect only the intercept.
        float lastX = (Float) ListUtils.getAt(finalStartPositions, 1);
        float firstStemEndY = (Float) stemEndYs.get(0);
        float slope = ((Float) ListUtils.getAt(stemEndYs, 1) - firstStemEndY) / (lastX - fFloatValue);
        // beams over more than three notes are kept flatter
        float maxSlope;
        if (finalStartPositions.size() > 3) {
            maxSlope = 0.15f;
        } else {
            maxSlope = 0.3f;
        }
        // Example: a slope of 0.5 becomes 0.3 for three notes or 0.15 for four; -0.5 becomes -0.3
        // or -0.15.
        if (slope > maxSlope) {
            slope = maxSlope;
        } else if (slope < -maxSlope) {
            slope = -maxSlope;
        }
        float intercept = firstStemEndY - fFloatValue * slope;
        // move the beam so that no stem ends short of its minimum length
        for (int i = 1; i < finalStartPositions.size(); i++) {
            float fFloatValue3 = (Float) finalStartPositions.get(i);
            float fFloatValue4 = (Float) stemEndYs.get(i);
            float f2 = fFloatValue3 * slope;
            float f3 = f2 + intercept;
            if (isUptack && f3 > fFloatValue4 || !isUptack && f3 < fFloatValue4) {
                intercept = fFloatValue4 - f2;
            }
        }
        // Every stem end is rebuilt from the fitted line, so all stems in the group end exactly on
        // the beam.
        stemEndYs.clear();
        for (int i = 0; i < finalStartPositions.size(); i++) {
            stemEndYs.add(Float.valueOf(((Float) finalStartPositions.get(i)).floatValue() * slope + intercept));
        }
        beamGroup2.xPositions = finalStartPositions;
        beamGroup2.startYs = noteYs;
        beamGroup2.endYs = stemEndYs;
        beamGroup2.slope = slope;
        beamGroup2.intercept = intercept;
        beamGroup2.up = isUptack;
        return beamGroup2;
    }

    public List<Chord> getGraceNoteStops() {
        return this.graceNoteStops;
    }

    public List<Chord> getGraceNoteStops2() {
        return this.chordNoteStops2;
    }

    public Instrument getInstrument() {
        return this.instrument;
    }

    public List<ListHolder> getMeasureBeatDividerPositions() {
        return this.measureBeatDividerPositions;
    }

    public List<Float> getMeasureStartRenderPositions() {
        return this.measureStartPositions;
    }

    public List<Measure> getMeasures() {
        return this.measures;
    }

    public StaffRenderInfo getMusicStaffRenderInfo() {
        return musicStaffRenderInfo;
    }

    public String getName() {
        return this.fontName;
    }

    /**
     * Stops at the first sameStaff measure, so later measures are left out even when they are not
     * sameStaff. Returns a new list each call.
     */
    public List<Measure> getNonPlaceHolderMeasures() {
        List<Measure> measureList = new ArrayList<>();
        for (Object o : this.measures) {
            Measure measure = (Measure) o;
            if (measure.sameStaff)
            {
                return measureList;
            }
            measureList.add(measure);
        }
        return measureList;
    }

    /**
     * Returns the field itself, so changes made by a caller change this staff's positions.
     */
    public List<Float> getNoteStopRenderPositions() {
        return this.noteStopRenderPositions;
    }

    public List<Float> getNoteStopRenderPositions2() {
        return this.noteStopRenderPositions2;
    }

    public List<Chord> getNoteStops() {
        return this.noteStops;
    }

    public List<Chord> getNoteStops2() {
        return this.noteStops2;
    }

    public float getRenderWidth() {
        return staffRight;
    }

    public ScoreRect getSongFormat() {
        return songFormat;
    }

    public Mood getStaffClef() {
        return staffClef;
    }

    public String getStaffSignature() {
        return this.label;
    }

    public float getStaffYBottom() {
        return this.staffBottom;
    }

    public float getStaffYTop() {
        return this.staffTop;
    }

    public FingeringSolver getTabChooser() {
        return measureLayout;
    }

    public Duration getTimeSignature() {
        return this.timeSignature;
    }

    public KeySignature getTone() {
        return tone;
    }

    public Staff getTrack() {
        return this.track;
    }

    public LayoutOptions getWaitingMeasureRenderInfo() {
        return this.waitingMeasureRenderInfo;
    }

    /**
     * Lays out a beam over list entries start..end inclusive. Grace groups get half the gap width,
     * 3-spacing stems and a direction chosen from their notes; others take beamGroup.up. Only
     * non-grace groups with updateStemPositions write into noteStopStemYs.
     */
    public final BeamGroup2 layoutPitchedBeamGroup(BeamGroup beamGroup, List list, boolean updateStemPositions, boolean grace) {
        BeamGroup2 beamGroup2 = new BeamGroup2();
        beamGroup2.beam = beamGroup;
        beamGroup2.notes = new ArrayList();
        float fGapWidthForSize = this.fontMetrics.gapWidthForSize(this.songFormat.height);
        if (grace) {
            fGapWidthForSize *= 0.5f;
        }
        // The first chord's clef applies to the whole group.
        Mood clef = getChordClef(((NoteEntry) list.get(beamGroup.start)).chord);
        // grace notes on a neutral clef are laid out as on a G clef
        boolean neutralGrace = grace && clef == Mood.NEUTRAL;
        if (neutralGrace) {
            clef = Mood.G;
        }
        // -1 marks that no note has been seen yet; if every chord in the group is a rest, both
        // stay -1.
        int lowest = -1;
        int highest = -1;
        for (int index = beamGroup.start; index <= beamGroup.end; index++) {
            NoteEntry entry = (NoteEntry) list.get(index);
            beamGroup2.notes.add(entry);
            Chord chord = entry.chord;
            if (!chord.isRest()) {
                if (lowest == -1) {
                    lowest = getMinStaffStep(chord, neutralGrace);
                } else {
                    lowest = Math.min(lowest, getMinStaffStep(chord, neutralGrace));
                }
                if (highest == -1) {
                    highest = getMaxStaffStep(chord, neutralGrace);
                } else {
                    highest = Math.max(highest, getMaxStaffStep(chord, neutralGrace));
                }
            }
        }
        boolean isUptack;
        if (grace) {
            // staff step of the middle line for the clef
            int middle;
            if (clef == Mood.G) {
                middle = 13;
            } else if (clef == Mood.C) {
                middle = 14;
            } else {
                middle = 15;
            }
            // Neutral-clef grace groups always stem up; otherwise a tie between the distance above
            // and below the middle step also stems up. Example: G clef, lowest 10, highest 15: 15
            // - 13 = 2 <= 13 - 10 = 3, so up.
            isUptack = neutralGrace || highest - middle <= middle - lowest;
        } else {
            isUptack = beamGroup.up;
        }
        ArrayList xPositions = new ArrayList();
        ArrayList noteYs = new ArrayList();
        ArrayList stemEndYs = new ArrayList();
        int stemLength;
        if (grace) {
            stemLength = 3;
        } else {
            stemLength = 6;
        }
        for (int index = beamGroup.start; index <= beamGroup.end; index++) {
            NoteEntry entry = (NoteEntry) list.get(index);
            Chord chord = entry.chord;
            int headStep;
            int tipStep;
            if (chord.isRest()) {
                // Rests sit on the clef's middle step, so their head and tip are the same step.
                headStep = clef == Mood.G ? 13 : clef == Mood.C ? 14 : 15;
                tipStep = headStep;
            } else {
                headStep = isUptack ? getMinStaffStep(chord, neutralGrace) : getMaxStaffStep(chord, neutralGrace);
                tipStep = isUptack ? getMaxStaffStep(chord, neutralGrace) : getMinStaffStep(chord, neutralGrace);
            }
            float x;
            // Up stems shift right by the gap width (less 5% of the format height outside grace
            // groups); down stems stay at entry.x for grace notes or move 5.5% of the height right
            // otherwise.
            if (grace) {
                x = isUptack ? entry.x + fGapWidthForSize : entry.x;
            } else if (isUptack) {
                x = entry.x + fGapWidthForSize - this.songFormat.height * 0.05f;
            } else {
                x = this.songFormat.height * 0.055f + entry.x;
            }
            xPositions.add(Float.valueOf(x));
            noteYs.add(Float.valueOf(this.fontMetrics.computeAdvance(headStep, clef, this.staffTop, this.lineSpacing2, isUptack)));
            float tipY = this.fontMetrics.computeAdvance(tipStep, clef, this.staffTop, this.lineSpacing2, isUptack);
            // Stems are 6 line spacings long, 3 for grace notes, plus 2 for 64th notes. Example: a
            // non-grace 64th with lineSpacing2 of 4 gets a stem of 8 * 4 = 32.
            float stem = (chord.noteType != NoteType.S64TH ? stemLength : stemLength + 2) * this.lineSpacing2;
            stemEndYs.add(Float.valueOf(isUptack ? tipY - stem : tipY + stem));
        }
        float fFloatValue = (Float) xPositions.get(0);
        float lastX = (Float) ListUtils.getAt(xPositions, 1);
        float firstStemEndY = (Float) stemEndYs.get(0);
        float slope = ((Float) ListUtils.getAt(stemEndYs, 1) - firstStemEndY) / (lastX - fFloatValue);
        // beams over more than three notes are kept flatter
        float maxSlope;
        if (xPositions.size() > 3) {
            maxSlope = 0.15f;
        } else {
            maxSlope = 0.3f;
        }
        if (slope > maxSlope) {
            slope = maxSlope;
        } else if (slope < -maxSlope) {
            slope = -maxSlope;
        }
        float intercept = firstStemEndY - fFloatValue * slope;
        // move the beam so that no stem ends short of its minimum length
        for (int i = 1; i < xPositions.size(); i++) {
            float fFloatValue3 = (Float) xPositions.get(i);
            float fFloatValue4 = (Float) stemEndYs.get(i);
            float f2 = fFloatValue3 * slope;
            float f3 = f2 + intercept;
            if (isUptack ? f3 > fFloatValue4 : f3 < fFloatValue4) {
                intercept = fFloatValue4 - f2;
            }
        }
        stemEndYs.clear();
        for (int i = 0; i < xPositions.size(); i++) {
            float y = (Float) xPositions.get(i) * slope + intercept;
            stemEndYs.add(Float.valueOf(y));
            if (!grace) {
                Chord chord = ((NoteEntry) list.get(beamGroup.start + i)).chord;
                if (updateStemPositions) {
                    // Down stems record the note head y instead of the beam y; up stems on a beam
                    // level other than 1 are raised a further ten lineGap.
                    if (!isUptack) {
                        y = (Float) noteYs.get(i);
                    }
                    if (isUptack && beamGroup.level != 1) {
                        y -= AppSettings.lineGap * 10.0f;
                    }
                    // noteStopStemYs is indexed in step with noteStops, so the chord must be in
                    // noteStops; otherwise indexOf gives -1 and ArrayList.set throws.
                    int indexOf = this.noteStops.indexOf(chord);
                    this.noteStopStemYs.set(indexOf, y);
                }
            }
        }
        beamGroup2.xPositions = xPositions;
        beamGroup2.startYs = noteYs;
        beamGroup2.endYs = stemEndYs;
        beamGroup2.slope = slope;
        beamGroup2.intercept = intercept;
        beamGroup2.up = isUptack;
        return beamGroup2;
    }

    public final void drawStems(Canvas canvas) {
        if (this.musicStaffRenderInfo == null) {
            return;
        }
        // Draws the tuplet brackets of every line; nothing is drawn while musicStaffRenderInfo is
        // null.
        Paint paint = new Paint();
        paint.setStrokeWidth(this.fontMetrics.thicknessForSize(this.songFormat.height));
        float fGapWidthForSize = this.fontMetrics.gapWidthForSize(this.songFormat.height);
        float fLineHeightForSize = this.fontMetrics.lineHeightForSize(this.songFormat.height);
        float f = 0.0f;
                for (int i = 0; i < this.musicStaffRenderInfo.lines.size(); i++) {
                    LayoutOptions layoutOptions = (LayoutOptions) this.musicStaffRenderInfo.lines.get(i);

                    for (BeamRule beamRule : (List<BeamRule>) layoutOptions.upperRules) {
                        NoteLayout noteLayoutFindBeamLayout = findBeamLayout(beamRule);
                        float f2 = noteLayoutFindBeamLayout.x + f;
                        float f3 = noteLayoutFindBeamLayout.x2 + f;
                        float f4 = noteLayoutFindBeamLayout.dx + f;
                        float f5 = noteLayoutFindBeamLayout.dx2 + f;
                        float f6 = noteLayoutFindBeamLayout.y1;
                        float f7 = noteLayoutFindBeamLayout.y2;
                        float f8 = noteLayoutFindBeamLayout.y3;
                        float f9 = noteLayoutFindBeamLayout.y4;
                        // Upper brackets end in hooks one line spacing below the bracket, since
                        // canvas y grows downward. The bracket is drawn in two halves, dx to dx2
                        // left open, and the bold label is placed in that gap one line spacing
                        // below y3.
                        canvas.drawLine(f2, f6 + this.lineSpacing2, f2, f6, paint); // |
                        canvas.drawLine(f2, f6, f4, f8, paint); // -
                        drawText(canvas, getTupletLabel(beamRule.number), f4 + (fGapWidthForSize / 2.0f) - AppSettings.lineGap, this.lineSpacing2 + f8, this.defaultColor, Typeface.defaultFromStyle(1), fLineHeightForSize);
                        canvas.drawLine(f5, f9, f3, f7, paint); // -
                        canvas.drawLine(f3, f7, f3, f7 + this.lineSpacing2, paint); // |
                    }
                    for (BeamRule beamRule2 : (List<BeamRule>) layoutOptions.lowerRules) {
                        NoteLayout noteLayoutFindBeamLayout2 = findBeamLayout(beamRule2);
                        float f10 = noteLayoutFindBeamLayout2.x + f;
                        float f11 = noteLayoutFindBeamLayout2.x2 + f;
                        float f12 = noteLayoutFindBeamLayout2.dx + f;
                        float f13 = noteLayoutFindBeamLayout2.dx2 + f;
                        float f14 = noteLayoutFindBeamLayout2.y1;
                        float f15 = noteLayoutFindBeamLayout2.y2;
                        float f16 = noteLayoutFindBeamLayout2.y3;
                        float f17 = noteLayoutFindBeamLayout2.y4;
                        // Lower brackets mirror this, with their hooks one line spacing above the
                        // bracket.
                        canvas.drawLine(f10, f14 - this.lineSpacing2, f10, f14, paint); // |
                        canvas.drawLine(f10, f14, f12, f16, paint); // -
                        drawText(canvas, getTupletLabel(beamRule2.number), f12 + (fGapWidthForSize / 2.0f) - AppSettings.lineGap, this.lineSpacing2 + f16, this.defaultColor, Typeface.defaultFromStyle(1), fLineHeightForSize);
                        canvas.drawLine(f13, f17, f11, f15, paint); // -
                        canvas.drawLine(f11, f15, f11, f15 - this.lineSpacing2, paint); // |
                    }
                    f += layoutOptions.lineHeight;

                }
    }

    public final Mood getChordClef(Chord chord) {
        Mood clef = Mood.G;
        // Layer 1 chords take their clef from noteStopClefs and other layers from bottomGlyphs,
        // each indexed in step with noteStops or noteStops2. indexOf matches by equals; a chord
        // not found falls back to G.
        if (chord.layer == 1) {
            int indexOf = this.noteStops.indexOf(chord);
            if (indexOf != -1) {
                clef = (Mood) this.noteStopClefs.get(indexOf);
            }
        } else {
            int indexOf = this.noteStops2.indexOf(chord);
            if (indexOf != -1) {
                clef = (Mood) this.bottomGlyphs.get(indexOf);
            }
        }
        // an explicit clef for this chord wins
        if (this.clefOverrides.containsKey(chord)) {
            return (Mood) this.clefOverrides.get(chord);
        }
        return clef;
    }

    /**
     * Fits one beam line over entries i..i2 inclusive; z true selects noteStops, noteStopClefs and
     * noteStopRenderPositions, false the second-layer lists. The range must be non-empty. count is
     * i2 - i + 1, so 2..5 gives 4 and the tighter 0.15 slope limit.
     */
    public final LineFit2 computeLineInfo(int i, int i2, boolean z) {
        float fComputeAdvance;
        float fComputeAdvance2;
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        // 10000 and -1 start the scan so the first chord sets both bounds.
        float fMin = 10000.0f;
        float fMax = -1.0f;
        for (int i3 = i; i3 <= i2; i3++) {
            Chord chord = (Chord) (z ? this.noteStops : this.noteStops2).get(i3);
            Mood clef = (Mood) (z ? this.noteStopClefs : this.bottomGlyphs).get(i3);
            arrayList.add((Float) (z ? this.noteStopRenderPositions : this.noteStopRenderPositions2).get(i3));
            BeamGroup2 beamGroupFindBeatGroup = findBeatGroup(chord);
            // Beamed chords use their laid-out head-to-stem span; unbeamed non-whole chords get a
            // 6-spacing stem, up when fitsClef holds; whole notes add only the span of their
            // heads.
            if (beamGroupFindBeatGroup != null) {
                fComputeAdvance = 0.0f;
                fComputeAdvance2 = 0.0f;
                for (int i4 = 0; i4 < beamGroupFindBeatGroup.notes.size(); i4++) {
                    if (((NoteEntry) beamGroupFindBeatGroup.notes.get(i4)).chord == chord) {
                        fComputeAdvance = Math.min(((Float) beamGroupFindBeatGroup.startYs.get(i4)).floatValue(), ((Float) beamGroupFindBeatGroup.endYs.get(i4)).floatValue());
                        fComputeAdvance2 = Math.max(((Float) beamGroupFindBeatGroup.startYs.get(i4)).floatValue(), ((Float) beamGroupFindBeatGroup.endYs.get(i4)).floatValue());
                    }
                }
            } else if (chord.isNotWhole()) {
                if (chord.fitsClef(clef)) {
                    fComputeAdvance2 = this.fontMetrics.computeAdvance(chord.getMinPitch(), clef, this.staffTop, this.lineSpacing2, true);
                    fComputeAdvance = fComputeAdvance2 - (this.lineSpacing2 * 6.0f);
                } else {
                    fComputeAdvance = this.fontMetrics.computeAdvance(chord.getMaxPitch(), clef, this.staffTop, this.lineSpacing2, false);
                    fComputeAdvance2 = (this.lineSpacing2 * 6.0f) + fComputeAdvance;
                }
            } else {
                fComputeAdvance = this.fontMetrics.computeAdvance(chord.getMaxPitch(), clef, this.staffTop, this.lineSpacing2, false);
                fComputeAdvance2 = this.fontMetrics.computeAdvance(chord.getMinPitch(), clef, this.staffTop, this.lineSpacing2, false);
            }
            arrayList2.add(Float.valueOf(fComputeAdvance));
            arrayList3.add(Float.valueOf(fComputeAdvance2));
            fMin = Math.min(fMin, fComputeAdvance);
            fMax = Math.max(fMax, fComputeAdvance2);
        }
        float f = this.ledgerLineLength;
        // stems go up when the notes reach further below this line than above it
        boolean z2 = f - fMin <= fMax - f;
        // Up stems fit the line to the tops of the spans, down stems to the bottoms.
        LineFit lineFitFit = LineFitter.fit(arrayList, z2 ? arrayList2 : arrayList3, z2, arrayList.size() > 3 ? 0.15f : 0.3f);
        float fFloatValue = (lineFitFit.slope * ((Float) arrayList.get(0)).floatValue()) + lineFitFit.intercept;
        float fFloatValue2 = (lineFitFit.slope * ((Float) ListUtils.getAt(arrayList, 1)).floatValue()) + lineFitFit.intercept;
        LineFit2 lineFit2 = new LineFit2();
        lineFit2.x1 = ((Float) arrayList.get(0)).floatValue();
        lineFit2.y1 = fFloatValue;
        lineFit2.x2 = ((Float) ListUtils.getAt(arrayList, 1)).floatValue();
        lineFit2.y2 = fFloatValue2;
        lineFit2.up = z2;
        lineFit2.count = (i2 - i) + 1;
        return lineFit2;
    }

    /**
     * Searches beatGroups before beatGroups2 and compares chords by identity, so an equal but
     * distinct Chord is not found; returns null when no group holds the chord.
     */
    public final BeamGroup2 findBeatGroup(Chord chord) {
        Iterator it = this.beatGroups.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            BeamGroup2 beamGroup2 = (BeamGroup2) it.next();
            Iterator it2 = beamGroup2.notes.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                if (((NoteEntry) it2.next()).chord == chord) {
                    return beamGroup2;
                }
            }
        }
        Iterator it3 = this.beatGroups2.iterator();
        while (true) {
            if (!it3.hasNext()) {
                return null;
            }
            BeamGroup2 beamGroup22 = (BeamGroup2) it3.next();
            Iterator it4 = beamGroup22.notes.iterator();
            while (true) {
                if (!it4.hasNext()) {
                    break;
                }
                if (((NoteEntry) it4.next()).chord == chord) {
                    return beamGroup22;
                }
            }
        }
    }
}
