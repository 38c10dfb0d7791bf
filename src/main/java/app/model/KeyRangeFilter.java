package app.model;

import java.util.function.Predicate;

/** Accepts notes whose tick lies in {@code [lowest - 48, lowest + span - 48)}. */
public final class KeyRangeFilter implements Predicate {
  public final int lowest;
  public final int span;

  public KeyRangeFilter(int lowestPitch, int rows) {
    this.lowest = lowestPitch;
    this.span = rows;
  }

  @Override
  public boolean test(Object o) {
    int pitch = ((NoteEvent) o).tick;
    // Example: lowest 60 and span 24 accept ticks 12 through 35.
    return pitch >= lowest - 48 && pitch < lowest + span - 48;
  }
}
