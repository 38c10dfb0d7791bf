/*
 * Changes the text marker of a single measure in one chosen track and keeps the earlier marker for
 * undo. getMeasure finds the measure by track and measure index on each call, so execute and undo
 * act on whatever measure sits at that position at the time. Each of them refreshes the layout for
 * that measure.
 */
package com.sc.scorecreator.command.measure;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.render.helper.SongRenderer;

public class MeasureChangeMarkerCommand extends 
Command{

	Song song;
	int trackIndex;
	int measureIndex;
	String originalMarker;
	String modifiedMarker;
	
	public MeasureChangeMarkerCommand(SongRenderer inRenderer, Song inSong, int inTrackIndex, int inMeasureIndex, String inModifiedMarker) {
		super(inRenderer);
		song = inSong;
		trackIndex = inTrackIndex;
		measureIndex = inMeasureIndex;
		// The measure must exist when the command is built, because the marker is read straight
		// from the looked-up measure.
		originalMarker = getMeasure().getMarker();
		modifiedMarker = inModifiedMarker;
	}

	/**
	 * Returns null when either index reaches past its list.
	 */
	Measure getMeasure(){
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
		measure.setMarker(modifiedMarker);
		renderer.refreshlayoutWhenEditingMeasure(measure);
	}

	@Override
	public void undo() {
		Measure measure = getMeasure();
		measure.setMarker(originalMarker);
		renderer.refreshlayoutWhenEditingMeasure(measure);
	}

	@Override
	public void redo() {
		execute();
	}
}
