/*
 * Routes touch events on labels to the activity given at construction. Kind 2 updates measure
 * settings on a MeasureEditingActivity, and every other kind passes the touched view to a
 * NotesEditingActivity. Both paths return false, so the listener never consumes the event and the
 * view's own handling still runs.
 */
package app.web;

import android.view.MotionEvent;
import android.view.View;

import app.model.BarlineType;

import com.sc.scorecreator.MeasureEditingActivity;
import com.sc.scorecreator.NotesEditingActivity;

/**
 * kind must match the activity class of target, or the cast in onTouch fails with
 * ClassCastException.
 */
public final class TouchDispatcher implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public TouchDispatcher(Object target, int _id) {
        this.kind = _id;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        switch (this.kind) {
            case 2:
                MeasureEditingActivity measureActivity = (MeasureEditingActivity) this.target;
                // Tabs one and two hide the third tab's options and tab three shows them. The list
                // is rebuilt on each switch.
                if (v == measureActivity.commonTimeLabel) {
                    // The touched label becomes the selected time signature. Only the "other"
                    // choice shows the numeric layout, and the beam list is rebuilt for each of
                    // the three choices.
                    measureActivity.timeSignatureLabel = measureActivity.commonTimeLabel;
                    measureActivity.numericTimeSignatureLayout.setVisibility(View.GONE);
                    measureActivity.populateBeamTimeSignatures();
                }
                if (v == measureActivity.cutTimeLabel) {
                    measureActivity.timeSignatureLabel = measureActivity.cutTimeLabel;
                    measureActivity.numericTimeSignatureLayout.setVisibility(View.GONE);
                    measureActivity.populateBeamTimeSignatures();
                }
                if (v == measureActivity.otherTimeSignatureLabel) {
                    measureActivity.timeSignatureLabel = measureActivity.otherTimeSignatureLabel;
                    measureActivity.numericTimeSignatureLayout.setVisibility(View.VISIBLE);
                    measureActivity.populateBeamTimeSignatures();
                }
                if (v == measureActivity.repeatBeginLabel) {
                    // Each repeat flag flips on every matching touch event, so two events on the
                    // same label restore the original value.
                    measureActivity.repeatBegin = !measureActivity.repeatBegin;
                }
                if (v == measureActivity.repeatEndLabel) {
                    measureActivity.repeatEnd = !measureActivity.repeatEnd;
                }
                if (v == measureActivity.firstEndingLabel) {
                    // The two ending labels share one field with values 1, 2 and 3. A touch on the
                    // first-ending label sets 2, or back to 1 if 2 was already set; with 3 set, it
                    // switches straight to 2.
                    measureActivity.endingType = measureActivity.endingType == 2 ? 1 : 2;
                }
                if (v == measureActivity.secondEndingLabel) {
                    measureActivity.endingType = measureActivity.endingType == 3 ? 1 : 3;
                }
                // Barline types are set, not toggled, so touching the current barline leaves it
                // selected.
                if (v == measureActivity.singleBarlineLabel) {
                    measureActivity.barlineType = BarlineType.BARLINE_SINGLE;
                } else if (v == measureActivity.doubleBarlineLabel) {
                    measureActivity.barlineType = BarlineType.BARLINE_DOUBLE;
                } else if (v == measureActivity.finalBarlineLabel) {
                    measureActivity.barlineType = BarlineType.BARLINE_FINAL;
                }
                if (v == measureActivity.segnoLabel) {
                    // All navigation marks share one field, so choosing one replaces any other.
                    // Each label owns one code from 2 to 11, and touching the active mark resets
                    // the field to 1. For example, with navigationType 4, a touch on segno gives 2
                    // and a second touch gives 1.
                    measureActivity.navigationType = measureActivity.navigationType == 2 ? 1 : 2;
                }
                if (v == measureActivity.codaLabel) {
                    measureActivity.navigationType = measureActivity.navigationType == 3 ? 1 : 3;
                }
                if (v == measureActivity.toCodaLabel) {
                    measureActivity.navigationType = measureActivity.navigationType == 4 ? 1 : 4;
                }
                if (v == measureActivity.fineLabel) {
                    measureActivity.navigationType = measureActivity.navigationType == 5 ? 1 : 5;
                }
                if (v == measureActivity.daCapoLabel) {
                    measureActivity.navigationType = measureActivity.navigationType == 6 ? 1 : 6;
                }
                if (v == measureActivity.dalSegnoLabel) {
                    measureActivity.navigationType = measureActivity.navigationType == 7 ? 1 : 7;
                }
                if (v == measureActivity.daCapoAlCodaLabel) {
                    measureActivity.navigationType = measureActivity.navigationType == 10 ? 1 : 10;
                }
                if (v == measureActivity.dalSegnoAlCodaLabel) {
                    measureActivity.navigationType = measureActivity.navigationType == 11 ? 1 : 11;
                }
                if (v == measureActivity.daCapoAlFineLabel) {
                    measureActivity.navigationType = measureActivity.navigationType == 8 ? 1 : 8;
                }
                if (v == measureActivity.dalSegnoAlFineLabel) {
                    measureActivity.navigationType = measureActivity.navigationType == 9 ? 1 : 9;
                }
                // Labels are refreshed after every touch, even one on a view that matched none of
                // the checks above.
                measureActivity.updateSignatureLabels();
                return false;
            default:
                // Any kind other than 2 lands here.
                NotesEditingActivity notesActivity = (NotesEditingActivity) this.target;
                // The activity decides what the touched view means; this listener only forwards
                // it.
                notesActivity.processLabelTouchEvent(v);
                return false;
        }
    }
}
