/*
 * Maps accompaniment keys to semitone offsets above a chord's root, and turns chord changes into
 * timed events. degreeFor gets the chord's tones from toneSet and uses the find helpers to pick a
 * third, a fifth-position tone and an upper tone, either for a fixed key or as an index into a
 * stacked list for h and v keys. collectNotes places each chord at its marker's position plus its
 * offset.
 */
package app.model;

import app.web.Timeline;
import app.util.ListUtils;
import app.util.MathUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class ChordDegrees
{
	/**
	 * Each value comes from indexing an array by the map's current size, so the keys must stay
	 * distinct and in the same order as their arrays.
	 */
	public static final HashMap<String, Integer> SEMITONE_OFFSETS = new HashMap<>();


	static
	{
		for (String accomp : new String[] {"R", "3", "5", "6", "7", "b7", "9", "A"})
		{
			// size() is 0 for R, so b7, the sixth key, reads index 5 and gets 10. A gets -1.
			SEMITONE_OFFSETS.put(accomp, new int[]{0, 4, 7, 9, 10, 10, 14, -1}[SEMITONE_OFFSETS.size()]);
		}
		for (String alt : new String[] {"h1", "h2", "h3", "h4"})
		{
			SEMITONE_OFFSETS.put(alt, new int[]{0, 4, 7, 10}[SEMITONE_OFFSETS.size() - 8]);
		}
		for (String voic : new String[] {"v1", "v2", "v3", "v4", "v5"})
		{
			// Twelve keys come before v1, so size() - 12 indexes from 0, and v5 gets 12. The h
			// loop uses size() - 8 the same way.
			SEMITONE_OFFSETS.put(voic, new int[]{0, 4, 7, 10, 12}[SEMITONE_OFFSETS.size() - 12]);
		}
	}


	public static HashSet<Integer> toneSet(ChordSymbol inChord)
	{
		HashSet<Integer> outResult = new HashSet<>();

		for (int tone : (List<Integer>)ChordSymbol.intervals(inChord.typeId))
		{
			outResult.add(tone);

			// Compound intervals are also recorded an octave down, so 14 adds both 14 and 2, and
			// the helpers can match either form.
			if (tone >= 12) outResult.add(tone - 12);
		}

		return outResult;
	}


	public static int wrapPitch(int pitch, int reference)
	{
		int pc = ((reference % 12) + 12) % 12;

		// Moves pitch to the same pitch class within reference - 6 through reference + 5. With
		// pitch 48 and reference 64, pc is 4 and (48 - 4 + 30) % 12 is 2, giving 60. This holds
		// while pitch - pc + 30 is non-negative.
		return (pitch - pc + 30) % 12 + reference - 6;
	}


	public static int rootPitchClass(ChordSymbol chord, boolean alt)
	{
		boolean useAltRoot = alt && chord.bassStep != null;
		byte    letter     = useAltRoot ? chord.bassStepIndex() : chord.rootStepIndex();
		Accidental acc = useAltRoot ? chord.bassAccidental : chord.rootAccidental;

		// The accidental shifts the step by one semitone, and the double modulo folds negatives,
		// so a flat on a step worth 0 gives 11.
		return ((ChordSymbol.STEP_SEMITONES[letter] + (acc == Accidental.SHARP ? 1 : acc == Accidental.FLAT ? -1 : 0)) % 12 + 12) % 12;
	}
	public static int findDominantSeventh(HashSet<Integer> chordTones, int chordType)
	{
		// Type 16 gives 9 without checking the tones. Otherwise 10 is preferred over 11, and -1
		// means neither is present.
		if (chordType == 16) return 9;

		for (int offset : new int[]{10, 11})
		{
			if (chordTones.contains(offset)) return offset;
		}

		return -1;
	}


	public static int findThirdDegree(HashSet<Integer> ctones)
	{
		// Tries 4, 3, 5 and then 2, and falls back to 7, the same fallback as findSeventhOrSixth.
		for (int offset : new int[]{4, 3, 5, 2})
		{
			if (ctones.contains(offset)) return offset;
		}

		return 7;
	}


	public static int findSeventhOrSixth(HashSet<Integer> ctones)
	{
		for (int offset : new int[]{7, 6, 8})
		{
			if (ctones.contains(offset)) return offset;
		}

		return 7;
	}


	public static boolean hasEventBefore(ArrayList<TimedEvent> outList, long onset)
	{
		// A null or empty list gives false. Otherwise the method returns true as soon as any event
		// lies strictly before onset.
		if (outList != null && !outList.isEmpty())
		{
			for (TimedEvent event : outList)
			{
				if (event.position < onset) return true;
			}
		}

		return false;
	}


	public static int degreeFor(String key, ChordSymbol chord)
	{
		HashSet<Integer> octaveTones = toneSet(chord);
		switch (key)
		{
			case "R" -> {
				return 0;
			}
			case "3" -> {
				return findThirdDegree(octaveTones);
			}
			case "5" -> {
				return findSeventhOrSixth(octaveTones);
			}
			case "6" -> {
				return 9;
			}
			case "7" -> {
				int resolved = findDominantSeventh(octaveTones, chord.typeId);

				// If findDominantSeventh finds nothing, the key resolves to 12.
				return resolved >= 0 ? resolved : 12;
			}
			case "b7" -> {
				return 10;
			}
			case "9" -> {
				for (int offset : new int[]{14, 13, 15})
				{
					if (octaveTones.contains(offset)) return offset;
				}

				return 14;
			}
		}

		// "h" keys pick a stacked chord interval; "v" keys wrap it into higher octaves
		if (key.length() == 2 && (key.startsWith("h") || key.startsWith("v")))
		{
			HashSet<Integer> tones = toneSet(chord);
			ArrayList<Integer> intervals = new ArrayList<>();

			intervals.add(0);

			int third = findThirdDegree(tones);
			int fifth = findSeventhOrSixth(tones);
			// When neither helper finds a candidate, both return 7, so the duplicate is skipped.
			// For the tones {0, 4, 7} the list is [0, 4, 7].
			if (third != fifth) intervals.add(third);

			intervals.add(fifth);

			int dom7 = findDominantSeventh(tones, chord.typeId);
			// At most one upper tone is added: the seventh-position tone, else 9, else 14 when 14
			// or its folded 2 is present.
			if (dom7 >= 0) intervals.add(dom7);
			else if (tones.contains(9)) intervals.add(9);
			else if (tones.contains(14) || tones.contains(2)) intervals.add(14);

			int degree = key.charAt(1) - '1';
			if (degree >= 0)
			{
				if (!key.startsWith("h"))
				{
					int wrapped = (Integer)MathUtils.getWrapped(intervals, degree);

					// v keys add 12 for each full pass over the list, so with three intervals v5
					// (index 4) adds 12 to the wrapped value. A second character below '1' gives
					// -1.
					return degree / intervals.size() * 12 + wrapped;
				}
				if (degree < intervals.size()) return intervals.get(degree);
			}

			return -1;
		}

		// Any other key, including A, gives 0.
		return 0;
	}


	public static ArrayList<TimedEvent> collectNotes(Score inSong, Timeline inMapper)
	{
		ArrayList<List<Object[]>> chorusWindows = RhythmArranger.collectChordSymbols(inSong);
		ArrayList<TimedEvent> outNotes          = new ArrayList<>();

		for (TempoMarker tempoRegion : (ArrayList<TempoMarker>)inMapper.markers)
		{
			if (tempoRegion.index < 0 || tempoRegion.index >= chorusWindows.size()) continue;

			for (Object[] pair : chorusWindows.get(tempoRegion.index))
			{
				int         offset = (Integer)pair[0];
				ChordSymbol chord  = (ChordSymbol)pair[1];

				if (offset >= tempoRegion.limit) continue;
				// A chord equal to the last emitted one is not repeated, even when it opens the
				// next marker's window.
				if (!outNotes.isEmpty() && ((TimedEvent)ListUtils.fromEnd(outNotes, 1)).event.equals(chord)) continue;

				TimedEvent outDraft = new TimedEvent();
				outDraft.position   = tempoRegion.position + offset;
				outDraft.event      = chord;

				outNotes.add(outDraft);
			}
		}

		return outNotes;
	}
}
