/*
 * Toggles either the repeat-begin or the repeat-end flag of the measure at one index in every
 * track that reaches it. Because the change is a flip, undo runs the same toggle again and no
 * earlier state is stored.
 */
package com.sc.scorecreator.command.measure;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.render.helper.SongRenderer;

public class MeasureChangeRepeatTypeCommand extends 
Command{

	Song song;
	int measureIndex;
	boolean repeatBeginChanged;
	
	public MeasureChangeRepeatTypeCommand(SongRenderer inRenderer, Song inSong, int inMeasureIndex, 
			boolean inRepeatBeginChanged) {
		super(inRenderer);
		song = inSong;
		measureIndex = inMeasureIndex;
		repeatBeginChanged = inRepeatBeginChanged;
	}

	void changeRepeatType(){
		Measure lastMeasure = null;
		for(NoteTrack track: song.getTracks()){
			if(track.getMeasures().size() > measureIndex){
				lastMeasure = track.getMeasures().get(measureIndex);
				// Each track's flag is inverted from its own current value, so tracks that differ
				// beforehand still differ afterwards. For example, true and false become false and
				// true.
				if(repeatBeginChanged){
					lastMeasure.setRepeatBegin(!lastMeasure.isRepeatBegin());
				}
				else{
					lastMeasure.setRepeatEnd(!lastMeasure.isRepeatEnd());
				}
			}
		}
		renderer.refreshlayoutWhenEditingMeasure(lastMeasure);
	}
	
	@Override
	public void execute() {
		changeRepeatType();
	}

	@Override
	public void undo() {
		changeRepeatType();
	}

	@Override
	public void redo() {
		execute();
	}
}
