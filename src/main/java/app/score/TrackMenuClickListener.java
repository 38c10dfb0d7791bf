/*
 * Handles the track list view's popup menus, chosen by the id given at construction. Id 0 adds or
 * opens tracks and loops, depending on the menu item id. Id 1 stores the take-click mode and any
 * other id stores the playback count-in, both as item id minus 1, and both then refresh the toggle
 * buttons. Every branch returns true.
 */
package app.score;

import android.view.MenuItem;
import android.view.ViewGroup;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.dialog.EditorCallbacks;
import app.ui3.AppSettings;
import app.ui4.ListItemAdder;

public final class TrackMenuClickListener implements MenuItem.OnMenuItemClickListener {
	public final int id;
	public final TrackListView lambdaReceiver;

	public TrackMenuClickListener(TrackListView trackListView, int id) {
		this.id = id;
		this.lambdaReceiver = trackListView;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem menuItem) {switch (id) {
		case 0:
			if (menuItem.getItemId() == 1) {
				final SongEditingActivity activity = ((EditorCallbacks) this.lambdaReceiver.listener).activity;
				// An audio track is added only when checkAudioTrackLimit allows it.
				if (activity.checkAudioTrackLimit()) {
					String name = activity.defaultTrackName();
					activity.addAudioTrackItem(new ListItemAdder(name, 1));
				}
			} else if (menuItem.getItemId() == 2) {
				SongEditingActivity activity = ((EditorCallbacks) this.lambdaReceiver.listener).activity;
				if (activity.canAddMidiTrack()) {
					// The name is numbered one past the current count, e.g. three MIDI tracks give
					// suffix 4; the editor then opens at size() - 1, read after the add.
					final String name = activity.getString(R.string.midi_track_default_name) + " " + (activity.currentSong.midiTracks.size() + 1);
					activity.addMidiTrackItem(new ListItemAdder(name, 0));
					activity.showTrackEditor(activity.currentSong.midiTracks.size() - 1);
				}
			} else if (menuItem.getItemId() == 4) {
				// Item 4 opens the loop browser for the selected MIDI track, item 5 with -1 and
				// the last flag set.
				this.lambdaReceiver.openLoopBrowser(this.lambdaReceiver.getSelectedMidiTrackIndex(), false, false);
			} else if (menuItem.getItemId() == 5) {
				this.lambdaReceiver.openLoopBrowser(-1, false, true);
			} else {
				// Any other item id, including 3, opens the audio input dialog when a root layout
				// exists.
				ViewGroup rootContainer = this.lambdaReceiver.rootLayout();
				if (rootContainer != null) {
					new AudioInputDialog(rootContainer).updateDialogWidth();
				}
			}
			return true;
		case 1:
			// Item ids are one-based, so item 2 stores mode 1.
			TrackListView.prefs().edit().putInt("audioTracks.takeClickMode", menuItem.getItemId() - 1).
					apply();
			this.lambdaReceiver.updateToggleButtons();
			return true;
		default:
			int value = menuItem.getItemId() - 1;
			AppSettings.setPlaybackCountIn(value);
			this.lambdaReceiver.updateToggleButtons();
			return true;
	}

	}
}
