/*
 * Handles a popup being dismissed by hiding the fragment's dimmed background. In mode 1 the
 * background is hidden only when otherAppsLayout is not visible.
 */
package app.score;

import android.view.View;
import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {

    public final int mode;

    @Override
    public final void onDismiss() {
        switch (mode) {
            case 0:
                owner.alphaBackground.setVisibility(View.GONE);
                break;
            case 1:
                // Leaves the dim in place while the other apps layout is still shown.
                if (owner.otherAppsLayout.getVisibility() != View.VISIBLE) {
                    owner.alphaBackground.setVisibility(View.GONE);
                    break;
                }
                break;
            default:
                owner.alphaBackground.setVisibility(View.GONE);
                break;
        }
    }

    public final SongsFragment owner;

    public PopupDismissListener(SongsFragment songsFragment, int mode) {
        this.mode = mode;
        this.owner = songsFragment;
    }
}
