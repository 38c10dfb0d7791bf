package app.ui4;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public final class ScrollTouchListener implements View.OnTouchListener {
    public ScrollTouchListener() {}

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        // DOWN (0) stops the parent from intercepting the gesture; UP (1) or CANCEL (3) allows it
        // again. Returning false leaves normal handling to the view.
        if (action == 0) {
            ViewParent parent = view.getParent();
            boolean flag = true;
            parent.requestDisallowInterceptTouchEvent(flag);
            return false;
        }
        if (action == 1 || action == 3) {
            ViewParent parent = view.getParent();
            boolean flag = false;
            parent.requestDisallowInterceptTouchEvent(flag);
        }
        return false;
    }
}
