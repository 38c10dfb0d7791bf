/*
 * Lets the user edit the properties of a single measure taken from SongEditingActivity.instance:
 * tempo, clef, key and time signature, beam group, repeat, ending, barline and navigation marks,
 * line break, swing and accompaniment marks, and two text fields. onCreate binds the views and
 * picks the measure. onResume copies the measure into the form once, and the touch and spinner
 * listeners then keep the public fields in step with the user's choices. btnDonePressed compares
 * the form with the measure and, only if something differs, hands an EditState back through
 * SongEditingActivity.instance.editorState before finishing. The fields are public so that the
 * listener classes created here can read and update them.
 */
package com.sc.scorecreator;

import app.web.TouchDispatcher;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import notation.NotationUtils;

import app.model.Measure;
import music.Localization;
import app.model.Duration;
import app.model.BeamGrouping;
import app.model.Mood;
import app.model.FillType;
import app.model.BarlineType;

import app.support.DismissClickListener;
import app.support.DialogActionHandler;

import app.ui3.NotationFontMetrics;
import app.ui3.AdSignalUtils;
import app.ui3.InterstitialAdManager;

import app.edit.EditState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.view.FormViewUtils;

import app.util.ListUtils;

import app.ui4.LocalizedBaseActivity;
import app.ui4.KeyboardHideFocusListener;
import app.ui4.MeasureSpinnerListener;
import app.ui4.MultiCheckedChangeListener;

import app.compose.view.ComposeViewHelper;

import app.licensing.Licensing;

import app.dialog.ClickDispatcher;

public class MeasureEditingActivity extends LocalizedBaseActivity {

    /**
     * Spinner positions are looked up in this array and used directly as selections in onResume,
     * so the order of its entries must follow the array_accompaniment_marks resource shown in that
     * spinner.
     */
    public static final FillType[] accompanimentMarks = new FillType[]{FillType.NONE, FillType.BREAK, FillType.HIT, FillType.NO_DRUMS, FillType.FILL};
    /**
     * onResume turns a position in this array into a position in the swing spinner, so the order
     * of its entries must follow the array_swing_marks resource.
     */
    public static final BeamGrouping[] swingMarks = new BeamGrouping[]{BeamGrouping.NONE, BeamGrouping.EIGHTH, BeamGrouping.SIXTEENTH, BeamGrouping.STRAIGHT};
    public Spinner clefSpinner, keySignatureSpinner, numeratorSpinner, denominatorSpinner, transposeSpinner, beamTimeSignatureSpinner;
    public Spinner swingMarkSpinner;
    public Spinner accompanimentMarkSpinner;
    /**
     * timeSignatureLabel holds whichever of commonTimeLabel, cutTimeLabel or
     * otherTimeSignatureLabel is selected, and the code compares it by reference rather than by
     * content.
     */
    public TextView clefLabel, commonTimeLabel, cutTimeLabel, otherTimeSignatureLabel, timeSignatureLabel;
    public LinearLayout numericTimeSignatureLayout;
    public EditText tempoField, markingEditText, rehearsalMarkEditText;
    /**
     * swingMark and accompanimentMark are the form's pending choices. accompanimentMark stays null
     * when the song has no accompaniment track, and btnDonePressed then never treats it as
     * changed.
     */
    public BeamGrouping swingMark;
    public FillType accompanimentMark;
    /**
     * These hold the form's pending values, copied from the measure in onResume and written into
     * the EditState in btnDonePressed. updateSignatureLabels redraws the chips from them.
     */
    public boolean repeatBegin, repeatEnd, lineBreak;
    public int endingType, navigationType;
    public Measure measure;
    public TextView repeatBeginLabel, repeatEndLabel, singleBarlineLabel, doubleBarlineLabel, finalBarlineLabel;
    public TextView segnoLabel, codaLabel, toCodaLabel, fineLabel, dalSegnoLabel, daCapoLabel;
    public TextView daCapoAlCodaLabel, daCapoAlFineLabel, dalSegnoAlCodaLabel, dalSegnoAlFineLabel;
    public BarlineType barlineType;
    public TextView firstEndingLabel, secondEndingLabel;
    public Switch changeFollowingMeasuresSwitch;
    /**
     * beamNumerators and beamDenominators are parallel lists rebuilt by
     * populateBeamTimeSignatures. Entry i of each makes up the label at spinner position i, so
     * both lists must stay the same length and order as the adapter.
     */
    public ArrayList<Integer> beamNumerators;
    public ArrayList<Integer> beamDenominators;
    /**
     * Set the first time onResume fills the form, so that a later resume does not overwrite what
     * the user has already changed.
     */
    private boolean formLoaded;

    /**
     * Hides the soft keyboard using the root layout's window token, then closes without touching
     * editorState, so the measure is left unchanged.
     */
    public void btnCancelPressed(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View rootLayoutCancel = findViewById(R.id.rootLayout);
        imm.hideSoftInputFromWindow(rootLayoutCancel.getWindowToken(), 0);
        finish();
    }

    /**
     * Validates the form and compares each value with the measure. It publishes an EditState only
     * when at least one value differs, and otherwise just finishes.
     */
    public void btnDonePressed(View view) {
        final Mood[] staffTypes = Localization.CLEFS;
        boolean clefChanged = false;
        // A hidden clef spinner, as for a NEUTRAL staff, never counts as a clef change.
        if (clefSpinner.getVisibility() == View.VISIBLE) {
            Mood newStaffType = staffTypes[clefSpinner.getSelectedItemPosition()];
            clefChanged = measure.staffType != newStaffType;
        }
        short tempo;
        // Text that is not a number, or is outside the short range (for example "40000"), throws
        // here. It falls back to -1 so that it is rejected by the same check as zero or a negative
        // tempo.
        try {
            tempo = Short.parseShort(tempoField.getText().toString());
        } catch (Exception ex) {
            tempo = -1;
        }
        if (tempo <= 0) {
            AdSignalUtils.showAlertDialog(this, getString(R.string.tempo_must_be_positive), null);
            return;
        }
        // The tempo is kept in measure.width, which is the value onResume puts into the tempo
        // field.
        boolean tempoChanged = measure.width != tempo;
        boolean keyChanged = measure.getAccidentals() != Localization.KEY_SIGNATURES[keySignatureSpinner.getSelectedItemPosition()];
        Duration newTime;
        // With the numeric segment selected, the numerator is the spinner position plus one
        // (position 5 gives 6), and the denominator is the entry of Duration.DENOMINATOR_BITS at
        // the denominator spinner's position.
        if (timeSignatureLabel == otherTimeSignatureLabel) {
            int numerator = numeratorSpinner.getSelectedItemPosition() + 1;
            byte denominator = Duration.DENOMINATOR_BITS[denominatorSpinner.getSelectedItemPosition()];
            newTime = new Duration((byte) numerator, (byte) denominator);
        } else {
            // The three-argument constructor sets the dotted flag. onResume reads a dotted 4/4 or
            // 2/2 back as the common or cut segment.
            newTime = timeSignatureLabel == commonTimeLabel ? new Duration((byte) 4, (byte)4, true) : new Duration((byte) 2, (byte)2, true);
        }
        boolean timeSignatureChanged = measure.timeSignature.numerator != newTime.numerator || measure.timeSignature.denominator != newTime.denominator || measure.timeSignature.dotted != newTime.dotted;
        // The beam spinner position indexes both parallel lists built by
        // populateBeamTimeSignatures.
        int beamNumerator = beamNumerators.get(beamTimeSignatureSpinner.getSelectedItemPosition());
        int beamDenominator = beamDenominators.get(beamTimeSignatureSpinner.getSelectedItemPosition());
        boolean beamGroupChanged = measure.measureLength.numerator != beamNumerator || measure.measureLength.denominator != beamDenominator;
        boolean repeatMarksChanged = repeatBegin != measure.repeatStart || repeatEnd != measure.repeatEnd;
        boolean endingChanged = endingType != measure.beatUnit;
        boolean barlineChanged = barlineType != measure.barline;
        boolean navigationChanged = navigationType != measure.beats;
        boolean lineBreakChanged = lineBreak != measure.ghost;
        boolean swingMarkChanged = swingMark != measure.getBeamGrouping();
        // The null check means that when the accompaniment row was never set up, the mark cannot
        // count as a change.
        boolean accompanimentMarkChanged = accompanimentMark != null && accompanimentMark != measure.getClef();
        // Changing both the time and the key signature in one edit is refused with an alert, and
        // the activity stays open.
        if (timeSignatureChanged && keyChanged) {
            AdSignalUtils.showAlertDialog(this, getString(R.string.either_time_or_key_signature), null);
            return;
        }
        // A null title or lyric on the measure is compared as an empty string, so an untouched
        // empty field is not a change.
        boolean markingChanged = !markingEditText.getText().toString().equals(measure.title == null ? "" : measure.title);
        boolean rehearsalMarkChanged = !rehearsalMarkEditText.getText().toString().equals(measure.lyric == null ? "" : measure.lyric);
        if (tempoChanged || clefChanged || keyChanged || timeSignatureChanged || beamGroupChanged || markingChanged || rehearsalMarkChanged || repeatMarksChanged || endingChanged || barlineChanged || navigationChanged || lineBreakChanged || swingMarkChanged || accompanimentMarkChanged) {
            // The EditState carries every form value, not only the changed ones. The clef comes
            // from the spinner position even when that spinner is hidden.
            EditState editState = new EditState();
            editState.width = tempo;
            editState.staffType = staffTypes[clefSpinner.getSelectedItemPosition()];
            editState.timeSignature = newTime;
            editState.measureLength = new Duration((byte) beamNumerator, (byte) beamDenominator);
            editState.accidentals = Localization.KEY_SIGNATURES[keySignatureSpinner.getSelectedItemPosition()];
            // The transpose and follow-on options are recorded only for a key change. Transpose
            // position 0 sets both layerFlipped and preserveAlter, position 1 sets only
            // layerFlipped, and position 2 sets neither.
            if (keyChanged) {
                editState.layerFlipped = transposeSpinner.getSelectedItemPosition() != 2;
                editState.preserveAlter = transposeSpinner.getSelectedItemPosition() == 0;
                editState.recalibrateNotes = changeFollowingMeasuresSwitch.isChecked();
            }
            editState.repeatStart = repeatBegin;
            editState.repeatEnd = repeatEnd;
            editState.beatUnit = endingType;
            editState.barline = barlineType;
            editState.beats = navigationType;
            editState.ghost = lineBreak;
            editState.beamGrouping = swingMark;
            editState.clef = accompanimentMark;
            editState.marker = markingEditText.getText().toString();
            editState.lyric = rehearsalMarkEditText.getText().toString();
            // This hands the result to the song editor through its static instance. When nothing
            // changed, this line is skipped and editorState keeps whatever it held before.
            SongEditingActivity.instance.editorState = editState;
        }
        finish();
    }

    /**
     * Shows a cancelable help dialog whose two buttons use DismissClickListener and
     * DialogActionHandler with the codes given here.
     */
    public void btnScreenHelpPressed(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String string = getString(R.string.edit_selected_measure_help_msg);
        builder.setMessage(string);
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.question_ok), new DismissClickListener(2));
        builder.setPositiveButton(getString(R.string.learn_more), new DialogActionHandler(this, 4));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Binds the views and attaches listeners. The form is filled from the measure later, in
     * onResume.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measure_editing);
        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));
        // Without a song editor instance there is no measure to edit, so MainActivity is started.
        // measure stays null, which makes onResume finish this activity.
        if (SongEditingActivity.instance == null) {
            startActivity(new Intent(this, MainActivity.class));
            return;
        }
        // A waiting measure takes precedence over the current selection.
        measure = SongEditingActivity.instance.waitingMeasure != null ? SongEditingActivity.instance.waitingMeasure : SongEditingActivity.instance.activeSelection;
        final int ACTIVE_LABEL_COLOR = Color.argb(80, 100, 100, 100);
        final int INACTIVE_LABEL_COLOR = Color.argb(0, 0, 0, 0);
        beamTimeSignatureSpinner = findViewById(R.id.cbBeamTimeSignature);
        tempoField = findViewById(R.id.txtTempo);
        Button btnTapTempo = findViewById(R.id.btnTapTempo);
        View tapTempoHelp = findViewById(R.id.btnTapTempoHelp);
        NotationUtils.setupButtons(this, btnTapTempo, tempoField, tapTempoHelp);
        tempoField.setOnFocusChangeListener(new KeyboardHideFocusListener(this, 0));
        clefLabel = findViewById(R.id.lblClef);
        clefSpinner = findViewById(R.id.cbClef);
        FormViewUtils.setSpinnerDropdownFromResource(clefSpinner, R.array.array_clefs);
        keySignatureSpinner = findViewById(R.id.cbKeySignature);
        FormViewUtils.setSpinnerDropdownFromResource(keySignatureSpinner, R.array.array_keys);
        keySignatureSpinner.setOnItemSelectedListener(new MeasureSpinnerListener(this, 0));
        commonTimeLabel = findViewById(R.id.lblCommonTime);
        cutTimeLabel = findViewById(R.id.lblCutTime);
        otherTimeSignatureLabel = findViewById(R.id.lblOtherTimeSig);
        numericTimeSignatureLayout = findViewById(R.id.loNumericTimeSignature);
        // One TouchDispatcher instance is shared by the three time-signature segments and every
        // repeat, ending, barline and navigation label below.
        TouchDispatcher timeListener = new TouchDispatcher(this, 2);
        commonTimeLabel.setOnTouchListener(timeListener);
        cutTimeLabel.setOnTouchListener(timeListener);
        otherTimeSignatureLabel.setOnTouchListener(timeListener);
        numeratorSpinner = findViewById(R.id.cbNumerator);
        FormViewUtils.setSpinnerFromResource(numeratorSpinner, R.array.array_numerators);
        denominatorSpinner = findViewById(R.id.cbDenominator);
        FormViewUtils.setSpinnerFromResource(denominatorSpinner, R.array.array_denominators);
        TextView transposeLabel = findViewById(R.id.lblTranspose);
        transposeSpinner = findViewById(R.id.cbTranspose);
        TextView changeFollowingMeasuresLabel = findViewById(R.id.lblChangeFollowingMeasures);
        changeFollowingMeasuresSwitch = findViewById(R.id.swChangeFollowingMeasures);
        repeatBeginLabel = findViewById(R.id.lblRepeatBegin);
        repeatEndLabel = findViewById(R.id.lblRepeatEnd);
        firstEndingLabel = findViewById(R.id.lblFirstEnding);
        secondEndingLabel = findViewById(R.id.lblSecondEnding);
        singleBarlineLabel = findViewById(R.id.lblBarLineSingle);
        doubleBarlineLabel = findViewById(R.id.lblBarLineDouble);
        finalBarlineLabel = findViewById(R.id.lblBarLineFinal);
        segnoLabel = findViewById(R.id.lblSegno);
        codaLabel = findViewById(R.id.lblCoda);
        toCodaLabel = findViewById(R.id.lblToCoda);
        fineLabel = findViewById(R.id.lblFine);
        dalSegnoLabel = findViewById(R.id.lblDS);
        daCapoLabel = findViewById(R.id.lblDC);
        daCapoAlCodaLabel = findViewById(R.id.lblDCalCoda);
        daCapoAlFineLabel = findViewById(R.id.lblDCalFine);
        dalSegnoAlCodaLabel = findViewById(R.id.lblDSalCoda);
        dalSegnoAlFineLabel = findViewById(R.id.lblDSalFine);
        repeatBeginLabel.setOnTouchListener(timeListener);
        repeatEndLabel.setOnTouchListener(timeListener);
        firstEndingLabel.setOnTouchListener(timeListener);
        secondEndingLabel.setOnTouchListener(timeListener);
        singleBarlineLabel.setOnTouchListener(timeListener);
        doubleBarlineLabel.setOnTouchListener(timeListener);
        finalBarlineLabel.setOnTouchListener(timeListener);
        segnoLabel.setOnTouchListener(timeListener);
        codaLabel.setOnTouchListener(timeListener);
        toCodaLabel.setOnTouchListener(timeListener);
        fineLabel.setOnTouchListener(timeListener);
        dalSegnoLabel.setOnTouchListener(timeListener);
        daCapoLabel.setOnTouchListener(timeListener);
        daCapoAlCodaLabel.setOnTouchListener(timeListener);
        daCapoAlFineLabel.setOnTouchListener(timeListener);
        dalSegnoAlCodaLabel.setOnTouchListener(timeListener);
        dalSegnoAlFineLabel.setOnTouchListener(timeListener);
        // The marking and rehearsal fields share one focus listener created with code 1, while the
        // tempo field has its own with code 0.
        KeyboardHideFocusListener keyboardHideFocusListener = new KeyboardHideFocusListener(this, 1);
        markingEditText = findViewById(R.id.txtMarking);
        markingEditText.setOnFocusChangeListener(keyboardHideFocusListener);
        rehearsalMarkEditText = findViewById(R.id.txtRehearsalMark);
        rehearsalMarkEditText.setOnFocusChangeListener(keyboardHideFocusListener);

        // The common and cut time glyphs are set here, once. The remaining glyph labels are styled
        // in onResume.
        final Typeface syncTypeface = NotationFontMetrics.getInstance().syncTypeface;

        commonTimeLabel.setTypeface(syncTypeface);
        commonTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        commonTimeLabel.setText("c");

        cutTimeLabel.setTypeface(syncTypeface);
        cutTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        cutTimeLabel.setText("k");

        View scrollView = findViewById(R.id.loForm);
        ComposeViewHelper.addLayoutChangeListener(scrollView, 640);

        View loTimeSignature = findViewById(R.id.loSignatureContainer);
        // The listener is given the container and the title labels it works on.
        ComposeViewHelper.addTextViewsLayoutListener(loTimeSignature,
                (TextView) findViewById(R.id.lblTempoTitle), clefLabel,
                (TextView) findViewById(R.id.lblMarkingTitle),
                (TextView) findViewById(R.id.lblRehearsalMarkTitle),
                (TextView) findViewById(R.id.lblTimeSignatureTitle),
                (TextView) findViewById(R.id.lblNumericIndent),
                (TextView) findViewById(R.id.lblBeamGroupTitle),
                (TextView) findViewById(R.id.lblKeySignatureTitle));
    }


    /**
     * The ad check runs on every resume. The form is populated only on the first resume that has a
     * measure.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // Covers the case where onCreate returned early without a song editor instance.
        if (measure == null) {
            finish();
            return;
        }
        // For an unlicensed user, if InterstitialAdManager.showAd returns false, an ad is loaded
        // instead.
        if (!Licensing.isLicensed() && !InterstitialAdManager.showAd()) {
            InterstitialAdManager.load(this);
        }
        // The form is filled from the measure only once, so edits survive a later resume.
        if (formLoaded) {
            return;
        }
        formLoaded = true;
        // The stored values are copied into the pending fields below, and btnDonePressed later
        // compares those fields back against the measure.
        tempoField.setText(String.valueOf(measure.width));
        markingEditText.setText(measure.title == null ? "" : measure.title);
        rehearsalMarkEditText.setText(measure.lyric != null ? measure.lyric : "");
        repeatBegin = measure.repeatStart;
        repeatEnd = measure.repeatEnd;
        endingType = measure.beatUnit;
        barlineType = measure.barline;
        navigationType = measure.beats;
        lineBreak = measure.ghost;
        Switch swLineBreak = findViewById(R.id.swLineBreak);
        swLineBreak.setChecked(lineBreak);
        swLineBreak.setOnCheckedChangeListener(new MultiCheckedChangeListener(this, 1));
        // A tap anywhere on the line-break row is forwarded to the switch through ClickDispatcher.
        findViewById(R.id.rowLineBreak).setOnClickListener(new ClickDispatcher(swLineBreak, 3));
        swingMark = measure.getBeamGrouping();
        swingMarkSpinner = findViewById(R.id.cbSwingMark);
        FormViewUtils.setSpinnerDropdownFromResource(swingMarkSpinner, R.array.array_swing_marks);
        // If the measure's swing mark is not in swingMarks, the first entry stays selected.
        int selectedIndex = 0;
        for (int i = 0; i < swingMarks.length; i++) {
            if (swingMarks[i] == swingMark) {
                selectedIndex = i;
                break;
            }
        }
        swingMarkSpinner.setSelection(selectedIndex);
        // The listener is attached only after the initial selection has been set.
        swingMarkSpinner.setOnItemSelectedListener(new MeasureSpinnerListener(this, 1));
        // The swing row is hidden for a dotted compound time signature. A null time signature
        // leaves it visible.
        boolean isDottedCompound = measure.timeSignature != null && measure.timeSignature.isDottedCompound();
        findViewById(R.id.rowSwingMark).setVisibility(isDottedCompound ? View.GONE : View.VISIBLE);
        // Without an accompaniment track, the row is hidden and accompanimentMarkSpinner and
        // accompanimentMark stay null.
        boolean hasAccompaniment = SongEditingActivity.instance.currentSong != null && SongEditingActivity.instance.currentSong.hasAccompanimentTrack();
        findViewById(R.id.rowAccompanimentMark).setVisibility(hasAccompaniment ? View.VISIBLE : View.GONE);
        if (hasAccompaniment) {
            accompanimentMark = measure.getClef();
            accompanimentMarkSpinner = findViewById(R.id.cbAccompanimentMark);
            FormViewUtils.setSpinnerDropdownFromResource(accompanimentMarkSpinner, R.array.array_accompaniment_marks);
            // indexOf returns -1 for a mark that is not in accompanimentMarks, and Math.max turns
            // that into position 0.
            accompanimentMarkSpinner.setSelection(Math.max(0, Arrays.asList(accompanimentMarks).indexOf(accompanimentMark)));
            accompanimentMarkSpinner.setOnItemSelectedListener(new MeasureSpinnerListener(this, 2));
        }

        final Typeface syncTypeface = NotationFontMetrics.getInstance().syncTypeface;

        repeatBeginLabel.setTypeface(syncTypeface);
        repeatBeginLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        repeatBeginLabel.setText("K");

        repeatEndLabel.setTypeface(syncTypeface);
        repeatEndLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        repeatEndLabel.setText("L");

        singleBarlineLabel.setTypeface(syncTypeface);
        singleBarlineLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        singleBarlineLabel.setText("´");

        doubleBarlineLabel.setTypeface(syncTypeface);
        doubleBarlineLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        doubleBarlineLabel.setText("¯");

        finalBarlineLabel.setTypeface(syncTypeface);
        finalBarlineLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        finalBarlineLabel.setText("®");

        segnoLabel.setTypeface(syncTypeface);
        segnoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34);
        segnoLabel.setText("·");

        codaLabel.setTypeface(syncTypeface);
        codaLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34);
        codaLabel.setText("¸");

        // Centres each glyph's drawn ink vertically within the label's layout height. Labels
        // without text are skipped.
        for (final TextView label : new TextView[]{
                repeatBeginLabel,
                repeatEndLabel,
                singleBarlineLabel,
                doubleBarlineLabel,
                finalBarlineLabel,
                segnoLabel,
                codaLabel}) {
            final CharSequence glyph = label.getText();
            if (glyph == null || glyph.length() == 0) {
                continue;
            }
            final Rect bounds = new Rect();
            // The bounds are measured relative to the baseline, so bounds.top is negative for ink
            // above it.
            label.getPaint().getTextBounds(glyph.toString(), 0, glyph.length(), bounds);
            final Paint.FontMetricsInt metrics = label.getPaint().getFontMetricsInt();
            final int intrinsicHeight = label.getLayoutParams().height;
            label.setIncludeFontPadding(false);
            label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            // With font padding off and TOP gravity, the baseline sits at paddingTop minus ascent,
            // which puts the ink centre at half the layout height. For example, with height 60,
            // bounds top -30 and bottom 10, and ascent -40, the padding is 30 + 10 - 40 = 0, the
            // baseline is at 40, and the ink centre is at 40 - 10 = 30.
            label.setPadding(
                    0,
                    intrinsicHeight / 2 - (bounds.top + bounds.bottom) / 2 + metrics.ascent,
                    0, 0);
        }

        // The numeric segment is the default. Only a dotted 4/4 or 2/2 switches to the common or
        // cut segment below.
        timeSignatureLabel = otherTimeSignatureLabel;

        // A NEUTRAL staff hides the whole clef row. Otherwise ordinals 1 and 2 are used directly
        // as spinner positions, and every other ordinal selects position 0.
        Mood staffType = measure.staffType;
        if (staffType == Mood.NEUTRAL) {
            findViewById(R.id.rowClef).setVisibility(View.GONE);
            clefLabel.setVisibility(View.GONE);
            clefSpinner.setVisibility(View.GONE);
        } else {
            int ordinal = staffType.ordinal();
            clefSpinner.setSelection(ordinal == 1 || ordinal == 2 ? ordinal : 0);
        }
        byte beatCount = measure.timeSignature.numerator;
        byte beatUnit = measure.timeSignature.denominator;
        // This is the inverse of btnDonePressed: numerator n is spinner position n - 1.
        numeratorSpinner.setSelection(beatCount - 1);
        numeratorSpinner.setOnItemSelectedListener(new MeasureSpinnerListener(this, 3));
        Resources res = getResources();
        // The denominator is matched against the text of the resource entries. If none matches,
        // the spinner keeps its current position.
        String[] denominatorValues = res.getStringArray(R.array.array_denominators);
        for (int i = 0; i < denominatorValues.length; i++) {
            if (denominatorValues[i].equals(String.valueOf(beatUnit))) {
                denominatorSpinner.setSelection(i);
                break;
            }
        }
        denominatorSpinner.setOnItemSelectedListener(new MeasureSpinnerListener(this, 4));

        if (measure.timeSignature.dotted) {
            timeSignatureLabel = beatCount == 4
                    && beatUnit == 4 ? commonTimeLabel : (beatCount == 2
                    && beatUnit == 2 ? cutTimeLabel : otherTimeSignatureLabel);
        }
        FormViewUtils.setSegmentSelected(timeSignatureLabel, commonTimeLabel, cutTimeLabel, otherTimeSignatureLabel);

        numericTimeSignatureLayout.setVisibility(timeSignatureLabel == otherTimeSignatureLabel ? View.VISIBLE : View.GONE);
        // This must run after timeSignatureLabel and both numeric spinners are set, because it
        // reads them to build the beam choices.
        populateBeamTimeSignatures();
        int selectedKey = 0;
        // Scans the first 15 key signatures for the measure's accidentals, falling back to
        // position 0.
        for (int i = 0; i < 15; i++) {
            if (Localization.KEY_SIGNATURES[i] == measure.getAccidentals()) {
                selectedKey = i;
                break;
            }
        }
        keySignatureSpinner.setSelection(selectedKey);
        updateSignatureLabels();
    }

    /**
     * Rebuilds the parallel beam lists and the spinner adapter for the time signature currently
     * shown, then selects either the measure's stored beam group or a default for the new
     * signature.
     */
    public final void populateBeamTimeSignatures() {
        beamNumerators = new ArrayList<>();
        beamDenominators = new ArrayList<>();
        int beatCount;
        byte beatUnit;
        if (timeSignatureLabel == commonTimeLabel) {
            beatCount = 4;
            beatUnit = 4;
        } else if (timeSignatureLabel == cutTimeLabel) {
            beatCount = 2;
            beatUnit = 2;
        } else {
            // These are the same position-to-value rules that btnDonePressed uses for the numeric
            // segment.
            beatCount = numeratorSpinner.getSelectedItemPosition() + 1;
            beatUnit = Duration.DENOMINATOR_BITS[denominatorSpinner.getSelectedItemPosition()];
        }
        // Each divisor of the beat count becomes a beam numerator.
        List<Integer> divisors = Localization.divisorsOf(beatCount);
        beamNumerators.addAll(divisors);
        // The loop body is empty, so each step happens inside ListUtils.nextGroupIndex. That call
        // is given the beat unit, the denominator list and the current index, and it returns the
        // next index until the divisor count is reached.
        for (int i = 0; i < divisors.size(); i = ListUtils.nextGroupIndex((int) beatUnit, beamDenominators, i, 1)) {
        }
        // Smaller beat units gain extra choices. A beat unit of 2 gains both 1/4 and 1/8, and a
        // beat unit of 4 gains only 1/8.
        if (beatUnit < 4) {
            beamNumerators.add(1);
            beamDenominators.add(4);
        }
        if (beatUnit < 8) {
            beamNumerators.add(1);
            beamDenominators.add(8);
        }

        List<String> beamTimeSignatureLabels = new ArrayList<>();
        for (int i = 0; i < beamNumerators.size(); i++) {
            beamTimeSignatureLabels.add(String.format("%d/%d", beamNumerators.get(i), beamDenominators.get(i)));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.songs_spinner_item, beamTimeSignatureLabels);
        beamTimeSignatureSpinner.setAdapter(adapter);

        byte beamNumerator;
        byte beamDenominator;
        // When the shown numerator and denominator equal the measure's own, the measure's existing
        // beam group is kept. The dotted flag is not compared.
        if (beatCount == measure.timeSignature.numerator && beatUnit == measure.timeSignature.denominator) {
            beamNumerator = measure.measureLength.numerator;
            beamDenominator = measure.measureLength.denominator;
        } else {
            // default beam group for a newly chosen time signature
            int g = 1;
            // Worked defaults: 6/8 gives 3/8, 3/4 gives 1/4, 4/4 gives 2/4 because 4 > 2, 2/2
            // gives 1/2 because 2 > 1, and 5/4 gives 1/4.
            if (beatCount % 3 == 0) {
                g = beatUnit >= 8 ? 3 : 1;
            } else if (beatCount % 2 == 0) {
                g = beatCount > beatUnit / 2 ? beatUnit / 2 : beatCount;
            }
            beamNumerator = (byte) g;
            beamDenominator = beatUnit;
        }
        // If no entry matches, no selection is made here, and the spinner stays where the new
        // adapter placed it.
        for (int i = 0; i < beamNumerators.size(); i++) {
            if (beamNumerator == beamNumerators.get(i) && beamDenominator == beamDenominators.get(i)) {
                beamTimeSignatureSpinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Repaints the segment and chip selection states from the pending fields, so it must be called
     * again after any of them change. An endingType other than 2 or 3, or a navigationType outside
     * 2 to 11, leaves the matching chips unselected.
     */
    public final void updateSignatureLabels() {
        FormViewUtils.setSegmentSelected(timeSignatureLabel, commonTimeLabel, cutTimeLabel, otherTimeSignatureLabel);
        FormViewUtils.setChipSelected(repeatBeginLabel, repeatBegin);
        FormViewUtils.setChipSelected(repeatEndLabel, repeatEnd);
        FormViewUtils.setChipSelected(firstEndingLabel, endingType == 2);
        FormViewUtils.setChipSelected(secondEndingLabel, endingType == 3);
        FormViewUtils.setChipSelected(singleBarlineLabel, barlineType == BarlineType.BARLINE_SINGLE);
        FormViewUtils.setChipSelected(doubleBarlineLabel, barlineType == BarlineType.BARLINE_DOUBLE);
        FormViewUtils.setChipSelected(finalBarlineLabel, barlineType == BarlineType.BARLINE_FINAL);
        FormViewUtils.setChipSelected(segnoLabel, navigationType == 2);
        FormViewUtils.setChipSelected(codaLabel, navigationType == 3);
        FormViewUtils.setChipSelected(toCodaLabel, navigationType == 4);
        FormViewUtils.setChipSelected(fineLabel, navigationType == 5);
        FormViewUtils.setChipSelected(dalSegnoLabel, navigationType == 7);
        FormViewUtils.setChipSelected(daCapoLabel, navigationType == 6);
        FormViewUtils.setChipSelected(dalSegnoAlCodaLabel, navigationType == 11);
        FormViewUtils.setChipSelected(daCapoAlCodaLabel, navigationType == 10);
        FormViewUtils.setChipSelected(dalSegnoAlFineLabel, navigationType == 9);
        FormViewUtils.setChipSelected(daCapoAlFineLabel, navigationType == 8);
    }
}
