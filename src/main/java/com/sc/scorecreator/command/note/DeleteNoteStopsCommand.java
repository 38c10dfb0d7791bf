/*
 * Deletes a selection of note stops through the renderer and supports undo and redo. The
 * constructor copies the selection. For slurs, crescendos and diminuendos that the selection cuts
 * through, it also records the matching start before or end after the selection, searching the
 * track that holds the first selected stop. execute and undo pass the whole command to the
 * renderer, which can read these endpoints. The other fields start unset and are reached only
 * through setters and getters, so state stored on the command in one call can be read back in a
 * later one. redo repeats execute with the endpoints captured at construction.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.GradualChange;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.SlurType;
import com.sc.scorecreator.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

public class DeleteNoteStopsCommand extends Command {

	/**
	 * Private copy of the selection taken in the constructor. The endpoint searches walk it in
	 * selection order, both from the front and from the back.
	 */
	private List<NoteStop> noteStops;
	private NoteStop noteStopBefore;
	private NoteStop noteStopSlurStartBefore;
	private NoteStop noteStopSlurEndAfter;
	private NoteStop noteStopCresStartBefore;
	private NoteStop noteStopCresEndAfter;
	private NoteStop noteStopDimStartBefore;
	private NoteStop noteStopDimEndAfter;
	/**
	 * The constructor never touches these fields: track and the lists stay null, measureIndex
	 * stays zero and originNoteStopAfterSlurred stays false until a setter is called.
	 */
	private NoteTrack track;
	boolean originNoteStopAfterSlurred;
	private int measureIndex;
	List<Measure> measures;
	List<Measure> deletedEmptyMeasuresOfTrack;
	List<List<NoteStop>> listMeasureNoteStops;
	List<List<Measure>> listDeletedMeasureColumns;
	List<Integer> indicesDeletedMeasureColumns;

	public DeleteNoteStopsCommand(SongRenderer renderer, List<NoteStop> selectedNoteStops) {
		super(renderer);
		// Copied so that later changes to the caller's selection list do not alter what this
		// command deletes.
		this.noteStops = new ArrayList<>();
		this.noteStops.addAll(selectedNoteStops);
		// The selection must not be empty, because get(0) throws IndexOutOfBoundsException
		// otherwise. Every search below uses only the track of this first stop.
		NoteTrack trackContainingNoteStop = this.renderer.getSong().getTrackContainingNoteStop(this.noteStops.get(0));
		List<NoteStop> allNoteStopsBeforeNoteStop;
		List<NoteStop> allNoteStopsAfterNoteStop;
		// For slurs, crescendos and diminuendos that are only partly inside the selection,
		// remember the matching start before or end after the deleted note stops.
		for(int i = 0; i < this.noteStops.size(); i++) {
			NoteStop noteStop = this.noteStops.get(i);
			// The scan from the front stops at the first selected SLUR_START, so only ends seen
			// before it trigger a search. Example: for selected stops [plain, SLUR_END,
			// SLUR_START], the SLUR_END starts the backward search and the SLUR_START ends the
			// loop.
			if(noteStop.getSlurType() == SlurType.SLUR_START) {
				break;
			}
			if(noteStop.getSlurType() == SlurType.SLUR_END) {
				allNoteStopsBeforeNoteStop = trackContainingNoteStop.getAllNoteStopsBeforeNoteStop(noteStop);
				// Walks backwards so the nearest SLUR_START before the end is taken; if there is
				// none, the field stays null. A later SLUR_END in the same scan repeats the search
				// and overwrites the result.
				for(int j = allNoteStopsBeforeNoteStop.size() - 1; j >= 0; j--) {
					NoteStop prevNoteStop = allNoteStopsBeforeNoteStop.get(j);
					if(prevNoteStop.getSlurType() == SlurType.SLUR_START) {
						this.noteStopSlurStartBefore = prevNoteStop;
						break;
					}
				}
			}
		}
		// Mirror of the scan above. It runs from the last selected stop backwards and halts at the
		// first SLUR_END; each SLUR_START met before that searches forward for the nearest
		// SLUR_END after it.
		for(int i = this.noteStops.size() - 1; i >= 0; i--) {
			NoteStop noteStop = this.noteStops.get(i);
			if(noteStop.getSlurType() == SlurType.SLUR_END) {
				break;
			}
			if(noteStop.getSlurType() == SlurType.SLUR_START) {
				allNoteStopsAfterNoteStop = trackContainingNoteStop.getAllNoteStopsAfterNoteStop(noteStop);
				for(int j = 0; j < allNoteStopsAfterNoteStop.size(); j++) {
					NoteStop nextNoteStop = allNoteStopsAfterNoteStop.get(j);
					if(nextNoteStop.getSlurType() == SlurType.SLUR_END) {
						this.noteStopSlurEndAfter = nextNoteStop;
						break;
					}
				}
			}
		}


		// The same pair of scans for crescendo marks, read from getGradualChange instead of
		// getSlurType, with results stored in the Cres fields.
		for(int i = 0; i < this.noteStops.size(); i++) {
			NoteStop noteStop = this.noteStops.get(i);
			if(noteStop.getGradualChange() == GradualChange.CRESCENDO_START) {
				break;
			}
			if(noteStop.getGradualChange() == GradualChange.CRESCENDO_END) {
				allNoteStopsBeforeNoteStop = trackContainingNoteStop.getAllNoteStopsBeforeNoteStop(noteStop);
				for(int j = allNoteStopsBeforeNoteStop.size() - 1; j >= 0; j--) {
					NoteStop prevNoteStop = allNoteStopsBeforeNoteStop.get(j);
					if(prevNoteStop.getGradualChange() == GradualChange.CRESCENDO_START) {
						this.noteStopCresStartBefore = prevNoteStop;
						break;
					}
				}
			}
		}
		for(int i = this.noteStops.size() - 1; i >= 0; i--) {
			NoteStop noteStop = this.noteStops.get(i);
			if(noteStop.getGradualChange() == GradualChange.CRESCENDO_END) {
				break;
			}
			if(noteStop.getGradualChange() == GradualChange.CRESCENDO_START) {
				allNoteStopsAfterNoteStop = trackContainingNoteStop.getAllNoteStopsAfterNoteStop(noteStop);
				for(int j = 0; j < allNoteStopsAfterNoteStop.size(); j++) {
					NoteStop nextNoteStop = allNoteStopsAfterNoteStop.get(j);
					if(nextNoteStop.getGradualChange() == GradualChange.CRESCENDO_END) {
						this.noteStopCresEndAfter = nextNoteStop;
						break;
					}
				}
			}
		}


		// The same pair again for diminuendo marks. Crescendo and diminuendo share the
		// gradual-change property, but each scan reacts only to its own two values.
		for(int i = 0; i < this.noteStops.size(); i++) {
			NoteStop noteStop = this.noteStops.get(i);
			if(noteStop.getGradualChange() == GradualChange.DIMINUENDO_START) {
				break;
			}
			if(noteStop.getGradualChange() == GradualChange.DIMINUENDO_END) {
				allNoteStopsBeforeNoteStop = trackContainingNoteStop.getAllNoteStopsBeforeNoteStop(noteStop);
				for(int j = allNoteStopsBeforeNoteStop.size() - 1; j >= 0; j--) {
					NoteStop prevNoteStop = allNoteStopsBeforeNoteStop.get(j);
					if(prevNoteStop.getGradualChange() == GradualChange.DIMINUENDO_START) {
						this.noteStopDimStartBefore = prevNoteStop;
						break;
					}
				}
			}
		}
		for(int i = this.noteStops.size() - 1; i >= 0; i--) {
			NoteStop noteStop = this.noteStops.get(i);
			if(noteStop.getGradualChange() == GradualChange.DIMINUENDO_END) {
				break;
			}
			if(noteStop.getGradualChange() == GradualChange.DIMINUENDO_START) {
				allNoteStopsAfterNoteStop = trackContainingNoteStop.getAllNoteStopsAfterNoteStop(noteStop);
				for(int j = 0; j < allNoteStopsAfterNoteStop.size(); j++) {
					NoteStop nextNoteStop = allNoteStopsAfterNoteStop.get(j);
					if(nextNoteStop.getGradualChange() == GradualChange.DIMINUENDO_END) {
						this.noteStopDimEndAfter = nextNoteStop;
						break;
					}
				}
			}
		}
	}

	@Override
	public void execute() {
		// The renderer performs the deletion; it receives this command so it can read the
		// selection and the endpoints saved in the constructor.
		this.renderer.executeDeleteNoteStopsCommand(this);
	}

	@Override
	public void undo() {
		// Restoration is also left to the renderer, working from the same command object that was
		// used for execute.
		this.renderer.undoDeleteNoteStopsCommand(this);
	}

	@Override
	public void redo() {
		// The endpoints are not searched again, so redo uses the ones captured in the constructor.
		this.execute();
	}

	/**
	 * Returns the command's own list rather than a copy, so changes made by the caller alter what
	 * undo and redo act on.
	 */
	public List<NoteStop> getNoteStops() {
		return noteStops;
	}

	/**
	 * Stores the given list object itself without copying it, unlike the constructor.
	 */
	public void setNoteStops(List<NoteStop> noteStops) {
		this.noteStops = noteStops;
	}

	public NoteStop getNoteStopBefore() {
		return noteStopBefore;
	}

	public void setNoteStopBefore(NoteStop noteStopBefore) {
		this.noteStopBefore = noteStopBefore;
	}

	public NoteStop getNoteStopSlurStartBefore() {
		return noteStopSlurStartBefore;
	}

	public void setNoteStopSlurStartBefore(NoteStop noteStopSlurStartBefore) {
		this.noteStopSlurStartBefore = noteStopSlurStartBefore;
	}

	public NoteStop getNoteStopSlurEndAfter() {
		return noteStopSlurEndAfter;
	}

	public void setNoteStopSlurEndAfter(NoteStop noteStopSlurEndAfter) {
		this.noteStopSlurEndAfter = noteStopSlurEndAfter;
	}
	
	public NoteStop getNoteStopCresStartBefore() {
		return noteStopCresStartBefore;
	}

	public void setNoteStopCresStartBefore(NoteStop noteStopCresStartBefore) {
		this.noteStopCresStartBefore = noteStopCresStartBefore;
	}

	public NoteStop getNoteStopCresEndAfter() {
		return noteStopCresEndAfter;
	}

	public void setNoteStopCresEndAfter(NoteStop noteStopCresEndAfter) {
		this.noteStopCresEndAfter = noteStopCresEndAfter;
	}
	
	public NoteStop getNoteStopDimStartBefore() {
		return noteStopDimStartBefore;
	}

	public void setNoteStopDimStartBefore(NoteStop noteStopDimStartBefore) {
		this.noteStopDimStartBefore = noteStopDimStartBefore;
	}

	public NoteStop getNoteStopDimEndAfter() {
		return noteStopDimEndAfter;
	}

	public void setNoteStopDimEndAfter(NoteStop noteStopDimEndAfter) {
		this.noteStopDimEndAfter = noteStopDimEndAfter;
	}
	
	public NoteTrack getTrack() {
		return track;
	}

	public void setTrack(NoteTrack track) {
		this.track = track;
	}

	public boolean isOriginNoteStopAfterSlurred() {
		return originNoteStopAfterSlurred;
	}

	public void setOriginNoteStopAfterSlurred(boolean originNoteStopAfterSlurred) {
		this.originNoteStopAfterSlurred = originNoteStopAfterSlurred;
	}

	public int getMeasureIndex() {
		return measureIndex;
	}

	public void setMeasureIndex(int measureIndex) {
		this.measureIndex = measureIndex;
	}

	public List<Measure> getMeasures() {
		return measures;
	}

	public void setMeasures(List<Measure> measures) {
		this.measures = measures;
	}

	public List<List<NoteStop>> getListMeasureNoteStops() {
		return listMeasureNoteStops;
	}

	public void setListMeasureNoteStops(List<List<NoteStop>> listMeasureNoteStops) {
		this.listMeasureNoteStops = listMeasureNoteStops;
	}

	public List<List<Measure>> getListDeletedMeasureColumns() {
		return listDeletedMeasureColumns;
	}

	public void setListDeletedMeasureColumns(List<List<Measure>> listDeletedMeasureColumns) {
		this.listDeletedMeasureColumns = listDeletedMeasureColumns;
	}

	public List<Integer> getIndicesDeletedMeasureColumns() {
		return indicesDeletedMeasureColumns;
	}

	public void setIndicesDeletedMeasureColumns(List<Integer> indicesDeletedMeasureColumns) {
		this.indicesDeletedMeasureColumns = indicesDeletedMeasureColumns;
	}

	public List<Measure> getDeletedEmptyMeasuresOfTrack() {
		return deletedEmptyMeasuresOfTrack;
	}

	public void setDeletedEmptyMeasuresOfTrack(List<Measure> deletedEmptyMeasuresOfTrack) {
		this.deletedEmptyMeasuresOfTrack = deletedEmptyMeasuresOfTrack;
	}
}
