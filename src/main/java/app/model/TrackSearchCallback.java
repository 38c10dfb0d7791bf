package app.model;

import app.web.Timeline;

import java.util.ArrayList;

/**
 * Splits the audio clip at the given index of a track at a tick, for the section labelling in
 * music.Localization.updateSectionLabels.
 */
public final class TrackSearchCallback implements TickListener {
    public final Track2 track;
    public final Timeline timeline;
    public final ArrayList clips;
    public final int kind;

    public TrackSearchCallback(Track2 track, Timeline timeline, ArrayList clips, int kind) {
        this.track = track;
        this.timeline = timeline;
        this.clips = clips;
        this.kind = kind;
    }

    @Override
    public void onTick(int index, long tick) {
        track.splitClip(index, tick, timeline);
    }
}
