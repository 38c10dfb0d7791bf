/*
 * Sends the song editor's button clicks to the activity, with kind choosing the action. Kinds 1 to
 * 4 and 6 forward to a mode toggle through performClick, so the toggle's own handling runs. Kind 5
 * sets the fifth mode by hand. Kinds 7 and 9 flip static playback flags. Kinds 8 and 10 open the
 * effects panel on the song's master settings. Kind 11 shows mixer help, and any other kind shows
 * more options.
 */
package app.ui4;

import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.AudioEngine;
import com.sc.scorecreator.render.helper.SongPlayer64;

import app.score.ButtonCallbacks;
import app.score.EffectsDialog;

public final class EditorButtonListener implements View.OnClickListener {
    public final int kind;
    public final SongEditingActivity activity;
    public EditorButtonListener(SongEditingActivity activity, int i) { kind = i; this.activity = activity;
    }
    @Override public final void onClick(View view) {
		final SongEditingActivity activity = this.activity;
		switch (kind) {
			// Closing the editing panel also hides the playback options and then refreshes the
			// toolbar.
			case 0: activity.hideEditingPanel(); activity.showPlaybackOptions(false); activity.updateToolbar();break;
			case 1: activity.firstModeToggle.performClick();break;
			case 2: activity.secondModeToggle.performClick();break;
			case 3: activity.thirdModeToggle.performClick();break;
			case 4: activity.fourthModeToggle.performClick();break;
			case 5:
				// Kind 5 clears the first four toggles and checks the fifth, then hides the
				// options panel. editMode is stored before applyEditMode runs, so the new value is
				// the one applied.
				activity.firstModeToggle.setChecked(false);
				activity.secondModeToggle.setChecked(false);
				activity.thirdModeToggle.setChecked(false);
				activity.fourthModeToggle.setChecked(false);
				activity.fifthModeToggle.setChecked(true);
				activity.modeOptionsPanel.setVisibility(View.GONE);
				activity.editMode = 4;
				activity.applyEditMode();break;
			case 6: activity.fifthModeToggle.performClick();break;
			// `^= true` flips the static flag. The buttons are refreshed, then playback is updated
			// with the new value.
			case 7: SongPlayer64.alternatePlayback ^= true; activity.refreshPlaybackButtons(); activity.updatePlayback();break;
			case 8: {
				activity.currentItem = null;
				activity.pendingTitle = null;
				// Index -2 goes with the reverb view. Resetting lastPosition to -1 restarts the
				// meter's timing.
				activity.requestCode = -2;
				EffectsDialog mixerPanel = activity.getEffectsPanel();
				mixerPanel.showPreset(activity.currentSong.masterSettings, true, mixerPanel.min.getString(R.string.playback_reverb));
				ButtonCallbacks meterView = activity.effectsPanel.callback;
				activity.lastPosition = -1L;
				meterView.setPlaying(activity.isPlaying);break;
			}
			case 9: {
				// The flipped flag is passed to the native engine. UnsatisfiedLinkError is
				// swallowed, so the Java flag and the buttons still change when the native library
				// is absent.
				boolean mono = SongPlayer64.monoOutput ^= true;
				try { AudioEngine.setMono(mono); } catch (UnsatisfiedLinkError ignored) { }
				activity.refreshPlaybackButtons();break;
			}
			case 10: {
				activity.currentItem = null;
				activity.pendingTitle = null;
				activity.requestCode = -1;
				// This matches kind 8, but uses request code -1, passes false to showPreset and
				// shows the master title.
				EffectsDialog mixerPanel = activity.getEffectsPanel();
				mixerPanel.showPreset(activity.currentSong.masterSettings, false, mixerPanel.min.getString(R.string.mixer_master));
				ButtonCallbacks meterView = activity.effectsPanel.callback;
				activity.lastPosition = -1L;
				meterView.setPlaying(activity.isPlaying);break;
			}
			case 11: activity.showHelp("Accompaniment_mixer.html", activity.getString(R.string.accompaniment_mixer_title));break;
			default: activity.showMoreOptions();break;
		}
    }
}
