/*
 * Flips the song's staff-splitting flag. Undo is the same flip, so it restores the value only
 * right after execute.
 */
package com.sc.scorecreator.command.song;

import com.sc.scorecreator.model.music.Song;

public class SongStaffSplittingCommand extends SongCommand {

	public SongStaffSplittingCommand(Song song) {
		super(song);
	}

	@Override
	public void execute() {
		song.setStaffSplitting(!song.isStaffSplitting());
	}

	@Override
	public void undo() {
		song.setStaffSplitting(!song.isStaffSplitting());
	}
	
	@Override
	public void redo() {
		execute();
	}

}
