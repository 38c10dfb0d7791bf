package app.model;

/**
 * Tiempo no negativo junto con un contador.
 */
public final class TimedValue {
    public long millis;

    public int repeatCount;

    public TimedValue(long millis, int count) {
        // Negative times are clamped to zero; the count is stored unchanged.
        this.millis = Math.max(0, millis);
        repeatCount = count;
    }
}
