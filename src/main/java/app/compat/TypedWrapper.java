package app.compat;

/**
 * Holds the object a callback works on, with a kind naming its use: kind 23 is the player a
 * NoteRecorder records against; kind 22 is the PDF recognizer screen a scan page belongs to, so
 * the page can close it.
 */
public final class TypedWrapper {
    public final Object value;
    public final int kind;

    public TypedWrapper(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }
}
