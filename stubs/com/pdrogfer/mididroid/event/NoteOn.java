// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): NoteOn channel event.
package com.pdrogfer.mididroid.event;

public class NoteOn extends ChannelEvent {
    public NoteOn(long tick, int channel, int note, int velocity) {
        super(tick, 0, NOTE_ON, channel, note, velocity);
    }

    public NoteOn(long tick, long delta, int channel, int note, int velocity) {
        super(tick, delta, NOTE_ON, channel, note, velocity);
    }

    public int getNoteValue() { return mValue1; }
    public int getVelocity() { return mValue2; }
}
