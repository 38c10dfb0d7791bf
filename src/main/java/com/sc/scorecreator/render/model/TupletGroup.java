package com.sc.scorecreator.render.model;

import com.sc.scorecreator.model.music.TupletType;

/**
 * The note stops of one measure layer that form a tuplet: the indexes of its first and last stop
 * and its tuplet type.
 */
public class TupletGroup {
	private int begin;
	private int end;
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

	public TupletType getTupletType() {
		return tupletType;
	}

	public void setTupletType(TupletType tupletType) {
		this.tupletType = tupletType;
	}
}
