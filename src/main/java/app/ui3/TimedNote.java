/*
 * A mutable record of a tick and a track index with a start time and an end time.
 */
package app.ui3;

public final class TimedNote {
	public long tick;
	public int trackIndex;
	public long startTime;
	public long endTime;
}
