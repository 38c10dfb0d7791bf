/*
 * Changes the clef of one measure in one chosen track, and undo restores the clef read at
 * construction. getMeasure resolves the track and measure by index on every call. Execute and undo
 * each skip both the change and the refresh when either index is past the end.
 */
package com.sc.scorecreator.command.measure;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.render.helper.SongRenderer;

public class MeasureChangeClefCommand extends 
Command{

	Song song;
	int trackIndex;
	int measureIndex;
	Clef modifiedClef;
	Clef originalClef;
	
	public MeasureChangeClefCommand(SongRenderer inRenderer, Song inSong, int inTrackIndex, 
			int inMeasureIndex, Clef inModifiedClef) {
		super(inRenderer);
		song = inSong;
		trackIndex = inTrackIndex;
		measureIndex = inMeasureIndex;
		modifiedClef = inModifiedClef;
		Measure measure = getMeasure();
		// When the measure is absent, originalClef stays null, but execute and undo then do
		// nothing.
		if(measure != null){
			originalClef = getMeasure().getClef();
		}
	}

	/**
	 * Returns null when trackIndex or measureIndex is not below its list size. It looks the
	 * measure up afresh each time rather than holding a reference.
	 */
	private Measure getMeasure(){
		if(trackIndex < song.getTracks().size()){
			NoteTrack track = song.getTracks().get(trackIndex);
			if(measureIndex < track.getMeasures().size()){
				return track.getMeasures().get(measureIndex);
			}
		}
		return null;
	}
	
	@Override
	public void execute() {
		Measure measure = getMeasure();
		if(measure != null){
			measure.setClef(modifiedClef);
			renderer.refreshlayoutWhenEditingMeasure(measure);
		}
	}

	@Override
	public void undo() {
		Measure measure = getMeasure();
		if(measure != null){
			measure.setClef(originalClef);
			renderer.refreshlayoutWhenEditingMeasure(measure);
		}
	}

	@Override
	public void redo() {
		execute();
	}
}
