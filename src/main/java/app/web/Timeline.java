package app.web;

import app.model.AudioClip;
import app.model.Chord;
import app.model.Measure;
import app.model.Score;
import app.model.Staff;
import app.model.TempoMarker;
import app.model.Track2;

import java.util.ArrayList;
import java.util.List;

/**
 * Tempo map of a song in play order: one TempoMarker per measure played, with repeats, endings
 * and jumps unfolded (Score.computeRows). Ticks count 1920 per whole note, so 480 per quarter. A
 * marker's position is its start tick, limit its length in ticks, index the measure index, and
 * bpm the measure's tempo (kept in Measure.width) in quarter notes per minute.
 */
public class Timeline {
    public final ArrayList<TempoMarker> markers = new ArrayList<>();
    public long endTick;

    public Timeline(Score song) {
        Staff longest = song.tracks.isEmpty() ? null : song.longestTrack();
        if (longest == null) {
            return;
        }
        int staffIndex = song.tracks.indexOf(longest);
        ArrayList rows = song.computeRows(0, false);
        long position = 0;
        for (Object o : rows) {
            Measure bar = (Measure) ((List) o).get(staffIndex);
            if (bar == null) {
                continue;
            }
            TempoMarker marker = new TempoMarker();
            marker.position = position;
            marker.limit = Math.max(1, (bar.timeSignature != null ? bar.timeSignature : song.timeSignature).getTicks());
            marker.index = longest.bars.indexOf(bar);
            marker.bpm = bar.width > 0 ? bar.width : song.tempo > 0 ? song.tempo : 100;
            markers.add(marker);
            position += marker.limit;
        }
        endTick = position;
    }

    /** The marker whose measure holds tick, or null before the first and past the last one. */
    public TempoMarker markerAt(long tick) {
        for (TempoMarker marker : markers) {
            if (tick >= marker.position && tick < marker.position + marker.limit) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Seconds from tick 0 to tick. Past the end the last tempo goes on; for example 960 ticks at
     * 120 bpm are one second.
     */
    public double toSeconds(long tick) {
        double seconds = 0.0;
        int bpm = 100;
        for (TempoMarker marker : markers) {
            bpm = marker.bpm;
            if (tick <= marker.position) {
                return seconds + (tick - marker.position) * 60.0 / (480.0 * bpm);
            }
            long ticks = Math.min(tick, marker.position + marker.limit) - marker.position;
            seconds += ticks * 60.0 / (480.0 * bpm);
            if (tick < marker.position + marker.limit) {
                return seconds;
            }
        }
        return seconds + (tick - endTick) * 60.0 / (480.0 * bpm);
    }

    /** The tick reached after the given seconds; the inverse of toSeconds. */
    public long toTicks(double seconds) {
        double elapsed = 0.0;
        int bpm = 100;
        for (TempoMarker marker : markers) {
            bpm = marker.bpm;
            double length = marker.limit * 60.0 / (480.0 * bpm);
            if (seconds < elapsed + length) {
                return marker.position + Math.round((seconds - elapsed) * 480.0 * bpm / 60.0);
            }
            elapsed += length;
        }
        return endTick + Math.round((seconds - elapsed) * 480.0 * bpm / 60.0);
    }

    /** Start tick of the first pass of measure measureIndex, or the end for a later index. */
    public static long measureToTick(int measureIndex, Score song) {
        Timeline timeline = new Timeline(song);
        for (TempoMarker marker : timeline.markers) {
            if (marker.index >= measureIndex) {
                return marker.position;
            }
        }
        return timeline.endTick;
    }

    /** Ticks of one beat of the marker's measure: 480 in 4/4, 720 in 6/8. */
    public static int beatTicks(TempoMarker marker, Score song) {
        Staff longest = song.tracks.isEmpty() ? null : song.longestTrack();
        Measure bar = longest != null && marker.index >= 0 && marker.index < longest.bars.size()
                ? longest.bars.get(marker.index) : null;
        if (bar == null || bar.timeSignature == null) {
            bar = new Measure();
            bar.timeSignature = song.timeSignature;
        }
        return bar.getBeatDisplay().getTicks();
    }

    /**
     * Moves every clip of the audio tracks that starts at or after from by delta, never before
     * from, like Track.shiftEvents does for midi clips.
     */
    public static void shiftTime(ArrayList<Track2> tracks, long from, long delta) {
        for (Track2 track : tracks) {
            for (AudioClip clip : track.clips) {
                if (clip.start >= from) {
                    clip.start = Math.max(from, clip.start + delta);
                }
            }
            track.sortClips();
        }
    }

    /** Start tick of measure measureIndex in play order. */
    public static long startTimeOf(int measureIndex, Score song) {
        return measureToTick(measureIndex, song);
    }

    /** Ticks a beat group lasts: the shortest of its chords. */
    public static int durationOf(List group) {
        int ticks = 0;
        for (Object o : group) {
            int length = ((Chord) o).getDurationTicks();
            if (ticks == 0 || length < ticks) {
                ticks = length;
            }
        }
        return ticks;
    }

    /**
     * The beat nearest to tick, on the grid of the measure holding it (past the end, the last
     * measure's grid goes on); the result is never below 0.
     */
    public long snap(long tick, Score song) {
        if (markers.isEmpty()) {
            return Math.max(0L, tick);
        }
        TempoMarker marker = markerAt(tick);
        if (marker == null) {
            marker = tick < 0 ? markers.get(0) : markers.get(markers.size() - 1);
        }
        int beat = Math.max(1, beatTicks(marker, song));
        long offset = Math.round((double) (tick - marker.position) / beat) * beat;
        return Math.max(0L, marker.position + offset);
    }
}
