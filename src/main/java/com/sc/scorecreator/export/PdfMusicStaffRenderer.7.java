package com.sc.scorecreator.export;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.GradualChange;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.OctaveSign;
import com.sc.scorecreator.model.music.SongFormat;
import com.sc.scorecreator.model.music.Timing;
import com.sc.scorecreator.model.music.TupletType;
import com.sc.scorecreator.render.ascii.MusicStaffASCII;
import com.sc.scorecreator.render.helper.MusicStaffFontFactory;
import com.sc.scorecreator.render.model.BeamingGroup;
import com.sc.scorecreator.render.model.BeamingGroupRenderInfo;
import com.sc.scorecreator.render.model.MeasureRenderInfo;
import com.sc.scorecreator.render.model.MusicStaffRenderInfo;
import com.sc.scorecreator.render.model.NoteStopRenderInfo;
import com.sc.scorecreator.render.model.TupletGroup;
import com.sc.scorecreator.render.model.TupletGroupRenderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws tuplet brackets, crescendo and diminuendo hairpins and octave signs onto a Canvas, and
 * computes beam lines. Stored x/y positions are relative to frame, so every drawLine call adds
 * frame.left and frame.top.
 */
public class PdfMusicStaffRenderer {

    private MusicStaffRenderInfo musicStaffRenderInfo;
    Typeface font;
    Typeface textFontBold;
    MusicStaffFontFactory fontFactory;
    float staffHalfLineHeight;
    int numOfLyricLines = 0;
    float fontSize;
    List<Float> noteStopTopYPositions;
    float staffYTop;
    private List<NoteStop> noteStops;
    private List<NoteStop> noteStops2;
    private List<Float> noteStopRenderPositions;
    private List<Float> noteStopRenderPositions2;
    Rect frame;
    int color;
    private SongFormat songFormat;

    /**
     * Nothing is drawn when no render info is set. Tuplet coordinates are relative to their
     * measure, so xOffset adds up the widths of the measures already passed.
     */
    private void drawTupletBars(Canvas canvas) {
        if (musicStaffRenderInfo == null) {
            return;
        }

        Paint xbPaint = new Paint();
        xbPaint.setStrokeWidth(fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize()));

        float xbStemTopYOffset = staffHalfLineHeight;

        float xbCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());

        float tupletFontSize = fontFactory.getTupletFontSizeOfStaffSizePDF(songFormat.getStaffSize());


        float xOffset = 0;


        for (int i = 0; i < musicStaffRenderInfo.getMeasureRenderInfos().size(); i++) {
            MeasureRenderInfo measureRenderInfo = musicStaffRenderInfo.getMeasureRenderInfos().get(i);

            for (TupletGroup tg : measureRenderInfo.getMeasureTupletGroups()) {
                TupletGroupRenderInfo tgrp = getRenderInfoForTupletGroup(tg);

                float x1 = tgrp.getX1();
                float x2 = tgrp.getX2();
                float xM1 = tgrp.getXMiddle1();
                float xM2 = tgrp.getXMiddle2();
                float y1 = tgrp.getY1();
                float y2 = tgrp.getY2();
                float yM1 = tgrp.getYMiddle1();
                float yM2 = tgrp.getYMiddle2();

                // First-voice brackets: the end hooks run from y1 down by half a staff line
                // (canvas y grows downward). The bracket is drawn in two halves, leaving the gap
                // between xM1 and xM2 for the tuplet number.
                canvas.drawLine(frame.left + xOffset + x1, frame.top + y1 + xbStemTopYOffset, frame.left + xOffset + x1, frame.top + y1, xbPaint);
                canvas.drawLine(frame.left + xOffset + x1, frame.top + y1, frame.left + xOffset + xM1, frame.top + yM1, xbPaint);
                drawStringOnStaff(canvas, getTupletString(tg.getTupletType()), xOffset + xM1 + xbCharWidth / 2 - 1,
                        yM1 + xbStemTopYOffset, color, textFontBold, tupletFontSize);
                canvas.drawLine(frame.left + xOffset + xM2, frame.top + yM2, frame.left + xOffset + x2, frame.top + y2, xbPaint);
                canvas.drawLine(frame.left + xOffset + x2, frame.top + y2, frame.left + xOffset + x2, frame.top + y2 + xbStemTopYOffset, xbPaint);
            }

            for (TupletGroup tg : measureRenderInfo.getMeasureTupletGroups2()) {
                TupletGroupRenderInfo tgrp = getRenderInfoForTupletGroup(tg);

                float x1 = tgrp.getX1();
                float x2 = tgrp.getX2();
                float xM1 = tgrp.getXMiddle1();
                float xM2 = tgrp.getXMiddle2();
                float y1 = tgrp.getY1();
                float y2 = tgrp.getY2();
                float yM1 = tgrp.getYMiddle1();
                float yM2 = tgrp.getYMiddle2();

                // Second-voice brackets mirror the first voice, with the end hooks pointing up (y
                // minus the offset).
                canvas.drawLine(frame.left + xOffset + x1, frame.top + y1 - xbStemTopYOffset, frame.left + xOffset + x1, frame.top + y1, xbPaint);

                canvas.drawLine(frame.left + xOffset + x1, frame.top + y1, frame.left + xOffset + xM1, frame.top + yM1, xbPaint);
                drawStringOnStaff(canvas, getTupletString(tg.getTupletType()), xOffset + xM1 + xbCharWidth / 2 - 1,
                        yM1 + xbStemTopYOffset, color, textFontBold, tupletFontSize);
                canvas.drawLine(frame.left + xOffset + xM2, frame.top + yM2, frame.left + xOffset + x2, frame.top + y2, xbPaint);
                canvas.drawLine(frame.left + xOffset + x2, frame.top + y2, frame.left + xOffset + x2, frame.top + y2 - xbStemTopYOffset, xbPaint);
            }

            xOffset += measureRenderInfo.getWidth();
        }

    }

    /**
     * Pairs each CRESCENDO_END with the nearest CRESCENDO_START before it. A stop at index 0 is
     * never treated as an end, since nothing can precede it.
     */
    private void drawCrescendos(Canvas canvas) {
        for (int i = 1; i < noteStops.size(); i++) {
            NoteStop noteStop = noteStops.get(i);
            if (GradualChange.CRESCENDO_END == noteStop.getGradualChange()) {
                float startXPos = -1;
                boolean isNoStart = false;
                for (int j = i - 1; j >= 0; j--) {
                    NoteStop ns = noteStops.get(j);
                    if (ns.getGradualChange() == GradualChange.CRESCENDO_START) {
                        startXPos = noteStopRenderPositions.get(j);
                        break;
                    }
                }
                // No start on this staff means the hairpin continues from the previous one. It
                // begins at x = 10 with an open left end.
                if (startXPos == -1) {
                    //start from beginning of a staff
                    isNoStart = true;
                }
                if(startXPos == -1){
                    startXPos = 10;
                }

                float endXPos = noteStopRenderPositions.get(i);

                drawCrescendo(canvas, isNoStart, startXPos, endXPos);
            }
        }

        // Scanning backward, reaching an END first means every crescendo is closed. Reaching a
        // START first means one runs past the last stop, so it is drawn 15 units beyond the last
        // position.
        for (int i = noteStops.size() - 1; i >= 0; i--) {
            NoteStop noteStop = noteStops.get(i);
            if (noteStop.getGradualChange() == GradualChange.CRESCENDO_END) {
                //last change is already closed
                break;
            }
            if (noteStop.getGradualChange() == GradualChange.CRESCENDO_START) {
                float startXPos = noteStopRenderPositions.get(i);
                float endXPos = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1) + 15;
                drawCrescendo(canvas, false, startXPos, endXPos);
                break;
            }
        }
    }

    /**
     * Same pairing as drawCrescendos. Here an unmatched end still passes false, because a
     * diminuendo's left end is already open. A trailing start passes true so the right end stays
     * open.
     */
    private void drawDiminuendos(Canvas canvas) {
        for (int i = 1; i < noteStops.size(); i++) {
            NoteStop noteStop = noteStops.get(i);
            if (noteStop.getGradualChange() == GradualChange.DIMINUENDO_END) {
                float startXPos = -1;
                for (int j = i - 1; j >= 0; j--) {
                    NoteStop ns = noteStops.get(j);
                    if (ns.getGradualChange() == GradualChange.DIMINUENDO_START) {
                        startXPos = noteStopRenderPositions.get(j);
                        break;
                    }
                }
                if(startXPos == -1){
                    startXPos = 10;
                }
                float endXPos = noteStopRenderPositions.get(i);

                drawDiminuendo(canvas, false, startXPos, endXPos);
            }
        }

        for (int i = noteStops.size() - 1; i >= 0; i--) {
            NoteStop noteStop = noteStops.get(i);
            if (noteStop.getGradualChange() == GradualChange.DIMINUENDO_END) {
                //last change is already closed
                break;
            }
            if (noteStop.getGradualChange() == GradualChange.DIMINUENDO_START) {
                float startXPos = noteStopRenderPositions.get(i);
                float endXPos = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1) + 15;
                drawDiminuendo(canvas, true, startXPos, endXPos);
                break;
            }
        }
    }

    /**
     * Octave-sign offsets are set only for staff sizes 4 to 8. Any other size leaves them at 0.
     * 8va is drawn near the top of the frame and 8vb at the bottom (frame height).
     */
    private void drawOctaveSigns(Canvas canvas) {
        float yHighOffset=0;
        float yLowOffset=frame.height();
        float yPdfLineOffset = 0.0f;
        float xLineOffset = 0.0f;

        Paint paint = new Paint();
        float strokeWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        // Dashed line pattern: 3 units drawn, 2 units skipped.
        float[] intervals = new float[] { 3, 2};
        DashPathEffect effect = new DashPathEffect(intervals, 0);

        paint.setPathEffect(effect);
        paint.setStrokeWidth(strokeWidth);

        if(songFormat.getStaffSize() == 4){
            yHighOffset = 15;
            xLineOffset = 12;
            yPdfLineOffset = 9;
        }else if(songFormat.getStaffSize() == 5){
            yHighOffset = 16;
            xLineOffset = 15;
            yPdfLineOffset = 12;
        }else if(songFormat.getStaffSize() == 6){
            yHighOffset = 17;
            xLineOffset = 17;
            yPdfLineOffset = 14;
        }else if(songFormat.getStaffSize() == 7){
            yHighOffset = 20;
            xLineOffset = 20;
            yPdfLineOffset = 16;
        }else if(songFormat.getStaffSize() == 8){
            yHighOffset = 22;
            xLineOffset = 23;
            yPdfLineOffset = 19;
        }

        float yHigh = yHighOffset ;
        float yLow = yLowOffset;

        int i = 0;
        while (true) {
            if(i >= noteStops.size()){
                break;
            }
            NoteStop noteStop = noteStops.get(i);


            // A run of consecutive stops with the same sign gets one label and one dashed line.
            // indexTo ends on the last stop of the run. If the next stop already differs, indexTo
            // equals indexFrom and only the label is drawn.
            if(noteStop.getOctaveSign() != OctaveSign.OCTAVE_SIGN_NONE ){

                int indexFrom = i;
                int indexTo = indexFrom;

                if(indexTo < noteStops.size() - 1){
                    indexTo = indexFrom + 1;
                    for(int z = indexTo; z < noteStops.size() ; z++){
                        NoteStop noteStop2 = noteStops.get(z);
                        if(noteStop2.getOctaveSign() == noteStop.getOctaveSign() ){
                            if( z == noteStops.size()-1){
                                indexTo = noteStops.size()-1;
                            }else {
                                continue;
                            }
                        }else{
                            indexTo = z - 1;
                            break;
                        }
                    }
                }

                float xLeft = noteStopRenderPositions.get(indexFrom) -4;

                float drawIn = (noteStop.getOctaveSign() == OctaveSign.O8VA) ? yHigh:yLow;

                drawStringOnStaff(canvas, "" + (noteStop.getOctaveSign() == OctaveSign.O8VA ? MusicStaffASCII.OCTAVA_VA_ASCII : MusicStaffASCII.OCTAVA_VB_ASCII) ,
                        xLeft, drawIn, color, font, fontSize) ;

                if(indexFrom < indexTo){
                    float xLinePos = noteStopRenderPositions.get(indexTo);

                    canvas.drawLine(frame.left + xLeft + xLineOffset, frame.top + drawIn - yPdfLineOffset, frame.left  + xLinePos, frame.top + drawIn- yPdfLineOffset, paint);
                }

                // Jump past the run so the label is not repeated for each stop in it.
                i = indexTo + 1;

            }else {
                i++;
            }
        }

        i = 0;

        while (true) {
            if(i >= noteStops2.size()){
                break;
            }
            NoteStop noteStop = noteStops2.get(i);


            // In the second voice only 8vb is drawn, always at the bottom.
            if(noteStop.getOctaveSign() == OctaveSign.O8VB){

                int indexFrom = i;
                int indexTo = indexFrom;

                if(indexTo < noteStops2.size() - 1){
                    indexTo = indexFrom + 1;
                    for(int z = indexTo; z < noteStops2.size() ; z++){
                        NoteStop noteStop2 = noteStops2.get(z);
                        if(noteStop2.getOctaveSign() == noteStop.getOctaveSign() ){
                            if( z == noteStops2.size()-1){
                                indexTo = noteStops2.size()-1;
                            }else {
                                continue;
                            }
                        }else{
                            indexTo = z - 1;
                            break;
                        }
                    }
                }

                float xLeft = noteStopRenderPositions2.get(indexFrom) -4;


                float drawIn = yLow;

                drawStringOnStaff(canvas, "" + MusicStaffASCII.OCTAVA_VB_ASCII ,
                        xLeft, drawIn, color, font, fontSize) ;

                if(indexFrom < indexTo) {
                    float x2 = noteStopRenderPositions2.get(indexTo);

                    canvas.drawLine(frame.left + xLeft + xLineOffset, frame.top + drawIn - yPdfLineOffset, frame.left + x2, frame.top + drawIn - yPdfLineOffset, paint);
                }
                i = indexTo + 1;

            }else {
                i++;
            }
        }

    }


    /**
     * Crescendo: the left ends meet at height - 4 and spread to height - 8 and height at the
     * right. outLineStart moves the left ends to -6 and -2, so the wedge appears to continue from
     * a previous staff. A lyric line shifts everything down by 4.
     */
    private void drawCrescendo(Canvas canvas, boolean outLineStart, float xLeft, float xRight) {
        float yCross1 = frame.height() - 4;
        if(outLineStart){
            yCross1 -= 2;
        }
        float yCross2 = frame.height() - 4;
        if(outLineStart){
            yCross2 += 2;
        }
        float yCross3 = frame.height() - 8;
        float yCross4 =  frame.height();

        if (numOfLyricLines > 0) {
            yCross1 += 4;
            yCross2 += 4;
            yCross3 += 4;
            yCross4 += 4;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(1);
        canvas.drawLine(xLeft + frame.left, yCross1 + frame.top, xRight + frame.left, yCross3 + frame.top, paint);
        canvas.drawLine(xLeft + frame.left, yCross2 + frame.top, xRight + frame.left, yCross4 + frame.top, paint);
    }

    /**
     * Diminuendo mirrors the crescendo: wide at the left (height - 8 and height), meeting at
     * height - 4 on the right. outLineStart opens the right end by ±2.
     */
    private void drawDiminuendo(Canvas canvas, boolean outLineStart, float xLeft, float xRight) {

        float yCross1 = frame.height() - 8;
        float yCross2 = frame.height();
        float yCross3 = frame.height() - 4;
        if(outLineStart){
            yCross3 -= 2;
        }
        float yCross4 =  frame.height() - 4;
        if(outLineStart){
            yCross4 += 2;
        }


        if (numOfLyricLines > 0) {
            yCross1 += 4;
            yCross2 += 4;
            yCross3 += 4;
            yCross4 += 4;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(1);
        canvas.drawLine(xLeft + frame.left, yCross1 + frame.top, xRight + frame.left, yCross3 + frame.top, paint);
        canvas.drawLine(xLeft + frame.left, yCross2 + frame.top, xRight + frame.left, yCross4 + frame.top, paint);
    }








    /**
     * Computes stem ends and a straight beam line y = a*x + b for stops begin..end, inclusive. The
     * clef comes from the first stop. The SVG mode halves the note width, uses a 3 half-line stem
     * instead of 6, and picks the stem direction itself.
     */
    private BeamingGroupRenderInfo calculateBeamingGroupRenderInfoForPitchInstruments(BeamingGroup beamingGroup,
                                                                                      List<NoteStopRenderInfo> noteStopRenderInfos,
                                                                                      boolean saveClefLineHeightForRenderIR,
                                                                                      boolean saveHorizontalSpaceForSVG) {
        BeamingGroupRenderInfo beamingGroupRenderInfo = new BeamingGroupRenderInfo();
        beamingGroupRenderInfo.setBeamingGroup(beamingGroup);
        beamingGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
        float charStemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        float noteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
        if(saveHorizontalSpaceForSVG){
            noteCharWidth = noteCharWidth * 0.5f;
        }
        Clef beamClef = findClefForNoteStop(noteStopRenderInfos.get(beamingGroup.getBegin()).getNoteStop());
        int integerBeamOffsetIndex =saveHorizontalSpaceForSVG ? 3 : 6 ;

        // -1 means no pitched note has been seen yet. A group made only of rests keeps both values
        // at -1.
        int lowestNoteIndex = -1;
        int highestNoteIndex = -1;

        for (int idx = beamingGroup.getBegin(); idx <= beamingGroup.getEnd(); idx++) {
            NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(idx);
            beamingGroupRenderInfo.getNoteStopRenderInfos().add(noteStopRenderInfo);
            NoteStop noteStop = noteStopRenderInfo.getNoteStop();
            if (noteStop.isRestStop()) {
                continue;
            }
            if (lowestNoteIndex == -1) {
                lowestNoteIndex = noteStop.getLowestNoteIndex();
            } else {
                lowestNoteIndex = Math.min(lowestNoteIndex, noteStop.getLowestNoteIndex());
            }
            if (highestNoteIndex == -1) {
                highestNoteIndex = noteStop.getHighestNoteIndex();
            } else {
                highestNoteIndex = Math.max(highestNoteIndex, noteStop.getHighestNoteIndex());
            }
        }

        int middleLineIndex = 15;
        boolean beamingStemUp = false;
        if(saveHorizontalSpaceForSVG){
            if (beamClef == Clef.G) {
                middleLineIndex = 13;
            } else if (beamClef == Clef.C) {
                middleLineIndex = 14;
            } else {
                middleLineIndex = 15;
            }
            // Stems go up when the highest note is no farther from the middle-line index than the
            // lowest one, so a tie gives stems up. For an all-rest group both sides are -1 minus
            // or plus the index, which also gives up.
            if (highestNoteIndex - middleLineIndex <= middleLineIndex - lowestNoteIndex) {
                beamingStemUp = true;
            } else {
                beamingStemUp = false;
            }

        }else {
            beamingStemUp = beamingGroup.isStemUp();
        }

        List<Float> xCoordinates = new ArrayList<>();
        List<Float> y1Coordinates = new ArrayList<>();
        List<Float> y2Coordinates = new ArrayList<>();

        for (int idx = beamingGroup.getBegin(); idx <= beamingGroup.getEnd(); idx++) {
            NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(idx);
            NoteStop noteStop = noteStopRenderInfo.getNoteStop();

            int y1EndTactLineIndex = 0;
            int y2EndTactLineIndex = 0;
            float y1 = 0;
            float y2 = 0;


            // Rests have no pitch, so their beam anchor is the middle line of the clef. That index
            // is lowered by 2 when clef line height is not reserved. middleLineIndex is recomputed
            // here on every rest, so the -2 never builds up.
            if (noteStop.isRestStop()) {
                //beam rest note stop
                if (beamClef == Clef.G) {
                    middleLineIndex = 13;
                } else if (beamClef == Clef.C) {
                    middleLineIndex = 14;
                } else {
                    middleLineIndex = 15;
                }
                if (!saveClefLineHeightForRenderIR) {
                    middleLineIndex -= 2;
                }
                y1EndTactLineIndex = middleLineIndex;
                y2EndTactLineIndex = middleLineIndex;
            } else {
                y1EndTactLineIndex = beamingStemUp ? noteStop.getLowestNoteIndex() : noteStop.getHighestNoteIndex();
                y2EndTactLineIndex = beamingStemUp ? noteStop.getHighestNoteIndex() : noteStop.getLowestNoteIndex();
            }

            float x;

            if(saveHorizontalSpaceForSVG){
                x = noteStopRenderInfo.getX();
                if(beamingStemUp){
                    x = x + noteCharWidth;
                }

            }else {
                x = noteStopRenderInfo.getX();
                // An up-stem sits on the right side of the note head, pulled back by 1.5 stem
                // widths. Down-stems stay at the head's x.
                if (beamingStemUp) {
                    x = x + noteCharWidth - 1.5f * charStemWidth;
                }
            }

            xCoordinates.add(x);

            y1 = fontFactory.getNoteHeadY(y1EndTactLineIndex, beamClef, staffYTop, staffHalfLineHeight, beamingStemUp);
            y1Coordinates.add(y1);

            y2 = fontFactory.getNoteHeadY(y2EndTactLineIndex, beamClef, staffYTop, staffHalfLineHeight, beamingStemUp);
            // 64th notes get 2 more half-lines of stem to fit their extra beams. For example, with
            // offset index 6 and a half-line of 4, the stem is 24; for a 64th it is 8 * 4 = 32.
            float beamOffset = (noteStop.getTiming() == Timing.S64TH) ? integerBeamOffsetIndex + 2 : integerBeamOffsetIndex;
            beamOffset *= staffHalfLineHeight;
            if (beamingStemUp) {
                y2 -= beamOffset;
            } else {
                y2 += beamOffset;
            }
            y2Coordinates.add(y2);
        }
        //calculate parameters for line: y = ax + b
        //find first and last coordinates:
        float xMin = xCoordinates.get(0);
        float xMax = xCoordinates.get(xCoordinates.size() - 1);
        float yAtxMin = y2Coordinates.get(0);
        float yAtxMax = y2Coordinates.get(y2Coordinates.size() - 1);
        //calculate a
        float a = (yAtxMax - yAtxMin) / (xMax - xMin);
        float maxA = 0.3f;
        if (xCoordinates.size() > 3) {
            maxA = 0.15f;
        }
        if (a > maxA) {
            a = maxA;
        } else if (a < -maxA) {
            a = -maxA;
        }

        //calculate b
        float b = yAtxMin - a * xMin;
        //adjust parameter b so that all points are at least at the line
        for (int idx = 1; idx < xCoordinates.size(); idx++) {
            float xi = xCoordinates.get(idx);
            float yi = y2Coordinates.get(idx);
            float yAtxi = a * xi + b;
            if (beamingStemUp) {
                //y must be below line!
                if (yAtxi > yi) {
                    //adjust b
                    b = yi - a * xi;
                }
            } else {
                //y stems down, y must be above line!
                if (yAtxi < yi) {
                    //adjust b
                    b = yi - a * xi;
                }
            }
        }
        //recalculate y coordinates:
        y2Coordinates.clear();
        // Stem tips are replaced by the line's y at each x. xCoordinates index idx matches
        // noteStopRenderInfos at begin + idx.
        for (int idx = 0; idx < xCoordinates.size(); idx++) {
            float xi = xCoordinates.get(idx);
            float yi = a * xi + b;
            y2Coordinates.add(yi);

            if (!saveHorizontalSpaceForSVG) {
                NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(beamingGroup.getBegin() + idx);
                NoteStop noteStop = noteStopRenderInfo.getNoteStop();

                // Records the top y of each stop: the beam when stems go up, otherwise the note
                // head. A tuplet with up-stems is raised 7 more to make room for its number.
                // noteStopTopYPositions must already have one entry per item in noteStops, because
                // set is used and not add.
                if (saveClefLineHeightForRenderIR) {
                    float topPos = (beamingStemUp) ? yi : y1Coordinates.get(idx);
                    if (beamingStemUp && beamingGroup.getTupletType() != TupletType.TUPLET_NONE) {
                        topPos -= 7;
                    }
                    int noteStopGlobalIndex = noteStops.indexOf(noteStop);
                    noteStopTopYPositions.set(noteStopGlobalIndex, topPos);
                }
            }
        }
        beamingGroupRenderInfo.setXCoordinates(xCoordinates);
        beamingGroupRenderInfo.setY1Coordinates(y1Coordinates);
        beamingGroupRenderInfo.setY2Coordinates(y2Coordinates);
        beamingGroupRenderInfo.setA(a);
        beamingGroupRenderInfo.setB(b);
        beamingGroupRenderInfo.setStemUp(beamingStemUp);
        return beamingGroupRenderInfo;
    }

}
