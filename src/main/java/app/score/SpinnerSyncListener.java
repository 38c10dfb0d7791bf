/*
 * Keeps a from/to spinner pair in order. Mode 0 listens on the from spinner and raises the to
 * spinner to the new position when it lies below it, and any other mode listens on the to spinner
 * and lowers the from spinner when it lies above. Neither correction happens while the dialog's
 * suppressEvents flag is set.
 */
package app.score;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public final class SpinnerSyncListener implements AdapterView.OnItemSelectedListener {

    public final int mode;
    public final ShowSectionsDialog owner;

    public SpinnerSyncListener(ShowSectionsDialog showSectionsDialog, int mode) {
        this.mode = mode;
        owner = showSectionsDialog;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        switch (mode) {
            case 0:
                ShowSectionsDialog showSectionsDialog = owner;
                Spinner toSpinner = showSectionsDialog.toSpinner;
                // For example, from set to 5 while to sits at 3 moves to to 5; that selection
                // fires the mode-1 listener, which finds from 5 not above 5 and stops, so the two
                // never loop.
                if (!showSectionsDialog.suppressEvents && toSpinner.getSelectedItemPosition() < position) {
                    toSpinner.setSelection(position);
                    break;
                }
                break;
            default:
                ShowSectionsDialog sectionsDialog = owner;
                Spinner fromSpinner = sectionsDialog.fromSpinner;
                // Equal positions are allowed; only a from position above the to position is
                // corrected.
                if (!sectionsDialog.suppressEvents && fromSpinner.getSelectedItemPosition() > position) {
                    fromSpinner.setSelection(position);
                    break;
                }
                break;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
        // Clearing a selection needs no action in either mode.
        switch (mode) {
        }
    }
}
