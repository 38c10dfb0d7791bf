/*
 * Touch listener whose target type depends on kind. Kind 0 shows a hint on a RecordingActivity,
 * kind 1 forwards to SongEditingActivity.onScoreTouch, and any other kind runs a tap-tempo pad on
 * a TapTempoDialog. Tap tempo keeps up to 32 tap times in seconds, takes up to 8 intervals from
 * the latest run of taps, and shows their median as beats per minute rounded to one decimal.
 */
package app.ui4;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sc.scorecreator.R;
import com.sc.scorecreator.RecordingActivity;
import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import app.score.TapTempoDialog;
import app.ui3.AdSignalUtils;

/**
 * Unified touch handler. Behavior selected by `kind`.
 */
public final class TouchHandler implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public TouchHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        switch (kind) {
            case 0: {
                RecordingActivity a = (RecordingActivity) target;
                // The hint appears once per press, not on move or release.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    AdSignalUtils.showAlertDialog(a, a.getString(R.string.tap_record_button), null);
                }
                // Returning true consumes the touch here; the other kinds return false and leave
                // it to further handling.
                return true;
            }
            case 1: {
                SongEditingActivity.onScoreTouch((SongEditingActivity) target, v, e);
                return false;
            }
            default: {
                TapTempoDialog d = (TapTempoDialog) target;
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    View tapView = d.tapPad;
                    TextView bpmText = d.bpmView;
                    ArrayList list = d.tapTimes;
                    // uptimeMillis is converted to seconds, so the 2.5 threshold below is in
                    // seconds.
                    list.add(Double.valueOf(SystemClock.uptimeMillis() / 1000.0));
                    if (list.size() > 32) {
                        list.remove(0);
                    }
                    // Start of the latest run of taps (a pause over 2.5 s begins a new run)
                    int segStart = 0;
                    int tap = 1;
                    while (tap < list.size()) {
                        double prevVal = ((Number) list.get(tap - 1)).doubleValue();
                        double currVal = ((Number) list.get(tap)).doubleValue();
                        if (currVal - prevVal > 2.5d) {
                            segStart = tap;
                        }
                        tap++;
                    }
                    // Intervals start after the run's first tap and number at most 8. Example: 12
                    // taps in one run give startAt 4 and 8 intervals, while 3 taps after a pause
                    // give only 2 intervals, which is too few for a result.
                    int startAt = Math.max(segStart + 1, list.size() - 8);
                    ArrayList<Double> intervals = new ArrayList<>();
                    int m2 = startAt;
                    while (m2 < list.size()) {
                        double tm2 = ((Number) list.get(m2)).doubleValue();
                        double tm2m1 = ((Number) list.get(m2 - 1)).doubleValue();
                        intervals.add(tm2 - tm2m1);
                        m2++;
                    }
                    double bpm = 0.0d;
                    // At least 3 intervals (4 taps) are required. Example: sorted intervals 0.5,
                    // 0.5, 0.6 give a median of 0.5, so 600 / 0.5 = 1200, rounded and divided by
                    // 10 gives 120.0.
                    if (intervals.size() >= 3) {
                        Collections.sort(intervals);
                        int s = intervals.size();
                        double median;
                        if (s % 2 == 1) {
                            median = intervals.get(s / 2);
                        } else {
                            double low = intervals.get(s / 2 - 1);
                            median = (intervals.get(s / 2) + low) / 2.0;
                        }
                        if (median > 0.0d) {
                            bpm = Math.round(600.0d / median) / 10.0d;
                        }
                    }
                    // The computed bpm, or 0 when there were too few taps, is stored in
                    // lastTapMillis and read back below.
                    d.lastTapMillis = bpm;
                    // Results outside 20 to 400, including 0, show a dash and disable OK. A value
                    // within 0.05 of a whole number is shown as an integer, and any other value
                    // with one decimal using Locale.US.
                    if (bpm >= 20.0d && bpm <= 400.0d) {
                        StringBuilder sb = new StringBuilder("\u2669 = ");
                        double tempo = d.lastTapMillis;
                        bpmText.setText(sb.append(Math.abs(tempo - Math.round(tempo)) < 0.05d
                                ? String.valueOf(Math.round(d.lastTapMillis))
                                : String.format(Locale.US, "%.1f", Double.valueOf(d.lastTapMillis))).toString());
                        d.setOkEnabled(true);
                    } else {
                        bpmText.setText("\u2013");
                        d.setOkEnabled(false);
                    }
                    // The pad dims to 0.6 alpha and fades back over 150 ms as feedback for each
                    // tap.
                    tapView.setAlpha(0.6f);
                    tapView.animate().alpha(1.0f).setDuration(150L).start();
                }
                return false;
            }
        }
    }
}
