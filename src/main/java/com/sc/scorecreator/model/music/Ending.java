/*
 * Marks a passage as a first or second ending, or neither.
 */
package com.sc.scorecreator.model.music;

public enum Ending {
  ENDING_NONE,
  ENDING_FIRST,
  ENDING_SECOND
}
