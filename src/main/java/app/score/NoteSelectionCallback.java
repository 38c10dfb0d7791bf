/*
 * Acts as a ListPopulator over a list of Track2 objects. startIndex picks the track and noteIndex
 * picks the clip within it. The clip may first be cut at the optional bounds; the resulting clip
 * then goes to onSelect, and its final index is written to resultIndex[0] for the caller. If
 * either index is out of range, the call changes nothing.
 */
package app.score;

import app.edit.undo.ListPopulator;
import app.model.AudioClip;
import app.model.Track2;
import app.web.Timeline;
import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Splits the chosen clip at the given bounds, selects it and trims it so it ends
 * before the next clip on the track.
 */
public final class NoteSelectionCallback implements ListPopulator {
    public final int startIndex;
    public final int noteIndex;
    /**
     * A one-element out-parameter for the clip's index after any splits; it is left untouched when
     * the indices are out of range.
     */
    public final int[] resultIndex;
    public final long[] bounds;
    public final Timeline timing;
    public final Consumer onSelect;

    public NoteSelectionCallback(int startIndex, int noteIndex, int[] resultIndex,
                                 long[] bounds, Timeline timing, Consumer onSelect) {
        this.startIndex = startIndex;
        this.noteIndex = noteIndex;
        this.resultIndex = resultIndex;
        this.bounds = bounds;
        this.timing = timing;
        this.onSelect = onSelect;
    }

    @Override
    public final void populate(ArrayList list) {
        int index = noteIndex;
        // An out-of-range track or clip index turns populate into a no-op: nothing is split,
        // onSelect is not called and resultIndex keeps its value.
        if (startIndex < list.size() && index < ((Track2) list.get(startIndex)).clips.size()) {
            Track2 track = (Track2) list.get(startIndex);
            long boundStart = bounds != null ? bounds[0] : -1L;
            long boundEnd = bounds != null ? bounds[1] : -1L;
            ArrayList clips = track.clips;
            AudioClip original = (AudioClip) clips.get(index);
            // Bounds apply only with a non-negative start and an end past it; null bounds become
            // -1 on both sides, so no split happens.
            boolean hasBounds = boundStart >= 0L && boundEnd > boundStart;
            // A cut is made only when the bound lies more than 30 units inside the clip; with a
            // clip start of 1000, a bound of 1020 is ignored and 1040 splits.
            boolean needStartSplit = hasBounds && boundStart > original.start + 30L;
            boolean needEndSplit = hasBounds && boundEnd < original.endSample(timing) - 30L;

            // The end is cut first so the start cut can still work at the same index; a successful
            // start cut moves the wanted middle piece to index + 1.
            if (needEndSplit) {
                track.splitClip(index, boundEnd, timing);
            }
            if (needStartSplit && track.splitClip(index, boundStart, timing)) {
                index++;
            }

            AudioClip selected = (AudioClip) clips.get(index);
            onSelect.accept(selected);
            int clipCount = clips.size();
            // nextStart becomes the earliest start of any clip after the selected one, skipping
            // muted clips in the same non-empty takeGroup; Long.MAX_VALUE means no clip follows.
            long nextStart = Long.MAX_VALUE;
            for (int i = 0; i < clipCount; i++) {
                AudioClip other = (AudioClip) clips.get(i);
                boolean mutedSameTake = selected.takeGroup != null
                        && selected.takeGroup.length() > 0
                        && selected.takeGroup.equals(other.takeGroup)
                        && other.muted;
                if (other != selected && !mutedSameTake && other.start > selected.start) {
                    nextStart = Math.min(nextStart, other.start);
                }
            }
            // The clip is trimmed only if it runs past the next clip. Its new length is the sample
            // count up to nextStart, floored at 2205. The fade-out is then capped at the new
            // duration in milliseconds, so a 0.5 s clip with an 800 ms fade gets 500.
            if (nextStart != Long.MAX_VALUE && selected.endSample(timing) > nextStart) {
                selected.setLength(Math.max(2205L, selected.countSamplesBetween(timing, selected.start, nextStart)));
                selected.setFadeOut((int) Math.min(selected.fadeOut, selected.durationSeconds() * 1000.0d));
            }
            resultIndex[0] = index;
        }
    }
}
