/*
 * Keeps process-wide static state for one overlay: a Compose state holding the overlay content and
 * the ComposeView that shows it. clearOverlay resets both and detaches the view from its parent.
 */
package app.ui2;

import android.view.ViewGroup;
import android.view.ViewParent;

public abstract class OverlayHolder {

    public static final androidx.compose.runtime.MutableState<Object> overlayState =
            androidx.compose.runtime.SnapshotStateKt.mutableStateOf(null, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
    public static androidx.compose.ui.platform.ComposeView overlayView;

    public static final void clearOverlay() {
        // The state is cleared and the field nulled before detaching, so a repeated call finds no
        // view and removes nothing.
        overlayState.setValue(null);
        androidx.compose.ui.platform.ComposeView view = overlayView;
        overlayView = null;
        ViewParent parent = view != null ? view.getParent() : null;
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup != null) {
            viewGroup.removeView(view);
        }
    }
}
