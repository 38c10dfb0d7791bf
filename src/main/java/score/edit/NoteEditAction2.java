/*
 * Records one integer per item before setting every item to a single amount, and writes the
 * recorded integers back in stop(). With mode 1 the items are the given chords, read through
 * getNamedValue(label). Otherwise the items are the notes inside those chords that DrumMap
 * accepts, read and written through DrumMap. items and values are filled together, so index i of
 * one matches index i of the other.
 */
package score.edit;

import app.action.AbstractStep;
import app.model.DrumMap;
import app.model.Chord;
import app.model.Note;

import java.util.ArrayList;

public final class NoteEditAction2 extends AbstractStep {
    public final int mode; // 1: named values of the given items; any other: values of their matching notes
    
    /**
     * Raw list: it holds Chord objects in mode 1 and Note objects in the other modes.
     */
    public final ArrayList items;
    public final ArrayList<Integer> values;
    public final String label;
    public final int amount;
    
    public NoteEditAction2(ArrayList<?> tracks, String label, int amount, int mode) {
        this.mode = mode;
        switch (mode) {
        default:
            items  = new ArrayList<Note>();
            values = new ArrayList<Integer>();
            
            this.label  = label;
            this.amount = amount;
            
            // Only notes that DrumMap.isAttributeApplicable accepts for amount and label are kept; items and
            // values grow together, so index i in one pairs with index i in the other.
            for (Object track:tracks) // safe cast
                for (Note note:((Chord)track).notes)
                    if (DrumMap.isAttributeApplicable(amount, note.pitch, label)) {
                        items .add(note);
                        values.add(DrumMap.getAttribute(note,label));
                    }
            break;
        case 1:
            items  = new ArrayList<Object>(); // Chord
            values = new ArrayList<Integer>();
            this.label  = label;
            this.amount = amount;
            
            for (Object track:tracks) { // safe cast
                Chord k=(Chord)track;
                items .add(k);
                values.add(k.getNamedValue(label));
            }
            break;
        }
    }

    @Override
    public void play() {
        switch (mode) {
        // Mode 0 writes to notes through DrumMap; every other mode calls setNamedValue on chords.
        case 0:
            for (Object ks:items)
                DrumMap.setAttribute((Note)ks, label, amount);
            break;
        default:
            for (Object ks:items)
                ((Chord)ks).setNamedValue(amount, label);
            break;
        }
    }

    /**
     * Both branches just call play(), so a redo sets amount again rather than restoring any stored
     * result.
     */
    @Override
    public void replay() {
        switch (mode) {
        case 0:
            play();
            break;
        default:
            play();
            break;
        }
    }

    @Override
    public void stop() {
        // i walks values alongside items, so the k-th item gets back the k-th value read in the
        // constructor.
        int i=0;
        switch (mode) {
        case 0:
            for (Note note:(ArrayList<Note>)items) {
                DrumMap.setAttribute(note, label, values.get(i));
                ++i;
            }
            break;
        default:
            for (;i<items.size();++i)
                ((Chord)items.get(i)).setNamedValue(values.get(i), label);
            break;
        }
    }
}
