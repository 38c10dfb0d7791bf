/*
 * Enumerates articulation kinds, with ARTICULATION_NONE first at ordinal zero.
 */
package app.model;

public enum Articulation2
{
	ARTICULATION_NONE,
	STACCATO,
	STACCATISSIMO,
	ACCENTO,
	MARCATO,
	TENUTO,
	FERMATA;
}
