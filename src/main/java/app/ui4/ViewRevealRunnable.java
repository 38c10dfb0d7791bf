/*
 * Kind 0 makes the SuggestChordsDialog's root view visible and brings it to the front. Other kinds
 * apply its stored widthDp again through setWidthDp.
 */
package app.ui4;

import android.view.View;

import app.score.SuggestChordsDialog;

public final class ViewRevealRunnable implements Runnable {
	public final int kind;
	public final SuggestChordsDialog reveal;

	public ViewRevealRunnable(SuggestChordsDialog reveal, int kind) {
		this.kind = kind;
		this.reveal = reveal;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				View root = reveal.root;
				root.setVisibility(View.VISIBLE);
				root.bringToFront();
				break;
			}
			default: {
				reveal.setWidthDp(reveal.widthDp);
				break;
			}
		}
	}
}
