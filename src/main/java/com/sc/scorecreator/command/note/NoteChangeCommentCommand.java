/*
 * Sets the comment text of one note stop and restores the text it had when the command was built.
 * The original is read in the constructor, so the command must be created before the stop's
 * comment is changed.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;

public class NoteChangeCommentCommand extends Command {

	NoteStop noteStop;
	String originalComment;
	String comment;
	
	public NoteChangeCommentCommand(NoteStop noteStop, String comment) {
		this.noteStop = noteStop;
		this.originalComment = noteStop.getComment();
		this.comment = comment;
	}
	
	@Override
	public void execute() {
		this.noteStop.setComment(this.comment);
	}

	@Override
	public void undo() {
		this.noteStop.setComment(this.originalComment);		
	}

	@Override
	public void redo() {
		this.noteStop.setComment(this.comment);
	}

}
