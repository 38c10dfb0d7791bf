/*
 * Holds everything needed to draw one measure: the measure itself, note stops, beaming, tuplet and
 * slur lists for two layers, repeat and ending marks, bar line, marker, signature info and
 * horizontal sizes. MeasureColumnRenderInfo fills one per measure, adding note stops through the
 * add methods and setting the rest directly. Layer 1 data lives in the unsuffixed members and
 * layer 2 data in the members ending in 2. The only derived value is getXCenterContent, computed
 * from width and xSignatureEnd.
 */
package com.sc.scorecreator.render.model;

import com.sc.scorecreator.model.music.BarLine;
import com.sc.scorecreator.model.music.Ending;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.RepeatDirection;

import java.util.ArrayList;
import java.util.List;

public class MeasureRenderInfo {
	// The measure
	private Measure measure;
	
	/**
	 * MeasureColumnRenderInfo leaves this false; only setSelected changes it.
	 */
	private boolean selected;
	
	// Measure mode
	private boolean repeatedMeasure;
	
	/**
	 * Copied from the measure's own repeat flags by MeasureColumnRenderInfo.
	 */
	private boolean repeatBegin;
	
	private boolean repeatEnd;

	/**
	 * Column-wide flag, copied in from MeasureColumnRenderInfo.
	 */
	private boolean endingStop;
	
	// Repeated jump when playing
	private RepeatDirection repeatDirection = RepeatDirection.NONE;	
	
	// Ending
	private Ending ending = Ending.ENDING_NONE; 
	
	// Bar line
	private BarLine barLine = BarLine.BARLINE_SINGLE;

	// NoteStopRenderInfo list;
	private List<NoteStopRenderInfo> noteStopRenderInfos = new ArrayList<NoteStopRenderInfo>();
	/**
	 * Both note stop lists start empty rather than null so the add methods can append at once; a
	 * setter can still install null, which the add methods then replace.
	 */
	private List<NoteStopRenderInfo> noteStopRenderInfos2  = new ArrayList<NoteStopRenderInfo>();
	
	// Note slurs
	private List<Boolean> noteSlurs;
	/**
	 * Slur lists start null and stay so unless setNoteSlurs or setNoteSlurs2 is called.
	 */
	private List<Boolean> noteSlurs2;
	
	// Beaming group list
	private List<BeamingGroup> measureBeamingGroups;
	/**
	 * Layer 2 beaming groups, from the column's second beaming list.
	 */
	private List<BeamingGroup> measureBeamingGroups2;
	
	// Tuplet group list
	private List<TupletGroup> measureTupletGroups;
	/**
	 * Layer 2 tuplet groups, from the column's second tuplet list.
	 */
	private List<TupletGroup> measureTupletGroups2;
	
	// left Signature width
	private float xSignatureEnd;

	// left Repeat width
	private float xRepeatBegin;
	
	// Whether to show tempo
	private boolean showTempo;	
		
	// Measure marker
	private String measureMarker;
	
	/****** SIGNATURE BEGINS ******/
	private TextRenderInfo clefAndToneRenderInfo;
	
	/**
	 * Null unless the column held a non-null entry for this measure.
	 */
	private TimeSignatureRenderInfo timeSignatureRenderInfo;
	/****** SIGNATURE ENDS ******/	
	
	private float width;
	
	/**
	 * Appends in call order, so layer 1 stops follow the row order of MeasureColumnRenderInfo;
	 * recreates the list if a setter left it null.
	 */
	public void addNoteStopRenderInfo(NoteStopRenderInfo noteStopRenderInfo) {
		if (noteStopRenderInfos == null) {
			noteStopRenderInfos = new ArrayList<NoteStopRenderInfo>();
		}
		noteStopRenderInfos.add(noteStopRenderInfo);
	}
	
	/**
	 * Same as addNoteStopRenderInfo but for layer 2, fed by the second entry of each two-layer
	 * stop.
	 */
	public void addNoteStopRenderInfo2(NoteStopRenderInfo noteStopRenderInfo) {
		if (noteStopRenderInfos2 == null) {
			noteStopRenderInfos2 = new ArrayList<NoteStopRenderInfo>();
		}
		noteStopRenderInfos2.add(noteStopRenderInfo);		
	}	
	
	// Horizontal center of the content area after the signature
	public float getXCenterContent() {		
		// Midpoint between the signature end and the right edge. Example: width 200 and
		// xSignatureEnd 40 give 40 + 160 / 2 = 120; with xSignatureEnd 0 the result is width / 2.
		return xSignatureEnd + (width - xSignatureEnd) / 2;
	}
	
	public Measure getMeasure() {
		return measure;
	}

	public void setMeasure(Measure measure) {
		this.measure = measure;
	}

	public List<BeamingGroup> getMeasureBeamingGroups() {
		return measureBeamingGroups;
	}

	public void setMeasureBeamingGroups(List<BeamingGroup> measureBeamingGroups) {
		this.measureBeamingGroups = measureBeamingGroups;
	}

	public List<BeamingGroup> getMeasureBeamingGroups2() {
		return measureBeamingGroups2;
	}

	public void setMeasureBeamingGroups2(List<BeamingGroup> measureBeamingGroups2) {
		this.measureBeamingGroups2 = measureBeamingGroups2;
	}
	
	public List<TupletGroup> getMeasureTupletGroups() {
		return measureTupletGroups;
	}

	public void setMeasureTupletGroups(List<TupletGroup> measureTupletGroups) {
		this.measureTupletGroups = measureTupletGroups;
	}

	public List<TupletGroup> getMeasureTupletGroups2() {
		return measureTupletGroups2;
	}

	public void setMeasureTupletGroups2(List<TupletGroup> measureTupletGroups2) {
		this.measureTupletGroups2 = measureTupletGroups2;
	}	

	public float getxSignatureEnd() {
		return xSignatureEnd;
	}

	public void setxSignatureEnd(float xSignatureEnd) {
		this.xSignatureEnd = xSignatureEnd;
	}

	/**
	 * Null unless the measure had a non-empty marker.
	 */
	public String getMeasureMarker() {
		return measureMarker;
	}

	public void setMeasureMarker(String measureMarker) {
		this.measureMarker = measureMarker;
	}
		
	public TextRenderInfo getClefAndToneRenderInfo() {
		return clefAndToneRenderInfo;
	}

	public void setClefAndToneRenderInfo(TextRenderInfo clefAndToneRenderInfo) {
		this.clefAndToneRenderInfo = clefAndToneRenderInfo;
	}

	public TimeSignatureRenderInfo getTimeSignatureRenderInfo() {
		return timeSignatureRenderInfo;
	}

	public void setTimeSignatureRenderInfo(
			TimeSignatureRenderInfo timeSignatureRenderInfo) {
		this.timeSignatureRenderInfo = timeSignatureRenderInfo;
	}

	/**
	 * Returns the field itself, so changes by the caller show up here.
	 */
	public List<NoteStopRenderInfo> getNoteStopRenderInfos() {
		return noteStopRenderInfos;
	}

	public void setNoteStopRenderInfos(List<NoteStopRenderInfo> noteStopRenderInfos) {
		this.noteStopRenderInfos = noteStopRenderInfos;
	}

	public List<NoteStopRenderInfo> getNoteStopRenderInfos2() {
		return noteStopRenderInfos2;
	}

	public void setNoteStopRenderInfos2(
			List<NoteStopRenderInfo> noteStopRenderInfos2) {
		this.noteStopRenderInfos2 = noteStopRenderInfos2;
	}
	
	public List<Boolean> getNoteSlurs() {
		return noteSlurs;
	}

	public void setNoteSlurs(List<Boolean> noteSlurs) {
		this.noteSlurs = noteSlurs;
	}

	public List<Boolean> getNoteSlurs2() {
		return noteSlurs2;
	}

	public void setNoteSlurs2(List<Boolean> noteSlurs2) {
		this.noteSlurs2 = noteSlurs2;
	}	
	
	/**
	 * Reads the same field as getxSignatureEnd.
	 */
	public float getXSignatureEnd() {
		return xSignatureEnd;
	}

	public void setXSignatureEnd(float xSignatureEnd) {
		this.xSignatureEnd = xSignatureEnd;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public boolean isRepeatedMeasure() {
		return repeatedMeasure;
	}

	public void setRepeatedMeasure(boolean repeatedMeasure) {
		this.repeatedMeasure = repeatedMeasure;
	}

	public boolean isRepeatBegin() {
		return repeatBegin;
	}

	public void setRepeatBegin(boolean repeatBegin) {
		this.repeatBegin = repeatBegin;
	}

	public boolean isRepeatEnd() {
		return repeatEnd;
	}

	public void setRepeatEnd(boolean repeatEnd) {
		this.repeatEnd = repeatEnd;
	}

	public boolean isEndingStop() {
		return endingStop;
	}

	public void setEndingStop(boolean endingStop) {
		this.endingStop = endingStop;
	}

	public RepeatDirection getRepeatDirection() {
		return repeatDirection;
	}

	public void setRepeatDirection(RepeatDirection repeatDirection) {
		this.repeatDirection = repeatDirection;
	}

	public Ending getEnding() {
		return ending;
	}

	public void setEnding(Ending ending) {
		this.ending = ending;
	}

	public BarLine getBarLine() {
		return barLine;
	}

	public void setBarLine(BarLine barLine) {
		this.barLine = barLine;
	}

	/**
	 * Shared by every measure of a column, since the column copies one value to all.
	 */
	public float getxRepeatBegin() {
		return xRepeatBegin;
	}

	public void setxRepeatBegin(float xRepeatBegin) {
		this.xRepeatBegin = xRepeatBegin;
	}

	public boolean isShowTempo() {
		return showTempo;
	}

	public void setShowTempo(boolean showTempo) {
		this.showTempo = showTempo;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	
}
