/*
 * Consumer that swaps the automation lane with the given name in a list for the given entry.
 */
package app.score;

import java.util.List;
import java.util.function.Consumer;

import app.model.AutomationLane;

public final class TrackListUpdater implements Consumer  {
	public final AutomationLane entry;
	public final String key;

	public TrackListUpdater(String key, AutomationLane entry) {
		this.key = key;
		this.entry = entry;
	}

	@Override
	public final void accept(Object item) {
		// The item must be a List; any lane found with the key is removed first, so the entry
		// replaces it instead of being added alongside it.
		final List tracks = (List) item;
		final AutomationLane found = AutomationLane.findByName(this.key, tracks);
		if (found != null) {
			tracks.remove(found);
		}

		// An entry with no points is only removed, and a kept entry goes to the end of the list.
		if (!this.entry.points.isEmpty()) {
			tracks.add(this.entry);
		}

	}
}
