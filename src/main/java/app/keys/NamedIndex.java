/*
 * Mutable pair of a name and an index used as a value key: instances are equal when both fields
 * match and are hashed from both.
 */
package app.keys;

import app.util.DurationKind;

public final class NamedIndex {
  public String name;
  public int index;

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o instanceof NamedIndex) {
      NamedIndex other = (NamedIndex) o;
      if (index == other.index) return name.equals(other.name);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    int hash = name.hashCode() * 31;
    // Equal instances share both name and index, so both hash terms agree; a null name throws
    // NullPointerException here.
    return DurationKind.hashOf(index) + hash;
  }
}
