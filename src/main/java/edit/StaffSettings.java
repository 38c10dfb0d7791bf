package edit;

import app.action.StepGroup;
import app.model.Mood;

/*
 * This class holds the information for the things that could be modified to the entire staff.
 * LyricLinesEditingActivity fills it and hands it to the editor through editorState2.
 */
public class StaffSettings
{
	public Mood clef;
	public String instrumentName;
	public String instrumentAbbreviation;
	public boolean useTwoLayers;
	public int noteNameMode;
	public int sound;
	public int layer;
	public int layerVolume;
	public int capo;
	public String tuning;
	public int tabMode;
	public int drumToms;
	public boolean drumSplit;
	/**
	 * Holds the lyric line steps already applied on the screen, and is null when there are none.
	 */
	public StepGroup steps;
}
