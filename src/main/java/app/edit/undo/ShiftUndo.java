/*
 * Undoable edit that moves a measure range selection. The first play records the song's range
 * start, end and length, or zeros when savedLeft is null; initialized keeps later plays from
 * overwriting that record, so redo leaves it intact. play and stop each call commitSavedState
 * before selecting a range, then rebuild the layout when there is one.
 */
package app.edit.undo;

import app.model.Score;

import app.ui3.ScoreLayout;

public final class ShiftUndo
extends BaseEdit {
    public int position;
    public int count;
    public boolean initialized;
    public int savedFirst;
    public int savedSecond;
    public int savedThird;

    public ShiftUndo(ScoreLayout scoreLayout, Score score) {
        super(scoreLayout, score);
    }

    @Override
    public final void play() {
        if (!this.initialized) {
            this.savedFirst = this.song.savedLeft != null ? this.song.rangeStart : 0;
            this.savedSecond = this.song.savedLeft != null ? this.song.rangeEnd : 0;
            this.savedThird = this.song.savedLeft != null ? this.song.rangeLength : 0;
            this.initialized = true;
        }
        this.song.commitSavedState();
        // A count of 0 or less commits without selecting a new range.
        if (this.count > 0) {
            this.song.selectMeasureRange(this.count, this.position);
        }
        if (this.layout != null) {
            this.layout.rebuildLayout();
        }
    }

    @Override
    public final void stop() {
        this.song.commitSavedState();
        // A saved start of 0 or less, as recorded when savedLeft was null, skips reselecting.
        if (this.savedFirst > 0) {
            this.song.selectMeasureRange(this.savedFirst, this.savedSecond);
            int n = this.savedThird;
            if (this.song.savedLeft != null) {
                this.song.rangeLength = n;
            }
        }
        if (this.layout != null) {
            this.layout.rebuildLayout();
        }
    }
}
