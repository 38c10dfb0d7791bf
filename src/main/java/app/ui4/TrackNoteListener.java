/*
 * Serves two roles, chosen by constructor. Built with a Clip, it is a ListConsumer that inserts
 * the clip into the track at position. Built with a SongEditingActivity, it is a NoteListener that
 * forwards notes for that track position. Calling the other role's method fails the cast on
 * target.
 */
package app.ui4;

import app.edit.undo.ListConsumer;
import app.model.Clip;
import app.model.Track;
import app.ui3.NoteListener;
import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;

public final class TrackNoteListener implements NoteListener, ListConsumer {
    public final int position;
    public final Object target;

    public TrackNoteListener(int idx, Clip event) {
        this.position = idx;
        this.target = event;
    }

    public TrackNoteListener(SongEditingActivity owner, int idx) {
        this.target = owner;
        this.position = idx;
    }

    @Override
    public void populate(ArrayList tracks) {
        Clip clip = (Clip) this.target;
        float[] factors = SongEditingActivity.zoomFactors;
        int trackCount = tracks.size();
        int pos = this.position;
        // An index at or past the end of the list is ignored; the clip is added and the track
        // re-sorted only when that track exists.
        if (pos < trackCount) {
            ((Track) tracks.get(pos)).clips.add(clip);
            ((Track) tracks.get(pos)).sortEvents();
        }
    }

    @Override
    public void onNoteEvent(int pitch, long duration, int velocity) {
        SongEditingActivity activity = (SongEditingActivity) this.target;
        float[] factors = SongEditingActivity.zoomFactors;
        int pos = this.position;
        // 0x90 is a MIDI note-on, sent for track pos with time 0.
        activity.handleMidiEvent(pos, 0x90, pitch, 0L, velocity);
    }
}
