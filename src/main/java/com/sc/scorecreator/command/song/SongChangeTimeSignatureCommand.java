package com.sc.scorecreator.command.song;

import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.MeasureProperties;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.model.music.Timing;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes the song time signature. Only the run of measures after any pick-up that still carry the
 * song's current signature is rebuilt; undo restores the state captured in the constructor.
 */
public class SongChangeTimeSignatureCommand extends SongCommand {
	TimeSignature originalTimeSig;
	TimeSignature modifiedTimeSig;
	TimeSignature originalBeamingTimeSig;
	TimeSignature modifiedBeamingTimeSig;
	
	List<List<MeasureProperties>> listOriginalTrackMeasureProperties;
	List<List<List<NoteStop>>> listOriginalTrackNoteStops;
	List<List<List<NoteStop>>> listOriginalTrackNoteStops2;
	
	// first rests of merged measures retimed to whole, with their previous timing
	List<NoteStop> listRetimedStops = new ArrayList<NoteStop>();
	List<Timing> listRetimedTimings = new ArrayList<Timing>();
	
	public SongChangeTimeSignatureCommand(Song song, TimeSignature modifiedTimeSig) {
		super(song);
		
		originalTimeSig = song.getTimeSignature();
		this.modifiedTimeSig = modifiedTimeSig;
		
		originalBeamingTimeSig = song.getSongFormat().getBeamingTimeSignature();
		// The beaming signature is derived from the new measure signature, not carried over from
		// the song.
		modifiedBeamingTimeSig = MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(this.modifiedTimeSig);
		
		// save original data
		listOriginalTrackMeasureProperties = new ArrayList<List<MeasureProperties>>();
		listOriginalTrackNoteStops = new ArrayList<List<List<NoteStop>>>();
		listOriginalTrackNoteStops2 = new ArrayList<List<List<NoteStop>>>();
		// Snapshot per track, indexed like song.getTracks(). The note stop lists are stored as
		// returned by the measures, so undo depends on those lists still holding the original
		// stops.
		for (NoteTrack track : this.song.getTracks()) {
			List<MeasureProperties> list = new ArrayList<MeasureProperties>();
			List<List<NoteStop>> list1 = new ArrayList<List<NoteStop>>();
			List<List<NoteStop>> list2 = new ArrayList<List<NoteStop>>();
			
			for (Measure measure : track.getMeasures()) {
				list.add(new MeasureProperties(measure));
				list1.add(measure.getNoteStops());
				list2.add(measure.getNoteStops2());
			}
			
			listOriginalTrackMeasureProperties.add(list);
			listOriginalTrackNoteStops.add(list1);
			listOriginalTrackNoteStops2.add(list2);
		}
	}
	
	/**
	 * Reads song.getTimeSignature() as the old signature, so the song's signature must not be
	 * updated before the measures are rebuilt.
	 */
	public void setSongTimeSignature(TimeSignature newTimeSig, TimeSignature newBeamingTimeSig) {
		NoteTrack longestTrack = song.getLongestTrack();
		
		// start measure index (after its length gets modified)
		int iStart;
		// starting from 0 or 1 because there may be a pick-up measure
		if (song.getPickUpTimeSignature() != null) iStart = 1;
		else iStart = 0;
		
		// end measure (inclusive) index (before its length gets modified)
		int iEnd = longestTrack.getMeasures().size() - 1;
		
		// find iEnd
		for (int i = iStart; i < longestTrack.getMeasures().size(); ++i) {
			// The first measure with a different signature ends the run; if there is none, iEnd
			// stays at the last measure of the longest track.
			if (!longestTrack.getMeasures().get(i).getTimeSignature().equals(song.getTimeSignature())) {
				iEnd = i - 1;
				break;
			}
		}
		// no change for measures before the starting measure
		// iEnd is the last measure whose note stops will get modified
		
		// if no measures need to get changed, only set the new time signature
		if (iEnd < iStart) {
			song.setTimeSignature(newTimeSig);
			song.getSongFormat().setBeamingTimeSignature(newBeamingTimeSig);
			return;
		}
		
		// length of measure in original and modified
		short numOf1920thsOriginal = song.getTimeSignature().getNumOf1920ths();
		short numOf1920thsModified = newTimeSig.getNumOf1920ths();
		
		// start building modified song measures
		if (numOf1920thsModified < numOf1920thsOriginal)
		{
			// properties holding the new time signature, used to split the note stops
			MeasureProperties propertiesModified = new MeasureProperties();
			propertiesModified.setTimeSignature(newTimeSig);
			List<MeasureProperties> listPropertiesModified = new ArrayList<MeasureProperties>();
			listPropertiesModified.add(propertiesModified);
			
			// list of list of measures for each tuple of measures from each track to which they are equal in time/position
			List<List<List<Measure>>> listNewMeasuresByPosition = new ArrayList<List<List<Measure>>>();
			
			int iMeasureCount = (iEnd - iStart + 1);
			// i is index of measure group to be partitioned
			for (int i = 0; i < iMeasureCount; ++i) {
				int iMeasureIndex = i + iStart;
				
				// list of list of measures from each track so later they all get set to the same num of measures
				List<List<Measure>> listNewMeasuresByTrack = new ArrayList<List<Measure>>();
				
				// one list of new measures per track
				for (NoteTrack track : song.getTracks()) {
					List<Measure> list = new ArrayList<Measure>();
					listNewMeasuresByTrack.add(list);
					
					// no more measures to process in this track
					if (iMeasureIndex > track.getMeasures().size() - 1) continue;
					
					Measure measure = track.getMeasures().get(iMeasureIndex);

					List<Measure> listMeasures0 = Measure.calculateMeasureFromNoteStops(measure.getNoteStops(), listPropertiesModified);
					List<Measure> listMeasures1 = Measure.calculateMeasureFromNoteStops(measure.getNoteStops2(), listPropertiesModified);

					int measuresCount = Math.max(listMeasures0.size(), listMeasures1.size());
					for (int k = 0; k < measuresCount; ++k) {
						// create and copy current modified measure
						Measure measureNew = new Measure();
						list.add(measureNew);
						measureNew.setTimeSignature(newTimeSig);
						measureNew.setBeamingTimeSignature(newBeamingTimeSig);
						measureNew.setTempo(measure.getTempo());
						measureNew.setClef(measure.getClef());
						measureNew.setTone(measure.getTone());
						// Repeat, bar line, ending and marker go only on the first piece so they
						// are not duplicated; tempo, clef and tone go on every piece.
						if (k == 0)
						{
							measureNew.setRepeatBegin(measure.isRepeatBegin());
							measureNew.setRepeatEnd(measure.isRepeatEnd());
							measureNew.setRepeatDirection(measure.getRepeatDirection());
							measureNew.setBarLine(measure.getBarLine());
							measureNew.setEnding(measure.getEnding());
							measureNew.setMarker(measure.getMarker());
						}
						if (k < listMeasures0.size())
							measureNew.getNoteStops().addAll(listMeasures0.get(k).getNoteStops());
						if (k < listMeasures1.size())
							measureNew.getNoteStops2().addAll(listMeasures1.get(k).getNoteStops2());
					}
				}
				
				// set measures count in all tracks to equal each other by adding empty measures
				int maxCount = 0;
				for (int j = 0; j < listNewMeasuresByTrack.size(); ++j)
					maxCount = Math.max(maxCount, listNewMeasuresByTrack.get(j).size());
				for (int k = 0; k < song.getTracks().size(); ++k) {
					NoteTrack track = song.getTracks().get(k);
					List<Measure> measures1 = listNewMeasuresByTrack.get(k);
					
					// pad only if this track continues after the current measure
					if (iMeasureIndex + 1 < track.getMeasures().size()) {
						int measuresCount = maxCount - measures1.size();
						for (int j = 0; j < measuresCount; ++j) {
							Measure measure = new Measure();
							measure.setTimeSignature(newTimeSig);
							measure.setBeamingTimeSignature(newBeamingTimeSig);
							measures1.add(measure);
						}
					}
				}
				
				listNewMeasuresByPosition.add(listNewMeasuresByTrack);
			}

			// now for each non-empty track, rebuild its measures
			for (int i = 0; i < song.getTracks().size(); ++i) {
				NoteTrack track = song.getTracks().get(i);
				
				// listNewMeasuresByPosition holds one entry per track, so index i matches the
				// track.
				if (track.getMeasures().size() == 0) continue;	// ignore empty track
				
				// list containing each track's measure (in order)
				List<Measure> measures1 = new ArrayList<Measure>();
				for (List<List<Measure>> list : listNewMeasuresByPosition) {
					List<Measure> list0 = list.get(i);
					measures1.addAll(list0);
				}
				
				// build tail part with preceding and succeeding measures
				int iEndTrack = Math.min(iEnd, track.getMeasures().size() - 1);
				Measure measPickup;
				// The pick-up measure is kept unchanged at the front.
				if (iStart != 0 && track.getMeasures().size() > 0) {
					measPickup = track.getMeasures().get(0);
				}
				else measPickup = null;
				List<Measure> listTail;
				if (iEndTrack + 1 < track.getMeasures().size())
					listTail = track.getMeasures().subList(iEndTrack + 1, track.getMeasures().size());
				else listTail = null;
				
				// set track measures to this new measures
				List<Measure> measures = new ArrayList<Measure>();
				if (measPickup != null)
					measures.add(measPickup);
				measures.addAll(measures1);
				// add any succeeding measures
				if (listTail != null) measures.addAll(listTail);
				track.setMeasures(measures);
			}
		}
		else if (numOf1920thsOriginal == numOf1920thsModified)
		{
			for (NoteTrack track : song.getTracks()) {
				// A track with nothing past the pick-up is left untouched.
				if (track.getMeasures().size() <= iStart) continue;	// empty track
				
				// copy measures with their NoteStops without needless calculation
				// build tail part with preceding and succeeding measures
				int iEndTrack = Math.min(iEnd, track.getMeasures().size() - 1);
				Measure measPickup;
				if (iStart != 0 && track.getMeasures().size() > 0) {
					measPickup = track.getMeasures().get(0);
				}
				else measPickup = null;
				List<Measure> listTail;
				if (iEndTrack < track.getMeasures().size() - 1)
					listTail = track.getMeasures().subList(iEndTrack + 1, track.getMeasures().size());
				else listTail = null;
				
				// list containing each track's measure (in order)
				List<Measure> measures1 = new ArrayList<Measure>();
				// set track measures to this new measures
				for (int i = iStart; i <= iEndTrack; ++i) {
					Measure measObj = track.getMeasures().get(i);
					Measure measNew = new Measure();
					measures1.add(measNew);
					Measure.copyMeasureProperties(measNew, measObj);
					measNew.setTimeSignature(newTimeSig);
					measNew.setBeamingTimeSignature(newBeamingTimeSig);
					measNew.setNoteStops(measObj.getNoteStops());
					measNew.setNoteStops2(measObj.getNoteStops2());
				}
				
				List<Measure> measures = new ArrayList<Measure>();
				if (measPickup != null)
					measures.add(measPickup);
				measures.addAll(measures1);
				// add any succeeding measures
				if (listTail != null) measures.addAll(listTail);
				track.setMeasures(measures);
			}
		}
		else	// new time signature is larger than old
		{
			for (NoteTrack track : song.getTracks()) {
				if (track.getMeasures().size() <= iStart) continue;	// empty track
				
				int iEndTrack = Math.min(iEnd, track.getMeasures().size() - 1);
				
				// build tail part with preceding and succeeding measures
				Measure measPickup;
				if (iStart != 0 && track.getMeasures().size() > 0) {
					measPickup = track.getMeasures().get(0);
				}
				else measPickup = null;
				List<Measure> list1 = track.getMeasures().subList(iStart, iEndTrack + 1);
				List<Measure> listTail;
				if (iEndTrack < track.getMeasures().size() - 1)
					listTail = track.getMeasures().subList(iEndTrack + 1, track.getMeasures().size());
				else listTail = null;
				
				// list containing each track's measure (in order)
				List<Measure> measures1 = new ArrayList<Measure>();
				
				// An exact multiple merges consecutive old measures. Example: 960 to 1920 gives a
				// ratio of 2, so 5 old measures become (5+2-1)/2 = 3 new ones, and the last holds
				// only one.
				if (numOf1920thsModified % numOf1920thsOriginal == 0)
				{
					int nRatio0 = numOf1920thsModified / numOf1920thsOriginal;
					
					int nMeasuresCount = (list1.size() + nRatio0 - 1)/nRatio0;
					
					for (int k = 0; k < nMeasuresCount; ++k)
					{
						Measure measureNew = new Measure();
						measures1.add(measureNew);
						
						measureNew.setTimeSignature(newTimeSig);
						measureNew.setBeamingTimeSignature(newBeamingTimeSig);
						
						for (int l = 0; l < nRatio0; ++l)
						{
							int i = k*nRatio0 + l;
							if (i >= list1.size()) break;
							
							Measure measObj = list1.get(i);
							
							// A lone rest in a whole-measure rest is retimed to the old measure's
							// real length so that the merged durations add up. This changes the
							// stop itself, and undo sets it back to WHOLE.
							if (measObj.isWholeMeasureRest()) {
								if (measObj.getNoteStops().size() == 1) {
								 	NoteStop ns = measObj.getNoteStops().get(0);
								 	if (ns.isRestStop()) {
								 		ns.setTiming(MusicTheoryHelper.getTimingFromBasicNoteLength(numOf1920thsOriginal));
								 	}
								}
								if (measObj.getNoteStops2().size() == 1) {
									NoteStop ns = measObj.getNoteStops2().get(0);
									if (ns.isRestStop()) {
								 		ns.setTiming(MusicTheoryHelper.getTimingFromBasicNoteLength(numOf1920thsOriginal));
								 	}
								}
							}
							
							// Measure properties come from the first merged old measure only.
							if (l == 0)
							{
								Measure.copyMeasureProperties(measureNew, measObj);
								measureNew.setTimeSignature(newTimeSig);
								measureNew.setBeamingTimeSignature(newBeamingTimeSig);
							}
							
							measureNew.getNoteStops().addAll(measObj.getNoteStops());
							measureNew.getNoteStops2().addAll(measObj.getNoteStops2());
						}
						
						// add whole measure rest into measure size instead of original indiv rests, if there are no notes
						
						int m = 0;
						boolean blIsFirstRest = true;
						for (NoteStop ns : measureNew.getNoteStops()) {
							if (!ns.isRestStop()) {
								blIsFirstRest = false;
								break;
							}
							m += ns.getNumOf1920ths();
						}
						if (blIsFirstRest && m == numOf1920thsModified) {
							NoteStop ns = measureNew.getNoteStops().get(0);
							listRetimedStops.add(ns);
							listRetimedTimings.add(ns.getTiming());
							ns.setTiming(Timing.WHOLE);
							measureNew.getNoteStops().clear();
							measureNew.getNoteStops().add(ns);
						}
					
						m = 0;
						blIsFirstRest = true;
						for (NoteStop ns : measureNew.getNoteStops2()) {
							if (!ns.isRestStop()) {
								blIsFirstRest = false;
								break;
							}
							m += ns.getNumOf1920ths();
						}
						if (blIsFirstRest && m == numOf1920thsModified) {
							NoteStop ns = measureNew.getNoteStops2().get(0);
							listRetimedStops.add(ns);
							listRetimedTimings.add(ns.getTiming());
							ns.setTiming(Timing.WHOLE);
							measureNew.getNoteStops2().clear();
							measureNew.getNoteStops2().add(ns);
						}
					}
				}
				else
				{
					// Not a multiple: measures keep their contents one-for-one and only the
					// signature changes.
					for (int i = iStart; i <= iEndTrack; ++i) {
						Measure measObj = track.getMeasures().get(i);
						Measure measNew = new Measure();
						measures1.add(measNew);
						Measure.copyMeasureProperties(measNew, measObj);
						measNew.setTimeSignature(newTimeSig);
						measNew.setBeamingTimeSignature(newBeamingTimeSig);
						measNew.setNoteStops(measObj.getNoteStops());
						measNew.setNoteStops2(measObj.getNoteStops2());
					}
				}
				
				List<Measure> measures = new ArrayList<Measure>();
				if (measPickup != null)
					measures.add(measPickup);
				measures.addAll(measures1);
				// add any succeeding measures
				if (listTail != null) measures.addAll(listTail);
				track.setMeasures(measures);
			}
		}
		
		// Set last, because everything above uses the song's old signature.
		song.setTimeSignature(newTimeSig);
		song.getSongFormat().setBeamingTimeSignature(newBeamingTimeSig);
	}

	@Override
	public void execute() {
		setSongTimeSignature(modifiedTimeSig, modifiedBeamingTimeSig);
	}

	@Override
	public void undo() {
		// Rebuilds every track from the snapshot, which assumes the track count and order match
		// those at construction.
		song.setTimeSignature(originalTimeSig);
		song.getSongFormat().setBeamingTimeSignature(originalBeamingTimeSig);
		
		for (int i = listRetimedStops.size() - 1; i >= 0; --i)
			listRetimedStops.get(i).setTiming(listRetimedTimings.get(i));
		listRetimedStops.clear();
		listRetimedTimings.clear();
		
		short numOf1920ths = originalTimeSig.getNumOf1920ths();
		for (int i = 0; i < song.getTracks().size(); ++i) {
			NoteTrack track = song.getTracks().get(i);
			track.getMeasures().clear();
			List<MeasureProperties> propertiesList = listOriginalTrackMeasureProperties.get(i);
			List<List<NoteStop>> noteStopList = listOriginalTrackNoteStops.get(i);
			List<List<NoteStop>> noteStopList2 = listOriginalTrackNoteStops2.get(i);
			for (int i1 = 0; i1 < propertiesList.size(); ++i1) {
				MeasureProperties properties = propertiesList.get(i1);
				Measure measure = new Measure();
				measure.setMeasureProperties(properties);
				measure.getNoteStops().addAll(noteStopList.get(i1));
				measure.getNoteStops2().addAll(noteStopList2.get(i1));
				
				// set rest back to whole note if indeed 1 measure
				if (measure.getNoteStops().size() == 1) {
					NoteStop ns = measure.getNoteStops().get(0);
					if (ns.isRestStop() && ns.getTiming() != Timing.WHOLE && ns.getNumOf1920ths() == numOf1920ths)
						ns.setTiming(Timing.WHOLE);
				}
				if (measure.getNoteStops2().size() == 1) {
					NoteStop ns = measure.getNoteStops2().get(0);
					if (ns.isRestStop() && ns.getTiming() != Timing.WHOLE && ns.getNumOf1920ths() == numOf1920ths)
						ns.setTiming(Timing.WHOLE);
				}
				
				track.getMeasures().add(measure);
			}
		}
	}

	@Override
	public void redo() {
		// Recomputes from the state that undo restored.
		execute();
	}
}
