package com.sc.scorecreator.command.track;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteTrack;

/**
 * Sets the clef on the track and on every measure. Undo puts originalClef on all measures, not
 * each measure's earlier clef.
 */
public class TrackClefChangeCommand extends Command {

	private NoteTrack track;
	private Clef modifiedClef;
	private Clef originalClef;
	
	public TrackClefChangeCommand(NoteTrack track, Clef modifiedClef) {
		super();
		this.track = track;
		// Captured when the command is built, not when it runs.
		this.originalClef = track.getClef();
		this.modifiedClef = modifiedClef;
	}
	
	private void changeClef(Clef clef){
		
		track.setClef(clef);
		for(Measure m : track.getMeasures()){
			m.setClef(clef);
		}
	}
	
	@Override
	public void execute() {
		changeClef(modifiedClef);
	}

	@Override
	public void undo() {
		changeClef(originalClef);
	}

	@Override
	public void redo() {
		changeClef(modifiedClef);
	}

}
