/*
 * Clears one bar. If no staff then has notes at that index and the score has no swing measures, it
 * also removes that bar index from every staff; stop refills the bar and reinserts any removed
 * bars. Before play, the caller sets song, track, index and bar, and sets ornaments and controls
 * to the bar's former contents, which stop adds back.
 */
package app.edit;

import app.action.AbstractStep;
import app.model.Measure;
import app.model.Score;
import app.model.Staff;

import app.ui3.ScoreLayout;

import java.util.ArrayList;

public final class MeasureEditCommand extends AbstractStep {

    public Score song;
    public Staff track;

    public ArrayList removedBars;
    public int index;
    public ArrayList ornaments;
    public ArrayList controls;
    public Measure bar;

    public MeasureEditCommand(ScoreLayout callback) {
        super(callback);
    }

    @Override
    public void play() {
        int index = this.index;
        Measure bar = this.bar;
        bar.playable = false;
        bar.notes.clear();
        bar.auxNotes.clear();

        Score song = this.song;
        // The bar is removed only when swingMeasureIndices is empty and no staff still has notes
        // at index; bar, cleared above, cannot block this if it sits at index.
        boolean isEmpty = song.swingMeasureIndices().isEmpty();
        for (Staff t : song.tracks) {
            if (t.bars.size() <= index) {
                continue;
            }
            Measure measure = t.bars.get(index);
            if (measure.notes.size() > 0 || measure.auxNotes.size() > 0) {
                isEmpty = false;
                break;
            }
        }

        // The preceding bar is read before any removal so it is still at index − 1; for index 0,
        // null is selected.
        Measure lead = index > 0 ? track.bars.get(index - 1) : null;
        if (isEmpty) {
            // Keeps one slot per staff, in song.tracks order, with null where a staff was too
            // short, so stop can reinsert each bar by position.
            removedBars = new ArrayList();

            for (Staff track : song.tracks) {
                if (track.bars.size() > index) {
                    Measure measure = track.bars.get(index);
                    removedBars.add(measure);
                    track.bars.remove(measure);
                } else
                    removedBars.add(null);
            }
        }

        callback.selectMeasure(lead, true);
    }

    @Override
    public void replay() {
        play();
    }

    @Override
    public void stop() {
        Score song = this.song;
        int index = this.index;
        Staff track = this.track;
        Measure bar = this.bar;

        bar.playable = true;
        bar.notes.addAll(ornaments);
        bar.auxNotes.addAll(controls);

        if (removedBars != null) {
            // The edited staff gets bar back directly and its slot in removedBars is skipped. The
            // staff order in song.tracks must match the order at play time.
            track.bars.add(index, bar);

            for (int i = 0; i < song.tracks.size(); i++) {
                Staff trackItem = song.tracks.get(i);
                if (trackItem == track)
                    continue;

                Measure measure = (Measure) removedBars.get(i);
                if (measure != null) {
                    trackItem.bars.add(index, measure);
                }
            }
        }

        callback.selectMeasure(bar, false);
    }
}
