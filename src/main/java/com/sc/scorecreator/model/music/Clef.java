/*
 * Lists clef kinds, each tagged with an int code from 0 to 3.
 */
package com.sc.scorecreator.model.music;

public enum Clef {
  G(0),
  F(1),
  C(2),
  NEUTRAL(3);

  int val;

  Clef(int val) {
    this.val = val;
  }
}
