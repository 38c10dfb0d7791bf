package app.edit.undo;

import app.action.AbstractStep;
import app.model.Song;
import app.ui3.ScoreLayout;

public abstract class BaseEdit extends AbstractStep {
    public final Song song;

    public BaseEdit(ScoreLayout callback, Song song) {
        super(callback);
        this.song = song;
    }

    /**
     * Replaying applies the edit again from the same stored state.
     */
    @Override
    public void replay() {
        play();
    }
}
