/*
 * Plain mutable holder; owner starts null, start and end zero.
 */
package app.model;

public final class SlotState {
  public int start;
  public int end;
  public boolean visible;
  public boolean inverted;
  public Note owner;

}
