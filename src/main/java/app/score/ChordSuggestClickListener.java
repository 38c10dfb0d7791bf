/*
 * Handles the two kinds of button in the chord suggestion dialog, chosen by the id given at
 * construction. Id 0 sets the dialog's level and lets only premium users reach level 1. Any other
 * id reads the level and the overwrite choice, hides the dialog and builds suggested chords for
 * the current song. A non-empty result is applied through a PatternTask that is also recorded in
 * the editor's edit state.
 */
package app.score;

import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;

import app.dialog.EditorCallbacks;
import music.Localization;
import app.tasks.PatternTask;
import app.ui3.AdSignalUtils;

public final class ChordSuggestClickListener implements View.OnClickListener {
	public final SuggestChordsDialog owner;
	public final EditorCallbacks host;
	public final int id;

	public ChordSuggestClickListener(SuggestChordsDialog suggestChordsDialog, EditorCallbacks editorCallbacks, int id) {
		this.id = id;
		this.owner = suggestChordsDialog;
		this.host = editorCallbacks;
	}

	@Override
	public final void onClick(View source) {switch (id) {
		// Non-premium users are held at level 0 and shown an alert instead.
		case 0:
			if (!owner.premium) {
				owner.setLevel(0);
				SongEditingActivity activity = host.activity;
				AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.feature_only_available_for_advanced_user), null);
			} else {
				owner.setLevel(1);
			}

			return;
		default:
			// The level chosen earlier through id 0 becomes the range passed to the chord builder.
			int range = owner.level;
			boolean overwrite;
			// The checkbox counts only while its row is shown.
			if (owner.replaceRow.getVisibility() == View.VISIBLE && owner.replaceSwitch.isChecked()) {
				overwrite = true;
			} else {
				overwrite = false;
			}
			SongEditingActivity editor = host.activity;
			// The dialog is hidden before the build, so it is already closed when either alert or
			// result appears.
			editor.suggestChordsDialog.root.setVisibility(View.GONE);
			ArrayList suggestions = Localization.buildAccompanimentTrack(editor.currentSong, range, overwrite);
			if (suggestions.isEmpty()) {
				AdSignalUtils.showAlertDialog(editor, editor.getString(R.string.suggest_chords_none), null);
			} else {
				// An empty result creates no task and adds nothing to the undo history. Otherwise
				// the task runs before it is recorded.
				PatternTask task = new PatternTask(editor.editState, editor.currentSong, suggestions, overwrite);
				task.play();
				editor.editState.executeCommand(task);
				// Runs only after the song has been changed by the task.
				editor.updateAddMeasureButton();
			}
			return;
		}


	}
}
