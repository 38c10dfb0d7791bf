/*
 * Runs one of a list of Runnables when a menu item is clicked, using the item id minus 1 as the
 * list index, so item id 1 runs the first action. Ids outside the list run nothing; the click is
 * reported as handled in every case, and both id branches behave the same.
 */
package app.score;

import android.view.MenuItem;

import java.util.ArrayList;

public final class RunnableMenuListener implements MenuItem.OnMenuItemClickListener {

    public final int id;
    public final ArrayList actions;

    public RunnableMenuListener(ArrayList arrayList, int id) {
        this.id = id;
        this.actions = arrayList;
    }

    @Override // android.view.MenuItem.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (this.id) {
            default:
                int itemId = menuItem.getItemId() - 1;
                if (itemId < 0 || itemId >= this.actions.size()) {
                    return true;
                }
                ((Runnable) this.actions.get(itemId)).run();
                return true;
            case 1:
                int itemId2 = menuItem.getItemId() - 1;
                if (itemId2 < 0 || itemId2 >= this.actions.size()) {
                    return true;
                }
                ((Runnable) this.actions.get(itemId2)).run();
                return true;
        }
    }
}
