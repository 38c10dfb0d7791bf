/*
 * Handles a track list context menu choice: item id 1 replaces the given loop through the owning
 * TrackListView, and any other id posts a BackgroundTask of kind 9, built with the menu item list,
 * on the anchor view.
 */
package app.score;

import android.view.MenuItem;
import android.view.View;

import app.model.LoopInfo;
import app.ui3.BackgroundTask;

import java.util.ArrayList;

public final class ContextMenuClickListener implements MenuItem.OnMenuItemClickListener {

    public final TrackListView owner;
    public final LoopInfo item;
    public final View anchor;
    public final ArrayList menuItems;

    public ContextMenuClickListener(TrackListView trackListView, LoopInfo loopInfo, View view, ArrayList arrayList) {
        owner = trackListView;
        item = loopInfo;
        anchor = view;
        menuItems = arrayList;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        TrackListView trackListView = owner;
        if (itemId == 1) {
            trackListView.replaceLoop(item);
        } else {
            ArrayList items = menuItems;
            View view = anchor;
            // Posting queues the task on the anchor view's UI message queue, so it runs after this
            // click callback returns rather than inside it.
            view.post(new BackgroundTask(trackListView, items, view, 9));
        }
        // Returning true marks the menu click as consumed for every item id.
        return true;
    }
}
