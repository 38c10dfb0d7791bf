/*
 * Carries one MIDI event to the main thread as a Runnable whose mode is set by the constructor
 * used. Kind 0 comes from the device receiver and hands a parsed status and two data bytes to the
 * NoteRecorder held by the listener. Kind 1 comes from the song player and applies a control
 * change or pitch bend from a stored message.
 */
package app.midi;

import app.model.DispatchAdapter;
import app.model.MidiMessage;

import com.sc.scorecreator.render.helper.SongPlayer64;

import app.ui3.NoteRecorder;

public final class MidiEventTask implements Runnable {
    public final Object owner;
    public final int status, data1, data2;
    public final int kind;
    public final Object target;

    public MidiEventTask(MidiDeviceManager logicOwner, DispatchAdapter sourceTarget, int s, int d1, int d2) {
        kind = 0;
        owner = logicOwner;
        target = sourceTarget;
        status = s;
        data1 = d1;
        data2 = d2;
    }

    /**
     * In this form status holds a session id, data1 the command and data2 the channel. The two
     * data bytes are read from originalMsg when the task runs.
     */
    public MidiEventTask(SongPlayer64 logicOwner, int s, int d1, int d2, MidiMessage originalMsg) {
        kind = 1;
        owner = logicOwner;
        status = s;
        data1 = d1;
        data2 = d2;
        target = originalMsg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MidiDeviceManager manager = (MidiDeviceManager) owner;
                DispatchAdapter srcTarget = (DispatchAdapter) target;

                int s = this.status;
                int d1 = this.data1;
                int d2 = this.data2;
                
                // Only deliver to the listener that is still registered
                if (manager.listener == srcTarget) {
                    ((NoteRecorder) srcTarget.value).onMidiMessage(s, d1, d2);
                }
                break;

            case 1:
                SongPlayer64 player = (SongPlayer64) owner;

                int sessionId = this.status;
                int command = this.data1;
                int channel = this.data2;
                MidiMessage incoming_msg = (MidiMessage) target;

                // Events queued before the player stopped or moved to another session are dropped.
                // Pitch bend joins the message's two 7-bit bytes with data2 as the high part, so
                // data1 0 and data2 64 give 8192.
                if(!player.stopped) {
                    if(sessionId == player.sessionId) {
                        // Status 0xB0 represents a standard Control Change command
                        if(command == 176)
                            player.onControlChange(channel, incoming_msg.data1, incoming_msg.data2);
                        else
                            player.onPitchBend(channel, (incoming_msg.data2 << 7) | incoming_msg.data1);
                    }
                }
                break;
        }
    }
}
