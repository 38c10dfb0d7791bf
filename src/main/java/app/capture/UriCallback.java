package app.capture;

import android.net.Uri;

/**
 * obj must be a Uri or null.
 */
public final class UriCallback implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final kotlin.jvm.functions.Function1 callback;

    public UriCallback(kotlin.jvm.functions.Function1 function1, int i) {
        this.mode = i;
        this.callback = function1;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (mode) {
            case 0:
                {
                    Uri uri = (Uri) obj;
                    // Mode 0 skips the callback on a null Uri; other modes forward null as well.
                    if (uri != null) {
                        callback.invoke(uri);
                    }
                    return kotlin.Unit.INSTANCE;
                }
            default:
                {
                    callback.invoke((Uri) obj);
                    return kotlin.Unit.INSTANCE;
                }
        }
    }
}
