/*
 * Wraps a compound command: after its child commands run or are undone, the score is re-rendered
 * if there is a renderer. When the instrument changed, it also refreshes the song's track info and
 * the activity's sound levels.
 */
package com.sc.scorecreator.command.song;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.command.CompoundCommand;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.render.helper.SongRenderer;

public class SongInfoEditingCommand extends CompoundCommand {
	private Song song;
	private SongEditingActivity activity;
	private boolean instrumentChanged;
	
	public SongInfoEditingCommand(Song song, SongEditingActivity activity, boolean instrumentChanged) {
		this(null, song, activity, instrumentChanged);
	}
	
	public SongInfoEditingCommand(SongRenderer renderer, Song song, SongEditingActivity activity, boolean instrumentChanged) {
		super(renderer);
		
		this.song = song;
		this.activity = activity;
		this.instrumentChanged = instrumentChanged;
	}
	
	@Override
	public void execute() {
		// The child commands run first, so the render and the refresh below see their changes.
		super.execute();
		if (renderer != null) renderer.render();
		
		if (instrumentChanged) {
			song.updateTrackInfo();
			
			activity.initSoundLevels();
		}
	}

	@Override
	public void undo() {
		super.undo();
		if (renderer != null) renderer.render();
		
		// Undo repeats the same refresh, so the restored instruments are applied again.
		if (instrumentChanged) {
			song.updateTrackInfo();
			
			activity.initSoundLevels();
		}
	}
	
	
}
