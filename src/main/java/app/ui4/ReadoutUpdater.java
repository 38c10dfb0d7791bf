package app.ui4;

import com.sc.scorecreator.SongEditingActivity;

/**
 * Switches the song editor's playback readout to its compact or full form and shows or hides it,
 * as the toolbar's free width allows (posted by LayoutChangeListener).
 */
public final class ReadoutUpdater implements Runnable {
    public final SongEditingActivity activity;
    public final boolean compact;
    public final int visibility;

    public ReadoutUpdater(SongEditingActivity activity, boolean compact, int visibility) {
        this.activity = activity;
        this.compact = compact;
        this.visibility = visibility;
    }

    @Override
    public void run() {
        activity.playbackPosition.setCompact(compact);
        activity.playbackPosition.setVisibility(visibility);
    }
}
