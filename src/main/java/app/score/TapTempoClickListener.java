/*
 * Handles the two buttons of the tap tempo dialog: action 0 starts or stops clip playback, and any
 * other action stops it and removes the dialog view from its parent. Starting reads the output
 * file and hands the dialog and the read info to a background thread.
 */
package app.score;

import android.view.View;

import app.model.CafFileInfo;
import app.util.compat.BackgroundTaskRunnable;

public final class TapTempoClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final TapTempoDialog owner;

    public TapTempoClickListener(TapTempoDialog owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View view) {
        TapTempoDialog tapTempoDialog = this.owner;
        int i = this.action;
        switch (i) {
            case 0:
                // Stopping clears running, drops the thread reference and updates the label; the
                // thread is not interrupted here.
                if (tapTempoDialog.running) {
                    tapTempoDialog.running = false;
                    tapTempoDialog.tapThread = null;
                    tapTempoDialog.updatePlayLabel();
                    return;
                } else {
                    CafFileInfo read = CafFileInfo.read(tapTempoDialog.outputFile);
                    // If read returns null the click does nothing and the dialog stays stopped.
                    if (read != null) {
                        // running is set and the label updated before the thread starts, and the
                        // thread is stored on the dialog so a later stop can drop it.
                        tapTempoDialog.running = true;
                        tapTempoDialog.updatePlayLabel();
                        Thread thread = new Thread(new BackgroundTaskRunnable(16, tapTempoDialog, read), "TapTempo clip");
                        tapTempoDialog.tapThread = thread;
                        thread.start();
                        return;
                    }
                    return;
                }
            default:
                tapTempoDialog.running = false;
                tapTempoDialog.tapThread = null;
                tapTempoDialog.updatePlayLabel();
                tapTempoDialog.parentGroup.removeView(tapTempoDialog.dialogView);
                return;
        }
    }
}
