/*
 * Supplies objects through zzb and builds a new one on every call. Kind 0 takes a Context from
 * source and wraps it in a PrefWatcher. Any other kind builds a CacheStore from the shared
 * zzbzo.zza executor and a dependency from source.
 */
package app.support;

import android.content.Context;

import app.cache.CacheStore;

import com.google.android.gms.internal.ads.zzbzo;
import com.google.android.gms.internal.ads.zzcgp;
import com.google.android.gms.internal.ads.zzdxk;
import com.google.android.gms.internal.ads.zzdxl;
import com.google.android.gms.internal.ads.zzgcu;
import com.google.android.gms.internal.ads.zzhfc;
import com.google.android.gms.internal.ads.zzhfk;

public final class FactoryAdapter implements zzhfc {

    public final int kind;
    /**
     * Cast to zzcgp for kind 0 and to zzdxl otherwise.
     */
    public final zzhfc source;

    public FactoryAdapter(zzhfc source, int which) {
        kind = which;
        this.source = source;
    }

    @Override
    public final Object zzb() {
        switch (kind) {
            case 0:
                Context ctx = ((zzcgp) source).zza();
                return new PrefWatcher(ctx);

            default:
                zzgcu executor = zzbzo.zza;
                zzhfk.zzb(executor);
                zzdxk dep = ((zzdxl) source).zzb();
                return new CacheStore(executor, dep);
        }
    }
}
