package app.ui3;

/**
 * Holds a tempo (bpm) on top of the ViewState time.
 */
public final class ShortSlot extends ViewState {
    public short tempo;
}
