package app.model;

/** Shape of a chord's note heads; ordinals 1 to 3 are written as "x", "diamond" and "ghost". */
public enum NoteHead {
    NORMAL,
    X,
    DIAMOND,
    GHOST,
    SLASH,
    TRIANGLE
}
