/*
 * Orders notes by pitch, or by DrumMap line when descending is true. The result is a plain
 * difference, so it ascends in both cases.
 */
package app.model;

import java.util.Comparator;

public final class NoteOrderComparator implements Comparator
{
	public final boolean descending;

	public NoteOrderComparator(final boolean descending)
	{
		this.descending = descending;
	}

	@Override
	public final int compare(final Object o, final Object o2)
	{
		// Arguments that are not Note objects throw ClassCastException.
		final Note chordNote = (Note) o;
		final Note chordNote2 = (Note) o2;
		int mapPitch;
		int mapPitch2;
		if (descending)
		{
			mapPitch = DrumMap.lineOf(chordNote.pitch);
			mapPitch2 = DrumMap.lineOf(chordNote2.pitch);
		}
		else
		{
			mapPitch = chordNote.pitch;
			mapPitch2 = chordNote2.pitch;
		}
		return mapPitch - mapPitch2;
	}
}
