package app.compat;

/**
 * Holds the object a callback works on, with a kind naming its use: kind 23 is the player a
 * NoteRecorder records against.
 */
public final class TypedWrapper {
    public final Object value;
    public final int kind;

    public TypedWrapper(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }
}
