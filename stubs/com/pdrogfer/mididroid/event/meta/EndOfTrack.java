// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): end of track (written by MidiTrack itself).
package com.pdrogfer.mididroid.event.meta;

public class EndOfTrack extends MetaEvent {
    public EndOfTrack(long tick, long delta) {
        super(tick, delta, END_OF_TRACK);
    }

    @Override
    protected byte[] getData() { return new byte[0]; }
}
