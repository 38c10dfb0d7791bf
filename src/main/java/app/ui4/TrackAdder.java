/*
 * Adds an audio clip to a list of tracks when the edit runs. The clip goes onto the track at
 * trackIndex, or onto a new track with trackName appended to the list when the index is out of
 * range, such as -1.
 */
package app.ui4;

import app.edit.undo.ListPopulator;
import app.loops.ValueHolder;
import app.model.AudioClip;
import app.model.Score;
import app.model.Track2;
import app.web.Timeline;

import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;

public final class TrackAdder implements ListPopulator {
    public final SongEditingActivity editor;
    public final int trackIndex;
    public final String trackName;
    public final ValueHolder data;
    public final long time;

    public TrackAdder(SongEditingActivity editor, int trackIndex, String trackName, ValueHolder data, long time) {
        this.editor = editor;
        this.trackIndex = trackIndex;
        this.trackName = trackName;
        this.data = data;
        this.time = time;
    }

    @Override
    public final void populate(ArrayList list) {
        float[] fs = SongEditingActivity.beatLengths;
        int index = this.trackIndex;
        Track2 track;
        if (index >= 0 && index < list.size()) {
            track = (Track2) list.get(index);
        } else {
            track = new Track2(this.trackName);
            list.add(track);
        }
        AudioClip clip = new AudioClip();
        ValueHolder data = this.data;
        String name = (String) data.owner;
        // Null file or clip names become empty strings, so the clip always holds non-null text.
        clip.file = name == null ? "" : name;
        String clipName = (String) data.data;
        clip.name = clipName != null ? clipName : "";
        long time = this.time;
        clip.setStart(time);
        // timeUs sets the clip length and also fileFrames, which is floored at 0 so a negative
        // value cannot reach the frame count.
        clip.setLength(data.timeUs);
        clip.fileFrames = Math.max(0L, data.timeUs);
        Score song = editor.currentSong;
        // The clip's tempo is read from a timeline built over the current song at the clip's start
        // time.
        clip.setTempo(AudioClip.getTempoAt(time, new Timeline(song), song));
        track.clips.add(clip);
    }
}
