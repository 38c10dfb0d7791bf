package app.layout;


/**
 * A run of beamed notes, by inclusive start and end index into the note list.
 */
public class BeamGroup {
    public int start;
    public int end;
    public boolean up;
    public boolean flipped;
    public int level;
    public int tuplet;
    public boolean connected;
}
