/*
 * Draws curved connectors onto a Canvas for a staff view that holds two chord lists: slurs, ties,
 * and the clef-aware ties and grace-note lines of drawVoiceLines. Each method walks noteStops and
 * noteStops2 with their index-aligned x positions (and, in drawVoiceLines, their clefs). It
 * derives end points from fitLine, getExtremeLinePosition, getLineYForStep, getStepPosition or
 * getStemEndPosition, shifts them by density-scaled amounts, and hands each curve to drawSlur with
 * a bend flag, color and thickness. Neighbours across a line break come from activity.currentSong,
 * and the drawAbove and drawBelow flags of musicStaffRenderInfo add ties from the last stop out to
 * staffRight. drawSlurs also writes each slur's midpoint into its Anchor, in parent layout
 * coordinates, and highlights the anchor the editor has selected.
 */
package com.sc.scorecreator.render.ui;

import android.graphics.Canvas;
import android.graphics.Typeface;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import app.model.Chord;
import app.model.DrumMap;
import app.model.Duration;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Mood;
import app.model.Note;
import music.Localization;
import app.model.SlurType;
import app.model.Staff;

import app.ui3.AppSettings;

import com.sc.scorecreator.SongEditingActivity;

import collections.CollectionUtils;

import layout.Anchor;
import layout.BeamGroup2;
import layout.LineFit2;
import layout.StaffRenderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.ListUtils;

public class UIMusicStaff extends TextView {
    /**
     * Clef of each stop in noteStops, read at the same index in drawVoiceLines, so it must stay as
     * long as noteStops and aligned with it.
     */
    public ArrayList noteStopClefs;
    /**
     * Lower counterpart of noteStopClefs, read index by index alongside noteStops2.
     */
    public ArrayList noteStopClefs2;
    public ArrayList noteStopRightPositions;
    /**
     * Right edge reached by the end-of-line continuation ties, which stop 2 density units short of
     * it.
     */
    public float staffRight;
    /**
     * Vertical gap between a note, line step or stem end and the tie drawn off it; drawVoiceLines
     * moves ties between differing chords 1.5 times this far.
     */
    public float lineSpacing2;
    /**
     * Upper chords, index-aligned with noteStopRenderPositions. A chord's slur field marks where
     * slurs open and close, and a set slurred flag makes drawTies and drawVoiceLines draw a curve
     * in from the stop before.
     */
    public List noteStops;
    /**
     * Base stroke width: doubled for slurs over more than two stops, cut to 0.6 for grace lines,
     * and halved to offset slur ends vertically.
     */
    public float lineThickness;
    /**
     * Float x of each stop in noteStops; entries are cast and unboxed, so each must be a non-null
     * Float.
     */
    public List noteStopRenderPositions;
    /**
     * Lower chords, aligned with noteStopRenderPositions2 and noteStopClefs2; their curves are
     * drawn with the flip flag false, except beamed ties in drawVoiceLines.
     */
    public List noteStops2;
    public List noteStopRenderPositions2;
    /**
     * Looked up with a grace chord as key and unboxed to the grace chord's x, so it needs an entry
     * for the first grace chord of each chord that has grace notes.
     */
    public HashMap cache;
    public List measureBeatDividerPositions;
    /**
     * Supplies currentSong, for the chords before and after a stop across line breaks, and
     * editState.selectedAnchor, for slur highlighting.
     */
    public SongEditingActivity activity;
    /**
     * Its drawAbove and drawBelow flags switch on the ties from the last upper or lower stop to
     * staffRight.
     */
    public StaffRenderInfo musicStaffRenderInfo;
    public String label;
    public Staff track;
    /**
     * When set, lower-staff slurs ignore selection and highlight colors.
     */
    public boolean compactMode;
    public Instrument instrument;
    public Typeface boldFont;
    public Typeface boldTypeface2;
    public float fontSize2;
    public int defaultColor;
    /**
     * Used for a slur whose anchor is the selected one, and for highlighted lower-staff chords.
     */
    public int highlightColor;
    public Mood staffClef;
    /**
     * Color of lower-staff slurs that close or open on a selected chord.
     */
    public int altColor;
    public KeySignature tone;
    public Duration timeSignature;
    public ArrayList beamList;
    /**
     * Checked only for lower-staff slur colors, after selectedNotes.
     */
    public ArrayList highlightedNotes;
    public ArrayList selectedNotes;
    public boolean firstStaffInSystem;
    public ArrayList extraMarks;
    public boolean touchMoved;

    /**
     * Draws the slurs in four passes: closed slurs and then slurs left open at the line's end,
     * first for noteStops and then for noteStops2. A slur over two or more stops is fitted by
     * fitLine. One that touches only the first or the last stop, with its other end off this line,
     * gets a fixed stub 30 density units long.
     */
    public final void drawSlurs(Canvas canvas) {
        int i = 0;
        SlurType slurStart;
        SlurType slurEnd;
        // Slurs that end on the upper staff
        while (true) {
            int size = noteStops.size();
            slurStart = SlurType.SLUR_START;
            slurEnd = SlurType.SLUR_END;
            // Reset for each stop so that the stub branch, which does not set it, draws with the
            // base thickness.
            int count = 1;
            if (i >= size) {
                break;
            }
            Chord chord = (Chord) noteStops.get(i);
            // Only closing stops trigger a draw; the matching opener is searched for to the left.
            if (chord.slur == slurEnd) {
                int color = this.defaultColor;
                float startX;
                float startY;
                float endX;
                float endY;
                boolean flip;
                if (i > 0) {
                    int startIndex = i - 1;
                    Anchor anchor;
                    // Walks left to the nearest SLUR_START. If none is found, the slur is fitted
                    // from stop 0 and there is no anchor to update.
                    while (true) {
                        if (startIndex < 0) {
                            anchor = null;
                            startIndex = 0;
                            break;
                        }
                        Chord previous = (Chord) noteStops.get(startIndex);
                        if (previous.slur == slurStart) {
                            // The anchor belongs to the opening chord and is fetched with the same
                            // first argument, 2, that the open-slur pass uses.
                            anchor = findTie(2, previous);
                            break;
                        }
                        startIndex--;
                    }
                    // The third argument is true in both noteStops passes and false in both
                    // noteStops2 passes.
                    LineFit2 fit = fitLine(startIndex, i, true);
                    flip = fit.flip;
                    startX = fit.x1;
                    startY = fit.y1;
                    endX = fit.x2;
                    endY = fit.y2;
                    count = fit.count;
                    if (anchor != null) {
                        // The view's own layout x and y are added so that the anchor holds the
                        // midpoint of the raw fit ends in the parent AbsoluteLayout's coordinates.
                        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) getLayoutParams();
                        anchor.x = (startX + endX) / 2.0F + layoutParams.x;
                        anchor.y = (startY + endY) / 2.0F + layoutParams.y;
                        // Identity comparison: only the exact Anchor object held in the editor
                        // state recolors this slur.
                        if (anchor == this.activity.editState.selectedAnchor) {
                            color = highlightColor;
                        }
                    }
                } else {
                    // The closing stop is first on the line, so the arc starts 30 density units to
                    // its left. At density 2 with the stop at x=100, it runs from 40 to 100 before
                    // the insets below.
                    endX = (Float) noteStopRenderPositions.get(0);
                    startX = endX - AppSettings.density * 30.0F;
                    startY = getExtremeLinePosition(chord, true);
                    flip = true;
                    endY = startY;
                }
                float density = AppSettings.density;
                // Pulls the ends inward, 8 density units at the start and 3 at the end. At density
                // 2, ends 40 and 100 become 56 and 94.
                float x1 = 8.0F * density + startX;
                float x2 = endX - density * 3.0F;
                // Each end moves half a line thickness, upward when flip is set: with thickness 2
                // and startY 50, y1 is 49 with flip and 51 without.
                float startOffset = lineThickness;
                if (flip) {
                    startOffset = -startOffset;
                }
                float y1 = startY + startOffset / 2.0F;
                float endOffset = lineThickness;
                if (flip) {
                    endOffset = -endOffset;
                }
                float y2 = endY + endOffset / 2.0F;
                float thickness = lineThickness;
                // Slurs covering more than two stops are twice as thick; two-stop slurs and stubs
                // keep the base thickness.
                if (count > 2) {
                    thickness *= 2.0F;
                }
                drawSlur(canvas, x1, y1, x2, y2, flip, color, thickness);
            }
            i++;
        }
        // A slur on the upper staff that is still open at the end of the line
        for (int index = noteStops.size() - 1; index >= 0; index--) {
            Chord chord = (Chord) noteStops.get(index);
            SlurType slur = chord.slur;
            if (slur == slurEnd) {
                break;
            }
            if (slur == slurStart) {
                float startX;
                float startY;
                float endX;
                float endY;
                int count;
                boolean flip;
                // An opener before the last stop is fitted up to the last stop; an opener on the
                // last stop gets a stub 30 density units to its right.
                if (index < noteStops.size() - 1) {
                    LineFit2 fit = fitLine(index, noteStops.size() - 1, true);
                    flip = fit.flip;
                    startX = fit.x1;
                    startY = fit.y1;
                    endX = fit.x2;
                    endY = fit.y2;
                    count = fit.count;
                } else {
                    startX = (Float) ListUtils.fromEnd(1, noteStopRenderPositions);
                    endX = AppSettings.density * 30.0F + startX;
                    startY = getExtremeLinePosition(chord, true);
                    count = 1;
                    flip = true;
                    endY = startY;
                }
                float density = AppSettings.density;
                float x1 = density * 8.0F + startX;
                float x2 = endX - density * 3.0F;
                float startOffset = lineThickness;
                if (flip) {
                    startOffset = -startOffset;
                }
                float y1 = startY + startOffset / 2.0F;
                float endOffset = lineThickness;
                if (flip) {
                    endOffset = -endOffset;
                }
                float y2 = endY + endOffset / 2.0F;
                float thickness = count <= 2 ? lineThickness : lineThickness * 2.0F;
                int color = this.defaultColor;
                // Unlike the closed pass, the anchor midpoint here uses the inset, offset ends.
                // For fit x 100..200 at density 2 it is 155 rather than 150, before the layout
                // offset is added.
                Anchor anchor = findTie(2, chord);
                if (anchor != null) {
                    AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) getLayoutParams();
                    anchor.x = (x1 + x2) / 2.0F + layoutParams.x;
                    anchor.y = (y1 + y2) / 2.0F + layoutParams.y;
                    if (anchor == this.activity.editState.selectedAnchor) {
                        color = highlightColor;
                    }
                }
                drawSlur(canvas, x1, y1, x2, y2, flip, color, thickness);
            }
        }
        // Slurs that end on the lower staff
        for (int index = 0; index < noteStops2.size(); index++) {
            Chord chord = (Chord) noteStops2.get(index);
            if (chord.slur == slurEnd) {
                float startX;
                float startY;
                float endX;
                float endY;
                int count;
                if (index > 0) {
                    // Same leftward search for the opener as the upper pass; with no opener, the
                    // fit starts at stop 0.
                    int startIndex = index - 1;
                    while (true) {
                        if (startIndex < 0) {
                            startIndex = 0;
                            break;
                        }
                        if (((Chord) noteStops2.get(startIndex)).slur == slurStart) {
                            break;
                        }
                        startIndex--;
                    }
                    LineFit2 fit = fitLine(startIndex, index, false);
                    startX = fit.x1;
                    startY = fit.y1;
                    endX = fit.x2;
                    endY = fit.y2;
                    count = fit.count;
                } else {
                    // Stub for a closing stop that is first on the lower line, 30 density units
                    // long, as in the upper pass.
                    endX = (Float) noteStopRenderPositions2.get(0);
                    startX = endX - AppSettings.density * 30.0F;
                    startY = getExtremeLinePosition(chord, false);
                    count = 1;
                    endY = startY;
                }
                float density = AppSettings.density;
                float x1 = density * 8.0F + startX;
                float x2 = endX - density * 3.0F;
                // Compact mode always takes the default color; otherwise selection (altColor) wins
                // over highlight (highlightColor).
                int color = compactMode ? this.defaultColor : selectedNotes.contains(chord) ? altColor : highlightedNotes.contains(chord) ? highlightColor : this.defaultColor;
                float thickness = lineThickness;
                // The offset is taken before the thickness is doubled, so a long slur's ends still
                // shift by half the base thickness.
                float offset = thickness / 2.0F;
                float y1 = offset + startY;
                float y2 = offset + endY;
                if (count > 2) {
                    thickness *= 2.0F;
                }
                drawSlur(canvas, x1, y1, x2, y2, false, color, thickness);
            }
        }
        // A slur on the lower staff that is still open at the end of the line
        for (int index = noteStops2.size() - 1; index >= 0; index--) {
            Chord chord = (Chord) noteStops2.get(index);
            SlurType slur = chord.slur;
            if (slur == slurEnd) {
                break;
            }
            if (slur == slurStart) {
                float startX;
                float startY;
                float endX;
                float endY;
                int count;
                // Fitted up to the last lower stop, or a 30-density-unit stub when the opener is
                // itself the last stop.
                if (index < noteStops2.size() - 1) {
                    LineFit2 fit = fitLine(index, noteStops2.size() - 1, false);
                    startX = fit.x1;
                    startY = fit.y1;
                    endX = fit.x2;
                    endY = fit.y2;
                    count = fit.count;
                } else {
                    startX = (Float) ListUtils.fromEnd(1, noteStopRenderPositions2);
                    endX = AppSettings.density * 30.0F + startX;
                    startY = getExtremeLinePosition(chord, false);
                    count = 1;
                    endY = startY;
                }
                float density = AppSettings.density;
                float x1 = density * 8.0F + startX;
                float x2 = endX - density * 3.0F;
                int color = compactMode ? this.defaultColor : selectedNotes.contains(chord) ? altColor : highlightedNotes.contains(chord) ? highlightColor : this.defaultColor;
                float thickness = lineThickness;
                float offset = thickness / 2.0F;
                float y1 = offset + startY;
                float y2 = offset + endY;
                if (count > 2) {
                    thickness *= 2.0F;
                }
                drawSlur(canvas, x1, y1, x2, y2, false, color, thickness);
            }
        }
    }

    /**
     * Draws ties on both staves from line-step and extreme positions, with no clef. Upper ties sit
     * lineSpacing2 above and pass flip true; lower ties sit lineSpacing2 below and pass flip
     * false. Each slurred chord is tied back to the song's previous chord, and drawAbove and
     * drawBelow add a tie from the last stop out to staffRight.
     */
    public final void drawTies(Canvas canvas) {
        // Not changed before the drawBelow block, where it starts that block's per-note loop at 0.
        int i = 0;
        int index = 0;
        while (true) {
            int size = noteStops.size();
            // Reset for each stop; only the differing-pitch case below can clear it.
            boolean up = true;
            if (index >= size) {
                break;
            }
            Chord chord = (Chord) noteStops.get(index);
            boolean slurred = chord.slurred;
            ArrayList notes = chord.notes;
            // A slurred chord gets a tie only if the stop before it on this line is not a rest;
            // the first stop skips that check.
            if (slurred && (index <= 0 || !((Chord) noteStops.get(index - 1)).isRest())) {
                // The int from getStyleFor is passed as drawSlur's color argument.
                int style = getStyleFor(chord);
                // chordBefore comes from the whole song, so it can exist even for the first stop
                // on the line; a null result skips the tie.
                Chord chordBefore = this.activity.currentSong.chordBefore(chord);
                if (chordBefore != null) {
                    float position = (Float) noteStopRenderPositions.get(index);
                    float density = AppSettings.density;
                    float endX = position - 3.0F * density;
                    // The tie ends 3 density units before this stop and starts past the previous
                    // stop: 8 units past it when the song's previous chord has exactly one dot,
                    // otherwise 13. With no previous stop, it starts 17 units before the end. At
                    // density 2, with undotted stops at 100 and 160, it runs from 126 to 154.
                    float startX = index > 0
                            ? ((Float) noteStopRenderPositions.get(index - 1)).floatValue() + (chordBefore.dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F)
                            : endX - density * 17.0F;
                    // Same pitches: one flat tie per note, lineSpacing2 above its line step.
                    // Otherwise a single tie joins the outer ends of the two chords.
                    if (Localization.hasSameChordPitches(chord, chordBefore)) {
                        for (int n = 0; n < notes.size(); n++) {
                            float y = getLineYForStep(DrumMap.toLinePitch(((Note) notes.get(n)).pitch)) - lineSpacing2;
                            drawSlur(canvas, startX, y, endX, y, true, style, lineThickness);
                        }
                    } else {
                        // The single tie goes to the lower extreme only when the chord has no
                        // voice pair and DrumMap.isFlipped reports it.
                        if (!hasVoicePair(chord) && DrumMap.isFlipped(chord)) {
                            up = false;
                        }
                        float endY = getExtremeLinePosition(chord, up);
                        // With no previous stop on the line, the tie is level at the end height.
                        float startY = index > 0 ? getExtremeLinePosition((Chord) noteStops.get(index - 1), up) : endY;
                        float spacing = lineSpacing2;
                        drawSlur(canvas, startX, startY - spacing, endX, endY - spacing, true, style, lineThickness);
                    }
                }
            }
            index++;
        }
        // Ties the chord at the end of noteStops out toward staffRight, with no slurred check.
        // Per-note ties need the song's next chord to have the same pitches; otherwise one tie
        // follows the chord's extreme position.
        if (musicStaffRenderInfo.drawAbove) {
            Chord chord = (Chord) ListUtils.fromEnd(1, noteStops);
            float position = (Float) ListUtils.fromEnd(1, noteStopRenderPositions);
            int dotCount = chord.dotCount;
            ArrayList notes = chord.notes;
            // Here this chord's own dot count picks the 8 or 13 unit gap, not the previous
            // chord's.
            float startX = position + (dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F);
            float endX = staffRight - AppSettings.density * 2.0F;
            Chord chordAfter = this.activity.currentSong.chordAfter(chord);
            if (chordAfter != null && Localization.hasSameChordPitches(chordAfter, chord)) {
                for (int n = 0; n < notes.size(); n++) {
                    float y = getLineYForStep(DrumMap.toLinePitch(((Note) notes.get(n)).pitch)) - lineSpacing2;
                    // End-of-line ties skip getStyleFor and always use defaultColor.
                    drawSlur(canvas, startX, y, endX, y, true, defaultColor, lineThickness);
                }
            } else {
                // Same side rule as the per-stop case: the upper extreme unless there is no voice
                // pair and DrumMap.isFlipped reports the chord.
                float y = getExtremeLinePosition(chord, hasVoicePair(chord) || !DrumMap.isFlipped(chord)) - lineSpacing2;
                drawSlur(canvas, startX, y, endX, y, true, defaultColor, lineThickness);
            }
        }
        // Lower staff repeats the upper loop, with ties lineSpacing2 below the line steps or the
        // lower extremes and no side choice.
        for (int index2 = 0; index2 < noteStops2.size(); index2++) {
            Chord chord = (Chord) noteStops2.get(index2);
            boolean slurred = chord.slurred;
            ArrayList notes = chord.notes;
            if (slurred && (index2 <= 0 || !((Chord) noteStops2.get(index2 - 1)).isRest())) {
                int style = getStyleFor(chord);
                Chord chordBefore = this.activity.currentSong.chordBefore(chord);
                if (chordBefore == null) {
                    continue;
                }
                float position = (Float) noteStopRenderPositions2.get(index2);
                float density = AppSettings.density;
                float endX = position - density * 3.0F;
                float startX = index2 > 0 ? ((Float) noteStopRenderPositions2.get(index2 - 1)).floatValue() + (chordBefore.dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F)
                        : endX - density * 17.0F;
                if (Localization.hasSameChordPitches(chord, chordBefore)) {
                    for (int n = 0; n < notes.size(); n++) {
                        float y = getLineYForStep(DrumMap.toLinePitch(((Note) notes.get(n)).pitch)) + lineSpacing2;
                        drawSlur(canvas, startX, y, endX, y, false, style, lineThickness);
                    }
                } else {
                    float endY = getExtremeLinePosition(chord, false);
                    // As above, the first lower stop gets a level tie at its own extreme height.
                    float startY = index2 > 0 ? getExtremeLinePosition((Chord) noteStops2.get(index2 - 1), false) : endY;
                    float spacing = lineSpacing2;
                    drawSlur(canvas, startX, startY + spacing, endX, endY + spacing, false, style, lineThickness);
                }
            }
        }
        // Lower continuation to staffRight, built the same way as the drawAbove block but placed
        // below.
        if (musicStaffRenderInfo.drawBelow) {
            Chord chord = (Chord) ListUtils.fromEnd(1, noteStops2);
            float position = (Float) ListUtils.fromEnd(1, noteStopRenderPositions2);
            int dotCount = chord.dotCount;
            ArrayList notes = chord.notes;
            float startX = position + (dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F);
            float endX = staffRight - AppSettings.density * 2.0F;
            Chord chordAfter = this.activity.currentSong.chordAfter(chord);
            if (chordAfter != null && Localization.hasSameChordPitches(chordAfter, chord)) {
                // i is still 0 here, so every note of the last lower chord is tied.
                for (; i < notes.size(); i++) {
                    float y = getLineYForStep(DrumMap.toLinePitch(((Note) notes.get(i)).pitch)) + lineSpacing2;
                    drawSlur(canvas, startX, y, endX, y, false, defaultColor, lineThickness);
                }
            } else {
                float y = getExtremeLinePosition(chord, false) + lineSpacing2;
                drawSlur(canvas, startX, y, endX, y, false, defaultColor, lineThickness);
            }
        }
    }

    /**
     * Clef-aware form of drawTies. Heights come from getStepPosition and getStemEndPosition with
     * each stop's clef, and ties choose their side per chord. A chord with grace notes also gets a
     * thinner line from its first grace chord.
     */
    public final void drawVoiceLines(Canvas canvas) {
        // Only changed in the drawBelow block, where it starts that per-note loop at 0.
        int i = 0;
        int index = 0;
        while (true) {
            int size = noteStops.size();
            // Reset for each stop and read only by the grace-note line.
            boolean up = true;
            if (index >= size) {
                break;
            }
            Chord chord = (Chord) noteStops.get(index);
            Mood clef = (Mood) noteStopClefs.get(index);
            boolean voicePair = hasVoicePair(chord);
            ArrayList notes = chord.notes;
            // Leaving this labeled block skips both the tie and the grace line for this stop. That
            // happens when the song has no chord before this one, or, for differing pitches, when
            // the previous stop is a rest.
            drawChord: {
                if (chord.slurred) {
                    int style = getStyleFor(chord);
                    Chord chordBefore = this.activity.currentSong.chordBefore(chord);
                    if (chordBefore == null) {
                        break drawChord;
                    }
                    float position = (Float) noteStopRenderPositions.get(index);
                    float density = AppSettings.density;
                    float endX = position - 3.0F * density;
                    float startX = index > 0
                            ? ((Float) noteStopRenderPositions.get(index - 1)).floatValue() + (chordBefore.dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F)
                            : endX - density * 17.0F;
                    if (Localization.hasSameChordPitches(chord, chordBefore)) {
                        for (int n = 0; n < notes.size(); n++) {
                            byte pitch = ((Note) notes.get(n)).pitch;
                            boolean noteUp;
                            // A note's tie goes above when there is a voice pair or the single
                            // pitch does not fit the clef's range, otherwise below, lineSpacing2
                            // from the step on that side.
                            if (voicePair || !Chord.fitsWithinRange(pitch, pitch, clef)) {
                                noteUp = true;
                            } else {
                                noteUp = false;
                            }
                            float stepY = getStepPosition(pitch, noteUp, clef);
                            float offset = lineSpacing2;
                            if (noteUp) {
                                offset = -offset;
                            }
                            float y = stepY + offset;
                            drawSlur(canvas, startX, y, endX, y, noteUp, style, lineThickness);
                        }
                    } else {
                        int minPitch = chord.getMinPitch2();
                        int maxPitch = chord.getMaxPitch2();
                        float endY;
                        float startY;
                        boolean tieUp;
                        if (index > 0) {
                            Chord previous = (Chord) noteStops.get(index - 1);
                            if (previous.isRest()) {
                                break drawChord;
                            }
                            // A beamed chord ties on the side opposite its group's stems.
                            // Otherwise the pitch span of both chords together decides: for 60..64
                            // after 55..62, the range 55..64 is tested against the clef.
                            BeamGroup2 beamGroup = findBeatGroup(chord);
                            if (beamGroup != null) {
                                tieUp = !beamGroup.stemsUp;
                            } else {
                                int previousMinPitch = previous.getMinPitch2();
                                int previousMaxPitch = previous.getMaxPitch2();
                                if (voicePair || !Chord.fitsWithinRange(Math.min(minPitch, previousMinPitch), Math.max(maxPitch, previousMaxPitch), clef)) {
                                    tieUp = true;
                                } else {
                                    tieUp = false;
                                }
                            }
                            // Both ends are taken from stem ends on the same side.
                            endY = getStemEndPosition(chord, tieUp, clef);
                            startY = getStemEndPosition(previous, tieUp, clef);
                        } else {
                            if (voicePair || !Chord.fitsWithinRange(minPitch, maxPitch, clef)) {
                                tieUp = true;
                            } else {
                                tieUp = false;
                            }
                            endY = getStemEndPosition(chord, tieUp, clef);
                            // The first stop has no previous stop here, so the tie is level at the
                            // chord's own stem end.
                            startY = endY;
                        }
                        double end = endY;
                        float endOffset = lineSpacing2;
                        if (tieUp) {
                            endOffset = -endOffset;
                        }
                        // Ties between differing chords sit 1.5 line spacings beyond the stem
                        // ends: a stem end of 100 with lineSpacing2 of 10 gives 85 above or 115
                        // below.
                        float y2 = (float) (end + endOffset * 1.5);
                        double start = startY;
                        float startOffset = lineSpacing2;
                        if (tieUp) {
                            startOffset = -startOffset;
                        }
                        float y1 = (float) (start + startOffset * 1.5);
                        drawSlur(canvas, startX, y1, endX, y2, tieUp, style, lineThickness);
                    }
                }
                // Line from the first grace note to the nearer end of the main chord
                List graceNotes = chord.graceNotes;
                // Only the first note of the first grace chord is used.
                if (graceNotes != null && graceNotes.size() > 0) {
                    float position = (Float) noteStopRenderPositions.get(index);
                    Chord graceChord = (Chord) chord.graceNotes.get(0);
                    Note graceNote = (Note) graceChord.notes.get(0);
                    int maxPitch = chord.getMaxPitch2();
                    int minPitch = chord.getMinPitch2();
                    Note target;
                    // Targets the chord's lowest note if the grace pitch is at or below the
                    // integer midpoint of the chord's range, else its highest note. For range
                    // 60..67 the midpoint is 63, so grace pitch 63 targets 60 and 64 targets 67.
                    if (graceNote.pitch <= (maxPitch - minPitch) / 2 + minPitch) {
                        target = chord.findNote2(minPitch);
                    } else {
                        target = chord.findNote2(maxPitch);
                    }
                    // The grace chord's x is read from cache and unboxed, so an entry must exist
                    // for this grace chord.
                    float graceX = (Float) cache.get(graceChord);
                    float startX = AppSettings.density * 2.0F + graceX;
                    // Here the line takes flip false, with offsets below, when there is a voice
                    // pair or the grace and target pitches fit the clef range together; otherwise
                    // it stays on the upper side.
                    if (voicePair || Chord.fitsWithinRange(Math.min(target.pitch, graceNote.pitch), Math.max(target.pitch, graceNote.pitch), clef)) {
                        up = false;
                    }
                    float targetY = getStepPosition(target.pitch, up, clef);
                    float graceY = getStemEndPosition(graceChord, up, clef);
                    float targetOffset = lineSpacing2;
                    if (up) {
                        targetOffset = -targetOffset;
                    }
                    float endY = targetY + targetOffset;
                    float graceOffset = lineSpacing2;
                    if (up) {
                        graceOffset = -graceOffset;
                    }
                    float startY = graceY + graceOffset;
                    // Drawn at 60 percent thickness from 2 density units right of the grace chord
                    // to the main stop's x.
                    float thickness = lineThickness * 0.6F;
                    drawSlur(canvas, startX, startY, position, endY, up, defaultColor, thickness);
                }
            }
            index++;
        }
        // Ties the chord at the end of noteStops to staffRight, using that stop's clef for
        // heights.
        if (musicStaffRenderInfo.drawAbove) {
            Chord chord = (Chord) ListUtils.fromEnd(1, noteStops);
            Mood clef = (Mood) ListUtils.fromEnd(1, noteStopClefs);
            boolean voicePair = hasVoicePair(chord);
            ArrayList notes = chord.notes;
            float startX = (Float) ListUtils.fromEnd(1, noteStopRenderPositions) + (chord.dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F);
            float endX = staffRight - AppSettings.density * 2.0F;
            Chord chordAfter = this.activity.currentSong.chordAfter(chord);
            if (chordAfter != null && Localization.hasSameChordPitches(chordAfter, chord)) {
                for (int n = 0; n < notes.size(); n++) {
                    byte pitch = ((Note) notes.get(n)).pitch;
                    boolean noteUp;
                    if (voicePair || !Chord.fitsWithinRange(pitch, pitch, clef)) {
                        noteUp = true;
                    } else {
                        noteUp = false;
                    }
                    float stepY = getStepPosition(pitch, noteUp, clef);
                    float offset = lineSpacing2;
                    if (noteUp) {
                        offset = -offset;
                    }
                    float y = stepY + offset;
                    drawSlur(canvas, startX, y, endX, y, noteUp, defaultColor, lineThickness);
                }
            } else {
                boolean tieUp;
                // Here fitsClef on the whole chord picks the side, where the per-stop case tests
                // explicit minimum and maximum pitches.
                if (voicePair || !chord.fitsClef(clef)) {
                    tieUp = true;
                } else {
                    tieUp = false;
                }
                float stemY = getStemEndPosition(chord, tieUp, clef);
                float spacing = lineSpacing2;
                float y = stemY + (tieUp ? -spacing : spacing);
                drawSlur(canvas, startX, y, endX, y, tieUp, defaultColor, lineThickness);
            }
        }
        // Lower-staff ties go below unless the chord's beam group has its stems down. A missing
        // chordBefore, or a previous rest, skips this stop's grace line through continue.
        for (int index2 = 0; index2 < noteStops2.size(); index2++) {
            Chord chord = (Chord) noteStops2.get(index2);
            Mood clef = (Mood) noteStopClefs2.get(index2);
            boolean slurred = chord.slurred;
            ArrayList notes = chord.notes;
            if (slurred) {
                int style = getStyleFor(chord);
                Chord chordBefore = this.activity.currentSong.chordBefore(chord);
                if (chordBefore == null) {
                    continue;
                }
                float position = (Float) noteStopRenderPositions2.get(index2);
                float density = AppSettings.density;
                float endX = position - density * 3.0F;
                float startX = index2 > 0 ? ((Float) noteStopRenderPositions2.get(index2 - 1)).floatValue() + (chordBefore.dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F)
                        : endX - density * 17.0F;
                if (Localization.hasSameChordPitches(chord, chordBefore)) {
                    for (int n = 0; n < notes.size(); n++) {
                        float y = getStepPosition(((Note) notes.get(n)).pitch, false, clef) + lineSpacing2;
                        drawSlur(canvas, startX, y, endX, y, false, style, lineThickness);
                    }
                } else {
                    chord.getMinPitch2();
                    chord.getMaxPitch2();
                    float endY;
                    float startY;
                    boolean tieUp;
                    if (index2 > 0) {
                        Chord previous = (Chord) noteStops2.get(index2 - 1);
                        if (previous.isRest()) {
                            continue;
                        }
                        BeamGroup2 beamGroup = findBeatGroup(chord);
                        if (beamGroup != null) {
                            tieUp = !beamGroup.stemsUp;
                        } else {
                            previous.getMinPitch2();
                            previous.getMaxPitch2();
                            tieUp = false;
                        }
                        endY = getStemEndPosition(chord, tieUp, clef);
                        startY = getStemEndPosition(previous, tieUp, clef);
                    } else {
                        // The first lower stop gets a level tie below its own stem end.
                        endY = getStemEndPosition(chord, false, clef);
                        tieUp = false;
                        startY = endY;
                    }
                    float y2 = (float) (endY + (tieUp ? -lineSpacing2 * 1.5 : lineSpacing2 * 1.5));
                    double start = startY;
                    float startOffset = lineSpacing2;
                    if (tieUp) {
                        startOffset = -startOffset;
                    }
                    float y1 = (float) (start + startOffset * 1.5);
                    drawSlur(canvas, startX, y1, endX, y2, tieUp, style, lineThickness);
                }
            }
            // The lower grace line uses the same target rule but is always drawn below, with flip
            // false.
            List graceNotes = chord.graceNotes;
            if (graceNotes != null && graceNotes.size() > 0) {
                float position = (Float) noteStopRenderPositions2.get(index2);
                Chord graceChord = (Chord) chord.graceNotes.get(0);
                Note graceNote = (Note) graceChord.notes.get(0);
                int maxPitch = chord.getMaxPitch2();
                int minPitch = chord.getMinPitch2();
                Note target = graceNote.pitch <= (maxPitch - minPitch) / 2 + minPitch ? chord.findNote2(minPitch) : chord.findNote2(maxPitch);
                float graceX = (Float) cache.get(graceChord);
                float startX = AppSettings.density * 2.0F + graceX;
                float targetY = getStepPosition(target.pitch, false, clef);
                float graceY = getStemEndPosition(graceChord, false, clef);
                float spacing = lineSpacing2;
                float thickness = lineThickness * 0.6F;
                drawSlur(canvas, startX, graceY + spacing, position, targetY + spacing, false, defaultColor, thickness);
            }
        }
        // Lower continuation to staffRight, using the clef of the last lower stop.
        if (musicStaffRenderInfo.drawBelow) {
            Chord chord = (Chord) ListUtils.fromEnd(1, noteStops2);
            Mood clef = (Mood) ListUtils.fromEnd(1, noteStopClefs2);
            float position = (Float) ListUtils.fromEnd(1, noteStopRenderPositions2);
            int dotCount = chord.dotCount;
            ArrayList notes = chord.notes;
            float startX = position + (dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F);
            float endX = staffRight - AppSettings.density * 2.0F;
            Chord chordAfter = this.activity.currentSong.chordAfter(chord);
            if (chordAfter != null && Localization.hasSameChordPitches(chordAfter, chord)) {
                // i is still 0 here, so each note of the last lower chord gets its own tie.
                for (; i < notes.size(); i++) {
                    float y = getStepPosition(((Note) notes.get(i)).pitch, false, clef) + lineSpacing2;
                    drawSlur(canvas, startX, y, endX, y, false, defaultColor, lineThickness);
                }
            } else {
                float y = getStemEndPosition(chord, false, clef) + lineSpacing2;
                drawSlur(canvas, startX, y, endX, y, false, defaultColor, lineThickness);
            }
        }
    }
}
