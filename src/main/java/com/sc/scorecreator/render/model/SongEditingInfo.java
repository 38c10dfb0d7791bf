/*
 * Groups song-wide settings into public fields with no behavior, so whatever fills them and
 * whatever reads them share this one object with no checks or defaults beyond Java's own (null,
 * zero, false).
 */
package com.sc.scorecreator.render.model;

import com.sc.scorecreator.model.music.Instrument;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.model.music.Tone;

import java.util.List;

/*
 * This class holds the information for the things that could be modified to the entire song.
 */
public class SongEditingInfo
{
	public String					name;
	public String					composerNote;
	public String					extraInfo;
	public short					tempo;
	public Tone						tone;
	public TimeSignature			timeSignature;
	/**
	 * A second TimeSignature held apart from timeSignature; nothing here ties the two together.
	 */
	public TimeSignature			pickUpTimeSignature;
	public boolean					useConcertPitch;
	public boolean					transposeNotes;
	public boolean					transposeUp;
	public boolean					showTrackNames;
	public boolean					showTempo;
	public int						splitScreenMode;
	public boolean					staffSplitting;
	public List<Instrument>			modifiedInstruments;
	public List<NoteTrack>			modifiedTracks;
}
