/*
 * Plain mutable holder; min and max start at zero, all flags false.
 */
package app.model;

public final class RangeState {
  public boolean locked;
  public int min;
  public int max;
  public boolean enabled;
  public boolean inverted;
}
