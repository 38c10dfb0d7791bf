/*
 * Records a fresh cache entry for each non-null CacheEvent passed to zze. Holding the PageCache
 * lock, it stores the event's url, the current time and an empty key set under this writer's fixed
 * key, then runs evict and persist with the store. zzf ignores its argument.
 */
package app.cache;

import app.web.AppContainer;

import com.google.android.gms.internal.ads.zzdfc;
import com.google.android.gms.internal.ads.zzdsf;

import java.util.HashSet;

public final class CacheWriter implements zzdfc {
    public final zzdsf store;
    public final PageCache cache;
    public final String key;

    public CacheWriter(zzdsf store, PageCache cache, String key) {
        this.store = store;
        this.cache = cache;
        this.key = key;
    }

    @Override
    public final void zze(CacheEvent event) {
        if (event == null) {
            return;
        }
        PageCache pageCache = this.cache;
        String key = this.key;
        zzdsf store = this.store;
        String url = event.url;
        synchronized (pageCache) {
            // getClass() only makes this throw NullPointerException when the clock is unset; the
            // time itself comes from System.currentTimeMillis.
            AppContainer.INSTANCE.clock.getClass();
            Long timestamp = Long.valueOf(System.currentTimeMillis());
            HashSet keys = new HashSet();
            CacheEntry cacheEntry = new CacheEntry(timestamp, url, keys);
            pageCache.entries.put(key, cacheEntry);
            pageCache.evict();
            pageCache.persist(store);
        }
    }

    @Override
    public final void zzf(String str) {
    }
}
