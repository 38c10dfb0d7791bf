/*
 * Handles the mixer switch for one accompaniment track. Switching it on in the free version is
 * refused: the switch is reset and an alert explains the limit. Otherwise the track's shuffle flag
 * follows the switch. The song editor then marks the mixer ready and redraws its section headers,
 * the volume rows for this index and the chord panel, in that order.
 */
package app.ui4;

import android.widget.CompoundButton;
import android.widget.Switch;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.licensing.Licensing;
import app.model.SongSettings;
import app.ui3.AdSignalUtils;

public final class AccompanimentSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int index;
    public final SongEditingActivity activity;
    public final SongSettings track;
    public final Switch switchView;

    public AccompanimentSwitchListener(SongEditingActivity activity, Switch switchView, SongSettings track, int i) {
        this.activity = activity;
        this.switchView = switchView;
        this.track = track;
        this.index = i;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        float[] beatLengths = SongEditingActivity.beatLengths;
        SongEditingActivity songEditingActivity = activity;
        songEditingActivity.getClass();
        // Only switching on is gated by the license. Switching off is applied in the free version
        // too.
        if (checked && !Licensing.isFullVersion()) {
            switchView.setChecked(false);
            AdSignalUtils.showAlertDialog(songEditingActivity, songEditingActivity.getString(R.string.accompaniment_mixer_list_full_version), null);
            return;
        }
        track.shuffle = checked;
        songEditingActivity.mixerReady = true;
        songEditingActivity.refreshSectionHeaders();
        songEditingActivity.rebuildAccompanimentVolumes(index);
        songEditingActivity.resizeChordPanel();
    }
}
