/*
 * Note values from WHOLE down to S64TH, in declared order.
 */
package app.model;

import java.io.Serializable;

public enum NoteType implements Serializable
{
	WHOLE,
	HALF,
	QUARTER,
	EIGHTH,
	SIXTEENTH,
	T32TH,
	S64TH;

}
