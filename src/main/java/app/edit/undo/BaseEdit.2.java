package app.edit.undo;

import app.model.Score;

import app.ui3.ScoreLayout;

/**
 * An undoable edit on a score: play applies the change and stop reverts it.
 */
public abstract class BaseEdit {
    protected final ScoreLayout layout;
    protected final Score song;

    public BaseEdit(ScoreLayout layout, Score song) {
        this.layout = layout;
        this.song = song;
    }

    public abstract void play();

    public abstract void stop();
}
