/*
 * Three cue choices; Metronome starts with FLASH as its mode.
 */
package app.notes;

public enum CueMode {

  FLASH, CLICK, OFF

}
