package app.edit.undo;

import app.export.PixelData;
import app.export.TimedItem;

import app.model.Note;

import app.ui3.PlaybackState;

import java.util.Comparator;

/**
 * kind selects the ordering. 0 orders by startTime and 1 by the float stored under e2.o_2.n. 2
 * orders by pitch. Any other value orders TimedItems by end.
 */
public final class SortComparator
implements Comparator {
    public final int kind;

    public SortComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object object, Object object2) {
        switch (kind) {
            case 0: {
                PlaybackState playbackState = (PlaybackState)object;
                PlaybackState playbackState2 = (PlaybackState)object2;
                return Float.compare(playbackState.startTime, playbackState2.startTime);
            }
            case 1: {
                e2.l_2 first = (e2.l_2)object;
                e2.l_2 second = (e2.l_2)object2;
                // A missing value compares as 0.
                Object fallback = 0.0f;
                e2.h_2 config = first.d;
                e2.r_2 key = e2.o_2.n;
                Object object3 = config.a.get(key);
                float f = ((Number)(object3 == null ? fallback : object3)).floatValue();
                Object object4 = second.d.a.get(key);
                return Float.compare(f, ((Number)(object4 != null ? object4 : fallback)).floatValue());
            }
            case 2: {
                Note note = (Note)object;
                Note note2 = (Note)object2;
                return Integer.compare(note.pitch, note2.pitch);
            }
        }
        TimedItem timedItem = (TimedItem)object;
        TimedItem timedItem2 = (TimedItem)object2;
        int n3 = timedItem.end;
        int n4 = timedItem2.end;
        // For equal ends, an item whose data is not visible sorts before a visible one.
        if (n3 == n4) return Integer.compare(((PixelData)timedItem.data).visible ? 1 : 0, ((PixelData)timedItem2.data).visible ? 1 : 0);
        return Integer.compare(n3, n4);
    }
}
