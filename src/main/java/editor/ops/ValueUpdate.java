/*
 * Undoable step that edits either one lyric of a chord (kind 0) or the bars of a score from a
 * staff (kind 1), and each constructor fixes the kind and captures what it needs. For a lyric, the
 * old text is read at construction, play and replay write the new text, and stop writes the old
 * text back, each pushing text to the layout's editor as described below. For bars, play and stop
 * hand the work to tasks that the score runs inside runPreservingRange, then refresh the layout if
 * one is attached.
 */
package editor.ops;

import app.action.AbstractStep;
import app.edit.BarEditTask;
import app.model.Chord;
import app.model.Measure;
import app.model.Score;
import app.model.Staff;
import app.score.TaskRunnable;
import app.ui3.ScoreLayout;

import java.io.Serializable;
import java.util.ArrayList;

// kind 0 sets one lyric of a chord; kind 1 updates the song's bars from a staff.
public final class ValueUpdate extends AbstractStep {
    
    public final int kind;
    
    public final Serializable target;
    public final int index;
    /**
     * Kind 0 keeps the lyric that was at index when the step was built, and the kind 1 constructor
     * leaves this null.
     */
    public Object oldValue;
    public Serializable newValue;
    /**
     * Kind 0 takes this from the caller, while kind 1 sets it when index is not the last bar of
     * newBars, so index 3 of 5 bars gives true and index 4 gives false.
     */
    public final boolean hasNext;

    public ValueUpdate(ScoreLayout layout, Chord target, String newValue, int index, boolean hasNext) {
        super(layout);
        this.kind = 0;
        this.target = target;
        this.index = index;
        // The current lyric is read now, so index must already be valid in the target's lyrics or
        // ArrayList.get throws.
        this.oldValue = (String) target.lyrics.get(index);
        this.newValue = newValue;
        this.hasNext = hasNext;
        return;
    }

    public ValueUpdate(ScoreLayout layout, Score target, Staff newBars, int index) {
        super(layout);
        this.kind = 1;
        this.target = target;
        this.newValue = newBars;
        this.index = index;
        this.hasNext = index < newBars.bars.size() - 1;
        return;
    }

    @Override
    public final void play() {
        int kind = this.kind;
        Serializable target = this.target;
        int stop = this.index;
        switch (kind) {
            case 0:
                Chord chord = (Chord) target;
                chord.lyrics.set(stop, (String) this.newValue);
                // Play pushes the text to the editor only when hasNext is set, whereas replay
                // always pushes it.
                if (this.hasNext) {
                    this.callback.setEditText(chord, stop, (String) this.newValue);
                }
                break;
            default:
                Score song = (Score) target;
                // When the score has savedLeft, index is shifted by rangeOffset, so an offset of 4
                // and index 2 give bar 6, and otherwise index is used as it is.
                stop = (song.savedLeft != null ? song.rangeOffset : 0) + stop;
                // Filled in by the task.
                Measure[] added = new Measure[1];
                boolean[] removed = new boolean[1];
                song.runPreservingRange(new BarEditTask(this, stop, added, removed));
                ScoreLayout callback = this.callback;
                if (callback != null) {
                    callback.selectedNotes.clear();
                    callback = this.callback;
                    callback.selectedMeasure = added[0];
                    callback.updateStaves();
                    // If the task reports a removal the layout is rebuilt from staff 0, and
                    // otherwise the added measure is selected.
                    if (removed[0]) {
                        this.callback.relayoutFrom(0);
                    } else {
                        this.callback.selectMeasure(added[0], false);
                    }
                }
        }
        return;
    }

    @Override
    public final void replay() {
        switch (this.kind) {
            case 0:
                Chord chord = (Chord) this.target;
                ArrayList lyrics = chord.lyrics;
                int num = this.index;
                lyrics.set(num, (String) this.newValue);
                this.callback.setEditText(chord, num, (String) this.newValue);
                break;
            default:
                play();
        }
        return;
    }

    @Override
    public final void stop() {
        switch (this.kind) {
            case 0:
                Chord chord = (Chord) this.target;
                ArrayList lyrics = chord.lyrics;
                Object oldText = this.oldValue;
                int position = this.index;
                lyrics.set(position, (String) oldText);
                this.callback.setEditText(chord, position, (String) oldText);
                break;
            default:
                Score song = (Score) this.target;
                // Undo runs a separate task built from this step, then rebuilds the layout from
                // staff 0 if a layout is attached.
                TaskRunnable runnable = new TaskRunnable(this, 8);
                song.runPreservingRange(runnable);
                ScoreLayout callback = this.callback;
                if (callback != null) {
                    callback.relayoutFrom(0);
                }
        }
        return;
    }
}
