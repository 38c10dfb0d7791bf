package app.score;

import android.widget.TextView;

/**
 * Immutable holder that pairs a ConvertToStaffDialog with its label and row index.
 */
public final class ListRow {
	public ListRow(ConvertToStaffDialog row, TextView label, int index) {
		this.index = index;
		this.row = row;
		this.label = label;
	}

	public final ConvertToStaffDialog row;
	public final TextView label;
	public final int index;
}
