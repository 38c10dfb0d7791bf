/*
 * Marks whether a note starts a slur, ends one, or has none.
 */
package com.sc.scorecreator.model.music;

public enum SlurType {
    SLUR_NONE,
    SLUR_START,
    SLUR_END
}
