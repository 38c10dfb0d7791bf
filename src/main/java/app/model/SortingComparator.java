/*
 * Compares in one of four ways chosen by kind. Strings compare case-insensitively with the key
 * first. A wrapped Comparator or SortingComparator is used with NoteEntry x as the tie-breaker.
 * Notes compare by pitch, mapped through DrumMap when the key chord's bar is neutral.
 */
package app.model;

import java.util.Comparator;

import app.layout.NoteEntry;

public final class SortingComparator implements Comparator
{
	public final int kind;
	public final Object key;

	public SortingComparator(final Object key, final int kind)
	{
		this.kind = kind;
		this.key = key;
	}

	/**
	 * Wraps a plain Comparator as kind 2.
	 */
	public SortingComparator(final Comparator comparator)
	{
		this.kind = 2;
		this.key = comparator;
	}

	@Override
	public final int compare(final Object o, final Object o2)
	{
		switch (kind)
		{
			case 1:
				// The key string always sorts first.
				final String left = (String) o;
				final String right = (String) o2;
				final String first = (String) key;
				if (left.equals(first))
				{
					return -1;
				}
				if (right.equals(first))
				{
					return 1;
				}
				// Other strings compare ignoring case, e.g. "b" sorts before "C".
				return left.compareToIgnoreCase(right);
			case 2:
				final int compare = ((Comparator) key).compare(o, o2);
				if (compare == 0)
				{
					return Float.compare(((NoteEntry) o).x, ((NoteEntry) o2).x);
				}
				return compare;
			// Any kind other than 0, 1 and 2 treats key as a SortingComparator.
			default:
				final int compare2 = ((SortingComparator) key).compare(o, o2);
				if (compare2 == 0)
				{
					return Float.compare(((NoteEntry) o).x, ((NoteEntry) o2).x);
				}
				return compare2;
			case 0:
				final Note chordNote = (Note) o;
				final Note chordNote2 = (Note) o2;
				final Measure bar = ((Chord) key).bar;
				int mapPitch;
				int mapPitch2;
				// On a NEUTRAL staff, notes order by DrumMap line instead of raw pitch.
				if (bar != null && bar.staffType == Mood.NEUTRAL)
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
}
