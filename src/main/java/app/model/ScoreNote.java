/*
 * Extends NoteEvent with a label and start and end values, copied only when the source is itself a
 * ScoreNote.
 */
package app.model;

public final class ScoreNote extends NoteEvent {
	public String label;
	public int startValue;
	public int endValue;

	public ScoreNote() {
		super();
	}

	public ScoreNote(final NoteEvent src) {
		super(src);
		if (src instanceof ScoreNote) {
			final ScoreNote score = (ScoreNote) src;
			this.label = score.label;
			this.startValue = score.startValue;
			this.endValue = score.endValue;
		}
	}
}
