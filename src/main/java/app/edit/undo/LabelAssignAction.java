/*
 * Assigns text labels to bars across all staves as an undoable edit, using whole-score snapshots.
 * The first play records the score in snapshot and grows the bars up to the highest labelled
 * index. It then clears every label, writes the new ones and records the result in
 * updatedSnapshot. Later plays just restore updatedSnapshot. stop restores snapshot, so play must
 * run before stop.
 */
package app.edit.undo;

import app.model.Measure;
import music.Localization;
import app.model.Score;
import app.model.Staff;

import app.history.TrackSnapshot;

import app.ui3.ScoreLayout;

import app.util.ListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LabelAssignAction extends BaseEdit {

    /**
     * Label texts, matched by position with the bar numbers in indices.
     */
    public ArrayList labels;
    public ArrayList indices;
    public TrackSnapshot snapshot;
    public TrackSnapshot updatedSnapshot;

    public LabelAssignAction(ScoreLayout layout, Score song) {
        super(layout, song);
    }

    public final void play() {
        TrackSnapshot shot = this.snapshot;
        Score song = this.song;
        // A null snapshot marks the first run, where the edit is computed. On redo the stored
        // after-state is restored, so the label work is done only once.
        if (shot == null) {
            this.snapshot = TrackSnapshot.capture(song);
            ArrayList labels = this.labels;
            ArrayList indices = this.indices;
            Iterator trackIter;
            if (!indices.isEmpty()) {
                // The value read from the end of indices is treated as the highest bar index, so
                // indices is expected in ascending order.
                int maxIndex = (Integer) ListUtils.getFromEnd(indices, 1);
                if (maxIndex >= song.measureCount()) {
                    Localization.padBarsToMatchTrack(song);
                }

                trackIter = song.tracks.iterator();

                // Make sure every staff has a bar at the last labelled index
                while(trackIter.hasNext()) {
                    Staff staff = (Staff)trackIter.next();

                    while(staff.bars.size() <= maxIndex) {
                        List bars = staff.bars;
                        // Each appended bar is built from the staff's current last index until the
                        // staff reaches maxIndex + 1 bars. For example, a staff of 3 bars with
                        // maxIndex 4 gets two new bars.
                        bars.add(Localization.buildBarAt(bars.size() - 1, staff, song));
                    }
                }
            }

            trackIter = song.tracks.iterator();

            while(trackIter.hasNext()) {
                Staff staff = (Staff)trackIter.next();
                Iterator barIter = staff.bars.iterator();

                while(barIter.hasNext()) {
                    Measure bar = (Measure)barIter.next();
                    // Every bar is cleared first, so any label missing from this edit's lists is
                    // removed, not kept.
                    bar.endingNumber = 0;
                    bar.marker = null;
                }
            }

            for(int labelIdx = 0; labelIdx < indices.size(); ++labelIdx) {
                int barIndex = (Integer)indices.get(labelIdx);
                // A null label becomes empty text and every other label is trimmed.
                String text = labels.get(labelIdx) == null ? "" : ((String)labels.get(labelIdx)).trim();
                Iterator staffIter = song.tracks.iterator();

                while(staffIter.hasNext()) {
                    Staff staff = (Staff)staffIter.next();
                    // Staves too short for the index are skipped instead of failing.
                    if (barIndex < staff.bars.size()) {
                        Measure measure = staff.bars.get(barIndex);
                        // endingNumber is the label's 1-based position in the list. For example,
                        // the third entry gets 3.
                        measure.endingNumber = labelIdx + 1;
                        measure.marker = text;
                    }
                }
            }

            song.syncSwingMarks();
            // The after-state is taken only after syncSwingMarks, so redo restores the synced
            // marks as well.
            this.updatedSnapshot = TrackSnapshot.capture(song);
        } else {
            this.updatedSnapshot.restore(song);
        }

        ScoreLayout layout = this.layout;
        // The layout may be null, and then only the model is updated.
        if (layout != null) {
            layout.rebuildLayout();
        }

    }

    /**
     * This relies on play having set snapshot. Restoring it undoes both the grown bars and the
     * label changes.
     */
    public final void stop() {
        this.snapshot.restore(this.song);
        ScoreLayout layout = this.layout;
        if (layout != null) {
            layout.rebuildLayout();
        }

    }
}
