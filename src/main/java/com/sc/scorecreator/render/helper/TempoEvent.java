package com.sc.scorecreator.render.helper;

/**
 * special extended event that contains tempo data
 */
class TempoEvent extends MIDIChannelEvent {
	public short tempo;
}
