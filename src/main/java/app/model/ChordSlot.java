package app.model;

import java.util.ArrayList;

/**
 * One harmonized beat span of a bar for chord suggestions: the weighted pitch classes sounding in
 * it, its anchor (lowest primary) note, and the chord options found for it.
 */
public final class ChordSlot {
    public int barIndex;
    public int startTick;
    /** Start in 240-tick units. */
    public int beat;
    public int keyOffset;
    public boolean minor;
    public boolean multiTrack;
    public float[] pitchWeights;
    public float totalWeight;
    public int anchorPitch;
    public int anchorTick;
    public int anchorBar;
    public boolean isFirst;
    public boolean isLast;
    public boolean tupletBoundary;
    /** ChordOption candidates. */
    public ArrayList options;
}
