/*
 * Replays a clip insertion as an undo step: the constructor captures a track index and every clip
 * argument, and populate later applies them to whatever track list it is handed. populate looks up
 * the Track2 at the stored index and forwards the captured values to Track2.addClips in the same
 * order they were given.
 */
package app.ui4;

import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;

import app.edit.undo.ListPopulator;
import app.model.Track2;
import app.web.Timeline;

/**
 * Undo populator that adds clips to the track at a fixed index. All arguments are captured at
 * construction and passed unchanged to Track2.addClips.
 */
public final class ElementCallback implements ListPopulator {
    public final int index;
    public final Timeline source;
    public final String name;
    public final long startTick;
    /**
     * Holds the list reference passed to the constructor, so changes made to that list before
     * populate runs reach addClips.
     */
    public final ArrayList items;
    public final long endTick;
    public final String label;
    public final double tempo;
    public final long beatStart;
    public final long beatEnd;

    public ElementCallback(int index, Timeline source, String name, long startTick, ArrayList items, long endTick, String label, double tempo, long beatStart, long beatEnd) {
        this.index = index;
        this.source = source;
        this.name = name;
        this.startTick = startTick;
        this.items = items;
        this.endTick = endTick;
        this.label = label;
        this.tempo = tempo;
        this.beatStart = beatStart;
        this.beatEnd = beatEnd;
    }

    @Override
    public final void populate(ArrayList list) {
        float[] speeds = SongEditingActivity.beatLengths;
        // Bounds guard: an index at or past the list size skips the step instead of throwing.
        // Example: index 3 on a three-element list does nothing.
        if (this.index < list.size()) {
            Track2 task = (Track2) list.get(this.index);
            Timeline source = this.source;
            String name = this.name;
            long startTick = this.startTick;
            ArrayList items = this.items;
            long endTick = this.endTick;
            String label = this.label;
            double tempo = this.tempo;
            long beatStart = this.beatStart;
            long beatEnd = this.beatEnd;
            Track2.addClips(task, source, name, startTick, items, endTick, label, tempo, beatStart, beatEnd);
        }
    }
}
