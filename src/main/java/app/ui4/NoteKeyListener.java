package app.ui4;

import android.view.KeyEvent;

import app.dialog.RepeatListener;
import app.model.Instrument;
import app.recording.NoteBuffer;
import app.score.OctaveKeyboardView;
import app.ui3.NoteRecorder;
import app.ui3.PlaybackState;
import app.ui3.TimerAction;
import app.util.ListUtils;
import com.sc.scorecreator.RecordingActivity;

import java.util.ArrayList;
import java.util.Timer;

/**
 * kind 0 drives a RecordingActivity; any other kind drives an OctaveKeyboardView.
 */
public final class NoteKeyListener implements RepeatListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public NoteKeyListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Ends the note for key i.
     */
    @Override
    public final void onStepChanged(int i) {
        int kind = this.kind;
        KeyEvent.Callback target = this.target;
        switch (kind) {
            case 0: {
                RecordingActivity recording = (RecordingActivity) target;
                if (recording.recorder != null) {
                    NoteBuffer buffer = recording.noteBuffer;
                    // Pitch is baseNote + i: base 60 and key 4 give 64. Time is in seconds, so
                    // 2500 ms becomes 2.5.
                    int note = recording.baseNote + i;
                    buffer.onNoteReleased(recording.elapsedMillis / 1000.0F, note);
                }
                break;
            }
            default: {
                OctaveKeyboardView keyboard = (OctaveKeyboardView) target;
                // The pitch cached at press is used so the release matches even if lowestNote
                // changed meanwhile. Without an entry it falls back to lowestNote + i.
                Integer note = (Integer) keyboard.keyCache.remove(Integer.valueOf(i));
                KeyEventCallback kec = keyboard.listener;
                if (kec != null) {
                    int pitch = note != null ? note.intValue() : keyboard.lowestNote + i;
                    NoteRecorder player = kec.activity.activeTrackPlayer;
                    if (player != null) {
                        // 128 is MIDI note-off (0x80), sent with velocity 0.
                        player.onMidiMessage(128, pitch, 0);
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onKeyPressed(int i) {
        int kind = this.kind;
        KeyEvent.Callback target = this.target;
        switch (kind) {
            case 0: {
                RecordingActivity recording = (RecordingActivity) target;
                if (recording.recorder != null) {
                    int note = recording.baseNote + i;
                    // Narrowed to a byte, so a pitch above 127 wraps around.
                    byte noteByte = (byte) note;
                    recording.noteOn(Instrument.PIANO, (byte) 0, noteByte, (byte) 63);
                    ArrayList heldNotes = recording.heldNotes;
                    // A repeated key stops its earlier note first, so heldNotes holds each pitch
                    // at most once.
                    if (heldNotes.contains(Integer.valueOf(note))) {
                        recording.noteOff((byte) 0, noteByte);
                        heldNotes.remove(Integer.valueOf(note));
                    }
                    heldNotes.add(Integer.valueOf(note));
                    // TimerAction runs 400 ms after the press.
                    new Timer().schedule(new TimerAction(note, 2, recording), 400L);
                    NoteBuffer buffer = recording.noteBuffer;
                    float time = recording.elapsedMillis / 1000.0F;
                    ArrayList waitList = (ArrayList) buffer.pendingNotes;
                    ArrayList activeList = (ArrayList) buffer.activeNotes;
                    // The last active note and every pending note end at this press time before
                    // the new note opens.
                    if (!activeList.isEmpty()) {
                        NoteBuffer.endAt((PlaybackState) ListUtils.getFromEnd(activeList, 1), time);
                    }
                    int size = waitList.size();
                    for (int index = 0; index < size; index++) {
                        NoteBuffer.endAt((PlaybackState) waitList.get(index), time);
                    }
                    waitList.clear();
                    buffer.onNotePressed(time, note);
                }
                break;
            }
            default: {
                OctaveKeyboardView keyboard = (OctaveKeyboardView) target;
                int note = keyboard.lowestNote + i;
                keyboard.keyCache.put(i, note);
                KeyEventCallback kec = keyboard.listener;
                if (kec != null) {
                    NoteRecorder player = kec.activity.activeTrackPlayer;
                    if (player != null) {
                        // Math.max(1, 96) is always 96, so keyboard presses use a fixed velocity.
                        // 144 is note-on.
                        player.onMidiMessage(144, note, Math.max(1, 96));
                    }
                }
                break;
            }
        }
    }
}
