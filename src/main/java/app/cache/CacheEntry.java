/*
 * Holds one cache record: the time it was stored in milliseconds, its url and a set of keys.
 */
package app.cache;

import java.util.HashSet;

public final class CacheEntry {
    public final Long timestamp;
    public final String url;
    public final HashSet keys;

    public CacheEntry(Long timestamp, String url, HashSet keys) {
        this.timestamp = timestamp;
        this.url = url;
        this.keys = keys;
    }
}
