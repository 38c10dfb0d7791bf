/*
 * Runs on the main thread to set the dialog's level bar to level times its maximum, rounded, e.g.
 * 0.5 on a bar of 100 gives 50, unless recording has stopped.
 */
package app.notes;

import app.score.AudioRecordingDialog;

public final class ProgressUpdate implements Runnable {
	public ProgressUpdate(final AudioRecorder rec, final float level) {
		this.rec = rec;
		this.level = level;
	}

	public void run() {
		final AudioRecorder rec = this.rec;
		final float level = this.level;

		if (rec.running && rec.owner != null) {
			final AudioRecordingDialog dialog = (AudioRecordingDialog) rec.owner.target;
			dialog.levelBar.setProgress(Math.round(level * dialog.levelBar.getMax()));
		}
	}

	public final AudioRecorder rec;
	public final float level; // 0..1
}
