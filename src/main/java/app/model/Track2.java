/*
 * A mixer track holding clips, sends, an automation list and a level. The copy constructor and
 * copyAll deep-copy it through each element type's copy helper. addClips builds named clips from
 * split points in an audio file and can crop them to a selection, and splitClip cuts one clip in
 * two. The Container methods expose the automation list as the list and level as the count.
 */
package app.model;

import music.Localization;
import app.web.Timeline;
import app.util.ListUtils;
import app.loops.XmlAttributeReader;
import ha.ClipTimeMapper;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Track2 implements Container
{
	public String  name = "";
	public int     volume = 100;
	public int     pan = 0;
	public boolean muted;
	public final ArrayList<AudioClip> clips = new ArrayList<>();
	public List<AutomationLane>  sends    = new ArrayList<>();
	public List<EffectInsert> automation = new ArrayList<>();

	public int level = 0;


	public Track2(String inName)
	{
		this.name = inName != null ? inName: "";
	}


	public Track2(Track2 inSource)
	{
		this(inSource.name);
		this.volume = inSource.volume;
		this.pan = inSource.pan;
		this.muted = inSource.muted;

		for (AudioClip clip : inSource.clips)
		{
			this.clips.add(new AudioClip(clip));
		}

		this.sends = AutomationLane.copyAll(inSource.sends);
		this.automation = EffectInsert.copyList(inSource.automation);
		this.level = inSource.level;
	}


	public static Track2 fromElement(XmlAttributeReader inElement)
	{
		Track2 outTrack = new Track2(inElement.translate("name"));
		String volume   = inElement.translate("volume");

		if (volume != null)
		{
			try
			{
				// The value is trimmed and clamped to 0 through 100, so " 150 " gives 100. A value
				// that is not a number leaves the default of 100; pan behaves the same within -100
				// through 100, defaulting to 0.
				outTrack.volume = Math.max(0, Math.min(100, Integer.parseInt(volume.trim())));
			}
			catch (NumberFormatException ignored)
			{
			}
		}
		String pan = inElement.translate("pan");

		if (pan != null)
		{
			try
			{
				outTrack.pan = Math.max(-100, Math.min(100, Integer.parseInt(pan.trim())));
			}
			catch (NumberFormatException ignored)
			{
			}
		}

		return outTrack;
	}


	public static boolean addClips(Track2 inTrack, Timeline inMapper, String inFile, long inFileFrames, ArrayList<Long> inSplitFrames, long inStart, String inName, double inSpeed, long inSelStartTick, long inSelEndTick)
	{
		boolean cropToSelection = inSelEndTick > inSelStartTick && inSelStartTick >= 0L;
		ArrayList<TempoMarker> tempoMarkers = (ArrayList<TempoMarker>)inMapper.markers;
		// The tempo comes from the marker at inStart, else the last marker, else the first
		// marker's bpm. It is then scaled by inSpeed, and a speed of zero or less counts as 1.
		double         bpm  = tempoMarkers.isEmpty() ? 0.0: tempoMarkers.get(0).bpm;
		TempoMarker state = inMapper.markerAt(inStart);

		if (state == null && !tempoMarkers.isEmpty())
		{
			state = (TempoMarker)ListUtils.fromEnd(tempoMarkers, 1);
		}
		if (state != null && state.bpm > 0) bpm = state.bpm;

		bpm = bpm * (inSpeed > 0.0 ? inSpeed: 1.0);
		int number = 1;

		for (AudioClip inEvent : inTrack.clips)
		{
			// Numbering continues after the existing clips whose names start with inName: two such
			// clips make the next one number 3.
			if (inEvent.name.startsWith(inName)) number++;
		}
		ArrayList<AudioClip> outFresh = new ArrayList<>();

		for (int outIndex = 0; outIndex < inSplitFrames.size(); outIndex++)
		{
			long outOffset_1 = inSplitFrames.get(outIndex);
			// Each split frame starts a segment that runs to the next split frame, or to
			// inFileFrames for the last one. Segments under 2205 frames are skipped.
			long outEnd      = (outIndex + 1 < inSplitFrames.size()) ? inSplitFrames.get(outIndex + 1): inFileFrames;
			long outScreen   = outEnd - outOffset_1;

			if (outScreen < 2205L) continue;

			AudioClip outLast = new AudioClip();

			outLast.file = inFile != null ? inFile: "";
			outLast.setStart(inStart);
			outLast.setOffset(outOffset_1);
			outLast.setLength(outScreen);
			outLast.fileFrames = Math.max(0L, inFileFrames);
			outLast.setTempo(bpm);

			if (cropToSelection)
			{
				double xfer = 44100.0 / (inSpeed > 0.0 ? inSpeed: 1.0);
				// Seconds become frames at 44100 / speed. start is the distance from the clip
				// start to the selection start, and dest is the selection's length.
				long start = Math.round((inMapper.toSeconds(inSelStartTick) - inMapper.toSeconds(inStart)) * xfer);
				long dest   = Math.round((inMapper.toSeconds(inSelEndTick) - inMapper.toSeconds(inSelStartTick)) * xfer);
				long outClampedLength = Math.min(outLast.length - start, dest);

				// A selection that begins before the clip, or leaves fewer than 2205 frames, drops
				// this segment entirely.
				if (start >= 0 && outClampedLength >= 2205L)
				{
					TempoMarker outFirst = inMapper.markerAt(inSelStartTick);
					if (outFirst == null && !tempoMarkers.isEmpty())
					{
						outFirst = (TempoMarker)ListUtils.fromEnd(tempoMarkers, 1);
					}

					if (outFirst != null && outFirst.bpm > 0)
					{
						outLast.setTempo(outFirst.bpm * (inSpeed > 0.0 ? inSpeed: 1.0));
					}

					outLast.setOffset(outLast.offset + start);
					outLast.setLength(outClampedLength);
					// The cropped clip moves to the selection start and takes the tempo found
					// there.
					outLast.setStart(inSelStartTick);
				}
				else
				{
					continue;
				}
			}

			StringBuilder builder = StringUtils.builderOf(inName, " ");
			// number is appended to the builder made from inName and a space, and it advances only
			// for clips that are kept.
			String clipName = builder.append(number++).toString();

			outLast.name = clipName != null ? clipName: "";
			outFresh.add(outLast);
		}

		if (outFresh.isEmpty()) return false;

		// The new clips are not added to inTrack.clips here. They are passed with the existing
		// clips to linkTiedNotes.
		Localization.linkTiedNotes(outFresh, inTrack.clips, cropToSelection, new ClipTimeMapper(inMapper, 4), new CallbackAdapter(0, inTrack, inMapper));

		return true;
	}


	public static ArrayList<Track2> copyAll(List<Track2> inTracks)
	{
		ArrayList<Track2> outCopy = new ArrayList<>();

		if (inTracks != null)
		{
			for (Track2 outTrack : inTracks)
			{
				outCopy.add(new Track2(outTrack));
			}
		}

		return outCopy;
	}


	public void sortClips()
	{
		ModelComparator comparator = new ModelComparator(1);

		Collections.sort(this.clips, comparator);
	}


	public boolean splitClip(int inEvent, long inOrder, Timeline inHost)
	{
		AudioClip outDraft = this.clips.get(inEvent);
		long      outWhole = outDraft.countSamplesBetween(inHost, outDraft.start, inOrder);

		// Both halves must be longer than 2205 frames. A clip of 10000 frames cut at 5000 gives
		// two clips of 5000, the second at offset + 5000.
		if (outWhole > 2205L && outWhole < outDraft.length - 2205L)
		{
			AudioClip object  = new AudioClip(outDraft);

			outDraft.setLength(outWhole);
			outDraft.setFadeOut(0);
			object.setStart(inOrder);
			object.setOffset(outDraft.offset + outWhole);
			// object still has the original length, because it was copied before outDraft was
			// shortened.
			object.setLength(object.length - outWhole);
			object.setFadeIn(0);
			// The second half goes directly after the first, keeping the list's order by index.
			this.clips.add(inEvent + 1, object);

			return true;
		}

		return false;
	}
	public boolean overlapsSameSource(AudioClip inMember)
	{
		// Only a muted clip with a take group qualifies. The result is true if another clip in the
		// same group is unmuted.
		if (inMember.takeGroup != null && inMember.muted)
		{
			for (AudioClip outScope : this.clips)
			{
				if (outScope != inMember && !outScope.muted && inMember.takeGroup.equals(outScope.takeGroup)) return true;
			}
		}

		return false;
	}

	@Override
	public boolean isFull()
	{
		return !this.automation.isEmpty() || this.level != 0;
	}


	@Override
	public int getCount()
	{
		return this.level;
	}


	@Override
	public List getList()
	{
		return this.automation;
	}


	@Override
	public void setCount(int inLevel)
	{
		// Levels are clamped to 0 through 100.
		this.level = Math.max(0, Math.min(100, inLevel));
	}


	@Override
	public void setList(ArrayList inNameMap)
	{
		// The given list is stored as is and shared with the caller.
		this.automation = inNameMap;
	}
}
