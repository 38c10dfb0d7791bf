/*
 * Clears the overlay held by OverlayHolder whenever invoked. The stored mode only picks among
 * three identical branches, so every mode behaves the same and returns Unit.
 */
package app.capture;

import app.ui2.OverlayHolder;

public final class NoOpAction implements kotlin.jvm.functions.Function0 {
    public final int mode;

    public NoOpAction(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                OverlayHolder.clearOverlay();
                break;
            case 1:
                OverlayHolder.clearOverlay();
                break;
            default:
                OverlayHolder.clearOverlay();
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
