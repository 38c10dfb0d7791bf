/*
 * Caps a PageCache's entry map at the owner's maxEntries. After an insert pushes the size over
 * that limit, the eldest entry's key and url are added to the owner's evicted list and the entry
 * is dropped.
 */
package app.cache;

import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruIndex extends LinkedHashMap {
    public final PageCache owner;

    public LruIndex(PageCache owner) {
        // The no-argument constructor keeps insertion order, so the eldest entry is the one
        // inserted first.
        super();
        this.owner = owner;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        synchronized (this.owner) {
            int size = size();
            PageCache pageCache = this.owner;
            int i = pageCache.maxEntries;
            if (size > i) {
                pageCache.evicted.add(new Pair(entry.getKey(), ((CacheEntry) entry.getValue()).url));
                if (size() <= this.owner.maxEntries) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }
}
