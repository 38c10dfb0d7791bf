/*
 * Lists the beam grouping choices; measures and templates treat null as NONE.
 */
package app.model;

public enum BeamGrouping {
    NONE,
    STRAIGHT,
    EIGHTH,
    SIXTEENTH
}
