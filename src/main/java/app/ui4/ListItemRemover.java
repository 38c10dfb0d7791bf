/*
 * Removes the element at a fixed index from a list it is handed, for use by the undo code through
 * both list interfaces it implements. The mode decides how strictly the index is checked before
 * removal.
 */
package app.ui4;

import java.util.ArrayList;

import app.edit.undo.ListConsumer;
import app.edit.undo.ListPopulator;

public final class ListItemRemover implements ListConsumer, ListPopulator {
    public final int mode;
    public final int index;

    public ListItemRemover(int index, int mode) {
        this.mode = mode;
        this.index = index;
    }

    @Override
    public final void populate(ArrayList arrayList) {
        // Mode 0 checks both bounds, so any bad index leaves the list unchanged. Other modes check
        // only the upper bound and expect the index to be non-negative. The index is an int, so
        // remove(int) removes by position, not by value.
        switch (mode) {
            case 0:
                if (index >= 0 && index < arrayList.size()) {
                    arrayList.remove(index);
                    return;
                }
                return;
            case 1:
                int size = arrayList.size();
                int position = index;
                if (position < size) {
                    arrayList.remove(position);
                    return;
                }
                return;
            default:
                int count = arrayList.size();
                int target = index;
                if (target < count) {
                    arrayList.remove(target);
                    return;
                }
                return;
        }
    }
}
