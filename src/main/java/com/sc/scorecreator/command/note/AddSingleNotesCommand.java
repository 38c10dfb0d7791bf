/*
 * Adds a list of single notes to one note stop by passing this command to the renderer's execute
 * and undo methods for that operation; redo repeats execute.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

public class AddSingleNotesCommand extends Command {

    private NoteStop noteStop;
    private List<SingleNote> notes;

    /**
     * The notes list is copied, so changes the caller makes to its own list afterwards do not
     * reach this command.
     */
    public AddSingleNotesCommand(SongRenderer renderer, List<SingleNote> notes, NoteStop noteStop) {
        super(renderer);
        this.notes = new ArrayList<>();
        this.notes.addAll(notes);
        this.noteStop = noteStop;
    }

    @Override
    public void execute() {
        renderer.executeAddSingleNotesCommand(this);
    }

    @Override
    public void undo() {
        renderer.undoAddSingleNotesCommand(this);
    }

    @Override
    public void redo() {
        execute();
    }

    public List<SingleNote> getNotes() {
        return notes;
    }

    /**
     * Stores the list as given, without the copy the constructor makes.
     */
    public void setNotes(List<SingleNote> notes) {
        this.notes = notes;
    }

    public NoteStop getNoteStop() {
        return noteStop;
    }

    public void setNoteStop(NoteStop noteStop) {
        this.noteStop = noteStop;
    }
}
