package app.layout;

import app.model.Note;

/**
 * A fingering, string or text label of one note of a laid-out chord, placed left of the heads;
 * isFirst and isLast mark the lowest and highest note of the chord.
 */
public class NoteLabel {
    public float x;
    public Note note;
    public boolean isFirst;
    public boolean isLast;
}
