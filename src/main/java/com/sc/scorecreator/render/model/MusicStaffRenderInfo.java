package com.sc.scorecreator.render.model;

import java.util.List;

/**
 * Measures of one staff plus slur state carried over from the previous staff.
 */
public class MusicStaffRenderInfo {
	// MeasureRenderInfo list;
	private List<MeasureRenderInfo> measureRenderInfos;
	
	// Whether or not the last NoteStop of previous staff is slurred: opened, i.e., we should connect the first NoteStop with the previous one(s) with SLUR curve line(s).
	private boolean lastNoteStopLayer1OpenSlurred;
	
	/**
	 * Same as the layer 1 flag, for layer 2. Both start false, so no slur is carried over unless
	 * set.
	 */
	private boolean lastNoteStopLayer2OpenSlurred;	

	public List<MeasureRenderInfo> getMeasureRenderInfos() {
		return measureRenderInfos;
	}

	public void setMeasureRenderInfos(List<MeasureRenderInfo> measureRenderInfos) {
		this.measureRenderInfos = measureRenderInfos;
	}

	public boolean isLastNoteStopLayer1OpenSlurred() {
		return lastNoteStopLayer1OpenSlurred;
	}

	public void setLastNoteStopLayer1OpenSlurred(boolean lastNoteStopLayer1OpenSlurred) {
		this.lastNoteStopLayer1OpenSlurred = lastNoteStopLayer1OpenSlurred;
	}

	public boolean isLastNoteStopLayer2OpenSlurred() {
		return lastNoteStopLayer2OpenSlurred;
	}

	public void setLastNoteStopLayer2OpenSlurred(boolean lastNoteStopLayer2OpenSlurred) {
		this.lastNoteStopLayer2OpenSlurred = lastNoteStopLayer2OpenSlurred;
	}
	
}
