/*
 * Holds a start time, a last time and a lock object for callers to synchronize on.
 */
package app.support;

public final class TimeTracker {

    public final Object mLock = new Object();
    public long startTime;
    public long lastTime = Long.MIN_VALUE;

    public TimeTracker(long startTimeMillis) {
        startTime = startTimeMillis;
    }
}
