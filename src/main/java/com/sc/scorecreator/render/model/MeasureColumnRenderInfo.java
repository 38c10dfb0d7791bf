/*
 * Gathers the render data for one column of measures and turns it into one MeasureRenderInfo per
 * measure, where index i in each per-measure list means the i-th measure of measureColumn.
 * getMeasureRenderInfoColumn builds the result in three passes: it creates each item with its
 * measure, the shared column width and any signature info; it spreads each note stop row across
 * the measures, splitting two-layer stops into layers 1 and 2; then it copies beaming and tuplet
 * groups, repeat, ending, bar line and marker data and the column-wide offsets and flags. The
 * measure list, note stop rows and four group lists must all be set first, since only the two
 * signature lists are null-checked.
 */
package com.sc.scorecreator.render.model;

import com.sc.scorecreator.model.music.Measure;

import java.util.ArrayList;
import java.util.List;

public class MeasureColumnRenderInfo {
	// Measure items in the column
	private List<Measure> measureColumn;
	
	/**
	 * Layer 1 beaming groups, one inner list per measure; each list ending in 2 feeds the matching
	 * ...2 setter of MeasureRenderInfo for layer 2.
	 */
	private List<List<BeamingGroup>> measureBeamingGroupsColumn;
	
	private List<List<BeamingGroup>> measureBeamingGroupsColumn2;
	
	private List<List<TupletGroup>> measureTupletGroupsColumn;

	private List<List<TupletGroup>> measureTupletGroupsColumn2;

	// Effective xSignatureEnd
	private float xSignatureEnd;
	
	// Effective xRepeatBegin
	private float xRepeatBegin;
	
	/**
	 * One entry per measure; an entry whose text is null or empty is skipped, so that measure gets
	 * no clef and tone info.
	 */
	private List<TextRenderInfo> clefAndToneRenderInfos;
	
	/**
	 * One entry per measure; a null entry leaves that measure's time signature unset.
	 */
	private List<TimeSignatureRenderInfo> timeSignatureRenderInfos;
	
	/**
	 * Each inner list is one note stop row: element i belongs to measure i, and null means the row
	 * has nothing in that measure.
	 */
	private List<List<NoteStopRenderInfo>> noteStopColumnRenderInfos;

	/**
	 * Column-wide value copied unchanged to every measure in the column.
	 */
	private boolean endingStop;
	
	private float width;
	
	private boolean showTempo;
	
	public List<MeasureRenderInfo> getMeasureRenderInfoColumn() {
		List<MeasureRenderInfo> measureRenderInfos = new ArrayList<MeasureRenderInfo>();
		
		// Create MeasureRenderInfo items
		for (int i = 0; i < measureColumn.size(); i ++) {
			MeasureRenderInfo mri = new MeasureRenderInfo();
			mri.setMeasure(measureColumn.get(i));
			// Every measure in the column gets the same width.
			mri.setWidth(width); // Column width applies to every measure in the column
			
			// Set signature render infos where present
			if (clefAndToneRenderInfos != null && clefAndToneRenderInfos.size() > i) {
				TextRenderInfo rri = clefAndToneRenderInfos.get(i);
				// A list shorter than measureColumn is allowed; measures past its end simply get
				// no clef and tone info.
				if (rri.getText() != null && rri.getText().length() > 0) {
					mri.setClefAndToneRenderInfo(rri);
				}
			}
			
			if (timeSignatureRenderInfos != null && timeSignatureRenderInfos.size() > i 
					&& timeSignatureRenderInfos.get(i) != null) {
				mri.setTimeSignatureRenderInfo(timeSignatureRenderInfos.get(i));
			}	
			
			measureRenderInfos.add(mri);
		}			
		
		// Sequentialize NoteStopRenderInfo
		for (List<NoteStopRenderInfo> noteStops : noteStopColumnRenderInfos) {
			// The row index picks the measure, so a row longer than measureColumn throws
			// IndexOutOfBoundsException. Example: rows [[a, b], [c, null]] give measure 0 the
			// stops a then c, and measure 1 only b, in row order.
			for (int i = 0; i < noteStops.size(); i ++) {
				MeasureRenderInfo mri = measureRenderInfos.get(i);
				if (noteStops.get(i) != null) {
					if (noteStops.get(i) instanceof TwoLayerNoteStopRenderInfo) {
						// A two-layer stop's first entry goes to layer 1 and its second to layer
						// 2, so its inner list needs at least two entries.
						List<NoteStopRenderInfo> noteStopRenderInfos = ((TwoLayerNoteStopRenderInfo) noteStops.get(i)).getNoteStopRenderInfos();
						mri.addNoteStopRenderInfo(noteStopRenderInfos.get(0));
						mri.addNoteStopRenderInfo2(noteStopRenderInfos.get(1));
					} else {
						mri.addNoteStopRenderInfo(noteStops.get(i));
					}
				}
			}
		}			

		// Set other elements
		for (int i = 0; i < measureColumn.size(); i ++) {
			Measure measure = measureColumn.get(i);
			// Always true, since the first pass added exactly one item per measure.
			if (i < measureRenderInfos.size()) {
				MeasureRenderInfo mri = measureRenderInfos.get(i);				
				mri.setMeasure(measure);
				// Each group list needs an entry at every index of measureColumn, or get(i)
				// throws.
				mri.setMeasureBeamingGroups(measureBeamingGroupsColumn.get(i));
				mri.setMeasureTupletGroups(measureTupletGroupsColumn.get(i));
				mri.setMeasureBeamingGroups2(measureBeamingGroupsColumn2.get(i));
				mri.setMeasureTupletGroups2(measureTupletGroupsColumn2.get(i));				
				mri.setRepeatBegin(measure.isRepeatBegin());
				mri.setRepeatEnd(measure.isRepeatEnd());
				mri.setRepeatDirection(measure.getRepeatDirection());
				mri.setEnding(measure.getEnding());

				mri.setBarLine(measure.getBarLine());
				// These offsets and flags belong to the column, so all measures in it share them.
				mri.setXSignatureEnd(xSignatureEnd);
				mri.setxRepeatBegin(xRepeatBegin);
				mri.setShowTempo(showTempo);
				mri.setEndingStop(endingStop);

				// measureMarker
				if (measure.getMarker() != null && measure.getMarker().length() > 0) {
					// Null or empty markers are skipped, leaving the item's marker null.
					mri.setMeasureMarker(measure.getMarker());
				}

			}
		}					

		return measureRenderInfos;
	}

	public List<Measure> getMeasureColumn() {
		return measureColumn;
	}

	public void setMeasureColumn(List<Measure> measureColumn) {
		this.measureColumn = measureColumn;
	}

	public List<List<BeamingGroup>> getMeasureBeamingGroupsColumn() {
		return measureBeamingGroupsColumn;
	}

	public void setMeasureBeamingGroupsColumn(
			List<List<BeamingGroup>> measureBeamingGroupsColumn) {
		this.measureBeamingGroupsColumn = measureBeamingGroupsColumn;
	}

	public List<List<BeamingGroup>> getMeasureBeamingGroupsColumn2() {
		return measureBeamingGroupsColumn2;
	}

	public void setMeasureBeamingGroupsColumn2(
			List<List<BeamingGroup>> measureBeamingGroupsColumn2) {
		this.measureBeamingGroupsColumn2 = measureBeamingGroupsColumn2;
	}

	public List<List<TupletGroup>> getMeasureTupletGroupsColumn() {
		return measureTupletGroupsColumn;
	}

	public void setMeasureTupletGroupsColumn(
			List<List<TupletGroup>> measureTupletGroupsColumn) {
		this.measureTupletGroupsColumn = measureTupletGroupsColumn;
	}

	public List<List<TupletGroup>> getMeasureTupletGroupsColumn2() {
		return measureTupletGroupsColumn2;
	}

	public void setMeasureTupletGroupsColumn2(
			List<List<TupletGroup>> measureTupletGroupsColumn2) {
		this.measureTupletGroupsColumn2 = measureTupletGroupsColumn2;
	}

	/**
	 * getxSignatureEnd and getXSignatureEnd read the same field, as do the two setters.
	 */
	public float getxSignatureEnd() {
		return xSignatureEnd;
	}

	public void setxSignatureEnd(float xSignatureEnd) {
		this.xSignatureEnd = xSignatureEnd;
	}

	public List<TextRenderInfo> getClefAndToneRenderInfos() {
		return clefAndToneRenderInfos;
	}

	public void setClefAndToneRenderInfos(List<TextRenderInfo> clefAndToneRenderInfos) {
		this.clefAndToneRenderInfos = clefAndToneRenderInfos;
	}

	public List<TimeSignatureRenderInfo> getTimeSignatureRenderInfos() {
		return timeSignatureRenderInfos;
	}

	public void setTimeSignatureRenderInfos(
			List<TimeSignatureRenderInfo> timeSignatureRenderInfos) {
		this.timeSignatureRenderInfos = timeSignatureRenderInfos;
	}

	public List<List<NoteStopRenderInfo>> getNoteStopColumnRenderInfos() {
		return noteStopColumnRenderInfos;
	}

	public void setNoteStopColumnRenderInfos(
			List<List<NoteStopRenderInfo>> noteStopColumnRenderInfos) {
		this.noteStopColumnRenderInfos = noteStopColumnRenderInfos;
	}

	public float getXSignatureEnd() {
		return xSignatureEnd;
	}

	public void setXSignatureEnd(float xSignatureEnd) {
		this.xSignatureEnd = xSignatureEnd;
	}

	public float getxRepeatBegin() {
		return xRepeatBegin;
	}

	public void setxRepeatBegin(float xRepeatBegin) {
		this.xRepeatBegin = xRepeatBegin;
	}

	public boolean isEndingStop() {
		return endingStop;
	}

	public void setEndingStop(boolean endingStop) {
		this.endingStop = endingStop;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public boolean isShowTempo() {
		return showTempo;
	}

	public void setShowTempo(boolean showTempo) {
		this.showTempo = showTempo;
	}	
	
}
