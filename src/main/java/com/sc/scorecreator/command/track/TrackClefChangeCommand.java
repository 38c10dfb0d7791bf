/*
 * Undoable clef change for a track and all of its measures. execute snapshots each measure's clef
 * by position before applying the new clef. redo reapplies without taking a new snapshot, so an
 * undo after redo uses the list from the most recent execute.
 */
package com.sc.scorecreator.command.track;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the clef on the track and on every measure. Undo puts originalClef on the track and
 * each measure's earlier clef back on that measure.
 */
public class TrackClefChangeCommand extends Command {

	private NoteTrack track;
	private Clef modifiedClef;
	private Clef originalClef;
	/**
	 * Indexed by measure position at the time execute ran, and cleared at the start of each
	 * execute.
	 */
	private List<Clef> originalMeasureClefs = new ArrayList<Clef>();
	
	public TrackClefChangeCommand(NoteTrack track, Clef modifiedClef) {
		super();
		this.track = track;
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
		originalMeasureClefs.clear();
		for(Measure m : track.getMeasures()){
			originalMeasureClefs.add(m.getClef());
		}
		changeClef(modifiedClef);
	}

	@Override
	public void undo() {
		track.setClef(originalClef);
		int i = 0;
		for(Measure m : track.getMeasures()){
			// Measures past the end of the snapshot fall back to originalClef. For example, with 3
			// saved clefs and 4 measures, the fourth measure gets originalClef.
			m.setClef(i < originalMeasureClefs.size() ? originalMeasureClefs.get(i) : originalClef);
			i++;
		}
	}

	@Override
	public void redo() {
		changeClef(modifiedClef);
	}

}
