/*
 * A raw ArrayList that also holds a time-signature channel event and its own separate list of note
 * events.
 */
package com.sc.scorecreator.render.helper;

import java.util.ArrayList;
import java.util.List;

class MIDIEventListForMeasureGroup extends ArrayList {

	public MIDIChannelEvent timeSignatureEvent;
	
	public List<MIDINoteEvent> events;
		
}
