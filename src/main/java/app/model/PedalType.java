/*
 * Pedal states: none, or the start or stop of a mark or line.
 */
package app.model;

public enum PedalType
{
	PEDAL_NONE,
	PEDAL_MARK_START,
	PEDAL_MARK_STOP,
	PEDAL_LINE_START,
	PEDAL_LINE_STOP;

}
