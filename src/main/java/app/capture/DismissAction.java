/*
 * Takes an Offset and clears focus through the stored FocusManager. mode picks one of two branches
 * that do the same thing.
 */
package app.capture;

public final class DismissAction implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final androidx.compose.ui.focus.FocusManager focusManager;

    public DismissAction(androidx.compose.ui.focus.FocusManager focusManager, int mode) {
        this.mode = mode;
        this.focusManager = focusManager;
    }

    /**
     * The argument is never used, and both modes call clearFocus(false) on the focus manager.
     */
    @Override
    public final Object invoke(Object position) {
        // The cast needs an Offset or null. Any other argument type throws ClassCastException
        // before focus is cleared.
        androidx.compose.ui.geometry.Offset it = (androidx.compose.ui.geometry.Offset) position;
        switch (mode) {
            case 0:
                focusManager.clearFocus(false);
                break;
            default:
                focusManager.clearFocus(false);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
