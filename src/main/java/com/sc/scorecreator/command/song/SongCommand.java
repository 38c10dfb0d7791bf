/*
 * Abstract base for commands that edit one Song, holding it in a protected field for subclasses to
 * change.
 */
package com.sc.scorecreator.command.song;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.render.helper.SongRenderer;

public abstract class SongCommand extends Command {
	protected Song song;
	
	public SongCommand(SongRenderer renderer, Song song) {
		super(renderer);
		
		this.song = song;
	}
	
	/**
	 * Passes a null renderer, so the base Command gets none.
	 */
	public SongCommand(Song song) {
		this(null, song);
	}
	
}
