/*
 * Turns seek-bar movement on the settings screen into displayed values. Each listener is bound to
 * one SettingsFragment and an index that picks which value label it writes. On every progress
 * change it maps the raw progress to a display number, writes that number to the label and asks
 * the fragment to redraw its preview. Start and stop of a touch do nothing.
 */
package app.score;

import android.widget.SeekBar;

public final class BankSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int index;
    public final SettingsFragment owner;

    public BankSeekListener(SettingsFragment owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    private void onBarEventA(SeekBar sb) {
    }

    private void onBarEventB(SeekBar sb) {
    }

    private void onBarEventC(SeekBar sb) {
    }

    private void onBarEventD(SeekBar sb) {
    }

    private void onBarEventE(SeekBar sb) {
    }

    private void onBarEventF(SeekBar sb) {
    }

    private void onBarEventG(SeekBar sb) {
    }

    private void onBarEventH(SeekBar sb) {
    }

    private void onBarEventI(SeekBar sb) {
    }

    private void onBarEventJ(SeekBar sb) {
    }

    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
        // Indices 0 to 3 each have their own case, and any other index, such as 4 or a negative
        // one, falls to the staff-height branch.
        switch (index) {
            case 0: {
                SettingsFragment f = owner;
                // The offset of 9 makes progress 0 show 9 and progress 3 show 12, so the bar's
                // range starts at 9 rather than 0.
                f.lyricFontSizeValue.setText(String.valueOf(progress + 9));
                f.updatePreview();
                break;
            }
            case 1: {
                SettingsFragment f = owner;
                f.chordFontSizeValue.setText(String.valueOf(progress + 9));
                f.updatePreview();
                break;
            }
            case 2: {
                SettingsFragment f = owner;
                f.noteSpaceValue.setText(String.valueOf(progress + 15));
                f.updatePreview();
                break;
            }
            case 3: {
                SettingsFragment f = owner;
                f.staffSizeValue.setText(String.valueOf(progress + 4));
                f.updatePreview();
                break;
            }
            default: {
                SettingsFragment f = owner;
                // Each progress step adds 15, starting at 60: progress 0 shows 60 and progress 2
                // shows 90.
                f.staffHeightValue.setText(String.valueOf(progress * 15 + 60));
                f.updatePreview();
                break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar sb) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar sb) {
    }
}
