/*
 * Step that swaps one property of a note within a chord between two values. mode selects the
 * property: 0 for text, 1 for label, any other value for the accidental. The constructor stores
 * the chord and the note, takes oldValue from the caller and reads the property's current value
 * into newValue. play writes oldValue and stop writes newValue, and each then asks the layout to
 * reselect the note.
 */
package score.edit;

import app.action.AbstractStep;
import app.model.Accidental;
import app.model.Chord;
import app.model.Note;
import app.ui3.ScoreLayout;

public final class ChangeNoteAction extends AbstractStep {
    public Object oldValue;
    public Note noteState;
    public Chord note;
    public Object newValue;
    /**
     * mode is fixed at construction; the constructor that takes only a layout sets it to 2, which
     * selects the accidental branch.
     */
    public final int mode;

    @Override
    public final void play() {
        switch (mode) {
            case 0:
                noteState.text = (String) this.oldValue;
                this.callback.selectNoteWithAction(this.note, this.noteState);
                return;
            case 1:
                System.out.println("execute change pluck: " + ((String)this.oldValue));
                noteState.label = (String) this.oldValue;
                this.callback.selectNoteWithAction(this.note, this.noteState);
                return;
            default:
                noteState.accidental = (Accidental) this.oldValue;
                Chord note = this.note;
                // A chord with exactly one note is reselected as a whole; a chord with several
                // notes is reselected together with the specific note, so that note stays
                // selected.
                if (note.notes.size() == 1) {
                    this.callback.selectNote(note);
                } else {
                    this.callback.selectNoteWithAction(this.note, this.noteState);
                }
                return;
        }
    }

    @Override
    public final void replay() {
        // All three cases call play, so replay always repeats play.
        switch (mode) {
            case 0:
                play();
                break;
            case 1:
                play();
                break;
            default:
                play();
                break;
        }
    }

    @Override
    public final void stop() {
        switch (mode) {
            case 0:
                noteState.text = (String) this.newValue;
                this.callback.selectNoteWithAction(this.note, this.noteState);
                return;
            case 1:
                System.out.println("undo change pluck: " + ((String)this.oldValue));
                noteState.label = (String) this.newValue;
                this.callback.selectNoteWithAction(this.note, this.noteState);
                return;
            default:
                noteState.accidental = (Accidental) this.newValue;
                Chord note = this.note;
                if (note.notes.size() == 1) {
                    this.callback.selectNote(note);
                } else {
                    this.callback.selectNoteWithAction(this.note, this.noteState);
                }
                return;
        }
    }

    public ChangeNoteAction(ScoreLayout layout) {
        super(layout);
        mode = 2;
    }

    public ChangeNoteAction(ScoreLayout layout, Chord note, Note noteState, String oldValue, int mode) {
        super(layout);
        this.mode = mode;
        switch (mode) {
            case 0:
                this.note = note;
                this.noteState = noteState;
                this.oldValue = oldValue;
                // newValue is read from the note when the step is built, so stop later writes back
                // the value the property held at that moment.
                this.newValue = noteState.text;
                break;
            case 1:
                this.note = note;
                this.noteState = noteState;
                this.oldValue = oldValue;
                this.newValue = noteState.label;
                break;
            default:
                this.note = note;
                this.noteState = noteState;
                this.oldValue = oldValue;
                this.newValue = noteState.accidental;
                break;
        }

    }
}
