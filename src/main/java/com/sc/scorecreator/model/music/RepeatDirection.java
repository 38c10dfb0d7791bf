package com.sc.scorecreator.model.music;

/**
 * The Enum RepeatDirection.
 */
public enum RepeatDirection {

    /**
     * The none.
     */
    NONE,

    /**
     * The segno.
     */
    SEGNO,

    /**
     * The coda.
     */
    CODA,

    /**
     * The to coda.
     */
    TO_CODA,

    /**
     * The fine.
     */
    FINE,

    /** The da capo. */
    DA_CAPO,
    
    /** The da segno. */
    DA_SEGNO,
    
    /** The dc al fine. */
    DC_AL_FINE,
    
    /** The ds al fine. */
    DS_AL_FINE,
    
    /** The dc al coda. */
    DC_AL_CODA,
    
    /** The ds al coda. */
    DS_AL_CODA
}
