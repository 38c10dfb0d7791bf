/*
 * Converts fill kinds to and from attribute text; every constant survives toText then parse, since
 * NONE maps to null and null parses back to NONE.
 */
package app.model;

public enum FillType {
  NONE, BREAK, HIT, NO_DRUMS, FILL;

  public static FillType parse(String s) {
    if (s == null) {
      return NONE;
    }
    // The match is trimmed but case-sensitive, so " break " gives BREAK while "Break" gives NONE.
    switch (s.trim()) {
      case "break":
        return BREAK;
      case "hit":
        return HIT;
      case "no-drums":
        return NO_DRUMS;
      case "fill":
        return FILL;
      default:
        return NONE;
    }
  }

  /** Canonical attribute value, or {@code null} for none. */
  public static String toText(FillType f) {
    switch (f == null ? NONE : f) {
      case BREAK:
        return "break";
      case HIT:
        return "hit";
      case NO_DRUMS:
        return "no-drums";
      case FILL:
        return "fill";
      default:
        return null;
    }
  }
}
