/*
 * Posts a RecordingLayoutTask on the view's queue when a layout pass changes the view's width or
 * height, deferring that work until after the current pass. Mode 0 acts only while the activity's
 * help panel is visible and posts task mode 1, while other modes post task mode 3.
 */
package app.ui4;

import android.view.View;

import com.sc.scorecreator.RecordingActivity;

public final class LayoutChangeListener2 implements View.OnLayoutChangeListener {
    public final int mode;
    public final RecordingActivity activity;
    public LayoutChangeListener2(RecordingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    private final void onLayoutChange0(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        RecordingActivity activity = this.activity;
        // Only size is compared, not position: left 0→10 with right 100→110 keeps width 100, so
        // nothing is posted.
        if (activity.helpPanel.getVisibility() == View.VISIBLE && ((right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop))) { view.post(new RecordingLayoutTask(activity, 1)); }
    }

    private final void onLayoutChange1(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        RecordingActivity activity = this.activity;
        // There is no visibility check here, unlike mode 0, so any width or height change posts
        // the task.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            view.post(new RecordingLayoutTask(activity, 3));
        }
    }

    @Override public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (mode) {
            case 0: onLayoutChange0(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom); break;
            default: onLayoutChange1(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }
}
