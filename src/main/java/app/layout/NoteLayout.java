package app.layout;


/**
 * The laid-out tuplet bracket of a beam rule: its line, the box around its number and the stem ends it spans.
 */
public class NoteLayout {
    public BeamRule rule;
    public float x;
    public float x2;
    public float dx;
    public float dx2;
    public float y1;
    public float y2;
    public float y3;
    public float y4;
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public float boxStartX;
    public float boxStartY;
    public float boxEndX;
    public float boxEndY;
}
