package app.scan;

import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.RecordingActivity;
import com.sc.scorecreator.render.helper.AudioEngine;

import app.ui.ActionDispatcher;
import app.ui3.AdSignalUtils;
import app.ui4.ExportTask2;

/**
 * Background start-up for a screen that plays notes live, and the UI-thread end of an audio export.
 * Kind 29 starts the synthesizer for a RecordingActivity; its notes sound only once this has
 * succeeded. Kind 28 runs after ExportTask2 has written a WAV or M4A export: closes the progress
 * dialog, then tells the user a failed render, or that the file was exported, or hands the file on
 * (email) and closes the screen, as ExportCompletionTask does for stems.
 */
public final class MidiInitTask implements Runnable {
    public final Object target;
    public final int kind;

    public MidiInitTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 28) {
            ExportTask2 task = (ExportTask2) target;
            ExportActivity activity = task.activity;
            if (activity.isFinishing()) return;
            if (task.dialog.isShowing()) task.dialog.dismiss();
            if (!task.rendered) {
                AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.export_file_failed), null);
                return;
            }
            if (task.success) {
                AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.export_file_success), new ActionDispatcher(activity, 22));
                return;
            }
            if (task.onDone != null) task.onDone.run();
            activity.finish();
            return;
        }
        RecordingActivity activity = (RecordingActivity) target;
        activity.soundOn = AudioEngine.startSynth();
    }
}
