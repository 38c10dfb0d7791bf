/*
 * A mutable event record: a tick and a length, with a byte pitch and channel.
 */
package app.ui3;

public final class EventData {
	public int tick;
	public byte pitch;
	public byte channel;
	public int length;
}
