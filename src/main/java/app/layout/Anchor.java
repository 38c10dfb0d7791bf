package app.layout;

import app.model.Chord;

import java.util.ArrayList;
import java.util.List;

/**
 * An editable point of a slur, hairpin, pedal or octave line on the staff: kind, the notes it spans and its position in the editor's coordinates.
 */
public class Anchor {
    public int kind;
    public int beat;
    public List span;
    public ArrayList notes = new ArrayList();
    public ArrayList chords = new ArrayList();
    public float x;
    public float y;
    public float lineY;
}
