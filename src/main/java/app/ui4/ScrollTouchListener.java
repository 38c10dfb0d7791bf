package app.ui4;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public final class ScrollTouchListener implements View.OnTouchListener {
    public ScrollTouchListener() {}

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        // DOWN stops the parent from intercepting the gesture; UP or CANCEL allows it
        // again. Returning false leaves normal handling to the view.
        if (action == MotionEvent.ACTION_DOWN) {
            ViewParent parent = view.getParent();
            boolean flag = true;
            parent.requestDisallowInterceptTouchEvent(flag);
            return false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ViewParent parent = view.getParent();
            boolean flag = false;
            parent.requestDisallowInterceptTouchEvent(flag);
        }
        return false;
    }
}
