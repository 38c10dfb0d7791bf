/*
 * Turns on-screen key presses and releases into notes, and kind chooses between two targets. Kind
 * 0 drives a RecordingActivity only while its recordTimer exists. There a press sounds a piano
 * note and writes a note-on into the NoteBuffer, and onStepChanged writes the matching note-off,
 * both stamped with elapsed time in seconds. Any other kind drives an OctaveKeyboardView: presses
 * and releases become MIDI note-on and note-off messages to the active track player, and the
 * view's keyCache remembers which pitch each key started.
 */
package app.ui4;

import android.view.KeyEvent;

import app.dialog.RepeatListener;
import app.model.Instrument;
import app.recording.NoteBuffer;
import app.score.OctaveKeyboardView;
import app.ui3.NoteRecorder;
import app.ui3.ChordOption;
import app.ui3.TimerAction;
import app.util.ListUtils;
import com.sc.scorecreator.RecordingActivity;

import java.util.ArrayList;
import java.util.Timer;

public final class NoteKeyListener implements RepeatListener {
    public final int kind;
    /**
     * Cast to RecordingActivity for kind 0 and to OctaveKeyboardView otherwise, so the kind must
     * match the object passed in.
     */
    public final KeyEvent.Callback target;

    public NoteKeyListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onStepChanged(int i) {
        int kind = this.kind;
        KeyEvent.Callback target = this.target;
        switch (kind) {
            case 0: {
                RecordingActivity recording = (RecordingActivity) target;
                if (recording.recordTimer != null) {
                    NoteBuffer buffer = recording.noteBuffer;
                    int note = recording.baseNote + i;
                    // elapsedMillis is converted to seconds, so 2500 ms gives 2.5.
                    buffer.addNoteOff(recording.elapsedMillis / 1000.0F, note);
                }
                break;
            }
            default: {
                OctaveKeyboardView keyboard = (OctaveKeyboardView) target;
                // The pitch cached at press time is used when present, so the note-off matches the
                // note-on even if lowestNote changed while the key was held; with no cached entry
                // it falls back to lowestNote + i.
                Integer note = (Integer) keyboard.keyCache.remove(Integer.valueOf(i));
                SongEditingRefresher kec = keyboard.listener;
                if (kec != null) {
                    int pitch = note != null ? note.intValue() : keyboard.lowestNote + i;
                    NoteRecorder player = kec.activity.activeTrackPlayer;
                    if (player != null) {
                        // Status 128 is a MIDI note-off on channel 0, sent with velocity 0.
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
                if (recording.recordTimer != null) {
                    int note = recording.baseNote + i;
                    byte noteByte = (byte) note;
                    ArrayList heldNotes = recording.activeNotes;
                    // A note already held is stopped before it is restarted, so activeNotes keeps
                    // one entry per sounding note.
                    if (heldNotes.contains(Integer.valueOf(note))) {
                        recording.noteOff((byte) 0, noteByte);
                        heldNotes.remove(Integer.valueOf(note));
                    }
                    recording.noteOn(Instrument.PIANO, (byte) 0, noteByte, (byte) 63);
                    heldNotes.add(Integer.valueOf(note));
                    new Timer().schedule(new TimerAction(note, 2, recording), 400L);
                    NoteBuffer buffer = recording.noteBuffer;
                    float time = recording.elapsedMillis / 1000.0F;
                    ArrayList waitList = buffer.heldNotes;
                    ArrayList activeList = buffer.heldNotes;
                    // Every note still held ends at this press time before the new note opens, so
                    // keyboard recording is one note at a time.
                    if (!activeList.isEmpty()) {
                        NoteBuffer.endNote((ChordOption) ListUtils.getFromEnd(activeList, 1), time);
                    }
                    int size = waitList.size();
                    for (int index = 0; index < size; index++) {
                        NoteBuffer.endNote((ChordOption) waitList.get(index), time);
                    }
                    waitList.clear();
                    buffer.addNoteOn(time, note);
                }
                break;
            }
            default: {
                OctaveKeyboardView keyboard = (OctaveKeyboardView) target;
                int note = keyboard.lowestNote + i;
                keyboard.keyCache.put(i, note);
                SongEditingRefresher kec = keyboard.listener;
                if (kec != null) {
                    NoteRecorder player = kec.activity.activeTrackPlayer;
                    if (player != null) {
                        // Status 144 is a MIDI note-on on channel 0, here with velocity 96.
                        player.onMidiMessage(144, note, Math.max(1, 96));
                    }
                }
                break;
            }
        }
    }
}
