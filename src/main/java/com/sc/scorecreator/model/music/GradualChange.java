/*
 * Marks where a crescendo or diminuendo starts or ends, or no change.
 */
package com.sc.scorecreator.model.music;

public enum GradualChange {
  GRADUAL_CHANGE_NONE,
  CRESCENDO_START,
  CRESCENDO_END,
  DIMINUENDO_START,
  DIMINUENDO_END
}
