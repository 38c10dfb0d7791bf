package app.ui3;

import android.view.View;

import app.view.DelayedViewAction;

/**
 * Listener that centers content inside a view by adjusting its left padding
 * whenever the view's layout bounds change. The configured width (in dp,
 * converted to pixels using the display density) is subtracted from the view's
 * width and half of the rest becomes the left padding, with a minimum of 16 dp.
 */
public final class CenterPaddingListener implements View.OnLayoutChangeListener {

    /** Width (in dp) kept for the centered content. */
    public final int paddingDp;

    public CenterPaddingListener(int paddingDp) {
        this.paddingDp = paddingDp;
    }

    /**
     * Invoked whenever the view's bounds change. Recomputes the desired left padding
     * from the view's current width and the configured width, and posts the update
     * only if it differs from the current left padding.
     */
    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        float density = v.getResources().getDisplayMetrics().density;
        int minPaddingDp = 16; // minimum left padding in dp
        int inset = Math.round(paddingDp * density);
        // Example: at density 2 with paddingDp 300, inset is 600. A 1000 px wide view gives (1000
        // - 600) / 2 = 200. That beats the 32 px minimum, so the padding is 200.
        int centeredPadding = (v.getWidth() - inset) / 2;
        // If the view is narrower than inset, centeredPadding is negative and the 16 dp minimum
        // applies.
        int newPadding = Math.max(Math.round(minPaddingDp * density), centeredPadding);
        // An equal value posts nothing, so repeated layout passes do not queue redundant updates.
        // The change is posted instead of being applied inside the layout callback.
        if (newPadding != v.getPaddingLeft()) {
            v.post(new DelayedViewAction(newPadding, 2, v));
        }
    }
}
