/*
 * A plain mutable holder for four integer edges: top, bottom, left and right.
 */
package app.ui3;

public final class Bounds {
	public int top;
	public int bottom;
	public int left;
	public int right;
}
