/*
 * Moves every note of a set of note stops up or down by a number of steps, clamped to indexes 0 to
 * 28, and clears their accidentals; undo puts back each note's saved index and accidental. The
 * state for undo is captured once in the constructor, in lists parallel to the note stops. Both
 * directions finish by asking the renderer to refresh the layout of the edited stops.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Accidental;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

public class AddTonesToNoteStopsCommand extends Command {

    private List<NoteStop> noteStops;
    private int numOfTones;
    List<List<Accidental>> originalAccidentalsList;
    List<List<Integer>> originalIndexesList;

    public AddTonesToNoteStopsCommand(SongRenderer renderer, List<NoteStop> noteStops, int numOfTones) {
        super(renderer);
        this.renderer = renderer;
        this.noteStops = new ArrayList<>();
        this.noteStops.addAll(noteStops);
        this.numOfTones = numOfTones;
        originalAccidentalsList = new ArrayList<>();
        originalIndexesList = new ArrayList<>();

        // Every stop gets an entry, rest stops included, so position i in both saved lists always
        // matches noteStops.get(i) in undo.
        for(NoteStop noteStop : this.noteStops) {
            List<Accidental> originalAccidentals = new ArrayList<>();
            List<Integer> originalIndexes = new ArrayList<>();
            for(SingleNote note : noteStop.getNotes()) {
                originalAccidentals.add(note.getAccidental());
                originalIndexes.add((int) note.getIndex());
            }

            originalAccidentalsList.add(originalAccidentals);
            originalIndexesList.add(originalIndexes);
        }
    }

    @Override
    public void execute() {
        for(NoteStop noteStop : noteStops) {
            // Rest stops are left unchanged, both here and in undo.
            if(noteStop.isRestStop())
                continue;

            List<SingleNote> notes = noteStop.getNotes();
            for(SingleNote note : notes) {
                // Example: index 26 with numOfTones 5 gives 31, which is clamped to 28; index 2
                // with numOfTones -4 gives -2, which becomes 0.
                int index = note.getIndex() + numOfTones;
                if(index >= 29)
                    index = 28;

                if(index < 0)
                    index = 0;

                note.setIndex((byte)index);
                // A moved note is written without an accidental; the saved accidental list is what
                // lets undo restore it.
                note.setAccidental(Accidental.NONE);
            }
        }

        renderer.refreshLayoutWhenEditingNoteStops(noteStops);
    }

    @Override
    public void undo() {
        for(int i = 0; i < noteStops.size(); ++i) {
            NoteStop noteStop = noteStops.get(i);

            if(noteStop.isRestStop())
                continue;

            List<Accidental> originalAccidentals = originalAccidentalsList.get(i);
            List<Integer> originalIndexes = originalIndexesList.get(i);

            // Assumes each stop still has the same notes in the same order as at construction,
            // because j indexes the saved lists directly.
            for(int j = 0; j < noteStop.getNotes().size(); ++j) {
                SingleNote note = noteStop.getNotes().get(j);

                // Undo restores the index saved at construction, so a clamped move returns to
                // its original pitch.
                int index = originalIndexes.get(j);
                if(index >= 29)
                    index = 28;

                if(index < 0)
                    index = 0;

                note.setIndex((byte)index);
                note.setAccidental(originalAccidentals.get(j));
            }
        }

        renderer.refreshLayoutWhenEditingNoteStops(noteStops);
    }

    @Override
    public void redo() {
        execute();
    }
}
