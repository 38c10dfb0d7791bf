/*
 * Comparator whose ordering is fixed at construction by kind; each call casts both arguments to
 * the type that kind expects, so mixing types throws ClassCastException.
 */
package app.edit.undo;

import app.export.PixelData;
import app.export.TimedItem;

import app.model.Note;

import app.ui3.ChordOption;

import java.util.Comparator;

/**
 * kind selects the ordering. 0 orders ChordOptions by start and 2 orders by pitch. Any other value orders TimedItems by end.
 */
public final class SortComparator
implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object object, Object object2) {
        switch (kind) {
            case 0: {
                ChordOption option = (ChordOption)object;
                ChordOption option2 = (ChordOption)object2;
                return Float.compare(option.start, option2.start);
            }
            case 2: {
                Note note = (Note)object;
                Note note2 = (Note)object2;
                return Integer.compare(note.pitch, note2.pitch);
            }
        }
        TimedItem timedItem = (TimedItem)object;
        TimedItem timedItem2 = (TimedItem)object2;
        int end = timedItem.end;
        int end2 = timedItem2.end;
        // Equal ends fall back to visibility, with a non-visible item sorting before a visible
        // one; both items' data must be PixelData. Example: ends 10 and 10 with visibility false
        // and true put the first item first.
        if (end == end2) return Integer.compare(((PixelData)timedItem.data).visible ? 1 : 0, ((PixelData)timedItem2.data).visible ? 1 : 0);
        return Integer.compare(end, end2);
    }
}
