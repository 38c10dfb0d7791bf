/*
 * Runs the child steps of the compound transpose and then resets the track's processing state.
 * Only execute is overridden, so undo comes unchanged from CompoundCommand.
 */
package com.sc.scorecreator.command.track;

import com.sc.scorecreator.command.CompoundCommand;
import com.sc.scorecreator.model.music.NoteTrack;

public class TrackTransposeCommand extends CompoundCommand {

	private NoteTrack track;
	
	public TrackTransposeCommand(NoteTrack track){
		this.track = track;
	}
	
	@Override
	public void execute() {
		super.execute();
		
		//把移调之后的音符块置为未处理过的状态（以便于再次计算显式符号和延音线等）
		track.unprocess();
		
	}

}
