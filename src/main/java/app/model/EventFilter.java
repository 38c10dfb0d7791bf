package app.model;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Predicate chosen by {@code mode}: 0 = note contained in the reference set, 1 = string starting with
 * the reference followed by ":", otherwise a note of the same pitch within 30 ticks of the reference note.
 */
public final class EventFilter implements Predicate {
  public final int mode;
  public final Object reference;

  public EventFilter(Object reference, int mode) {
    this.mode = mode;
    this.reference = reference;
  }

  @Override
  public boolean test(Object o) {
    int kind = mode;
    switch (kind) {
      case 0:
        // In mode 0 the reference must be a Set and o a NoteEvent. Other types throw
        // ClassCastException.
        return ((Set) reference).contains((NoteEvent) o);
      case 1:
        return ((String) o).startsWith((String) reference + ":");
      default:
        NoteEvent pt = (NoteEvent) o;
        NoteEvent ref = (NoteEvent) reference;
        // The tick window is exclusive: notes 29 ticks apart match, 30 apart do not.
        return pt.pitch == ref.pitch && Math.abs(pt.tick - ref.tick) < 30;
    }
  }

}
