/*
 * A ListConsumer that merges a chord list into one track. populate does nothing when index is past
 * the end of the list. When chords is not empty, Localization.linkTiedNotes writes them into the
 * track's clips, using the shared cachePool and a ListDelegate over the track, and then the
 * track's events are sorted.
 */
package app.ui4;

import app.edit.undo.ListConsumer;
import app.model.ListDelegate;
import music.Localization;
import app.model.Track;
import app.overlay.OverlayLauncher;

import java.util.ArrayList;
import java.util.List;

public final class SectionChordUpdater implements ListConsumer {
    public final int index;
    public final boolean flag;
    public final List chords;
    public SectionChordUpdater(int index, List chords, boolean flag) {
        this.index = index; this.chords = chords; this.flag = flag;
    }
    @Override public final void populate(ArrayList list) {
        if (index >= list.size()) return;
        Track track = (Track)list.get(index);
        // An empty chord list leaves the track's clips and event order untouched.
        if (!chords.isEmpty()) {
            ArrayList clips = track.clips;
            OverlayLauncher overlayLauncher = Localization.cachePool;
            ListDelegate del = new ListDelegate(track);
            Localization.linkTiedNotes(chords, clips, flag, overlayLauncher, del);
            track.sortEvents();
        }
    }
}
