/*
 * Wraps one Track so it can act as list populator, tick listener and span listener. populate adds
 * a copy, onTick splits an event, and onSpan relabels sections.
 */
package app.model;

import music.Localization;
import java.util.ArrayList;

import app.edit.undo.ListConsumer;

public final class ListDelegate implements SpanListener, TickListener, ListConsumer {

    public final Track target;

    public ListDelegate(Track self) {
        target = self;
    }

    @Override
    public void populate(ArrayList list) {
        list.add(new Track(target));
    }

    @Override
    public void onTick(int track, long ms) {
        target.splitEvent(track, ms);
    }

    @Override
    public void onSpan(String para, String line, long start, long end) {
        Track track = target;
        // The callback passed on is a new delegate wrapping the same track.
        Localization.updateSectionLabels(para, line, track.clips, start, end, Localization.cachePool, new ListDelegate(track));
    }
}
