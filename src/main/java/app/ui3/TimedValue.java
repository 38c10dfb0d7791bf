/*
 * Holds a fixed value with a timestamp that can be changed after construction.
 */
package app.ui3;

public final class TimedValue {
    public final double value;
    public long timestamp;

    public TimedValue(long timestamp, double value)
    {
        this.timestamp = timestamp;
        this.value = value;
    }
}
