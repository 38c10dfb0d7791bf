package com.sc.scorecreator.render.helper;

/**
 * tempo information
 * 
 */
public class TempoInfo {

	/**
	 * number of notes
	 */
	public int numberOfNotes;

	/**
	 * tempo
	 */
	public short tempo;

}
