/*
 * Undoable step that changes a staff's string count and selected flag, and moves note pitches to
 * the values DrumMap.nearestKitTom gives for the new count. The constructor finds the affected
 * notes once. It keeps them in pitchedNotes, with each old pitch at the same index of
 * savedPitches. play rewrites only those notes, and stop puts their saved pitches back.
 */
package app.editing;

import app.action.AbstractStep;
import app.model.Measure;
import app.model.Chord;
import app.model.DrumMap;
import app.model.Note;
import app.model.Staff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Undoable step that sets the staff's string count and selected flag and shifts note pitches with
 * DrumMap.nearestKitTom. stop restores all three.
 */
public final class KeyShiftEdit extends AbstractStep {
    public final Staff staff;
    public final int newStringCount;
    public final boolean savedSelected;
    public final int savedStringCount;
    public final boolean newSelected;
    public final ArrayList pitchedNotes = new ArrayList();
    public final ArrayList savedPitches = new ArrayList();

    public KeyShiftEdit(Staff track, int stringCount, boolean selected) {
        this.staff = track;
        this.savedStringCount = track.stringCount;
        this.savedSelected = track.selected;
        this.newStringCount = stringCount;
        this.newSelected = selected;
        // Remember every note (including grace notes) whose pitch the shift would change.
        Iterator measures = track.bars.iterator();
        while (measures.hasNext()) {
            Measure measure = (Measure) measures.next();
            // measure.auxNotes may be null, as in collectChords.
            ArrayList allChords = new ArrayList((Collection) measure.notes);
            if (measure.auxNotes != null) {
                allChords.addAll(measure.auxNotes);
            }
            for (Object noteChord1 : allChords) {
                Chord noteChord = (Chord) noteChord1;
                ArrayList chords = new ArrayList();
                chords.add(noteChord);
                // Grace chords hang off their main chord, so they are checked together with it.
                if (noteChord.graceNotes != null) {
                    chords.addAll((Collection) noteChord.graceNotes);
                }
                for (Object chord1 : chords) {
                    Chord chord = (Chord) chord1;
                    for (Object note1 : chord.notes) {
                        Note note = (Note) note1;
                        int shifted = DrumMap.nearestKitTom(note.pitch, stringCount);
                        // Notes that the new string count leaves unchanged are not recorded, so
                        // stop never touches them.
                        if (shifted == note.pitch) {
                            continue;
                        }
                        this.pitchedNotes.add(note);
                        this.savedPitches.add(Byte.valueOf(note.pitch));
                    }
                }
            }
        }
    }

    @Override
    public final void play() {
        this.staff.setStringCount(this.newStringCount);
        this.staff.selected = this.newSelected;
        for (Object noteObj : this.pitchedNotes) {
            Note note = (Note) noteObj;
            // The pitch is computed from the note's current pitch, which after stop is the saved
            // one, so replay gives the same result as the first play; the int result is narrowed
            // to a byte.
            note.pitch = (byte) DrumMap.nearestKitTom(note.pitch, this.newStringCount);
        }
    }

    @Override
    public final void replay() {
        this.play();
    }

    @Override
    public final void stop() {
        this.staff.setStringCount(this.savedStringCount);
        this.staff.selected = this.savedSelected;
        // Relies on pitchedNotes and savedPitches being filled in step, with one Byte per note.
        for (int i = 0; i < this.pitchedNotes.size(); ++i) {
            ((Note) this.pitchedNotes.get(i)).pitch = ((Byte) this.savedPitches.get(i)).byteValue();
        }
    }
}
