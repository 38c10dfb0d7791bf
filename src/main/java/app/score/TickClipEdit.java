package app.score;

import java.util.ArrayList;
import java.util.Iterator;

import app.edit.undo.ListConsumer;
import app.edit.undo.ListPopulator;
import app.model.Clip;
import app.model.Track;
import app.model.Track2;
import app.web.Timeline;

/**
 * Two clip edits at a tick. Built with a timeline, it splits audio clip clipIndex of an audio
 * track at the tick. Built with a clip, it puts a copy of that MIDI clip at the tick: mode 0
 * overwrites what lies under it, mode 1 pushes the clips from the tick on back by its length, and
 * mode 2 (a free spot was already found) only adds it.
 */
public final class TickClipEdit implements ListPopulator, ListConsumer {
    public final int trackIndex;
    public final int index;
    public final long tick;
    public final Object payload;

    public TickClipEdit(int trackIndex, int clipIndex, long tick, Timeline timeline) {
        this.trackIndex = trackIndex;
        this.index = clipIndex;
        this.tick = tick;
        this.payload = timeline;
    }

    public TickClipEdit(int trackIndex, int mode, long tick, Clip clip) {
        this.trackIndex = trackIndex;
        this.index = mode;
        this.tick = tick;
        this.payload = clip;
    }

    @Override
    public void populate(ArrayList list) {
        if (trackIndex >= list.size()) {
            return;
        }
        if (payload instanceof Timeline) {
            Track2 track = (Track2) list.get(trackIndex);
            if (index < track.clips.size()) {
                track.splitClip(index, tick, (Timeline) payload);
            }
            return;
        }
        Track track = (Track) list.get(trackIndex);
        Clip copy = new Clip((Clip) payload);
        copy.setStart(tick);
        long end = tick + copy.length;
        if (index == 1) {
            for (Clip c : track.clips) {
                if (c.start >= tick) {
                    c.setStart(c.start + copy.length);
                }
            }
        } else if (index == 0) {
            // Clips are cut at both edges, then the pieces inside the new clip's span go.
            for (int i = track.clips.size() - 1; i >= 0; i--) {
                track.splitEvent(i, end);
                track.splitEvent(i, tick);
            }
            for (Iterator<Clip> it = track.clips.iterator(); it.hasNext(); ) {
                Clip c = it.next();
                if (c.start >= tick && c.getEnd() <= end) {
                    it.remove();
                }
            }
        }
        track.clips.add(copy);
        track.sortEvents();
    }
}
