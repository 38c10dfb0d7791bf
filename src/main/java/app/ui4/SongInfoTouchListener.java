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
     * numeric fields show only for otherTimeSigLabel. Returning false leaves the touch unconsumed,
     * so normal handling still runs.
     */
    @Override public final boolean onTouch(View view, MotionEvent motionEvent) { final SongInfoEditingActivity songInfoEditingActivity = activity; switch (kind) {
		case 0:
		TextView textView = songInfoEditingActivity.commonTimeLabel;
			if (view == textView) { songInfoEditingActivity.currentTimeSigLabel = textView;
				songInfoEditingActivity.numericTimeSignatureLayout.setVisibility(View.INVISIBLE);
		}

		TextView commonTimeLabel = songInfoEditingActivity.cutTimeLabel;
		if (view == commonTimeLabel) { songInfoEditingActivity.currentTimeSigLabel = commonTimeLabel;
			songInfoEditingActivity.numericTimeSignatureLayout.setVisibility(View.INVISIBLE);
		}

		// The local cutTimeLabel holds otherTimeSigLabel, and the third background check below
		// relies on that.
		TextView cutTimeLabel = songInfoEditingActivity.otherTimeSigLabel;
		if (view == cutTimeLabel) { songInfoEditingActivity.currentTimeSigLabel = cutTimeLabel;
			songInfoEditingActivity.numericTimeSignatureLayout.setVisibility(View.VISIBLE);
		}

		TextView textView2 = songInfoEditingActivity.commonTimeLabel;
		int i = songInfoEditingActivity.activeButtonBackground;
		int i2 = songInfoEditingActivity.buttonBackground;
		// Exactly the current label gets the active background. The other two get the normal one.
		textView2.setBackgroundResource(songInfoEditingActivity.currentTimeSigLabel == textView2 ? i : i2); songInfoEditingActivity.cutTimeLabel.setBackgroundResource(songInfoEditingActivity.currentTimeSigLabel == songInfoEditingActivity.cutTimeLabel ? i : i2); songInfoEditingActivity.otherTimeSigLabel.setBackgroundResource(songInfoEditingActivity.currentTimeSigLabel == cutTimeLabel ? i : i2);break;
		default:
		// The touched view is stored as spareLabel. Every instrument group is collapsed before the
		// chooser is shown.
		songInfoEditingActivity.spareLabel = (TextView) view;
		int count = songInfoEditingActivity.instrumentChooserAdapter.groups.size();
		for (int i4 = 0; i4 < count; ++i4) { songInfoEditingActivity.instrumentChooserList.collapseGroup(i4); }
		songInfoEditingActivity.instrumentChooserLayout.setVisibility(View.VISIBLE);break;
		}
		return false; }

}
