/*
 * Sets one dynamics value on every note stop in a selection, and undo restores each stop's own
 * earlier value. The constructor copies the list and records the originals in the same order.
 * Entry i of originalDynamics therefore belongs to entry i of noteStops.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Dynamics;
import com.sc.scorecreator.model.music.NoteStop;

import java.util.ArrayList;
import java.util.List;

public class NoteChangeDynamicsCommand extends Command {

	List<NoteStop> noteStops;
	Dynamics modifiedDynamics;
	List<Dynamics> originalDynamics;
	
	public NoteChangeDynamicsCommand(List<NoteStop> noteStopList, Dynamics modifiedDynamics) {
		this.noteStops = new ArrayList<>();
		this.noteStops.addAll(noteStopList);
		this.modifiedDynamics  = modifiedDynamics;
		this.originalDynamics  = new ArrayList<>();
		// Reads from the caller's list, which has the same order as the copy just made, so the
		// indices line up.
		for(NoteStop noteStop : noteStopList) {
			this.originalDynamics.add(noteStop.getDynamics());
		}
	}
	
	@Override
	public void execute() {
		for(NoteStop noteStop : this.noteStops) {
			noteStop.setDynamics(this.modifiedDynamics);
		}
	}

	@Override
	public void undo() {
		for(int i = 0; i < this.noteStops.size(); i++) {
			this.noteStops.get(i).setDynamics(this.originalDynamics.get(i));
		}
	}

	@Override
	public void redo() {
		this.execute();
	}

}
