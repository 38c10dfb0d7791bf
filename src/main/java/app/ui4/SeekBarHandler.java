/*
 * Handles slider moves for two controls, chosen by mode. Mode 0 stores the progress, clamped to
 * 0..100, into the song settings' velocity, marks the mixer ready and refreshes the section
 * headers. Any other mode drives the effects dialog's reverb send, which changes only on moves
 * made by the user while the dialog is not updating itself, so values set in code do not echo
 * back. Touch start and stop are ignored.
 */
package app.ui4;

import android.widget.SeekBar;

import com.sc.scorecreator.SongEditingActivity;

import app.model.Container;
import app.model.SongSettings;
import app.model.Staff;
import app.score.EffectsDialog;

public final class SeekBarHandler implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final Object first;
    public final Object second;

    public SeekBarHandler(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    private final void handleStart(SeekBar bar) {
    }

    private final void handleStop(SeekBar bar) {
    }

    private final void handleChange(SeekBar bar) {
    }

    private final void handleRelease(SeekBar bar) {
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        switch (mode) {
            case 0:
                {
                    SongSettings s = (SongSettings) second;
                    s.velocity = Math.max(0, Math.min(100, progress));
                    SongEditingActivity activity = (SongEditingActivity) first;
                    activity.mixerReady = true;
                    activity.refreshSectionHeaders();
                    break;
                }
            default:
                {
                    EffectsDialog dialog = (EffectsDialog) first;
                    if (fromUser && !dialog.updating) {
                        // The send is applied only when the dialog has a reverb source. The same
                        // value goes to the session staff when present, and then the percentage
                        // label and the editor are refreshed.
                        Container container = dialog.reverbSource;
                        if (container != null) {
                            container.setCount(progress);
                            Staff session = dialog.session;
                            if (session != null) {
                                session.setCount(progress);
                            }
                            dialog.reverbSendValue.setText(EffectsDialog.formatPercent(progress));
                            ((SongEditingRefresher) second).refreshEditor();
                            break;
                        }
                    }
                    break;
                }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
