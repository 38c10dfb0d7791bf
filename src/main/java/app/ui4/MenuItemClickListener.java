/*
 * Handles popup-menu item taps, with mode picking what target is. Mode 1 sets a unit or pitch
 * choice on a ListRow, mode 2 sets a LoopLibraryDialog filter, and any other mode passes the
 * choice to an IndexCallback2. Item ids are 1-based positions that become 0-based indexes. In the
 * notes barre menu, ids 1 to 13 become 0 to 12, so 0 means no barre. Targets used with the default
 * mode, such as NotesEditingActivity, must implement IndexCallback2. Returning true marks each
 * click as consumed.
 */
package app.ui4;

import android.view.MenuItem;
import android.view.View;

import app.view.DelayedViewAction;
import app.score.ConvertToStaffDialog;
import app.score.IndexCallback2;
import app.score.LayoutRunnable;
import app.score.ListRow;
import app.score.LoopLibraryDialog;

public final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    public final int mode;
    public final Object target;
    public MenuItemClickListener(Object target, int mode) { this.mode = mode; this.target = target; }
    @Override public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (mode) {
        case 1:
            ListRow ownerRow = (ListRow)target;
            // For example, item 3 gives index 2. Row index 0 is the smallest-unit row and shows
            // UNIT_LABELS[2]; any other row is the split row and shows PITCH_NAMES[2].
            int index = menuItem.getItemId() - 1;
            switch (ownerRow.index) {
            case 0:
                ownerRow.row.smallestIndex = index;
                ownerRow.label.setText(ConvertToStaffDialog.UNIT_LABELS[index]);
                break;
            default:
            ownerRow.row.splitIndex = index;
            ownerRow.label.setText(ConvertToStaffDialog.PITCH_NAMES[index]);
            break;
            }
            break;
        case 2:
            LoopLibraryDialog ownerDialog2 = (LoopLibraryDialog)target;
            View filterSquare = ownerDialog2.filterButton;
            int idx = menuItem.getItemId();
            // Ids 1 to 3 map to filters 0 to 2, and ids 7 to 10 map to filters 3 to 6. Id 6 posts
            // a LayoutRunnable. Ids 4 and 5, and ids above 10, post a DelayedViewAction that
            // carries the raw id.
            if (idx <= 3) {
                ownerDialog2.setFilter(idx - 1, null);
            } else if (idx == 7) {
                ownerDialog2.setFilter(3, null);
            } else if (idx == 8) {
                ownerDialog2.setFilter(4, null);
            } else if (idx == 9) {
                ownerDialog2.setFilter(5, null);
            } else if (idx == 10) {
                ownerDialog2.setFilter(6, null);
            } else if (idx == 6) {
                // The posted actions run on the filter button's message queue, after this click
                // handler returns.
                filterSquare.post(new LayoutRunnable(ownerDialog2, 1));
            } else {
                filterSquare.post(new DelayedViewAction(idx, 6, ownerDialog2));
            }
            break;
        default:
        ((IndexCallback2)target).accept(menuItem.getItemId() - 1);
        break;
        }
        return true;
    }
}
