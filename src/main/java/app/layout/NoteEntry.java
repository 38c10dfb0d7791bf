package app.layout;

import app.model.Chord;

import java.util.ArrayList;

/**
 * One laid-out chord on a staff: the chord, its x in the measure, its noteheads, its grace notes
 * (children), the fingering, string and text labels of its notes, its highlight (1 highlighted, 2 selected) and the colour index of its beam.
 */
public class NoteEntry {
    public Chord chord;
    public float x;
    public ArrayList noteheads = new ArrayList();
    public ArrayList children = new ArrayList();
    public ArrayList fingerings = new ArrayList();
    public ArrayList stringLabels = new ArrayList();
    public ArrayList labels = new ArrayList();
    public int highlight;
    public int colorIndex;
}
