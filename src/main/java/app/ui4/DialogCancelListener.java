/*
 * Cancels the dialog whose button was clicked. Every kind does the same, including kinds outside 0
 * to 14, so kind changes no behavior.
 */
package app.ui4;

import android.content.DialogInterface;

import com.sc.scorecreator.SongEditingActivity;

public final class DialogCancelListener implements DialogInterface.OnClickListener {
	public final int kind;

	public DialogCancelListener(int kind) {
		this.kind = kind;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Kinds 0 to 6 also read SongEditingActivity.zoomFactors before cancelling, while the
		// other kinds go straight to cancel.
		switch (kind) {
			case 0:
				{
					float[] zoomFactors = SongEditingActivity.zoomFactors;
					dialog.cancel();
				}
				break;
			case 1:
				{
					float[] zoomFactors = SongEditingActivity.zoomFactors;
					dialog.cancel();
				}
				break;
			case 2:
				{
					float[] zoomFactors = SongEditingActivity.zoomFactors;
					dialog.cancel();
				}
				break;
			case 3:
				{
					float[] zoomFactors = SongEditingActivity.zoomFactors;
					dialog.cancel();
				}
				break;
			case 4:
				{
					float[] zoomFactors = SongEditingActivity.zoomFactors;
					dialog.cancel();
				}
				break;
			case 5:
				{
					float[] zoomFactors = SongEditingActivity.zoomFactors;
					dialog.cancel();
				}
				break;
			case 6:
				{
					float[] zoomFactors = SongEditingActivity.zoomFactors;
					dialog.cancel();
				}
				break;
			case 7:
				dialog.cancel();
				break;
			case 8:
				dialog.cancel();
				break;
			case 9:
				dialog.cancel();
				break;
			case 10:
				dialog.cancel();
				break;
			case 11:
				dialog.cancel();
				break;
			case 12:
				dialog.cancel();
				break;
			case 13:
				dialog.cancel();
				break;
			case 14:
				dialog.cancel();
				break;
			default:
				dialog.cancel();
				break;
		}
	}
}
