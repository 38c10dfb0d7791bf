/*
 * Receives the chosen level and applies the stored clips to one track through a NoteApplyCallback,
 * then relays out and redraws the timeline. Level 2 moves the clips by the distance from startTick
 * to a free position found for their span; other levels use an offset of 0.
 */
package app.score;

import java.util.ArrayList;
import java.util.function.IntConsumer;

import app.model.Clip;
import app.model.ClipEditor;
import app.web.Timeline;

public final class NoteInsertAction implements IntConsumer {

	public final TrackListView host;
	public final int trackIndex;
	public final long startTick;
	public final Timeline timeline;
	public final long endTick;
	public final ArrayList noteList;

	public NoteInsertAction(TrackListView host, int trackIndex, long startTick, Timeline timeline, long endTick, ArrayList noteList) {
		this.host = host;
		this.trackIndex = trackIndex;
		this.startTick = startTick;
		this.timeline = timeline;
		this.endTick = endTick;
		this.noteList = noteList;
	}

	@Override
	public final void accept(int level) {
		TrackListView host = this.host;
		int trackIndex = this.trackIndex;
		long startTick = this.startTick;
		Timeline timeline = this.timeline;
		long endTick = this.endTick;
		long shift = 0;
		if (level == 2) {
			Clip clip = ClipEditor.selectedClip;
			// span length in samples at 44.1 kHz
			long noteLength = Math.round((timeline.toSeconds(endTick) - timeline.toSeconds(startTick)) * 44100.0);
			// For example, a 0.5 s span gives 22050 samples; if the free position found lies 2000
			// past startTick, the clips move by 2000.
			long snapped = host.findFreeAudioTick(trackIndex, startTick, noteLength, 0L);
			shift = snapped - startTick;
		}
		// The level also serves as the callback's mode, so level 2 adds the clips without
		// splitting existing ones.
		host.applyAudioEdit(new NoteApplyCallback(trackIndex, level, timeline, startTick, endTick, noteList, shift));
		host.relayout();
		host.timelineView.invalidate();
	}
}
