/*
 * One listener class serves many buttons: the constructor pairs a target object with an integer
 * code, and onClick switches on the code, casts the target to the type that code expects, then
 * closes, hides or detaches a panel or passes the click on. The pair is final, so a listener's
 * behaviour never changes after it is made. A code paired with a target of another type fails with
 * a ClassCastException only when the button is pressed.
 */
package app.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;

import com.sc.scorecreator.SongEditingActivity;

import app.model.ImageTintHolder;
import app.range.NoteRange;
import app.score.ConvertToStaffDialog;
import app.score.MidiImportDialog;
import app.score.SongsFragment;
import app.score.SuggestChordsDialog;
import app.score.TakesDialog;
import app.ui4.SongEditingRefresher;
import app.ui4.SongPreviewController;

/**
 * Click listener shared by dialogs and screens; the code picks what a click does and how the
 * target is cast (mostly the Cancel / Done buttons that close an editor panel).
 */
public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Held as Object so that one class fits every case; the code alone decides what type it must
     * be.
     */
    public final Object target;
    public final int code;

    public ClickDispatcher(Object target, int code) {
        this.target = target;
        this.code = code;
    }

    @Override
    public final void onClick(View view) {
        switch (code) {
            // Codes 1, 2 and 11 all just dismiss a Dialog; LegendDialog's done button uses 2.
            case 1:
            case 2:
            case 11:
                ((Dialog) target).dismiss();
                return;
            case 3:
                ((CompoundButton) target).toggle();
                return;
            case 4:
                ((SongPreviewController) target).activity.accompanimentSectionsDialog.root.setVisibility(View.GONE);
                return;
            case 7: {
                // The activity is reached through the range's host; the null check makes a second
                // click, once the overlay is gone, do nothing.
                SongEditingActivity activity = (SongEditingActivity) ((NoteRange) target).host;
                ConvertToStaffDialog dialog = activity.selectionOverlay;
                if (dialog != null) {
                    dialog.parent.removeView(dialog.dialogView);
                    activity.selectionOverlay = null;
                }
                return;
            }
            case 8:
                ((View) target).performClick();
                return;
            case 9:
                ((SongPreviewController) target).activity.clefState.dialogView.setVisibility(View.GONE);
                return;
            case 10:
                ((SongEditingRefresher) target).activity.lockLyricsOverlay.root.setVisibility(View.GONE);
                return;
            case 12: {
                SongEditingActivity activity = (SongEditingActivity) ((ImageTintHolder) target).extra;
                MidiImportDialog dialog = activity.midiImportOverlay;
                if (dialog != null) {
                    dialog.parent.removeView(dialog.dialogView);
                    activity.midiImportOverlay = null;
                }
                return;
            }
            case 13:
                ((SongsFragment) target).btnMenuPressed(view);
                return;
            case 14:
                ((SuggestChordsDialog) target).setLevel(0);
                return;
            // Every code not listed above, such as 5 or 6, lands here; playback is stopped before
            // the view is detached.
            default: {
                TakesDialog dialog = (TakesDialog) target;
                dialog.stopPlaying();
                dialog.parent.removeView(dialog.contentView);
            }
        }
    }
}
