/*
 * Comparator whose ordering rule is picked by kind, with keys cast to the matching type for that
 * rule.
 */
package app.model;

import java.util.ArrayList;
import java.util.Comparator;

public final class SlotComparator implements Comparator {
    public final int kind;
    /**
     * Sort keys: an index list, a Section, a LyricAccess or an array of selectors, depending on kind.
     */
    public final Object keys;

    public SlotComparator(Object keys, int kind) {
        this.kind = kind;
        this.keys = keys;
    }

    @Override
    public final int compare(Object left, Object right) {
        int result;
        switch (this.kind) {
            // Kind 0: left and right are indices, ordered ascending by the Integer stored at those
            // positions in the list.
            case 0: {
                ArrayList list = (ArrayList) this.keys;
                Integer first = (Integer) left;
                Integer second = (Integer) right;
                return Integer.compare((Integer) list.get(first), (Integer) list.get(second));
            }
            // Kind 1: left and right are indices into section.clips, ordered by descending start,
            // since the left clip's start is subtracted from the right's.
            case 1: {
                Section section = (Section) this.keys;
                Integer first = (Integer) left;
                Integer second = (Integer) right;
                return ((SlotState) section.clips.get(second)).start - ((SlotState) section.clips.get(first)).start;
            }
            // Kind 2: ascending by the end time the accessor reports for each item.
            case 2: {
                MetadataAccessor lyricAccess = (MetadataAccessor) this.keys;
                return Long.compare(lyricAccess.getEndTime(left), lyricAccess.getEndTime(right));
            }
        }
        // Any other kind: keys is an array of selectors applied in order, and the first non-zero
        // comparison decides; if all keys tie, the result is 0.
        kotlin.jvm.functions.Function1[] selectors = (kotlin.jvm.functions.Function1[]) this.keys;
        result = 0;
        for (kotlin.jvm.functions.Function1 selector : selectors) {
            Comparable key1 = (Comparable) selector.invoke(left);
            Comparable key2 = (Comparable) selector.invoke(right);
            int c = kotlin.comparisons.ComparisonsKt.compareValues(key1, key2);
            if (c != 0) {
                result = c;
                break;
            }
        }

        return result;
    }
}
