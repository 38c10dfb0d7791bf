package app.score;

/**
 * Where the loop library opened from the track panel puts its loop: the panel and the range
 * (start, and end or -1 without a range).
 */
public final class LoopInsertCallback {
    public final TrackListView host;
    public final long start;
    public final long end;

    public LoopInsertCallback(TrackListView host, long start, long end) {
        this.host = host;
        this.start = start;
        this.end = end;
    }
}
