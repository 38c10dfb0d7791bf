/*
 * Renames a Track2 from a dialog's text field by submitting an ItemSpec that carries the track's
 * index and the new name.
 */
package app.ui4;

import android.content.DialogInterface;
import android.widget.EditText;

import com.sc.scorecreator.SongEditingActivity;

import app.model.ItemSpec;
import app.model.Track2;

public final class SongTitleRenameListener implements DialogInterface.OnClickListener {
	public final SongEditingActivity activity;
	public final EditText input;
	public final Track2 track;
	public final int trackIndex;

	public SongTitleRenameListener(SongEditingActivity activity, EditText input, Track2 track, int trackIndex) {
		this.activity = activity;
		this.input = input;
		this.track = track;
		this.trackIndex = trackIndex;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		float[] zoomFactors = SongEditingActivity.zoomFactors;
		// Whitespace is trimmed, so "  Lead " becomes "Lead". A blank entry, or one equal to the
		// current name, submits nothing.
		String name = input.getText().toString().trim();
		if (name.length() != 0 && !name.equals(track.name)) {
			ItemSpec spec = new ItemSpec(trackIndex, name, 3);
			activity.submitNoteAction(spec);
		}
	}
}
