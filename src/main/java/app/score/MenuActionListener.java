package app.score;

import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import app.ui4.ImportRunnable;
import app.model.LoopInfo;

/** Handles a menu item selection for a {@link TrackListView}.
 *
 * <p>Ids from 1000 post an {@link ImportRunnable} for the matching entry of
 * {@code logs} on the anchor view; lower ids place the matching
 * {@link LoopInfo} of {@code actions}.
 */
public final class MenuActionListener implements MenuItem.OnMenuItemClickListener {

	public final TrackListView host;
	/** Indexed by (id - 1000). */
	public final ArrayList logs;
	public final View anchor;
	public final ArrayList extras;
	/** Indexed by (id - 1). */
	public final ArrayList actions;

	public MenuActionListener(TrackListView host, ArrayList logs, View anchor, ArrayList extras, ArrayList actions) {
		this.host = host;
		this.logs = logs;
		this.anchor = anchor;
		this.extras = extras;
		this.actions = actions;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		int id = item.getItemId();
		// Ids from 1000 select an entry of logs: id 1000 reads logs.get(0) and id 1005 reads
		// logs.get(5). The import is posted on the anchor view instead of running inside the
		// click.
		if (id >= 1000) {
			anchor.post(new ImportRunnable(host, extras, (String) logs.get(id - 1000), anchor, 1));
			return true;
		}
		// Lower ids are 1-based into actions, so id 1 places actions.get(0). Id 0 or below would
		// throw IndexOutOfBoundsException.
		host.replaceLoop((LoopInfo) actions.get(id - 1));
		return true;
	}

}
