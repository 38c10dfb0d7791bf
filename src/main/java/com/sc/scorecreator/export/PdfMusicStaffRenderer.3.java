package com.sc.scorecreator.export;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.DotType;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.Ornament;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.SongFormat;
import com.sc.scorecreator.model.music.Timing;
import com.sc.scorecreator.render.helper.MusicStaffFontFactory;
import com.sc.scorecreator.render.model.BeamingGroup;
import com.sc.scorecreator.render.model.BeamingGroupRenderInfo;
import com.sc.scorecreator.render.model.MusicStaffRenderInfo;
import com.sc.scorecreator.render.model.NoteStopRenderInfo;
import com.sc.scorecreator.render.model.TupletGroup;
import com.sc.scorecreator.render.model.TupletGroupRenderInfo;
import java.util.List;
import java.util.Map;

/*
 * Renders a music staff to PDF.
 */
public class PdfMusicStaffRenderer {

    Rect frame;
    int color;
    float renderWidth;
    float staffYTop;
    float staffHalfLineHeight;
    float defaultSlurHeight;

    private Song song;
    private SongFormat songFormat;
    private MusicStaffRenderInfo musicStaffRenderInfo;
    /**
     * noteStops, clefsForNoteStops and noteStopRenderPositions are read with the same index, so
     * they must be equal in length and kept in step. The same holds for the three layer-2 lists.
     */
    private List<NoteStop> noteStops;
    List<Clef> clefsForNoteStops;
    private List<Float> noteStopRenderPositions;
    private List<NoteStop> noteStops2;
    List<Clef> clefsForNoteStops2;
    private List<Float> noteStopRenderPositions2;
    /**
     * Keyed by the grace NoteStop object itself. The map holds positions for grace stops of both
     * layers.
     */
    Map<NoteStop, Float> graceNoteStopRenderPostionsMapping;

    List<BeamingGroupRenderInfo> beamingGroupRenderInfos;
    List<BeamingGroupRenderInfo> beamingGroupRenderInfos2;
    List<TupletGroupRenderInfo> tupletGroupRenderInfos;
    List<TupletGroupRenderInfo> tupletGroupRenderInfos2;
    MusicStaffFontFactory fontFactory;
    
    /**
     * Draws ties, slurs and grace-note slurs for layer 1 and then layer 2, including a slur left
     * open at the staff's end. A tie is drawn as one arc per note. A plain slur is one arc from
     * the previous stop to this one.
     */
    private void drawSlursForPitchInstruments (Canvas canvas) {
        //call for layer 1
        
        float strokeWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        
        // thinner stroke for slurs of grace notes
        float slurStrokeWidth = strokeWidth * 0.6f;
        
        for (int i=0; i<noteStops.size(); i++) {
            
            NoteStop anStop = noteStops.get(i);
            Clef aClef = clefsForNoteStops.get(i);
            boolean slurInTheUpDirection = false;
            
            // In two-layer mode, layer-1 slurs are forced upward unless a beam decides otherwise.
            boolean twoLayerMode = isTwoLayerMode(anStop);
            
            //draw slur for normal notes
            if (anStop.isSlurred()) {
                
                // stopBefore comes from the song, not this staff's list, so on the first stop it
                // can be the last stop of an earlier staff.
                NoteStop stopBefore = song.getNoteStopBeforeNoteStop(anStop);
                
                // The arc ends 3 units before this stop's position so it does not touch the head.
                float slurEndX = noteStopRenderPositions.get(i) - 3.0f;
                
                float slurStartX;
                if (i > 0) {
                    // The left end clears the previous head by 6 units, or by 11 when that stop is
                    // dotted so the arc does not cross the dot.
                    slurStartX = noteStopRenderPositions.get(i-1) + (stopBefore.getDotType() == DotType.DOT_NONE ? 6.0f : 11.0f);
                } else {
                    // There is no earlier stop on this staff to start from, so a 13-unit lead-in
                    // arc is drawn ending at this stop.
                    slurStartX = slurEndX - 13.0f;
                }
                
                
                //tied note stops need special handling
                if (MusicTheoryHelper.isNoteStopTied(anStop, stopBefore)) {
                    
                    for (int  j=0; j<anStop.getNotes().size(); j++) {
                        byte a, b;
                        // Passing the note's index as both lowest and highest judges stem
                        // direction for that single note. Each tied note gets its own arc.
                        a = b = anStop.getNotes().get(j).getIndex();
                        
                        //get the index of note
                        
                        slurInTheUpDirection = twoLayerMode || !NoteStop.isStemUp(a, b, aClef);
                        float slurStartY = getSlurYForSingleNoteIndex(a, slurInTheUpDirection, aClef);
                        slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                        
                        
                        //draw slur
                        drawSlur(canvas, slurStartX, slurStartY, slurEndX, slurStartY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                        
                    }
                } else {
                    
                    
                    //range of starting point and ending point of a slur
                    NoteStop prevNoteStop;
                    int prevEarliestNoteIndex;
                    int prevLatestNoteIndex;
                    int earliestNoteIndex = anStop.getLowestNoteIndex();
                    int latestNoteIndex = anStop.getHighestNoteIndex();
                    
                    float slurStartY, slurEndY;
                    
                    if (i > 0) {
                        
                        prevNoteStop = noteStops.get(i-1);
                        // This continue also skips the grace-note slur of this stop, because that
                        // step comes later in the same pass.
                        if (prevNoteStop.isRestStop())
                            continue;
                        
                        BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupRenderInfoContainingNote(anStop);
                        
                        if (beamingGroupRenderInfo != null) {
                            
                            // A beamed stop bends away from the group's shared stem. This
                            // overrides two-layer mode, so a beamed layer-1 slur can still curve
                            // down.
                            slurInTheUpDirection = !beamingGroupRenderInfo.isStemUp();
                        } else {
                            
                            prevEarliestNoteIndex = prevNoteStop.getLowestNoteIndex();
                            prevLatestNoteIndex = prevNoteStop.getHighestNoteIndex();
                            // Without a beam, stem direction is judged over the combined range of
                            // both stops, so one slur clears the heads of both.
                            slurInTheUpDirection = twoLayerMode || !NoteStop.isStemUp(Math.min(earliestNoteIndex, prevEarliestNoteIndex),
                                    Math.max(latestNoteIndex, prevLatestNoteIndex), aClef);
                            
                        }
                        
                        slurStartY = getSlurYForNoteStop(anStop, slurInTheUpDirection, aClef);
                        slurEndY = getSlurYForNoteStop(prevNoteStop, slurInTheUpDirection, aClef);
                        
                    } else {
                        
                        // The first stop on the staff has no previous stop here, so both ends take
                        // this stop's height.
                        slurInTheUpDirection = twoLayerMode || !NoteStop.isStemUp(earliestNoteIndex, latestNoteIndex, aClef);
                        slurStartY = getSlurYForNoteStop(anStop, slurInTheUpDirection, aClef);
                        slurEndY = slurStartY;
                        
                    }
                    
                    // Both ends move 1.5 half-lines away from the heads, more than the 1 used for
                    // ties. slurStartY holds this stop's height (the right end) and slurEndY the
                    // previous stop's (the left end), which is why the draw call below passes them
                    // crossed.
                    slurStartY = (float)(slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1.5:1.5));
                    slurEndY = (float)(slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1.5:1.5));
                    
                    
                    //draw slur
                    drawSlur(canvas, slurStartX, slurEndY, slurEndX, slurStartY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                    
                }
                
            }
            
            //draw graced slur for normal note stop
            if (anStop.getGracedNotes() != null && anStop.getGracedNotes().size() > 0) {
                
                // Grace slurs end exactly at the main stop's position, without the 3-unit gap used
                // above.
                float slurEndX = noteStopRenderPositions.get(i);
                
                NoteStop graceStop = anStop.getGracedNotes().get(0);
                // The unboxed lookup means every first grace stop must have an entry in
                // graceNoteStopRenderPostionsMapping, or a NullPointerException is thrown. The
                // slur starts 2 units right of the grace note.
                float slurStartX = graceNoteStopRenderPostionsMapping.get(graceStop) + 2.0f;
                
                
                //get grace note's index
                SingleNote  theNote = graceStop.getNotes().get(0);
                
                //get the middle note's index
                int farEarliestIndex = anStop.getLowestNoteIndex();
                int farLatestIndex = anStop.getHighestNoteIndex();
                // Anchor on the chord note nearest the grace note. Lowest 10 and highest 15 give
                // midpoint 10 + 5/2 = 12 (integer division), so a grace index of 12 picks the
                // lowest note and 13 picks the highest.
                SingleNote  nearbyNote = (theNote.getIndex() <= (farLatestIndex - farEarliestIndex)/2 + farEarliestIndex) ? anStop.getNoteHavingIndex(farEarliestIndex) : anStop.getNoteHavingIndex(farLatestIndex);
                
                // Direction comes from the range spanning both anchor notes. Unlike the main
                // slurs, two-layer mode does not force it up here.
                slurInTheUpDirection = !NoteStop.isStemUp(Math.min(nearbyNote.getIndex(), theNote.getIndex()), Math.max(nearbyNote.getIndex(), theNote.getIndex()), aClef);
                
                float slurStartY = getSlurYForSingleNoteIndex(nearbyNote.getIndex(), slurInTheUpDirection, aClef);
                float slurEndY = getSlurYForNoteStop(graceStop, slurInTheUpDirection, aClef);
                
                slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                slurEndY = slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                
                //draw slur
                drawSlur(canvas, slurStartX, slurEndY, slurEndX, slurStartY, slurInTheUpDirection, color, defaultSlurHeight * 0.6f, slurStrokeWidth);
            }
            
        }
        
        //draw last open slur
        if (musicStaffRenderInfo.isLastNoteStopLayer1OpenSlurred()) {
            
            // The open-slur flag requires at least one layer-1 stop. The last stop, clef and
            // position are read without a size check.
            NoteStop anStop = noteStops.get(noteStops.size() - 1);
            Clef aClef = clefsForNoteStops.get(clefsForNoteStops.size() - 1);
            float slurStartY;
            float slurEndY;
            boolean slurInTheUpDirection;
            
            boolean twoLayerMode = isTwoLayerMode(anStop);
            
            
            float slurStartX = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1) + (anStop.getDotType() == DotType.DOT_NONE ? 6.0f : 11.0f);
            // An open slur runs to 2 units short of the staff's right edge, toward the stop on the
            // next staff.
            float slurEndX = renderWidth - 2.0f;
            
            // This may return null at the end of the song. That case falls through to the
            // single-arc branch.
            NoteStop noteStopAfterThat = song.getNoteStopAfterNoteStop(anStop);
            
            //if next stop is tied
            if (noteStopAfterThat != null && MusicTheoryHelper.isNoteStopTied(noteStopAfterThat, anStop)) {
                
                //draw slur for all (single) notes tied with next note stop
                for (int j=0; j<anStop.getNotes().size(); j++) {
                    byte a, b;
                    a = b = anStop.getNotes().get(j).getIndex();
                    
                    //get the index of note
                    slurInTheUpDirection = twoLayerMode || !NoteStop.isStemUp(a, b, aClef);
                    slurStartY = getSlurYForSingleNoteIndex(a, slurInTheUpDirection, aClef);
                    slurEndY = slurStartY;
                    
                    slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                    slurEndY = slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                    
                    
                    //draw slur
                    drawSlur(canvas, slurStartX, slurStartY, slurEndX, slurEndY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                    
                }
                
            } else {
                
                
                // One arc is drawn over the whole stop. Its direction comes from the stop's own
                // stem, not from a note range.
                slurInTheUpDirection = twoLayerMode || !anStop.isStemUp(aClef);
                slurStartY = getSlurYForNoteStop(anStop, slurInTheUpDirection, aClef);
                slurEndY = slurStartY;
                
                slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                slurEndY = slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                
                
                //draw slur
                drawSlur(canvas, slurStartX, slurStartY, slurEndX, slurEndY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                
                
            }
            
        }
        
        //call for layer 2
        
        int earliestNoteIndex;
        int latestNoteIndex;
        for (int i=0; i<noteStops2.size(); i++) {
            
            NoteStop anStop = noteStops2.get(i);
            Clef aClef = clefsForNoteStops2.get(i);
            // Every layer-2 slur, tie and grace slur bends downward, so direction is never taken
            // from stems here.
            boolean slurInTheUpDirection = false;
            
            
            //draw slur for normal note
            if (anStop.isSlurred()) {
                
                NoteStop stopBefore = song.getNoteStopBeforeNoteStop(anStop);
                
                float slurEndX = noteStopRenderPositions2.get(i) - 3.0f;
                
                float slurStartX;
                if (i > 0) {
                    slurStartX = noteStopRenderPositions2.get(i-1) + (stopBefore.getDotType() == DotType.DOT_NONE ? 6.0f : 11.0f);
                } else {
                    slurStartX = slurEndX - 13.0f;
                }
                
                
                //tied note stops need special handling
                if (MusicTheoryHelper.isNoteStopTied(anStop, stopBefore)) {
                    
                    for (int  j=0; j<anStop.getNotes().size(); j++) {
                        byte a, b;
                        a = b = anStop.getNotes().get(j).getIndex();
                        
                        //get the index of note
                        
                        slurInTheUpDirection = false;
                        float slurStartY = getSlurYForSingleNoteIndex(a, slurInTheUpDirection, aClef);
                        slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                        
                        
                        //draw slur
                        drawSlur(canvas, slurStartX, slurStartY, slurEndX, slurStartY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                        
                    }
                    
                } else {
                    
                    //range of starting point and ending point of a slur
                    NoteStop prevNoteStop;
                    int prevEarliestNoteIndex;
                    int prevLatestNoteIndex;
                    earliestNoteIndex = anStop.getLowestNoteIndex();
                    latestNoteIndex = anStop.getHighestNoteIndex();
                    
                    float slurStartY, slurEndY;
                    
                    if (i > 0) {
                        
                        prevNoteStop = noteStops2.get(i-1);
                        
                        if (prevNoteStop.isRestStop()) {
                            continue;
                        }
                        
                        BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupRenderInfoContainingNote(anStop);
                        
                        if (beamingGroupRenderInfo != null) {
                            
                            // A beam can still flip a layer-2 slur upward. This is the only
                            // layer-2 path where that happens.
                            slurInTheUpDirection = !beamingGroupRenderInfo.isStemUp();
                            
                        } else {
                            
                            prevEarliestNoteIndex = prevNoteStop.getLowestNoteIndex();
                            prevLatestNoteIndex = prevNoteStop.getHighestNoteIndex();
                            slurInTheUpDirection = false;
                        }
                        
                        slurStartY = getSlurYForNoteStop(anStop, slurInTheUpDirection, aClef);
                        
                        
                        slurEndY = getSlurYForNoteStop(prevNoteStop, slurInTheUpDirection, aClef);
                        
                    } else {
                        
                        slurInTheUpDirection = false;
                        slurStartY = getSlurYForNoteStop(anStop, slurInTheUpDirection, aClef);
                        slurEndY = slurStartY;
                        
                    }
                    
                    
                    slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1.5f:1.5f);
                    
                    slurEndY = slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1.5f:1.5f);
                    
                    //draw slur
                    drawSlur(canvas, slurStartX, slurEndY, slurEndX, slurStartY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                }
                
            }
            
            //draw graced slur for normal note
            if (anStop.getGracedNotes() != null && anStop.getGracedNotes().size() > 0) {
                
                float slurEndX = noteStopRenderPositions2.get(i);
                
                NoteStop graceStop = anStop.getGracedNotes().get(0);
                float slurStartX = graceNoteStopRenderPostionsMapping.get(graceStop) + 2.0f;
                
                
                //get the grace note's index
                SingleNote  theNote = graceStop.getNotes().get(0);
                
                //get the middle note's index
                int farEarliestIndex = anStop.getLowestNoteIndex();
                int farLatestIndex = anStop.getHighestNoteIndex();
                SingleNote  nearbyNote = (theNote.getIndex() <= (farLatestIndex - farEarliestIndex)/2 + farEarliestIndex) ? anStop.getNoteHavingIndex(farEarliestIndex) : anStop.getNoteHavingIndex(farLatestIndex);
                
                slurInTheUpDirection = false;
                
                float slurStartY = getSlurYForSingleNoteIndex(nearbyNote.getIndex(), slurInTheUpDirection, aClef);
                float slurEndY = getSlurYForNoteStop(graceStop, slurInTheUpDirection, aClef);
                
                slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                slurEndY = slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                
                //draw slur
                drawSlur(canvas, slurStartX, slurEndY, slurEndX, slurStartY, slurInTheUpDirection, color, defaultSlurHeight * 0.6f, slurStrokeWidth);
            }
            
        }
        
        //draw last open slur
        if (musicStaffRenderInfo.isLastNoteStopLayer2OpenSlurred()) {
            
            // The layer-2 open-slur flag likewise requires a non-empty noteStops2.
            NoteStop anStop = noteStops2.get(noteStops2.size() - 1);
            Clef aClef = clefsForNoteStops2.get(clefsForNoteStops2.size() - 1);
            
            float slurStartY;
            float slurEndY;
            boolean slurInTheUpDirection;
            
            float slurStartX = noteStopRenderPositions2.get(noteStopRenderPositions2.size() - 1) + (anStop.getDotType() == DotType.DOT_NONE ? 6.0f : 11.0f);
            float slurEndX = renderWidth - 2.0f;
            
            NoteStop noteStopAfterThat = song.getNoteStopAfterNoteStop(anStop);
            
            //if next stop is tied
            if (noteStopAfterThat != null && MusicTheoryHelper.isNoteStopTied(noteStopAfterThat, anStop)) {
                
                //draw slur for all (single) notes tied with next note stop
                for (int j=0; j<anStop.getNotes().size(); j++) {
                    byte a, b;
                    a = b = anStop.getNotes().get(j).getIndex();
                    
                    //get the index of note
                    slurInTheUpDirection = false;
                    slurStartY = getSlurYForSingleNoteIndex(a, slurInTheUpDirection, aClef);
                    slurEndY = slurStartY;
                    
                    slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                    slurEndY = slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                    
                    //draw slur
                    drawSlur(canvas, slurStartX, slurStartY, slurEndX, slurEndY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                    
                }
                
            } else {
                
                
                slurInTheUpDirection = false;
                slurStartY = getSlurYForNoteStop(anStop, slurInTheUpDirection, aClef);
                slurEndY = slurStartY;
                
                slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                slurEndY = slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                
                //draw slur
                drawSlur(canvas, slurStartX, slurStartY, slurEndX, slurEndY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                
            }
            
            
        }
        
        
    }
    
    /**
     * Only glissandos draw anything. Each one is a straight line from this stop's lowest head to
     * the next stop's lowest head.
     */
    private void drawOrnaments (Canvas canvas) {
        //call for layer 1
        
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        
        paint.setStrokeWidth(1);
        float startY, endY;
        // Coordinates are relative to the frame. frame.left and frame.top are added only when the
        // line is drawn.
        float startX, endX;
        for (int i=0; i<noteStops.size(); i++) {
            
            NoteStop anStop = noteStops.get(i);
            Clef aClef = clefsForNoteStops.get(i);
            
            if (anStop.getOrnament() == Ornament.PORTAMENTO) {
            
            } else if (anStop.getOrnament() == Ornament.GLISSANDO) {
                
                //ignore if it is after a rest stop
                if (i > 0 && noteStops.get(i-1).isRestStop()) {
                    // A glissando after a rest is not drawn.
                    continue;
                }
                
                // The start clears the head, which is wider on whole notes, and any dot. A dotted
                // whole note starts 12 units right of its position, and an undotted quarter starts
                // 7.
                startX = noteStopRenderPositions.get(i) + (anStop.getTiming() == Timing.WHOLE ? (anStop.getDotType() == DotType.DOT_NONE ? 10.0f : 12.0f) : (anStop.getDotType() == DotType.DOT_NONE ? 7.0f : 10.0f));
                
                
                // The clef of this stop is also used for the next stop's head height below.
                startY = fontFactory.getNoteHeadY(anStop.getLowestNoteIndex(), aClef, staffYTop, staffHalfLineHeight, true);
                
                NoteStop nextStop;
                if (i < noteStops.size() - 1) {
                    nextStop = noteStops.get(i+1);
                    // The line ends 4 units before the next stop's head.
                    endX = noteStopRenderPositions.get(i+1) - 4.0f;
                    endY = fontFactory.getNoteHeadY(nextStop.getLowestNoteIndex(), aClef, staffYTop, staffHalfLineHeight, true);
                } else {
                    endX = renderWidth - 2.0f;
                    // With no following stop on this staff, the line runs to the right edge and
                    // rises 4 units to suggest it continues.
                    endY = startY - 4.0f;
                }
                
                //draw line
                canvas.drawLine(startX + frame.left, startY + frame.top, endX + frame.left, endY + frame.top, paint);
                
                
            } else if (anStop.getOrnament() == Ornament.CONNECTED_TREMOLO) {
                
            }
            
            
        }
        
        //call for layer 2
        
        
        for (int i=0; i<noteStops2.size(); i++) {
            
            NoteStop anStop = noteStops2.get(i);
            Clef aClef = clefsForNoteStops2.get(i);
            
            if (anStop.getOrnament() == Ornament.PORTAMENTO) {
                
            } else if (anStop.getOrnament() == Ornament.GLISSANDO) {
                
                //ignore if it is after a rest stop
                if (i > 0 && noteStops2.get(i-1).isRestStop()) {
                    continue;
                }
                
                // Layer 2 uses the same offsets as layer 1.
                startX = noteStopRenderPositions2.get(i) + (anStop.getTiming() == Timing.WHOLE ? (anStop.getDotType() == DotType.DOT_NONE ? 10.0f : 12.0f) : (anStop.getDotType() == DotType.DOT_NONE ? 7.0f : 10.0f));
                
                
                startY = fontFactory.getNoteHeadY(anStop.getLowestNoteIndex(), aClef, staffYTop, staffHalfLineHeight, true);
                
                NoteStop nextStop;
                if (i < noteStops2.size() - 1) {
                    nextStop = noteStops2.get(i+1);
                    endX = noteStopRenderPositions2.get(i+1) - 4.0f;
                    endY = fontFactory.getNoteHeadY(nextStop.getLowestNoteIndex(), aClef, staffYTop, staffHalfLineHeight, true);
                } else {
                    endX = renderWidth - 2.0f;
                    endY = startY - 4.0f;
                }
                
                //draw line
                canvas.drawLine(startX + frame.left, startY + frame.top, endX + frame.left, endY + frame.top, paint);
                
                
            } else if (anStop.getOrnament() == Ornament.CONNECTED_TREMOLO) {
                
            }
            
            
        }
    }
    
    //methods that access to RenderInfo
    
    private BeamingGroupRenderInfo getBeamingGroupRenderInfoContainingNote (NoteStop aStop) {
        
        // Finds the beamed group holding this stop by object identity. Layer 1 is searched before
        // layer 2, and null means the stop is not beamed.
        for (BeamingGroupRenderInfo beamingGroupRenderInfo : beamingGroupRenderInfos) {
            for (NoteStopRenderInfo noteStopRenderInfo : beamingGroupRenderInfo.getNoteStopRenderInfos()) {
                if (noteStopRenderInfo.getNoteStop() == aStop) {
                    return beamingGroupRenderInfo;
                }
            }
        }
        for (BeamingGroupRenderInfo beamingGroupRenderInfo : beamingGroupRenderInfos2) {
            for (NoteStopRenderInfo noteStopRenderInfo : beamingGroupRenderInfo.getNoteStopRenderInfos()) {
                if (noteStopRenderInfo.getNoteStop() == aStop) {
                    return beamingGroupRenderInfo;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Matches by identity, searching layer 1 before layer 2. Returns null when no render info
     * exists for the group.
     */
    private BeamingGroupRenderInfo getRenderInfoForBeamingGroup (BeamingGroup aGroup) {
        for (BeamingGroupRenderInfo info : beamingGroupRenderInfos) {
            if (info.getBeamingGroup() == aGroup)
                return info;
        }
        for (BeamingGroupRenderInfo info : beamingGroupRenderInfos2) {
            if (info.getBeamingGroup() == aGroup)
                return info;
        }
        
        return null;
    }
    
    /**
     * Matches by identity, searching layer 1 before layer 2. Returns null when the tuplet group
     * has no render info.
     */
    private TupletGroupRenderInfo getRenderInfoForTupletGroup (TupletGroup aGroup) {
        for (TupletGroupRenderInfo info : tupletGroupRenderInfos) {
            if (info.getTupletGroup() == aGroup)
                return info;
        }
        for (TupletGroupRenderInfo info : tupletGroupRenderInfos2) {
            if (info.getTupletGroup() == aGroup)
                return info;
        }
        return null;
    }
    

}
