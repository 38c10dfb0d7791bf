/*
 * Edits the grid model's note list directly, then has the model rebuild, redraws the grid and
 * records an undo step.
 */
package app.score;

import android.view.MenuItem;

import java.util.ArrayList;

import app.model.NoteEvent;

/** The drum grid's row-label menu: item 1 clears every hit of the row. */
public final class DrumRowMenuListener implements MenuItem.OnMenuItemClickListener {
    public final DrumGridDialog dialog;
    public final int pitch;

    public DrumRowMenuListener(DrumGridDialog dialog, int pitch) {
        this.dialog = dialog;
        this.pitch = pitch;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Other items are ignored but still return true, so the click counts as handled.
        if (item.getItemId() == 1) {
            dialog.stopListening();
            ArrayList notes = dialog.gridModel.notes;
            notes.removeIf(o -> ((NoteEvent) o).pitch == pitch);
            // rebuild runs after the direct list edit, and pushUndo comes last so the undo step
            // holds the cleared row.
            dialog.gridModel.rebuild();
            dialog.drumGridView.refresh();
            dialog.pushUndo();
        }
        return true;
    }
}
