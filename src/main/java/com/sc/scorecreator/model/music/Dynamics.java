/*
 * Lists the dynamic levels from PPP to FFF, plus DYNAMICS_NONE.
 */
package com.sc.scorecreator.model.music;

public enum Dynamics {
  DYNAMICS_NONE,
  PPP,
  PP,
  P,
  MP,
  MF,
  F,
  FF,
  FFF
}
