/*
 * Applies an edit-sections change to the song editor once regeneration is confirmed. It commits
 * the before and after lists and stops if the commit fails. Otherwise it plays and records a
 * column range action for the stored start and end, then refreshes the add-measure button and the
 * note count.
 */
package app.ui4;

import com.sc.scorecreator.SongEditingActivity;

import app.edit.undo.ColumnRangeAction;
import app.edit.undo.ShiftUndo;

import java.util.ArrayList;

public final class SaveAndRefreshRunnable implements Runnable {
	public final SongEditingActivity activity;
	public final ArrayList groupsBefore;
	public final ArrayList groupsAfter;
	public final int startIndex;
	public final int endIndex;

	public SaveAndRefreshRunnable(SongEditingActivity activity, ArrayList groupsBefore, ArrayList groupsAfter, int startIndex, int endIndex) {
		this.activity = activity;
		this.groupsBefore = groupsBefore;
		this.groupsAfter = groupsAfter;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	@Override
	public final void run() {
		float[] zoomFactors = SongEditingActivity.zoomFactors;
		SongEditingActivity activity = this.activity;
		ArrayList groupsBefore = this.groupsBefore;
		ArrayList groupsAfter = this.groupsAfter;
		// A false result ends the run before any panel is hidden or any undo entry is made.
		if (!activity.commitTrackChanges(groupsBefore, groupsAfter)) {
			return;
		}
		activity.hideEditPanels();
		// An active measure range is cleared and recorded as its own undo entry before the column
		// range action, so the history can gain two entries.
		if (activity.currentSong.savedLeft != null) {
			activity.hideEditPanels();
			ShiftUndo action = new ShiftUndo(activity.editState, activity.currentSong);
			action.count = 0;
			action.position = 0;
			action.play();
			activity.editState.executeCommand(action);
			activity.updateAddMeasureButton();
		}
		// Unlike the kind 0 path of ConfirmActionDialogListener, the end index is passed here
		// unchanged.
		ColumnRangeAction action2 = new ColumnRangeAction(activity.editState, activity.currentSong, this.startIndex, this.endIndex);
		action2.play();
		activity.editState.executeCommand(action2);
		activity.updateAddMeasureButton();
		// The note count display is refreshed last, after both possible undo entries.
		activity.noteCountRef.show2(activity.currentSong);
	}
}
