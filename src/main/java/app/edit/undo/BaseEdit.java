/*
 * Base for single undoable steps that keep the layout callback and the song they change; replay
 * simply runs play again.
 */
package app.edit.undo;

import app.action.AbstractStep;
import app.model.Score;
import app.ui3.ScoreLayout;

public abstract class BaseEdit extends AbstractStep {
    protected final ScoreLayout layout;
    public final Score song;

    public BaseEdit(ScoreLayout callback, Score song) {
        super(callback);
        this.layout = callback;
        this.song = song;
    }

    @Override
    public void replay() {
        play();
    }
}
