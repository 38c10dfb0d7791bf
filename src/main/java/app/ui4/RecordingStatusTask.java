package app.ui4;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.sc.scorecreator.R;
import com.sc.scorecreator.RecordingActivity;

/**
 * Status update run for a recording screen. Kind 0 shows the count-in and any other value shows
 * the recording state.
 */
public final class RecordingStatusTask implements Runnable {

    public final int kind;
    public final RecordingActivity activity;
    public final int count;

    public RecordingStatusTask(RecordingActivity a, int count, int kind) {
        this.kind = kind;
        this.activity = a;
        this.count = count;
    }

    @Override
    public final void run() {
        RecordingActivity a = activity;
        int count = this.count;
        switch (kind) {
            case 0:
                a.countText.setText(String.valueOf(count));
                a.hintText.setText(a.getString(R.string.record_audio_count_in_status));
                // The meter level is the number of meter children minus count. Example: with 4
                // children and count 3, the level is 1. Controls are enabled only at level 0.
                int level = a.meterContainer.getChildCount() - count;
                a.updateMeter(level);
                a.setControlsEnabled(level == 0);
                break;
            default:
                int level2 = count;
                String recLabel = "\u25cf " + a.getString(R.string.record_audio_recording);
                SpannableString styled = new SpannableString(recLabel);
                // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE. Only the first character, the dot, is
                // coloured.
                styled.setSpan(new ForegroundColorSpan(RecordingActivity.recordingColor), 0, 1, 33);
                a.countText.setText(styled);
                a.hintText.setText("");
                a.updateMeter(level2);
                a.setControlsEnabled(level2 == 0);
        }
    }
}
