/*
 * Note durations from whole down to sixty-fourth, each half the one before.
 */
package com.sc.scorecreator.model.music;

import java.io.Serializable;

public enum Timing implements Serializable {
    WHOLE,
    HALF,
    QUARTER,
    EIGHTH,
    SIXTEENTH,
    T32TH,//32th
    S64TH//64th
}
