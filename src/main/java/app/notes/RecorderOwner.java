package app.notes;

/** The screen an AudioRecorder reports to (its progress and end are posted to it). */
public final class RecorderOwner {
    public final Object target;

    public RecorderOwner(Object target) {
        this.target = target;
    }
}
