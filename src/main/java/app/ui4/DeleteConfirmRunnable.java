/*
 * Shows a cancelable yes/no dialog that asks before deleting, using the caller's message as the
 * body. Yes hands the stored start and end indexes to ConfirmActionDialogListener in mode 0. No
 * goes to DialogCancelListener in mode 0. Back or an outside touch just closes the dialog.
 */
package app.ui4;

import android.app.AlertDialog;
import android.content.Context;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

public final class DeleteConfirmRunnable implements Runnable {
    public final SongEditingActivity activity;
    public final String message;
    public final int startIndex;
    public final int endIndex;

    public DeleteConfirmRunnable(int startIndex, int endIndex, SongEditingActivity activity, String message) {
        this.activity = activity;
        this.message = message;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public final void run() {
        float[] beatLengths = SongEditingActivity.beatLengths;
        Context context = activity;
        // The activity serves as the dialog's context and supplies the title and button strings.
        new AlertDialog.Builder(context).setTitle(context.getString(R.string.delete_question)).setMessage(message).setCancelable(true).setNegativeButton(context.getString(R.string.question_no), new DialogCancelListener(0)).setPositiveButton(context.getString(R.string.question_yes), new ConfirmActionDialogListener(context, startIndex, endIndex, 0)).show();
    }
}
