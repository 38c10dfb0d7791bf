/*
 * Three constants with ordinals 0 OFF, 1 FIXED_PITCH, 2 AUTOMATIC.
 */
package app.notes;

public enum PitchMode { OFF, FIXED_PITCH, AUTOMATIC }
