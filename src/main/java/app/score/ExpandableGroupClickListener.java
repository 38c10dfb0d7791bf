package app.score;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * Listener for clicks on a group row in the songs list; remembers the name of the clicked group.
 */
public final class ExpandableGroupClickListener implements ExpandableListView.OnGroupClickListener {
    public final SongsFragment host;

    public ExpandableGroupClickListener(SongsFragment songsFragment) {
        this.host = songsFragment;
    }

    /**
     * Index i must be valid in songNames. Returning false lets the list still expand or collapse
     * the group.
     */
    @Override // android.widget.ExpandableListView.OnGroupClickListener
    public final boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long j) {
        SongsFragment songsFragment = this.host;
        songsFragment.selectedSong = songsFragment.songNames.get(i);
        return false;
    }
}
