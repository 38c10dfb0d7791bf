/*
 * Maps bend kinds to lowercase XML names and back; NONE has no XML name, so it never matches and
 * is the result for unknown or null input.
 */
package app.model;

public enum BendRelease {
	NONE, QUARTER, HALF, FULL, FULL_RELEASE, PRE_BEND_RELEASE;

	/**
	 * Matching ignores case, so "FULL" gives FULL.
	 */
	public static BendRelease fromXml(final String v) {
		for (BendRelease release : values())
			if (release.getXmlName() != null && release.getXmlName().equalsIgnoreCase(v))
				return release;
		return NONE;
	}

	public String getXmlName() {
		switch (this) {
		case QUARTER:
			return "quarter";
		case HALF:
			return "half";
		case FULL:
			return "full";
		case FULL_RELEASE:
			return "full-release";
		case PRE_BEND_RELEASE:
			return "pre-bend-release";
		default:
			return null;
		}
	}
}
