/*
 * Step group that wraps its child steps in accidental handling. play snapshots every element of
 * the staff's bars along with their accidentals, applies bar accidentals, runs the children and
 * then applies accidentals. stop undoes the children and writes the snapshot back.
 */
package app.editing;

import app.action.StepGroup;
import app.misc.MiscUtils;
import app.model.Staff;

import java.util.ArrayList;

public final class MeasureRelayoutEdit extends StepGroup {
    public Staff staff;
    public ArrayList savedBars;
    public ArrayList savedLayouts;

    @Override
    public final void play() {
        Staff staff = this.staff;
        savedBars = MiscUtils.collectAllElements(staff.bars);
        savedLayouts = MiscUtils.extractAccidentals(savedBars);
        staff.applyBarAccidentals();
        super.play();
        staff.applyAccidentals();
    }

    @Override
    public final void stop() {
        super.stop();
        MiscUtils.applyAccidentals((ArrayList) savedBars, (ArrayList) savedLayouts);
    }
}
