package app.ui3;

/**
 * Holds a song's title, author, comment, version and level.
 */
public final class SongInfo {
	public String title;
	public String author;
	public String comment;
	public int    version;
	public int    level;
}
