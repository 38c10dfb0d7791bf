package com.sc.scorecreator.render.model;

/**
 * Plain holder with public fields; until assigned, a and b are 0.
 */
public class LineEquation {
	// Line equation: y = a * x + b;
	public float a;
	public float b;
}
