/*
 * Inserts a copy of an audio clip into the track at sectionIndex, placed at startTick clamped to
 * zero. Mode 0 first splits existing clips over the new clip's span, mode 1 splits and shifts
 * later material by the clip's length, and any other mode inserts without changing the existing
 * clips.
 */
package app.score;

import app.edit.undo.ListPopulator;
import app.model.AudioClip;
import app.model.Clip;
import app.model.ClipEditor;
import app.model.Track2;
import app.web.Timeline;

import java.util.ArrayList;

public final class ClipInsertCallback implements ListPopulator {

    public final int sectionIndex;

    public final Timeline tempoMap;

    public final AudioClip clip;

    public final long startTick;

    public final int mode;


    public ClipInsertCallback(int sectionIndex, Timeline tempoMap, AudioClip clip, long startTick, int mode) {
        this.sectionIndex = sectionIndex;
        this.tempoMap = tempoMap;
        this.clip = clip;
        this.startTick = startTick;
        this.mode = mode;
    }


    @Override
    public final void populate(ArrayList list) {
        // An index beyond the list leaves every track untouched.
        if (this.sectionIndex < list.size()) {
            Track2 track = (Track2) list.get(this.sectionIndex);
            Clip selectedClip = ClipEditor.selectedClip;
            // Working on a copy leaves the template clip unchanged, so the callback can run again.
            AudioClip clip = new AudioClip(this.clip);
            clip.setStart(Math.max(0L, this.startTick));
            Timeline tempoMap = this.tempoMap;
            long endSample = clip.endSample(tempoMap);
            int mode = this.mode;
            if (mode == 0) {
                ClipEditor.splitClips(track, tempoMap, clip.start, endSample);
            } else if (mode == 1) {
                ClipEditor.splitAndShift(track, tempoMap, clip.start, endSample - clip.start);
            }
            track.clips.add(clip);
            // Clips are appended, then sorted again so the track's order holds.
            track.sortClips();
        }
    }

}
