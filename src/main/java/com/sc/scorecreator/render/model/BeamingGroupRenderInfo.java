package com.sc.scorecreator.render.model;

import java.util.List;

/**
 * Per-group layout data. Every list setter stores the caller's list as given, so later changes to
 * that list show up here, and anything unset stays null.
 */
public class BeamingGroupRenderInfo {
	// Beaming Group
	private BeamingGroup beamingGroup;

	// NoteStopRenderInfo/Stem list
	private List<NoteStopRenderInfo> noteStopRenderInfos;

	// The X coordinates: for vertical stem
	private List<Float> xCoordinates;

	// The first Y coordinates: for beams
	private List<Float> y1Coordinates;

	// The second Y coordinates: for beams
	private List<Float> y2Coordinates;

	// The slope and intercept of beaming line
	private float slope;
	private float intercept;

	// The stem direction of this beaming group
	private boolean stemUp;

	public BeamingGroup getBeamingGroup() {
		return beamingGroup;
	}

	public void setBeamingGroup(BeamingGroup beamingGroup) {
		this.beamingGroup = beamingGroup;
	}

	public List<NoteStopRenderInfo> getNoteStopRenderInfos() {
		return noteStopRenderInfos;
	}

	public void setNoteStopRenderInfos(List<NoteStopRenderInfo> noteStopRenderInfos) {
		this.noteStopRenderInfos = noteStopRenderInfos;
	}

	public List<Float> getXCoordinates() {
		return xCoordinates;
	}

	public void setXCoordinates(List<Float> xCoordinates) {
		this.xCoordinates = xCoordinates;
	}

	public List<Float> getY1Coordinates() {
		return y1Coordinates;
	}

	public void setY1Coordinates(List<Float> yCoordinates) {
		this.y1Coordinates = yCoordinates;
	}
	
	public List<Float> getY2Coordinates() {
		return y2Coordinates;
	}

	public void setY2Coordinates(List<Float> yCoordinates) {
		this.y2Coordinates = yCoordinates;
	}

	/**
	 * The slope is read and written as A and the intercept as B, the same naming as LineEquation's
	 * y = a * x + b.
	 */
	public float getA() {
		return slope;
	}

	public void setA(float slope) {
		this.slope = slope;
	}

	public float getB() {
		return intercept;
	}

	public void setB(float intercept) {
		this.intercept = intercept;
	}

	public boolean isStemUp() {
		return stemUp;
	}

	public void setStemUp(boolean stemUp) {
		this.stemUp = stemUp;
	}

}
