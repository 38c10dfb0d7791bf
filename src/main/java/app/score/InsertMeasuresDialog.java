/*
 * Inflates and holds the insert-measures panel: a 1 to 16 measure slider, before/after segment
 * buttons, a position note and an optional pickup row with numerator and denominator spinners. The
 * host fills score, the two indexes and noMeasuresYet, then calls refresh to sync the labels and
 * the pickup rows' visibility. Button clicks go to InsertMeasuresClickListener, which reads these
 * same fields and widgets, so refresh must have run for the pickup row state to be current.
 * updateLayout picks the title or bottom button row and sizes the scroll container to the
 * requested width.
 */
package app.score;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.sc.scorecreator.R;

import app.compose.view.ComposeViewHelper;
import app.dialog.ClickDispatcher;
import app.model.Score;
import app.ui3.LayoutChangeListener;
import app.view.FormViewUtils;
import app.ui4.MultiCheckedChangeListener;
import app.ui4.SeekBarListener2;
import app.ui4.SongPreviewController;
import app.util.ListUtils;

import java.util.ArrayList;

/**
 * Panel for inserting measures into the score: how many measures to add, whether to insert
 * before or after the current position, and an optional pickup measure.
 */
public final class InsertMeasuresDialog {
    public Score score;
    /**
     * Zero-based measure indexes for the two insert modes. Which one applies depends on
     * insertBefore.
     */
    public int insertBeforeIndex;
    public int insertAfterIndex;
    public boolean noMeasuresYet;
    public int widthDp;
    public boolean titleVisible;
    /**
     * Starts in "before" mode. The before and after listeners flip it and then call refresh.
     */
    public boolean insertBefore = true;
    public final Context context;
    public final SongPreviewController host;
    public final View dialogView, scrollView, titleButtonsRow, bottomButtonsRow;
    public final SeekBar measureSeekBar;
    public final TextView measureCountLabel;
    public final TextView beforeButton, afterButton, positionNote;
    public final View pickupRow, pickupTimeSigRow;
    public final Switch pickupSwitch;
    public final Spinner numeratorSpinner, denominatorSpinner;

    public InsertMeasuresDialog(ViewGroup viewGroup, SongPreviewController songPreviewController) {
        this.context = viewGroup.getContext();
        this.host = songPreviewController;
        this.dialogView = LayoutInflater.from(this.context).inflate(R.layout.dialog_insert_measures, viewGroup, false);
        // The scroll wrapper, not dialogView itself, is what updateLayout resizes.
        this.scrollView = ListUtils.wrapScroll(-1, -1, viewGroup, this.dialogView, R.id.svInsertMeasuresDialog);
        this.titleButtonsRow = this.dialogView.findViewById(R.id.loInsertMeasuresButtonsTitle);
        this.bottomButtonsRow = this.dialogView.findViewById(R.id.loInsertMeasuresButtonsBottom);
        SeekBar seekBar = (SeekBar) this.dialogView.findViewById(R.id.slInsertNumOfMeasures);
        this.measureSeekBar = seekBar;
        seekBar.setMin(1);
        // The slider runs from 1 to 16 measures.
        this.measureSeekBar.setMax(Math.max(1, 16));
        this.measureCountLabel = (TextView) this.dialogView.findViewById(R.id.lblInsertNumOfMeasuresValue);
        this.measureSeekBar.setOnSeekBarChangeListener(new SeekBarListener2(this, 5));
        this.beforeButton = (TextView) this.dialogView.findViewById(R.id.lblInsertBefore);
        this.afterButton = (TextView) this.dialogView.findViewById(R.id.lblInsertAfter);
        this.positionNote = (TextView) this.dialogView.findViewById(R.id.lblInsertPositionNote);
        // Action codes 0 and 1 select the "before" and "after" modes. Code 2, set further down,
        // performs the insertion.
        this.beforeButton.setOnClickListener(new InsertMeasuresClickListener(this, 0));
        this.afterButton.setOnClickListener(new InsertMeasuresClickListener(this, 1));
        this.pickupRow = this.dialogView.findViewById(R.id.rowInsertPickup);
        this.pickupTimeSigRow = this.dialogView.findViewById(R.id.rowInsertPickupTimeSignature);
        Switch sw = (Switch) this.dialogView.findViewById(R.id.swInsertPickup);
        this.pickupSwitch = sw;
        sw.setOnCheckedChangeListener(new MultiCheckedChangeListener(this, 3));
        this.numeratorSpinner = (Spinner) this.dialogView.findViewById(R.id.cbInsertPickupNumerator);
        ArrayList<String> arrayList = new ArrayList<>();
        // The list holds the strings "1" to "16", so a selected position plus one equals the
        // numerator. The click listener relies on this mapping.
        for (int i = 1; i <= 16; i++) {
            arrayList.add(String.valueOf(i));
        }
        this.numeratorSpinner.setAdapter(new ArrayAdapter(this.context, R.layout.songs_spinner_item, arrayList));
        this.denominatorSpinner = (Spinner) this.dialogView.findViewById(R.id.cbInsertPickupDenominator);
        FormViewUtils.setSpinnerDropdownFromResource(this.denominatorSpinner, R.array.array_denominators);
        ComposeViewHelper.addTextViewsLayoutListener(this.dialogView.findViewById(R.id.loInsertMeasuresRows), (TextView) this.dialogView.findViewById(R.id.lblInsertNumOfMeasuresTitle), (TextView) this.dialogView.findViewById(R.id.lblInsertPositionTitle), (TextView) this.dialogView.findViewById(R.id.lblInsertPickupTimeSignatureTitle));
        // The cancel buttons in the title row and the bottom row share one dispatcher. The insert
        // buttons below likewise share one listener, since only one of the two rows is visible at
        // a time.
        ClickDispatcher clickDispatcher = new ClickDispatcher(songPreviewController, 9);
        this.dialogView.findViewById(R.id.btnCancelInsertMeasures).setOnClickListener(clickDispatcher);
        this.dialogView.findViewById(R.id.btnCancelInsertMeasuresTitle).setOnClickListener(clickDispatcher);
        InsertMeasuresClickListener insertMeasuresClickListener = new InsertMeasuresClickListener(this, 2);
        this.dialogView.findViewById(R.id.btnInsertMeasures).setOnClickListener(insertMeasuresClickListener);
        this.dialogView.findViewById(R.id.btnInsertMeasuresTitle).setOnClickListener(insertMeasuresClickListener);
        viewGroup.addOnLayoutChangeListener(new LayoutChangeListener(this, 14));
    }

    /**
     * Shows the buttons in the title row when titleVisible is true and in the bottom row
     * otherwise. The requested width is given in dp.
     */
    public final void updateLayout(int widthDp, boolean titleVisible) {
        this.widthDp = widthDp;
        this.titleVisible = titleVisible;
        this.titleButtonsRow.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
        this.bottomButtonsRow.setVisibility(titleVisible ? View.GONE : View.VISIBLE);
        // The dp width is converted with the screen density: 360 dp at density 2.0 gives 720 px.
        float f = this.context.getResources().getDisplayMetrics().density;
        // dialogView must already have a parent here, because the cast of getParent is
        // dereferenced directly.
        int width = ((View) this.dialogView.getParent()).getWidth();
        int round = Math.round(this.widthDp * f);
        // A parent width of 0 means it has not been laid out yet. The unclamped pixel width is
        // then used as is.
        if (width > 0) {
            round = ListUtils.clampToWidth(f, 32.0f, width, round);
        }
        ViewGroup.LayoutParams layoutParams = this.scrollView.getLayoutParams();
        // Layout params are set again only when the width changed, which avoids an extra layout
        // request on every call.
        if (layoutParams.width != round) {
            layoutParams.width = round;
            this.scrollView.setLayoutParams(layoutParams);
        }
    }

    public final void refresh() {
        // Nothing is drawn until a score has been assigned.
        if (this.score == null) {
            return;
        }
        this.measureCountLabel.setText(String.valueOf(Math.max(1, this.measureSeekBar.getProgress())));
        boolean before = this.insertBefore;
        TextView textView = this.afterButton;
        FormViewUtils.setSegmentSelected(before ? this.beforeButton : textView, this.beforeButton, textView);
        if (before) {
            // The number shown comes from score.adjustIndex applied to the stored index rather
            // than from the raw zero-based value.
            this.positionNote.setText(String.format(this.context.getString(R.string.insert_before_measure), Integer.valueOf(this.score != null ? this.score.adjustIndex(this.insertBeforeIndex) : !this.noMeasuresYet ? this.insertBeforeIndex + 1 : this.insertBeforeIndex)));
        } else {
            this.positionNote.setText(String.format(this.context.getString(R.string.insert_after_measure), Integer.valueOf(this.score != null ? this.score.adjustIndex(this.insertAfterIndex) : !this.noMeasuresYet ? this.insertAfterIndex + 1 : this.insertAfterIndex)));
        }
        // A pickup can only be inserted as a single measure before the first one
        boolean pickupPossible = Math.max(1, this.measureSeekBar.getProgress()) == 1 && this.insertBefore && this.insertBeforeIndex == 0 && !this.noMeasuresYet;
        this.pickupRow.setVisibility(pickupPossible ? View.VISIBLE : View.GONE);
        // The time-signature row appears only when the switch is on as well. A switch left on
        // while the row is hidden is ignored by the click listener.
        this.pickupTimeSigRow.setVisibility((pickupPossible && this.pickupSwitch.isChecked()) ? View.VISIBLE : View.GONE);
    }
}
