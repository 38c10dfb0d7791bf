/*
 * When loop packs change, refreshes the loop library dialog's list unless the dialog has been
 * dismissed.
 */
package app.score;

import app.loops.PacksChangeListener;

public final class RefreshOnIdleListener implements PacksChangeListener {
	public final LoopLibraryDialog owner;

	public RefreshOnIdleListener(LoopLibraryDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onPacksChanged() {
		if (!this.owner.dismissed) {
			this.owner.refreshList();
		}
	}
}
