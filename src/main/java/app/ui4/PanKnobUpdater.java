/*
 * Applies a pan value picked on the knob for a SongEditingActivity track. The activity first gets
 * the chance to take the change through applyControlChange, given the pan captured at construction
 * and the new index. If it does not, the change goes to panListener, mixerReady is set and
 * onChanged runs. The label is updated on both paths.
 */
package app.ui4;

import android.widget.TextView;

import app.score.IndexCallback;
import com.sc.scorecreator.SongEditingActivity;

import java.util.function.IntConsumer;

import layout.PanKnobView;

public final class PanKnobUpdater implements IndexCallback {
    public final SongEditingActivity activity;
    public final int pan;
    public final TextView panLabel;
    public final IntConsumer panListener;
    public final Runnable onChanged;
    public PanKnobUpdater(SongEditingActivity activity, int pan, TextView panLabel,
            IntConsumer panListener, Runnable onChanged) {
        this.activity = activity; this.pan = pan; this.panLabel = panLabel;
        this.panListener = panListener; this.onChanged = onChanged;
    }
    @Override public final void onIndexSelected(int index) {
        // The old pan is the value stored at construction and is not read again, so every callback
        // compares against the same starting value.
        if (activity.applyControlChange(pan, index, "pan")) {
            panLabel.setText(PanKnobView.panLabel(index));
        } else {
            panListener.accept(index);
            panLabel.setText(PanKnobView.panLabel(index));
            activity.mixerReady = true;
            onChanged.run();
        }
    }
}
