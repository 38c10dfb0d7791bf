/*
 * Value key that compares and hashes on both the string key and the timestamp, so the same key
 * with different timestamps stays distinct in hash-based collections.
 */
package app.keys;

public final class EntryKey {
  public final String key;
  public final Long timestamp;

  public EntryKey(String k, long ts) {
    this.key = k;
    // The long argument is autoboxed, so this constructor never leaves timestamp null, though
    // equals and hashCode still allow for it.
    this.timestamp = ts;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof EntryKey)) return false;
    EntryKey other = (EntryKey) o;
    Long b = other.timestamp;
    if (!key.equals(other.key)) return false;
    Long a = this.timestamp;
    if (a != null) return a.equals(b);
    return b == null;
  }

  @Override
  public final int hashCode() {
    int hash = key.hashCode() * 31;
    Long a = this.timestamp;
    return hash + (a != null ? a.hashCode() : 0);
  }
}
