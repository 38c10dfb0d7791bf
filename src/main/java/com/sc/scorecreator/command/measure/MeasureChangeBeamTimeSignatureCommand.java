package com.sc.scorecreator.command.measure;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.TimeSignature;

/**
 * Sets the beaming time signature on a measure in every track, then carries it through the
 * following measures that share its time signature.
 */
public class MeasureChangeBeamTimeSignatureCommand 
extends Command{

	Song song;
	int measureIndex;
	TimeSignature originalBeamingTimeSig;
	TimeSignature modifiedBeamingTimeSig;
	
	public MeasureChangeBeamTimeSignatureCommand(Song inSong, int inMeasureIndex, 
			TimeSignature inModifiedBeamingTimeSig) {
		super();
		song = inSong;
		measureIndex = inMeasureIndex;
		// Only the first track long enough is read, so undo writes that one value back to every
		// track.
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
				lastMeasure.setBeamingTimeSignature(inTimeSig);
				
				// Apply to all following measures that have the same time signature until the first one that is different.
				int startMeasureIndex = measureIndex+1;
				boolean isEndFound = false;
				// Stops at the first different time signature. For example, from index 0 with
				// signatures 3/4, 3/4, 4/4, 3/4, only indexes 0 and 1 change. Nothing here
				// refreshes the layout.
				while(startMeasureIndex < track.getMeasures().size() && !isEndFound){
					Measure measureToAdjust = track.getMeasures().get(startMeasureIndex);
					if(measureToAdjust.getTimeSignature().equals(lastMeasure.getTimeSignature())){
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
		setBeamTimeSignature(modifiedBeamingTimeSig);
	}

	@Override
	public void undo() {
		setBeamTimeSignature(originalBeamingTimeSig);
	}

	@Override
	public void redo() {
		execute();
	}
}
