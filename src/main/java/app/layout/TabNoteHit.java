package app.layout;

import app.model.Chord;

/**
 * Where a fret number of a tab staff was drawn, for touch: its chord, string line, fret column, y, width and colour index.
 */
public class TabNoteHit {
    public Chord chord;
    public int line;
    public int column;
    public float y;
    public float width;
    public int color;
}
