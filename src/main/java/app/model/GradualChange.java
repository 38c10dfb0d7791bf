/*
 * Enumerates gradual change markers; GRADUAL_CHANGE_NONE holds ordinal zero, followed by crescendo
 * and diminuendo starts.
 */
package app.model;

public enum GradualChange
{
	GRADUAL_CHANGE_NONE,
	CRESCENDO_START,
	DIMINUENDO_START;
}
