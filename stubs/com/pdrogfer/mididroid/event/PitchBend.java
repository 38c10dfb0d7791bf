// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): pitch bend, 14-bit amount (8192 = centre).
package com.pdrogfer.mididroid.event;

public class PitchBend extends ChannelEvent {
    public PitchBend(long tick, int channel, int lsb, int msb) {
        super(tick, 0, PITCH_BEND, channel, lsb, msb);
    }

    public PitchBend(long tick, long delta, int channel, int lsb, int msb) {
        super(tick, delta, PITCH_BEND, channel, lsb, msb);
    }

    public int getLeastSignificantBits() { return mValue1; }
    public int getMostSignificantBits() { return mValue2; }
    public int getBendAmount() { return (mValue2 & 0x7F) << 7 | (mValue1 & 0x7F); }
}
