/*
 * Holds one single note and the note stop containing it, and hands itself to the renderer's delete
 * and undo-delete methods. redo repeats execute. The command keeps no other state, so the renderer
 * works only from these two references.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.render.helper.SongRenderer;

public class DeleteSingleNoteCommand extends Command {

	private NoteStop noteStop;
	private SingleNote singleNote;

	public DeleteSingleNoteCommand(SongRenderer renderer, NoteStop noteStop, SingleNote singleNote) {
		super(renderer);
		this.noteStop = noteStop;
		this.singleNote = singleNote;
	}

	@Override
	public void execute() {
		this.renderer.executeDeleteSingleNoteCommand(this);
	}

	@Override
	public void undo() {
		this.renderer.undoDeleteSingleNoteCommand(this);
	}

	@Override
	public void redo() {
		this.execute();
	}

	public NoteStop getNoteStop() {
		return noteStop;
	}

	public SingleNote getSingleNote() {
		return singleNote;
	}
}
