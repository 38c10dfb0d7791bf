package app.ui4;

import android.view.MotionEvent;
import android.view.View;

import com.sc.scorecreator.SongEditingActivity;

// Keeps the parent from intercepting touches while the view is pressed
public final class ParentTouchInterceptListener implements View.OnTouchListener {
	public ParentTouchInterceptListener() {
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		float[] zoomFactors = SongEditingActivity.zoomFactors;
		int action = event.getActionMasked();
		// 0 is ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL. Cancel also releases the
		// parent, or it would stay blocked after an interrupted gesture.
		if (action == 0) {
			view.getParent().requestDisallowInterceptTouchEvent(true);
		} else if (action == 1) {
			view.getParent().requestDisallowInterceptTouchEvent(false);
		} else if (action == 3) {
			view.getParent().requestDisallowInterceptTouchEvent(false);
		}
		// Returning false lets the view still handle the event itself.
		return false;
	}
}
