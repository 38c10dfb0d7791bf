package app.task;

import app.score.PurchaseStateRunnable;
import app.ui3.AdSignalUtils;

/**
 * Work posted back to the main thread after a background step failed; mode 4 tells the user that
 * the purchase state of the info page could not be read.
 */
public final class DeferredAction implements Runnable {
    public final Object source;
    public final Exception exception;
    public final boolean retry;
    public final int mode;

    public DeferredAction(Object source, Exception exception, boolean retry, int mode) {
        this.source = source;
        this.exception = exception;
        this.retry = retry;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
        case 4:
            PurchaseStateRunnable runnable = (PurchaseStateRunnable) source;
            AdSignalUtils.showAlertDialog(runnable.activity.getActivity(), "Error: " + exception.getLocalizedMessage(), null);
            break;
        }
    }
}
