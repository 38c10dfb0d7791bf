/*
 * Changes one property of a note stop (its timing, dot, tuplet, slur, or the accidental of its
 * first note) and reverses it. The constructor chosen sets propertyToChange and records the
 * original values undo needs for that property. For the three duration properties, execute checks
 * the result against the measure's time signature and restores the old value if the stop would not
 * fit. Both directions end with a layout refresh of the stop.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Accidental;
import com.sc.scorecreator.model.music.DotType;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.Timing;
import com.sc.scorecreator.model.music.TupletType;
import com.sc.scorecreator.render.helper.SongRenderer;

public class ChangeNoteStopPropertiesCommand extends Command {

    static int TIMING = 0;
    static int DOT_TYPE = 1;
    static int TUPLET_TYPE = 2;
    static int ACCIDENTAL = 3;
    static int SLUR = 4;

    private NoteStop noteStop;
    private int propertyToChange;

    private Timing originalTiming;
    private DotType originalDotType;
    private TupletType originalTupletType;
    private Accidental originalAccidental;
    private boolean originalSlur;

    private Timing modifiedTiming;
    private DotType modifiedDotType;
    private TupletType modifiedTupletType;
    private Accidental modifiedAccidental;
    private boolean modifiedSlur;

    /**
     * Captures every original value, including the first note's accidental, so the stop must have
     * at least one note; undo for TIMING uses only originalTiming.
     */
    public ChangeNoteStopPropertiesCommand(SongRenderer renderer, NoteStop noteStop, Timing modifiedTiming) {
        super(renderer);

        propertyToChange = TIMING;
        this.noteStop = noteStop;
        originalTiming = noteStop.getTiming();
        originalDotType = this.noteStop.getDotType();
        originalTupletType = this.noteStop.getTupletType();
        originalAccidental = this.noteStop.getNotes().get(0).getAccidental();
        originalSlur = this.noteStop.isSlurred();
        this.modifiedTiming = modifiedTiming;
    }

    /**
     * Both the dot and the tuplet originals are saved, because execute clears the tuplet when it
     * sets a dot.
     */
    public ChangeNoteStopPropertiesCommand(SongRenderer renderer, NoteStop noteStop, DotType modifiedDotType) {
        super(renderer);

        propertyToChange = DOT_TYPE;
        this.noteStop = noteStop;
        originalDotType = this.noteStop.getDotType();
        originalTupletType = this.noteStop.getTupletType();
        this.modifiedDotType = modifiedDotType;
    }

    public ChangeNoteStopPropertiesCommand(SongRenderer renderer, NoteStop noteStop, TupletType modifiedTupletType) {
        super(renderer);

        propertyToChange = TUPLET_TYPE;
        this.noteStop = noteStop;
        originalDotType = this.noteStop.getDotType();
        originalTupletType = this.noteStop.getTupletType();
        this.modifiedTupletType = modifiedTupletType;
    }

    /**
     * Works on the first note only and requires the stop to have at least one note.
     */
    public ChangeNoteStopPropertiesCommand(SongRenderer renderer, NoteStop noteStop, Accidental modifiedAccidental) {
        super(renderer);

        propertyToChange = ACCIDENTAL;
        this.noteStop = noteStop;
        originalAccidental = noteStop.getNotes().get(0).getAccidental();
        this.modifiedAccidental = modifiedAccidental;
    }

    /**
     * Slur form: the new value is fixed here as the opposite of the current slur, so redo sets
     * that same value rather than toggling again.
     */
    public ChangeNoteStopPropertiesCommand(SongRenderer renderer, NoteStop noteStop) {
        super(renderer);

        propertyToChange = SLUR;
        this.noteStop = noteStop;
        originalSlur = noteStop.isSlurred();
        modifiedSlur = !originalSlur;
    }

    @Override
    public void execute() {
        if(propertyToChange == TIMING) {
            noteStop.setTiming(modifiedTiming);
            // If the check fails, the timing goes back to the original and the call ends as a
            // refresh with no net change; undo then sets originalTiming, which is the same value.
            if(!checkNoteStopFitInMeasure())
                noteStop.setTiming(originalTiming);

        } else if(propertyToChange == DOT_TYPE) {
            // A dot and a tuplet are not kept together: setting a dot resets the tuplet to none,
            // and the TUPLET_TYPE branch does the reverse.
            noteStop.setDotType(modifiedDotType);
            noteStop.setTupletType(TupletType.TUPLET_NONE);
            if(!checkNoteStopFitInMeasure()) {
                noteStop.setDotType(originalDotType);
                noteStop.setTupletType(originalTupletType);
            }
        } else if(propertyToChange == TUPLET_TYPE) {
            noteStop.setTupletType(modifiedTupletType);
            noteStop.setDotType(DotType.DOT_NONE);
            if(!checkNoteStopFitInMeasure()) {
                noteStop.setDotType(originalDotType);
                noteStop.setTupletType(originalTupletType);
            }
        } else if(propertyToChange == ACCIDENTAL) {
            noteStop.getNotes().get(0).setAccidental(modifiedAccidental);
        } else if(propertyToChange == SLUR) {
            // A slur is applied only when a note stop precedes this one and that stop is not a
            // rest. Otherwise the slur is left as it is, and undo restores originalSlur, which
            // equals it.
            NoteStop beforeNoteStop = renderer.getSong().getNoteStopBeforeNoteStop(noteStop);
            if(beforeNoteStop != null && !beforeNoteStop.isRestStop()) {
                noteStop.setSlurred(modifiedSlur);
            }
        }

        renderer.refreshLayoutWhenEditingNoteStop(noteStop);
    }

    @Override
    public void undo() {
        if(propertyToChange == TIMING) {
            noteStop.setTiming(originalTiming);
        } else if(propertyToChange == DOT_TYPE) {
            noteStop.setDotType(originalDotType);
            noteStop.setTupletType(originalTupletType);
        } else if(propertyToChange == TUPLET_TYPE) {
            noteStop.setTupletType(originalTupletType);
            noteStop.setDotType(originalDotType);
        } else if(propertyToChange == ACCIDENTAL) {
            noteStop.getNotes().get(0).setAccidental(originalAccidental);
        } else if(propertyToChange == SLUR) {
            noteStop.setSlurred(originalSlur);
        }

        renderer.refreshLayoutWhenEditingNoteStop(noteStop);
    }

    @Override
    public void redo() {
        execute();
    }

    /**
     * Called after the new value is already on the stop, so noteStop.getNumOf1920ths() reflects
     * the edited length. Other stops are summed only from the stop's own layer: layer 1 reads
     * getNoteStops, and any other layer reads getNoteStops2.
     */
    private boolean checkNoteStopFitInMeasure() {
        Measure measure = renderer.getSong().getMeasureContainingNoteStop(noteStop);
        short numOf1920ths = measure.getTimeSignature().getNumOf1920ths();

        byte layer = noteStop.getLayer();

        int totalNumOf1920thsExceptThis = 0;
        boolean fit = false;
        if(layer == 1) {
            for (NoteStop noteStop : measure.getNoteStops()) {
                // 获取一个measure的总拍数（除了当前正在编辑的noteStop）
                if(noteStop == this.noteStop)
                    continue;

                totalNumOf1920thsExceptThis += noteStop.getNumOf1920ths();
            }
        } else {
            for (NoteStop noteStop : measure.getNoteStops2()) {
                if(noteStop == this.noteStop)
                    continue;

                // 获取一个measure的总拍数（除了当前正在编辑的noteStop）
                totalNumOf1920thsExceptThis += noteStop.getNumOf1920ths();
            }
        }

        // 如果没有超过这个小节的拍数，可以修改；如果超过了，则不修改了
        if(totalNumOf1920thsExceptThis + noteStop.getNumOf1920ths() <= numOf1920ths) {
            // An exact fill counts as fitting. Example: with a capacity of 1920 and other stops
            // summing to 1440, an edited stop of 480 fits and one of 960 does not.
            fit = true;
        }

        return fit;
    }
}
