/*
 * Spinner listener for the song editor, with kind choosing the spinner. Kind 0 is the key
 * signature, kind 1 a volume preset that also refreshes the running player's step time, and any
 * other kind the reverb mode. A key choice is compared with the key at the start measure picked on
 * startMeasureSeekBar, and the measure overlay is shown only when they differ. A reverb choice is
 * saved to shared preferences and applied to the song's master settings.
 */
package app.ui4;

import android.view.View;
import android.widget.AdapterView;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.SongPlayer64;

import app.model.KeySignature;
import app.model.MasterPreset;
import music.Localization;
import app.model.Score;
import app.ui3.AppSettings;
import app.ui3.Slot;

public final class SongSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final SongEditingActivity activity;

    public SongSpinnerListener(SongEditingActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // Empty per-kind callbacks; not called.
    private void onNothingSelectedKey(AdapterView parent) {
    }

    private void onNothingSelectedSpeed(AdapterView parent) {
    }

    private void onNothingSelectedReverb(AdapterView parent) {
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (kind) {
            case 0:
                KeySignature[] keySigs = Localization.KEY_SIGNATURES;
                KeySignature newKey = keySigs[position];
                // Same pickup rule as the measure seek bars: without a pickup, the bar value is
                // one past the measure index.
                int startMeasureIndex = activity.currentSong.hasPickup()
                        ? activity.startMeasureSeekBar.getProgress()
                        : activity.startMeasureSeekBar.getProgress() - 1;

                KeySignature prevKey = activity.currentSong.accidentalsAt(startMeasureIndex);
                // Keys are compared by reference between the KEY_SIGNATURES entry and the value
                // accidentalsAt returns.
                boolean keyChanged = newKey != prevKey;

                if (keyChanged) {
                    // A negative compareKeys result has 12 added. Distances up to 6 give 1 and
                    // larger ones give 0, and keySpinner2 gets the flipped value. Example: -3
                    // becomes 9, giving 0, so item 1 is selected.
                    int oldKeyIdx = Localization.compareKeys(prevKey, newKey);
                    if (oldKeyIdx < 0) {
                        oldKeyIdx += 12;
                    }
                    int newKeyIdx = oldKeyIdx <= 6 ? 1 : 0;
                    activity.keySpinner2.setSelection(newKeyIdx ^ 1);
                }

                int visibility = keyChanged ? View.VISIBLE : View.GONE;
                activity.measureOverlayView.setVisibility(visibility);
                return;
            case 1:
                AppSettings.defaultVolume = AppSettings.volumePresets[position];
                Score song = activity.currentSong;
                SongPlayer64 player = song == null ? null : song.player;
                // The running player is refreshed only if it exists, is not released, has a track
                // and a current slot, and its tempoScale is not 0, which keeps the division below
                // defined.
                if (player != null && !player.released && player.track != null) {
                    Slot slot = player.currentSlot;
                    if (slot != null && player.tempoScale != 0) {
                        // Example: a fret tempo of 120 and a tempoScale of 1 give 60 / 120 / 1 =
                        // 0.5 seconds per step.
                        player.secondsPerStep = 60.0f / player.getFretTempo(slot.fret) / player.tempoScale;
                        player.needsRefresh = true;
                    }
                }
                return;
            default:
                Score currentSong = activity.currentSong;
                if (currentSong != null) {
                    int oldReverb = currentSong.masterSettings.reverbMode;
                    int masterReverb = oldReverb;
                    // The choice is compared with the song's stored reverbMode, so reselecting the
                    // current mode does nothing.
                    if (position != masterReverb) {
                        AppSettings.reverbSetting = position;
                        AppSettings.appContext
                                .getSharedPreferences("scorecreator", 0)
                                .edit()
                                .putInt("playbackReverb", AppSettings.reverbSetting)
                                .apply();
                        MasterPreset newPreset = activity.currentSong.masterSettings;
                        // Only positions 0 to 2 are stored as the song's mode and any other
                        // position becomes -1, while the preference keeps the raw position.
                        newPreset.reverbMode = position >= 0 && position <= 2 ? position : -1;
                        activity.mixerReady = true;
                        activity.pausePlayer();
                    }
                }
                return;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        // No-op
        switch (kind) {
            default:
                break;
        }
    }
}
