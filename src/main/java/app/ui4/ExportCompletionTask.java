/*
 * Runs the closing steps of a stem export. It stops if the activity is finishing, then closes the
 * progress dialog, and shows nothing if the export was cancelled. Otherwise it reports a failure,
 * announces a saved Uri, or runs the follow-up task and finishes the activity.
 */
package app.ui4;

import android.app.AlertDialog;
import android.net.Uri;

import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.R;

import app.export.StemExporter;
import app.ui.ActionDispatcher;
import app.ui3.AdSignalUtils;

/**
 * A task to invoke after stem exporting is completed.
 */
public final class ExportCompletionTask implements Runnable
{
	public final ExportActivity activity;
	public final AlertDialog dialog;
	public final StemExporter exporter;
	public final boolean success;
	public final Uri uri;
	public final Runnable task;
	
	public ExportCompletionTask(ExportActivity activity, AlertDialog dialog, StemExporter exporter, boolean success, Uri uri, Runnable task)
	{
		this.activity = activity;
		this.dialog = dialog;
		this.exporter = exporter;
		this.success = success;
		this.uri = uri;
		this.task = task;
	}
	
	@Override
	public void run()
	{
		if (activity.isFinishing()) return;
		if (dialog.isShowing()) dialog.dismiss();
		// Checked after the dismiss, so a cancelled export still closes the dialog but shows no
		// message.
		if (exporter.cancelled) return;
		if (!success)
		{
			String text = activity.getString(R.string.stems_failed);
			AdSignalUtils.showAlertDialog(activity, text, null);
			return;
		}
		// When a uri is given, tell user the file was exported
		if (uri != null)
		{
			String message = activity.getString(R.string.export_file_success);
			AdSignalUtils.showAlertDialog(activity, message, new ActionDispatcher(activity, 22));
			return;
		}
		else if (task != null)
			task.run();
		// Reached only on success without a uri, after task has run if one was given.
		activity.finish();
	}
}
