/*
 * Assembles a new AdInitListener on each zzb call from the Context that contextSupplier returns,
 * the zzdsp object that storeSupplier returns and the shared executor zzbzo.zza. The executor is
 * first passed to zzhfk.zzb before it is handed over.
 */
package app.cache;

import android.content.Context;

import com.google.android.gms.internal.ads.zzbzo;
import com.google.android.gms.internal.ads.zzcgp;
import com.google.android.gms.internal.ads.zzdsp;
import com.google.android.gms.internal.ads.zzgcu;
import com.google.android.gms.internal.ads.zzhfc;
import com.google.android.gms.internal.ads.zzhfk;
import com.google.android.gms.internal.ads.zzhfl;
import com.google.android.gms.internal.ads.zzhfu;

public final class CacheFactory implements zzhfc {
    public final zzcgp contextSupplier;
    public final zzhfu storeSupplier;

    public CacheFactory(zzcgp contextSupplier, zzhfl storeSupplier) {
        this.contextSupplier = contextSupplier;
        this.storeSupplier = storeSupplier;
    }

    @Override
    public final Object zzb() {
        Context context = this.contextSupplier.zza();
        // The cast throws ClassCastException if storeSupplier yields anything other than a zzdsp.
        zzdsp store = (zzdsp) this.storeSupplier.zzb();
        zzgcu executor = zzbzo.zza;
        zzhfk.zzb(executor);
        return new AdInitListener(context, store, executor);
    }
}
