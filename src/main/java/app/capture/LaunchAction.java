/*
 * Acts on the stored target according to mode. Mode 0 launches an ActivityResultLauncher with a
 * single MIME type, application/pdf, and mode 1 runs a UiRunnable. Any other mode returns the
 * target itself instead of Unit.
 */
package app.capture;

import app.ui4.UiRunnable;

public final class LaunchAction implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final Object target;

    public LaunchAction(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                ((androidx.activity.result.ActivityResultLauncher) target).launch(new String[]{"application/pdf"}, null);
                break;
            case 1:
                ((UiRunnable) target).run();
                break;
            default:
                return target;
        }
        return kotlin.Unit.INSTANCE;
    }
}
