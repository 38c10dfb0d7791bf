/*
 * Sets the tempo on a run of measures starting at one index in every track, and also on the song
 * and its label when the run starts at the first measure. The constructor reads the original tempo
 * and, for each track, records in trackEndMeasureIndexes where the run of that tempo ends.
 * setTempo then writes the given tempo over exactly those ranges for both execute and undo.
 */
package com.sc.scorecreator.command.measure;

import android.widget.TextView;

import com.sc.scorecreator.command.song.SongCommand;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;

public class MeasureChangeTempoCommand extends 
SongCommand{

	TextView label;
	short modifiedTempo;
	int fromMeasureIndex;
	int endMeasureIndex;
	short originalTempo;
	int numberOfMeasuresToChange;
	int[] trackEndMeasureIndexes;
	
	public MeasureChangeTempoCommand(Song inSong, TextView inLabel, 
			short inModifiedTempo, int inFromMeasureIndex) {
		super(inSong);
		label = inLabel;
		modifiedTempo = inModifiedTempo;
		fromMeasureIndex = inFromMeasureIndex;
		endMeasureIndex = inFromMeasureIndex;
		// originalTempo comes from the first track long enough, and every track's run is measured
		// against this one value.
		for(NoteTrack track: song.getTracks()){
			if(track.getMeasures().size() > fromMeasureIndex){
				originalTempo = track.getMeasures().get(fromMeasureIndex).getTempo();
				break;
			}
		}
		trackEndMeasureIndexes = new int[song.getTracks().size()];
		int trackIndex = 0;
		for(NoteTrack track: song.getTracks()){
			boolean isEndFound = false;
			int startMeasureIndex = fromMeasureIndex+1;
			// Find the last following measure that still has the original tempo.
			while(startMeasureIndex < track.getMeasures().size() && !isEndFound){
				Measure measure = track.getMeasures().get(startMeasureIndex);
				if(measure.getTempo() == originalTempo){
					startMeasureIndex++;
				}
				else{
					isEndFound = true;
					endMeasureIndex = Math.max(startMeasureIndex-1, endMeasureIndex);
				}
			}
			if(!isEndFound){
				endMeasureIndex = Math.max(track.getMeasures().size()-1, endMeasureIndex);
			}
			// Example: tempos 120, 120, 120, 90 with fromMeasureIndex 0 stop at index 3, so 2 is
			// stored and measures 0 to 2 change. With no differing measure, the stored end is the
			// track's last index.
			trackEndMeasureIndexes[trackIndex++] = startMeasureIndex-1;
		}
	}

	void setTempo(short inTempo){
		int trackIndex = 0;
		for(NoteTrack track: song.getTracks()){
			// Each track is changed only through the end of its own run, clamped to its size.
			int minIndex = Math.min(trackEndMeasureIndexes[trackIndex++], track.getMeasures().size()-1);
			// If a track is shorter than fromMeasureIndex + 1, the bound falls below the start and
			// nothing is written.
			for(int measureIndex = fromMeasureIndex; measureIndex <= minIndex; measureIndex++){
				Measure measure = track.getMeasures().get(measureIndex);
				measure.setTempo(inTempo);
			}
		}
		// Only a run starting at measure 0 also updates the song-wide tempo and the label text,
		// shown as "= " followed by the number.
		if(fromMeasureIndex == 0){
			song.setTempo(inTempo);
			label.setText("= " + inTempo);
		}
	}
	
	@Override
	public void execute() {
		setTempo(modifiedTempo);
	}

	@Override
	public void undo() {
		setTempo(originalTempo);
	}

	@Override
	public void redo() {
		execute();
	}

}
