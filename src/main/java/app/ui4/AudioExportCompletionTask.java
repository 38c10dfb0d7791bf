package app.ui4;

import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.R;

import app.ui.ActionDispatcher;
import app.ui3.AdSignalUtils;

/**
 * Runs on the UI thread after ExportTask2 has written a WAV or M4A export: closes the progress
 * dialog, then either tells the user the file was exported or hands the file on (email) and
 * closes the screen, as ExportCompletionTask does for stems.
 */
public final class AudioExportCompletionTask implements Runnable {
    public final ExportTask2 task;

    public AudioExportCompletionTask(ExportTask2 task) {
        this.task = task;
    }

    @Override
    public void run() {
        ExportActivity activity = task.activity;
        if (activity.isFinishing()) return;
        if (task.dialog.isShowing()) task.dialog.dismiss();
        if (task.success) {
            AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.export_file_success), new ActionDispatcher(activity, 22));
            return;
        }
        if (task.onDone != null) task.onDone.run();
        activity.finish();
    }
}
