/*
 * Parses a direction word, ignoring case, into NEXT, DOWN or UP, otherwise NONE.
 */
package app.model;

public enum JumpDirection {
	NONE, NEXT, DOWN, UP;

	public static JumpDirection fromString(final String v) {
		if ("next".equalsIgnoreCase(v))
			return NEXT;
		if ("down".equalsIgnoreCase(v))
			return DOWN;
		if ("up".equalsIgnoreCase(v))
			return UP;
		return NONE;
	}
}
