/*
 * Lists the dot counts a note can carry: none, one or two.
 */
package com.sc.scorecreator.model.music;

public enum DotType {
  DOT_NONE,
  DOT_SINGLE,
  DOT_DOUBLE
}
