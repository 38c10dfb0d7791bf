package app.ui4;

import android.view.View;
import android.widget.PopupWindow;

import com.sc.scorecreator.SongEditingActivity;

public final class SongEditingDismissListener implements PopupWindow.OnDismissListener {
	public final int kind;
	public final SongEditingActivity activity;

	public SongEditingDismissListener(SongEditingActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onDismiss() {
		switch (kind) {
			case 0:
				{
					// Kind 0 hides the overlay only while the chord bar isn't visible, and other kinds always hide it.
					if (activity.chordBar.getVisibility() != View.VISIBLE) {
						activity.overlayPanel.setVisibility(View.GONE);
					}
				}
				break;
			default:
				{
					activity.overlayPanel.setVisibility(View.GONE);
				}
				break;
		}
	}
}
