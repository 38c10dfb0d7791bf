/*
 * Builds a new CacheWriter on each zzb call from the store, PageCache and key that its three
 * suppliers return; each cast throws ClassCastException if a supplier yields another type.
 */
package app.cache;

import com.google.android.gms.internal.ads.zzdsf;
import com.google.android.gms.internal.ads.zzhfc;
import com.google.android.gms.internal.ads.zzhfl;
import com.google.android.gms.internal.ads.zzhfu;

public final class CacheWriterFactory implements zzhfc {
    public final zzhfu cacheSupplier;
    public final zzhfu keySupplier;
    public final zzhfu storeSupplier;

    /**
     * Parameters arrive as store, cache, key, the same order CacheWriter's constructor takes them.
     */
    public CacheWriterFactory(zzhfl storeSupplier, zzhfl cacheSupplier, zzhfl keySupplier) {
        this.storeSupplier = storeSupplier;
        this.cacheSupplier = cacheSupplier;
        this.keySupplier = keySupplier;
    }

    @Override
    public final Object zzb() {
        zzdsf store = (zzdsf) this.storeSupplier.zzb();
        PageCache cache = (PageCache) this.cacheSupplier.zzb();
        String key = (String) this.keySupplier.zzb();
        return new CacheWriter(store, cache, key);
    }
}
