/*
 * Applies one of four effects-dialog updates, chosen by action: refresh the controls, reapply the
 * dialog width, store the limiter bars, or store the reverb bars. Both store paths do nothing
 * while the dialog's updating flag is set or when there is no master preset. They write clamped
 * values into the MasterPreset and finish by asking dialogCallback to refresh the editor. The
 * reverb path also needs masterMode.
 */
package app.score;

import android.widget.TextView;

import java.util.Locale;

import app.model.MasterPreset;

public final class SettingsUpdater implements Runnable {
    public final int action;
    public final EffectsDialog dialog;

    public SettingsUpdater(EffectsDialog effectsDialog, int action) {
        this.action = action;
        this.dialog = effectsDialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Holds the ceiling value shown in dB.
        double d;
        switch (this.action) {
            case 0:
                this.dialog.refreshControls();
                return;
            case 1:
                EffectsDialog effectsDialog = this.dialog;
                effectsDialog.setDialogWidth(effectsDialog.dialogWidthDp);
                return;
            case 2:
                EffectsDialog effectsDialog2 = this.dialog;
                // While updating is true, bar changes are not written back to the preset.
                if (!effectsDialog2.updating && effectsDialog2.masterPreset != null) {
                    int progress = effectsDialog2.limiterGainBar.getProgress();
                    int progress2 = effectsDialog2.ceilingBar.getProgress();
                    // Nothing is stored when both bars already match the preset.
                    if (progress != effectsDialog2.masterPreset.limiterGain || progress2 != effectsDialog2.masterPreset.ceiling) {
                        // When requireFullVersionFor returns false, the controls are refreshed and
                        // nothing is stored.
                        if (!effectsDialog2.requireFullVersionFor(progress, progress2)) {
                            effectsDialog2.refreshControls();
                            return;
                        }
                        MasterPreset masterPreset = effectsDialog2.masterPreset;
                        // Limiter gain is clamped to 0..12 and the ceiling to -30..0.
                        int iMax = Math.max(0, Math.min(12, progress));
                        masterPreset.limiterGain = iMax;
                        MasterPreset masterPreset2 = effectsDialog2.masterPreset;
                        int iMax2 = Math.max(-30, Math.min(0, progress2));
                        masterPreset2.ceiling = iMax2;
                        effectsDialog2.limiterGainValue.setText(EffectsDialog.formatDb(progress));
                        TextView textView = effectsDialog2.ceilingValue;
                        Object[] objArr = new Object[1];
                        // The ceiling is kept in tenths of a dB, so -25 is shown as "-2.5 dB";
                        // Locale.US keeps the decimal point a dot.
                        if (progress2 == 0) {
                            d = 0.0d;
                        } else {
                            d = progress2 / 10.0d;
                        }
                        objArr[0] = Double.valueOf(d);
                        textView.setText(String.format(Locale.US, "%.1f dB", objArr));
                        effectsDialog2.dialogCallback.refreshEditor();
                        return;
                    }
                    return;
                }
                return;
            default:
                EffectsDialog effectsDialog3 = this.dialog;
                if (!effectsDialog3.updating) {
                    MasterPreset masterPreset3 = effectsDialog3.masterPreset;
                    if (masterPreset3 != null && effectsDialog3.masterMode) {
                        // A reverb mode outside 0..2 is stored as -1.
                        int reverbType = masterPreset3.reverbModeOrDefault();
                        int i = (reverbType < 0 || reverbType > 2) ? -1 : reverbType;
                        masterPreset3.reverbMode = i;
                        MasterPreset masterPreset4 = effectsDialog3.masterPreset;
                        // Each step of the size bar adds 5 to a base of 50, so progress 10 gives
                        // 100. The result is clamped to 50..200, so the full range is reached at
                        // progress 30.
                        int iMax3 = (effectsDialog3.reverbSizeBar.getProgress() * 5) + 50;
                        masterPreset4.reverbSize = Math.max(50, Math.min(200, iMax3));
                        MasterPreset masterPreset5 = effectsDialog3.masterPreset;
                        // Pre-delay is taken straight from its bar and clamped to 0..100.
                        int iMax4 = Math.max(0, Math.min(100, effectsDialog3.preDelayBar.getProgress()));
                        masterPreset5.reverbPreDelay = iMax4;
                        effectsDialog3.updateDelayLabels();
                        effectsDialog3.dialogCallback.refreshEditor();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
