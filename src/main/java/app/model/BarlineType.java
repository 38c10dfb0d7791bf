/*
 * Lists the three barline styles: single, double and final.
 */
package app.model;

public enum BarlineType {
	BARLINE_SINGLE, BARLINE_DOUBLE, BARLINE_FINAL
}
