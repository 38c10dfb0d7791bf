package app.ui3;

import app.model.Staff;

import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimerTask;

/**
 * A {@link TimerTask} that plays a batch of notes on an instrument for a given
 * track once the timer fires, unless the {@code SongPlayer64} has stopped.
 */
public final class NoteScheduleTask extends TimerTask {

    /** Player that will actually trigger the notes. */
    public final SongPlayer64 player;

    /** MIDI note keys to play (each is cast to a byte). */
    public final ArrayList notes;

    /** Track the notes belong to. */
    public final app.model.Chord track;

    /** Instrument used to play the notes. */
    public final Staff instrument;

    /** Note velocity applied to all scheduled notes. */
    public final byte velocity;

    /** Creates the task; arguments are stored and consumed in {@link #run()}. */
    public NoteScheduleTask(SongPlayer64 player, ArrayList notes, app.model.Chord track, Staff instrument, byte velocity) {
        // The list is stored as given, not copied, so changes made before the task fires change
        // what is played.
        this.player = player;
        this.notes = notes;
        this.track = track;
        this.instrument = instrument;
        this.velocity = velocity;
    }

    @Override
    public final void run() {
        // Nothing to play once the player has stopped; otherwise trigger each
        // scheduled note.
        if (!this.player.stopped) {
            // stopped is checked once before the batch, not before each note. Each element must be
            // an Integer, otherwise ClassCastException. Values above 127 wrap when narrowed to a
            // byte.
            Iterator it = this.notes.iterator();
            while (it.hasNext()) {
                // Every note in the batch uses the same track, instrument and velocity.
                this.player.playNote(this.track, this.instrument, (byte) ((Integer) it.next()).intValue(), this.velocity);
            }
        }
    }
}
