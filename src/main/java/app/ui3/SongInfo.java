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
	// Mixing course lessons: asset id, number in the course (negative for none), reading time in
	// minutes and the practice score the lesson starts from.
	public String id;
	public int    number;
	public int    minutes;
	public String practiceSong;
}
