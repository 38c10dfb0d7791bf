package app.ui4;

import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.RecordingActivity;

import app.midi.MidiDeviceManager;
import app.ui3.AdSignalUtils;

/**
 * Kinds 0–1 set input type 2 or 3, kinds 2–3 set channel 0 or 1, kind 4 sets record mode 0, and
 * any other kind sets record mode 1.
 */
public final class RecordingClickListener implements View.OnClickListener {
    public final int kind;
    public final RecordingActivity activity;

    public RecordingClickListener(RecordingActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                float[] levels = RecordingActivity.levels;
                activity.setInputType(2);
                break;
            case 1:
                float[] levels2 = RecordingActivity.levels;
                activity.setInputType(3);
                break;
            case 2:
                float[] levels3 = RecordingActivity.levels;
                activity.setChannel(0);
                break;
            case 3:
                float[] levels4 = RecordingActivity.levels;
                activity.setChannel(1);
                break;
            case 4:
                float[] levels5 = RecordingActivity.levels;
                activity.setRecordMode(0);
                break;
            default:
                // warn is read before setRecordMode(1). The missing-device alert therefore appears
                // only when inputMode was not already 1 and no MIDI output is listed.
                boolean warn = (activity.inputMode != 1);
                activity.setRecordMode(1);
                if (warn && MidiDeviceManager.getInstance().listOutputNames().isEmpty()) {
                    AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.record_midi_no_device), null);
                }
                break;
        }
    }
}
