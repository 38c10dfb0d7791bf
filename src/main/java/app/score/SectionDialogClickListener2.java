/*
 * Handles the Cancel (mode 0) and Done (any other mode) buttons of the sections dialog. Both hide
 * the keyboard, then close the dialog that the activity holds in noteCountRef. Done first passes
 * copies of the section starts and labels to the activity's commitTrackChanges. It closes the
 * dialog only when that call returns true, so a rejected commit leaves the dialog open.
 */
package app.score;

import android.view.View;

import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;

import app.ui4.ActivityFinishCallback;

public final class SectionDialogClickListener2 implements View.OnClickListener {
    public final int mode;

    public final ActivityFinishCallback host;
    public final EditSectionsDialog editSectionsDialog;

    public SectionDialogClickListener2(EditSectionsDialog editSectionsDialog, ActivityFinishCallback acr, int mode) {
        this.mode = mode;
        this.editSectionsDialog = editSectionsDialog;
        this.host = acr;
    }

    @Override
    public final void onClick(View v) {
        EditSectionsDialog sections;
        switch (mode) {
            case 0: {  // Cancel
                this.editSectionsDialog.hideKeyboard();
                // The dialog that is closed is the one the activity holds, which may be a
                // different instance from editSectionsDialog; the keyboard is hidden for both.
                sections = host.activity.noteCountRef;
                sections.hideKeyboard();
                sections.dialogView.setVisibility(View.GONE);
                break;
            }
            default: {  // Done: close only if the sections were committed
                this.editSectionsDialog.hideKeyboard();
                // Copies are passed, so the commit gets the lists as they were at the moment of
                // the click.
                ArrayList<Integer> starts = new ArrayList<>(this.editSectionsDialog.sectionStarts);
                ArrayList<String> labels = new ArrayList<>(this.editSectionsDialog.sectionLabels);
                SongEditingActivity activity = host.activity;
                if (activity.commitTrackChanges(starts, labels)) {
                    sections = activity.noteCountRef;
                    sections.hideKeyboard();
                    sections.dialogView.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
}
