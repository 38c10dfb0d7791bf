package app.score;

import android.view.MenuItem;

import app.model.NoteEvent;

/**
 * The drum grid's cell menu: items 10-12 set the velocity of the cell's hits (velocities[id - 10]),
 * 20-25 replace them by a stroke (strokes[id - 20], numbered as in CursorPosition.rollTypeAt) and
 * 30 deletes them.
 */
public final class DrumCellMenuListener implements MenuItem.OnMenuItemClickListener {
    public final DrumGridDialog dialog;
    public final int[] velocities;
    public final int pitch;
    public final int cell;
    public final int row;
    public final int[] strokes;

    public DrumCellMenuListener(DrumGridDialog dialog, int[] velocities, int pitch, int cell, int row, int[] strokes) {
        this.dialog = dialog;
        this.velocities = velocities;
        this.pitch = pitch;
        this.cell = cell;
        this.row = row;
        this.strokes = strokes;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        dialog.stopListening();
        if (id >= 10 && id < 10 + velocities.length) {
            dialog.gridModel.setVelocity(velocities[id - 10], pitch, cell);
        } else if (id >= 20 && id < 20 + strokes.length) {
            // The stroke keeps the velocity of the cell's main hit, or 90 in an empty cell.
            int velocity = 90;
            for (NoteEvent note : dialog.gridModel.notesAt(pitch, cell)) {
                velocity = note.velocity;
            }
            dialog.gridModel.setStroke(pitch, cell, strokes[id - 20], velocity);
            dialog.previewNote(pitch, velocity);
        } else if (id == 30) {
            dialog.gridModel.placeNote(pitch, cell, 0, false);
        } else {
            return true;
        }
        boolean empty = dialog.gridModel.notesAt(pitch, cell).isEmpty();
        dialog.drumGridView.selectedRow = empty ? -1 : row;
        dialog.drumGridView.selectedCell = empty ? -1 : cell;
        dialog.drumGridView.refresh();
        dialog.pushUndo();
        return true;
    }
}
