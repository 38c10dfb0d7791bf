/*
 * Swaps the song's track list for a given list, and swaps the earlier list back on undo. The
 * constructor copies both lists into new ArrayLists.
 */
package com.sc.scorecreator.command.song;

import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;

import java.util.ArrayList;
import java.util.List;

public class SongTracksEditCommand extends SongCommand {
	private List<NoteTrack> originalTracks;
	private List<NoteTrack> modifiedTracks;
	
	public SongTracksEditCommand(Song song, List<NoteTrack> modifiedTracks) {
		super(song);
		
		originalTracks = new ArrayList<>();
		originalTracks.addAll(this.song.getTracks());
		
		this.modifiedTracks = new ArrayList<>();
		this.modifiedTracks.addAll(modifiedTracks);
	}
	
	@Override
	public void execute() {
		song.getTracks().clear();
		song.getTracks().addAll(modifiedTracks);
		
		// The visible list is rebuilt from all tracks on both execute and undo, so every track
		// ends up visible.
		song.getVisibleTracks().clear();
		song.getVisibleTracks().addAll(song.getTracks());
	}

	@Override
	public void undo() {
		song.getTracks().clear();
		song.getTracks().addAll(originalTracks);
		
		song.getVisibleTracks().clear();
		song.getVisibleTracks().addAll(song.getTracks());
	}

	@Override
	public void redo() {
		execute();
	}

}
