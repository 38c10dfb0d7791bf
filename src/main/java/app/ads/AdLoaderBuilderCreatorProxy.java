/*
 * Wraps a remote IBinder under the loader-builder-creator interface descriptor and adds no methods
 * of its own.
 */
package app.ads;

import android.os.IBinder;

import com.google.android.gms.internal.ads.zzaxm;

public final class AdLoaderBuilderCreatorProxy extends zzaxm {
    public AdLoaderBuilderCreatorProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IAdLoaderBuilderCreator");
    }
}
