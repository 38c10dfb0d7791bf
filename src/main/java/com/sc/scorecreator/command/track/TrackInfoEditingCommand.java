/*
 * Runs a group of track-info edits as one compound command, and re-renders the score after execute
 * and after undo whenever a renderer is present.
 */
package com.sc.scorecreator.command.track;

import com.sc.scorecreator.command.CompoundCommand;
import com.sc.scorecreator.render.helper.SongRenderer;

public class TrackInfoEditingCommand extends CompoundCommand {

	public TrackInfoEditingCommand(SongRenderer renderer) {
		super(renderer);
	}
	
	@Override
	public void execute() {
		super.execute();
		
		//操作之后重新渲染一次
		if(renderer != null){
			renderer.render();
		}
	}
	
	@Override
	public void undo() {
		super.undo();
		
		//撤销之后重新渲染一次
		if(renderer != null){
			renderer.render();
		}
	}

}
