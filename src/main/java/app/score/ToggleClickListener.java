/*
 * Sets the lock state of the lyrics dialog on click: kind 0 unlocks it, and any other kind locks
 * it.
 */
package app.score;

import android.view.View;

public final class ToggleClickListener implements View.OnClickListener {

	public final LockLyricsDialog owner;
	public final int kind;

	public ToggleClickListener(LockLyricsDialog owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		switch (kind) {
		default:
			owner.setLocked(true);
			break;
		case 0:
			owner.setLocked(false);
			break;
		}
	}
}
