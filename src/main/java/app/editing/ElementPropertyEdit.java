/*
 * Undoable step that sets either a staff's octave shift (type 0) or its repeat count (type 1), and
 * restores the old value on stop.
 */
package app.editing;

import app.action.AbstractStep;
import app.model.Staff;

public final class ElementPropertyEdit extends AbstractStep {
    public final int type;
    public Staff element;
    public int oldEntryIdx;
    public int newEntryIdx;

    /**
     * Type 0 captures nothing, so element, oldEntryIdx and newEntryIdx must be assigned before
     * play or stop.
     */
    public ElementPropertyEdit() {
        this.type = 0;
    }

    /**
     * Type 1 saves the current repeat count as the value that stop restores.
     */
    public ElementPropertyEdit(Staff element, int newEntryIndex) {
        this.type = 1;
        this.element = element;
        this.oldEntryIdx = element.getRepeatCount();
        this.newEntryIdx = newEntryIndex;
    }

    @Override
    public final void play() {
        switch (this.type) {
            case 0: {
                this.element.octaveShift = this.newEntryIdx;
                break;
            }
            // Every type other than 0 goes through setRepeatCount.
            default: {
                this.element.setRepeatCount(this.newEntryIdx);
            }
        }
    }

    @Override
    public final void replay() {
        switch (this.type) {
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
        switch (this.type) {
            case 0: {
                this.element.octaveShift = this.oldEntryIdx;
                break;
            }
            default: {
                this.element.setRepeatCount(this.oldEntryIdx);
            }
        }
    }
}
