// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): time signature (denominator stored as a power of 2).
package com.pdrogfer.mididroid.event.meta;

public class TimeSignature extends MetaEvent {
    public static final int DEFAULT_METER = 24;
    public static final int DEFAULT_DIVISION = 8;
    private int mNumerator;
    private int mDenominator;
    private int mMeter;
    private int mDivision;

    public TimeSignature() {
        this(0, 0, 4, 4, DEFAULT_METER, DEFAULT_DIVISION);
    }

    public TimeSignature(long tick, long delta, int num, int den, int meter, int div) {
        super(tick, delta, TIME_SIGNATURE);
        mNumerator = num;
        mDenominator = log2(den);
        mMeter = meter;
        mDivision = div;
    }

    /**
     * Floors any value to a power of two, so 6 gives 2; the library's class maps only 2 up to 32
     * this way and gives 0 otherwise.
     */
    private static int log2(int den) {
        int p = 0;
        while ((1 << (p + 1)) <= den) p++;
        return p;
    }

    public int getNumerator() { return mNumerator; }
    /** The stored power of two: 2 for a quarter note. */
    public int getDenominatorValue() { return mDenominator; }
    public int getRealDenominator() { return 1 << mDenominator; }
    public int getMeter() { return mMeter; }
    public int getDivision() { return mDivision; }

    @Override
    protected byte[] getData() {
        return new byte[]{(byte) mNumerator, (byte) mDenominator, (byte) mMeter, (byte) mDivision};
    }
}
