package com.sc.scorecreator.render.model;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Clef;

/*
 * This class holds the information for the things that could be modified to the entire track.
 */
public class TrackEditingInfo
{
	public Clef clef;
	public boolean useTwoLayers;
	/**
	 * Holds a Command object rather than lyric data, and is null until assigned.
	 */
	public Command editLyricLinesCmd;
}
