package app.web;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import app.model.BarlineType;

import com.google.android.gms.internal.ads.zzauo;
import com.sc.scorecreator.MeasureEditingActivity;
import com.sc.scorecreator.NotesEditingActivity;

import parcel.DismissRunnable;
import parcel.DropdownPopup;

/**
 * One listener class serves several kinds of view. kind picks the branch, and target must be the
 * type that branch casts to, or onTouch throws ClassCastException. Every branch returns false, so
 * the view still gets the event.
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
        AdWebView adWebView;
        switch (this.kind) {
            case 0:
                adWebView = (AdWebView) this.target;
                // Touches that arrive before adSignals exists are dropped, not queued.
                zzauo zzauo2 = adWebView.adSignals;
                if (zzauo2 != null) {
                    zzauo2.zzd(ev);
                }
                return false;
            case 1:
                DropdownPopup popup = (DropdownPopup) this.target;
                DismissRunnable clickThroughRunnable = popup.dismissRunnable;
                Handler handler = popup.handler;
                PopupWindow window = popup.popupWindow;
                int action = ev.getAction();
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                // A press inside the popup schedules the runnable; a release cancels it
                if (action == 0 && window != null && window.isShowing() && x >= 0 && x < window.getWidth() && y >= 0 && y < window.getHeight()) {
                    // Coordinates are relative to the touched view and checked against the popup's
                    // size. The runnable fires 250 ms after the press unless an up event (action
                    // 1) removes it first.
                    handler.postDelayed(clickThroughRunnable, 250);
                } else if (action == 1) {
                    handler.removeCallbacks(clickThroughRunnable);
                }
                return false;
            case 2:
                MeasureEditingActivity measureActivity = (MeasureEditingActivity) this.target;
                // Tabs one and two hide the third tab's options (8 is GONE) and tab three shows
                // them (0 is VISIBLE). The list is rebuilt on each switch.
                if (v == measureActivity.tabOneView) {
                    measureActivity.selectedTabView = measureActivity.tabOneView;
                    measureActivity.tabThreeOptions.setVisibility(8);
                    measureActivity.populateBeamTimeSignatures();
                }
                if (v == measureActivity.tabTwoView) {
                    measureActivity.selectedTabView = measureActivity.tabTwoView;
                    measureActivity.tabThreeOptions.setVisibility(8);
                    measureActivity.populateBeamTimeSignatures();
                }
                if (v == measureActivity.tabThreeView) {
                    measureActivity.selectedTabView = measureActivity.tabThreeView;
                    measureActivity.tabThreeOptions.setVisibility(0);
                    measureActivity.populateBeamTimeSignatures();
                }
                if (v == measureActivity.toggleOneView) {
                    measureActivity.toggleOneOn = !measureActivity.toggleOneOn;
                }
                if (v == measureActivity.toggleTwoView) {
                    measureActivity.toggleTwoOn = !measureActivity.toggleTwoOn;
                }
                if (v == measureActivity.modeTwoView) {
                    // Touching the active mode or symbol again returns it to 1, so each button
                    // toggles between its own value and 1.
                    measureActivity.selectedMode = measureActivity.selectedMode == 2 ? 1 : 2;
                }
                if (v == measureActivity.modeThreeView) {
                    measureActivity.selectedMode = measureActivity.selectedMode == 3 ? 1 : 3;
                }
                // Only one barline type can be chosen, so these checks form an else-if chain.
                if (v == measureActivity.singleBarlineView) {
                    measureActivity.barlineType = BarlineType.BARLINE_SINGLE;
                } else if (v == measureActivity.doubleBarlineView) {
                    measureActivity.barlineType = BarlineType.BARLINE_DOUBLE;
                } else if (v == measureActivity.finalBarlineView) {
                    measureActivity.barlineType = BarlineType.BARLINE_FINAL;
                }
                if (v == measureActivity.symbolTwoView) {
                    measureActivity.selectedSymbol = measureActivity.selectedSymbol == 2 ? 1 : 2;
                }
                if (v == measureActivity.symbolThreeView) {
                    measureActivity.selectedSymbol = measureActivity.selectedSymbol == 3 ? 1 : 3;
                }
                if (v == measureActivity.symbolFourView) {
                    measureActivity.selectedSymbol = measureActivity.selectedSymbol == 4 ? 1 : 4;
                }
                if (v == measureActivity.symbolFiveView) {
                    measureActivity.selectedSymbol = measureActivity.selectedSymbol == 5 ? 1 : 5;
                }
                if (v == measureActivity.symbolSixView) {
                    measureActivity.selectedSymbol = measureActivity.selectedSymbol == 6 ? 1 : 6;
                }
                if (v == measureActivity.symbolSevenView) {
                    measureActivity.selectedSymbol = measureActivity.selectedSymbol == 7 ? 1 : 7;
                }
                if (v == measureActivity.symbolTenView) {
                    measureActivity.selectedSymbol = measureActivity.selectedSymbol == 10 ? 1 : 10;
                }
                if (v == measureActivity.symbolElevenView) {
                    measureActivity.selectedSymbol = measureActivity.selectedSymbol == 11 ? 1 : 11;
                }
                if (v == measureActivity.symbolEightView) {
                    measureActivity.selectedSymbol = measureActivity.selectedSymbol == 8 ? 1 : 8;
                }
                if (v == measureActivity.symbolNineView) {
                    measureActivity.selectedSymbol = measureActivity.selectedSymbol == 9 ? 1 : 9;
                }
                // Runs after every touch, even one that matched none of the views above.
                measureActivity.updateSignatureLabels();
                return false;
            default:
                // Any kind other than 0, 1 or 2 lands here.
                NotesEditingActivity notesActivity = (NotesEditingActivity) this.target;
                notesActivity.handleTouch(v);
                return false;
        }
    }
}
