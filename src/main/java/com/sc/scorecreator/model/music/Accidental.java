/*
 * Lists the accidentals a chord root or bass can carry, including double accidentals.
 */
package com.sc.scorecreator.model.music;

public enum Accidental {
  SHARP,
  FLAT,
  NATURAL,
  NONE,
  DOUBLE_FLAT,
  DOUBLE_SHARP
}
