/*
 * Lists the three bar line styles: single, double and final.
 */
package com.sc.scorecreator.model.music;

public enum BarLine {
	BARLINE_SINGLE,
	BARLINE_DOUBLE,
	BARLINE_FINAL
}
