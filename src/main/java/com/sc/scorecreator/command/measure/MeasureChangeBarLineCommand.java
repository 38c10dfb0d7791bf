/*
 * Sets one bar line on the measure at a given index in every track, with undo and redo. The
 * constructor records the earlier bar line once; execute and undo both go through setBarLine, and
 * each call ends with a single layout refresh.
 */
package com.sc.scorecreator.command.measure;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.BarLine;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.render.helper.SongRenderer;

public class MeasureChangeBarLineCommand extends 
Command{

	Song song;
	int measureIndex;
	BarLine modifiedBarLine;
	BarLine originalBarLine;
	
	public MeasureChangeBarLineCommand(SongRenderer inRenderer, Song inSong, int inMeasureIndex, BarLine inModifiedBarLine) {
		super(inRenderer);
		song = inSong;
		measureIndex = inMeasureIndex;
		modifiedBarLine = inModifiedBarLine;
		// The original value is taken from the first track that has this measure, so undo writes
		// that one value back to every track even if tracks differed before.
		for(NoteTrack track: song.getTracks()){
			if(track.getMeasures().size() > measureIndex){
				originalBarLine = track.getMeasures().get(measureIndex).getBarLine();
				break;
			}
		}
	}

	private void setBarLine(BarLine inBarLine){
		Measure lastMeasure = null;
		for(NoteTrack track: song.getTracks()){
			if(track.getMeasures().size() > measureIndex){
				lastMeasure = track.getMeasures().get(measureIndex);
				lastMeasure.setBarLine(inBarLine);
			}
		}
		// One refresh covers all tracks and is passed the measure from the last track long enough
		// to reach the index.
		renderer.refreshlayoutWhenEditingMeasure(lastMeasure);
	}

	@Override
	public void execute() {
		setBarLine(modifiedBarLine);
	}

	@Override
	public void undo() {
		setBarLine(originalBarLine);
	}

	@Override
	public void redo() {
		execute();
	}
}
