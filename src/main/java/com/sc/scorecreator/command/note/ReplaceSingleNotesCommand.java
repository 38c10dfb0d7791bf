/*
 * Replaces the notes, timing, slur, ornament, grace type and, in some cases, the lyrics of one
 * note stop with those of a model stop, and can undo the change. The constructor snapshots the
 * stop's current state. If the stop carries a slur marker and the model is a rest, it also finds
 * the partner marker so that both can be dropped. Execute applies the new timing only when the
 * measure layer has room for it. Undo restores the snapshot and the partners and, if timing values
 * differ, recalculates later measures in the track.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.DotType;
import com.sc.scorecreator.model.music.GraceNoteType;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Ornament;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.SlurType;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.Timing;
import com.sc.scorecreator.model.music.TupletType;
import com.sc.scorecreator.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

public class ReplaceSingleNotesCommand extends Command {

    private NoteStop noteStop;
    private List<SingleNote> originalNotes;
    private Timing originalTiming;
    DotType originalDotType;
    TupletType originalTupletType;
    private boolean originalSlurred;
    private SlurType originalSlurType;
    private Ornament originalOrnament;
    private GraceNoteType originalGraceNoteType;
    /**
     * Copied into a new list, so later edits to the stop's own list do not change it. Stays null
     * when the stop had no lyrics, and undo then sets the stop's lyrics back to null.
     */
    private List<String> originalLyrics;

    private SlurType modifiedSlurType;
    private NoteStop modifiedNoteStop;
    /**
     * Slur start before this stop that pairs with its slur end; found only when the replacement is
     * a rest.
     */
    NoteStop noteStopSlurStartBefore;
    /**
     * Slur end after this stop that pairs with its slur start; found only when the replacement is
     * a rest.
     */
    NoteStop noteStopSlurEndAfter;

    public ReplaceSingleNotesCommand(SongRenderer renderer, NoteStop noteStop, NoteStop modifiedNoteStop) {
        super(renderer);
        this.noteStop = noteStop;

        this.originalNotes = new ArrayList<>();
        // A copy of the list itself, so clearing the stop's notes in execute leaves the snapshot
        // whole. The note objects inside are shared.
        this.originalNotes.addAll(this.noteStop.getNotes());

        this.originalTiming = this.noteStop.getTiming();
        this.originalDotType = this.noteStop.getDotType();
        this.originalTupletType = this.noteStop.getTupletType();
        this.originalSlurred = this.noteStop.isSlurred();
        this.originalSlurType = this.noteStop.getSlurType();
        this.originalOrnament = this.noteStop.getOrnament();
        this.originalGraceNoteType = this.noteStop.getGraceNoteType();

        if(this.noteStop.getLyrics() != null) {
            originalLyrics = new ArrayList<>();
            originalLyrics.addAll(this.noteStop.getLyrics());
        }

        this.modifiedNoteStop = modifiedNoteStop;
        // Without a slur marker, or with a non-rest replacement, the stop keeps its own slur type
        // instead of the model's.
        this.modifiedSlurType = originalSlurType;

        // a rest cannot carry a slur: drop it together with its partner
        if(this.noteStop.getSlurType() != SlurType.SLUR_NONE) {
            if(this.modifiedNoteStop.isRestStop()) {
                this.modifiedSlurType = SlurType.SLUR_NONE;

                NoteTrack noteTrack = this.renderer.getSong().getTrackContainingNoteStop(this.noteStop);
                if(this.noteStop.getSlurType() == SlurType.SLUR_START) {

                    // This walk starts at index 0 of the stops after this one and stops at the
                    // first start or end it meets. Only an end counts as the partner.
                    List<NoteStop> allNextNoteStops = noteTrack.getAllNoteStopsAfterNoteStop(this.noteStop);
                    for(int i = 0; i< allNextNoteStops.size(); i ++) {
                        NoteStop nextNoteStop = allNextNoteStops.get(i);
                        if(nextNoteStop.getSlurType() == SlurType.SLUR_START) {
                            // a later slur starts before any end
                            break;
                        }
                        if (nextNoteStop.getSlurType() == SlurType.SLUR_END) {
                            noteStopSlurEndAfter = nextNoteStop;

                            break;
                        }
                    }
                }
                if(this.noteStop.getSlurType() == SlurType.SLUR_END) {

                    // This walk goes backwards from the nearest earlier stop. An end met first
                    // means this stop's end has no open start to remove.
                    List<NoteStop> allPrevNoteStops = noteTrack.getAllNoteStopsBeforeNoteStop(this.noteStop);
                    for(int i = allPrevNoteStops.size() - 1; i>= 0; i --) {
                        NoteStop prevNoteStop = allPrevNoteStops.get(i);
                        if(prevNoteStop.getSlurType() == SlurType.SLUR_END) {
                            // an earlier slur is already closed
                            break;
                        }
                        if (prevNoteStop.getSlurType() == SlurType.SLUR_START) {
                            noteStopSlurStartBefore = prevNoteStop;
                            break;
                        }
                    }

                }
            }
        }


    }

    /**
     * Null sets the lyrics to null. Otherwise the stop's existing list is cleared and refilled, or
     * a new list is created if it had none.
     */
    private void setNoteStopLyrics(List<String> lyrics) {
        if(lyrics==null) {
            this.noteStop.setLyrics(null);
        }
        else {
            if(this.noteStop.getLyrics() == null) {
                this.noteStop.setLyrics(new ArrayList<>());
            }
            else {
                this.noteStop.getLyrics().clear();
            }
            this.noteStop.getLyrics().addAll(lyrics);
        }
    }

    @Override
    public void execute() {

        // Turning a note into a rest empties its lyrics. Turning a rest into a note takes the
        // model's lyrics. Otherwise the lyrics stay as they are.
        if(!noteStop.isRestStop() && modifiedNoteStop.isRestStop()) {
            if(noteStop.getLyrics() != null) {
                noteStop.getLyrics().clear();
            }
        }
        else {
            if(noteStop.isRestStop() && !modifiedNoteStop.isRestStop()) {
                 setNoteStopLyrics(modifiedNoteStop.getLyrics());
            }
        }
        noteStop.getNotes().clear();
        noteStop.getNotes().addAll(modifiedNoteStop.getNotes());
        Measure measure = renderer.getSong().getMeasureContainingNoteStop(noteStop);

        // Adds up the durations of the other stops in this stop's layer (layer 1 uses
        // getNoteStops, any other layer uses getNoteStops2). The measure's time signature gives
        // the total.
        int currDuration = 0;
        short totalDuration = measure.getTimeSignature().getNumOf1920ths();
        byte layer = noteStop.getLayer();
        if(layer == 1) {
            for(NoteStop noteStopTemp : measure.getNoteStops()) {
                if(noteStopTemp != noteStop) {
                    currDuration += noteStopTemp.getNumOf1920ths();
                }
            }
        }
        else {
            for(NoteStop noteStopTemp : measure.getNoteStops2()) {
                if(noteStopTemp != noteStop) {
                    currDuration += noteStopTemp.getNumOf1920ths();
                }
            }
        }

        // For example, with a total of 1920, other stops summing to 1440 and a model of 480, the
        // sum is 1920 and the new timing fits. A model of 960 would exceed the total, and the old
        // timing, dot and tuplet are kept.
        boolean enoughSpace = (currDuration + modifiedNoteStop.getNumOf1920ths()) <= totalDuration;

        if(enoughSpace) {
            noteStop.setTiming(modifiedNoteStop.getTiming());
            noteStop.setDotType(modifiedNoteStop.getDotType());
            noteStop.setTupletType(modifiedNoteStop.getTupletType());
        }
        else {
            // Even when the space is short, a rest still takes a WHOLE timing from the model. The
            // dot and tuplet types stay unchanged.
            if(noteStop.isRestStop() && modifiedNoteStop.getTiming() == Timing.WHOLE) {
                noteStop.setTiming(modifiedNoteStop.getTiming());
            }
        }

        noteStop.setSlurred(modifiedNoteStop.isSlurred());
        noteStop.setSlurType(modifiedSlurType);
        noteStop.setOrnament(modifiedNoteStop.getOrnament());
        noteStop.setGraceNoteType(modifiedNoteStop.getGraceNoteType());

        // The partners found in the constructor are cleared here, because this stop's own marker
        // has become SLUR_NONE.
        if(noteStopSlurStartBefore != null) {
            noteStopSlurStartBefore.setSlurType(SlurType.SLUR_NONE);
        }
        if(noteStopSlurEndAfter != null) {
            noteStopSlurEndAfter.setSlurType(SlurType.SLUR_NONE);
        }

        renderer.refreshLayoutWhenEditingNoteStop(noteStop);

    }

    @Override
    public void undo() {
        noteStop.getNotes().clear();
        noteStop.getNotes().addAll(originalNotes);
        noteStop.setTiming(originalTiming);
        noteStop.setDotType(originalDotType);
        noteStop.setTupletType(originalTupletType);
        noteStop.setSlurred(originalSlurred);
        // Lyrics are restored through the helper, so a stop that had none goes back to null rather
        // than to an empty list.
        setNoteStopLyrics(originalLyrics);
        noteStop.setSlurType(originalSlurType);
        noteStop.setOrnament(originalOrnament);
        noteStop.setGraceNoteType(originalGraceNoteType);

        if(noteStopSlurStartBefore != null) {
            noteStopSlurStartBefore.setSlurType(SlurType.SLUR_START);
        }
        if(noteStopSlurEndAfter != null) {
            noteStopSlurEndAfter.setSlurType(SlurType.SLUR_END);
        }

        // This compares the snapshot with the model's values, not with what execute applied, so a
        // recalculation also runs when execute kept the old timing for lack of space.
        if(originalTiming != modifiedNoteStop.getTiming() ||
                originalDotType != modifiedNoteStop.getDotType() ||
                originalTupletType != modifiedNoteStop.getTupletType()) {
            Song song = renderer.getSong();
            NoteTrack noteTrack = song.getTrackContainingNoteStop(noteStop);

            int measureIndex = song.getMeasureIndexContainingNoteStop(noteStop);
            // Starts one measure earlier when there is one: measure 3 starts recalculation at 2,
            // and measure 0 stays at 0.
            int measureIndexToStart = measureIndex > 0 ? measureIndex - 1 : measureIndex;
            song.recalculateMeasuresOfTrackFromMeasureIndex(noteTrack, measureIndexToStart, noteStop.getLayer());
        }
        renderer.refreshLayoutWhenEditingNoteStop(noteStop);


    }

    @Override
    public void redo() {
        // Runs execute again. The partner stops found by the constructor are reused, not searched
        // for again.
        execute();
    }
}
