/*
 * Sets the pluck string of one note in a note stop and restores the value read at construction on
 * undo. Each change refreshes that note's layout through the renderer, and redo repeats execute.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.render.helper.SongRenderer;

public class ChangePluckCommand extends Command {

    private NoteStop noteStop;
    private SingleNote singleNote;
    private String pluck;
    private String originalPluck;

    public ChangePluckCommand(SongRenderer renderer, NoteStop noteStop, SingleNote singleNote, String pluck) {
        super(renderer);

        this.noteStop = noteStop;
        this.singleNote = singleNote;
        this.pluck = pluck;
        originalPluck = singleNote.getPluck();
    }

    @Override
    public void execute() {
        // Prints to standard output on each run; the undo message shows the new pluck value, not
        // the one being restored.
        System.out.println("execute change pluck: " + pluck);
        singleNote.setPluck(pluck);
        renderer.refreshLayoutWhenEditingSingleNote(noteStop, singleNote);
    }

    @Override
    public void undo() {
        System.out.println("undo change pluck: " + pluck);
        singleNote.setPluck(originalPluck);
        renderer.refreshLayoutWhenEditingSingleNote(noteStop, singleNote);
    }

    @Override
    public void redo() {
        execute();
    }
}
