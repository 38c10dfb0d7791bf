/*
 * Marks the expanded group as open in the fragment's expandedStates list, at the same position as
 * the group.
 */
package app.score;

import android.widget.ExpandableListView;

public final class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {

	public final SongsFragment adapterHolder;

	public GroupExpandListener(SongsFragment adapterHolder) {
		this.adapterHolder = adapterHolder;
	}

	@Override
	public final void onGroupExpand(int groupPosition) {
		adapterHolder.expandedStates.set(groupPosition, Boolean.TRUE);
	}
}
