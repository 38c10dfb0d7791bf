/*
 * Shows the outcome of a tempo detection as a dialog on a TrackListView. A detected tempo of zero
 * or less gives a failure message with a tap option. Otherwise the detected tempo, its half and
 * its double are offered as rows, sorted against the song's current tempo. Every row listener
 * shares a one-element array that receives the dialog once it is shown.
 */
package app.score;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui3.FrequencyComparator;
import app.ui4.DialogActionListener;
import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.Collections;

public final class TempoResultRunnable implements Runnable {
    public final TrackListView view;
    public final double detectedTempo;
    public final int currentTempo;

    public TempoResultRunnable(TrackListView trackListView, double detectedTempo, int currentTempo) {
        this.view = trackListView;
        this.detectedTempo = detectedTempo;
        this.currentTempo = currentTempo;
    }

    @Override
    public final void run() {
        TrackListView trackListView = this.view;
        // A view that is no longer attached to a window gets no dialog at all.
        if (trackListView.isAttachedToWindow()) {
            float density = trackListView.density;
            Context context = trackListView.getContext();
            // Created before the rows so that each row listener can share it; it is filled at the
            // end, only after show() returns.
            final AlertDialog[] dialogHolder = new AlertDialog[1];
            AlertDialog.Builder title = new AlertDialog.Builder(context)
                .setTitle(R.string.audio_clip_tempo_detected_title);
            double detectedTempo = this.detectedTempo;
            // Zero or negative means detection failed; the tap button passes to
            // DialogActionListener code 4.
            if (detectedTempo <= 0.0d) {
                title.setMessage(R.string.audio_clip_tempo_detect_failed)
                    .setPositiveButton(R.string.audio_clip_tempo_tap,
                        new DialogActionListener(trackListView, 4))
                    .setNegativeButton(R.string.question_cancel, null).show();
                return;
            }
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            int horizontalPadding = Math.round(24.0f * density);
            content.setPadding(horizontalPadding, Math.round(4.0f * density), horizontalPadding, 0);
            TextView summary = new TextView(context);
            summary.setText(context.getString(R.string.audio_clip_tempo_detected_message, TrackListView.formatTempo(detectedTempo)));
            summary.setTextSize(2, 15.0f);
            summary.setTextColor(context.getColor(R.color.sc_text));
            content.addView(summary);
            double currentTempo = this.currentTempo;
            ArrayList<Double> candidates = new ArrayList<>();
            // Each candidate is rounded to one decimal and kept only if it lies from 30 to 300.
            // For example, 150.04 gives 150.0, 75.0 and 300.1, and 300.1 is dropped.
            double[] baseCandidates = {detectedTempo, detectedTempo * 0.5d, detectedTempo * 2.0d};
            for (int i = 0; i < 3; i++) {
                double value = Math.round(baseCandidates[i] * 10.0d) / 10.0d;
                if (value >= 30.0d && value <= 300.0d) {
                    candidates.add(value);
                }
            }
            // A current tempo of 0 or less falls back to 100 as the sort reference.
            double reference = currentTempo > 0.0d ? currentTempo : 100.0d;
            Collections.sort(candidates, new FrequencyComparator(reference));
            for (int i = 0; i < candidates.size(); i++) {
                double value = candidates.get(i).doubleValue();
                TextView row = new TextView(context);
                row.setText(context.getString(R.string.audio_clip_tempo_use, TrackListView.formatTempo(value)));
                // Text size unit 2 is sp, and gravity 16 centres the text vertically within the
                // 48dp minimum height.
                row.setTextSize(2, 16.0f);
                row.setTextColor(context.getColor(R.color.sc_brand_ink));
                row.setMinHeight(Math.round(48.0f * density));
                row.setGravity(16);
                row.setBackgroundResource(android.R.drawable.list_selector_background);
                row.setOnClickListener(new ConfirmDialogListener(trackListView, dialogHolder, value));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                // Only the first row gets a 12dp top margin, which separates the choices from the
                // summary.
                params.topMargin = i == 0 ? Math.round(12.0f * density) : 0;
                content.addView(row, params);
            }
            dialogHolder[0] = title.setView(content).setNegativeButton(R.string.question_cancel, null).show();
        }
    }
}
