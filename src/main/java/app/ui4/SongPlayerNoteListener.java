/*
 * Forwards each note event to a SongPlayer64 as a MIDI note-on (status 144) on a fixed channel; if
 * a NoteRecorder callback was given, it also posts a DelayedNoteTask with the note, velocity and
 * duration to the UI thread.
 */
package app.ui4;

import app.ui3.NoteListener;
import app.ui3.NoteRecorder;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.SongPlayer64;

public final class SongPlayerNoteListener implements NoteListener {
    public final SongEditingActivity activity;
    public final NoteRecorder callback;
    public final int channel;
    public final SongPlayer64 player;

    public SongPlayerNoteListener(SongEditingActivity activity, SongPlayer64 player, int ch, NoteRecorder callback) {
        this.activity = activity;
        this.player = player;
        this.channel = ch;
        this.callback = callback;
    }

    @Override
    public final void onNoteEvent(int note, long duration, int velocity) {
        float[] factors = SongEditingActivity.zoomFactors;
        this.player.sendMidi(this.channel, 144, note, velocity);
        NoteRecorder cb = this.callback;
        if (cb != null) {
            // The callback is reached only through runOnUiThread, never on the calling thread.
            DelayedNoteTask task = new DelayedNoteTask(cb, note, velocity, duration);
            this.activity.runOnUiThread(task);
        }
    }
}
