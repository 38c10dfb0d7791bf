/*
 * Reversible edit on a staff's bars or a chord's notes, with kind choosing the case. Kind 0 fills
 * a bar with the contents of the bar before it, kind 1 adds a list of notes to a chord, and any
 * other kind removes one note from a chord; play applies the edit and stop reverts it.
 */
package app.edit;

import app.action.AbstractStep;
import app.model.Chord;
import app.model.Measure;
import app.model.Note;
import app.model.Staff;

import app.ui3.ScoreLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ListEditCommand extends AbstractStep {

    public final int kind;
    /**
     * For kind 0, target is the Staff and item the Measure; for kind 1, target is the list of
     * added notes and item the Chord; otherwise, target is the Chord and item the Note.
     */
    public Serializable target;
    public Serializable item;

    public ListEditCommand(ScoreLayout callback, int kind) {
        super(callback);
        this.kind = kind;
    }

    @Override
    public void play() {
        switch (kind) {
            case 0: {
                Staff staff = (Staff) target;
                List<Measure> bars = staff.bars;
                Measure measure = (Measure) item;

                // Nothing happens for the first bar, or for a bar not in the staff, where indexOf
                // gives 0 or -1. After the copy, both bars hold the same note objects rather than
                // duplicates.
                int index = bars.indexOf(measure);
                if (index > 0) {
                    Measure src = bars.get(index - 1);
                    measure.playable = true;
                    measure.notes.clear();
                    measure.notes.addAll(src.notes);
                    measure.auxNotes.clear();
                    measure.auxNotes.addAll(src.auxNotes);
                    callback.selectMeasure(src, false);
                }
                break;
            }
            case 1: {
                Chord chord = (Chord) item;
                ArrayList addedNotes = (ArrayList) target;
                chord.notes.addAll(addedNotes);
                callback.selectNote(chord);
                break;
            }
            default: {
                Chord chord = (Chord) target;
                Note note = (Note) item;
                chord.notes.remove(note);
                callback.selectNote(chord);
                break;
            }
        }
    }

    @Override
    public void replay() {
        play();
    }

    @Override
    public void stop() {
        switch (kind) {
            case 0: {
                Staff staff = (Staff) target;
                List<Measure> bars = staff.bars;
                Measure measure = (Measure) item;

                int index = bars.indexOf(measure);
                if (index > 0) {
                    // Empties the bar and marks it unplayable again, whatever it held before play.
                    measure.playable = false;
                    measure.notes.clear();
                    measure.auxNotes.clear();
                    callback.selectMeasure(staff.bars.get(index - 1), false);
                }
                break;
            }
            case 1: {
                Chord chord = (Chord) item;
                ArrayList addedNotes = (ArrayList) target;
                // Note has no equals of its own, so removeAll drops only the very notes play added;
                // notes already in the chord stay.
                chord.notes.removeAll(addedNotes);
                callback.selectNote(chord);
                break;
            }
            default: {
                Chord chord = (Chord) target;
                Note note = (Note) item;
                // List.add appends, so after undo the note sits at the end of chord.notes rather
                // than at its former position.
                chord.notes.add(note);
                callback.selectNote(chord);
                break;
            }
        }
    }
}
