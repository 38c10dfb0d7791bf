/*
 * Sets or clears the chord on one note stop, with undo support. The constructor copies both the
 * stop's current chord and the requested chord, so later edits to the caller's objects don't
 * change what execute and undo apply. Each step then redraws that stop's chord.
 */
package com.sc.scorecreator.command.chord;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Chord;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.render.helper.SongRenderer;

public class ChordChangeCommand extends Command {

    Chord originalChord;
    Chord modifiedChord;
    NoteStop stop;

    public ChordChangeCommand(SongRenderer renderer, NoteStop stop, Chord newChord) {
        super(renderer);
        this.stop = stop;
        // If the stop has no chord, the undo target stays null, so undo removes the chord.
        if (stop.getChord() != null) {
            this.originalChord = new Chord(stop.getChord());
        }
        if (newChord != null) {
            this.modifiedChord = new Chord(newChord);
        }
    }

    private void setChord(Chord chord) {
        if (chord == null) {
            stop.setChord(null);
        } else if (stop.getChord() == null) {
            stop.setChord(chord);
        } else {
            Chord existChord = stop.getChord();
            existChord.setRootName(chord.getRootName());
            existChord.setRootAccidental(chord.getRootAccidental());
            existChord.setBassName(chord.getBassName());
            existChord.setBassAccidental(chord.getBassAccidental());
            existChord.setType(chord.getType());

            stop.setChord(existChord);
        }

        renderer.renderChordForNoteStop(stop);
    }

    @Override
    public void execute() {
        setChord(modifiedChord);
    }

    @Override
    public void undo() {
        setChord(originalChord);
    }

    @Override
    public void redo() {
        execute();
    }

}
