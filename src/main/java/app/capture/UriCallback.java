/*
 * Passes a result on to a Uri callback. Mode 0 forwards only a non-null Uri and drops null, while
 * any other mode passes the value on even when it is null.
 */
package app.capture;

import android.net.Uri;

/**
 * result must be a Uri or null.
 */
public final class UriCallback implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final kotlin.jvm.functions.Function1 callback;

    public UriCallback(kotlin.jvm.functions.Function1 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object result) {
        switch (mode) {
            case 0:
                {
                    Uri uri = (Uri) result;
                    // For a null result in this mode, the callback is not called at all.
                    if (uri != null) {
                        callback.invoke(uri);
                    }
                    return kotlin.Unit.INSTANCE;
                }
            default:
                {
                    callback.invoke((Uri) result);
                    return kotlin.Unit.INSTANCE;
                }
        }
    }
}
