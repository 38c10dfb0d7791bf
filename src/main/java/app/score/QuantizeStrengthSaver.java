package app.score;

/**
 * Runnable that stores the quantize strength in the preferences.
 */
public final class QuantizeStrengthSaver implements Runnable {
    public final int strength;

    public QuantizeStrengthSaver(int strength) {
        this.strength = strength;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // apply() updates the preferences in memory at once and writes to disk asynchronously.
        TrackListView.prefs().edit().putInt("midiClip.quantizeStrength", this.strength).apply();
    }
}
