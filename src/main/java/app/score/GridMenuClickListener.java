/*
 * Handles the drum grid dialog's popup menus, chosen by the id given at construction. Id 0 picks
 * the grid resolution and any other id picks the pattern length. Menu item ids are one-based, so
 * each branch subtracts 1 and ignores items outside its range. Both stop playback before changing
 * the model, and both return true whether or not the item was used.
 */
package app.score;

import android.view.MenuItem;

import java.util.ArrayList;

import app.notes.NoteUtils;
import layout.DrumGridView;

public final class GridMenuClickListener implements MenuItem.OnMenuItemClickListener {
	public final int id;
	public final DrumGridDialog lambdaReceiver;

	public GridMenuClickListener(DrumGridDialog drumGridDialog, int id) {
		this.id = id;
		this.lambdaReceiver = drumGridDialog;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem menuItem) {
		switch (id) {
		case 0:
			DrumGridDialog owner1 = lambdaReceiver;
			DrumGridView grid = owner1.drumGridView;
			// For example, item id 3 gives choice 2, the third entry of GRID_TICK_OPTIONS.
			final int choice = menuItem.getItemId() - 1;
			if (choice >= 0 && choice < 5) {
				owner1.stopListening();
				owner1.gridTicks = DrumGridDialog.GRID_TICK_OPTIONS[choice];
				// The choice is stored under "drumGrid.gridTicks" in the "scorecreator"
				// preferences.
				owner1.context.getSharedPreferences("scorecreator", 0).
						edit().putInt("drumGrid.gridTicks", owner1.gridTicks).apply();
				owner1.gridLabel.setText(NoteUtils.durationLabel(owner1.gridTicks));
				// The model's grid is floored at 10 ticks, while the label and the saved value
				// keep the unfloored number.
				owner1.gridModel.gridTicks = Math.max(10, owner1.gridTicks);
				owner1.gridModel.rebuild();
				// After the rebuild the view's row and cell selection are reset to -1.
				grid.selectedRow = -1;
				grid.selectedCell = -1;
				grid.invalidate();
				grid.refresh();
				owner1.updateVelocityControls();
			}
			return true;
		default:
			DrumGridDialog owner = lambdaReceiver;
			ArrayList<Integer> lengthOptions = owner.lengthOptions;
			final int option = menuItem.getItemId() - 1;
			if (option >= 0 && option < lengthOptions.size()) {
				owner.stopListening();
				owner.gridModel.setLength(lengthOptions.get(option));
				owner.drumGridView.refresh();
				owner.updateLengthLabel();
				// Only a length change is pushed to undo; a grid change is not.
				owner.pushUndo();
			}
			return true;

		}

	}
}
