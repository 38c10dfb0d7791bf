/*
 * Forwards a click on a list button to the adapter's callback, as a ViewEventListener call with
 * the clicked view and the stored position.
 */
package app.score;

import android.view.View;

public final class GroupButtonListener implements View.OnClickListener {
    public final int mode;

    public final GroupedListAdapter listAdapter;
    public final int position;

    public GroupButtonListener(GroupedListAdapter listAdapter, int position, int mode) {
        this.mode = mode;
        this.listAdapter = listAdapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // In each mode, a null callback makes the click do nothing.
        Object callback;
        switch (mode) {
            case 0:
                // Edit button of a group
                callback = listAdapter.callback;
                if (callback != null) {
                    ((ViewEventListener) callback).onViewAction(view, position);
                }
                break;
            case 1:
                // Download button of a group
                callback = listAdapter.callback;
                if (callback != null) {
                    ((ViewEventListener) callback).onViewAction(view, position);
                }
                break;
            default:
                // This mode reads the callback field declared on SongListAdapter, so the adapter
                // must be a SongListAdapter.
                callback = ((SongListAdapter) listAdapter).callback;
                if (callback != null) {
                    ((ViewEventListener) callback).onViewAction(view, position);
                }
                break;
        }
    }

}
