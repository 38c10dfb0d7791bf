package app.loops;

/** Told when the loop library's packs, downloads or installs change. */
public interface PacksChangeListener {
    void onPacksChanged();
}
