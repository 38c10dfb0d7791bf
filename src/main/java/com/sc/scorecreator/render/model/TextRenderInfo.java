package com.sc.scorecreator.render.model;

/**
 * A text drawn at an x position in a measure, such as the clef and key header.
 */
public class TextRenderInfo {
	private String text;

	private float x;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}
}
