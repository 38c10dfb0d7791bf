package app.recording;

import java.util.ArrayList;

import app.ui3.ChordEvent;
import app.ui3.ChordOption;

/**
 * The notes of one recording, timed in seconds from its start (at the recording screen's fixed 60
 * quarter notes a minute, seconds are beats). recordedNotes keeps every note in the order played;
 * heldNotes the ones whose key is still down. A note's length is set when it ends.
 */
public final class NoteBuffer {
    public final ArrayList<ChordOption> recordedNotes;
    public final ArrayList<ChordOption> heldNotes;

    public NoteBuffer(int capacity) {
        recordedNotes = new ArrayList<>(capacity);
        heldNotes = new ArrayList<>(capacity);
    }

    /** Ends the note at time: its length runs from its start to time. */
    public static void endNote(ChordOption note, float time) {
        note.noteEvent.duration = time - note.start;
    }

    /** Starts a note of the pitch at time. */
    public final void addNoteOn(float time, int pitch) {
        ChordOption note = new ChordOption();
        note.start = time;
        note.originalStart = time;
        note.noteEvent = new ChordEvent();
        note.noteEvent.pitch = pitch;
        recordedNotes.add(note);
        heldNotes.add(note);
    }

    /** Ends the held note of the pitch at time; nothing happens when none is held. */
    public final void addNoteOff(float time, int pitch) {
        for (int i = 0; i < heldNotes.size(); i++) {
            ChordOption note = heldNotes.get(i);
            if (note.noteEvent.pitch == pitch) {
                endNote(note, time);
                heldNotes.remove(i);
                return;
            }
        }
    }
}
