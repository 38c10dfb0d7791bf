/*
 * Implements AdLoaderBuilder over a binder: each getter passes its own code, 1 or 2, to zzdb with
 * the parcel from zza, then reads one string from the returned parcel.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ads.zzaxm;

public final class AdLoaderBuilderProxy extends zzaxm implements AdLoaderBuilder {
    public AdLoaderBuilderProxy(IBinder iBinder, String className) {
        super(iBinder, className);
    }

    @Override // app.ads.AdLoaderBuilder
    public final String getFirstValue() {
        Parcel data = zza();
        Parcel reply = zzdb(1, data);
        String string = reply.readString();
        // The reply is recycled once its string is read, so it must not be touched afterwards.
        reply.recycle();
        return string;
    }

    @Override // app.ads.AdLoaderBuilder
    public final String getSecondValue() {
        Parcel data = zza();
        Parcel reply = zzdb(2, data);
        String string = reply.readString();
        reply.recycle();
        return string;
    }
}
