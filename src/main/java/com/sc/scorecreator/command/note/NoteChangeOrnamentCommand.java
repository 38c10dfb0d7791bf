/*
 * Sets one ornament on every note stop in a selection, and undo returns each stop to its own
 * earlier ornament. The originals are captured in the constructor in selection order. Entry i of
 * originalOrnaments therefore pairs with entry i of noteStops.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.Ornament;

import java.util.ArrayList;
import java.util.List;

public class NoteChangeOrnamentCommand extends Command{
	
	private List<NoteStop> noteStops;
	private Ornament modifiedOrnament;
	private List<Ornament> originalOrnaments;
	
	public NoteChangeOrnamentCommand(List<NoteStop> noteStopList, Ornament modifiedOrnament) {
		this.noteStops = new ArrayList<>();
		this.noteStops.addAll(noteStopList);
		this.modifiedOrnament = modifiedOrnament;
		this.originalOrnaments = new ArrayList<>();
		// Iterates the caller's list in the same order as the copy, keeping undo's per-index
		// pairing valid.
		for(NoteStop noteStop : noteStopList) {
			this.originalOrnaments.add(noteStop.getOrnament());
		}
	}
	
	@Override
	public void execute() {
		for(NoteStop noteStop : this.noteStops) {
			noteStop.setOrnament(this.modifiedOrnament);
		}
	}

	@Override
	public void undo() {
		for(int i = 0; i < this.noteStops.size(); i++) {
			this.noteStops.get(i).setOrnament(this.originalOrnaments.get(i));
		}
	}

	@Override
	public void redo() {
		this.execute();
	}
}
