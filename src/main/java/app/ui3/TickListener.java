/*
 * Single hook taking an integer millisecond delta for each tick.
 */
package app.ui3;

public interface TickListener
{
   public void onTick(int deltaMs);
}
