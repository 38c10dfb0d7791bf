package com.sc.scorecreator.render.helper;

/*
 * A single MIDI message.
 */
class MidiMessage {
    /**
     * One MIDI message: a status byte, then two data bytes.
     */
    byte eventTypeAndChanel;
    byte param1;
    byte param2;
}
