package app.model;

import java.util.ArrayList;

/**
 * A candidate chord for a ChordSlot: scale degree, alteration in semitones, chord type id
 * (quality), kind of candidate, weight, the degree it leads to at no cost (shift), its pitch
 * classes and, for kind 5, the symbol written in the score.
 */
public final class ChordOption {
    public int degree;
    public int alteration;
    public int quality;
    public int kind;
    public float weight;
    public int shift;
    public ArrayList pitchClasses;
    public ChordSymbol symbol;
}
