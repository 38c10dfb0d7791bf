/*
 * Mutable pair of a long position and a ChordSymbol, with no behaviour.
 */
package app.model;

public final class TimedEvent {
  public long position;
  public ChordSymbol event;
}
