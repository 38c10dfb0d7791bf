package com.sc.scorecreator.render.model;

import com.sc.scorecreator.model.music.SingleNote;

/**
 * One music-font character of a note stop (head, stem, flag, dot, accidental, rest): the
 * character, its x and y, whether y still has to be adjusted to the staff, and the single note it
 * belongs to, if any.
 */
public class CharRenderInfo {
	private char c;

	private float x;

	private float y;

	private boolean needAdjustY;

	private SingleNote singleNote;

	public CharRenderInfo() {
	}

	public CharRenderInfo(char c, float x) {
		this.c = c;
		this.x = x;
	}

	public CharRenderInfo(char c, float x, float y, boolean needAdjustY) {
		this.c = c;
		this.x = x;
		this.y = y;
		this.needAdjustY = needAdjustY;
	}

	public char getC() {
		return c;
	}

	public void setC(char c) {
		this.c = c;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public boolean isNeedAdjustY() {
		return needAdjustY;
	}

	public void setNeedAdjustY(boolean needAdjustY) {
		this.needAdjustY = needAdjustY;
	}

	public SingleNote getSingleNote() {
		return singleNote;
	}

	public void setSingleNote(SingleNote singleNote) {
		this.singleNote = singleNote;
	}
}
