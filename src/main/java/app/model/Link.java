/*
 * Plain mutable holder with no logic; all fields start at Java defaults.
 */
package app.model;

public final class Link {
  public int count;
  public double weight;
  public Section owner;
  public int[] indices;
  public Link parent;
  public boolean flag;
}
