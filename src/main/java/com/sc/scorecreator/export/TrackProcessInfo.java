/*
 * Working state for exporting one track: the track, its original and processed note stops for both
 * layers, the current clef, and lists of the elements where ties, slurs, tuplets, octave signs and
 * glissandos start or stop.
 */
package com.sc.scorecreator.export;

import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.SingleNote;

import java.util.List;

class TrackProcessInfo{
	
	NoteTrack track;
	List<NoteStop> originalNoteStops;
	List<NoteStop> originalNoteStops2;
	
	Clef clef;
	
	/**
	 * Ties and slurs are kept per single note. Tuplets, octave signs and glissandos are kept per
	 * note stop.
	 */
	List<SingleNote> stopTies;
	List<SingleNote> stopSlurs;
	List<SingleNote> stopSlurTypesUp;
	List<SingleNote> stopSlurTypesDown;
	
	List<SingleNote> startTies;
	List<SingleNote> startSlurs;
	List<SingleNote> startSlurTypesUp;
	List<SingleNote> startSlurTypesDown;
	
	List<NoteStop> stopTriplets;
	List<NoteStop> stopQuadruplets;
	List<NoteStop> stopQuintuplets;
	List<NoteStop> stopSextuplets;
	List<NoteStop> stopDuplets;
	
	List<NoteStop> startTriplets;
	List<NoteStop> startQuadruplets;
	List<NoteStop> startQuintuplets;
	List<NoteStop> startSextuplets;
	List<NoteStop> startDuplets;
	
	
	List<NoteStop> stopOctaveSigns8va;
	List<NoteStop> startOctaveSigns8va;
	
	List<NoteStop> stopOctaveSigns8vb;
	List<NoteStop> startOctaveSigns8vb;
	
	List<NoteStop> stopGlissandos;
	
	/**
	 * The processed lists for the two layers, kept next to the original lists above.
	 */
	List<NoteStop> processedNoteStops;
	List<NoteStop> processedNoteStops2;
}
