/*
 * Sets the repeat direction of the measure at one index across every track that reaches it, and
 * undo restores the direction read at construction. setRepeatDirection serves both execute and
 * undo and triggers one layout refresh per call.
 */
package com.sc.scorecreator.command.measure;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.RepeatDirection;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.render.helper.SongRenderer;

public class MeasureChangeRepeatDirectionCommand extends 
Command{

	Song song;
	int measureIndex;
	RepeatDirection modifiedDirection;
	RepeatDirection originalDirection;
	
	public MeasureChangeRepeatDirectionCommand(SongRenderer inRenderer, Song inSong, int inMeasureIndex, RepeatDirection inModifiedDirection) {
		super(inRenderer);
		song = inSong;
		measureIndex = inMeasureIndex;
		modifiedDirection = inModifiedDirection;
		// Only the first track with this measure is read, so undo applies that track's earlier
		// direction to all tracks.
		for(NoteTrack track: song.getTracks()){
			if(track.getMeasures().size() > measureIndex){
				originalDirection = track.getMeasures().get(measureIndex).getRepeatDirection();
				break;
			}
		}
		modifiedDirection = inModifiedDirection;
	}

	/**
	 * Tracks shorter than measureIndex + 1 are skipped and left unchanged.
	 */
	void setRepeatDirection(RepeatDirection inDirection){
		Measure lastMeasure = null;
		for(NoteTrack track: song.getTracks()){
			if(track.getMeasures().size() > measureIndex){
				lastMeasure = track.getMeasures().get(measureIndex);
				lastMeasure.setRepeatDirection(inDirection);
			}
		}
		// Called once after the loop, with the measure from the last track that had this index.
		renderer.refreshlayoutWhenEditingMeasure(lastMeasure);
	}
	@Override
	public void execute() {
		setRepeatDirection(modifiedDirection);
	}

	@Override
	public void undo() {
		setRepeatDirection(originalDirection);
	}

	@Override
	public void redo() {
		execute();
	}
}
