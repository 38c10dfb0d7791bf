// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): NoteAftertouch channel event.
package com.pdrogfer.mididroid.event;

public class NoteAftertouch extends ChannelEvent {
    public NoteAftertouch(long tick, int channel, int note, int amount) {
        super(tick, 0, NOTE_AFTERTOUCH, channel, note, amount);
    }

    public NoteAftertouch(long tick, long delta, int channel, int note, int amount) {
        super(tick, delta, NOTE_AFTERTOUCH, channel, note, amount);
    }

    public int getNoteValue() { return mValue1; }
    public int getAmount() { return mValue2; }
}
