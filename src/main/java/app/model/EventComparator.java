package app.model;

import app.export.TimedItem;

import java.util.Comparator;

/**
 * Orders timed events ascending; the sort is stable, so events at the same time keep the order
 * they were added in. Kind 0 compares NoteEvents by tick, kind 3 compares TimedItems by their end
 * (the tick they are written at).
 */
public final class EventComparator implements Comparator {
    public final int kind;

    public EventComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 3:
                return Integer.compare(((TimedItem) a).end, ((TimedItem) b).end);
            default:
                return Long.compare(((NoteEvent) a).tick, ((NoteEvent) b).tick);
        }
    }
}
