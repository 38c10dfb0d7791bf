/*
 * Holds two undoable toggles chosen by kind, and editor is reused by both. Kind 0 flips showTempo
 * and refreshes the tempo display, so editor must then be a SongEditingActivity. Other kinds
 * switch the score between concert and written pitch. play builds one playback step per staff with
 * a non-zero tuning offset, flips the pitch flag through refreshCounts, and runs the steps. stop
 * flips the flag back and undoes the same steps, which are kept in editor as a list.
 */
package app.edit.undo;

import app.action.AbstractStep;

import app.model.InstrumentTables;
import app.model.KeySignature;
import music.Localization;
import app.model.Score;
import app.model.Staff;

import app.ui3.ScoreLayout;

import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class RepeatToggleAction extends BaseEdit {

    public final int kind;
    /**
     * For kind 0 this is the activity. For other kinds, play puts its list of AbstractStep here.
     */
    public Object editor;

    public RepeatToggleAction(ScoreLayout layout, Score song, int kind) {
        super(layout, song);
        this.kind = kind;
    }

    @Override
    public final void play() {
        switch (this.kind) {
            case 0:
                // XOR with true flips the flag. play, replay and stop all flip it, so each call
                // toggles the tempo display.
                this.song.showTempo ^= true;
                ((SongEditingActivity) this.editor).updateTempoDisplay();
                return;
            default:
                // A new list on each play means steps from an earlier run are not reused.
                this.editor = new ArrayList();
                Score song = this.song;
                Iterator trackIter = song.tracks.iterator();

                // Transpose every transposing staff between concert and written pitch
                while (trackIter.hasNext()) {
                    Staff staff = (Staff) trackIter.next();
                    int offset = InstrumentTables.getTuningOffsetB(staff.instrument);
                    if (offset != 0) {
                        AbstractStep step;
                        // This flag is read before refreshCounts flips it, so it describes the
                        // state being left. In concert pitch the staff shifts by -offset with a
                        // spelling chosen for that shift. Otherwise it shifts by +offset with the
                        // score's accidentals.
                        if (song.useConcertPitch) {
                            KeySignature spelling = Localization.chooseKeySpelling(-offset, song.accidentals);
                            step = staff.buildPlayback(0, staff.bars.size() - 1, staff.keySignature, spelling, -offset, false);
                        } else {
                            step = staff.buildPlayback(0, staff.bars.size() - 1, staff.keySignature, song.accidentals, offset, false);
                        }

                        ((ArrayList) this.editor).add(step);
                        // extras is overwritten for each staff, so it ends up holding the last
                        // built step's extras.
                        this.extras = step.extras;
                    }
                }

                // The flag and staff indices change before the steps play.
                this.refreshCounts();
                Iterator stepIter = ((ArrayList) this.editor).iterator();

                while (stepIter.hasNext()) {
                    AbstractStep step = (AbstractStep) stepIter.next();
                    step.play();
                }

        }
    }

    @Override
    public void replay() {
        switch (this.kind) {
            case 0:
                this.song.showTempo ^= true;
                ((SongEditingActivity) this.editor).updateTempoDisplay();
                return;
            default:
                // For transposition kinds, redo goes through the base replay instead of rebuilding
                // the steps.
                super.replay();
        }
    }

    @Override
    public final void stop() {
        switch (this.kind) {
            case 0:
                this.song.showTempo ^= true;
                ((SongEditingActivity) this.editor).updateTempoDisplay();
                return;
            default:
                // This needs the step list from play in editor. The flag is flipped back before
                // the steps are undone, matching the order used in play.
                this.refreshCounts();
                Iterator stepIter = ((ArrayList) this.editor).iterator();

                while (stepIter.hasNext()) {
                    AbstractStep step = (AbstractStep) stepIter.next();
                    step.stop();
                }

        }
    }

    /**
     * Flips useConcertPitch and sets each staff's index to match. The index is 0 in concert pitch
     * and the staff's tuning offset otherwise. For example, a staff with offset 2 gets 2 in
     * written pitch and 0 in concert pitch.
     */
    public void refreshCounts() {
        Score song = this.song;
        song.useConcertPitch ^= true;
        Iterator trackIter = song.tracks.iterator();

        while (trackIter.hasNext()) {
            Staff staff = (Staff) trackIter.next();
            staff.index = song.useConcertPitch ? 0 : InstrumentTables.getTuningOffsetB(staff.instrument);
        }

    }
}
