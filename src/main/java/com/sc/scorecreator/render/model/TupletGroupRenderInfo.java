package com.sc.scorecreator.render.model;

import java.util.List;

/**
 * Where a tuplet group's bracket is drawn: its note stops, the two ends of the bracket line
 * (y = a * x + b), the gap left in the middle for the number, and whether the bracket is below
 * the notes.
 */
public class TupletGroupRenderInfo {

	private TupletGroup tupletGroup;
	private List<NoteStopRenderInfo> noteStopRenderInfos;
	private float x1, y1, x2, y2;
	private float xMiddle1, yMiddle1, xMiddle2, yMiddle2;
	private float a, b;
	private boolean tupletBarBelow;

	public TupletGroup getTupletGroup() {
		return tupletGroup;
	}

	public void setTupletGroup(TupletGroup tupletGroup) {
		this.tupletGroup = tupletGroup;
	}

	public List<NoteStopRenderInfo> getNoteStopRenderInfos() {
		return noteStopRenderInfos;
	}

	public void setNoteStopRenderInfos(List<NoteStopRenderInfo> noteStopRenderInfos) {
		this.noteStopRenderInfos = noteStopRenderInfos;
	}

	public float getX1() {
		return x1;
	}

	public void setX1(float x1) {
		this.x1 = x1;
	}

	public float getY1() {
		return y1;
	}

	public void setY1(float y1) {
		this.y1 = y1;
	}

	public float getX2() {
		return x2;
	}

	public void setX2(float x2) {
		this.x2 = x2;
	}

	public float getY2() {
		return y2;
	}

	public void setY2(float y2) {
		this.y2 = y2;
	}

	public float getXMiddle1() {
		return xMiddle1;
	}

	public void setXMiddle1(float xMiddle1) {
		this.xMiddle1 = xMiddle1;
	}

	public float getYMiddle1() {
		return yMiddle1;
	}

	public void setYMiddle1(float yMiddle1) {
		this.yMiddle1 = yMiddle1;
	}

	public float getXMiddle2() {
		return xMiddle2;
	}

	public void setXMiddle2(float xMiddle2) {
		this.xMiddle2 = xMiddle2;
	}

	public float getYMiddle2() {
		return yMiddle2;
	}

	public void setYMiddle2(float yMiddle2) {
		this.yMiddle2 = yMiddle2;
	}

	public void setA(float a) {
		this.a = a;
	}

	public void setB(float b) {
		this.b = b;
	}

	public void setTupletBarBelow(boolean tupletBarBelow) {
		this.tupletBarBelow = tupletBarBelow;
	}
}
