/*
 * Reacts to the measure editor's spinners, chosen by mode. A key change presets entry 0 or 1 of
 * the transpose spinner. The swing and accompaniment spinners store the chosen mark on the
 * activity. The remaining modes rebuild the beam time signature choices.
 */
package app.ui4;

import android.view.View;
import android.widget.AdapterView;

import com.sc.scorecreator.MeasureEditingActivity;

import app.model.BeamGrouping;
import app.model.KeySignature;
import music.Localization;

public final class MeasureSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final MeasureEditingActivity activity;

    public MeasureSpinnerListener(MeasureEditingActivity measureEditingActivity, int i) {
        this.mode = i;
        this.activity = measureEditingActivity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        switch (mode) {
            case 0:
                KeySignature keySignature = Localization.KEY_SIGNATURES[position];
                // Picking the measure's current key does nothing. A negative compareKeys result is
                // moved into 0..11 by adding 12, then values above 6 select entry 1 and 0..6
                // select entry 0. For example, -3 becomes 9, which selects entry 1.
                if (keySignature != activity.measure.getAccidentals()) {
                    int compareKeys = Localization.compareKeys(activity.measure.getAccidentals(), keySignature);
                    if (compareKeys < 0) {
                        compareKeys += 12;
                    }
                    activity.transposeSpinner.setSelection(compareKeys > 6 ? 1 : 0);
                    return;
                }
                return;
            case 1:
                // The position is clamped to 0..3 before swingMarks is indexed.
                activity.swingMark = MeasureEditingActivity.swingMarks[Math.max(0, Math.min(position, 3))];
                return;
            case 2:
                // The same clamping is applied, here to 0..4, before accompanimentMarks is
                // indexed.
                activity.accompanimentMark = MeasureEditingActivity.accompanimentMarks[Math.max(0, Math.min(position, 4))];
                return;
            case 3:
                // Mode 3 and any other mode ignore the position and only rebuild the beam time
                // signature choices.
                BeamGrouping[] marks = MeasureEditingActivity.swingMarks;
                activity.populateBeamTimeSignatures();
                return;
            default:
                BeamGrouping[] allMarks = MeasureEditingActivity.swingMarks;
                activity.populateBeamTimeSignatures();
                return;
        }
    }

    /**
     * Clearing the selection changes nothing.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
        int mode = this.mode;
    }
}
