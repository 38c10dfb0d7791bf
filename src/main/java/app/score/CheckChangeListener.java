/*
 * Replays the drum style preview when a checkable control in a DrumStyleDialog changes, but only
 * while that dialog is previewing.
 */
package app.score;

import android.widget.CompoundButton;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Picks the switch branch, but both branches run the same check, so any value gives the same
     * behaviour.
     */
    public final int mode;
    public final DrumStyleDialog owner;

    public CheckChangeListener(DrumStyleDialog drumStyleDialog, int index) {
        mode = index;
        owner = drumStyleDialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (mode) {
            case 0:
                DrumStyleDialog drumStyleDialog = owner;
                // isChecked is never read; only the owner's previewing flag decides whether
                // playPreview runs, and nothing happens when it is off.
                if (drumStyleDialog.previewing) {
                    drumStyleDialog.playPreview();
                    return;
                }
                return;
            default:
                DrumStyleDialog styleDialog = owner;
                if (styleDialog.previewing) {
                    styleDialog.playPreview();
                    return;
                }
                return;
        }
    }
}
