package com.sc.scorecreator.model.music;

/**
 * The Enum Ornament.
 */
public enum Ornament {

    /** The NONE. */
    ORNAMENT_NONE,
    
    /** The regular turn. */
    REGULAR_TURN,
    
    /** The inverted turn. */
    INVERTED_TURN,
    
    /** The upper mordent. */
    UPPER_MORDENT,
    
    /** The lower mordent. */
    LOWER_MORDENT,
    
    /** The TRILL. */
    TRILL,
    
    /** The ARPEGGIO. */
    ARPEGGIO,
    
    /** The TREMOLO. */
    TREMOLO,
    
    /** The PORTAMENTO. */
    PORTAMENTO,
    
    /** The GLISSANDO. */
    GLISSANDO,
    
    /** The connected tremolo. */
    CONNECTED_TREMOLO
}
