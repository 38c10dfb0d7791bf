/*
 * Serializable rectangle with a baseline and Duration style; getHeight returns the stored height,
 * not bottom minus top.
 */
package app.model;

import java.io.Serializable;

public final class ScoreRect implements Serializable {

	public float bottom;
	public float left;
	public float right;
	public float top;
	public float height;
	public Duration style;
	public float baseline;

	public ScoreRect() {
	}

	public final float getHeight()
	{
		return this.height;
	}

}
