// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): key signature (sharps > 0, flats < 0; scale 0 major, 1 minor).
package com.pdrogfer.mididroid.event.meta;

public class KeySignature extends MetaEvent {
    public static final int SCALE_MAJOR = 0;
    public static final int SCALE_MINOR = 1;
    private int mKey;
    private int mScale;

    public KeySignature(long tick, long delta, int key, int scale) {
        super(tick, delta, KEY_SIGNATURE);
        mKey = Math.max(-7, Math.min(7, (byte) key));
        mScale = scale;
    }

    public int getKey() { return mKey; }
    public int getScale() { return mScale; }

    @Override
    protected byte[] getData() { return new byte[]{(byte) mKey, (byte) mScale}; }
}
