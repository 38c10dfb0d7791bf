/*
 * A MIDIChannelEvent with an added int program field.
 */
package com.sc.scorecreator.render.helper;

class KeySignatureEvent extends MIDIChannelEvent {

	public int program;

}
