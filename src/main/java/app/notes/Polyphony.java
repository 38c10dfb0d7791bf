package app.notes;

/** Whether a take is transcribed as one voice or several. */
public enum Polyphony {
    /** One voice. */
    MONOPHONIC,
    /** Several simultaneous notes. */
    POLYPHONIC
}
