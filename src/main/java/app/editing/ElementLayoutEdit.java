/*
 * Undoable step that sets the play offset, play length and per-note velocities of a list of
 * chords. The constructor snapshots each chord with ElementState.capture. play and replay apply
 * the caller's new states, and stop applies the snapshots, both through applyStates. applyStates
 * pairs chords and states by position and then asks every staff view to redraw. collectChords
 * gathers chords of the kind this edit works on, and isModified tells whether the new states
 * differ from the snapshots.
 */
package app.editing;

import app.action.AbstractStep;
import app.model.Measure;
import app.model.Chord;
import app.model.Note;
import app.model.Staff;
import app.ui3.ScoreLayout;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class ElementLayoutEdit extends AbstractStep {
    public final ArrayList elements;
    public final ArrayList originalStates = new ArrayList();
    public final ArrayList newStates;

    public ElementLayoutEdit(ScoreLayout callback, ArrayList elements, ArrayList newStates) {
        super(callback);
        // Every element must be a Chord, and newStates is matched to elements by position.
        this.elements = new ArrayList(elements);
        this.newStates = new ArrayList(newStates);
        ArrayList ref = this.originalStates;
        Iterator iterator = elements.iterator();
        while (iterator.hasNext()) {
            Chord element = (Chord) iterator.next();
            ref.add(ElementState.capture(element));
        }
    }

    /**
     * Returns the chords of every measure in bar order, with notes before auxNotes, leaving out
     * rests and grace chords; a null notes or auxNotes list is skipped.
     */
    public static ArrayList collectChords(Staff track) {
        ArrayList chords = new ArrayList();
        for (Measure measure : (List<Measure>) track.bars) {
            for (Object obj : Arrays.asList(measure.notes, measure.auxNotes)) {
                if (obj == null) {
                    continue;
                }
                for (Chord chord : (List<Chord>) obj) {
                    if (chord.isRest() || chord.grace) {
                        continue;
                    }
                    chords.add(chord);
                }
            }
        }
        return chords;
    }

    @Override
    public final void play() {
        this.applyStates(this.newStates);
    }

    @Override
    public final void replay() {
        this.applyStates(this.newStates);
    }

    @Override
    public final void stop() {
        this.applyStates(this.originalStates);
    }

    public final void applyStates(ArrayList list) {
        int i = 0;
        while (i < this.elements.size() && i < list.size()) {
            ElementState state = (ElementState) list.get(i);
            Chord element = (Chord) this.elements.get(i);
            // Values are clamped before the short cast: an x of 2500 becomes 1920, and a y of -5
            // becomes 0.
            element.playOffset = (short) Math.max(-1920, Math.min(1920, state.x));
            ArrayList notes = element.notes;
            element.playLength = (short) Math.max(0, Math.min(7680, state.y));
            for (int j = 0; j < notes.size() && j < state.values.length; ++j) {
                ((Note) notes.get(j)).setVelocity((int) state.values[j]);
            }
            ++i;
        }
        if (this.callback != null && this.callback.staffViews != null) {
            for (Object view : this.callback.staffViews) {
                ((UIMusicStaff) view).invalidate();
            }
        }
    }

    public final boolean isModified() {
        // Stops at the shorter of elements and newStates; the first difference in offset, length
        // or any velocity returns true.
        for (int i = 0; i < this.elements.size() && i < this.newStates.size(); ++i) {
            ElementState newState;
            ElementState originalState = (ElementState) this.originalStates.get(i);
            if (originalState.x != (newState = (ElementState) this.newStates.get(i)).x || originalState.y != newState.y
                    || !Arrays.equals(originalState.values, newState.values)) {
                return true;
            }
        }
        return false;
    }
}
