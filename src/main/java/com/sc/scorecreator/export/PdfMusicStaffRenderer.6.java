package com.sc.scorecreator.export;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.SongFormat;
import com.sc.scorecreator.model.music.Timing;
import com.sc.scorecreator.model.music.TupletType;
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

public class PdfMusicStaffRenderer {
    Rect frame;
    int color;
    Typeface font;
    private MusicStaffRenderInfo musicStaffRenderInfo;
    MusicStaffFontFactory fontFactory;
    Typeface textFontBold;
    float staffHeight;
    float staffHalfLineHeight;
    float fontSize;
    private Clef staffClef;
    private SongFormat songFormat;
    List<BeamingGroupRenderInfo> beamingGroupRenderInfos;
    List<BeamingGroupRenderInfo> beamingGroupRenderInfos2;
    List<TupletGroupRenderInfo> tupletGroupRenderInfos;
    List<TupletGroupRenderInfo> tupletGroupRenderInfos2;

    private void drawBarLineConnector(Canvas canvas, boolean connectTop, char symbol, float x, float y) {
        // Map the bar line symbol to its connector glyph in the music font
        String symbolString = ""+(symbol=='&'?'\u05d0':symbol=='\u0400'?'\u0400':symbol=='\u0401'?'\u0401':symbol=='"'?'\u05d3':symbol=='$'?'\u05d5':symbol=='#'?'\u05d4':'\u0000');
        if (connectTop) {
            int times = (int)Math.ceil(Math.ceil(y/staffHalfLineHeight)/8);
            for (int i=0;i<times;i++) {
                drawStringOnStaff(canvas,symbolString,x,y-i*staffHeight,color,font,fontSize);
            }
        } else {
            int times = (int)Math.ceil(Math.ceil((frame.height()-y)/staffHalfLineHeight)/8);
            for (int i=0;i<times;i++) {
                drawStringOnStaff(canvas, symbolString, x, y + (i+1) * staffHeight, color, font, fontSize);
            }
        }
    }

    private void drawBeamForGraceNoteStops(Canvas canvas, List<NoteStopRenderInfo> gracedNoteStopRenderInfos, boolean up, float offsetX) {
        NoteStopRenderInfo first = gracedNoteStopRenderInfos.get(0);
        NoteStopRenderInfo last = gracedNoteStopRenderInfos.get(gracedNoteStopRenderInfos.size()-1);
        if (!first.getNoteStop().useFlag() || !last.getNoteStop().useFlag()) {
            return;
        }
        BeamingGroup beamingGroup = new BeamingGroup();
        beamingGroup.setBegin(0);
        beamingGroup.setEnd(gracedNoteStopRenderInfos.size()-1);

        BeamingGroupRenderInfo beamingGroupRenderInfo = calculateBeamingGroupRenderInfoForPitchInstruments(beamingGroup,gracedNoteStopRenderInfos,up,true);

        Paint paint = new Paint();
        paint.setColor(color);
        float stemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize())*0.6f;
        paint.setStrokeWidth(stemWidth);
        for (int i=0;i<beamingGroupRenderInfo.getNoteStopRenderInfos().size();i++) {
            NoteStopRenderInfo noteStopRenderInfo = beamingGroupRenderInfo.getNoteStopRenderInfos().get(i);
            float x = beamingGroupRenderInfo.getXCoordinates().get(i);
            float y1 = beamingGroupRenderInfo.getY1Coordinates().get(i);
            float y2 = beamingGroupRenderInfo.getY2Coordinates().get(i);
            canvas.drawLine(frame.left + offsetX + x, frame.top + y1, frame.left + offsetX + x, frame.top + y2, paint);
        }
        paint.setStrokeWidth(stemWidth*2f);
        float x1 = beamingGroupRenderInfo.getXCoordinates().get(0);
        float x2 = beamingGroupRenderInfo.getXCoordinates().get(beamingGroupRenderInfo.getXCoordinates().size() - 1);
        float y21 = beamingGroupRenderInfo.getY2Coordinates().get(0);
        float y22 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroupRenderInfo.getY2Coordinates().size() - 1);
        canvas.drawLine(frame.left + offsetX + x1, frame.top + y21, frame.left + offsetX + x2, frame.top + y22, paint);

        List<Timing> timings = new ArrayList<>();
        timings.add(Timing.SIXTEENTH);
        timings.add(Timing.T32TH);
        timings.add(Timing.S64TH);
        for (int i=0;i<timings.size();i++) {
            List<BeamingGroup> beamingGroups = calculateBeamingGroupsOfTiming(timings.get(i),beamingGroupRenderInfo.getNoteStopRenderInfos());
            for (BeamingGroup g : beamingGroups) {
                float xx1 = beamingGroupRenderInfo.getXCoordinates().get(g.getBegin());
                float yy1 = beamingGroupRenderInfo.getY2Coordinates().get(g.getBegin());
                float xx2;
                float yy2;
                if (g.getBegin() == g.getEnd()) {
                    if (g.getBegin() == 0) {
                        xx2 = xx1+3.f;
                    } else {
                        xx2 = xx1-3.f;
                    }
                    yy2 = beamingGroupRenderInfo.getA()*xx2+beamingGroupRenderInfo.getB();
                } else {
                    xx2 = beamingGroupRenderInfo.getXCoordinates().get(g.getEnd());
                    yy2 = beamingGroupRenderInfo.getY2Coordinates().get(g.getEnd());
                }
                for (int j=0;j<=i;j++) {
                    yy1 += beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight:-staffHalfLineHeight;
                    yy2 += beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight:-staffHalfLineHeight;
                    canvas.drawLine(frame.left+offsetX+xx1,frame.top+yy1,frame.left+offsetX+xx2,frame.top+yy2,paint);
                }

            }
        }
    }

    private boolean isNoteStopBeam(int i, MeasureRenderInfo measureRenderInfo) {
        for (BeamingGroup g : measureRenderInfo.getMeasureBeamingGroups()) {
            if (i >= g.getBegin() && i <= g.getEnd()) {
                return true;
            }
        }
        return false;
    }

    private boolean isTwoLayerMode(NoteStop noteStop) {
        Measure measure = noteStop.getMeasure();
        if (measure == null) {
            return false;
        }
        Measure measure2 = noteStop.getMeasure();
        if (measure2.getNoteStops().size()>0 && measure2.getNoteStops2().size()>0) {
            return true;
        }
        return false;
    }

    private void calculateBeamingGroupRenderInfosAndTupletGroupRenderInfos() {
        for (int i=0;i<musicStaffRenderInfo.getMeasureRenderInfos().size();i++) {
            MeasureRenderInfo measureRenderInfo = musicStaffRenderInfo.getMeasureRenderInfos().get(i);
            List<NoteStopRenderInfo> fullNoteStopRenderInfos = new ArrayList<>();
            for (NoteStopRenderInfo n:measureRenderInfo.getNoteStopRenderInfos()) {
                if (n.getNoteStop() != null) {
                    fullNoteStopRenderInfos.add(n);
                }
            }

            if (fullNoteStopRenderInfos.size()>0) {
                for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups()) {
                    BeamingGroupRenderInfo beamingGroupRenderInfo = staffClef == Clef.NEUTRAL ? calculateBeamingGroupRenderInfoForDrumset(beamingGroup,fullNoteStopRenderInfos,true) : calculateBeamingGroupRenderInfoForPitchInstruments(beamingGroup, fullNoteStopRenderInfos, true,false);
                    beamingGroupRenderInfos.add(beamingGroupRenderInfo);
                }
                for (TupletGroup tupletGroup : measureRenderInfo.getMeasureTupletGroups()) {
                    TupletGroupRenderInfo tupletGroupRenderInfo = staffClef == Clef.NEUTRAL ? calculateTupletGroupRenderInfoForDrumset(tupletGroup,fullNoteStopRenderInfos,true) : calculateTupletGroupRenderInfoForPitchInstruments(tupletGroup, fullNoteStopRenderInfos,true);
                    tupletGroupRenderInfos.add(tupletGroupRenderInfo);
                }
            }

            List<NoteStopRenderInfo> fullNoteStopRenderInfos2 = new ArrayList<>();
            for (NoteStopRenderInfo n:measureRenderInfo.getNoteStopRenderInfos2()) {
                if (n.getNoteStop() != null) {
                    fullNoteStopRenderInfos2.add(n);
                }
            }
            if (fullNoteStopRenderInfos2.size()>0) {
                for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups2()) {
                    BeamingGroupRenderInfo beamingGroupRenderInfo = staffClef == Clef.NEUTRAL ? calculateBeamingGroupRenderInfoForDrumset(beamingGroup,fullNoteStopRenderInfos2,false) : calculateBeamingGroupRenderInfoForPitchInstruments(beamingGroup, fullNoteStopRenderInfos2, false,false);
                    beamingGroupRenderInfos2.add(beamingGroupRenderInfo);
                }
                for (TupletGroup tupletGroup : measureRenderInfo.getMeasureTupletGroups2()) {
                    TupletGroupRenderInfo tupletGroupRenderInfo = staffClef == Clef.NEUTRAL ? calculateTupletGroupRenderInfoForDrumset(tupletGroup,fullNoteStopRenderInfos2,false) : calculateTupletGroupRenderInfoForPitchInstruments(tupletGroup, fullNoteStopRenderInfos2,false);
                    tupletGroupRenderInfos2.add(tupletGroupRenderInfo);
                }
            }

        }
    }

    private void drawBeams(Canvas canvas) {
        if (musicStaffRenderInfo == null) {
            return;
        }

        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);

        float stemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        float beamLineWidth = fontFactory.getBeamLineWidthPDFOfFontSize(songFormat.getStaffSize());
        float noteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());

        float offsetX = 0;
        for (int i=0;i<musicStaffRenderInfo.getMeasureRenderInfos().size();i++) {
            MeasureRenderInfo measureRenderInfo = musicStaffRenderInfo.getMeasureRenderInfos().get(i);
            for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups()) {
                BeamingGroupRenderInfo beamingGroupRenderInfo = getRenderInfoForBeamingGroup(beamingGroup);
                paint.setStrokeWidth(stemWidth);
                for (int j=0;j<beamingGroupRenderInfo.getNoteStopRenderInfos().size();j++) {
                    NoteStopRenderInfo noteStopRenderInfo = beamingGroupRenderInfo.getNoteStopRenderInfos().get(j);
                    if (noteStopRenderInfo.getNoteStop().isRestStop()) {
                        continue;
                    }
                    float x = beamingGroupRenderInfo.getXCoordinates().get(j);
                    float y1 = beamingGroupRenderInfo.getY1Coordinates().get(j);
                    float y2 = beamingGroupRenderInfo.getY2Coordinates().get(j);
                    paint.setColor(color);
                    canvas.drawLine(frame.left+offsetX+x,frame.top+y1,frame.left+offsetX+x,frame.top+y2,paint);
                }

                paint.setStrokeWidth(beamLineWidth);
                paint.setColor(color);
                float x1=beamingGroupRenderInfo.getXCoordinates().get(0);
                float x2=beamingGroupRenderInfo.getXCoordinates().get(beamingGroupRenderInfo.getXCoordinates().size()-1);
                float y1 = beamingGroupRenderInfo.getY2Coordinates().get(0);
                float y2 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroupRenderInfo.getXCoordinates().size()-1);
                canvas.drawLine(frame.left + offsetX+x1,frame.top + y1,frame.left + offsetX+x2,frame.top + y2,paint);

                if (beamingGroup.getTupletType() != null && beamingGroup.getTupletType() != TupletType.TUPLET_NONE) {
                    float dx = (x1+x2-noteCharWidth)/2.f;
                    float dy = (y1+y2)/2 + (beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight *-2:staffHalfLineHeight *4);
                    float fontSize = fontFactory.getTupletFontSizeOfStaffSizePDF(songFormat.getStaffSize());
                    drawStringOnStaff(canvas,getTupletString(beamingGroup.getTupletType()),offsetX+dx,dy,color,textFontBold,fontSize);
                }

                List<Timing> timings = new ArrayList<>();
                timings.add(Timing.SIXTEENTH);
                timings.add(Timing.T32TH);
                timings.add(Timing.S64TH);
                for (int j=0;j<timings.size();j++) {
                    List<BeamingGroup> beamingGroups = calculateBeamingGroupsOfTiming(timings.get(j),beamingGroupRenderInfo.getNoteStopRenderInfos());
                    for (BeamingGroup g:beamingGroups) {
                        float xx1 = beamingGroupRenderInfo.getXCoordinates().get(g.getBegin());
                        float yy1 = beamingGroupRenderInfo.getY2Coordinates().get(g.getBegin());
                        float xx2;
                        float yy2;
                        if (g.getBegin() == g.getEnd()) {
                            if (g.getBegin() == 0) {
                                xx2 = xx1+5.f;
                            } else {
                                xx2 = xx1-5.f;
                            }
                            yy2 = beamingGroupRenderInfo.getA()*xx2+beamingGroupRenderInfo.getB();
                        } else {
                            xx2 = beamingGroupRenderInfo.getXCoordinates().get(g.getEnd());
                            yy2 = beamingGroupRenderInfo.getY2Coordinates().get(g.getEnd());
                        }
                        for (int k=0;k<=j;k++) {
                            yy1 += (beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight:-staffHalfLineHeight)*1.4f;
                            yy2 += (beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight:-staffHalfLineHeight)*1.4f;
                            canvas.drawLine(frame.left+offsetX+xx1,frame.top+yy1,frame.left+offsetX+xx2,frame.top+yy2,paint);
                        }
                    }
                }
            }

            for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups2()) {
                BeamingGroupRenderInfo beamingGroupRenderInfo = getRenderInfoForBeamingGroup(beamingGroup);
                paint.setStrokeWidth(stemWidth);
                for (int j=0;j<beamingGroupRenderInfo.getNoteStopRenderInfos().size();j++) {
                    NoteStopRenderInfo noteStopRenderInfo = beamingGroupRenderInfo.getNoteStopRenderInfos().get(j);
                    if (noteStopRenderInfo.getNoteStop().isRestStop()) {
                        continue;
                    }
                    float x = beamingGroupRenderInfo.getXCoordinates().get(j);
                    float y1 = beamingGroupRenderInfo.getY1Coordinates().get(j);
                    float y2 = beamingGroupRenderInfo.getY2Coordinates().get(j);
                    paint.setColor(color);
                    canvas.drawLine(frame.left+offsetX+x,frame.top+y1,frame.left+offsetX+x,frame.top+y2,paint);
                }

                paint.setStrokeWidth(beamLineWidth);
                paint.setColor(color);
                float x1=beamingGroupRenderInfo.getXCoordinates().get(0);
                float x2=beamingGroupRenderInfo.getXCoordinates().get(beamingGroupRenderInfo.getXCoordinates().size()-1);
                float y1 = beamingGroupRenderInfo.getY2Coordinates().get(0);
                float y2 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroupRenderInfo.getXCoordinates().size()-1);
                canvas.drawLine(frame.left + offsetX+x1,frame.top + y1,frame.left + offsetX+x2,frame.top + y2,paint);

                if (beamingGroup.getTupletType() != null && beamingGroup.getTupletType() != TupletType.TUPLET_NONE) {
                    float dx = (x1+x2-noteCharWidth)/2.f;
                    float dy = (y1+y2)/2 + (beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight *-2:staffHalfLineHeight *4);
                    float fontSize = fontFactory.getTupletFontSizeOfStaffSizePDF(songFormat.getStaffSize());
                    drawStringOnStaff(canvas,getTupletString(beamingGroup.getTupletType()),offsetX+dx,dy,color,textFontBold,fontSize);
                }

                List<Timing> timings = new ArrayList<>();
                timings.add(Timing.SIXTEENTH);
                timings.add(Timing.T32TH);
                timings.add(Timing.S64TH);
                for (int j=0;j<timings.size();j++) {
                    List<BeamingGroup> beamingGroups = calculateBeamingGroupsOfTiming(timings.get(j),beamingGroupRenderInfo.getNoteStopRenderInfos());
                    for (BeamingGroup g:beamingGroups) {
                        float xx1 = beamingGroupRenderInfo.getXCoordinates().get(g.getBegin());
                        float yy1 = beamingGroupRenderInfo.getY2Coordinates().get(g.getBegin());
                        float xx2;
                        float yy2;
                        if (g.getBegin() == g.getEnd()) {
                            if (g.getBegin() == 0) {
                                xx2 = xx1+5.f;
                            } else {
                                xx2 = xx1-5.f;
                            }
                            yy2 = beamingGroupRenderInfo.getA()*xx2+beamingGroupRenderInfo.getB();
                        } else {
                            xx2 = beamingGroupRenderInfo.getXCoordinates().get(g.getEnd());
                            yy2 = beamingGroupRenderInfo.getY2Coordinates().get(g.getEnd());
                        }
                        for (int k=0;k<=j;k++) {
                            yy1 += (beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight:-staffHalfLineHeight)*1.4f;
                            yy2 += (beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight:-staffHalfLineHeight)*1.4f;
                            canvas.drawLine(frame.left+offsetX+xx1,frame.top+yy1,frame.left+offsetX+xx2,frame.top+yy2,paint);
                        }
                    }
                }
            }

            offsetX+=measureRenderInfo.getWidth();
        }
    }

    private String getTupletString(TupletType tupletType) {
        switch (tupletType) {
            case TRIPLET:
                return "3";
            case DUPLET:
                return "2";
            case QUADRUPLET:
                return "4";
            case QUINTUPLET:
                return "5";
            case SEXTUPLET:
                return "6";
        }
        return "";
    }

    private void drawBeamsForGraceNoteStops(Canvas canvas) {
        float offsetX = 0;
        for (int i=0;i<musicStaffRenderInfo.getMeasureRenderInfos().size();i++) {
            MeasureRenderInfo measureRenderInfo = musicStaffRenderInfo.getMeasureRenderInfos().get(i);

            for (NoteStopRenderInfo noteStopRenderInfo : measureRenderInfo.getNoteStopRenderInfos()) {
                if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null && noteStopRenderInfo.getGracedNoteStopRenderInfos().size() > 1) {
                    drawBeamForGraceNoteStops(canvas,noteStopRenderInfo.getGracedNoteStopRenderInfos(),true,offsetX);
                }
            }

            for (NoteStopRenderInfo noteStopRenderInfo : measureRenderInfo.getNoteStopRenderInfos2()) {
                if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null && noteStopRenderInfo.getGracedNoteStopRenderInfos().size() > 1) {
                    drawBeamForGraceNoteStops(canvas,noteStopRenderInfo.getGracedNoteStopRenderInfos(),false,offsetX);
                }
            }

            offsetX+=measureRenderInfo.getWidth();
        }
    }
}
