package app.score;

import android.widget.TextView;

/**
 * Immutable holder that pairs a RecordDialog with its label and row index.
 */
public final class ListRow {
	public ListRow(RecordDialog row, TextView label, int index) {
		this.index = index;
		this.row = row;
		this.label = label;
	}

	public final RecordDialog row;
	public final TextView label;
	public final int index;
}
