/*
 * Changes a chord's root and bass names and accidentals in place, leaving its type alone. The
 * constructor captures the four current values before anything changes. Undo writes those values
 * back, and execute and redo write the requested ones. No renderer is set, so nothing is redrawn
 * here.
 */
package com.sc.scorecreator.command.chord;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Accidental;
import com.sc.scorecreator.model.music.Chord;

public class ChordTransposeCommand extends Command {

    Chord chord;

    String originalRootName;
    Accidental originalRootAccidental;
    String originalBassName;
    Accidental originalBassAccidental;

    String modifiedRootName;
    Accidental modifiedRootAccidental;
    String modifiedBassName;
    Accidental modifiedBassAccidental;

    public ChordTransposeCommand(
            Chord chord,
            String newRootName,
            Accidental newRootAccidental,
            String newBassName,
            Accidental newBassAccidental) {
        // The chord is held by reference, so every change lands on the caller's object; a null
        // chord throws on the next line.
        this.chord = chord;

        originalRootName = this.chord.getRootName();
        originalRootAccidental = this.chord.getRootAccidental();
        originalBassName = this.chord.getBassName();
        originalBassAccidental = this.chord.getBassAccidental();

        modifiedRootName = newRootName;
        modifiedRootAccidental = newRootAccidental;
        modifiedBassName = newBassName;
        modifiedBassAccidental = newBassAccidental;
    }

    /**
     * Each call rewrites all four fields from the stored values, so repeated redo calls leave the
     * same result.
     */
    @Override
    public void execute() {
        chord.setRootName(modifiedRootName);
        chord.setRootAccidental(modifiedRootAccidental);
        chord.setBassName(modifiedBassName);
        chord.setBassAccidental(modifiedBassAccidental);
    }

    @Override
    public void undo() {
        chord.setRootName(originalRootName);
        chord.setRootAccidental(originalRootAccidental);
        chord.setBassName(originalBassName);
        chord.setBassAccidental(originalBassAccidental);
    }

    @Override
    public void redo() {
        execute();
    }
}
