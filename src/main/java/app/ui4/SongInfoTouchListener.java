/*
 * Handles touches on the song-info screen. Kind 0 selects a time-signature label, and any other
 * kind opens the instrument chooser for the touched label. Both branches only update the
 * activity's fields and views.
 */
package app.ui4;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sc.scorecreator.SongInfoEditingActivity;

public final class SongInfoTouchListener implements View.OnTouchListener {
    public final SongInfoEditingActivity activity;
    public final int kind;
	public SongInfoTouchListener(SongInfoEditingActivity songInfoEditingActivity, int kind_) { kind = kind_; activity = songInfoEditingActivity;
	}
    /**
     * kind 0 serves the three time-signature labels. The touched label becomes current, and the
     * numeric fields show only for lblOtherTimeSig. Returning false leaves the touch unconsumed,
     * so normal handling still runs.
     */
    @Override public final boolean onTouch(View view, MotionEvent motionEvent) { final SongInfoEditingActivity songInfoEditingActivity = activity; switch (kind) {
		case 0:
		TextView commonTimeLabel = songInfoEditingActivity.lblCommonTime;
			if (view == commonTimeLabel) { songInfoEditingActivity.currentTimeSigLabel = commonTimeLabel;
				songInfoEditingActivity.loNumericTimeSignature.setVisibility(View.INVISIBLE);
		}

		TextView cutTimeLabel = songInfoEditingActivity.lblCutTime;
		if (view == cutTimeLabel) { songInfoEditingActivity.currentTimeSigLabel = cutTimeLabel;
			songInfoEditingActivity.loNumericTimeSignature.setVisibility(View.INVISIBLE);
		}

		TextView otherTimeSigLabel = songInfoEditingActivity.lblOtherTimeSig;
		if (view == otherTimeSigLabel) { songInfoEditingActivity.currentTimeSigLabel = otherTimeSigLabel;
			songInfoEditingActivity.loNumericTimeSignature.setVisibility(View.VISIBLE);
		}

		// All three backgrounds are reset on every kind-0 touch, so only the current label shows
		// the selected resource. A touch on a view that matches none of the labels changes nothing
		// but still repaints.
		int selectedRes = songInfoEditingActivity.selectedBackgroundRes;
		int normalRes = songInfoEditingActivity.normalBackgroundRes;
		commonTimeLabel.setBackgroundResource(songInfoEditingActivity.currentTimeSigLabel == commonTimeLabel ? selectedRes : normalRes); songInfoEditingActivity.lblCutTime.setBackgroundResource(songInfoEditingActivity.currentTimeSigLabel == songInfoEditingActivity.lblCutTime ? selectedRes : normalRes); songInfoEditingActivity.lblOtherTimeSig.setBackgroundResource(songInfoEditingActivity.currentTimeSigLabel == otherTimeSigLabel ? selectedRes : normalRes);break;
		default:
		// The touched view is stored as selectedInstrumentLabel. Every instrument group is collapsed before the
		// chooser is shown.
		songInfoEditingActivity.selectedInstrumentLabel = (TextView) view;
		int count = songInfoEditingActivity.instrumentChooserAdapter.groups.size();
		// The group count comes from the adapter, and each group is collapsed by index.
		for (int group = 0; group < count; ++group) { songInfoEditingActivity.lvInstrumentChooser.collapseGroup(group); }
		songInfoEditingActivity.loInstrumentChooser.setVisibility(View.VISIBLE);break;
		}
		return false; }

}
