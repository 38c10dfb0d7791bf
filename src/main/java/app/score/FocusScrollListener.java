/*
 * When a view gains focus and the dialog's pendingIndex is above 0, finds the focused descendant
 * and queues a BackgroundTaskRunnable with it to run once before the scroll view's next draw.
 */
package app.score;

import android.view.View;

import app.util.compat.BackgroundTaskRunnable;

public final class FocusScrollListener implements View.OnFocusChangeListener {

	public final EditSectionsDialog owner;

	public FocusScrollListener(EditSectionsDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			EditSectionsDialog owner = this.owner;
			if (owner.pendingIndex > 0) {
				View dialogView = owner.dialogView;
				View focused = dialogView.findFocus();
				// Skipped when nothing has focus or the dialog view itself holds it.
				if (focused != null && focused != dialogView) {
					androidx.core.view.OneShotPreDrawListener.add(owner.scrollView, new BackgroundTaskRunnable(14, owner, focused));
				}
			}
		}
	}
}
