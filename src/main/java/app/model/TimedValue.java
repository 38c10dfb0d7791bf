package app.model;

/**
 * Tiempo no negativo junto con un contador.
 */
public final class TimedValue {
    public long duration;

    public int repeatCount;

    public TimedValue(long millis, int count) {
        // Negative times are clamped to zero; the count is stored unchanged.
        this.duration = Math.max(0, millis);
        repeatCount = count;
    }
}
