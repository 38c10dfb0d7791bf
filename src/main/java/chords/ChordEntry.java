/*
 * The constructor reads the symbol's current root and bass spelling into the old fields before any
 * change is made. play writes the new spelling, replay repeats it, and stop writes the stored one
 * back, so play and stop can alternate any number of times.
 */
package chords;

import app.action.AbstractStep;
import app.model.Accidental;
import app.model.ChordSymbol;

/**
 * Respells a chord symbol's root and bass, as a transposition step; stop puts the old spelling
 * back.
 */
public final class ChordEntry extends AbstractStep {
    public final ChordSymbol symbol;
    public final String rootStep;
    public final Accidental rootAccidental;
    public final String bassStep;
    public final Accidental bassAccidental;
    public final String oldRootStep;
    public final Accidental oldRootAccidental;
    public final String oldBassStep;
    public final Accidental oldBassAccidental;

    public ChordEntry(ChordSymbol symbol, String rootStep, Accidental rootAccidental, String bassStep, Accidental bassAccidental) {
        this.symbol = symbol;
        this.rootStep = rootStep;
        this.rootAccidental = rootAccidental;
        this.bassStep = bassStep;
        this.bassAccidental = bassAccidental;
        // The old spelling is read here, at construction. The step must therefore be built before
        // the symbol is changed. One built after play would store the new spelling as the old one,
        // and stop would change nothing.
        this.oldRootStep = symbol.rootStep;
        this.oldRootAccidental = symbol.rootAccidental;
        this.oldBassStep = symbol.bassStep;
        this.oldBassAccidental = symbol.bassAccidental;
    }

    @Override
    public void play() {
        symbol.rootStep = rootStep;
        symbol.rootAccidental = rootAccidental;
        symbol.bassStep = bassStep;
        symbol.bassAccidental = bassAccidental;
    }

    @Override
    public void replay() {
        play();
    }

    @Override
    public void stop() {
        symbol.rootStep = oldRootStep;
        symbol.rootAccidental = oldRootAccidental;
        symbol.bassStep = oldBassStep;
        symbol.bassAccidental = oldBassAccidental;
    }
}
