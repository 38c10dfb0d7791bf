package app.midi;

import android.media.midi.MidiReceiver;

import app.model.DispatchAdapter;
import app.model.Instrument;

import com.sc.scorecreator.RecordingActivity;

import app.recording.NoteBuffer;

/**
 * Receives MIDI bytes from a device output port, forwards parsed channel messages
 * to the current listener on the main thread and feeds note events to the recording screen.
 */
public final class DeviceOutputReceiver extends MidiReceiver {
    public final MidiDeviceManager hub;

    public DeviceOutputReceiver(MidiDeviceManager hub) {
        this.hub = hub;
    }

    @Override
    public final void onSend(byte[] incomingBytes, int symbolStart, int length, long timestamp) {
        final MidiDeviceManager hub = this.hub;
        // Read once so the whole buffer goes to one listener. MidiEventTask drops messages if the
        // listener has changed by the time they run.
        final DispatchAdapter dispatchSource = hub.listener;

        // 1. Parse the channel messages, forward each one to the listener and feed note events
        // to the recording screen
        {
            int endIndex = symbolStart + length;
            int pos = symbolStart;
            // 0 means no running status has been seen. Running status lasts only for this buffer
            // and system bytes leave it unchanged, so data bytes after a system message reuse the
            // last channel status.
            int activeStatus = 0;

            while (pos < endIndex) {
                int currentByte = incomingBytes[pos] & 0xFF;

                if (currentByte >= 0xF0) { // System messages are skipped
                    pos++;
                    switch (currentByte) {
                        case 0xF0: // SysEx Start block
                            while (pos < endIndex && (incomingBytes[pos] & 0xFF) != 0xF7) pos++; // Fast-forward to SysEx termination
                            // Steps past 0xF7. An unterminated SysEx moves pos beyond endIndex,
                            // which ends the loop.
                            pos++;
                            break;
                        case 0xF1: // MIDI TimeCode quarter frame
                            pos++; break;
                        case 0xF2: // Song Position Pointer
                            // Any other system byte, such as 0xF6 or real-time 0xF8–0xFF, has no
                            // data bytes to skip.
                            pos += 2; break;
                        case 0xF3: // Song Select
                            pos++; break;
                        default:
                            break;
                    }
                    continue;
                } else if (currentByte >= 0x80) { // Channel message status byte
                    activeStatus = currentByte;
                    pos++;
                } else if (activeStatus == 0) {
                    // Skip data bytes without a running status
                    pos++;
                    continue;
                }

                // Program change and channel pressure carry one data byte, the others two
                int cmdMask = activeStatus & 0xF0;
                // For example, 0xC3 masks to 0xC0 and takes one byte, while 0x91 takes two.
                int operands = (cmdMask == 0xC0 || cmdMask == 0xD0) ? 1 : 2;

                // For example, the two bytes 0x90 0x3C leave pos 1, and 1 + 2 = 3 exceeds endIndex
                // 2, so parsing stops.
                if (pos + operands <= endIndex) {
                    // Mask data bytes to 7 bits
                    int value1 = incomingBytes[pos] & 0x7F;
                    int value2 = 0;
                    
                    if (operands == 2) {
                        pos++;
                        // value2 stays 0 for the one-byte commands.
                        value2 = incomingBytes[pos] & 0x7F;
                    }
                    pos++;

                    // Deliver the message on the main thread
                    if (dispatchSource != null) {
                        hub.handler.post(new MidiEventTask(hub, dispatchSource, activeStatus, value1, value2));
                    }
                    recordNote(hub, activeStatus & 0xF0, (byte) value1, (byte) value2);
                } else {
                    break; // Stop parsing if the message is truncated
                }
            }
        }

    }

    // 2. Feed note events of each parsed message to the recording screen
    private static void recordNote(MidiDeviceManager hub, int channelStrippedCommand, byte noteValue, byte velocityValue) {
        // Running status has already been applied by the parser and data bytes are masked to 7 bits.
        if (channelStrippedCommand == 0x90) { // Note On
            RecordingActivity recorder = hub.recorder;
            if (recorder != null) {
                NoteBuffer activeBuffer = recorder.noteBuffer;

                if (velocityValue == 0) {
                    // Note On with zero velocity acts as Note Off
                    if (recorder.recordTimer != null) {
                        if (recorder.playSoundSwitch.isChecked()) {
                            recorder.noteOff((byte) 0, noteValue);
                        }
                        // Time is in seconds; for example, 1500 ms gives 1.5f.
                        activeBuffer.addNoteOff(recorder.elapsedMillis / 1000.0f, noteValue);
                    }
                } else if (velocityValue > 0) {
                    // Any nonzero velocity starts a note.
                    if (recorder.recordTimer != null) {
                        if (recorder.playSoundSwitch.isChecked()) {
                            // Monitoring always sounds piano on channel 0 at velocity 63, whatever
                            // the incoming velocity.
                            recorder.noteOn(Instrument.PIANO, (byte) 0, noteValue, (byte) 63);
                        }
                        activeBuffer.addNoteOn(recorder.elapsedMillis / 1000.0f, noteValue);
                    }
                }
            }
        } else if (channelStrippedCommand == 0x80) { // Note Off
            RecordingActivity recorder = hub.recorder;
            if (recorder != null) {
                if (recorder.recordTimer != null) {
                    if (recorder.playSoundSwitch.isChecked()) {
                        recorder.noteOff((byte) 0, noteValue);
                    }
                    recorder.noteBuffer.addNoteOff(recorder.elapsedMillis / 1000.0f, noteValue);
                }
            }
        }
    }
}
