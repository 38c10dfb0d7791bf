/*
 * Quantizes the notes of the clip passed to accept, giving quantizeNotes the two stored integers
 * and a snapping function that maps each tick through the host view's barStart.
 */
package app.score;

import java.util.function.Consumer;
import java.util.function.LongUnaryOperator;

import app.model.Clip;
import app.model.ClipEditor;

public final class LongOpConsumer implements Consumer {

	public final TrackListView host;
	public final int arg1;
	public final int arg2;

	public LongOpConsumer(TrackListView host, int arg1, int arg2) {
		this.host = host;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}

	@Override
	public final void accept(Object clip) {
		LongUnaryOperator tickSnapper = given0 -> host.barStart(given0);
		ClipEditor.quantizeNotes((Clip) clip, arg1, arg2, tickSnapper);
	}
}
