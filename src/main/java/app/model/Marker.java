/*
 * Pairs a text label with an integer position.
 */
package app.model;

public final class Marker {
	public String text;
	public int position;
	
	public Marker(String text, int position) {
		this.text = text;
		this.position = position;
	}
}
