/*
 * Marks the collapsed group as closed in the fragment's expandedStates list, at the same position
 * as the group.
 */
package app.score;

import android.widget.ExpandableListView;

public final class GroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {

	public final SongsFragment adapterHolder;

	public GroupCollapseListener(SongsFragment adapterHolder) {
		this.adapterHolder = adapterHolder;
	}

	@Override
	public final void onGroupCollapse(int groupPosition) {
		adapterHolder.expandedStates.set(groupPosition, Boolean.FALSE);
	}
}
