/*
 * Sets the ending of the measure at one index across all tracks that reach it, and undo writes
 * back the ending captured at construction. Both directions go through setEnding, which refreshes
 * the layout once per call.
 */
package com.sc.scorecreator.command.measure;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Ending;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.render.helper.SongRenderer;

public class MeasureChangeEndingTypeCommand extends 
Command{

	Song song;
	int measureIndex;
	Ending modifiedEnding;
	Ending originalEnding;
	
	public MeasureChangeEndingTypeCommand(SongRenderer inRenderer, Song inSong, int inMeasureIndex, Ending inModifiedEnding) {
		super(inRenderer);
		song = inSong;
		measureIndex = inMeasureIndex;
		modifiedEnding = inModifiedEnding;
		// Only the first track long enough is read, so after undo every track holds that track's
		// earlier ending.
		for(NoteTrack track: song.getTracks()){
			if(track.getMeasures().size() > measureIndex){
				originalEnding = track.getMeasures().get(measureIndex).getEnding();
				break;
			}
		}
	}

	private void setEnding(Ending inEnding){
		Measure lastMeasure = null;
		for(NoteTrack track: song.getTracks()){
			if(track.getMeasures().size() > measureIndex){
				lastMeasure = track.getMeasures().get(measureIndex);
				lastMeasure.setEnding(inEnding);
			}
		}
		// The refresh receives the measure from the last track that was updated.
		renderer.refreshlayoutWhenEditingMeasure(lastMeasure);
	}

	@Override
	public void execute() {
		setEnding(modifiedEnding);
	}

	@Override
	public void undo() {
		setEnding(originalEnding);
	}

	@Override
	public void redo() {
		execute();
	}
}
