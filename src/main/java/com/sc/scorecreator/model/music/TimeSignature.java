/*
 * A meter as a numerator over a power-of-two denominator, plus a flag for showing it as text. It
 * converts the meter into quarter-note beats, a measure length in 1920ths, and a Timing for the
 * beat. equals and hashCode both use all three fields. The fields have setters, so an instance
 * used as a map key must not change afterwards.
 */
package com.sc.scorecreator.model.music;

import java.io.Serializable;

public class TimeSignature implements Serializable {

    /**
     * Powers of two from 2^0 to 2^6, the same values getBeatTiming and getDenominatorLog list.
     */
    public static final byte[] DENOMINATORS = {1, 2, 4, 8, 16, 32, 64};

    private byte numerator;        //the number before "/"
    private byte denominator;      //the number after "/"

    private boolean useTextIndicator = false;

    public TimeSignature(byte numerator, byte denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public TimeSignature(byte numerator, byte denominator, boolean useTextIndicator) {
        this.numerator = numerator;
        this.denominator = denominator;
        this.useTextIndicator = useTextIndicator;
    }

    /**
     * Builds the denominator as 2^log, so log 3 gives 8. The double from Math.pow is cast to byte,
     * so log must stay within 0..6; log 7 would give 128, which wraps to -128.
     */
    public static TimeSignature initWithNumerAndLog(byte numerator, byte denominatorLog) {
        TimeSignature retValue = new TimeSignature(numerator, (byte) Math.pow(2, denominatorLog));
        return retValue;
    }


    /**
     * Measure length in quarter notes: 6/8 gives 6 × 4 / 8 = 3.0.
     */
    public float getDurationInBeat() {
        return (float) this.numerator * 4f / this.denominator;
    }

    /**
     * Uses integer math, so 3/4 gives 3 × 1920 / 4 = 1440. The denominator must be non-zero, or
     * the division throws ArithmeticException.
     */
    public short getNumOf1920ths() {
        short retValue = (short) (this.numerator * 1920 / this.denominator);    //Length of a full measure in 1920ths of a whole note
        return retValue;
    }

    public Timing getBeatTiming() {
        Timing retValue;
        // A denominator not in DENOMINATORS falls to the default and is treated as 64.
        switch (denominator) {
            case 1:
                retValue = Timing.WHOLE;
                break;
            case 2:
                retValue = Timing.HALF;
                break;
            case 4:
                retValue = Timing.QUARTER;
                break;
            case 8:
                retValue = Timing.EIGHTH;
                break;
            case 16:
                retValue = Timing.SIXTEENTH;
                break;
            case 32:
                retValue = Timing.T32TH;
                break;
            default:
                retValue = Timing.S64TH;
                break;
        }
        return retValue;
    }

    /**
     * The inverse of initWithNumerAndLog for the listed denominators; any other denominator gives
     * 6.
     */
    public byte getDenominatorLog() {
        byte retValue;
        switch (denominator) {
            case 1:
                retValue = 0;
                break;
            case 2:
                retValue = 1;
                break;
            case 4:
                retValue = 2;
                break;
            case 8:
                retValue = 3;
                break;
            case 16:
                retValue = 4;
                break;
            case 32:
                retValue = 5;
                break;
            default:
                retValue = 6;
                break;
        }
        return retValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof TimeSignature) {
            TimeSignature otherTimeSig = (TimeSignature) obj;
            return this.numerator == otherTimeSig.numerator && this.denominator == otherTimeSig.denominator && this.useTextIndicator == otherTimeSig.useTextIndicator;
        } else {
            return false;
        }
    }

    /**
     * Uses the same three fields as equals, so equal signatures hash alike. For 4/4 without the
     * text flag, (31 × 4 + 4) × 31 = 3968.
     */
    @Override
    public int hashCode() {
        return (31 * numerator + denominator) * 31 + (useTextIndicator ? 1 : 0);
    }

    public byte getNumerator() {
        return numerator;
    }

    public void setNumerator(byte numerator) {
        this.numerator = numerator;
    }

    public byte getDenominator() {
        return denominator;
    }

    public void setDenominator(byte denominator) {
        this.denominator = denominator;
    }

    public boolean isUseTextIndicator() {
        return useTextIndicator;
    }

    public void setUseTextIndicator(boolean useTextIndicator) {
        this.useTextIndicator = useTextIndicator;
    }
}
