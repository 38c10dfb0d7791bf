/*
 * Long-press handler that shifts the global audio latency correction by step and updates the
 * dialog's label. It then posts a DelayedReset for the same view 100 ms later.
 */
package app.score;

import android.view.View;

import app.tasks.DelayedReset;
import app.misc.MiscUtils;

public final class RepeatLongClickListener implements View.OnLongClickListener {

    public final AudioInputDialog owner;
    public final int step;

    public RepeatLongClickListener(AudioInputDialog owner, int step) {
        this.owner = owner;
        this.step = step;
    }

    @Override
    public final boolean onLongClick(View v) {
        // Once the finger has lifted, the long press changes nothing.
        if (v.isPressed()) {
            int current = MiscUtils.getAudioLatencyCorrection();
            // For example, step -1 turns a correction of 20 into 19.
            MiscUtils.setAudioLatencyCorrection(current + step);
            owner.refreshLatencyLabel();
            // Keep repeating while the button stays pressed
            v.postDelayed(new DelayedReset(owner, v, step, 8), 100);
        }
        // Returning true consumes the long click, so no ordinary click fires on release.
        return true;
    }
}
