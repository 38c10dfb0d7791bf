/*
 * Fixed set of playing-technique constants, each carrying no data of its own.
 */
package app.model;

/**
 * A playing technique.
 */
public enum PlayingTechnique {
  TECHNIQUE_NONE,
  LEFT_HAND_PIZZICATO,
  SNAP_PIZZICATO,
  OPEN_NOTE,
  UP_BOW,
  DOWN_BOW,
  STRESS,
  UNSTRESS,
  SLAP,
  POP,
  HAMMER_ON,
  PULL_OFF,
  FLUTTER_TONGUE,
  HARP_HARMONIC,
}
