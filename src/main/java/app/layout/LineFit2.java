package app.layout;


/**
 * The fitted ends of a slur or beam line over a run of notes: start and end points, direction and the number of notes it covers.
 */
public class LineFit2 {
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public float x1;
    public float y1;
    public float x2;
    public float y2;
    public float left;
    public float right;
    public boolean up;
    public boolean flip;
    public boolean useLows;
    public int level;
    public int count;
}
