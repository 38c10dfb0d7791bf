/*
 * Applies chosen bend, slideIn, slideOut and barre values to a set of chords and can put the old
 * ones back. The constructor copies the chord list and records each chord's four values in the
 * same order, so stop() pairs record i with chord i. play() and replay() write only the fields
 * whose new value is non-null.
 */
package score.edit;

import app.action.AbstractStep;
import app.model.BendRelease;
import app.model.JumpDirection;
import app.model.Chord;
import app.model.Placement;

import java.util.ArrayList;

public final class NoteAppearanceEdit extends AbstractStep {
    
    public final ArrayList<Chord> notes;
    public final BendRelease shape;
    public final Placement placement;
    public final JumpDirection alignment;
    
    public final Integer size;
    /**
     * One four-slot array per chord, in notes order: bend, slideIn, slideOut, barre.
     */
    public final ArrayList<Object[]> originalStyles = new ArrayList<Object[]>();
    
    public NoteAppearanceEdit(
            ArrayList<Chord> keyList,
            BendRelease bend, Placement slideIn, JumpDirection slideOut, Integer barre) {
        this.notes = new ArrayList<Chord>(keyList);
        shape  = bend;
        placement = slideIn;
        alignment = slideOut;
        size   = barre;
        
        for (Chord note:keyList)
            originalStyles.add(new Object[] {note.bend, note.slideIn, note.slideOut, note.barre});
    }
    
    @Override
    public void play() {
        for (Chord ks:notes) {
            if (shape != null)
                ks.bend = shape;
            if (placement != null)
                ks.slideIn = placement;
            if (alignment != null)
                ks.slideOut = alignment;
            // Barre is clamped to 0..24, so 30 becomes 24 and -3 becomes 0.
            if (size != null)
                ks.barre = Math.max(0, Math.min(24, size));
        }
    }
    
    @Override
    public void replay() {
        play();
    }
    
    @Override
    public void stop() {
        for (int i=0; i<notes.size(); ++i) {
            Chord note = notes.get(i);
            Object[] a = originalStyles.get(i);
            
            note.setBend((BendRelease)a[0]);
            
            // A null recorded slideIn or slideOut is put back as NONE rather than null.
            Placement slideIn = (Placement) a[1];
            note.slideIn = (slideIn == null? Placement.NONE: slideIn);
            
            JumpDirection slideOut = (JumpDirection) a[2];
            note.slideOut = (slideOut == null? JumpDirection.NONE: slideOut);
            
            note.barre = Math.max(0, Math.min(24, (int)a[3]));
        }
    }
}
