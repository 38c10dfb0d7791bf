package app.layout;


/**
 * A tuplet bracket over the notes from start to end (inclusive), with its number.
 */
public class BeamRule {
    public int start;
    public int end;
    public int number;
}
