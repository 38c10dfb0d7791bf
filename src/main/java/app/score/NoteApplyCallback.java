/*
 * Fills the track at index with pasted clips. It first calls splitClips (mode 0) or splitAndShift
 * (mode 1) over startTick..endTick, while any other mode leaves existing clips alone. It then adds
 * a new AudioClip built from each noteList item, with its start moved by offset, and sorts the
 * track's clips. An index past the list does nothing.
 */
package app.score;

import java.util.ArrayList;
import java.util.Iterator;

import app.edit.undo.ListPopulator;
import app.model.AudioClip;
import app.model.ClipEditor;
import app.model.Track2;
import app.web.Timeline;

public final class NoteApplyCallback implements ListPopulator {

	public final int index;
	public final int mode;
	public final Timeline timeline;
	public final long startTick;
	public final long endTick;
	public final ArrayList noteList;
	public final long offset;

	public NoteApplyCallback(int index, int mode, Timeline timeline, long startTick, long endTick, ArrayList noteList, long offset) {
		this.index = index;
		this.mode = mode;
		this.timeline = timeline;
		this.startTick = startTick;
		this.endTick = endTick;
		this.noteList = noteList;
		this.offset = offset;
	}

	@Override
	public final void populate(ArrayList tracks) {
		if (index >= tracks.size()) {
			return;
		}
		int mode = this.mode;
		Timeline timeline = this.timeline;
		long startTick = this.startTick;
		long endTick = this.endTick;
		if (mode == 0) {
			ClipEditor.splitClips((Track2) tracks.get(index), timeline, startTick, endTick);
		} else if (mode == 1) {
			// Shifts by the span length, for example 480 for ticks 960 to 1440.
			ClipEditor.splitAndShift((Track2) tracks.get(index), timeline, startTick, endTick - startTick);
		}
		Iterator it = noteList.iterator();
		while (it.hasNext()) {
			AudioClip item = (AudioClip) it.next();
			AudioClip copy = new AudioClip(item);
			copy.setStart(item.start + offset);
			((Track2) tracks.get(index)).clips.add(copy);
		}
		((Track2) tracks.get(index)).sortClips();
	}
}
