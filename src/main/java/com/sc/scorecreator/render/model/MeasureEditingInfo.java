package com.sc.scorecreator.render.model;

import com.sc.scorecreator.model.music.BarLine;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Ending;
import com.sc.scorecreator.model.music.RepeatDirection;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.model.music.Tone;

/**
 * Plain public fields with no defaults. The signature, clef, tone, repeat, ending and bar line
 * fields are null until assigned, and tempo is a short that starts at 0.
 */
public class MeasureEditingInfo {
	// Measure Editing Information
	public boolean transposeUp;
	public boolean transposeNextMeasures;	
	public boolean transposeNotes;
	public short tempo;

	public TimeSignature timeSignature;
	public TimeSignature beamTimeSignature;
	public Clef clef;
	public Tone tone;
	
	public boolean repeatBegin;
	public boolean repeatEnd;
	public RepeatDirection repeatDirection;
	public Ending ending;
	
	public BarLine barLine;	
	
	// Measure marker
	public String marker;		
}
