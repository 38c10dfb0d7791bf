/*
 * Runs a section-label update for one track when handed a list of tracks. populate takes the Track
 * at the fixed index and passes its clips, the tick range, key and filter to
 * Localization.updateSectionLabels, together with the shared cachePool and a ListDelegate wrapping
 * that track. The boolean result is written into results[0], a one-element array the creator keeps
 * in order to read it afterwards.
 */
package app.score;

import java.util.ArrayList;
import app.edit.undo.ListConsumer;
import app.model.ListDelegate;
import music.Localization;
import app.model.Track;

public final class LaneFilterTask implements ListConsumer {

    public final int index;
    public final long startTick;
    public final String filter;
    public final long endTick;
    public final String key;
    public final boolean[] results;

    public LaneFilterTask(int index, boolean[] results, String key, String filter, long startTick, long finalEndTick) {
        this.index = index;
        this.results = results;
        this.key = key;
        this.filter = filter;
        this.startTick = startTick;
        this.endTick = finalEndTick;
    }

    @Override
    public final void populate(ArrayList clips) {
        // When the index is past the end of the list, results[0] keeps whatever value it already
        // held.
        if (index < clips.size()) {
            Track clip = (Track) clips.get(index);
            ArrayList notes = clip.clips;
            ListDelegate player = new ListDelegate(clip);
            boolean available = Localization.updateSectionLabels(key, filter, notes, startTick, endTick, Localization.cachePool, player);
            results[0] = available;
        }

    }
}
