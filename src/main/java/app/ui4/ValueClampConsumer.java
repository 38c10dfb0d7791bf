/*
 * Stores an int on a Track2, clamped to a range. Kind 0 sets volume within 0 to 100, and other
 * kinds set pan within -100 to 100. So a volume of 150 becomes 100, and a pan of -150 becomes
 * -100.
 */
package app.ui4;

import java.util.function.IntConsumer;

import app.model.Track2;

public final class ValueClampConsumer implements IntConsumer {
	public final int kind;
	public final Track2 track;

	public ValueClampConsumer(Track2 track, int kind) {
		this.kind = kind;
		this.track = track;
	}

	@Override
	public final void accept(int value) {
		switch (kind) {
			case 0:
				{
					track.volume = Math.max(0, Math.min(100, value));
				}
				break;
			default:
				{
					track.pan = Math.max(-100, Math.min(100, value));
				}
				break;
		}
	}
}
