/*
 * Handles the two dialogs that edit song sections, working on the parallel sectionStarts and
 * sectionLabels lists of an EditSectionsDialog. The first constructor handles a command picked
 * from a list, where the clicked position indexes into the given command keys. The second renames
 * the section at the index from the text field. Each change that is applied is followed by
 * refreshSlider, so the two lists must stay the same length.
 */
package app.score;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.sc.scorecreator.R;

import app.ui4.ConfirmActionDialogListener;
import app.ui4.DialogCancelListener;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Dialog click listener for the {@link EditSectionsDialog}: applies the chosen action to a
 * section, or renames a section from the entered text.
 */
public final class SectionDialogClickListener3 implements DialogInterface.OnClickListener {
    public final int action;
    public final EditSectionsDialog dialog;
    public final int index;
    public final Object data;

    /**
     * commandKeys must be in the same order as the items shown in the list dialog, because the
     * clicked position is used directly as an index into it.
     */
    public SectionDialogClickListener3(EditSectionsDialog editSectionsDialog, int index, ArrayList<String> commandKeys) {
        this.action = 0;
        this.dialog = editSectionsDialog;
        this.index = index;
        this.data = commandKeys;
    }

    public SectionDialogClickListener3(EditSectionsDialog editSectionsDialog, EditText editText, int index) {
        this.action = 1;
        this.dialog = editSectionsDialog;
        this.data = editText;
        this.index = index;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int index = this.index;
        EditSectionsDialog dialog = this.dialog;
        switch (this.action) {
            case 0: {
                String command = (String) ((ArrayList) this.data).get(which);
                Context context = dialog.context;
                ArrayList arrayList = dialog.sectionLabels;
                ArrayList arrayList2 = dialog.sectionStarts;
                // An index outside the section list makes the click do nothing.
                if (index >= 0 && index < arrayList2.size()) {
                    switch (command) {
                        // "previous" drops this section's start and label, so its measures become
                        // part of the section before it.
                        case "previous":
                            arrayList2.remove(index);
                            arrayList.remove(index);
                            break;
                        case "measures": {
                            int intValue = ((Integer) arrayList2.get(index)).intValue();
                            int nextIndex = index + 1;
                            // The section ends at the next section's start, or at sliderMaxMeasure
                            // for the last section, capped at measureCount. For example, start 4
                            // with the next start at 8 and 20 measures gives end 8 and a span of
                            // 4.
                            int min = Math.min(dialog.measureCount, nextIndex < arrayList2.size() ? ((Integer) arrayList2.get(nextIndex)).intValue() : dialog.sliderMaxMeasure);
                            // An empty span has no measures to delete, so the section is simply
                            // removed without asking.
                            if (intValue >= min) {
                                arrayList2.remove(index);
                                arrayList.remove(index);
                                break;
                            }
                            int measureSpan = min - intValue;
                            // The question uses the singular text for a span of 1 and the plural
                            // text with the count otherwise. Only the Yes button passes the start
                            // and end measures to ConfirmActionDialogListener.
                            new AlertDialog.Builder(context).setMessage(measureSpan == 1 ? String.format(Locale.US, context.getString(R.string.section_delete_measure_question), arrayList.get(index)) : String.format(Locale.US, context.getString(R.string.section_delete_measures_question), Integer.valueOf(measureSpan), arrayList.get(index))).setNegativeButton(context.getString(R.string.question_no), new DialogCancelListener(13)).setPositiveButton(context.getString(R.string.question_yes), new ConfirmActionDialogListener(dialog, intValue, min, 1)).show();
                            return;
                        }
                        case "remove":
                            // "remove" clears every section, not only the one at the index.
                            arrayList2.clear();
                            arrayList.clear();
                            break;
                        case "next":
                            // "next" moves this section's start onto the following entry and then
                            // deletes this entry, so the following section takes over these
                            // measures under its own label.
                            arrayList2.set(index + 1, (Integer) arrayList2.get(index));
                            arrayList2.remove(index);
                            arrayList.remove(index);
                            break;
                        default:
                            break;
                    }
                    dialog.refreshSlider();
                }
                return;
            }
            default: {
                EditText editText = (EditText) this.data;
                ArrayList arrayList3 = dialog.sectionLabels;
                String trim = editText.getText().toString().trim();
                // A name that is empty after trimming shows an error and leaves the label
                // unchanged.
                if (trim.isEmpty()) {
                    dialog.showError(dialog.context.getString(R.string.section_name_empty));
                } else if (index >= 0 && index < arrayList3.size()) {
                    arrayList3.set(index, trim);
                    dialog.refreshSlider();
                }
                return;
            }
        }
    }
}
