package app.edit;

import app.history.TrackSnapshot;
import app.model.Measure;
import app.model.Score;
import app.model.Staff;

import editor.ops.ValueUpdate;

/**
 * Runs inside Score.runPreservingRange for a kind 1 ValueUpdate: saves the tracks in the step's
 * oldValue (undo restores them), then adds an empty measure after bar index in every track that
 * has that bar, with the settings of that bar. added[0] receives the new measure of the step's
 * staff; removed[0] stays false, since no bar is taken away.
 */
public final class BarEditTask implements Runnable {
    public final ValueUpdate step;
    public final int index;
    public final Measure[] added;
    public final boolean[] removed;

    public BarEditTask(ValueUpdate step, int index, Measure[] added, boolean[] removed) {
        this.step = step;
        this.index = index;
        this.added = added;
        this.removed = removed;
    }

    @Override
    public final void run() {
        Score song = (Score) step.target;
        Staff staff = (Staff) step.newValue;
        step.oldValue = TrackSnapshot.capture(song);
        for (Staff track : song.tracks) {
            if (track.bars.size() > index) {
                Measure newMeasure = new Measure(track.bars.get(index));
                newMeasure.notes.clear();
                newMeasure.auxNotes.clear();
                newMeasure.ornaments = null;
                newMeasure.repeatStart = false;
                newMeasure.repeatEnd = false;
                track.bars.add(index + 1, newMeasure);
                if (track == staff) {
                    added[0] = newMeasure;
                }
            }
        }
        removed[0] = false;
    }
}
