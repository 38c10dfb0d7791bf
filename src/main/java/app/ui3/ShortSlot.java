package app.ui3;

/**
 * Holds one short value on top of the ViewState fields.
 */
public final class ShortSlot extends ViewState {
    public short value;
}
