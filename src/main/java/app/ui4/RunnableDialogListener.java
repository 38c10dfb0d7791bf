/*
 * Runs a stored action when a dialog button is clicked.
 */
package app.ui4;

import android.content.DialogInterface;

import com.sc.scorecreator.SongEditingActivity;

public final class RunnableDialogListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final Runnable action;

	public RunnableDialogListener(int kind, Runnable action) {
		this.kind = kind;
		this.action = action;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		int kind = this.kind;
		Runnable action = this.action;
		switch (kind) {
			// Kind 0 cancels the dialog first and skips a null action. Other kinds leave the
			// dialog open and call the action without a check, so they need it to be non-null.
			case 0:
				{
					float[] zoomFactors = SongEditingActivity.zoomFactors;
					dialog.cancel();
					if (action != null) {
						action.run();
					}
				}
				break;
			default:
				{
					float[] zoomFactors2 = SongEditingActivity.zoomFactors;
					action.run();
				}
				break;
		}
	}
}
