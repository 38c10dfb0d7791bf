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
		TextView textView = songInfoEditingActivity.lblCommonTime;
			if (view == textView) { songInfoEditingActivity.currentTimeSigLabel = textView;
				songInfoEditingActivity.loNumericTimeSignature.setVisibility(View.INVISIBLE);
		}

		TextView commonTimeLabel = songInfoEditingActivity.lblCutTime;
		if (view == commonTimeLabel) { songInfoEditingActivity.currentTimeSigLabel = commonTimeLabel;
			songInfoEditingActivity.loNumericTimeSignature.setVisibility(View.INVISIBLE);
		}

		// The local cutTimeLabel holds lblOtherTimeSig, and the third background check below
		// relies on that.
		TextView cutTimeLabel = songInfoEditingActivity.lblOtherTimeSig;
		if (view == cutTimeLabel) { songInfoEditingActivity.currentTimeSigLabel = cutTimeLabel;
			songInfoEditingActivity.loNumericTimeSignature.setVisibility(View.VISIBLE);
		}

		TextView textView2 = songInfoEditingActivity.lblCommonTime;
		int i = songInfoEditingActivity.selectedBackgroundRes;
		int i2 = songInfoEditingActivity.normalBackgroundRes;
		// Exactly the current label gets the active background. The other two get the normal one.
		textView2.setBackgroundResource(songInfoEditingActivity.currentTimeSigLabel == textView2 ? i : i2); songInfoEditingActivity.lblCutTime.setBackgroundResource(songInfoEditingActivity.currentTimeSigLabel == songInfoEditingActivity.lblCutTime ? i : i2); songInfoEditingActivity.lblOtherTimeSig.setBackgroundResource(songInfoEditingActivity.currentTimeSigLabel == cutTimeLabel ? i : i2);break;
		default:
		// The touched view is stored as selectedInstrumentLabel. Every instrument group is collapsed before the
		// chooser is shown.
		songInfoEditingActivity.selectedInstrumentLabel = (TextView) view;
		int count = songInfoEditingActivity.instrumentChooserAdapter.groups.size();
		for (int i4 = 0; i4 < count; ++i4) { songInfoEditingActivity.lvInstrumentChooser.collapseGroup(i4); }
		songInfoEditingActivity.loInstrumentChooser.setVisibility(View.VISIBLE);break;
		}
		return false; }

}
