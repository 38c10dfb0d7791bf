/*
 * Handles a click on a dialog that asked the user to select a staff, a measure or notes. It closes
 * the dialog and compares the dialog's message with those three localized strings. On a match it
 * opens the matching help page and tutorial video in the song editor.
 */
package app.support;

import android.content.DialogInterface;
import android.content.Intent;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.ui4.SongEditorMenuListener;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object target;
    public final String message;

    /**
     * The message must be the exact text the dialog showed, because equals matches it against
     * resource strings. It must not be null.
     */
    public DialogClickHandler(String message, int which, Object target) {
        kind = which;
        this.target = target;
        this.message = message;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every kind needs a SongEditorMenuListener and treats the message as a prompt.
        switch (kind) {
            default: {
                dialog.cancel();
                SongEditorMenuListener menuListener = (SongEditorMenuListener) target;
                if (message.equals(menuListener.activity.getString(R.string.please_select_a_staff_to_use_this_feature))) {
                    SongEditingActivity songEditingActivity = menuListener.activity;
                    songEditingActivity.showHelpText("Edit_track.html", R.raw.quick_video_15, false);
                } else if (message.equals(menuListener.activity.getString(R.string.please_select_a_measure_to_use_this_feature))) {
                    SongEditingActivity songEditingActivity = menuListener.activity;
                    songEditingActivity.showHelpText("Edit_measure.html", R.raw.quick_video_12, false);
                } else if (message.equals(menuListener.activity.getString(R.string.please_select_notes_to_use_this_feature))) {
                    SongEditingActivity songEditingActivity = menuListener.activity;
                    songEditingActivity.showHelpText("Edit_notes.html", R.raw.quick_video_13, false);
                }
                // A message that matches none of the three prompts only closes the dialog.
                return;
            }
        }
    }
}
