/*
 * ListConsumer run over a list of tracks. When both the track index and the clip index are in
 * range, it can split that clip at ticks[1] and then at ticks[0]. It then passes the clip at index
 * result[0] to the consumer.
 */
package app.score;

import java.util.ArrayList;
import java.util.function.Consumer;

import app.edit.undo.ListConsumer;
import app.model.Track;

public final class RowSelectionVisitor implements ListConsumer {

   public final int trackIdx;
   public final int splitEvtIdx;
   public final long[] ticks;
   public final int[] result;
   public final Consumer consumer;

   public RowSelectionVisitor(int trackIdx, int splitEvtIdx, long[] ticks,
                              int[] result, Consumer consumer) {
      this.trackIdx = trackIdx;
      this.splitEvtIdx = splitEvtIdx;
      this.ticks = ticks;
      this.result = result;
      this.consumer = consumer;
   }

   @Override
   public final void populate(ArrayList list) {
      if (trackIdx < list.size() &&
            splitEvtIdx < ((Track)list.get(trackIdx)).clips.size()) {
         if (ticks != null) {
            ((Track)list.get(trackIdx)).splitEvent(splitEvtIdx, ticks[1]);
            // If the split at ticks[0] succeeds, the new piece sits right after the original, at
            // splitEvtIdx + 1. Otherwise result[0] keeps the caller's value.
            if (((Track)list.get(trackIdx)).splitEvent(splitEvtIdx,
                  ticks[0])) {
               result[0] = splitEvtIdx + 1;
            }
         }
         // The clip passed on is chosen by result[0], not by splitEvtIdx.
         consumer.accept(((Track)list.get(trackIdx)).clips.get(
               result[0]));
      }
   }
}
