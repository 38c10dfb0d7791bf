/*
 * Pairs an untyped item list with a count field; nothing in this class keeps the two in step.
 */
package app.export;

import java.util.ArrayList;

public final class ItemList {
  public int count;
  public ArrayList items;
}
