/*
 * Timed item that adds a short weight value.
 */
package app.export;

public final class WeightedItem extends TimedItem {
  public short weight;
}
