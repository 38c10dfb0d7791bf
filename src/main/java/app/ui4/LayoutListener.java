/*
 * Global-layout callback: kind 0 casts the target to SongEditingActivity and adjusts pads or the
 * recording rectangle after each layout pass, and any other kind casts it to DelayedAction and
 * runs it. The cast happens on every call, so the target must match the kind given at
 * construction.
 */
package app.ui4;

import android.view.KeyEvent;
import android.view.ViewTreeObserver;

import com.sc.scorecreator.SongEditingActivity;

import app.dialog.DelayedAction;

/**
 * Generic ViewTreeObserver.OnGlobalLayoutListener.
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public LayoutListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onGlobalLayout() {
        switch (kind) {
            case 0: {
                SongEditingActivity a = (SongEditingActivity) target;
                float[] levels = SongEditingActivity.beatLengths;
                // Acts only while the help panel is visible: with the control panel or canvas
                // layer showing, the pads are hidden, otherwise the recording rectangle is
                // recomputed.
                if (a.isHelpPanelVisible()) {
                    if (a.controlPanelLayout.getVisibility() == android.view.View.VISIBLE
                            || a.canvasLayer.getVisibility() == android.view.View.VISIBLE) {
                        a.setPadsVisible(false);
                    } else {
                        a.updateRecordingRect();
                    }
                }
                break;
            }
            default: {
                ((DelayedAction) target).execute();
                break;
            }
        }
    }
}
