/*
 * Lists the articulation marks, with ARTICULATION_NONE standing for no mark.
 */
package com.sc.scorecreator.model.music;

public enum Articulation {
  ARTICULATION_NONE,
  STACCATO,
  STACCATISSIMO,
  ACCENTO,
  MARCATO,
  TENUTO,
  FERMATA
}
