package app.notes;

/**
 * A note remembered while a staff split is scored: only its pitch and the tick where it ends.
 */
public final class Marker {
  public int pitch;
  public int endTick;
}
