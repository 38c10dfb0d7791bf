package app.ui4;

import androidx.activity.OnBackPressedCallback;

/**
 * Back-press callback registered by LocalizedBaseActivity; mode 2 hands the back press to the
 * screen's onLayoutReady hook.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public final int mode;
    public final LocalizedBaseActivity activity;

    public BackPressCallback(LocalizedBaseActivity activity, int mode) {
        super(true);
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void handleOnBackPressed() {
        switch (mode) {
        case 2:
            activity.onLayoutReady();
            break;
        }
    }
}
