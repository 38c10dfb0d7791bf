/*
 * Turns the 0-based progress of each settings seek bar, chosen by mode, into the value shown
 * beside it. The preview is refreshed on every change, whether the user or code moved the bar.
 */
package app.ui4;

import android.widget.SeekBar;

import com.sc.scorecreator.SettingActivity;

public final class SettingSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final SettingActivity activity;

    public SettingSeekBarListener(SettingActivity settingActivity, int i) {
        this.mode = i;
        this.activity = settingActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (mode) {
            case 0:
                SettingActivity lyricSettings = activity;
                // Font sizes start at 9: progress 0 shows 9 and progress 5 shows 14. Mode 1 uses
                // the same offset for the chord font.
                lyricSettings.lyricFontSizeValue.setText(String.valueOf(progress + 9));
                lyricSettings.updatePreview();
                return;
            case 1:
                SettingActivity chordSettings = activity;
                chordSettings.chordFontSizeValue.setText(String.valueOf(progress + 9));
                chordSettings.updatePreview();
                return;
            case 2:
                SettingActivity spacingSettings = activity;
                // Note spacing starts at 15, so progress 10 shows 25.
                spacingSettings.noteSpaceValue.setText(String.valueOf(progress + 15));
                spacingSettings.updatePreview();
                return;
            case 3:
                SettingActivity staffSizeSettings = activity;
                // Staff size starts at 4, so progress 3 shows 7.
                staffSizeSettings.staffSizeValue.setText(String.valueOf(progress + 4));
                staffSizeSettings.updatePreview();
                return;
            default:
                SettingActivity staffHeightSettings = activity;
                // Staff height moves in steps of 15 from 60: progress 0 shows 60 and progress 2
                // shows 90.
                staffHeightSettings.staffHeightValue.setText(String.valueOf((progress * 15) + 60));
                staffHeightSettings.updatePreview();
                return;
        }
    }

    /**
     * Starting and stopping a touch need no action; only progress changes update the screen.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        int mode = this.mode;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        int mode = this.mode;
    }
}
