/*
 * Handles the pick from a section's action menu. Choice 0 opens a rename dialog with a single-line
 * text field filled in with the current label. Any other choice opens a list of removal options,
 * built as parallel lists of labels and keys so that SectionDialogClickListener3 can map the
 * picked position to an action.
 */
package app.score;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.ui4.DialogCancelListener;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.Locale;

public final class SectionMenuListener implements DialogInterface.OnClickListener {

    public final EditSectionsDialog menu;

    public final int sectionIndex;


    public SectionMenuListener(EditSectionsDialog editSectionsDialog, int sectionIndex) {
        this.menu = editSectionsDialog;
        this.sectionIndex = sectionIndex;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EditSectionsDialog editSectionsDialog = this.menu;
        ArrayList sectionLabels = editSectionsDialog.sectionLabels;
        Context context = editSectionsDialog.context;
        int i = this.sectionIndex;
        // Every choice except 0 leads to the removal options.
        if (which != 0) {
            ArrayList sectionStarts = editSectionsDialog.sectionStarts;
            ArrayList options = new ArrayList();
            ArrayList keys = new ArrayList();
            // "Merge previous" needs an earlier section and "merge next" a later one; "remove but
            // keep measures" appears only when a single section exists, and "delete measures"
            // always does.
            if (i > 0) {
                options.add(context.getString(R.string.section_merge_previous));
                keys.add("previous");
            }
            if (i + 1 < sectionStarts.size()) {
                options.add(context.getString(R.string.section_merge_next));
                keys.add("next");
            }
            if (sectionStarts.size() == 1) {
                options.add(context.getString(R.string.section_remove_keep_measures));
                keys.add("remove");
            }
            options.add(context.getString(R.string.section_delete_measures));
            keys.add("measures");
            // The section label is formatted into the title with Locale.US, so formatting does not
            // follow the device locale.
            String title = String.format(Locale.US, context.getString(R.string.section_delete_title), sectionLabels.get(i));
            new AlertDialog.Builder(context).setTitle(title).setItems((CharSequence[]) options.toArray(new String[0]), new SectionDialogClickListener3(editSectionsDialog, i, keys)).setNegativeButton(context.getString(R.string.question_cancel), new DialogCancelListener(11)).show();
            return;
        }
        EditText editText = new EditText(context);
        // 8193 is text input with sentence capitalisation.
        editText.setInputType(8193);
        editText.setText((CharSequence) sectionLabels.get(i));
        editText.setSelection(editText.getText().length());
        ViewGroup container = new FrameLayout(context);
        // The field sits in a FrameLayout so it can have 20dp side margins inside the dialog.
        int margin = Math.round(context.getResources().getDisplayMetrics().density * 20.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        params.leftMargin = margin;
        params.rightMargin = margin;
        container.addView(editText, params);
        new AlertDialog.Builder(context).setTitle(context.getString(R.string.section_rename_title)).setView(container).setNegativeButton(context.getString(R.string.question_cancel), new DialogCancelListener(12)).setPositiveButton(context.getString(R.string.question_ok), new SectionDialogClickListener3(editSectionsDialog, editText, i)).show();
        // Focus is requested after the dialog is shown, so the field is ready for typing.
        editText.requestFocus();
    }

}
