/*
 * Base timed item: start and end ints plus an untyped data payload that subclasses add to.
 */
package app.export;

public class TimedItem {
  public int start;
  public int end;
  public Object data;
}
