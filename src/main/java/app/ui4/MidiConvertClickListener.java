/*
 * Handles three click actions on the song editor. Kind 0 selects a Track, and kind 1 opens the
 * effects panel for a Track2. Other kinds run the MIDI-to-staff conversion from a
 * ConvertToStaffDialog: they save its choices to preferences, close the selection overlay and
 * build a staff edit command for the chosen range. They then either report that no notes were
 * found, or apply the command and report any skipped notes.
 */
package app.ui4;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.edit.undo.StaffEditCommand;
import app.model.Track;
import app.model.Track2;
import app.range.NoteRange;
import app.score.ConvertToStaffDialog;
import app.ui3.AdSignalUtils;

public final class MidiConvertClickListener implements View.OnClickListener {
	public final int kind;
	public final Object target;
	public final Object payload;
	public final Object holder;

	public MidiConvertClickListener(Object target, Object payload, Object holder, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
		this.holder = holder;
	}

	@Override
	public final void onClick(View view) {
		switch (kind) {
			case 0:
				{
					SongEditingActivity activity = (SongEditingActivity) target;
					Track track = (Track) payload;
					TextView titleView = (TextView) holder;
					// indexOf gives -1 for a track that isn't in the song's list, and that -1 is
					// passed on unchanged.
					activity.selectItem(activity.currentSong.tracks.indexOf(track), titleView);
				}
				break;
			case 1:
				{
					SongEditingActivity activity = (SongEditingActivity) target;
					Track2 track = (Track2) payload;
					TextView textView = (TextView) holder;
					activity.currentItem = track;
					activity.pendingTitle = textView;
					// This is 100 plus the track's index in audioTracks. For example, index 2 gives
					// 102, and a track not in the list gives 99.
					activity.requestCode = 100 + activity.currentSong.audioTracks.indexOf(track);
					activity.getEffectsPanel().showReverbSource(track, null, track.name, true);
					activity.lastPosition = -1L;
					activity.effectsPanel.callback.setPlaying(activity.isPlaying);
				}
				break;
			default:
				{
					ConvertToStaffDialog dialog = (ConvertToStaffDialog) target;
					SharedPreferences prefs = (SharedPreferences) payload;
					NoteRange r = (NoteRange) holder;
					int splitIdx = dialog.splitIndex;
					// -1 when no valid split point is selected
					int trackIdx = (splitIdx < 0 || splitIdx >= dialog.midiPitches.length)
							? -1 : dialog.midiPitches[splitIdx];
					// Preferences are written before the conversion, so they are kept even when it
					// finds no notes. Without a valid split point, the split index saved earlier
					// stays as it was.
					SharedPreferences.Editor editor = prefs.edit()
							.putInt("midiConvert.smallestIndex", dialog.smallestIndex);
					if (trackIdx >= 0) {
						editor.putInt("midiConvert.splitMidiIndex", trackIdx);
					}
					editor.apply();
					// smallestIndex picks the note value out of NOTE_VALUES, so it must be a valid
					// index into that array.
					float noteVal = ConvertToStaffDialog.NOTE_VALUES[dialog.smallestIndex];
					boolean stdPedal = dialog.keepSwitch.isChecked();
					SongEditingActivity act = (SongEditingActivity) r.host;
					// The overlay's view is detached from its parent and the reference is cleared
					// before the command is built.
					if (act.selectionOverlay != null) {
						act.selectionOverlay.parent.removeView(act.selectionOverlay.dialogView);
						act.selectionOverlay = null;
					}
					int s = r.start;
					int en = r.end;
					if (act.isPlaying) {
						act.stopRecording();
					}
					StaffEditCommand action = new StaffEditCommand(
							act.editState, act.currentSong, s, en, noteVal, trackIdx, stdPedal);
					// With no new staves, nothing is played or added to the undo history, and only
					// the alert is shown.
					if (action.newStaves.isEmpty()) {
						AdSignalUtils.showAlertDialog(act,
								act.getString(R.string.midi_convert_no_notes), null);
					} else {
						// The track and clip selection are cleared and redrawn, but only when that
						// view exists.
						if (act.keyboardView2 != null) {
							act.keyboardView2.selectedTrack = -1;
							act.keyboardView2.selectedClip = -1;
							act.keyboardView2.relayout();
							act.keyboardView2.timelineView.invalidate();
						}
						// The callback is attached before play and executeCommand.
						action.callback2 = new EditorActionRunnable(act, 16);
						action.play();
						act.editState.executeCommand(action);
						int unplaced = action.skippedNotes;
						if (unplaced > 0) {
							AdSignalUtils.showAlertDialog(act,
									act.getString(R.string.midi_convert_skipped, unplaced), null);
						}
					}
				}
				break;
		}
	}
}
