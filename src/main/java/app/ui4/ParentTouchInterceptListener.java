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
		// Cancel also releases the parent, or it would stay blocked after an interrupted gesture.
		if (action == MotionEvent.ACTION_DOWN) {
			view.getParent().requestDisallowInterceptTouchEvent(true);
		} else if (action == MotionEvent.ACTION_UP) {
			view.getParent().requestDisallowInterceptTouchEvent(false);
		} else if (action == MotionEvent.ACTION_CANCEL) {
			view.getParent().requestDisallowInterceptTouchEvent(false);
		}
		// Returning false lets the view still handle the event itself.
		return false;
	}
}
