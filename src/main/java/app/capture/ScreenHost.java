package app.capture;

import android.app.Activity;

/** The recognizer screen a scan page belongs to, so the page can close it. */
public final class ScreenHost {
    public final Activity activity;
    public final int kind;

    public ScreenHost(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }
}
