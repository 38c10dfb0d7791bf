/*
 * Kind 0 makes the AccompanimentDialog's root view visible and brings it to the front. Other kinds
 * apply its stored widthDp again through setWidthDp.
 */
package app.ui4;

import android.view.View;

import app.score.AccompanimentDialog;

public final class PanelRevealRunnable implements Runnable {
	public final int kind;
	public final AccompanimentDialog panel;

	public PanelRevealRunnable(AccompanimentDialog panel, int kind) {
		this.kind = kind;
		this.panel = panel;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				View root = panel.root;
				root.setVisibility(View.VISIBLE);
				root.bringToFront();
				break;
			}
			default: {
				panel.setWidthDp(panel.widthDp);
				break;
			}
		}
	}
}
