/*
 * Edits a song's sections: the start measures and names are kept in two parallel lists, shown in a
 * SectionSliderView and edited through a name field and a first-measure field. show2 runs a song
 * task and sets the "from measure" label, then calls refreshSlider. refreshSlider copies the lists
 * and measure settings into the slider and enables or disables the first-measure field.
 * applyLayout switches between a side-by-side form with buttons in the title bar and a stacked
 * form with buttons at the bottom. The dialog is closed through SectionDialogClickListener2, which
 * hides its view.
 */
package app.score;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.Locale;

import layout.SectionSliderView;
import app.model.Score;
import app.util.compat.BackgroundTaskRunnable;
import app.ui3.LayoutChangeListener;
import ha.ClipTimeMapper;
import app.util.ListUtils;
import app.ui4.ActivityFinishCallback;
import app.ui4.DialogCancelListener;

/**
 * Dialog for editing song sections: a SectionSliderView, section name and first-measure fields,
 * and Done / Cancel buttons shown either in the title bar or at the bottom.
 */
public final class EditSectionsDialog {
    public final View dialogView;
    /**
     * sectionStarts and sectionLabels run in parallel, one entry per section. Done copies both for
     * the commit, and refreshSlider copies both into the slider.
     */
    public final ArrayList<Integer> sectionStarts = new ArrayList<>();
    public final ArrayList<String> sectionLabels = new ArrayList<>();
    public final View titleButtons;
    public final View bottomButtons;
    public final LinearLayout fieldsLayout;
    public final View nameColumn;
    public final View measureColumn;
    public final SectionSliderView slider;
    public final EditText nameField;
    public final TextView fromMeasureLabel;
    public final EditText firstMeasureField;
    public final Context context;
    public final View scrollView;
    public final ActivityFinishCallback host;
    public int widthDp;
    public boolean vertical;
    /**
     * firstMeasure is stored zero-based; when zeroIndexed is false it is shown plus one.
     */
    public int firstMeasure;
    public boolean zeroIndexed;
    public int measureCount;
    public int pendingIndex;

    public EditSectionsDialog(ViewGroup container, ActivityFinishCallback host) {
        this.context = container.getContext();
        this.host = host;
        this.dialogView = LayoutInflater.from(this.context)
                .inflate(R.layout.dialog_edit_sections, container, false);
        this.scrollView = ListUtils.wrapInScroll(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                container,
                this.dialogView,
                R.id.svEditSectionsDialog);

        // Drill down into the dialog layout: (Done / Cancel) buttons + field references.
        this.titleButtons = this.dialogView.findViewById(R.id.loEditSectionsButtonsTitle);
        this.bottomButtons = this.dialogView.findViewById(R.id.loEditSectionsButtonsBottom);
        this.fieldsLayout = (LinearLayout) this.dialogView.findViewById(R.id.loAddSectionFields);
        this.nameColumn = this.dialogView.findViewById(R.id.loSectionNameColumn);
        this.measureColumn = this.dialogView.findViewById(R.id.loSectionMeasureColumn);

        this.slider = (SectionSliderView) this.dialogView.findViewById(R.id.sliderSections);
        // Changes made on the slider come back through ClipTimeMapper in mode 27.
        this.slider.setListener(new ClipTimeMapper(this, 27));

        this.nameField = (EditText) this.dialogView.findViewById(R.id.txtSectionName);
        this.fromMeasureLabel = (TextView) this.dialogView.findViewById(R.id.lblSectionFromMeasure);
        this.firstMeasureField = (EditText) this.dialogView.findViewById(R.id.txtSectionFirstMeasure);

        // One handler and one focus listener are shared by both text fields, so the two fields
        // behave the same.
        EditorActionHandler editorActionHandler = new EditorActionHandler(this, 0);
        this.nameField.setOnEditorActionListener(editorActionHandler);
        this.firstMeasureField.setOnEditorActionListener(editorActionHandler);
        FocusScrollListener selectAllOnFocus = new FocusScrollListener(this);
        this.nameField.setOnFocusChangeListener(selectAllOnFocus);
        this.firstMeasureField.setOnFocusChangeListener(selectAllOnFocus);

        // Add section button
        this.dialogView.findViewById(R.id.btnAddSection)
                .setOnClickListener(new SectionDialogClickListener(this, 0));

        // Cancel (== close dialog without saving)
        SectionDialogClickListener2 cancelClickListener = new SectionDialogClickListener2(this, this.host, 0);
        this.dialogView.findViewById(R.id.btnCancelEditSections).setOnClickListener(cancelClickListener);
        this.dialogView.findViewById(R.id.btnCancelEditSectionsTitle)
                .setOnClickListener(cancelClickListener);

        // Done (== save changes and close dialog)
        SectionDialogClickListener2 doneClickListener = new SectionDialogClickListener2(this, this.host, 1);
        this.dialogView.findViewById(R.id.btnDoneEditSections)
                .setOnClickListener(doneClickListener);
        this.dialogView.findViewById(R.id.btnDoneEditSectionsTitle)
                .setOnClickListener(doneClickListener);

        // A tap on the dialog's own background goes to SectionDialogClickListener in mode 1.
        this.dialogView.findViewById(R.id.loEditSectionsDialog)
                .setOnClickListener(new SectionDialogClickListener(this, 1));

        container.addOnLayoutChangeListener(new LayoutChangeListener(this, 11));
    }

    /**
     * The keyboard is hidden only if the input service is available. Focus is cleared from both
     * fields in every case.
     */
    public final void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
        }
        nameField.clearFocus();
        firstMeasureField.clearFocus();
    }

    /**
     * Places the name and measure fields side by side with the buttons in the title bar, or
     * stacks them with the buttons at the bottom, and sets the dialog width.
     */
    public final void applyLayout(int widthDp, boolean isNarrowLayout) {
        this.widthDp = widthDp;
        this.vertical = isNarrowLayout;

        // Exactly one button set is visible: the title bar set when isNarrowLayout is true, the
        // bottom set otherwise.
        this.titleButtons.setVisibility(isNarrowLayout ? View.VISIBLE : View.GONE);
        this.bottomButtons.setVisibility(isNarrowLayout ? View.GONE : View.VISIBLE);

        float density = this.context.getResources().getDisplayMetrics().density;
        int fieldGapPx = Math.round(10.0f * density);
        int columnGapPx = Math.round(12.0f * density);
        int zero = 0;

        this.fieldsLayout.setOrientation(isNarrowLayout ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) this.nameColumn.getLayoutParams();
        LinearLayout.LayoutParams measureParams = (LinearLayout.LayoutParams) this.measureColumn.getLayoutParams();
        // In a horizontal row, a width of 0 with weight 1 splits the row equally between the
        // columns. When stacked, -1 (MATCH_PARENT) with weight 0 gives each column the full width.
        nameParams.width = isNarrowLayout ? zero : -1;
        nameParams.weight = isNarrowLayout ? 1.0f : 0.0f;
        measureParams.width = isNarrowLayout ? zero : -1;
        measureParams.weight = isNarrowLayout ? 1.0f : 0.0f;
        // Side by side, the 12 dp left margin separates the columns; stacked, the 10 dp top margin
        // does. At density 2 these are 24 px and 20 px.
        measureParams.leftMargin = isNarrowLayout ? columnGapPx : zero;
        int topMargin = fieldGapPx;
        if (isNarrowLayout) topMargin = zero;
        measureParams.topMargin = topMargin;

        this.nameColumn.setLayoutParams(nameParams);
        this.measureColumn.setLayoutParams(measureParams);

        // The width is sized as in the accompaniment dialog: converted from dp, passed to
        // computeWidth only once the parent has a width, and applied only if changed.
        int availableWidth = ((View) this.dialogView.getParent()).getWidth();
        int configuredWidthPx = Math.round(widthDp * density);
        if (availableWidth > 0) {
            configuredWidthPx = ListUtils.computeWidth(density, 32.0f, availableWidth, configuredWidthPx);
        }
        ViewGroup.LayoutParams layoutParams = this.scrollView.getLayoutParams();
        if (layoutParams.width != configuredWidthPx) {
            layoutParams.width = configuredWidthPx;
            this.scrollView.setLayoutParams(layoutParams);
        }
    }

    public final void show2(Score song) {
        song.runPreservingRange(new BackgroundTaskRunnable(15, this, song));

        String fromMeasureTitle = context.getString(R.string.section_from_measure_title);
        // For example, firstMeasure 0 is shown as 1 unless zeroIndexed, in which case it is shown
        // as 0.
        int displayedFirstMeasure = zeroIndexed ? firstMeasure : firstMeasure + 1;
        // Locale.US fixes the number format whatever the device locale.
        this.fromMeasureLabel.setText(String.format(Locale.US, fromMeasureTitle, Integer.valueOf(displayedFirstMeasure)));
        this.nameField.setText("");
        refreshSlider();
    }

    /**
     * Updates the slider and the first-measure field from the current sections.
     */
    public final void refreshSlider() {
        // The slider range is widened so every section start fits. With measureCount 8 and starts
        // 0, 4 and 11, it becomes 12.
        int maxVisibleMeasures = measureCount;
        for (int start : sectionStarts) {
            maxVisibleMeasures = Math.max(maxVisibleMeasures, start + 1);
        }
        this.sliderMaxMeasure = maxVisibleMeasures;

        this.slider.maxMeasure = this.sliderMaxMeasure;
        this.slider.firstMeasure = this.firstMeasure;
        this.slider.zeroIndexed = this.zeroIndexed;
        // The slider gets copies of both lists, so later edits to sectionStarts or sectionLabels
        // show only after another refreshSlider.
        this.slider.sectionStarts.clear();
        this.slider.sectionStarts.addAll(this.sectionStarts);
        this.slider.sectionLabels.clear();
        this.slider.sectionLabels.addAll(this.sectionLabels);
        this.slider.invalidate();

        // Without sections the first measure is fixed and shown disabled
        boolean hasSections2 = !this.sectionStarts.isEmpty();
        // With sections, the field is emptied and enabled for input. Without them, it shows the
        // first measure at half opacity.
        this.firstMeasureField.setText(hasSections2
                ? ""
                : String.valueOf(this.zeroIndexed ? this.firstMeasure : this.firstMeasure + 1));
        this.firstMeasureField.setEnabled(hasSections2);
        this.firstMeasureField.setAlpha(hasSections2 ? 1.0f : 0.5f);
    }

    /**
     * The error box can be dismissed by back or by its single OK button, which uses
     * DialogCancelListener in mode 14.
     */
    public final void showError(String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(context.getString(R.string.question_ok), new DialogCancelListener(14))
                .show();
    }

    /**
     * Set only by refreshSlider, as the larger of measureCount and the last section start plus
     * one.
     */
    public int sliderMaxMeasure;
}
