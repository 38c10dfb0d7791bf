package com.sc.scorecreator.render.model;

import com.sc.scorecreator.model.music.NoteTrack;

import java.util.List;

/*
 * Holds the NoteTracks whose settings were modified by the user.
 */
public class TrackSelectionInfo
{
	/**
	 * Null until assigned. Nothing here creates the list.
	 */
	public List<NoteTrack> tracks;
}
