// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): program change.
package com.pdrogfer.mididroid.event;

public class ProgramChange extends ChannelEvent {
    public ProgramChange(long tick, int channel, int program) {
        super(tick, 0, PROGRAM_CHANGE, channel, program, 0);
    }

    public ProgramChange(long tick, long delta, int channel, int program) {
        super(tick, delta, PROGRAM_CHANGE, channel, program, 0);
    }

    public int getProgramNumber() { return mValue1; }
}
