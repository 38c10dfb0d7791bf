/*
 * Handles choices from dialogs owned by a SongPreviewController, with kind picking the action, and
 * every branch first cancels the dialog. Kind 0 closes the editing activity. Kind 1 opens
 * ExportActivity with the email menu string as its ACTION extra. Kind 2 marks the activity as
 * recording and reloads the song when it resumes. Any other kind also turns on staff splitting
 * before doing the same.
 */
package app.ui4;

import android.content.DialogInterface;
import android.content.Intent;

import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int kind; public final SongPreviewController owner;
    public DialogChoiceListener(SongPreviewController owner_, int type_) { kind = type_; owner = owner_;
    }
    @Override public final void onClick(DialogInterface dialogInterface, int i) {
		switch (kind) {
			case 0: dialogInterface.cancel(); owner.activity.finish();break;
			case 1: dialogInterface.cancel(); SongPreviewController songPreviewController = owner; Intent intent1 = new Intent(songPreviewController.activity, ExportActivity.class); intent1.putExtra("ACTION", songPreviewController.activity.getString(R.string.menu_email)); songPreviewController.activity.startActivity(intent1);break;
			case 2: dialogInterface.cancel(); SongEditingActivity songEditingActivity = owner.activity; songEditingActivity.isRecording = true; songEditingActivity.reloadSongOnResume();break;
			// staffSplitting is set before the reload is requested, so the reloaded song picks it
			// up.
			default: dialogInterface.cancel(); SongEditingActivity songEditingActivity2 = owner.activity; songEditingActivity2.currentSong.staffSplitting = true; songEditingActivity2.isRecording = true; songEditingActivity2.reloadSongOnResume();break;
			}
		}
}
