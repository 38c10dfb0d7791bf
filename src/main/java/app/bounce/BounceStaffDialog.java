package app.bounce;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.sc.scorecreator.R;

import java.util.ArrayList;

import app.ui3.LayoutChangeListener;
import app.ui4.ClickHandler;
import app.ui4.CursorNotePlayer;
import app.util.ListUtils;
import app.view.FormViewUtils;

/**
 * Overlay dialog that renders one staff to an audio track: a staff spinner, a mode spinner (keep
 * or hide the staff), a progress bar, and Cancel and Bounce buttons. The song editor fills the
 * staff list each time it is shown; ClickHandler kind 3 starts the bounce.
 */
public final class BounceStaffDialog {
    public final Context context;
    public final View root;
    public final View panel;
    public final Spinner trackSpinner;
    public final Spinner modeSpinner;
    public final ProgressBar progressBar;
    public final View okButton;
    /** Full staff index for each spinner position. */
    public final ArrayList staffIndices = new ArrayList<>();
    public boolean busy;
    public int widthDp;

    public BounceStaffDialog(ViewGroup container, CursorNotePlayer player) {
        context = container.getContext();
        root = LayoutInflater.from(context).inflate(R.layout.dialog_bounce_staff, container, false);
        panel = ListUtils.addAndFindView(-1, -1, container, root, R.id.loBounceStaffDialog);
        root.setVisibility(View.GONE);
        trackSpinner = root.findViewById(R.id.cbBounceStaffTrack);
        modeSpinner = root.findViewById(R.id.cbBounceStaffMode);
        ArrayList modes = new ArrayList<>();
        modes.add(context.getString(R.string.bounce_staff_mute));
        modes.add(context.getString(R.string.bounce_staff_remove));
        FormViewUtils.setSpinnerItems(modeSpinner, modes);
        progressBar = root.findViewById(R.id.pbBounceStaff);
        okButton = root.findViewById(R.id.btnOkBounceStaff);
        okButton.setOnClickListener(new ClickHandler(3, this, player));
        root.findViewById(R.id.btnCancelBounceStaff).setOnClickListener(v -> {
            // A running bounce keeps the dialog open until it ends.
            if (!busy) {
                root.setVisibility(View.GONE);
            }
        });
        container.addOnLayoutChangeListener(new LayoutChangeListener(this, 7));
    }

    /** While busy the inputs are disabled and the progress bar shows. */
    public final void setBusy(boolean busy) {
        this.busy = busy;
        trackSpinner.setEnabled(!busy);
        modeSpinner.setEnabled(!busy);
        okButton.setEnabled(!busy);
        progressBar.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
    }

    /** Sets the panel width in dp, fitted to the parent once the parent has a width. */
    public final void setWidthDp(int widthDp) {
        this.widthDp = widthDp;
        float density = context.getResources().getDisplayMetrics().density;
        int parentWidth = ((View) root.getParent()).getWidth();
        int width = Math.round(widthDp * density);
        if (parentWidth > 0) {
            width = ListUtils.clampWidth(density, 32.0f, parentWidth, width);
        }
        ViewGroup.LayoutParams layoutParams = panel.getLayoutParams();
        if (layoutParams.width != width) {
            layoutParams.width = width;
            panel.setLayoutParams(layoutParams);
        }
    }
}
