/*
 * Replaces the articulations of a group of note stops with one shared set, and can put back each
 * stop's earlier set. The constructor copies the selection, the new set, and a snapshot of each
 * stop's current articulations. Undo therefore works even if the caller's lists change later;
 * snapshot i belongs to noteStops index i.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Articulation;
import com.sc.scorecreator.model.music.NoteStop;

import java.util.ArrayList;
import java.util.List;

public class NoteChangeArticulationCommand extends Command {

	List<NoteStop> noteStops;
	List<Articulation> modifiedArticulations;
	List<List<Articulation>> originalArticulationsList;
	
	public NoteChangeArticulationCommand(List<NoteStop> noteStopList, List<Articulation> articulations) {
		this.noteStops = new ArrayList<>();
		this.noteStops.addAll(noteStopList);
		this.modifiedArticulations  = new ArrayList<>();
		this.modifiedArticulations.addAll(articulations);
		this.originalArticulationsList  = new ArrayList<>();
		for(NoteStop noteStop : this.noteStops) {
			List<Articulation> originalArticulations = new ArrayList<Articulation>();
			originalArticulations.addAll(noteStop.getArticulations());
			this.originalArticulationsList.add(originalArticulations);
		}
	}
	
	/**
	 * Clears the stop's list in place and refills it. A rest stop keeps only a fermata, and only
	 * if the given list has one: a rest given [STACCATO, FERMATA] ends with [FERMATA]. Undo passes
	 * through the same filter.
	 */
	public void setArticulationsForNoteStop(NoteStop noteStop, List<Articulation> articulations) {
		noteStop.getArticulations().clear();
		if(noteStop.isRestStop()){
			if(articulations.contains(Articulation.FERMATA)) {
				noteStop.getArticulations().add(Articulation.FERMATA);
			}
		} else {
			noteStop.getArticulations().addAll(articulations);
		}
	}
	
	@Override
	public void execute() {
		for(int i = 0; i < this.noteStops.size(); i++) {
			this.setArticulationsForNoteStop(this.noteStops.get(i), this.modifiedArticulations);
		}
	}

	@Override
	public void undo() {
		for(int i = 0; i < this.noteStops.size(); i++) {
			// Each stop gets back the snapshot taken at its own index in the constructor.
			this.setArticulationsForNoteStop(this.noteStops.get(i), this.originalArticulationsList.get(i));
		}
	}

	@Override
	public void redo() {
		this.execute();
	}

}
