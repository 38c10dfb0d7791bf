/*
 * Pairs a Measure with an index and a selection flag.
 */
package app.model;

public final class MeasureRef {
    public int index;
    public Measure measure;
    public boolean selected;
}
