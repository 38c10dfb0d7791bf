/*
 * Enum of four constants in this order, with NEUTRAL last.
 */
package app.model;

public enum Mood {
  G,
  F,
  C,
  NEUTRAL;
}
