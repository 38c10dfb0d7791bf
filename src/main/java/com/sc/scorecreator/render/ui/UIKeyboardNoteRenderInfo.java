package com.sc.scorecreator.render.ui;

/*
 * Represents a note in its UI rendered form.
 */
public class UIKeyboardNoteRenderInfo
{
	// we got the paddingTop field for vertical centralizing its components
	public float	paddingTop			= 0;
	// ie if it's DoubleWhole, Whole, Half, Quarter, etc.
	public char		noteChar;
	public String	dotStr;						// . which means extend its length by 50% or .. etc for extending more
	public char		accidentalChar;
	public char		tupletChar;
	public char		slurChar;
}
