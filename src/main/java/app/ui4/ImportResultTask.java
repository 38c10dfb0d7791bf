package app.ui4;

import android.app.AlertDialog;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongImportingActivity;

import app.ui.ActionDispatcher;
import app.ui3.AdSignalUtils;

/**
 * Back on the main thread after a backup zip was imported (ImportRunnable): closes the progress
 * dialog and tells how it went; OK then closes the import screen, as after other imports.
 */
public final class ImportResultTask implements Runnable {
    public final SongImportingActivity activity;
    public final AlertDialog dialog;
    public final boolean success;

    public ImportResultTask(SongImportingActivity activity, AlertDialog dialog, boolean success) {
        this.activity = activity;
        this.dialog = dialog;
        this.success = success;
    }

    @Override
    public void run() {
        dialog.dismiss();
        String message = activity.getString(success ? R.string.restore_success : R.string.error_import);
        AdSignalUtils.showAlertDialog(activity, message, new ActionDispatcher(activity, 26));
    }
}
