/*
 * A mutable layout record for a chord: index, position, count, flags and scale.
 */
package app.ui3;

import app.model.Chord;

public final class ViewLayout {
	public int index;
	public Chord item;
	public float x;
	public int count;
	public float y;
	public int flags;
	public float scale;
}
