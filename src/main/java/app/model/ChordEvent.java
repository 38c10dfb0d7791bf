/*
 * Mutable record of one chord event: its notes, staff, measure, beat, duration and optional
 * ChordSymbol, with chordIndex starting at -1.
 */
package app.model;

import java.util.ArrayList;

public final class ChordEvent {
    public ArrayList notes;
    public int staff;
    public int measure;
    public int beat;
    public int duration;
    public float durationFactor;
    public ChordSymbol chord;
    public int chordIndex = -1;
}
