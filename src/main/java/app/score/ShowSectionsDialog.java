/*
 * Builds a dialog for choosing between showing all sections and a from-to range, inflated into the
 * given view group and sized against it. Two segment labels and the done buttons go to
 * SelectionClickListener, the two spinners are kept in order by SpinnerSyncListener, and help and
 * cancel clicks go straight to the SongEditingRefresher. setSectionMode sets the frame width and
 * which button bar shows, while updateRangeViews shows rangeMode in the labels and range rows.
 * Neither method sets rangeMode, so it must be set before updateRangeViews is called.
 */
package app.score;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.compose.view.ComposeViewHelper;
import app.ui3.LayoutChangeListener;
import app.ui4.SongEditingRefresher;
import app.util.ListUtils;
import app.view.FormViewUtils;

import com.sc.scorecreator.R;

public final class ShowSectionsDialog {

    public int selection;
    /**
     * When true, updateRangeViews highlights the some label and shows both range rows.
     */
    public boolean rangeMode;
    /**
     * While true, SpinnerSyncListener leaves the other spinner alone, so both spinners can be set
     * in code without pushing each other.
     */
    public boolean suppressEvents;
    /**
     * Last width passed to setSectionMode, in dp.
     */
    public int widthDp;
    public final Context context;
    public final View dialogFrame;
    public final View dialogView;
    public final Spinner fromSpinner;
    public final TextView allLabel;
    public final Spinner toSpinner;
    public final View toRow;
    public final View fromRow;
    public final View bottomButtons;
    public final View titleButtons;
    /**
     * Last allMode value passed to setSectionMode.
     */
    public boolean allSelected;
    public final TextView someLabel;
    public final SongEditingRefresher callbacks;

    public ShowSectionsDialog(ViewGroup viewGroup, SongEditingRefresher refresher) {
        context = viewGroup.getContext();
        callbacks = refresher;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        dialogView = layoutInflater.inflate(R.layout.dialog_show_sections, viewGroup, false);
        View frame = ListUtils.addAndFindView(-1, -1, viewGroup,
                dialogView, R.id.svShowSectionsDialog);
        dialogFrame = frame;

        titleButtons = dialogView.findViewById(R.id.loShowSectionsButtonsTitle);
        bottomButtons = dialogView.findViewById(R.id.loShowSectionsButtonsBottom);

        allLabel = dialogView.findViewById(R.id.lblSectionsAll);
        someLabel = dialogView.findViewById(R.id.lblSectionsSome);
        allLabel.setOnClickListener(new SelectionClickListener(this, 0));
        someLabel.setOnClickListener(new SelectionClickListener(this, 1));

        fromRow = dialogView.findViewById(R.id.rowSectionsFrom);
        toRow = dialogView.findViewById(R.id.rowSectionsTo);

        fromSpinner = dialogView.findViewById(R.id.cbSectionsFrom);
        toSpinner = dialogView.findViewById(R.id.cbSectionsTo);

        SpinnerSyncListener fromListener = new SpinnerSyncListener(this, 0);
        fromSpinner.setOnItemSelectedListener(fromListener);
        SpinnerSyncListener toListener = new SpinnerSyncListener(this, 1);
        toSpinner.setOnItemSelectedListener(toListener);

        View sectionsContainer = dialogView.findViewById(R.id.loShowSectionsRows);
        TextView[] textViews = new TextView[3];
        textViews[0] = dialogView.findViewById(R.id.lblShowSectionsTitle);
        textViews[1] = dialogView.findViewById(R.id.lblSectionsFromTitle);
        textViews[2] = dialogView.findViewById(R.id.lblSectionsToTitle);
        ComposeViewHelper.addTextViewsLayoutListener(sectionsContainer, textViews);

        dialogView.findViewById(R.id.btnHelpShowSections)
                .setOnClickListener(new SectionHelpClickListener(refresher, 0));
        // One listener serves the bottom and title-bar cancel buttons, and another the two done
        // buttons, so whichever bar setSectionMode shows behaves the same.
        SectionHelpClickListener cancelAndTitleListener = new SectionHelpClickListener(refresher, 1);
        dialogView.findViewById(R.id.btnCancelShowSections).setOnClickListener(cancelAndTitleListener);
        dialogView.findViewById(R.id.btnCancelShowSectionsTitle).setOnClickListener(cancelAndTitleListener);
        SelectionClickListener doneAndTitleListener = new SelectionClickListener(this, 2);
        dialogView.findViewById(R.id.btnDoneShowSections).setOnClickListener(doneAndTitleListener);
        dialogView.findViewById(R.id.btnDoneShowSectionsTitle).setOnClickListener(doneAndTitleListener);

        LayoutChangeListener layoutChangeListener = new LayoutChangeListener(this, 19);
        // Attached to the host view group rather than the dialog, so it fires when the host's
        // layout changes.
        viewGroup.addOnLayoutChangeListener(layoutChangeListener);
    }

    public final void setSectionMode(int dp, boolean allMode) {
        widthDp = dp;
        allSelected = allMode;
        // allMode shows the title-bar buttons and hides the bottom bar, otherwise the reverse, so
        // exactly one cancel/done pair is visible.
        int titleVisible = allMode ? View.VISIBLE : View.GONE;
        titleButtons.setVisibility(titleVisible);
        int buttonsVisible = !allMode ? View.VISIBLE : View.GONE;
        bottomButtons.setVisibility(buttonsVisible);
        float density = context.getResources().getDisplayMetrics().density;
        // Needs dialogView to already have a parent; before that parent is measured its width is 0
        // and the clamp below is skipped.
        int parentWidth = ((View) dialogView.getParent()).getWidth();
        // For example 400dp at density 2.0 gives 800 px before any clamping.
        int width = Math.round(dp * density);
        if (parentWidth > 0) {
            width = ListUtils.clampWidth(density, 32.0f, parentWidth, width);
        }
        ViewGroup.LayoutParams layoutParams = dialogFrame.getLayoutParams();
        // Layout params are set again only when the width actually changes, avoiding a new layout
        // pass on every call.
        if (layoutParams.width != width) {
            layoutParams.width = width;
            dialogFrame.setLayoutParams(layoutParams);
        }
    }

    public final void updateRangeViews() {
        TextView firstView;
        if (rangeMode) {
            firstView = someLabel;
        } else {
            firstView = allLabel;
        }
        FormViewUtils.setSegmentSelected(firstView, allLabel, someLabel);
        // Both range rows follow rangeMode together, shown or gone as a pair.
        int fromRowVisibility = rangeMode ? View.VISIBLE : View.GONE;
        fromRow.setVisibility(fromRowVisibility);
        int toRowVisibility = rangeMode ? View.VISIBLE : View.GONE;
        toRow.setVisibility(toRowVisibility);
    }
}
