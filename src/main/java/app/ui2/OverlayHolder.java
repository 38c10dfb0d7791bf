package app.ui2;

import android.view.ViewGroup;
import android.view.ViewParent;

public abstract class OverlayHolder {

    public static final n0.e1_2 overlayState =
            n0.d_2.I(null, n0.r0_2.f);
    public static y1.e1_2 overlayView;

    public static final void clearOverlay() {
        overlayState.setValue(null);
        // The field is cleared before detaching, so a second call finds null and only resets
        // overlayState.
        y1.e1_2 view = overlayView;
        overlayView = null;
        ViewParent parent = view != null ? view.getParent() : null;
        // A view with no parent, or with a parent that is not a ViewGroup, is dropped without
        // being removed.
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup != null) {
            viewGroup.removeView(view);
        }
    }
}
