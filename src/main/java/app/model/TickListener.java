/*
 * Callback receiving an index together with a tick value.
 */
package app.model;

public interface TickListener
{
	void onTick(final int index, final long tick);
}
