package com.sc.scorecreator.render.model;

import com.sc.scorecreator.model.music.Articulation;
import com.sc.scorecreator.model.music.Dynamics;
import com.sc.scorecreator.model.music.GradualChange;
import com.sc.scorecreator.model.music.OctaveSign;
import com.sc.scorecreator.model.music.Ornament;

import java.util.List;

/*
 * This class holds the information for the things that could be modified to selected notes. The settings held here
 * are applied to all the selected notes.
 */
public class NotesEditingInfo
{
	public GradualChange gradualChange;
	public Dynamics dynamics;
	public Ornament ornament;
	public OctaveSign octaveSign;
	/**
	 * Held by reference and null until assigned.
	 */
	public List<Articulation> articulations;
	/**
	 * octaveSign, ornament and slur each have a separate Changed flag. Set the value and its flag
	 * together so the two do not disagree.
	 */
	public boolean octaveSignChanged;
	public boolean ornamentChanged;
	public boolean slur;
	public boolean slurChanged;
	public boolean transposeUp;
	public boolean transpose;
	public String comment;
}
