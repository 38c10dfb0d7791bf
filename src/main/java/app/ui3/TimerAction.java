package app.ui3;

import com.sc.scorecreator.RecordingActivity;
import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.TimerTask;

/**
 * Generic one-shot {@link TimerTask} whose behaviour is selected by an {@code actionType} code.
 * Codes 0 and 1 send pitch-bend value 8192 on a channel of the {@code SongPlayer64}
 * unless it has stopped; any other code releases a still active note in the
 * {@code RecordingActivity}.
 */
public final class TimerAction extends TimerTask {

    /** Operation selector; see {@link #run()} for the meaning of each value. */
    public final int actionType;

    /** Target object, interpreted according to {@code actionType}. */
    public final Object target;

    /** Channel (codes 0 and 1) or note (other codes) passed along to the player / activity. */
    public final int channelIndex;

    /** Creates a new task; arguments are stored and later read by {@link #run()}. */
    public TimerAction(int channelIndex, int actionType, Object target) {
        this.actionType = actionType;
        this.target = target;
        this.channelIndex = channelIndex;
    }

    @Override
    public final void run() {
        // The target must match the code: a SongPlayer64 for codes 0 and 1, and a
        // RecordingActivity otherwise. Any other type throws ClassCastException. Codes 0 and 1
        // behave the same.
        switch (this.actionType) {
            case 0:
                // Send pitch-bend value 8192 (the centre) unless the player has stopped.
                if (!((SongPlayer64) this.target).stopped) {
                    ((SongPlayer64) this.target).sendPitchBend(this.channelIndex, 0, 8192, true);
                    return;
                }
                return;
            case 1:
                if (!((SongPlayer64) this.target).stopped) {
                    ((SongPlayer64) this.target).sendPitchBend(this.channelIndex, 0, 8192, true);
                    return;
                }
                return;
            // Every other code leaves the switch and runs the release code below.
            default:
        }
        // Otherwise release the note if it is still active and remove it from the active list.
        RecordingActivity activity = (RecordingActivity) this.target;
        // The boxed Integer is passed to remove, so a List removes by value. Passing the int would
        // remove by index.
        Integer channel = Integer.valueOf(this.channelIndex);
        if (activity.activeNotes.contains(channel)) {
            // The contains check stops a second noteOff for a note that is already released.
            // channelIndex is narrowed to a byte.
            activity.noteOff((byte) 0, (byte) this.channelIndex);
            activity.activeNotes.remove(channel);
        }
    }
}
