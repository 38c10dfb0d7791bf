// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): channel pressure.
package com.pdrogfer.mididroid.event;

public class ChannelAftertouch extends ChannelEvent {
    public ChannelAftertouch(long tick, int channel, int amount) {
        super(tick, 0, CHANNEL_AFTERTOUCH, channel, amount, 0);
    }

    public ChannelAftertouch(long tick, long delta, int channel, int amount) {
        super(tick, delta, CHANNEL_AFTERTOUCH, channel, amount, 0);
    }

    public int getAmount() { return mValue1; }
}
