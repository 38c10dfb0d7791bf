/*
 * Handles the MIDI track dialog's buttons, acting on the track at the activity's mutedTrack index.
 * Kind 0 opens the track options. Kinds 1 to 3 revert the dialog's changes and hide the activity's
 * dialog, then convert the track's clip to a staff, submit a remove action, or stop there. Any
 * other kind reads every control, hides the dialog and submits one SongSectionUpdater, and only
 * when some value differs from the track. Every branch first hides this panel's keyboard.
 */
package app.score;

import android.view.View;

import com.sc.scorecreator.SongEditingActivity;

import java.util.Objects;

import app.model.Instrument;
import app.model.Track;
import app.ui4.CursorNotePlayer;
import app.ui4.ListItemRemover;
import app.ui4.SongSectionUpdater;

public final class EditorButtonListener implements View.OnClickListener {

	public final MidiTrackDialog panel;
	public final CursorNotePlayer activityHolder;
	/**
	 * 0 opens options, 1 converts, 2 removes, 3 only closes, and anything else saves the edits.
	 */
	public final int kind;

	public EditorButtonListener(MidiTrackDialog panel, CursorNotePlayer activityHolder, int kind) {
		this.kind = kind;
		this.panel = panel;
		this.activityHolder = activityHolder;
	}

	@Override
	public final void onClick(View view) {
		switch (kind) {
		case 0:
			MidiTrackDialog panel = this.panel;
			panel.hideKeyboard();
			CursorNotePlayer holder = activityHolder;
			SongEditingActivity activity = holder.activity;
			// Kind 0 leaves the dialog open and does not revert its changes.
			activity.openTrackOptions(activity.mutedTrack, null);
			break;
		case 1:
			MidiTrackDialog panel2 = this.panel;
			panel2.hideKeyboard();
			panel2.revertChanges();
			CursorNotePlayer holder2 = activityHolder;
			SongEditingActivity activity2 = holder2.activity;
			int trackIdx = activity2.mutedTrack;
			MidiTrackDialog scoreModel2 = activity2.scoreModel;
			scoreModel2.hideKeyboard();
			scoreModel2.dialogView.setVisibility(View.GONE);
			SongEditingActivity.convertClipToStaff(activity2, trackIdx, -1);
			break;
		case 2:
			MidiTrackDialog panel3 = this.panel;
			panel3.hideKeyboard();
			panel3.revertChanges();
			CursorNotePlayer holder3 = activityHolder;
			SongEditingActivity activity3 = holder3.activity;
			MidiTrackDialog scoreModel3 = activity3.scoreModel;
			scoreModel3.hideKeyboard();
			scoreModel3.dialogView.setVisibility(View.GONE);
			int trackIdx2 = activity3.mutedTrack;
			ListItemRemover removeAction = new ListItemRemover(trackIdx2, 0);
			activity3.submitTouchAction(removeAction);
			break;
		case 3:
			MidiTrackDialog panel4 = this.panel;
			panel4.hideKeyboard();
			panel4.revertChanges();
			CursorNotePlayer holder4 = activityHolder;
			MidiTrackDialog panel5 = holder4.activity.scoreModel;
			panel5.hideKeyboard();
			panel5.dialogView.setVisibility(View.GONE);
			break;
		default:
			MidiTrackDialog panel6 = this.panel;
			panel6.hideKeyboard();
			panel6.revertChanges();
			String name = panel6.nameInput.getText().toString().trim();
			Instrument instrument = panel6.trackType;
			int program = panel6.instrumentIndex;
			String bank = panel6.soundName;
			int bankProgram = panel6.soundIndex;
			int toms = panel6.tomCount;
			int volume = panel6.volumeBar.getProgress();
			// Pan is stored as progress minus 100, so progress 100 is centre and 150 is +50.
			// Transpose is progress minus 24, so 24 means none and 36 means +12.
			int pan = panel6.panBar.getProgress() - 100;
			int transpose = panel6.transposeBar.getProgress() - 24;
			// Velocity and length are stored with 10 added, so progress 0 is saved as 10 and
			// progress 90 as 100.
			int noteSlider = panel6.velocityBar.getProgress();
			int lengthSlider = panel6.lengthBar.getProgress();
			boolean swing = panel6.swingSwitch.isChecked();
			CursorNotePlayer holder5 = activityHolder;
			SongEditingActivity activity4 = holder5.activity;
			MidiTrackDialog scoreModel4 = activity4.scoreModel;
			scoreModel4.hideKeyboard();
			scoreModel4.dialogView.setVisibility(View.GONE);
			int trackIdx3 = activity4.mutedTrack;
			// An index outside midiTracks, such as -1, skips the edit, but the dialog has already
			// been closed.
			if (trackIdx3 >= 0 && trackIdx3 < activity4.currentSong.midiTracks.size()) {
				Track track = (Track) activity4.currentSong.midiTracks.get(trackIdx3);
				// A name that is blank after trimming keeps the track's current name.
				String newName = name.length() > 0 ? name : track.name;
				// only submit an edit when something changed
				if (newName.equals(track.name) && instrument == track.instrument && program == track.sound && Objects.equals(bank, track.soundBank) && bankProgram == track.bankSound && toms == track.drumToms && volume == track.volume && pan == track.pan && transpose == track.transpose && noteSlider + 10 == track.velocityScale && lengthSlider + 10 == track.length && swing == track.swing) {
					// Because the comparison uses the same +10 offsets as the stored values, an
					// unchanged dialog submits no action.
					break;
				}
				SongSectionUpdater action = new SongSectionUpdater(trackIdx3, newName, instrument, program, bank, bankProgram, toms, volume, pan, transpose, noteSlider + 10, lengthSlider + 10, swing);
				activity4.submitTouchAction(action);
			}
			break;
		}
	}
}
