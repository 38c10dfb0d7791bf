/*
 * Undoable edit that flips the score's showTrackNames flag; play and stop each invert it, so each
 * call cancels the one before.
 */
package app.edit.undo;

import app.model.Score;

import app.ui3.ScoreLayout;

public final class FlagToggleUndo
extends BaseEdit {
    public FlagToggleUndo(ScoreLayout scoreLayout, Score score) {
        super(scoreLayout, score);
    }

    @Override
    public final void play() {
        Score score = this.song;
        score.showTrackNames = !score.showTrackNames;
    }

    @Override
    public final void stop() {
        Score score = this.song;
        score.showTrackNames = !score.showTrackNames;
    }
}
