/*
 * Adds one new track, named by the stored text, to the list it is given: a Track for kind 0 and a
 * Track2 for any other kind.
 */
package app.ui4;

import com.sc.scorecreator.SongEditingActivity;

import app.edit.undo.ListConsumer;
import app.edit.undo.ListPopulator;
import app.model.Track;
import app.model.Track2;

import java.util.ArrayList;

public final class ListItemAdder implements ListConsumer, ListPopulator {
	public final int kind;
	public final String text;

	public ListItemAdder(String text, int kind) {
		this.kind = kind;
		this.text = text;
	}

	/**
	 * Each call appends a new object, so calling it twice adds two tracks with the same name.
	 */
	@Override
	public final void populate(ArrayList list) {
		int kind = this.kind;
		String text = this.text;
		switch (kind) {
			case 0: {
				float[] zoomFactors = SongEditingActivity.zoomFactors;
				Track track = new Track(text);
				list.add(track);
				break;
			}
			default: {
				float[] zoomFactors2 = SongEditingActivity.zoomFactors;
				Track2 track2 = new Track2(text);
				list.add(track2);
				break;
			}
		}
	}
}
