/*
 * Note number, channel and float duration for one MIDI note.
 */
package com.sc.scorecreator.render.helper;

class MIDINoteMessage {
	
	public float duration;
	
	public int channel;
	
	public int note;
	
}
