package app.ui3;

import app.model.Staff;

import com.sc.scorecreator.render.helper.SongPlayer64;

/**
 * Runnable that plays a single MIDI note on a given instrument for a given
 * track when run.
 */
public final class NoteRunnable implements Runnable {

    /** Player that will trigger the note. */
    public final SongPlayer64 player;

    /** Track the note belongs to. */
    public final app.model.Chord track;

    /** Instrument used to play the note. */
    public final Staff instrument;

    /** MIDI note key to play. */
    public final int note;

    /** Note velocity. */
    public final byte velocity;

    public NoteRunnable(SongPlayer64 player, app.model.Chord track, Staff instrument, int note, byte velocity) {
        this.player = player;
        this.track = track;
        this.instrument = instrument;
        this.note = note;
        this.velocity = velocity;
    }

    @Override
    public final void run() {
        // Unlike NoteScheduleTask, this does not check player.stopped. The note is narrowed to a
        // byte, so values above 127 wrap.
        this.player.playNote(this.track, this.instrument, (byte) this.note, this.velocity);
    }
}
