/*
 * Immutable pairing of a string tag with a Payload; it has no equals or hashCode, so instances
 * compare by identity.
 */
package app.keys;

import app.data.Payload;

public final class TaggedValue {
  public final String tag;
  public final Payload value;

  public TaggedValue(String tag, Payload value) {
    this.tag = tag;
    this.value = value;
  }
}
