/*
 * Flips the song's show-track-names flag. Undo is the same flip, so it restores the value only
 * when it follows execute.
 */
package com.sc.scorecreator.command.song;

import com.sc.scorecreator.model.music.Song;

public class SongShowTrackNamesCommand extends SongCommand {
	
	public SongShowTrackNamesCommand(Song song) {
		super(song);
	}

	@Override
	public void execute() {
		song.setShowTrackNames(!song.isShowTrackNames());
	}

	@Override
	public void undo() {
		song.setShowTrackNames(!song.isShowTrackNames());
	}
	
	@Override
	public void redo() {
		execute();
	}
	
}
