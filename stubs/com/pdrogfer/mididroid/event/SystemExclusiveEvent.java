// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): sysex event (kept, written back as read).
package com.pdrogfer.mididroid.event;

import java.io.ByteArrayOutputStream;

public class SystemExclusiveEvent extends MidiEvent {
    private final int mType;
    private final byte[] mData;

    public SystemExclusiveEvent(int type, long tick, long delta, byte[] data) {
        super(tick, delta);
        // Any type byte is kept as given here, while the library's class replaces a type other
        // than 0xF0 or 0xF7 with 0xF0.
        mType = type;
        mData = data;
    }

    public byte[] getData() { return mData; }

    @Override
    public byte[] getEventBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(mType);
        com.pdrogfer.mididroid.event.meta.MetaEvent.writeLength(out, mData.length);
        out.write(mData, 0, mData.length);
        return out.toByteArray();
    }
}
