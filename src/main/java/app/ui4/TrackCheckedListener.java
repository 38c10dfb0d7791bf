package app.ui4;

import android.widget.CompoundButton;

import app.model.SongSettings;
import com.sc.scorecreator.SongEditingActivity;

/**
 * A {@link CompoundButton} check listener that sets the {@code enabled} flag
 * of its settings object and refreshes the editor state for its index.
 */
public final class TrackCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final SongEditingActivity activity;
    public final SongSettings trackSettings;
    public final int index;

    public TrackCheckedListener(SongEditingActivity activity, SongSettings trackSettings, int index) {
        this.activity = activity;
        this.trackSettings = trackSettings;
        this.index = index;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SongEditingActivity activity = this.activity;
        int index = this.index;
        // The flag is written before any refresh call, so every refresh below runs after the
        // settings change.
        trackSettings.enabled = isChecked;
        activity.mixerReady = true;
        activity.refreshSectionHeaders();
        activity.rebuildAccompanimentVolumes(index);
        activity.resizeChordPanel();
    }
}
