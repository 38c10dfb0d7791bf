/*
 * Sets one octave sign on every note stop in a selection, and undo gives each stop back its own
 * earlier sign. The originals are captured in the constructor in selection order. Entry i of
 * originalOctaveSigns therefore pairs with entry i of noteStops.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.OctaveSign;

import java.util.ArrayList;
import java.util.List;

public class NoteChangeOctaveSignCommand extends Command {

	List<NoteStop> noteStops;
	OctaveSign modifiedOctaveSign;
	List<OctaveSign> originalOctaveSigns;
	
	public NoteChangeOctaveSignCommand(List<NoteStop> noteStopList, OctaveSign modifiedOctaveSign) {
		this.noteStops = new ArrayList<>();
		this.noteStops.addAll(noteStopList);
		this.modifiedOctaveSign = modifiedOctaveSign;
		this.originalOctaveSigns = new ArrayList<>();
		// Iterates the caller's list, whose order matches the copy, so undo's index pairing holds.
		for(NoteStop noteStop : noteStopList) {
			this.originalOctaveSigns.add(noteStop.getOctaveSign());
		}
	}
	
	@Override
	public void execute() {
		for(NoteStop noteStop : this.noteStops) {
			noteStop.setOctaveSign(this.modifiedOctaveSign);
		}
	}

	@Override
	public void undo() {
		for(int i = 0; i < this.noteStops.size(); i++) {
			this.noteStops.get(i).setOctaveSign(this.originalOctaveSigns.get(i));
		}
	}

	@Override
	public void redo() {
		this.execute();
	}

}
