/*
 * Updates a contiguous range of selected pages on each click. The range is stored in a
 * MutableState as an IntRange or as null.
 */
package app.capture;

import androidx.compose.runtime.MutableState;

public final class SelectionRangeUpdater implements kotlin.jvm.functions.Function1 {
    public final int maxSize;
    public final MutableState selection;

    public SelectionRangeUpdater(int maxSize, MutableState selection) {
        this.maxSize = maxSize;
        this.selection = selection;
    }

    @Override
    public final Object invoke(Object clickedPage) {
        // The argument must be a non-null Integer, since it is unboxed here.
        int page = (Integer) clickedPage;
        kotlin.ranges.IntProgression current = (kotlin.ranges.IntRange) selection.getValue();
        kotlin.ranges.IntRange updated;
        if (current == null) {
            updated = new kotlin.ranges.IntRange(page, page);
        } else {
            int first = current.getFirst();
            int last = current.getLast();
            int count = last - first + 1;
            if (first <= page && page <= last) {
                // Clicking inside the range shrinks it at its ends or restarts it at the clicked page
                updated = first == last ? null
                        : page == first ? new kotlin.ranges.IntRange(page + 1, last)
                        : page == last ? new kotlin.ranges.IntRange(first, page - 1) : new kotlin.ranges.IntRange(page, page);
            } else {
                // Clicking next to the range extends it while it is below the size limit
                updated = page == first - 1 && count < maxSize ? new kotlin.ranges.IntRange(page, last)
                        : page == last + 1 && count < maxSize ? new kotlin.ranges.IntRange(first, page) : new kotlin.ranges.IntRange(page, page);
            }
        }
        selection.setValue(updated);
        return kotlin.Unit.INSTANCE;
    }
}
