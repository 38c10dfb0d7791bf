package com.sc.scorecreator.render.helper;

/*
 * Details about a note that has stopped playing.
 */
class NoteOffEventInfo {
    /**
     * Time in 1920ths, with the MIDI index and channel of the stopped note.
     */
    public int num1920ths;
    public byte midiIndex;
    public byte channel;
};
