/*
 * Sets the beaming time signature of a measure, and of the following measures in the same track
 * that share its time signature, in every track. setBeamTimeSignature writes the new value and
 * logs each touched measure's earlier value in originalBeamings. Undo replays that log, so it
 * restores exactly what the latest execute changed.
 */
package com.sc.scorecreator.command.measure;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.TimeSignature;

import java.util.IdentityHashMap;
import java.util.Map;

public class MeasureChangeBeamTimeSignatureCommand 
extends Command{

	Song song;
	int measureIndex;
	TimeSignature originalBeamingTimeSig;
	TimeSignature modifiedBeamingTimeSig;
	/**
	 * Keyed by object identity, so two distinct measures whose contents compare equal still get
	 * separate entries.
	 */
	Map<Measure, TimeSignature> originalBeamings = new IdentityHashMap<Measure, TimeSignature>();
	
	public MeasureChangeBeamTimeSignatureCommand(Song inSong, int inMeasureIndex, 
			TimeSignature inModifiedBeamingTimeSig) {
		super();
		song = inSong;
		measureIndex = inMeasureIndex;
		// Only the first track long enough is read here; undo restores each measure's own
		// earlier value.
		for(NoteTrack track: song.getTracks()){
			if(track.getMeasures().size() > measureIndex){
				originalBeamingTimeSig = track.getMeasures().get(measureIndex).getBeamingTimeSignature();
				break;
			}
		}
		modifiedBeamingTimeSig = inModifiedBeamingTimeSig;
	}

	private void setBeamTimeSignature(TimeSignature inTimeSig){
		for(NoteTrack track: song.getTracks()){
			if(track.getMeasures().size() > measureIndex){
				Measure lastMeasure = track.getMeasures().get(measureIndex);
				originalBeamings.put(lastMeasure, lastMeasure.getBeamingTimeSignature());
				lastMeasure.setBeamingTimeSignature(inTimeSig);
				
				// Apply to all following measures that have the same time signature until the first one that is different.
				int startMeasureIndex = measureIndex+1;
				boolean isEndFound = false;
				// Example: time signatures 3/4, 3/4, 3/4, 4/4 with measureIndex 0 set measures 0
				// to 2 and stop at 3. Each track finds its own run.
				while(startMeasureIndex < track.getMeasures().size() && !isEndFound){
					Measure measureToAdjust = track.getMeasures().get(startMeasureIndex);
					// The comparison uses the time signature of the measure at measureIndex in
					// this track, not its beaming value.
					if(measureToAdjust.getTimeSignature().equals(lastMeasure.getTimeSignature())){
						originalBeamings.put(measureToAdjust, measureToAdjust.getBeamingTimeSignature());
						measureToAdjust.setBeamingTimeSignature(inTimeSig);
						startMeasureIndex++;
					}
					else{
						isEndFound = true;
					}
				}
			}
		}
	}
	
	@Override
	public void execute() {
		// Clearing first keeps the log to this execute only; on redo it re-reads the current
		// values, which undo has just restored.
		originalBeamings.clear();
		setBeamTimeSignature(modifiedBeamingTimeSig);
	}

	@Override
	public void undo() {
		// Order does not matter here because each measure appears in the map once.
		for(Map.Entry<Measure, TimeSignature> entry: originalBeamings.entrySet()){
			entry.getKey().setBeamingTimeSignature(entry.getValue());
		}
	}

	@Override
	public void redo() {
		execute();
	}
}
