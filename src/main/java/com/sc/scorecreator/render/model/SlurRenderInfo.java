package com.sc.scorecreator.render.model;

/* This simple class holds the slur render info for a group of notes: the start and end points of the slur,
 * how many notes it covers and its direction.
 */
public class SlurRenderInfo
{
	/**
	 * All four coordinates and numOfSlurredNotes default to 0 until set.
	 */
	public float	x1, x2, y1, y2;
	// Number of notes covered by the slur.
	public int		numOfSlurredNotes;
	public boolean	slurUp;
}
