/*
 * Plain holder for a song's artist, title, and start and end milliseconds.
 */
package app.model;

public final class SongInfo {
	public String artist;
	public String title;
	public long endMs;
	public long startMs;
	
	public SongInfo() {
	}
}
