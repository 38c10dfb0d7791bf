package app.layout;


/**
 * A fret number to draw on a tab staff, with its place, size, width, colour index and touch record.
 */
public class TextItem {
    public String text;
    public float x;
    public float y;
    public float size;
    public float width;
    public int color;
    public TabNoteHit hit;
}
