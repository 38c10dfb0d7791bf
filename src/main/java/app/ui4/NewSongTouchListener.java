/*
 * Reacts to touches on the new-song screen without consuming them. Kind 0 makes the touched
 * time-signature label the selected one and shows the numeric fields only for otherTimeSigLabel.
 * Other kinds remember the touched label as hintLabel and open the instrument chooser with all
 * groups collapsed.
 */
package app.ui4;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sc.scorecreator.NewSongActivity;

import app.view.FormViewUtils;

public final class NewSongTouchListener implements View.OnTouchListener {
	public final int kind;
	public final NewSongActivity activity;

	public NewSongTouchListener(NewSongActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		int kind = this.kind;
		NewSongActivity activity = this.activity;
		switch (kind) {
			case 0:
				// A view that matches none of the three labels leaves the selection as it was, but
				// the segment highlight is still applied again.
				TextView commonTimeLabel = activity.commonTimeLabel;
				if (view == commonTimeLabel) {
					activity.selectedTimeSigLabel = commonTimeLabel;
					activity.numericTimeSigLayout.setVisibility(View.GONE);
				}
				TextView cutTimeLabel = activity.cutTimeLabel;
				if (view == cutTimeLabel) {
					activity.selectedTimeSigLabel = cutTimeLabel;
					activity.numericTimeSigLayout.setVisibility(View.GONE);
				}
				TextView otherTimeSigLabel = activity.otherTimeSigLabel;
				if (view == otherTimeSigLabel) {
					activity.selectedTimeSigLabel = otherTimeSigLabel;
					activity.numericTimeSigLayout.setVisibility(View.VISIBLE);
				}
				FormViewUtils.setSegmentSelected(activity.selectedTimeSigLabel, activity.commonTimeLabel, activity.cutTimeLabel, activity.otherTimeSigLabel);
				// Returning false leaves the event to the view's own handling.
				return false;
			default:
				String[] itemNames = NewSongActivity.INVALID_NAME_CHARS;
				// The touched view must be a TextView, or the cast throws.
				activity.hintLabel = (TextView) view;
				int n = activity.instrumentChooserAdapter.groups.size();
				for (int i = 0; i < n; i++) {
					activity.instrumentChooserList.collapseGroup(i);
				}
				activity.instrumentChooserLayout.setVisibility(View.VISIBLE);
				return false;
		}
	}
}
