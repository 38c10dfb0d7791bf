/*
 * Undoable step that swaps the key signatures of bars fromIndex through toIndex, inclusive, along
 * with the staff's default key signature. oldStyles and newStyles are parallel lists. play
 * replaces each bar's signature with the newStyles entry at the index that signature has in
 * oldStyles, and stop maps back the other way.
 */
package app.editing;

import app.action.AbstractStep;
import app.model.Measure;
import app.model.KeySignature;
import app.model.Staff;

import java.util.ArrayList;

public final class StaffRangeEdit extends AbstractStep {
    public Staff staff;
    public ArrayList oldStyles;
    public ArrayList newStyles;
    public KeySignature oldDefaultStyle;
    public KeySignature newDefaultStyle;
    public int fromIndex;
    public int toIndex;

    @Override
    public final void play() {
        ArrayList defaultStyle = this.newStyles;
        Staff staff = this.staff;
        int i = this.fromIndex;
        while (i <= this.toIndex) {
            Measure bar = staff.bars.get(i);
            // Each bar's signature must be in oldStyles, since otherwise indexOf returns -1 and
            // get throws. With oldStyles [A, B] and newStyles [C, D], a bar holding B gets D.
            bar.accidentals = (KeySignature) defaultStyle.get(this.oldStyles.indexOf(bar.getAccidentals()));
            ++i;
        }
        // When the range starts at bar 0, the staff default takes the first mapped style;
        // otherwise it takes the stored default.
        if (this.fromIndex == 0 && defaultStyle.size() > 0) {
            staff.keySignature = (KeySignature) defaultStyle.get(0);
        } else {
            staff.keySignature = this.newDefaultStyle;
        }
    }

    @Override
    public final void replay() {
        this.play();
    }

    @Override
    public final void stop() {
        ArrayList defaultStyle = this.oldStyles;
        Staff staff = this.staff;
        int i = this.fromIndex;
        while (i <= this.toIndex) {
            Measure bar = staff.bars.get(i);
            bar.accidentals = (KeySignature) defaultStyle.get(this.newStyles.indexOf(bar.getAccidentals()));
            ++i;
        }
        if (this.fromIndex == 0 && defaultStyle.size() > 0) {
            staff.keySignature = (KeySignature) defaultStyle.get(0);
        } else {
            staff.keySignature = this.oldDefaultStyle;
        }
    }
}
