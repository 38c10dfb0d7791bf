/*
 * Builds and drives an overlay panel for editing up to three effect inserts, either on a staff's
 * effect chain or on a master preset, along with master limiter rows, loudness readouts and reverb
 * settings. The constructor inflates the layout once and wires every listener. showReverbSource or
 * showPreset then loads a target, snapshots it for hasChanges, resets the per-insert band choice
 * and calls show, which runs refreshControls and makes the view visible. refreshControls pushes
 * model values into the widgets while the updating flag is raised, and hands each parameter row to
 * bindParam and each insert's row list to paramsForInsert. The masterPreset, masterMode and
 * reverbSource fields together pick one of three modes: a staff chain, the master preset's inserts
 * with limiter rows, or the master preset's reverb rows with no insert cards.
 */
package app.score;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.sc.scorecreator.R;
import com.sc.scorecreator.render.helper.AudioEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.licensing.Licensing;
import app.model.Container;
import app.model.EffectInsert;
import app.model.MasterPreset;
import app.model.Staff;
import app.scan.CurveListener;
import app.util.StringUtils;
import app.ui3.LayoutChangeListener;
import app.ui4.BandSeekBarListener;
import app.ui4.ClickHandler;
import app.ui4.MultiClickListener;
import app.ui4.SeekBarHandler;
import app.ui4.SeekBarListener2;
import app.ui4.SongEditingRefresher;
import app.ui4.UiRunnable;
import app.util.ListUtils;
import app.view.FormViewUtils;
import parcel.ItemSelectedListener;
import layout.EqCurveView;
import layout.GainReductionMeterView;

/**
 * Dialog for editing the effect inserts of a staff or of the master preset,
 * together with the reverb send, limiter, loudness readings and reverb settings.
 */
public final class EffectsDialog {
    /**
     * Context taken from the host ViewGroup, used for strings, colors, display density and alert
     * dialogs.
     */
    public final Context min;
    public final View scrollView;
    public final LinearLayout presetRow;  // preset chips
    /**
     * Null in master-preset mode; its getCount value is the reverb send level that refreshControls
     * puts on layerBlendBar and hasChanges compares.
     */
    public Container reverbSource;           // effect chain being edited
    public final GainReductionMeterView limiterMeter;
    public final View limiterView;
    /**
     * Reverb send bar; refreshControls sets its progress from reverbSource.getCount() and labels
     * it with formatPercent.
     */
    public final SeekBar layerBlendBar;
    public final View settingsView;
    public final TextView preDelayValue;
    public final SeekBar preDelayBar;
    public final SeekBar ceilingBar;
    public final TextView reverbSendValue;
    public final Spinner reverbTypeSpinner;
    public final SeekBar limiterGainBar;
    public final TextView[] loudnessValues;
    public final SongEditingRefresher dialogCallback;
    /**
     * Selected EQ band for each insert card, 0 to 5. Each load resets it to 2, the first bell, and
     * it is read by paramsForInsert and refreshControls.
     */
    public final int[] selectedBands;
    public final ButtonCallbacks callback;
    public final ArrayList<TextView> presetViews = new ArrayList<>();
    /**
     * String resource ids of the chips that are currently built; setPresetLabels compares a new
     * array against this one by identity.
     */
    public int[] presetLabels;
    public final View rootView;
    public Staff session;
    /**
     * True when the master preset's reverb rows are edited instead of its inserts. It may only be
     * true while masterPreset is set, because refreshControls reads masterPreset whenever this
     * flag is true.
     */
    public boolean masterMode;
    public boolean templateMode;
    /**
     * Snapshot of the chain's inserts taken by showReverbSource; hasChanges compares the live list
     * against it.
     */
    public ArrayList<EffectInsert> savedEffects;
    /**
     * The chain's getCount value (the send level) at the time the panel opened, compared in
     * hasChanges.
     */
    public int savedMasterPreset;
    public int dialogWidthDp;
    public final TextView prefName;
    /**
     * The three insert cards, in insert1 to insert3 order, filled in by the constructor.
     */
    public final View[] insertRows = new View[3];
    /**
     * Posted 50 ms after show makes the view visible; show first removes any pending post, so only
     * one is queued.
     */
    public final UiRunnable tempoWarningLabel6;
    /**
     * Raised while refreshControls and bindParam write widget values, and lowered or restored when
     * they finish.
     */
    public boolean updating;
    /** Run by the course button after the dialog closes; set by whoever opens the dialog. */
    public app.ui4.EditorActionRunnable courseCallback;
    public MasterPreset masterPreset;
    /**
     * Copy of masterPreset made in showPreset; hasChanges compares each edited field against it.
     */
    public MasterPreset originalPreset;
    public final TextView limiterGainValue;
    public final TextView ceilingValue;
    public final SeekBar reverbSizeBar;
    public final TextView reverbSizeValue;

    /**
     * Parallel lookup tables: index p gives the row, label, bar and value view of parameter slot p
     * on a card. The five slots cap how many names from paramsForInsert can be shown.
     */
    public static final int[] PARAM_ROW_IDS = {
            R.id.loParam1, R.id.loParam2, R.id.loParam3, R.id.loParam4, R.id.loParam5};
    public static final int[] PARAM_LABEL_IDS = {
            R.id.lblParam1, R.id.lblParam2, R.id.lblParam3, R.id.lblParam4, R.id.lblParam5};
    public static final int[] PARAM_SEEKBAR_IDS = {
            R.id.sbParam1, R.id.sbParam2, R.id.sbParam3, R.id.sbParam4, R.id.sbParam5};
    public static final int[] PARAM_VALUE_IDS = {
            R.id.lblParamValue1, R.id.lblParamValue2, R.id.lblParamValue3,
            R.id.lblParamValue4, R.id.lblParamValue5};
    /**
     * Names of the six EQ bands, indexed by the band numbers 0 to 5 that selectedBands holds.
     */
    public static final int[] BAND_NAME_IDS = {
            R.string.effects_band_low_cut, R.string.effects_band_low_shelf,
            R.string.effects_band_bell_1, R.string.effects_band_bell_2,
            R.string.effects_band_high_shelf, R.string.effects_band_high_cut};

    /**
     * Chip label set for staff chains; showReverbSource uses it unless the template flag picks
     * VOCAL_PRESET_IDS.
     */
    public static final int[] EFFECTS_PRESET_IDS = {
            R.string.effects_preset_clean, R.string.effects_preset_vocal,
            R.string.effects_preset_bright, R.string.effects_preset_warm,
            R.string.effects_preset_slapback, R.string.effects_preset_crunch};

    /**
     * Chip label set used by showPreset for master presets.
     */
    public static final int[] MASTER_PRESET_IDS = {
            R.string.effects_preset_clean, R.string.master_preset_gentle,
            R.string.master_preset_loud};

    public static final int[] VOCAL_PRESET_IDS = {
            R.string.effects_preset_clean, R.string.effects_preset_vocal,
            R.string.effects_preset_acoustic};
    /**
     * Order matches updateLoudness, where index 3 is true peak in dBTP and the other three are
     * read in LUFS.
     */
    public static final int[] LOUDNESS_NAME_IDS = {
            R.string.loudness_momentary, R.string.loudness_short_term,
            R.string.loudness_integrated, R.string.loudness_true_peak};

    /**
     * Inflates the layout without attaching it, builds the chips and three insert cards, sets bar
     * ranges and wires every listener. All targets stay null, so showReverbSource or showPreset
     * must run before the panel holds any data.
     */
    public EffectsDialog(ViewGroup context, SongEditingRefresher callback) {
        super();
        this.loudnessValues = new TextView[4];
        this.presetLabels = EFFECTS_PRESET_IDS;
        this.selectedBands = new int[3];
        this.tempoWarningLabel6 = new UiRunnable(this, 3);
        this.min = context.getContext();
        this.dialogCallback = callback;
        LayoutInflater inflater = LayoutInflater.from(this.min);
        this.rootView = inflater.inflate(R.layout.dialog_effects, context, false);
        this.scrollView = ListUtils.attachView(-1, -1, context, this.rootView, R.id.svEffectsDialog);
        this.prefName = ((TextView) this.rootView.findViewById(R.id.lblEffectsTitle));
        float density = this.min.getResources().getDisplayMetrics().density;

        this.callback = new ButtonCallbacks(this.min);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The button strip goes in at child index 1 of the card with an 8 dp top margin;
        // multiplying by density turns dp into pixels.
        lp.topMargin = Math.round(8 * density);
        ((LinearLayout) this.rootView.findViewById(R.id.loEffectsCard))
                .addView(this.callback, 1, lp);
        this.presetRow = this.rootView.findViewById(R.id.loEffectsPresets);
        // presetLabels already equals this array here, but presetViews is still empty, so
        // setPresetLabels builds the chips instead of returning early.
        setPresetLabels(this.presetLabels);

        final int[] insertIds = {R.id.insert1, R.id.insert2, R.id.insert3};
        // Spinner positions match insert type codes, since refreshControls selects position
        // insert.type: 0 none, 1 equalizer, 2 compressor, 3 delay, 4 distortion, 5 gate.
        List<String> kinds = java.util.Arrays.asList(
                this.min.getString(R.string.effects_none),
                this.min.getString(R.string.effects_equalizer),
                this.min.getString(R.string.effects_compressor),
                this.min.getString(R.string.effects_delay),
                this.min.getString(R.string.effects_distortion),
                this.min.getString(R.string.effects_gate));
        for (int i = 0; i < 3; ++i) {
            final int index = i;
            View card = this.rootView.findViewById(insertIds[i]);
            this.insertRows[i] = card;
            ((TextView) card.findViewById(R.id.lblInsertTitle))
                    .setText(this.min.getString(R.string.effects_insert) + " " + (i + 1));

            Spinner kind = card.findViewById(R.id.cbInsertKind);
            FormViewUtils.setSpinnerItems(kind, kinds);
            // Listener codes 0, 1 and 2 tell apart the kind, band and sync spinners of card i; the
            // bypass and band switches reuse codes 0 and 1 for their own listener type.
            kind.setOnItemSelectedListener(new SpinnerSelectionListener(this, i, 0));

            ((Switch) card.findViewById(R.id.swInsertBypass))
                    .setOnCheckedChangeListener(new CheckedChangeListener(this, i, 0));
            ((TextView) card.findViewById(R.id.rowInsertGate)
                    .findViewById(R.id.lblRowTitle)).setText(R.string.effects_gate);

            EqCurveView curve = card.findViewById(R.id.curveInsert);
            // The curve's listener carries the card index so edits on the curve reach the right
            // insert.
            curve.setListener(new CurveListener(i, 9, this));

            List<String> bands = new ArrayList<>();
            for (int b = 0; b < 6; ++b) {
                // Labels are numbered from 1 even though band indices start at 0; band 2, for
                // example, reads as "3 · " followed by the first bell's name.
                bands.add((b + 1) + " · " + this.min.getString(BAND_NAME_IDS[b]));
            }
            Spinner bandSpinner = card.findViewById(R.id.cbInsertBand);
            FormViewUtils.setSpinnerItems(bandSpinner, bands);
            bandSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, i, 1));

            ((Switch) card.findViewById(R.id.swInsertBand))
                    .setOnCheckedChangeListener(new CheckedChangeListener(this, i, 1));

            List<String> syncOptions = new ArrayList<>();
            syncOptions.add(this.min.getString(R.string.playback_off));
            // Sync spinner position 0 means off and position n maps to durationNames[n - 1], the
            // same offset bindParam uses when it labels a synced delay.
            syncOptions.addAll(java.util.Arrays.asList(EffectInsert.durationNames));
            Spinner sync = card.findViewById(R.id.cbInsertSync);
            FormViewUtils.setSpinnerItems(sync, syncOptions);
            sync.setOnItemSelectedListener(new SpinnerSelectionListener(this, i, 2));

            for (int p = 0; p < 5; ++p) {
                final int param = p;
                SeekBar bar = card.findViewById(PARAM_SEEKBAR_IDS[p]);
                // Each of the five parameter bars carries its card and slot index, so one listener
                // type serves all fifteen bars.
                bar.setOnSeekBarChangeListener(new BandSeekBarListener(this, index, param, 1));
            }
        }

        SeekBar sbw = this.rootView.findViewById(R.id.sbReverbSend);
        this.layerBlendBar = sbw;
        this.reverbSendValue = this.rootView.findViewById(R.id.lblReverbSend);
        // The send bar's handler also receives the editor refresher passed to the constructor.
        sbw.setOnSeekBarChangeListener(new SeekBarHandler(1, this, callback));
        this.limiterView = this.rootView.findViewById(R.id.loMasterRows);

        View loudness = this.rootView.findViewById(R.id.rowLimiterGain);
        ((TextView) loudness.findViewById(R.id.lblRowTitle)).setText(R.string.master_limiter_gain);
        SeekBar lb = loudness.findViewById(R.id.sbRow);
        this.limiterGainBar = lb;
        // Limiter gain runs from 0 to 12 and is labelled in whole dB by formatDb.
        lb.setMax(12);
        lb.setContentDescription(this.min.getString(R.string.master_limiter_gain));
        this.limiterGainValue = loudness.findViewById(R.id.lblRowValue);

        View ceiling = this.rootView.findViewById(R.id.rowCeiling);
        ((TextView) ceiling.findViewById(R.id.lblRowTitle)).setText(R.string.master_ceiling);
        SeekBar lc = ceiling.findViewById(R.id.sbRow);
        this.ceilingBar = lc;
        // Ceiling is stored in tenths of a dB, so the range −30 to 0 covers −3.0 to 0.0 dB, as
        // refreshControls formats it.
        lc.setMin(-30);
        lc.setMax(0);
        lc.setContentDescription(this.min.getString(R.string.master_ceiling));
        this.ceilingValue = ceiling.findViewById(R.id.lblRowValue);

        // One listener instance serves both limiter bars, built with SettingsUpdater code 2; the
        // reverb bars get a separate instance with code 3.
        SeekBarListener2 listener = new SeekBarListener2(new SettingsUpdater(this, 2), 4);
        this.limiterGainBar.setOnSeekBarChangeListener(listener);
        this.ceilingBar.setOnSeekBarChangeListener(listener);
        this.limiterMeter = this.rootView.findViewById(R.id.meterLimiter);

        final int[] loudnessIds = {R.id.rowMomentary, R.id.rowShortTerm, R.id.rowIntegrated,
                R.id.rowTruePeak};
        for (int i = 0; i < 4; ++i) {
            View row = this.rootView.findViewById(loudnessIds[i]);
            ((TextView) row.findViewById(R.id.lblRowTitle)).setText(LOUDNESS_NAME_IDS[i]);
            this.loudnessValues[i] = (TextView) row.findViewById(R.id.lblRowValue);
            // Only the integrated-loudness row shows its action button; it becomes a reset wired
            // through ClickHandler code 8.
            if (loudnessIds[i] == R.id.rowIntegrated) {  // reset button lives in the one row
                TextView reset = row.findViewById(R.id.btnRowAction);
                reset.setText(R.string.midi_clip_reset);
                reset.setVisibility(View.VISIBLE);
                reset.setOnClickListener(new ClickHandler(8, this, callback));
            }
        }

        this.settingsView = this.rootView.findViewById(R.id.loReverbRows);
        this.reverbTypeSpinner = this.rootView.findViewById(R.id.cbReverbType);

        // Positions 0 off, 1 room and 2 hall; updateDelayLabels gives position 2 the longer base
        // time.
        FormViewUtils.setSpinnerItems(this.reverbTypeSpinner,
                java.util.Arrays.asList(this.min.getString(R.string.playback_off),
                        this.min.getString(R.string.playback_reverb_room),
                        this.min.getString(R.string.playback_reverb_hall)));
        this.reverbTypeSpinner.setOnItemSelectedListener(new ItemSelectedListener(this, 6));

        View type = this.rootView.findViewById(R.id.rowReverbSize);
        ((TextView) type.findViewById(R.id.lblRowTitle)).setText(R.string.reverb_size);
        SeekBar size = type.findViewById(R.id.sbRow);
        this.reverbSizeBar = size;
        // Size bar has 30 steps; refreshControls maps reverbSize through (reverbSize − 50) / 5, so
        // 50 gives 0 and 200 gives 30.
        size.setMax(30);
        size.setContentDescription(this.min.getString(R.string.reverb_size));
        this.reverbSizeValue = type.findViewById(R.id.lblRowValue);

        View time = this.rootView.findViewById(R.id.rowPreDelay);
        ((TextView) time.findViewById(R.id.lblRowTitle)).setText(R.string.reverb_pre_delay);
        SeekBar scaleSize = time.findViewById(R.id.sbRow);
        this.preDelayBar = scaleSize;
        // Pre-delay bar from 0 to 100; updateDelayLabels prints reverbPreDelay directly in ms.
        scaleSize.setMax(100);
        scaleSize.setContentDescription(this.min.getString(R.string.reverb_pre_delay));
        this.preDelayValue = time.findViewById(R.id.lblRowValue);

        SeekBarListener2 delay = new SeekBarListener2(new SettingsUpdater(this, 3), 4);
        this.reverbSizeBar.setOnSeekBarChangeListener(delay);
        this.preDelayBar.setOnSeekBarChangeListener(delay);

        // DialogActionListener codes 0, 1 and 2 are cancel, done and the course button
        // respectively.
        this.rootView.findViewById(R.id.btnCancelEffects).setOnClickListener(
                new DialogActionListener(this, 0));
        this.rootView.findViewById(R.id.btnDoneEffects).setOnClickListener(
                new DialogActionListener(this, 1));
        this.rootView.findViewById(R.id.btnEffectsCourse).setOnClickListener(
                new DialogActionListener(this, 2));

        // Listens for layout changes of the host with code 12, since the width set in
        // setDialogWidth depends on the parent's width.
        context.addOnLayoutChangeListener(new LayoutChangeListener(this, 12));
    }

    /**
     * Positive values go through StringUtils.wrap with a plus prefix and a " dB" suffix. Zero and
     * negative values print as they are, so −4 gives "-4 dB" and 0 gives "0 dB".
     */
    public static String formatDb(int tenths) {
        if (tenths > 0) {
            return StringUtils.wrap(tenths, "+", " dB");
        }
        return tenths + " dB";
    }

    public static String formatPercent(int value) {
        return value + " %";
    }

    /**
     * Chooses a format from the parameter name's suffix or exact name. Frequencies: 800 gives "800
     * Hz", 2000 gives "2 kHz", 2500 gives "2.5 kHz". Q is stored ×10, so 7 gives "0.7". Ratio is
     * stored ×10, so 40 gives "4:1" and 25 gives "2.5:1". Gains, makeup and threshold use
     * formatDb, times use ms, and any other name falls back to a percent. Locale.US keeps the
     * decimal point a dot.
     */
    public static String formatValue(int value, String name) {
        if (name.endsWith("-freq")) {
            if (value < 1000) {
                return value + " Hz";
            }
            if (value % 1000 == 0) {
                return (value / 1000) + " kHz";
            }
            return String.format(Locale.US, "%.1f kHz", value / 1000.0);
        }
        if (name.endsWith("-q")) {
            return String.format(Locale.US, "%.1f", value / 10.0);
        }
        if (name.endsWith("-gain") || "makeup".equals(name) || "threshold".equals(name)) {
            return formatDb(value);
        }
        if ("ratio".equals(name)) {
            if (value % 10 == 0) {
                return (value / 10) + ":1";
            }
            return String.format(Locale.US, "%.1f:1", value / 10.0);
        }
        if ("range".equals(name)) {
            return value + " dB";
        }
        if ("time".equals(name) || "attack".equals(name) || "release".equals(name)
                || "hold".equals(name)) {
            return value + " ms";
        }
        return formatPercent(value);
    }

    /**
     * Returns true at once for the full version. Otherwise it returns true only when every insert
     * has type 1 (equalizer); the first other type, including 0, shows the full-version alert and
     * returns false. An empty list passes.
     */
    public final boolean requireFullVersion(List<EffectInsert> effects) {
        if (Licensing.isFullVersion()) {
            return true;
        }
        for (EffectInsert insert : effects) {
            if (insert.type != 1) {
                new AlertDialog.Builder(this.min)
                        .setMessage(R.string.feature_only_available_full_version)
                        .setPositiveButton(R.string.question_ok, null)
                        .show();
                return false;
            }
        }
        return true;
    }

    /**
     * Only preset 0 with type 0 is allowed without the full version; any other combination shows
     * the alert and returns false unless the license check passes.
     */
    public final boolean requireFullVersionFor(int preset, int type) {
        if (preset == 0 && type == 0) {
            return true;
        }
        if (Licensing.isFullVersion()) {
            return true;
        }

        new AlertDialog.Builder(this.min)
                .setMessage(R.string.feature_only_available_full_version)
                .setPositiveButton(R.string.question_ok, null)
                .show();
        return false;
    }

    /**
     * Ignores a band outside 0 to 5, a card index at or past the current insert count, and the
     * case with no editable list. It stores the choice and redraws, so paramsForInsert picks that
     * band's rows.
     */
    public final void selectBand(int insertIndex, int band) {
        if (this.getCurrentEffects() != null && band >= 0 && band < 6
                && insertIndex < this.getCurrentEffects().size()) {
            this.selectedBands[insertIndex] = band;
            this.refreshControls();
        }
    }

    /**
     * In master-preset mode this returns the preset's bands, or null when the reverb rows are
     * shown. In staff mode it returns the chain's list, and with no target loaded it returns null,
     * which refreshControls treats as no cards.
     */
    public final List<EffectInsert> getCurrentEffects() {
        if (this.masterPreset != null) {
            if (!this.masterMode) {
                return this.masterPreset.bands;
            }
            return null;
        }
        if (this.reverbSource != null) {
            return this.reverbSource.getList();
        }
        return null;
    }

    /**
     * Only a staff chain is written back, as the result of EffectInsert.copyList over the chain's
     * list. In preset mode only the editor refresh runs.
     */
    public final void applyChanges() {
        if (this.session != null && this.reverbSource != null) {
            this.session.effects = EffectInsert.copyList(this.reverbSource.getList());
        }

        this.dialogCallback.refreshEditor();
    }

    /**
     * Compares the live target with the snapshot taken when it was loaded: for a master preset,
     * the bands plus every limiter and reverb field; for a chain, the inserts plus the send level.
     * With no target it reports no change.
     */
    public final boolean hasChanges() {
        boolean changed;
        if (this.masterPreset != null) {
            MasterPreset current = this.masterPreset;
            MasterPreset saved = this.originalPreset;
            changed = !(EffectInsert.sameParams(saved.bands, current.bands)
                    && current.limiterGain == saved.limiterGain
                    && current.ceiling == saved.ceiling
                    && current.reverbMode == saved.reverbMode
                    && current.reverbSize == saved.reverbSize
                    && current.reverbPreDelay == saved.reverbPreDelay
                    && current.reverbLevel == saved.reverbLevel);
        } else if (this.reverbSource != null) {
            List<EffectInsert> list = this.reverbSource.getList();
            // The send level is compared too, so moving only the send bar still counts as a
            // change.
            if (EffectInsert.sameParams(this.savedEffects, list)
                    && this.reverbSource.getCount() == this.savedMasterPreset) {
                changed = false;
            } else {
                changed = true;
            }
        } else {
            changed = false;
        }

        return changed;
    }

    /**
     * Converts dp to pixels and, once the parent has a width, lets ListUtils.fitWidth adjust the
     * target against it. The dp value is kept in dialogWidthDp.
     */
    public final void setDialogWidth(int dp) {
        this.dialogWidthDp = dp;
        float density = this.min.getResources().getDisplayMetrics().density;
        int parentWidth = ((View) this.rootView.getParent()).getWidth();
        int targetWidth = Math.round(dp * density);
        // Before the first layout the parent's width is 0, so the unfitted pixel width is used as
        // it is.
        if (parentWidth > 0) {
            targetWidth = ListUtils.fitWidth(density, 32.0F, parentWidth, targetWidth);
        }

        View scroll = this.scrollView;
        ViewGroup.LayoutParams lp = scroll.getLayoutParams();
        // Layout params are only reassigned when the width differs, which avoids a relayout
        // request on every call.
        if (lp.width != targetWidth) {
            lp.width = targetWidth;
            scroll.setLayoutParams(lp);
        }

    }

    /**
     * Redraws all controls, clears every chip's selected look, applies the default 480 dp width
     * and brings the view to the front.
     */
    public final void show() {
        this.refreshControls();

        ArrayList<TextView> chips = this.presetViews;
        int count = chips.size();
        int i = 0;
        while (i < count) {
            Object view = chips.get(i);
            i++;
            FormViewUtils.setChipSelected((TextView) view, false);
        }

        // default dialog width in dp
        this.setDialogWidth(480);

        View root = this.rootView;
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
        UiRunnable hide = this.tempoWarningLabel6;
        root.removeCallbacks(hide);

        // The earlier removeCallbacks ensures that repeated show calls leave a single pending run.
        root.postDelayed(hide, 50L);
    }

    /**
     * Suffix rules run before the switch, so any "-freq", "-gain" or "-q" name gets the generic
     * label. Unknown names are returned unchanged as their own label.
     */
    public final String paramLabel(String name) {
        if (name.endsWith("-freq")) {
            return this.min.getString(R.string.effects_frequency);
        }
        if (name.endsWith("-gain")) {
            return this.min.getString(R.string.effects_gain);
        }
        if (name.endsWith("-q")) {
            return this.min.getString(R.string.effects_q);
        }
        switch (name) {
            case "ratio":
                return this.min.getString(R.string.effects_ratio);
            case "attack":
                return this.min.getString(R.string.effects_attack);
            case "release":
                return this.min.getString(R.string.effects_release);
            case "time":
                return this.min.getString(R.string.effects_time);
            case "feedback":
                return this.min.getString(R.string.effects_feedback);
            case "mix":
                return this.min.getString(R.string.effects_mix);
            case "makeup":
                return this.min.getString(R.string.effects_makeup);
            case "threshold":
                return this.min.getString(R.string.effects_threshold);
            case "drive":
                return this.min.getString(R.string.effects_drive);
            case "range":
                return this.min.getString(R.string.effects_range);
            case "hold":
                return this.min.getString(R.string.effects_hold);
            default:
                break;
        }
        return name;
    }

    /**
     * Writes the current target's values into every widget while updating is raised. The local
     * masterMode is true only when the master preset's inserts are shown, which brings up the
     * limiter rows. The field masterMode brings up the reverb rows instead.
     */
    public final void refreshControls() {
        this.updating = true;
        View root = this.rootView;
        // the master preset's own inserts are edited (not its reverb settings)
        boolean masterMode = this.masterPreset != null && !this.masterMode;
        List<EffectInsert> effects = getCurrentEffects();

        List<EffectInsert> inserts = effects != null ? effects : new ArrayList<>();
        // The chips hide only for master reverb editing. The send row hides for any master preset,
        // its separator only when master inserts are shown, and the limiter and reverb blocks
        // follow the two modes.
        root.findViewById(R.id.loEffectsPresetsScroll)
                .setVisibility(this.masterMode ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.loReverbSend)
                .setVisibility(this.masterPreset != null ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.sepReverbSend)
                .setVisibility(masterMode ? View.GONE : View.VISIBLE);
        this.limiterView.setVisibility(masterMode ? View.VISIBLE : View.GONE);
        this.settingsView.setVisibility(this.masterMode ? View.VISIBLE : View.GONE);
        int gren;
        int prefLayerId;

        if (masterMode) {
            gren = this.masterPreset.limiterGain;
            this.limiterGainBar.setProgress(gren);
            TextView lImiterLevelLabel = this.limiterGainValue;
            String prefVal = formatDb(this.masterPreset.limiterGain);
            lImiterLevelLabel.setText(prefVal);

            prefLayerId = this.masterPreset.ceiling;
            this.ceilingBar.setProgress(prefLayerId);
            TextView pref2 = this.ceilingValue;
            // The ceiling is stored in tenths of a dB: −15 gives "-1.5 dB".
            String ceil = String.format(Locale.US, "%.1f dB", this.masterPreset.ceiling / 10.0);
            pref2.setText(ceil);
            this.updateLoudness();
        }

        if (this.masterMode) {
            gren = this.masterPreset.reverbModeOrDefault();
            this.reverbTypeSpinner.setSelection(gren, false);

            // Integer division truncates, so a size of 125 and a size of 127 both land on step 15.
            prefLayerId = (this.masterPreset.reverbSize - 50) / 5;
            this.reverbSizeBar.setProgress(prefLayerId);

            prefLayerId = this.masterPreset.reverbPreDelay;
            this.preDelayBar.setProgress(prefLayerId);
            this.updateDelayLabels();
        }

        for (int i = 0; i < this.insertRows.length; ++i) {
            Object card = this.insertRows[i];
            EffectInsert insert;
            if (i < inserts.size()) {
                insert = inserts.get(i);
            } else {
                insert = null;
            }

            int singlePref;
            // Cards up to index inserts.size() are visible, leaving one spare empty card for
            // adding an insert. With one insert, cards 0 and 1 show and card 2 is hidden.
            if (effects != null && i <= inserts.size()) {
                singlePref = View.VISIBLE;
            } else {
                singlePref = View.GONE;
            }

            ((View) card).setVisibility(singlePref);
            ((Spinner) ((View) card).findViewById(R.id.cbInsertKind))
                    .setSelection(insert != null ? insert.type : 0, false);
            ((View) card).findViewById(R.id.loInsertBypass)
                    .setVisibility(insert != null ? View.VISIBLE : View.INVISIBLE);
            ((Switch) ((View) card).findViewById(R.id.swInsertBypass))
                    .setChecked(insert != null && insert.bypass);

            // per-insert layout: the equalizer shows the curve and band
            // controls; other kinds show their parameter rows.
            boolean eq = insert != null && insert.type == 1;
            // The EQ curve and band row show only for type 1, the meter row only for type 2, the
            // gate row for type 5 and the sync row for type 3.
            EqCurveView curve = (EqCurveView) ((View) card).findViewById(R.id.curveInsert);
            curve.setVisibility(eq ? View.VISIBLE : View.GONE);
            ((View) card).findViewById(R.id.loInsertBand)
                    .setVisibility(eq ? View.VISIBLE : View.GONE);
            ((View) card).findViewById(R.id.loInsertMeter)
                    .setVisibility(insert != null && insert.type == 2 ? View.VISIBLE : View.GONE);
            boolean gate = insert != null && insert.type == 5;
            View gateRow = ((View) card).findViewById(R.id.rowInsertGate);
            gateRow.setVisibility(gate ? View.VISIBLE : View.GONE);
            // The gate label is initialised to open only while it is still empty, so a state set
            // later by setGateState is not overwritten on each refresh.
            if (gate) {
                TextView gateValue = gateRow.findViewById(R.id.lblRowValue);
                // only set the gate state when the row has no value yet
                if (gateValue.getText().length() == 0) {
                    this.setGateState(i, true);
                }
            }
            boolean sync = insert != null && insert.type == 3;
            ((View) card).findViewById(R.id.loInsertSync)
                    .setVisibility(sync ? View.VISIBLE : View.GONE);
            // Reads the insert's "sync" value as the spinner position; 0 is off.
            if (sync) {
                ((Spinner) ((View) card).findViewById(R.id.cbInsertSync))
                        .setSelection(insert.get("sync"), false);
            }
            if (eq) {
                curve.setEffect(insert);
                curve.setSelectedBand(this.selectedBands[i]);

                ((Spinner) ((View) card).findViewById(R.id.cbInsertBand))
                        .setSelection(this.selectedBands[i], false);
                // Only bands that have a pass key get an on/off switch. INVISIBLE rather than GONE
                // keeps the row's layout from shifting between bands. The switch is checked when
                // that key's value is nonzero.
                String parentKey = EffectInsert.getPassKey(this.selectedBands[i]);
                Switch band = ((Switch) ((View) card).findViewById(R.id.swInsertBand));
                int bandVisibility;
                if (parentKey != null) {
                    bandVisibility = View.VISIBLE;
                } else {
                    bandVisibility = View.INVISIBLE;
                }

                band.setVisibility(bandVisibility);
                band.setChecked(parentKey != null && insert.get(parentKey) != 0);
            } else {
                // Non-EQ inserts clear the curve's effect.
                curve.setEffect(null);
            }

            // Up to five names fill the parameter slots; slots beyond the list are hidden, and an
            // empty card shows none.
            String[] paramNames = insert != null ? this.paramsForInsert(insert, i) : new String[0];

            for (int p = 0; p < 5; ++p) {
                boolean show = p < paramNames.length;
                ((View) card).findViewById(PARAM_ROW_IDS[p])
                        .setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) {
                    this.bindParam(i, p, insert, paramNames[p]);
                }
            }
        }

        // In staff mode the send bar and its percent label mirror the chain's getCount value.
        if (this.reverbSource != null) {
            this.layerBlendBar.setProgress(this.reverbSource.getCount());
            TextView wetLabel = this.reverbSendValue;
            String blend = formatPercent(this.reverbSource.getCount());
            wetLabel.setText(blend);
        }

        this.updating = false;
    }

    /**
     * Rebuilding is skipped when the same array is already shown. Otherwise all chips are removed
     * and recreated, one per label, each unselected and wired to MultiClickListener with its
     * index.
     */
    public final void setPresetLabels(int[] labels) {
        if (labels == this.presetLabels && !this.presetViews.isEmpty()) {
            return;
        }

        this.presetLabels = labels;
        LinearLayout host = this.presetRow;
        host.removeAllViews();
        this.presetViews.clear();
        float density = this.min.getResources().getDisplayMetrics().density;

        for (int i = 0; i < labels.length; ++i) {
            final int preset = i;
            TextView chip = new TextView(this.min);
            chip.setText(labels[i]);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            chip.setTextColor(this.min.getColor(R.color.sc_accent_text));
            chip.setGravity(Gravity.CENTER);
            // Chips are 34 dp tall with 12 dp side padding and a 6 dp end margin, all scaled by
            // density to pixels.
            chip.setMinHeight(Math.round(34.0F * density));
            chip.setPadding(Math.round(12.0F * density), 0, Math.round(12.0F * density), 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(34.0F * density));
            lp.setMarginEnd(Math.round(6.0F * density));

            chip.setLayoutParams(lp);
            FormViewUtils.setChipSelected(chip, false);
            chip.setOnClickListener(new MultiClickListener(preset, 4, this));
            host.addView(chip);
            this.presetViews.add(chip);
        }

    }

    /**
     * Sets a card's gate label to the open or closed string, with a filled background for open and
     * a plain one for closed. It returns early when the label already reads that text, so repeated
     * calls redraw nothing.
     */
    public final void setGateState(int index, boolean open) {
        View gateRow = this.insertRows[index].findViewById(R.id.rowInsertGate);
        TextView value = gateRow.findViewById(R.id.lblRowValue);
        int labelRes;
        if (open) {
            labelRes = R.string.effects_gate_open;
        } else {
            labelRes = R.string.effects_gate_closed;
        }

        String label = this.min.getString(labelRes);
        if (label.contentEquals(value.getText())) {
            return;
        }

        value.setText(label);
        if (open) {
            value.setBackgroundResource(R.drawable.form_value_on_bg);
            value.setTextColor(this.min.getColor(R.color.sc_on_brand));
        } else {
            value.setBackgroundResource(R.drawable.form_value_bg);
            value.setTextColor(this.min.getColor(R.color.sc_accent_text));
        }

    }

    /**
     * Switches to master-preset mode: clears chain and staff, keeps a copy for hasChanges, uses
     * the master chip set, resets bands and the limiter and insert meters, then shows the panel.
     */
    public final void showPreset(MasterPreset preset, boolean mixer, String name) {
        this.reverbSource = null;
        this.session = null;
        this.templateMode = false;
        this.masterPreset = preset;
        this.masterMode = mixer;
        this.originalPreset = new MasterPreset(preset);
        this.setPresetLabels(MASTER_PRESET_IDS);
        this.prefName.setText(name);

        // Each card's band returns to 2, the first bell, and its gain reduction meter drops to
        // zero so no stale reading carries over.
        for (int i = 0; i < this.selectedBands.length; ++i) {
            this.selectedBands[i] = 2;
            GainReductionMeterView meter = this.insertRows[i].findViewById(R.id.meterInsert);
            meter.reduction = 0.0F;
            meter.invalidate();
        }

        this.limiterMeter.reduction = 0.0F;
        this.limiterMeter.invalidate();
        this.show();
    }

    /**
     * Fills one parameter row. Saving and restoring updating keeps the flag raised when this is
     * called from refreshControls, and also marks standalone calls while the bar is reconfigured.
     */
    public final void bindParam(int insertIndex, int paramIndex, EffectInsert insert, String name) {
        boolean saved = this.updating;
        this.updating = true;
        View card = this.insertRows[insertIndex];
        ((TextView) card.findViewById(PARAM_LABEL_IDS[paramIndex]))
                .setText(this.paramLabel(name));
        final SeekBar seekBar = (SeekBar) card.findViewById(PARAM_SEEKBAR_IDS[paramIndex]);
        seekBar.setContentDescription(this.paramLabel(name));
        int type = insert.type;
        // Log-scaled parameters use a fixed 0 to 1000 bar; the others take their range straight
        // from EffectInsert.getParamRange.
        if (usesLogScale(name)) {
            seekBar.setMin(0);
            seekBar.setMax(1000);
        } else {
            // The min is lowered first because the seek bar clamps a new max up to the current
            // min. Going from 100..1000 to 0..50, setMax(50) alone would stay at 100; after
            // lowering the min, setMax works and the final setMin sets the exact lower bound.
            seekBar.setMin(Math.min(seekBar.getMin(), EffectInsert.getParamRange(type, name)[0]));
            seekBar.setMax(EffectInsert.getParamRange(type, name)[1]);
            seekBar.setMin(EffectInsert.getParamRange(type, name)[0]);
        }

        int raw = insert.get(name);
        if (usesLogScale(name)) {
            double min = Math.log(EffectInsert.getParamRange(type, name)[0]);
            double max = Math.log(EffectInsert.getParamRange(type, name)[1]);
            // Maps the value logarithmically onto 0 to 1000. With a range of 20 to 20000 Hz, 632
            // Hz gives ln(632/20)/ln(1000) ≈ 0.5, so position 500. A value below 1 is treated as 1
            // so the log is defined.
            double pos = (Math.log(Math.max(1, raw)) - min) / (max - min);
            raw = (int) Math.round(pos * 1000.0);
        }

        seekBar.setProgress(raw);
        final TextView value = card.findViewById(PARAM_VALUE_IDS[paramIndex]);
        // The label shows the stored value, not the bar position, so log-scaled rows still read in
        // Hz, Q or ms.
        value.setText(formatValue(insert.get(name), name));
        int sync;
        if (type == 3) {
            sync = insert.get("sync");
        } else {
            sync = 0;
        }

        // a tempo-synced delay overrides the time param
        boolean synced = sync != 0 && "time".equals(name);
        seekBar.setEnabled(!synced);
        seekBar.setAlpha(synced ? 0.5F : 1.0F);
        // A synced delay's time bar is disabled and dimmed, and its value comes from the note
        // duration at the song's tempo. At 120 BPM one beat is 60/120 = 0.5 s, which goes into
        // getDelaySeconds and is then converted to ms. The tempo is clamped to at least 1 to avoid
        // dividing by zero.
        if (synced) {
            int delayMs = (int) Math.round(insert.getDelaySeconds(
                    60.0 / Math.max(1, this.dialogCallback.activity.currentSong.tempo)) * 1000.0);

            // The computed ms is clamped into the bar's range; the label still shows the unclamped
            // ms next to the duration name.
            seekBar.setProgress(Math.max(seekBar.getMin(), Math.min(seekBar.getMax(), delayMs)));
            value.setText(EffectInsert.durationNames[sync - 1] + " · " + delayMs + " ms");
        }

        this.updating = saved;
    }

    /**
     * The size label shows a percent for mode 0. Otherwise it shows seconds from a base time (2.4
     * s for mode 2, 0.9 s otherwise) scaled by reverbSize/100. Room at 100 gives "0.9 s" and hall
     * at 150 gives "3.6 s". masterPreset must be set.
     */
    public final void updateDelayLabels() {
        int type = this.masterPreset.reverbModeOrDefault();
        double length;
        if (type == 0) {
            length = -1.0;
        } else if (type == 2) {
            length = 2.4;
        } else {
            length = 0.9;
        }

        String roomSize;
        if (type == 0) {
            roomSize = formatPercent(this.masterPreset.reverbSize);
        } else {
            roomSize = String.format(Locale.US, "%.1f s", length * this.masterPreset.reverbSize / 100.0);
        }

        this.reverbSizeValue.setText(roomSize);
        String preDelay = this.masterPreset.reverbPreDelay + " ms";
        this.preDelayValue.setText(preDelay);
    }

    /**
     * Switches to staff-chain mode: clears the master preset, picks the vocal or regular chip set
     * from the last flag, snapshots inserts and send for hasChanges, adds the name to the title
     * when it is non-empty, resets bands and meters, and shows the panel.
     */
    public final void showReverbSource(Container chain, Staff staff, String name, boolean ducker) {
        this.reverbSource = chain;
        this.session = staff;
        this.masterPreset = null;
        this.masterMode = false;
        this.templateMode = ducker;
        this.setPresetLabels(ducker ? VOCAL_PRESET_IDS : EFFECTS_PRESET_IDS);
        this.savedEffects = EffectInsert.copyList(chain.getList());
        this.savedMasterPreset = chain.getCount();
        String title = this.min.getString(R.string.effects_title);
        if (name != null && name.length() > 0) {
            title = ListUtils.join(title, ": ", name);
        }

        this.prefName.setText(title);

        for (int i = 0; i < this.selectedBands.length; ++i) {
            this.selectedBands[i] = 2;
            GainReductionMeterView meter = this.insertRows[i].findViewById(R.id.meterInsert);
            meter.reduction = 0.0F;
            meter.invalidate();
        }

        this.show();
    }

    /**
     * A delay always gets time, feedback and mix. Other non-EQ kinds use
     * EffectInsert.getParamNames. An EQ lists only the selected band's rows: frequency, gain if
     * the band has one, and Q for the two bells.
     */
    public final String[] paramsForInsert(EffectInsert insert, int insertIndex) {
        String[] params;
        if (insert.type == 3) {
            params = new String[]{"time", "feedback", "mix"};
            return params;
        }
        if (insert.type != 1) {
            return EffectInsert.getParamNames(insert.type);
        }
        // For band 2 the rows are the band's freq key, its gain key if getGainKey returns one, and
        // "mid1-q"; band 3 ends with "mid2-q" instead.
        int band = this.selectedBands[insertIndex];
        List<String> parents = new ArrayList<>();
        parents.add(EffectInsert.getFreqKey(band));
        if (EffectInsert.getGainKey(band) != null) {
            parents.add(EffectInsert.getGainKey(band));
        }

        String parentKey = null;
        if (band == 2) {
            parentKey = "mid1-q";
        } else if (band == 3) {
            parentKey = "mid2-q";
        }

        if (parentKey != null) {
            if (band == 2) {
                parentKey = "mid1-q";
            } else if (band == 3) {
                parentKey = "mid2-q";
            }

            parents.add(parentKey);
        }

        params = new String[parents.size()];
        parents.toArray(params);
        return params;
    }

    /**
     * Reads four loudness values from the native engine and writes them into the rows in the order
     * of LOUDNESS_NAME_IDS.
     */
    public final void updateLoudness() {
        double[] loudness = null;
        try {
            // A missing native library raises UnsatisfiedLinkError; catching it leaves loudness
            // null, so every row falls back to a dash.
            loudness = AudioEngine.loudness();
        } catch (UnsatisfiedLinkError e) {
            // native engine unavailable: readings are shown as empty
        }

        for (int i = 0; i < this.loudnessValues.length; ++i) {
            double value;
            // Any index the engine does not return is treated as negative infinity and shown as a
            // dash.
            if (loudness != null && i < loudness.length) {
                value = loudness[i];
            } else {
                value = -Double.POSITIVE_INFINITY;
            }

            String unit;
            if (i == 3) {
                unit = "dBTP";
            } else {
                unit = "LUFS";
            }

            String text;
            // Readings at or below −70, as well as infinite or NaN ones, show a dash with the
            // unit. −23.04 is printed as "−23.0 LUFS", with the ASCII hyphen swapped for a
            // typographic minus.
            if (!Double.isInfinite(value) && !Double.isNaN(value) && (value > -70.0)) {
                text = String.format(Locale.US, "%.1f %s", value, unit).replace('-', '−');
            } else {
                text = "– " + unit;
            }

            CharSequence shown = this.loudnessValues[i].getText();
            // The text is set only when it differs from what is shown, which avoids redundant text
            // updates on repeated calls.
            if (!text.contentEquals(shown)) {
                this.loudnessValues[i].setText(text);
            }
        }
    }

    /**
     * Frequencies, Q, attack and release use the log-scaled 0 to 1000 bar in bindParam; every
     * other name maps linearly.
     */
    public static boolean usesLogScale(String name) {
        return name.endsWith("-freq") || name.endsWith("-q") || "attack".equals(name) || "release".equals(name);
    }
}
