/*
 * Kind 0 shows the HarmonyVoicePanel's dialog view and raises it above its siblings. Other kinds
 * apply the panel's stored dialog width again through its setter.
 */
package app.ui4;

import android.view.View;

import app.score.HarmonyVoicePanel;

public final class OverlayRevealRunnable implements Runnable {
	public final int kind;
	public final HarmonyVoicePanel overlay;

	public OverlayRevealRunnable(HarmonyVoicePanel overlay, int kind) {
		this.kind = kind;
		this.overlay = overlay;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				{
					View dialogView = overlay.dialogView;
					dialogView.setVisibility(View.VISIBLE);
					dialogView.bringToFront();
				}
				break;
			default:
				{
					overlay.setDialogWidth(overlay.dialogWidth);
				}
				break;
		}
	}
}
