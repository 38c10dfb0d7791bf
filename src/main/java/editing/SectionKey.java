package editing;

import app.model.Duration;
import app.model.KeySignature;
import app.model.QuantizeMode;

import java.util.ArrayList;

/*
 * This class holds the information for the things that could be modified to the entire song.
 * SongInfoEditingActivity fills it and hands it to the editor through dialogHost.
 */
public class SectionKey
{
	public String					songName;
	public String					extraInfo;
	public String					composerNote;
	public String					footer;
	/**
	 * Tempo is a short, so it cannot hold values above 32767.
	 */
	public short					tempo;
	public boolean					showTempo;
	public String					tempoText;
	public Duration					duration;
	/**
	 * The pickup measure's time signature; null when the song has no pickup.
	 */
	public Duration					pickupTimeSignature;
	public KeySignature				keySignature;
	/**
	 * The transposition chosen for a key change: 0 up, 1 down, 2 keep the pitches.
	 */
	public int						transposeMode;
	/**
	 * Both lists are held by reference. newTrackList stays null unless tracks were added,
	 * removed or reordered.
	 */
	public ArrayList				newTrackList;
	public ArrayList				newInstrumentList;
	public int						staffSplitting;
	public boolean					showInstrumentNames;
	public boolean					showConcertPitch;
	public QuantizeMode				swing;
	public int						swingRatio;
}
