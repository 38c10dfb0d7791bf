package app.dialog;

/** Articulations, note-head styles and playing effects of a note. */
public enum NoteArticulation {
    /**
     * If code relies on ordinal(), the order matters, so new values belong at the end.
     */
    NONE,
    ARPEGGIO_DOWN,
    X_HEAD,
    DIAMOND_HEAD,
    GHOST_HEAD,
    BEND_QUARTER,
    BEND_HALF,
    BEND_FULL,
    BEND_RELEASE,
    PRE_BEND,
    SLIDE_IN_BELOW,
    SLIDE_IN_ABOVE,
    SLIDE_NEXT,
    SLIDE_OUT_DOWN,
    SLIDE_OUT_UP,
    VIBRATO,
    WIDE_VIBRATO,
    STRUM_UP,
    STRUM_DOWN,
    SCOOP,
    PLOP,
    FALL,
    DOIT
}
