/*
 * Holds a Staff reference, an index, a float value and an enabled flag.
 */
package app.model;

public final class Envelope {
    public Staff point;
    public int index;
    public float value;
    public boolean enabled;

    public Envelope() {
    }
}
