/*
 * Pairs a mididroid MetaEvent with a float timestamp; KeySignatureEvent extends it.
 */
package com.sc.scorecreator.render.helper;

import com.pdrogfer.mididroid.event.meta.MetaEvent;

class MIDIChannelEvent {
	
	public MetaEvent event;
		
	public float timestamp;
	
}
