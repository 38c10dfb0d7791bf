package com.sc.scorecreator.model.music;

/**
 * The Enum OctaveSign.
 */
public enum OctaveSign {

    /**
     * The octave none.
     */
    OCTAVE_SIGN_NONE,

    /**
     * The o8va.
     */
    O8VA,

    /**
     * The o8vb.
     */
    O8VB
}
