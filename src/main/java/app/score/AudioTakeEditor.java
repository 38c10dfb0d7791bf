package app.score;

import app.model.AudioClip;
import app.model.MetadataAccessor;
import app.model.TickListener;
import app.model.Track2;
import app.web.Timeline;
import music.Localization;

/**
 * The take view of an audio track's clips for the take edits: a clip's group (name) is its take
 * group, which setLabel writes, its label its source key ("file|name"), its span runs from its
 * start to its end on the timeline, "enabled" is muted (a hidden take), and a cut splits the clip
 * at the tick.
 */
public final class AudioTakeEditor implements MetadataAccessor, TickListener {
    public final Track2 track;
    public final Timeline timeline;

    public AudioTakeEditor(Track2 track, Timeline timeline) {
        this.track = track;
        this.timeline = timeline;
    }

    @Override
    public boolean isEnabled(Object item) {
        return ((AudioClip) item).muted;
    }

    @Override
    public String getLabel(Object item) {
        return Localization.sourceKey((AudioClip) item);
    }

    @Override
    public void setLabel(Object item, String label) {
        ((AudioClip) item).takeGroup = label;
    }

    @Override
    public long getStartTime(Object item) {
        return ((AudioClip) item).start;
    }

    @Override
    public long getEndTime(Object item) {
        return ((AudioClip) item).endSample(timeline);
    }

    @Override
    public String getName(Object item) {
        return ((AudioClip) item).takeGroup;
    }

    @Override
    public void setEnabled(Object item, boolean enabled) {
        ((AudioClip) item).muted = enabled;
    }

    @Override
    public void onTick(int index, long tick) {
        track.splitClip(index, tick, timeline);
    }
}
