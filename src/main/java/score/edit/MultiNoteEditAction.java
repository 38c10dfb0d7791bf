/*
 * Step that holds before and after state for several chords of one staff and does no editing
 * itself. play and replay pass the step to the layout's applyEdit, and stop passes it to
 * applyNotationEdit. Callers must set the public fields before the step runs.
 */
package score.edit;

import app.action.AbstractStep;
import app.model.Chord;
import app.model.Staff;
import app.ui3.ScoreLayout;

import java.util.ArrayList;

public final class MultiNoteEditAction extends AbstractStep {
    public Chord firstNote;
    public Chord secondNote;
    public Chord thirdNote;
    public Chord fourthNote;
    public Chord fifthNote;
    public Chord sixthNote;
    public Chord seventhNote;
    public ArrayList oldStates;
    public ArrayList newStates;
    public ArrayList oldPositions;
    public boolean flagged;
    public ArrayList beforeNotes;
    public Staff section;
    public ArrayList oldTechniques;
    public ArrayList newTechniques;

    public MultiNoteEditAction(ScoreLayout layout) {
        super(layout);
    }

    @Override
    public final void play() {
        try {
            // Both directions hand the work to the layout, which reads this object's fields;
            // exceptions are passed on to the caller unchecked.
            this.callback.applyEdit(this);
        } catch (Exception e) {
            // Checked and unchecked failures alike come out as a RuntimeException wrapping the
            // original.
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void replay() {
        play();
    }

    @Override
    public final void stop() {
        try {
            this.callback.applyNotationEdit(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
