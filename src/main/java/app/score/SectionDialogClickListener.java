/*
 * Handles clicks from the section editor. Action 0 validates the name and start-measure fields and
 * inserts a new section in sorted position; any other action only hides the keyboard.
 */
package app.score;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.Locale;

public final class SectionDialogClickListener implements View.OnClickListener {
    public final int action;
    public final EditSectionsDialog owner;

    public SectionDialogClickListener(EditSectionsDialog dialog, int action) {
        this.action = action;
        this.owner = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                EditSectionsDialog sd = this.owner;
                EditText measureField = sd.firstMeasureField;
                Context context = sd.context;
                ArrayList<Integer> starts = sd.sectionStarts;
                sd.hideKeyboard();
                String label = sd.nameField.getText().toString().trim();
                // A name that is blank after trimming shows an error and adds nothing.
                if (label.isEmpty()) {
                    sd.showError(context.getString(R.string.section_name_empty));
                    return;
                }
                int startIndex;
                // The first section always starts at firstMeasure and ignores the measure field.
                if (starts.isEmpty()) {
                    startIndex = sd.firstMeasure;
                } else {
                    int parsed = -1;
                    try {
                        parsed = Integer.parseInt(measureField.getText().toString().trim());
                    } catch (NumberFormatException ignored) {
                    }
                    // Typed numbers are one-based unless zeroIndexed, so they are shifted down;
                    // for example, typing 5 gives index 4.
                    if (!sd.zeroIndexed) {
                        parsed--;
                    }
                    // Error messages convert back to the user's numbering, so with firstMeasure 0
                    // a one-based user sees 1.
                    if (parsed < sd.firstMeasure) {
                        sd.showError(String.format(
                                Locale.US,
                                context.getString(R.string.section_start_at_least),
                                sd.zeroIndexed ? sd.firstMeasure : sd.firstMeasure + 1
                        ));
                        return;
                    }
                    // Duplicates are rejected so each start index occurs only once.
                    if (starts.contains(parsed)) {
                        sd.showError(String.format(
                                Locale.US,
                                context.getString(R.string.section_start_taken),
                                sd.zeroIndexed ? parsed : parsed + 1
                        ));
                        return;
                    }
                    startIndex = parsed;
                }
                // A linear scan finds the first start not below the new one, which keeps
                // sectionStarts ascending. sectionLabels is inserted at the same position so the
                // two lists stay parallel. Example: starts 0, 8, 16 and a new start of 12 give
                // position 2.
                int pos = 0;
                while (pos < starts.size() && starts.get(pos) < startIndex) {
                    pos++;
                }
                starts.add(pos, startIndex);
                sd.sectionLabels.add(pos, label);
                // The fields are cleared and the slider refreshed only after a successful insert.
                sd.nameField.setText("");
                measureField.setText("");
                sd.refreshSlider();
                return;
            default:
                this.owner.hideKeyboard();
                return;
        }
    }

}
