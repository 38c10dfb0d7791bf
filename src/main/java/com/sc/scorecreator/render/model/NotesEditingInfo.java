package com.sc.scorecreator.render.model;

import app.model.Articulation2;
import app.model.DynamicsLevel;
import app.model.GradualChange;
import app.model.OctaveSign;
import app.model.Ornament;

import java.util.List;

/*
 * This class holds the information for the things that could be modified to selected notes. The settings held here
 * are applied to all the selected notes.
 */
public class NotesEditingInfo
{
	public GradualChange gradualChange;
	public DynamicsLevel dynamics;
	public Ornament ornament;
	public OctaveSign octaveSign;
	/**
	 * Held by reference and null until assigned.
	 */
	public List<Articulation2> articulations;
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
