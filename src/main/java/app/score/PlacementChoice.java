package app.score;

import java.util.function.IntConsumer;

import app.model.AudioClip;
import app.model.Clip;

/**
 * Places a clip once the user picked how (0 overwrite, 1 push later clips, 2 next free spot):
 * kind 0 a MIDI clip, any other kind an audio clip.
 */
public final class PlacementChoice implements IntConsumer {
    public final TrackListView panel;
    public final Object clip;
    public final int trackIndex;
    public final long tick;
    public final int kind;

    public PlacementChoice(TrackListView panel, Object clip, int trackIndex, long tick, int kind) {
        this.panel = panel;
        this.clip = clip;
        this.trackIndex = trackIndex;
        this.tick = tick;
        this.kind = kind;
    }

    @Override
    public void accept(int mode) {
        if (kind == 0) {
            panel.placeMidiClip(trackIndex, mode, tick, (Clip) clip);
        } else {
            panel.placeAudioClip((AudioClip) clip, trackIndex, tick, mode);
        }
    }
}
