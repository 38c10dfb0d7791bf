/*
 * Undoable step that adds a list of notes to a staff. The constructor records the notes, the
 * target staff, the index and the insertAfter flag. play and replay hand the step to the layout's
 * applyAddNotes, and stop hands it to applyEdit; the layout reads the public fields.
 */
package score.edit;

import app.action.AbstractStep;
import app.model.Staff;
import app.ui3.ScoreLayout;

import java.util.ArrayList;

public final class AddNotesAction extends AbstractStep {
    public ArrayList notes;
    public Staff target;
    public int index;
    public ArrayList replacedNotes;
    public boolean insertAfter;
    public ArrayList movedNotes;
    public int insertIndex;
    public ArrayList insertedNotes;
    public boolean previousFlag;
    public boolean isDirty = false;
    /** The target staff's measure count before the notes: undo trims no measure below it. */
    public int barsBefore;

    public AddNotesAction(ScoreLayout layout, ArrayList notes, Staff target, int index, boolean insertAfter) {
        super(layout);
        this.notes = new ArrayList();
        // The notes are copied into a new list, so later changes to the caller's list do not alter
        // this step.
        this.notes.addAll(notes);
        this.target = target;
        this.index = index;
        this.insertAfter = insertAfter;
        this.isDirty = insertAfter;
    }

    @Override
    public final void play() {
        // Any exception from the layout is caught here, and play returns normally.
        try {
            this.callback.applyAddNotes(this);
        } catch (Exception e) {
        }
    }

    @Override
    public final void replay() {
        play();
    }

    @Override
    public final void stop() {
        try {
            this.callback.applyEdit(this);
        } catch (Exception e) {
        }
    }

    public AddNotesAction(ScoreLayout layout) {
        super(layout);
    }
}
