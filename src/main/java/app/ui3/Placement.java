/*
 * Plain mutable holder for a bar number, an index and a float offset.
 */
package app.ui3;

public final class Placement
{
       public int bar;

       public int index;
       public float offset;
}
