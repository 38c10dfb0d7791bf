// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): tempo in microseconds per quarter note.
package com.pdrogfer.mididroid.event.meta;

public class Tempo extends MetaEvent {
    public static final int DEFAULT_MPQN = 500000;
    private int mMPQN;

    public Tempo() {
        this(0, 0, DEFAULT_MPQN);
    }

    public Tempo(long tick, long delta, int mpqn) {
        super(tick, delta, TEMPO);
        mMPQN = mpqn;
    }

    public int getMpqn() { return mMPQN; }
    public float getBpm() { return 60000000f / mMPQN; }
    public void setMpqn(int mpqn) { mMPQN = mpqn; }
    /**
     * The rate rounds to the nearest microsecond here, while the library's Tempo truncates: 70 bpm
     * gives 857143 here and 857142 there.
     */
    public void setBpm(float bpm) { mMPQN = Math.round(60000000f / bpm); }

    @Override
    protected byte[] getData() {
        return new byte[]{(byte) (mMPQN >> 16), (byte) (mMPQN >> 8), (byte) mMPQN};
    }
}
