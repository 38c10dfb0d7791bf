/*
 * Holds the layout data for one note stop or rest: the note stop, its character render list, left
 * x and width, stem start and end points, a layout state number, and lists for grace note stops,
 * finger numbers and finger plucks. Grace stops use this same class, so the data can nest. Every
 * member is a plain accessor that stores or returns references without checks.
 */
package com.sc.scorecreator.render.model;

import android.graphics.Point;

import com.sc.scorecreator.model.music.NoteStop;

import java.util.List;

public class NoteStopRenderInfo {
	// The note stop
	private NoteStop noteStop;

	// Char information for the note stop or rest
	private List<CharRenderInfo> charRenderInfos;

	// The left position of this note stop
	private float x;
	/**
	 * Horizontal extent from x, so x + width is the right edge.
	 */
	private float width;
	
	// The stem start point
	private Point stemStart;
	
	// The stem end point
	private Point stemEnd;

	// Render state used during layout
	private int renderState;
	
	// Graced note stop render infos
	private List<NoteStopRenderInfo> gracedNoteStopRenderInfos;
	
	// Finger number infos
	private List<FingerNumberRenderInfo> fingerNumberRenderInfos;
	
	// Finger pluck infos
	private List<FingerPluckRenderInfo> fingerPluckRenderInfos;
	
	public NoteStop getNoteStop() {
		return noteStop;
	}

	public void setNoteStop(NoteStop noteStop) {
		this.noteStop = noteStop;
	}

	public List<CharRenderInfo> getCharRenderInfos() {
		return charRenderInfos;
	}

	public void setCharRenderInfos(List<CharRenderInfo> charRenderInfos) {
		this.charRenderInfos = charRenderInfos;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	/**
	 * android.graphics.Point holds int coordinates, so float positions such as x must be cast or
	 * rounded before a stem point is built.
	 */
	public Point getStemStart() {
		return stemStart;
	}

	public void setStemStart(Point stemStart) {
		this.stemStart = stemStart;
	}

	public Point getStemEnd() {
		return stemEnd;
	}

	public void setStemEnd(Point stemEnd) {
		this.stemEnd = stemEnd;
	}

	/**
	 * A plain int whose values get no meaning in this class.
	 */
	public int getRenderState() {
		return renderState;
	}

	public void setRenderState(int renderState) {
		this.renderState = renderState;
	}

	/**
	 * Each grace stop is itself a NoteStopRenderInfo and may carry its own grace, finger number
	 * and finger pluck lists.
	 */
	public List<NoteStopRenderInfo> getGracedNoteStopRenderInfos() {
		return gracedNoteStopRenderInfos;
	}

	public void setGracedNoteStopRenderInfos(
			List<NoteStopRenderInfo> gracedNoteStopRenderInfos) {
		this.gracedNoteStopRenderInfos = gracedNoteStopRenderInfos;
	}
	
	/**
	 * One entry per fingered single note, each with its own x and highest and lowest flags.
	 */
	public List<FingerNumberRenderInfo> getFingerNumberRenderInfos() {
		return fingerNumberRenderInfos;
	}

	public void setFingerNumberRenderInfos(
			List<FingerNumberRenderInfo> fingerNumberRenderInfos) {
		this.fingerNumberRenderInfos = fingerNumberRenderInfos;
	}	
	
	public List<FingerPluckRenderInfo> getFingerPluckRenderInfos() {
		return fingerPluckRenderInfos;
	}

	public void setFingerPluckRenderInfos(
			List<FingerPluckRenderInfo> fingerPluckRenderInfos) {
		this.fingerPluckRenderInfos = fingerPluckRenderInfos;
	}	

}
