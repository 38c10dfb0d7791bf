/*
 * Undoable step whose behavior is fixed by mode at construction. Mode 0 deletes the lyric at
 * position from every non-rest chord, mode 1 moves every note of every non-rest chord by position
 * pitch steps, and any other mode detaches the grace chord in items from the parent chord in
 * payload. Play performs the edit, replay only calls play, and stop reverses it using data the
 * caller placed in payload beforehand. Every mode reports back through the inherited callback
 * layout, and modes 1 and 2 use it without a null check.
 */
package editor.ops;

import app.action.AbstractStep;
import app.model.Accidental;
import app.model.Chord;
import app.model.Note;
import app.ui3.ScoreLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// Undoable step: mode 0 removes a lyric line, mode 1 shifts note pitches, mode 2 removes a grace note.
public final class SortComparator extends AbstractStep {
    /**
     * Chooses the switch branch in play and stop, and any value other than 0 or 1 falls to the
     * grace-note branch.
     */
    public final int mode;
    /**
     * Holds a list of Chord for modes 0 and 1, and a single grace Chord for the default branch.
     */
    public Serializable items;
    /**
     * Lyric line index in mode 0, signed pitch shift in mode 1, and otherwise the index at which
     * stop reinserts the grace chord.
     */
    public int position;
    /**
     * In mode 0 a list of the removed lyric strings indexed like items, in mode 1 a list of
     * per-chord accidental lists indexed like items, and otherwise the parent Chord.
     */
    public Serializable payload;

    /**
     * Uses the grace-note mode and the superclass's no-argument constructor rather than the one
     * that takes a layout.
     */
    public SortComparator() {
        this.mode = 2;
        return;
    }

    public SortComparator(ScoreLayout scoreLayout, int mode) {
        super(scoreLayout);
        this.mode = mode;
    }

    @Override
    public final void play() {
        switch (mode) {
            case 0:
                ArrayList items0 = (ArrayList) this.items;
                int size = items0.size();
                for (int i = 0; i < size; i++) {
                    Chord chord = (Chord) items0.get(i);
                    if (!chord.isRest()) {
                        chord.lyrics.remove(this.position);
                    }
                }
                ScoreLayout scoreLayout = this.callback;
                if (scoreLayout != null) {
                    scoreLayout.rebuildLayout();
                }
                break;
            case 1:
                ArrayList items1 = (ArrayList) this.items;
                int size0 = items1.size();
                for (int i = 0; i < size0; i++) {
                    Chord chord = (Chord) items1.get(i);
                    if (!chord.isRest()) {
                        ArrayList notes = chord.notes;
                        int size1 = notes.size();
                        for (int k = 0; k < size1; k++) {
                            Note note = (Note) notes.get(k);
                            // Keep the pitch within 0..28.
                            int pitch = note.pitch + this.position;
                            if (pitch >= 29) {
                                pitch = 28;
                            }
                            if (pitch < 0) {
                                pitch = 0;
                            }
                            note.pitch = (byte) pitch;
                            // Accidentals are cleared here, and stop restores them from payload
                            // rather than from anything saved by play.
                            note.accidental = Accidental.NONE;
                        }
                    }
                }
                ScoreLayout scoreLayout1 = this.callback;
                scoreLayout1.selectNotes(items1);
                break;
            default:
                ScoreLayout callback = this.callback;
                ArrayList selectedNotes = callback.pendingNotes;
                Chord chord0 = (Chord) this.payload;
                chord0.graceNotes.remove((Chord) this.items);
                // An emptied list is replaced by null, which is why stop has to recreate the list
                // before it reinserts.
                if (chord0.graceNotes.size() == 0) {
                    chord0.graceNotes = null;
                }
                Chord parentChord = chord0;
                ScoreLayout scoreLayout2 = callback;
                // The staff is found from the measure that holds the parent chord, so relayout
                // starts at that chord's staff.
                int staffIndex = scoreLayout2.getStaffIndexForMeasure(scoreLayout2.score.measureIndexOfNote(chord0));
                scoreLayout2.selectedNotes.clear();
                selectedNotes.clear();
                List gracenotes = parentChord.graceNotes;
                // Selection moves to the first remaining grace note through the pending list, and
                // the parent chord is selected only when no grace notes remain.
                if (gracenotes != null && gracenotes.size() > 0) {
                    selectedNotes.add((Chord) parentChord.graceNotes.get(0));
                } else {
                    scoreLayout2.selectSingleNote(parentChord);
                }
                scoreLayout2.relayoutFrom(staffIndex);
                scoreLayout2.scrollToStop(parentChord);
        }
        return;
    }

    @Override
    public final void replay() {
        switch (mode) {
            case 0:
                play();
                break;
            case 1:
                play();
                break;
            default:
                play();
        }
        return;
    }

    @Override
    public final void stop() {
        switch (mode) {
            case 0:
                ArrayList items0 = (ArrayList) this.items;
                for (int i = 0; i < items0.size(); i++) {
                    Chord chord = (Chord) items0.get(i);
                    if (!chord.isRest()) {
                        // The i-th saved string goes back at position. Payload is indexed over all
                        // items, rests included, so it needs an entry at every index that belongs
                        // to a non-rest chord.
                        chord.lyrics.add(this.position, (String) ((ArrayList) this.payload).get(i));
                    }
                }
                ScoreLayout scoreLayout = this.callback;
                if (scoreLayout != null) {
                    scoreLayout.rebuildLayout();
                }
                break;
            case 1:
                ArrayList items1 = (ArrayList) this.items;
                for (int i = 0; i < items1.size(); i++) {
                    Chord chord0 = (Chord) items1.get(i);
                    if (!chord0.isRest()) {
                        List savedAccidentals = (List) ((ArrayList) this.payload).get(i);
                        ArrayList notes = chord0.notes;
                        for (int k = 0; k < notes.size(); k++) {
                            Note note = (Note) notes.get(k);
                            // Undo subtracts the same shift and clamps the result to 0..28 again.
                            int pitch = note.pitch - this.position;
                            if (pitch >= 29) {
                                pitch = 28;
                            }
                            if (pitch < 0) {
                                pitch = 0;
                            }
                            note.pitch = (byte) pitch;
                            // The k-th entry of the saved list belongs to the k-th note of this
                            // chord.
                            note.accidental = (Accidental) savedAccidentals.get(k);
                        }
                    }
                }
                ScoreLayout scoreLayout1 = this.callback;
                scoreLayout1.selectNotes(items1);
                break;
            default:
                ScoreLayout callback = this.callback;
                ArrayList pendingNotes = callback.pendingNotes;
                Chord chord1 = (Chord) this.payload;
                Chord chord2 = (Chord) this.items;
                if (chord1.graceNotes == null) {
                    chord1.graceNotes = new ArrayList();
                }
                // Inserting at position puts the grace chord back at the index recorded for it in
                // position.
                chord1.graceNotes.add(this.position, chord2);
                ScoreLayout scoreLayout2 = callback;
                int staffIndex = scoreLayout2.getStaffIndexForMeasure(scoreLayout2.score.measureIndexOfNote(chord1));
                scoreLayout2.selectedNotes.clear();
                pendingNotes.clear();
                // Unlike play, this makes the restored grace chord itself the pending selection.
                pendingNotes.add(chord2);
                scoreLayout2.relayoutFrom(staffIndex);
                scoreLayout2.scrollToStop(chord1);
        }
        return;
    }
}
