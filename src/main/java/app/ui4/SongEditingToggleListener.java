/*
 * Copies a switch's checked state into the song editor. Kind 0 sets isDraggingNote and then
 * refreshes the loop button, while other kinds only set externalPianoEnabled.
 */
package app.ui4;

import android.widget.CompoundButton;

import com.sc.scorecreator.SongEditingActivity;

public final class SongEditingToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final int kind;
	public final SongEditingActivity activity;

	public SongEditingToggleListener(SongEditingActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch (kind) {
			case 0:
				{
					SongEditingActivity activity = this.activity;
					activity.isDraggingNote = isChecked;
					activity.updateLoopButton();
				}
				break;
			default:
				{
					activity.externalPianoEnabled = isChecked;
				}
				break;
		}
	}
}
