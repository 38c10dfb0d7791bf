/*
 * Marks a slur position: none, start or end.
 */
package app.model;

public enum SlurType {
	SLUR_NONE, SLUR_START, SLUR_END
}
