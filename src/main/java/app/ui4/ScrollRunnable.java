/*
 * Scrolls the editor's timeline horizontally to the stored x offset, with y at 0. Both kinds do
 * exactly the same.
 */
package app.ui4;

import com.sc.scorecreator.SongEditingActivity;

public final class ScrollRunnable implements Runnable {
	public final int kind;
	public final SongEditingActivity activity;
	public final int scrollX;

	public ScrollRunnable(SongEditingActivity activity, int scrollX, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.scrollX = scrollX;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				SongEditingActivity activity2 = activity;
				// scrollTo sets an absolute position, so running this twice leaves the view in the
				// same place.
				activity2.timelineScroll.scrollTo(scrollX, 0);
				break;
			}
			default: {
				SongEditingActivity activity3 = activity;
				activity3.timelineScroll.scrollTo(scrollX, 0);
				break;
			}
		}
	}
}
