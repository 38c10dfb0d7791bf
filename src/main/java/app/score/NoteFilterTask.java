/*
 * Runs a section-label update for one Track2 when handed a list of tracks. populate takes the
 * track at the fixed index and builds two helpers from the Timeline given at construction: a
 * ClipTimeMapper created with the value 4, and a TrackSearchCallback over the track's clips. Both
 * are passed, with key, filter and the tick range, to Localization.updateSectionLabels. The
 * boolean result lands in results[0] for the caller to read.
 */
package app.score;

import java.util.ArrayList;
import app.edit.undo.ListPopulator;
import music.Localization;
import app.model.Track2;
import app.model.TrackSearchCallback;
import ha.ClipTimeMapper;
import app.web.Timeline;

public final class NoteFilterTask implements ListPopulator {

    public final int index;
    public final long startTick;
    public final String filter;
    public final Timeline player;
    public final long endTick;
    public final String key;
    public final boolean[] results;

    public NoteFilterTask(int index, boolean[] results, String key, String filter, long startTick, long finalEndTick, Timeline player) {
        this.index = index;
        this.results = results;
        this.key = key;
        this.filter = filter;
        this.startTick = startTick;
        this.endTick = finalEndTick;
        this.player = player;
    }

    @Override
    public final void populate(ArrayList clips) {
        // An out-of-range index leaves results[0] unchanged.
        if (index < clips.size()) {
            Track2 clip = (Track2) clips.get(index);
            ArrayList notes = clip.clips;
            ClipTimeMapper mapper = new ClipTimeMapper(player, 4);
            // The local player shadows the field; this.player is the Timeline passed in at
            // construction.
            TrackSearchCallback player = new TrackSearchCallback(clip, this.player, notes, 0);
            boolean available = Localization.updateSectionLabels(key, filter, notes, startTick, endTick, mapper, player);
            results[0] = available;
        }

    }
}
