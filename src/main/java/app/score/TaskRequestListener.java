/*
 * Forwards a selection result to its TrackListView as a TrackEditAction built from both stored
 * indexes and code 2.
 */
package app.score;

public final class TaskRequestListener implements OnResultListener {

	public final int idx;
	public final int idx2;
	public final TrackListView dialog;
	
	public TaskRequestListener(TrackListView dialog, int idx, int idx2) {
		this.dialog = dialog;
		this.idx = idx;
		this.idx2 = idx2;
	}

	@Override
	public void onResult(SelectionSnapshot list) {
		TrackEditAction msg = new TrackEditAction(list, idx, idx2, 2);
		dialog.applyMidiEdit(msg);
	}

}
