/*
 * Splits one clip event on one track in a list of Tracks, given group and item indices. With a
 * non-negative start it splits at the end position and then at the start position. Otherwise it
 * splits once at the fallback position. It reports a following index through a caller-owned
 * one-element array.
 */
package app.score;

import app.edit.undo.ListConsumer;
import app.model.Track;

import java.util.ArrayList;

public final class ItemUpdateAction implements ListConsumer {
    public final int groupIndex;
    public final int itemIndex;
    public final long startValue;
    public final long endValue;
    public final long fallbackValue;
    public final int[] resultOut;

    public ItemUpdateAction(int groupIndex, int itemIndex, long startValue, long endValue,
                            int[] resultOut, long fallbackValue) {
        this.groupIndex = groupIndex;
        this.itemIndex = itemIndex;
        this.startValue = startValue;
        this.endValue = endValue;
        this.resultOut = resultOut;
        this.fallbackValue = fallbackValue;
    }

    @Override
    public final void populate(ArrayList t) {
        // Indices at or past the list or clip count make the action do nothing, and resultOut is
        // then left untouched.
        if (groupIndex < t.size()
                && itemIndex < ((Track) t.get(groupIndex)).clips.size()) {
            // A negative startValue selects the single split at fallbackValue instead of the
            // end-then-start pair.
            if (startValue >= 0) {
                ((Track) t.get(groupIndex)).splitEvent(itemIndex, endValue);

                // Both splits target the same itemIndex, end first and then start, and
                // resultOut[0] is written only when this start split returns true.
                boolean splitAtStart = ((Track) t.get(groupIndex)).splitEvent(itemIndex, startValue);
                if (splitAtStart) {
                    // Hand the following index back to the caller.
                    resultOut[0] = itemIndex + 1;
                }
            } else {
                ((Track) t.get(groupIndex)).splitEvent(itemIndex, fallbackValue);
            }
        }
    }
}
