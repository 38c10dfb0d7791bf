/*
 * Forwards changes the user makes on a seek bar as a volume value for one index.
 * applyControlChange gets the change first; when it returns true nothing else happens. Otherwise
 * the value goes to valueListener, mixerReady is set and afterChange runs. Changes not made by the
 * user are ignored.
 */
package app.ui4;

import android.widget.SeekBar;

import com.sc.scorecreator.SongEditingActivity;

import java.util.function.IntConsumer;

/**
 * Seek bar listener that passes user changes of a "volume" control to the editor.
 */
public final class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final SongEditingActivity activity;
    public final int index;
    public final IntConsumer valueListener;
    public final Runnable afterChange;

    public VolumeSeekBarListener(SongEditingActivity activity, int index, IntConsumer valueListener, Runnable afterChange) {
        this.activity = activity;
        this.index = index;
        this.valueListener = valueListener;
        this.afterChange = afterChange;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        SongEditingActivity activity = this.activity;
        if (fromUser) {
            final float[] beatLengths = SongEditingActivity.beatLengths;
            // A true result means the activity consumed the change, so valueListener and
            // afterChange are skipped.
            if (activity.applyControlChange(index, progress, "volume")) {
                return;
            }
        }
        if (fromUser) {
            valueListener.accept(progress);
            activity.mixerReady = true;
            afterChange.run();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the parent from intercepting the drag, so a scrolling container does not take over
        // the touch.
        seekBar.getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
