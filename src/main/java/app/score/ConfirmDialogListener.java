/*
 * Click handler that hands its stored value and dialog array to TrackListView.applyTempoAndDismiss
 * when its view is tapped.
 */
package app.score;

import android.app.AlertDialog;
import android.view.View;

public final class ConfirmDialogListener implements View.OnClickListener {

    public final TrackListView owner;
    /**
     * The array is only read at click time, so a dialog stored into it after this listener is
     * built is still the one passed on.
     */
    public final AlertDialog[] dialogs;
    public final double value;

    public ConfirmDialogListener(TrackListView trackListView, AlertDialog[] alertDialogs, double d) {
        owner = trackListView;
        dialogs = alertDialogs;
        value = d;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog[] alertDialogs = dialogs;
        double d = value;
        TrackListView.applyTempoAndDismiss(owner, alertDialogs, d);
    }
}
