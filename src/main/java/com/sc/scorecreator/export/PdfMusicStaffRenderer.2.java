package com.sc.scorecreator.export;

import android.graphics.Canvas;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Drumset;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.SlurType;
import com.sc.scorecreator.model.music.SongFormat;
import com.sc.scorecreator.render.helper.MathHelper;
import com.sc.scorecreator.render.helper.MusicStaffFontFactory;
import com.sc.scorecreator.render.model.BeamingGroupRenderInfo;
import com.sc.scorecreator.render.model.LineEquation;
import com.sc.scorecreator.render.model.NoteStopRenderInfo;
import com.sc.scorecreator.render.model.SlurRenderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Slur drawing works on two note stop lists, noteStops and noteStops2, each with its own clefs and
 * X positions.
 */
public class PdfMusicStaffRenderer {

    private SongFormat songFormat;
    private List<NoteStop> noteStops;
    /**
     * clefsForNoteStops2 and noteStopRenderPositions2 share this list's indexing.
     */
    private List<NoteStop> noteStops2;
    List<Clef> clefsForNoteStops;
    List<Clef> clefsForNoteStops2;
    float defaultSlurHeight;
    /**
     * This holds one X per note stop at the same index as noteStops, and the slur ends are taken
     * from it.
     */
    private List<Float> noteStopRenderPositions;
    private List<Float> noteStopRenderPositions2;
    int color;
    MusicStaffFontFactory fontFactory;
    float staffHalfLineHeight;
    float staffYMiddle;

    /**
     * Calculates SlurRenderInfo for a drumset staff.
     *
     * @param firstNoteStopIndex the first note stop index of the slurred notes
     * @param lastNoteStopIndex the last note stop index of the slurred notes
     * @param isFirstStaff true if this is the first staff, false if this is the second staff
     * @return the slur end points, direction and number of slurred notes
     */
    private SlurRenderInfo calculateSlurRenderInfoForDrumset(
            int firstNoteStopIndex, int lastNoteStopIndex, boolean isFirstStaff) {
        List<Float> noteHeadsCenterX = new ArrayList<>();
        List<Float> notesMaxY = new ArrayList<>();
        List<Float> notesMinY = new ArrayList<>();
        // The first note replaces these start values. That only holds while note Y values lie
        // between -1 and 10000.
        float minNoteMinY = 10000.0f;
        float maxNoteMaxY = -1;
        // Both indices are inclusive and must be valid for the chosen list. If first is greater
        // than last, nothing is collected and get(0) below throws IndexOutOfBoundsException.
        for (int i = firstNoteStopIndex; i<=lastNoteStopIndex; i++) {
            NoteStop noteStop = isFirstStaff ? noteStops.get(i) : noteStops2.get(i);
            float noteHeadCenterX = isFirstStaff ? noteStopRenderPositions.get(i) : noteStopRenderPositions2.get(i);
            noteHeadsCenterX.add(noteHeadCenterX);
            BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupRenderInfoContainingNote(noteStop);
            float noteMinY;
            float noteMaxY;
            if (beamingGroupRenderInfo != null) {
                noteMinY = 0;
                noteMaxY = 0;
                for (int j = 0; j<beamingGroupRenderInfo.getNoteStopRenderInfos().size(); j++) {
                    NoteStopRenderInfo noteStopRenderInfo = beamingGroupRenderInfo.getNoteStopRenderInfos().get(j);
                    // Notes are matched by reference, not by equals. If the note is not in the
                    // group's render infos, both extents stay 0.
                    if (noteStopRenderInfo.getNoteStop() == noteStop) {
                        noteMinY = Math.min(beamingGroupRenderInfo.getY1Coordinates().get(j), beamingGroupRenderInfo.getY2Coordinates().get(j));
                        noteMaxY = Math.max(beamingGroupRenderInfo.getY1Coordinates().get(j), beamingGroupRenderInfo.getY2Coordinates().get(j));
                    }
                }
            } else {
                if (noteStop.useStem()) {
                    boolean stemUp = Drumset.isNoteStopStemUp(noteStop);
                    // The slur Y is the bottom edge for an up stem and the top edge otherwise, and
                    // the stem adds six half line heights on the other side. With
                    // staffHalfLineHeight 5 and slur Y 120, a stem-up note spans 90 to 120.
                    if (stemUp) {
                        noteMaxY = getSlurYForDrumsetNoteStop(noteStop, true);
                        noteMinY = noteMaxY - 6*staffHalfLineHeight;
                    } else {
                        noteMinY = getSlurYForDrumsetNoteStop(noteStop, false);
                        noteMaxY = noteMinY + 6*staffHalfLineHeight;
                    }
                } else {
                    // A note without a stem gets the same extent as a stem-down note.
                    noteMinY = getSlurYForDrumsetNoteStop(noteStop, false);
                    noteMaxY = noteMinY + 6*staffHalfLineHeight;
                }
            }
            notesMinY.add(noteMinY);
            notesMaxY.add(noteMaxY);
            minNoteMinY = Math.min(minNoteMinY, noteMinY);
            maxNoteMaxY = Math.max(maxNoteMaxY, noteMaxY);
        }
        boolean slurUp;
        // On the Canvas Y grows downward, so this compares how far the highest extent rises above
        // the staff middle with how far the lowest extent falls below it. A tie puts the slur up.
        // With middle 100, top 80 and bottom 130, 20 <= 30 gives an up slur.
        if (staffYMiddle - minNoteMinY <= maxNoteMaxY - staffYMiddle) {
            slurUp = true;
        } else {
            slurUp = false;
        }
        // Four or more notes use 0.15 in place of 0.3.
        float bezierFactor = 0.3f;
        if (noteHeadsCenterX.size() > 3) {
            bezierFactor = 0.15f;
        }
        // An up slur fits the line to the note tops and a down slur to the bottoms, so the ends
        // follow the side the slur is drawn on. Both ends are then read off y = a*x + b at the
        // first and last X.
        LineEquation lineEquation = MathHelper.calculateLineEquation(noteHeadsCenterX, slurUp ? notesMinY : notesMaxY, slurUp, bezierFactor);
        float fromX = noteHeadsCenterX.get(0);
        float fromY = lineEquation.a*fromX + lineEquation.b;
        float toX = noteHeadsCenterX.get(noteHeadsCenterX.size()-1);
        float toY = lineEquation.a*toX + lineEquation.b;
        SlurRenderInfo slurRenderInfo = new SlurRenderInfo();
        slurRenderInfo.x1 = fromX;
        slurRenderInfo.y1 = fromY;
        slurRenderInfo.x2 = toX;
        slurRenderInfo.y2 = toY;
        slurRenderInfo.slurUp = slurUp;
        // The count is inclusive, so indices 3 to 5 give 3 notes.
        slurRenderInfo.numOfSlurredNotes = lastNoteStopIndex - firstNoteStopIndex + 1;
        return slurRenderInfo;
    }

    /**
     * Draws the slurs for slurred note stops.
     * A slur that ends at the first note stop, or starts at the last one,
     * is drawn as a short partial slur.
     *
     * @param canvas the android Canvas
     */
    private void drawSlurTypes(Canvas canvas) {
        // The stem width depends only on the staff size, so it is computed once for all slurs.
        float maxStemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        // Each SLUR_END draws a slur back to the nearest earlier SLUR_START in the same list. If
        // there is none, the start index stays 0, so a slur carried in from before runs from the
        // first note.
        for (int i = 0; i<noteStops.size(); i++) {
            NoteStop noteStop = noteStops.get(i);
            Clef clef = clefsForNoteStops.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                float x1;
                float y1;
                float x2;
                float y2;
                boolean slurUp;
                int numOfSlurredNotes;
                // A SLUR_END on the very first note has nothing before it to connect to. A short
                // one-note slur is drawn leading into it from the left instead.
                if (i > 0) {
                    int slurredNoteStartIndex = 0;
                    for (int j = i - 1; j >= 0; j--) {
                        NoteStop noteStop2 = noteStops.get(j);
                        if (noteStop2.getSlurType() == SlurType.SLUR_START) {
                            slurredNoteStartIndex = j;
                            break;
                        }
                    }
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfo(slurredNoteStartIndex, i, true);
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    slurUp = slurRenderInfo.slurUp;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupRenderInfoContainingNote(noteStop);
                    if (beamingGroupRenderInfo != null) {
                        // The slur sits opposite the stem. A beamed note takes the beam's stem
                        // direction, and a note without a stem gets an upper slur.
                        slurUp = !beamingGroupRenderInfo.isStemUp();
                    } else {
                        if (noteStop.useStem()) {
                            slurUp = !noteStop.isStemUp(clef);
                        } else {
                            slurUp = true;
                        }
                    }
                    x2 = noteStopRenderPositions.get(0);
                    // The partial slur spans 30 units and ends at the note. A note at 100 gives 70
                    // to 100 before the offsets below.
                    x1 = x2 - 30;
                    y1 = getSlurYForNoteStop(noteStop, slurUp, clef);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                // The left end is pulled right by 8 and the right end left by 3, so 70 to 100 is
                // drawn from 78 to 97.
                x1 += 8;
                x2 -= 3;
                // The curve ends sit half a defaultSlurHeight past the note, and above it for an
                // up slur. With height 10 and y 120, an up slur starts at 115.
                float bezierY1 = y1 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierY2 = y2 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                // The slur height doubles as the curve factor passed to drawSlur.
                float bezierFactor = defaultSlurHeight;
                if (numOfSlurredNotes > 2) {
                    // Use a taller slur for three or more slurred notes.
                    bezierFactor *= 2;
                }
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, slurUp, color, bezierFactor, maxStemWidth);
            }
        }

        // This pass scans from the end and stops at the last SLUR_END. Only a SLUR_START after it
        // is still open on this staff, and that slur is drawn running to the staff's last note.
        for (int i = noteStops.size() - 1; i>= 0; i--) {
            NoteStop noteStop = noteStops.get(i);
            Clef clef = clefsForNoteStops.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                break;
            }
            if (noteStop.getSlurType() == SlurType.SLUR_START) {
                float x1;
                float y1;
                float x2;
                float y2;
                boolean slurUp;
                int numOfSlurredNotes;
                // A SLUR_START on the last note has nothing after it, so a 30-unit partial slur
                // leaving to the right is drawn instead.
                if (i < noteStops.size() - 1) {
                    int slurredNoteEndIndex = noteStops.size() - 1;
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfo(i, slurredNoteEndIndex, true);
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    slurUp = slurRenderInfo.slurUp;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupRenderInfoContainingNote(noteStop);
                    if (beamingGroupRenderInfo != null) {
                        slurUp = !beamingGroupRenderInfo.isStemUp();
                    } else {
                        if (noteStop.useStem()) {
                            slurUp = !noteStop.isStemUp(clef);
                        } else {
                            slurUp = true;
                        }
                    }
                    x1 = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1);
                    x2 = x1 + 30;
                    y1 = getSlurYForNoteStop(noteStop, slurUp, clef);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                x1 += 8;
                x2 -= 3;
                float bezierY1 = y1 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierY2 = y2 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                // This is the same height rule as the first pass: doubled when more than two notes
                // are slurred.
                float bezierFactor = numOfSlurredNotes <= 2 ? defaultSlurHeight : 2*defaultSlurHeight;
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, slurUp, color, bezierFactor, maxStemWidth);
            }
        }

        // The second list repeats both passes with its own clefs and positions. Passing false
        // makes calculateSlurRenderInfo read noteStops2.
        for (int i = 0; i<noteStops2.size(); i++) {
            NoteStop noteStop = noteStops2.get(i);
            Clef clef = clefsForNoteStops2.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                float x1;
                float y1;
                float x2;
                float y2;
                boolean slurUp;
                int numOfSlurredNotes;
                if (i > 0) {
                    int slurredNoteStartIndex = 0;
                    for (int j = i - 1; j >= 0; j--) {
                        NoteStop noteStop2 = noteStops2.get(j);
                        if (noteStop2.getSlurType() == SlurType.SLUR_START) {
                            slurredNoteStartIndex = j;
                            break;
                        }
                    }
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfo(slurredNoteStartIndex, i, false);
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    slurUp = slurRenderInfo.slurUp;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupRenderInfoContainingNote(noteStop);
                    if (beamingGroupRenderInfo != null) {
                        slurUp = !beamingGroupRenderInfo.isStemUp();
                    } else {
                        if (noteStop.useStem()) {
                            slurUp = !noteStop.isStemUp(clef);
                        } else {
                            slurUp = true;
                        }
                    }
                    x2 = noteStopRenderPositions2.get(0);
                    x1 = x2 - 30;
                    y1 = getSlurYForNoteStop(noteStop, slurUp, clef);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                x1 += 8;
                x2 -= 3;
                float bezierY1 = y1 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierY2 = y2 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierFactor = defaultSlurHeight;
                if (numOfSlurredNotes > 2) {
                    // Use a taller slur for three or more slurred notes.
                    bezierFactor *= 2;
                }
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, slurUp, color, bezierFactor, maxStemWidth);
            }
        }

        for (int i = noteStops2.size() - 1; i>= 0; i--) {
            NoteStop noteStop = noteStops2.get(i);
            Clef clef = clefsForNoteStops2.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                break;
            }
            if (noteStop.getSlurType() == SlurType.SLUR_START) {
                float x1;
                float y1;
                float x2;
                float y2;
                boolean slurUp;
                int numOfSlurredNotes;
                if (i < noteStops2.size() - 1) {
                    int slurredNoteEndIndex = noteStops2.size() - 1;
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfo(i, slurredNoteEndIndex, false);
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    slurUp = slurRenderInfo.slurUp;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupRenderInfoContainingNote(noteStop);
                    if (beamingGroupRenderInfo != null) {
                        slurUp = !beamingGroupRenderInfo.isStemUp();
                    } else {
                        if (noteStop.useStem()) {
                            slurUp = !noteStop.isStemUp(clef);
                        } else {
                            slurUp = true;
                        }
                    }
                    x1 = noteStopRenderPositions2.get(noteStopRenderPositions2.size() - 1);
                    x2 = x1 + 30;
                    y1 = getSlurYForNoteStop(noteStop, slurUp, clef);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                x1 += 8;
                x2 -= 3;
                float bezierY1 = y1 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierY2 = y2 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierFactor = numOfSlurredNotes <= 2 ? defaultSlurHeight : 2*defaultSlurHeight;
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, slurUp, color, bezierFactor, maxStemWidth);
            }
        }
    }

    /**
     * Draws the slurs for drumset slurred note stops.
     * A slur that ends at the first note stop, or starts at the last one,
     * is drawn as a short partial slur.
     * Slurs of the second note stop list are always drawn below the noteheads.
     *
     * @param canvas the android Canvas
     */
    private void drawSlurTypesForDrumset(Canvas canvas) {
        float maxStemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        // These are the same passes as drawSlurTypes, but with drumset slur positions and no clef
        // lookup.
        for (int i = 0; i<noteStops.size(); i++) {
            NoteStop noteStop = noteStops.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                float x1;
                float y1;
                float x2;
                float y2;
                boolean slurUp;
                int numOfSlurredNotes;
                if (i > 0) {
                    int slurredNoteStartIndex = 0;
                    for (int j = i - 1; j >= 0; j--) {
                        NoteStop noteStop2 = noteStops.get(j);
                        if (noteStop2.getSlurType() == SlurType.SLUR_START) {
                            slurredNoteStartIndex = j;
                            break;
                        }
                    }
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfoForDrumset(slurredNoteStartIndex, i, true);
                    slurUp = slurRenderInfo.slurUp;
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    // A partial drumset slur in the first list is always drawn above.
                    slurUp = true;
                    x2 = noteStopRenderPositions.get(0);
                    x1 = x2 - 30;
                    y1 = getSlurYForDrumsetNoteStop(noteStop, slurUp);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                x1 += 8;
                x2 -= 3;
                float bezierY1 = y1 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierY2 = y2 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierFactor = defaultSlurHeight;
                if (numOfSlurredNotes > 2) {
                    // Use a taller slur for three or more slurred notes.
                    bezierFactor *= 2;
                }
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, slurUp, color, bezierFactor, maxStemWidth);
            }
        }

        // As in drawSlurTypes, only a SLUR_START after the last SLUR_END is drawn open to the end.
        for (int i = noteStops.size() - 1; i>= 0; i--) {
            NoteStop noteStop = noteStops.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                break;
            }
            if (noteStop.getSlurType() == SlurType.SLUR_START) {
                float x1;
                float y1;
                float x2;
                float y2;
                boolean slurUp;
                int numOfSlurredNotes;
                if (i < noteStops.size() - 1) {
                    int slurredNoteEndIndex = noteStops.size() - 1;
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfoForDrumset(i, slurredNoteEndIndex, true);
                    slurUp = slurRenderInfo.slurUp;
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    slurUp = true;
                    x1 = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1);
                    x2 = x1 + 30;
                    y1 = getSlurYForDrumsetNoteStop(noteStop, slurUp);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                x1 += 8;
                x2 -= 3;
                float bezierY1 = y1 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierY2 = y2 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierFactor = numOfSlurredNotes <= 2 ? defaultSlurHeight : 2*defaultSlurHeight;
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, slurUp, color, bezierFactor, maxStemWidth);
            }
        }

        // The direction returned by calculateSlurRenderInfoForDrumset is not used for this list.
        // The offsets below and drawSlur always put the slur underneath.
        for (int i = 0; i<noteStops2.size(); i++) {
            NoteStop noteStop = noteStops2.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                float x1;
                float y1;
                float x2;
                float y2;
                int numOfSlurredNotes;
                if (i > 0) {
                    int slurredNoteStartIndex = 0;
                    for (int j = i - 1; j >= 0; j--) {
                        NoteStop noteStop2 = noteStops2.get(j);
                        if (noteStop2.getSlurType() == SlurType.SLUR_START) {
                            slurredNoteStartIndex = j;
                            break;
                        }
                    }
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfoForDrumset(slurredNoteStartIndex, i, false);
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    x2 = noteStopRenderPositions2.get(0);
                    x1 = x2 - 30;
                    y1 = getSlurYForDrumsetNoteStop(noteStop, false);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                x1 += 8;
                x2 -= 3;
                float bezierY1 = y1 + defaultSlurHeight / 2;
                float bezierY2 = y2 + defaultSlurHeight / 2;
                float bezierFactor = defaultSlurHeight;
                if (numOfSlurredNotes > 2) {
                    // Use a taller slur for three or more slurred notes.
                    bezierFactor *= 2;
                }
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, false, color, bezierFactor, maxStemWidth);
            }
        }

        for (int i = noteStops2.size() - 1; i>= 0; i--) {
            NoteStop noteStop = noteStops2.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                break;
            }
            if (noteStop.getSlurType() == SlurType.SLUR_START) {
                float x1;
                float y1;
                float x2;
                float y2;
                int numOfSlurredNotes;
                if (i < noteStops2.size() - 1) {
                    int slurredNoteEndIndex = noteStops2.size() - 1;
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfoForDrumset(i, slurredNoteEndIndex, false);
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    x1 = noteStopRenderPositions2.get(noteStopRenderPositions2.size() - 1);
                    x2 = x1 + 30;
                    y1 = getSlurYForDrumsetNoteStop(noteStop, false);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                x1 += 8;
                x2 -= 3;
                float bezierY1 = y1 + defaultSlurHeight / 2;
                float bezierY2 = y2 + defaultSlurHeight / 2;
                float bezierFactor = numOfSlurredNotes <= 2 ? defaultSlurHeight : 2*defaultSlurHeight;
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, false, color, bezierFactor, maxStemWidth);
            }
        }
    }
}
