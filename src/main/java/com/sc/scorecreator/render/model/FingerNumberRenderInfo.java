/*
 * Stores the layout data for one finger number mark: an x position, the single note it is attached
 * to, and two flags for whether that note is the highest or lowest; every member is a plain getter
 * or setter.
 */
package com.sc.scorecreator.render.model;

import com.sc.scorecreator.model.music.SingleNote;

public class FingerNumberRenderInfo {
	private float x;

	private SingleNote singleNote;
	
	/**
	 * Independent of lowestSingleNote; nothing here stops both from being true for a lone note.
	 */
	private boolean highestSingleNote;
	
	private boolean lowestSingleNote;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public SingleNote getSingleNote() {
		return singleNote;
	}

	public void setSingleNote(SingleNote singleNote) {
		this.singleNote = singleNote;
	}

	public boolean isHighestSingleNote() {
		return highestSingleNote;
	}

	public void setHighestSingleNote(boolean highestSingleNote) {
		this.highestSingleNote = highestSingleNote;
	}

	public boolean isLowestSingleNote() {
		return lowestSingleNote;
	}

	public void setLowestSingleNote(boolean lowestSingleNote) {
		this.lowestSingleNote = lowestSingleNote;
	}
}
