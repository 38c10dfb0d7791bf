/*
 * Click handler for the recording screen's option buttons, with kind choosing the action. Kinds 0
 * and 1 set 2 or 3 octaves, kinds 2 and 3 set unit 0 or 1, and kind 4 sets input mode 0. Any other
 * kind sets input mode 1 and may then warn that no MIDI device is present.
 */
package app.ui4;

import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.RecordingActivity;

import app.midi.MidiDeviceManager;
import app.ui3.AdSignalUtils;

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
                activity.setOctaveCount(2);
                break;
            case 1:
                activity.setOctaveCount(3);
                break;
            case 2:
                activity.setUnit(0);
                break;
            case 3:
                activity.setUnit(1);
                break;
            case 4:
                activity.setInputMode(0);
                break;
            default:
                // warn is read before setInputMode(1). The missing-device alert therefore appears
                // only when inputSource was not already 1 and no MIDI output is listed.
                boolean warn = (activity.inputSource != 1);
                activity.setInputMode(1);
                // Because && short-circuits, the MidiDeviceManager singleton is queried for output
                // names only when warn is true.
                if (warn && MidiDeviceManager.getInstance().listOutputNames().isEmpty()) {
                    AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.record_midi_no_device), null);
                }
                break;
        }
    }
}
