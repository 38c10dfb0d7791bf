package app.score;

import java.util.ArrayList;

/**
 * What the takes dialog works on: the track panel, the take ids of one take group of a track, the
 * group's key and the recording range the takes are checked against (-1 when none).
 */
public final class EditorHost {
    public final TrackListView trackList;
    public final ArrayList keys;
    public final String filter;
    public final int trackIndex;
    public final long from;
    public final String group;
    public final long startTick;
    public final long endTick;

    public EditorHost(TrackListView trackList, ArrayList keys, String filter, int trackIndex, long from, String group,
                      long startTick, long endTick) {
        this.trackList = trackList;
        this.keys = keys;
        this.filter = filter;
        this.trackIndex = trackIndex;
        this.from = from;
        this.group = group;
        this.startTick = startTick;
        this.endTick = endTick;
    }
}
