package app.ui3;

/** Immutable item ordered by time; the sequence breaks ties between equal times. */
public final class ScheduledTask implements Comparable {
    public final double time;
    public final long sequence;
    public final Runnable action;

    public ScheduledTask(double time, long sequence, Runnable action) {
        this.time = time;
        this.sequence = sequence;
        this.action = action;
    }

    /**
     * Earlier time first, and the sequence decides between equal times. 0.0 and -0.0 count as
     * equal times here.
     */
    @Override public final int compareTo(Object o) {
        ScheduledTask other = (ScheduledTask) o;
        if (time != other.time) return time < other.time ? -1 : 1;
        return Long.compare(sequence, other.sequence);
    }
}
