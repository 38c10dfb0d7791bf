/*
 * Handles two help buttons for the audio recording UI, picked by action. Action 0 shows a
 * cancelable alert explaining the recording source, with a single OK button. Any other action
 * hides the recording dialog's view if it is showing and opens the microphone recording tutorial
 * in the editing activity.
 */
package app.score;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import app.ui4.CursorNotePlayer;
import app.ui4.DialogCancelListener;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

public final class HelpClickListener2 implements View.OnClickListener {
    public final int action;
    public final CursorNotePlayer host;

    public HelpClickListener2(CursorNotePlayer cursorNotePlayer, int action) {
        this.action = action;
        this.host = cursorNotePlayer;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                CursorNotePlayer cursorNotePlayer = this.host;
                Context context = cursorNotePlayer.activity;
                // The dialog is cancelable, so back or an outside tap closes it as well as the OK
                // button.
                new AlertDialog.Builder(context).setTitle(context.getString(R.string.record_audio_source)).setMessage(context.getString(R.string.record_audio_source_help)).setCancelable(true).setNegativeButton(context.getString(R.string.question_ok), new DialogCancelListener(7)).show();
                return;
            default:
                SongEditingActivity songEditingActivity = this.host.activity;
                AudioRecordingDialog bottomSheetDialog = songEditingActivity.audioRecordingDialog;
                View view2 = bottomSheetDialog.dialogView;
                // forceVisible is set only when the dialog was actually showing.
                if (view2.getVisibility() == View.VISIBLE) {
                    bottomSheetDialog.forceVisible = true;
                    // The view is hidden with GONE rather than INVISIBLE, so it takes no layout
                    // space while the tutorial is shown.
                    view2.setVisibility(View.GONE);
                }
                // The tutorial page is loaded by file name, with the recording title string as its
                // heading.
                songEditingActivity.loadTutorialHtml(0, "Record_from_microphone.html", songEditingActivity.getString(R.string.record_audio_title));
                return;
        }
    }
}
