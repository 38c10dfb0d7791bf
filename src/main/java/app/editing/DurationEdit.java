/*
 * Undoable step that swaps a staff's instrument and refreshes its label, marking, transposition
 * and tuning index from InstrumentTables. play puts previousDuration on the staff and keeps the
 * instrument it replaces in newDuration. stop puts that instrument back and restores the saved
 * transposition. When the score is not in concert pitch and the two tuning offsets differ, play
 * first builds a MeasureRelayoutEdit over every bar and runs it before the swap. stop reverses
 * that relayout after the instrument is restored.
 */
package app.editing;

import app.action.AbstractStep;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.KeySignature;
import app.model.Score;
import app.model.Staff;
import music.Localization;

public final class DurationEdit extends AbstractStep {
    public Staff staff;
    public Score score;
    public Instrument previousDuration;
    public Instrument newDuration;
    public int originalX;
    public MeasureRelayoutEdit relayout;

    @Override
    public final void play() {
        Instrument i = this.previousDuration;
        this.newDuration = this.staff.instrument;
        this.originalX = this.staff.transposition;
        if (!this.score.useConcertPitch) {
            // deltaShift is the current instrument's offset minus the target's: offsets 2 and 0
            // give 2, and equal offsets skip the respelling.
            int deltaShift = InstrumentTables.getTuningOffsetB((Instrument)this.newDuration)
                    - InstrumentTables.getTuningOffsetB(i);
            // Respell the existing measures when the tuning offset changes.
            if (deltaShift != 0) {
                KeySignature newAccidentals = Localization.chooseKeySpelling(deltaShift, this.staff.keySignature);
                KeySignature previousAccidentals = this.staff.keySignature;
                this.relayout = this.staff.buildPlayback(0, this.staff.bars.size() - 1, previousAccidentals, newAccidentals, deltaShift, false);
                this.extras = this.relayout.extras;
            }
        }
        if (this.relayout != null) {
            this.relayout.play();
        }
        this.setDuration(i);
    }

    @Override
    public final void replay() {
        this.play();
    }

    @Override
    public final void stop() {
        // setDuration may reset the transposition to 0, so the saved value is written back after
        // it.
        this.setDuration(this.newDuration);
        this.staff.transposition = this.originalX;
        if (this.relayout != null) {
            this.relayout.stop();
        }
    }

    public final void setDuration(Instrument i) {
        this.staff.instrument = i;
        this.staff.label = InstrumentTables.getShortName((Instrument)this.staff.instrument);
        this.staff.marking = InstrumentTables.getAbbreviation((Instrument)this.staff.instrument);
        if (!InstrumentTables.isProgramVariant((int)this.staff.transposition, (Instrument)this.staff.instrument)) {
            this.staff.transposition = 0;
        }
        if (this.score.useConcertPitch) {
            this.staff.index = 0;
        } else {
            this.staff.index = InstrumentTables.getTuningOffsetB((Instrument)this.staff.instrument);
        }
    }
}
