/*
 * Holds a label, a count and a TextView together as one immutable record.
 */
package app.ui4;

import android.widget.TextView;

public final class LabeledView { public final String label; public final int count; public final TextView view;
	public LabeledView(String label, int count, TextView view) { this.label = label; this.count = count; this.view = view;
	}
}
