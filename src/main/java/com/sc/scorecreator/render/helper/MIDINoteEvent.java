/*
 * One timed note entry: a note message and a mididroid Lyrics event, with a float timestamp, track
 * index and tied and rest flags.
 */
package com.sc.scorecreator.render.helper;

import com.pdrogfer.mididroid.event.meta.Lyrics;

class MIDINoteEvent {
	
	public MIDINoteMessage midiNoteMessage;
	
	public Lyrics lyricEvent;
		
	public float timestamp;
	
	public int trackIndex;
	
	public boolean isTied;
	
	public boolean isRest;
	
}
