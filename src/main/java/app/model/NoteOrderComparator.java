package app.model;

import java.util.Comparator;

public final class NoteOrderComparator implements Comparator
{
	/**
	 * When true, pitches go through the drum map before comparing; the order is ascending by pitch
	 * either way.
	 */
	public final boolean descending;

	public NoteOrderComparator(final boolean descending)
	{
		this.descending = descending;
	}

	@Override
	public final int compare(final Object o, final Object o2)
	{
		final ChordNote chordNote = (ChordNote) o;
		final ChordNote chordNote2 = (ChordNote) o2;
		int mapPitch;
		int mapPitch2;
		if (descending)
		{
			mapPitch = DrumMap.mapPitch(chordNote.pitch);
			mapPitch2 = DrumMap.mapPitch(chordNote2.pitch);
		}
		else
		{
			mapPitch = chordNote.pitch;
			mapPitch2 = chordNote2.pitch;
		}
		return mapPitch - mapPitch2;
	}
}
