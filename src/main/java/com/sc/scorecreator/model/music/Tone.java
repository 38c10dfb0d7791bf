/*
 * Key signatures by count of sharps or flats: ordinals 0–6 sharps, 7 none, 8–14 flats.
 */
package com.sc.scorecreator.model.music;

public enum Tone {
    ONE_SHARP,
    TWO_SHARPS,
    THREE_SHARPS,
    FOUR_SHARPS,
    FIVE_SHARPS,
    SIX_SHARPS,
    SEVEN_SHARPS,
    NO_ACCIDENTALS,
    ONE_FLAT,
    TWO_FLATS,
    THREE_FLATS,
    FOUR_FLATS,
    FIVE_FLATS,
    SIX_FLATS,
    SEVEN_FLATS
}
