/*
 * Holds analysis values as public mutable fields with no behaviour; the lists start null.
 */
package app.notes;

import java.util.ArrayList;

public final class AnalysisState {

	public int width;
	public int height;
	public double level;
	public int count;
	public ArrayList<Marker> onsets;
	public ArrayList<Marker> beats;
	public ArrayList<Integer> marks;
	public double peak;
	public double average;
}
