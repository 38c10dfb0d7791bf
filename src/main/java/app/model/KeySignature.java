/*
 * Key signatures: sharps ascending, then none, then flats ascending.
 */
package app.model;

public enum KeySignature
{
	ONE_SHARP,
	TWO_SHARPS,
	THREE_SHARPS,
	FOUR_SHARPS,
	FIVE_SHARPS,
	SIX_SHARPS,
	SEVEN_SHARPS,
	NO_ACCIDENTALS,
	ONE_FLAT,
	TWO_FLATS,
	THREE_FLATS,
	FOUR_FLATS,
	FIVE_FLATS,
	SIX_FLATS,
	SEVEN_FLATS;


}
