package app.ui3;

import com.pdrogfer.mididroid.event.meta.Lyrics;

/**
 * One note (or rest) read by ScoreBuilder2 before it is notated: its start in beats (start is
 * snapped to the grid, originalStart is as read), its note event, the track it came from, the
 * lyric that goes with it, and whether it is a rest or a tied continuation.
 */
public final class ChordOption {
    public float start;
    public float originalStart;
    public ChordEvent noteEvent;
    public int track;
    public Lyrics lyric;
    public boolean rest;
    public boolean tied;
}
