/*
 * Tuplet groupings, with TUPLET_NONE for notes outside any tuplet.
 */
package com.sc.scorecreator.model.music;

public enum TupletType {
    TUPLET_NONE,
    TRIPLET,
    DUPLET,
    QUADRUPLET,
    QUINTUPLET,
    SEXTUPLET
}
