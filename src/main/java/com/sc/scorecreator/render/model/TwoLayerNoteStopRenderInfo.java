package com.sc.scorecreator.render.model;

import java.util.List;

/*
 * This class holds the NoteStopRenderInfo objects of a note stop that is shown in two layers.
 */
public class TwoLayerNoteStopRenderInfo extends NoteStopRenderInfo
{
	private List<NoteStopRenderInfo> noteStopRenderInfos;

	public List<NoteStopRenderInfo> getNoteStopRenderInfos()
	{
		return this.noteStopRenderInfos;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to it show here.
	 */
	public void setNoteStopRenderInfos(List<NoteStopRenderInfo> noteStopRenderInfos)
	{
		this.noteStopRenderInfos = noteStopRenderInfos;
	}
}
