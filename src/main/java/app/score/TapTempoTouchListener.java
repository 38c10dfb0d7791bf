/*
 * Turns taps on a view into a BPM value written to an EditText, keeping the tap times in a list
 * shared with the caller.
 */
package app.score;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Locale;

import app.util.ListUtils;

public final class TapTempoTouchListener implements View.OnTouchListener {
    public final ArrayList<Long> tapTimes;
    public final EditText bpmField;

    public TapTempoTouchListener(ArrayList<Long> taps, EditText bpmEdit) {
        tapTimes = taps;
        bpmField = bpmEdit;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            long now = SystemClock.uptimeMillis();
            // A pause of more than two seconds starts a new tap sequence.
            if (!tapTimes.isEmpty() && now - (Long) ListUtils.fromEnd(tapTimes, 1) > 2000) {
                tapTimes.clear();
            }
            tapTimes.add(now);
            // Only the last five taps are kept, so the estimate follows tempo changes.
            if (tapTimes.size() > 5) tapTimes.remove(0);
            if (tapTimes.size() >= 3) {
                // Taps at 0, 500 and 1000 ms give an average of 1000 / 1000.0 / 2 = 0.5 s, which
                // rounds to 120 BPM.
                double avgInterval = ((Long) ListUtils.fromEnd(tapTimes, 1) - tapTimes.get(0)) / 1000.0 / (tapTimes.size() - 1);
                if (avgInterval > 0) {
                    int bpm = (int) Math.round(60.0 / avgInterval);
                    // The result is clamped to the range 20 to 300 BPM.
                    bpm = Math.max(20, Math.min(300, bpm));
                    bpmField.setText(String.format(Locale.US, "%d", bpm));
                }
            }
        }
        // Returning false leaves the touch unconsumed, so the view's normal handling still runs.
        return false;
    }
}
