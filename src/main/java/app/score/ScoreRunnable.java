/*
 * Runs a humanize edit on the host's selected MIDI clip with the stored ids; kind 0 builds the
 * HumanizeAction with 1, and any other kind with 0.
 */
package app.score;

public final class ScoreRunnable implements Runnable {

	public final TrackListView host;
	public final int[] ids;
	public final int kind;

	public ScoreRunnable(TrackListView host, int[] ids, int kind) {
		this.kind = kind;
		this.host = host;
		this.ids = ids;
	}

	@Override
	public final void run() {
		switch (kind) {
		default:
			HumanizeAction humanize = new HumanizeAction(ids, 0);
			host.editSelectedMidiClip(humanize);
			return;
		case 0:
			HumanizeAction humanize2 = new HumanizeAction(ids, 1);
			host.editSelectedMidiClip(humanize2);
			return;
		}
	}
}
