/*
 * Plain mutable record for one group of MIDI note events: its position, span, summed duration,
 * tuplet type and whether a rest must lead it.
 */
package com.sc.scorecreator.render.helper;

import com.sc.scorecreator.model.music.TupletType;

import java.util.List;

class DurationGroupInfo {

	public int index;

	public int span;

	public float totalDuration;

	public List<MIDINoteEvent> eventsForGroup;
	
	public boolean needRestNoteAtBeginning;
	
	public TupletType tupletType;
	
}
