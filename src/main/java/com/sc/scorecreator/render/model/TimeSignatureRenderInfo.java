/*
 * Stores the three text pieces of a time signature and one horizontal position for each, set and
 * read in pairs through plain accessors with no checks, so any field left unset stays null or 0.
 */
package com.sc.scorecreator.render.model;

/*
 * This class has info for rendering the time signature.
 */
public class TimeSignatureRenderInfo
{
	private String	textIndicator;
	private String	numeratorText;
	private String	denominatorText;
	/**
	 * Only x positions are kept; no y coordinate is stored, so vertical placement is left to
	 * whoever draws these texts.
	 */
	private float	textIndicatorX;
	private float	numeratorX;
	private float	denominatorX;

	public String getTextIndicator()
	{
		return textIndicator;
	}

	public void setTextIndicator(String textIndicator)
	{
		this.textIndicator = textIndicator;
	}

	public float getTextIndicatorX()
	{
		return this.textIndicatorX;
	}

	public void setTextIndicatorX(float x)
	{
		this.textIndicatorX = x;
	}

	public float getNumeratorX()
	{
		return this.numeratorX;
	}

	public void setNumeratorX(float x)
	{
		this.numeratorX = x;
	}

	public float getDenominatorX()
	{
		return this.denominatorX;
	}

	public void setDenominatorX(float x)
	{
		this.denominatorX = x;
	}

	public String getNumeratorText()
	{
		return numeratorText;
	}

	public void setNumeratorText(String numeratorText)
	{
		this.numeratorText = numeratorText;
	}

	public String getDenominatorText()
	{
		return denominatorText;
	}

	public void setDenominatorText(String denominatorText)
	{
		this.denominatorText = denominatorText;
	}
}
