/*
 * Updates a RecordingActivity's status display for one tick. Kind 0 shows the count-in number and
 * lights a beat dot counted back from the end; any other kind shows the recording label and lights
 * the dot at count directly. Both flash the status, emphasized only at dot 0.
 */
package app.ui4;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.sc.scorecreator.R;
import com.sc.scorecreator.RecordingActivity;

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
                a.statusMain.setText(String.valueOf(count));
                a.statusDetail.setText(a.getString(R.string.record_audio_count_in_status));
                // The highlighted dot is the number of beat dots minus count. Example: with 4
                // dots and count 3, dot 1 lights. The flash is emphasized only at dot 0.
                int level = a.beatDots.getChildCount() - count;
                a.highlightBeat(level);
                a.flashStatus(level == 0);
                break;
            default:
                int level2 = count;
                String recLabel = "\u25cf " + a.getString(R.string.record_audio_recording);
                SpannableString styled = new SpannableString(recLabel);
                // The span covers only index 0, the dot character, so only the dot takes
                // RECORD_COLOR and the label text keeps its normal color.
                styled.setSpan(new ForegroundColorSpan(RecordingActivity.RECORD_COLOR), 0, 1, 33);
                a.statusMain.setText(styled);
                a.statusDetail.setText("");
                a.highlightBeat(level2);
                a.flashStatus(level2 == 0);
        }
    }
}
