package app.ui3;

import app.model.Staff;

import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimerTask;

/**
 * Generic timer task that either sends note-off for a batch of MIDI notes or
 * starts a note at full velocity on the channel mapped to a staff.
 */
public final class PlaybackTask extends TimerTask {

    /** Execution mode: 0 handles the note list, any other value starts a single note. */
    public final int mode;

    /** Player that will actually trigger the notes / MIDI events. */
    public final SongPlayer64 player;

    /** Either an ArrayList of note keys (mode 0) or a Staff (other modes). */
    public final java.io.Serializable payload;

    /** Channel in mode 0, note in the other modes. */
    public final int channel;

    /**
     * payload must be an ArrayList of Integer when mode is 0, and a Staff for any other mode. A
     * mismatch throws ClassCastException in run.
     */
    public PlaybackTask(SongPlayer64 player, java.io.Serializable payload, int channel, int mode) {
        this.mode = mode;
        this.player = player;
        this.payload = payload;
        this.channel = channel;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Send note-off for every note of the provided list on the configured channel.
                Iterator it = ((ArrayList) this.payload).iterator();
                while (it.hasNext()) {
                    // The channel and each note key are narrowed to a byte.
                    this.player.noteOff((byte) this.channel, (byte) ((Integer) it.next()).intValue());
                }
                return;
            default:
                // Start the note at velocity 127 on the channel mapped to the staff.
                this.player.noteOn((byte) ((Integer) this.player.staffChannels.get((Staff) this.payload)).intValue(), (byte) this.channel, (byte) 127);
                return;
        }
    }
}
