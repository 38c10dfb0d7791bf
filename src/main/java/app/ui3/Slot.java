/*
 * Mutable pair of a position and a short fret value.
 */
package app.ui3;

public final class Slot {
    public int position;
    public short fret;
}
