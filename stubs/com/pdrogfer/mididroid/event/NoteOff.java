// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): NoteOff channel event.
package com.pdrogfer.mididroid.event;

public class NoteOff extends ChannelEvent {
    public NoteOff(long tick, int channel, int note, int velocity) {
        super(tick, 0, NOTE_OFF, channel, note, velocity);
    }

    public NoteOff(long tick, long delta, int channel, int note, int velocity) {
        super(tick, delta, NOTE_OFF, channel, note, velocity);
    }

    public int getNoteValue() { return mValue1; }
    public int getVelocity() { return mValue2; }
}
