/*
 * Describes one placed audio clip: which file it plays, where it sits, which slice of the file it
 * uses, and its gain, fades, mute, pitch and tempo. parse builds a clip from XML attributes, reads
 * numbers through parseLongOrRound and clamps each one to its allowed range. The timing methods
 * convert between ticks and seconds. When the clip has a tempo of its own, they use it at 480
 * ticks per beat; otherwise they use the timeline's conversions. Both paths count 44100 frames per
 * second.
 */
package app.model;

import java.util.ArrayList;

import app.loops.XmlAttributeReader;
import app.util.ListUtils;
import app.web.Timeline;

public final class AudioClip
{
	public String file;
	public String takeGroup;
	public long fileFrames;
	public long offset;
	public long start;
	public long length;
	public String name;
	public int gain;
	public int fadeIn;
	public int fadeOut;
	public boolean muted;
	public int pitch;
	public double tempo;
	public boolean fixedSpeed;

	/**
	 * Leaves file and name empty rather than null; takeGroup stays null and every number is zero.
	 */
	public AudioClip()
	{
		this.file = "";
		this.name = "";
	}

	/**
	 * Copies every field one by one, so the copy can be changed without touching the source's
	 * numbers.
	 */
	public AudioClip(final AudioClip og)
	{
		this.file = og.file;
		this.name = og.name;
		this.start = og.start;
		this.offset = og.offset;
		this.length = og.length;
		this.fileFrames = og.fileFrames;
		this.gain = og.gain;
		this.fadeIn = og.fadeIn;
		this.fadeOut = og.fadeOut;
		this.muted = og.muted;
		this.takeGroup = og.takeGroup;
		this.tempo = og.tempo;
		this.fixedSpeed = og.fixedSpeed;
		this.pitch = og.pitch;
	}

	/**
	 * Returns null when the file attribute is missing or empty, so callers must check the result
	 * before use.
	 */
	public static AudioClip parse(final XmlAttributeReader xmlAttributeReader)
	{
		final String translate;
		if ((translate = xmlAttributeReader.translate("file")) != null && translate.length() != 0)
		{
			final AudioClip audioClip = new AudioClip();
			audioClip.file = translate;
			final String translate2;
			final String name = (translate2 = xmlAttributeReader.translate("name")) != null ? translate2 : "";
			audioClip.name = name;
			final long max = Math.max(0L, parseLongOrRound(xmlAttributeReader.translate("start")));
			audioClip.start = max;
			final long max2 = Math.max(0L, parseLongOrRound(xmlAttributeReader.translate("offset")));
			audioClip.offset = max2;
			final long max3 = Math.max(0L, parseLongOrRound(xmlAttributeReader.translate("length")));
			audioClip.length = max3;
			// fileFrames is never below offset plus length, so the used slice fits inside the
			// file; e.g. offset 1000 and length 500 with file-frames 0 gives 1500.
			audioClip.fileFrames = Math.max(max2 + max3, parseLongOrRound(xmlAttributeReader.translate("file-frames")));
			// Gain is pinned to -24..12 and pitch further down to -12..12; out-of-range input is
			// clamped, not rejected.
			audioClip.gain = (int) Math.max(-24L, Math.min(12L, parseLongOrRound(xmlAttributeReader.translate("gain"))));
			audioClip.fadeIn = (int) Math.max(0L, parseLongOrRound(xmlAttributeReader.translate("fade-in")));
			audioClip.fadeOut = (int) Math.max(0L, parseLongOrRound(xmlAttributeReader.translate("fade-out")));
			audioClip.muted = "true".equalsIgnoreCase(xmlAttributeReader.translate("muted"));
			final String translate3;
			// An empty take-group is stored as null, so null alone means no group.
			final String takeGroup = ((translate3 = xmlAttributeReader.translate("take-group")) == null || translate3.length() <= 0) ? null : translate3;
			audioClip.takeGroup = takeGroup;
			final String translate4 = xmlAttributeReader.translate("tempo");
			double parseDouble;
			// A missing or non-numeric tempo becomes 0, which getSecondsPerTick treats as no tempo
			// of its own; other values are clamped to 0..500.
			try
			{
				if (translate4 != null)
				{
					parseDouble = Double.parseDouble(translate4.trim());
				}
				else
				{
					parseDouble = 0.0;
				}
			}
			catch (NumberFormatException ex)
			{
				parseDouble = 0.0;
			}
			final double max4 = Math.max(0.0, Math.min(500.0, parseDouble));
			audioClip.tempo = max4;
			audioClip.fixedSpeed = "true".equalsIgnoreCase(xmlAttributeReader.translate("fixed-speed"));
			audioClip.pitch = (int) Math.max(-12L, Math.min(12L, parseLongOrRound(xmlAttributeReader.translate("pitch"))));
			return audioClip;
		}
		return null;
	}

	/**
	 * Null gives 0 and whole numbers parse directly. Decimals are rounded, e.g. " 12.6 " trims and
	 * becomes 13, and anything else yields 0.
	 */
	public static long parseLongOrRound(final String s)
	{
		long round = 0L;
		if (s == null)
		{
			return 0L;
		}
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (NumberFormatException ex)
		{
			try
			{
				round = Math.round(Double.parseDouble(s.trim()));
				return round;
			}
			catch (NumberFormatException ex2)
			{
				return round;
			}
		}
	}

	/**
	 * Takes the marker at n. With none there but markers present, it falls back to what
	 * ListUtils.get returns for index 1. A missing or non-positive bpm falls through to the score
	 * tempo, then to 100.
	 */
	public static double getTempoAt(final long n, final Timeline timeline, final Score song)
	{
		TempoMarker item = timeline.markerAt(n);
		if (item == null && !((ArrayList) timeline.markers).isEmpty())
		{
			item = (TempoMarker) ListUtils.get((ArrayList) timeline.markers, 1);
		}
		if (item != null && item.bpm > 0)
		{
			return item.bpm;
		}
		final short tempo = song.tempo;
		if (tempo > 0)
		{
			return tempo;
		}
		return 100.0;
	}

	/**
	 * Scales the tick span n..n2 to frames. At tempo 120 one tick is 60/(120*480) s, so 480 ticks
	 * give 0.5 s, or 22050 frames. Without a clip tempo it asks the timeline for seconds; a null
	 * timeline gives 0.
	 */
	public final long countSamplesBetween(final Timeline timeline, final long n, final long n2)
	{
		final double secondsPerTick = this.getSecondsPerTick();
		if (secondsPerTick > 0.0)
		{
			return Math.round((n2 - n) * secondsPerTick * 44100.0);
		}
		if (timeline == null)
		{
			return 0L;
		}
		final double seconds = timeline.toSeconds(n2);
		final double seconds2 = timeline.toSeconds(n);
		return Math.round((seconds - seconds2) * 44100.0);
	}

	/**
	 * Adds durationSamples to start directly, so both must be in the same unit.
	 */
	public final long endSample(final Timeline timeline)
	{
		return this.start + this.durationSamples(timeline);
	}

	// Length is counted in frames at 44100 per second.
	public final double durationSeconds()
	{
		return this.length / 44100.0;
	}

	/**
	 * Divides the clip's seconds by seconds per tick; at tempo 120, 44100 frames last 1 s and give
	 * 960. Otherwise it converts start to seconds, adds the duration, converts back and subtracts
	 * start.
	 */
	public final long durationSamples(final Timeline timeline)
	{
		final double secondsPerTick = this.getSecondsPerTick();
		if (secondsPerTick > 0.0)
		{
			return Math.round(this.durationSeconds() / secondsPerTick);
		}
		if (timeline == null)
		{
			return 0L;
		}
		return timeline.toTicks(timeline.toSeconds(this.start) + this.durationSeconds()) - this.start;
	}

	// Zero when the clip has no tempo of its own or keeps a fixed speed.
	public final double getSecondsPerTick()
	{
		// Uses 480 ticks per beat, so tempo 120 gives 60/57600, about 0.00104 s per tick.
		if (this.tempo > 0.0 && !this.fixedSpeed)
		{
			return 60.0 / (this.tempo * 480.0);
		}
		return 0.0;
	}

	/**
	 * These setters clamp negatives to zero, matching the ranges parse allows.
	 */
	public final void setFadeIn(final int n)
	{
		this.fadeIn = Math.max(0, n);
	}

	public final void setFadeOut(final int n)
	{
		this.fadeOut = Math.max(0, n);
	}

	public final void setLength(final long n)
	{
		this.length = Math.max(0L, n);
	}

	public final void setOffset(final long n)
	{
		this.offset = Math.max(0L, n);
	}

	public final void setStart(final long n)
	{
		this.start = Math.max(0L, n);
	}

	/**
	 * Uses the same 0..500 range as parse; 0 turns the clip's own tempo off.
	 */
	public final void setTempo(final double n)
	{
		this.tempo = Math.max(0.0, Math.min(500.0, n));
	}
}
