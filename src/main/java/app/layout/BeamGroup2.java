package app.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * The laid-out beam of one BeamGroup: the notes, their stem x positions and stem start and end y positions, and the beam line.
 */
public class BeamGroup2 {
    public BeamGroup beam;
    public ArrayList notes = new ArrayList();
    public List xPositions;
    public List startYs;
    public List endYs;
    public float slope;
    public float intercept;
    public boolean up;
}
