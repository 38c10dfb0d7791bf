/*
 * Holds a list of note events alongside a channel, program and track index.
 */
package com.sc.scorecreator.render.helper;

import java.util.List;

class MIDIEventListForInstrument {
	
	public List<MIDINoteEvent> events;
	
	public int channel;
	
	public int program;
	
	public int trackIndex;
	
}
