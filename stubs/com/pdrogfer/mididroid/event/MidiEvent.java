// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): base of all events, ordered by tick.
package com.pdrogfer.mididroid.event;

public abstract class MidiEvent implements Comparable<MidiEvent> {
    private static long counter;
    protected long mTick;
    protected long mDelta;
    private final long order;

    protected MidiEvent(long tick, long delta) {
        mTick = tick;
        mDelta = delta;
        synchronized (MidiEvent.class) { order = counter++; }
    }

    public long getTick() { return mTick; }
    public long getDelta() { return mDelta; }
    public void setDelta(long delta) { mDelta = delta; }

    /** Status byte and data, without the delta time. */
    public abstract byte[] getEventBytes();

    @Override
    public int compareTo(MidiEvent other) {
        if (mTick != other.mTick) return mTick < other.mTick ? -1 : 1;
        return Long.compare(order, other.order);
    }
}
