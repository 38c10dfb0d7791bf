/*
 * Mutable record; collectNotes reads position, limit and index.
 */
package app.model;

public final class TempoMarker
{
	public long   position;
	public int    limit;
	public int    index;
	public int    bpm;
	public double tempoRatio;
}
