// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): a meta event kept as raw data.
package com.pdrogfer.mididroid.event.meta;

public class GenericMetaEvent extends MetaEvent {
    private final byte[] mData;

    public GenericMetaEvent(long tick, long delta, int type, byte[] data) {
        super(tick, delta, type);
        mData = data;
    }

    @Override
    protected byte[] getData() { return mData; }
}
