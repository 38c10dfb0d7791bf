/*
 * Undoable edit that adds bars to every staff of the score: for staff i it appends the bars in
 * oldLists[i] at the end and inserts those in newLists[i] at offset. play captures a TrackSnapshot
 * before changing anything, and stop only restores that snapshot, so stop needs an earlier play.
 */
package app.edit.undo;

import app.model.Measure;
import music.Localization;
import app.model.Score;
import app.model.Staff;

import app.history.TrackSnapshot;

import app.ui3.ScoreLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ListRestoreUndo
extends BaseEdit {
    public int offset;
    public ArrayList oldLists;
    public ArrayList newLists;
    public TrackSnapshot snapshot;

    public ListRestoreUndo(ScoreLayout scoreLayout, Score score) {
        super(scoreLayout, score);
    }

    @Override
    public final void play() {
        ArrayList newLists = this.newLists;
        Score score = this.song;
        // Taken before any change; each play replaces it, so stop always returns to the state just
        // before the latest play.
        this.snapshot = TrackSnapshot.capture(score);
        for (int i = 0; i < score.tracks.size(); ++i) {
            Staff staff = score.tracks.get(i);
            List<Measure> list = (List<Measure>)this.oldLists.get(i);
            if (list.size() > 0) {
                staff.bars.addAll(list);
            }
            for (Measure bar : (List<Measure>)newLists.get(i)) {
                // Inserted bars lose their ending number and marker before they go in.
                bar.endingNumber = 0;
                bar.marker = null;
            }
            staff.bars.addAll(this.offset, (Collection)newLists.get(i));
        }
        score.syncSwingMarks();
        Localization.expandBarsIfNeeded(score);
    }

    @Override
    public final void stop() {
        this.snapshot.restore(this.song);
    }
}
