package app.score;

import android.widget.SeekBar;

/**
 * Sliders of the settings page (0 lyric font size, 1 chord font size, 2 note space, 3 staff
 * size, 4 staff height): the value label follows the slider and the preview is redrawn.
 */
public final class SettingsSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final SettingsFragment fragment;

    public SettingsSeekBarListener(SettingsFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (mode) {
            case 0:
                fragment.lyricFontSizeValue.setText(String.valueOf(progress + 9));
                break;
            case 1:
                fragment.chordFontSizeValue.setText(String.valueOf(progress + 9));
                break;
            case 2:
                fragment.noteSpaceValue.setText(String.valueOf(progress + 15));
                break;
            case 3:
                fragment.staffSizeValue.setText(String.valueOf(progress + 4));
                break;
            default:
                fragment.staffHeightValue.setText(String.valueOf((progress * 15) + 60));
                break;
        }
        fragment.updatePreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
