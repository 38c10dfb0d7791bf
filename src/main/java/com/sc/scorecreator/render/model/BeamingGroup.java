package com.sc.scorecreator.render.model;

import com.sc.scorecreator.model.music.TupletType;

/**
 * A run of note stops of one measure layer drawn under one beam: the indexes of its first and
 * last stop, the stem direction, and the tuplet type when the group comes from a tuplet.
 */
public class BeamingGroup {
	private int begin;
	private int end;
	private boolean stemUp;
	private TupletType tupletType;

	public int getBegin() {
		return begin;
	}

	public void setBegin(int begin) {
		this.begin = begin;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public boolean isStemUp() {
		return stemUp;
	}

	public void setStemUp(boolean stemUp) {
		this.stemUp = stemUp;
	}

	public TupletType getTupletType() {
		return tupletType;
	}

	public void setTupletType(TupletType tupletType) {
		this.tupletType = tupletType;
	}
}
