/*
 * Immutable note value made of a numerator, a denominator and a dotted flag. Note type, flag
 * count, length and ticks are all derived from it. Length is 4·n/d, so 1/4 gives 1.0; ticks scale
 * the same fraction to 1920 per whole, so 1/4 gives 480. Equality and hashing use all three
 * fields.
 */
package app.model;

import java.io.Serializable;

public final class Duration implements Serializable {
  public static final byte[] DENOMINATOR_BITS = new byte[] {
      0x01,
      0x02,
      0x04,
      0x08,
      0x10,
      0x20,
      0x40,
  };
  public final boolean dotted;
  public final byte numerator;
  public final byte denominator;

  public Duration(byte n, byte d, boolean dotted) {
    this.numerator = n;
    this.denominator = d;
    this.dotted = dotted;
  }

  public Duration(byte n, byte d) {
    this.dotted = false;
    this.numerator = n;
    this.denominator = d;
  }

  /**
   * Only denominators 1, 2, 4, 8, 16 and 32 map to their own type; any other value, such as 64 or
   * 3, gives S64TH.
   */
  public final NoteType getNoteType() {
    switch (this.denominator) {
      case 1:
        return NoteType.WHOLE;
      case 2:
        return NoteType.HALF;
      case 4:
        return NoteType.QUARTER;
      case 8:
        return NoteType.EIGHTH;
      case 16:
        return NoteType.SIXTEENTH;
      case 32:
        return NoteType.T32TH;
    }
    return NoteType.S64TH;
  }

  public final byte getDenominator() {
    return this.denominator;
  }

  /**
   * Denominators 2 to 32 give 1 to 5; every other value, including 1, gives 6.
   */
  public final byte getFlagCount() {
    switch (this.denominator) {
      case 2:
        return 1;
      case 4:
        return 2;
      case 8:
        return 3;
      case 16:
        return 4;
      case 32:
        return 5;
    }
    return 6;
  }

  /**
   * Float division, so 3/8 gives 1.5; a zero denominator yields infinity or NaN instead of
   * throwing.
   */
  public final float getLength() {
    float result = (float) (4 * this.numerator) / (float) this.denominator;
    return result;
  }

  public final short getTicks() {
    // Integer division truncates, so 1/3 gives 640 and 3/8 gives 720. A zero denominator throws
    // ArithmeticException, and the short cast holds results only up to 32767.
    int result = 1920 * this.numerator / this.denominator;
    return (short) result;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof Duration) {
      Duration other = (Duration) obj;
      if (this.numerator == other.numerator &&
          this.denominator == other.denominator &&
          this.dotted == other.dotted) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    int result = this.numerator;
    result = 31 * result + this.denominator;
    result = 31 * result + (this.dotted ? 1 : 0);
    return result;
  }

  public final byte getNumerator() {
    return this.numerator;
  }

  /**
   * True for numerators that are multiples of 3 from 6 upward, with denominator 8 or more: 6/8 and
   * 9/16 pass, but 3/8 and 6/4 do not.
   */
  public final boolean isDottedCompound() {
    return this.denominator >= 8 && this.numerator >= 6 && this.numerator % 3 == 0;
  }

}
