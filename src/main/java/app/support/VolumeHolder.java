package app.support;

public final class VolumeHolder {
    public float volume;

    public boolean enabled;

    // A negative volume counts as unset and falls back to full volume.
    public final float getVolume() {
        // Reads under this instance's lock, matching writers that lock the same object.
        synchronized (this) {
            return this.volume >= 0.0f ? this.volume : 1.0f;
        }
    }
}
