package com.sc.scorecreator.render.model;

/**
 * Public fields; smallestDuration stays 0 unless the caller sets it.
 */
public class MIDIImportOption {
	// The splitting index in the Sequence object.
	// When set to -1, the auto selection will be applied.
	public int splittingIndex = -1;
	
	// Smallest duration for the imported music score
	public float smallestDuration;
}
