/*
 * Sets one fade on an audio clip as a ListPopulator step. It takes the audio track by index from
 * the given list and can split the clip at the start time and at the end time. It then sets a fade
 * in or a fade out on the clip whose index is held in positions[0].
 */
package app.score;

import java.util.ArrayList;

import app.model.AudioClip;
import app.model.Track2;
import app.web.Timeline;
import app.edit.undo.ListPopulator;

public final class FadePopulator implements ListPopulator {
    public final boolean fromStart;
    public final int mode;
    public final int[] positions;
    public final boolean repeat;
    public final boolean useSeconds;
    public final long startTime, endTime;
    public final int trackIndex, clipIndex;
    public final Timeline timeMap;

    @Override // app.edit.undo.ListPopulator
    public final void populate(ArrayList arrayList) {
        Track2 audioTrack = (Track2) arrayList.get(trackIndex);
        if (fromStart) {
            audioTrack.splitClip(clipIndex, startTime, timeMap);
        }
        // Only when the end split succeeds does positions[0] move to the clip after clipIndex, for
        // example from 2 to 3, and the shared array carries that index back to whoever passed it
        // in.
        if (repeat && audioTrack.splitClip(clipIndex, endTime, timeMap)) {
            positions[0] = clipIndex + 1;
        }
        AudioClip audioClip = (AudioClip) audioTrack.clips.get(positions[0]);
        // Mode 1 sets the fade in, mode 2 the fade out, and any other mode changes nothing; the
        // fade is 0 when useSeconds is set, otherwise the full clip length in milliseconds, so a
        // 2.5 s clip gives 2500.
        if (mode == 1) {
            audioClip.setFadeIn(useSeconds ? 0 : (int) (audioClip.durationSeconds() * 1000.0d));
        } else if (mode == 2) {
            audioClip.setFadeOut(useSeconds ? 0 : (int) (audioClip.durationSeconds() * 1000.0d));
        }
    }

    public FadePopulator(int trackIndex, boolean fromStart, int clipIndex, long startTime, Timeline timeMap, boolean repeat, long endTime, int[] positions, int mode, boolean useSeconds) {
        this.trackIndex = trackIndex;
        this.fromStart = fromStart;
        this.clipIndex = clipIndex;
        this.startTime = startTime;
        this.timeMap = timeMap;
        this.repeat = repeat;
        this.endTime = endTime;
        this.positions = positions;
        this.mode = mode;
        this.useSeconds = useSeconds;
    }
}
