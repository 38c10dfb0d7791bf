/*
 * Undoable step that replaces one text field of a staff: field 0 is the marking, and any other
 * value is the label.
 */
package app.editing;

import app.action.AbstractStep;
import app.model.Staff;

public final class StringFieldEdit extends AbstractStep {
    public final int field;
    public Staff staff;
    public String oldText;
    public String newText;

    /**
     * staff, oldText and newText are public and must be set before play or stop.
     */
    public StringFieldEdit(int field) {
        this.field = field;
    }

    @Override
    public final void play() {
        switch (this.field) {
            case 0: {
                this.staff.marking = this.newText;
                break;
            }
            default: {
                this.staff.label = this.newText;
            }
        }
    }

    @Override
    public final void replay() {
        switch (this.field) {
            case 0: {
                this.play();
                break;
            }
            default: {
                this.play();
            }
        }
    }

    @Override
    public final void stop() {
        // Writes oldText back to the same field that play changed.
        switch (this.field) {
            case 0: {
                this.staff.marking = this.oldText;
                break;
            }
            default: {
                this.staff.label = this.oldText;
            }
        }
    }
}
