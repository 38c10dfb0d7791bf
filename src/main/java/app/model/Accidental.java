/*
 * Lists the kinds of accidental a note may carry, double ones included.
 */
package app.model;

public enum Accidental {
	SHARP,
	FLAT,
	NATURAL,
	NONE,
	DOUBLE_FLAT,
	DOUBLE_SHARP
}
