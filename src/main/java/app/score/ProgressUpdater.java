/*
 * A Runnable that moves the recording dialog's level bar to a fraction of its maximum. It acts
 * only if the dialog's current session is still the one captured here, so updates left over from
 * an earlier session are dropped. For example, progress 0.25 on a bar with max 100 sets 25.
 */
package app.score;

import android.widget.ProgressBar;
import app.notes.TranscriptionSession;

public final class ProgressUpdater implements Runnable {
    public final AudioRecordingDialog owner;
    public final TranscriptionSession track;
    public final float progress;

    public ProgressUpdater(AudioRecordingDialog audioRecordingDialog, TranscriptionSession audioSearchService, float f) {
        this.owner = audioRecordingDialog;
        this.track = audioSearchService;
        this.progress = f;
    }

    @Override
    public final void run() {
        AudioRecordingDialog owner2 = this.owner;
        if (owner2.session == this.track) {
            ProgressBar levelBar = owner2.levelBar;
            levelBar.setProgress(Math.round(this.progress * ((float) levelBar.getMax())));
        }
    }
}
