/*
 * Runs the grouped steps through the superclass first, then refreshes after each direction. With a
 * layout callback the layout is rebuilt, and when refreshOnApply is set the song's player is
 * dropped and the activity's measure offsets are recomputed, in the same order for play and stop.
 */
package app.edit.undo;

import app.action.StepGroup;
import app.model.Score;
import app.ui3.ScoreLayout;

import com.sc.scorecreator.SongEditingActivity;

/**
 * Step group that rebuilds the layout after applying or undoing and, if
 * requested, resets the song's player and the activity's measure offsets.
 */
public final class ActivityEdit extends StepGroup {
    public final Score song;
    public final SongEditingActivity activity;
    public final boolean refreshOnApply;

    public ActivityEdit(ScoreLayout callback, Score song, SongEditingActivity activity,
            boolean refreshOnApply) {
        super(callback);

        this.song = song;
        this.activity = activity;
        this.refreshOnApply = refreshOnApply;
    }

    @Override
    public final void play() {
        super.play();

        // Read once into a local, so the null check and the call use the same reference.
        ScoreLayout callback = this.callback;
        if (callback != null) {
            callback.rebuildLayout();
        }

        if (refreshOnApply) {
            // Cleared only after the group's steps have changed the song, so no player built for
            // the earlier state is kept.
            song.player = null;
            activity.rebuildMeasureOffsets();
        }
    }

    @Override
    public final void stop() {
        super.stop();

        ScoreLayout callback = this.callback;
        if (callback != null) {
            callback.rebuildLayout();
        }

        if (refreshOnApply) {
            song.player = null;
            activity.rebuildMeasureOffsets();
        }
    }
}
