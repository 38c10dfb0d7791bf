/*
 * Runs the confirmed action of a dialog for one of two hosts. Kind 0 applies a column range edit
 * to the song editor at once. Other kinds copy an EditSectionsDialog's lists and pass them, with
 * the index range, to the editor's regenerate confirmation as a SaveAndRefreshRunnable.
 */
package app.ui4;

import android.content.DialogInterface;

import com.sc.scorecreator.SongEditingActivity;

import app.edit.undo.ColumnRangeAction;
import app.score.EditSectionsDialog;

import java.util.ArrayList;

public final class ConfirmActionDialogListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final Object host;
	public final int startIndex;
	public final int endIndex;

	/**
	 * The arguments come in a different order than the fields: host, start, end, then kind.
	 */
	public ConfirmActionDialogListener(Object host, int startIndex, int endIndex, int kind) {
		this.kind = kind;
		this.host = host;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		int kind = this.kind;
		Object host = this.host;
		switch (kind) {
			case 0: {
				SongEditingActivity activity = (SongEditingActivity) host;
				float[] zoomFactors = SongEditingActivity.zoomFactors;
				int pos = this.endIndex;
				activity.btnCancelToolPressed(null);
				activity.hideEditPanels();
				// The end is passed as endIndex + 1, so start 2 and end 5 become 2 and 6.
				ColumnRangeAction action = new ColumnRangeAction(activity.editState, activity.currentSong, this.startIndex, pos + 1);
				// The action is played before it is recorded with executeCommand.
				action.play();
				activity.editState.executeCommand(action);
				activity.updateAddMeasureButton();
				return;
			}
			default: {
				EditSectionsDialog listener = (EditSectionsDialog) host;
				ActivityFinishCallback editor = listener.host;
				// These are copies, so later changes to the dialog's lists don't reach the
				// runnable that is handed on.
				ArrayList beforeGroups = new ArrayList<>(listener.sectionStarts);
				ArrayList afterGroups = new ArrayList<>(listener.sectionLabels);
				SongEditingActivity activity = editor.activity;
				float[] zoomFactors2 = SongEditingActivity.zoomFactors;
				activity.confirmRegenerate(true, false, new SaveAndRefreshRunnable(activity, beforeGroups, afterGroups, this.startIndex, this.endIndex), null);
				return;
			}
		}
	}
}
