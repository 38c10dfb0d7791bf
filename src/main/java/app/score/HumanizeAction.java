package app.score;

import java.util.ArrayList;
import java.util.Random;
import java.util.function.Consumer;

import app.model.Clip;
import app.model.ClipEditor;
import app.model.NoteEvent;
import app.model.ValueMatcher;

// =============================================================================
// HUMANIZE ACTION
// Mode 0 removes the clip's controller messages selected by a ValueMatcher for span[0].
// Any other mode shifts each target event's position randomly by up to
// span[1] and its velocity by up to span[2], keeping the position inside the
// clip and the velocity within 1..127.
// =============================================================================
public final class HumanizeAction implements Consumer<Clip> {
	public final int[] span;
	public final int mode; // 0 = remove matching events, otherwise humanize

	public HumanizeAction(int[] targetSpan, int actionMode) {
		mode = actionMode;
		span = targetSpan;
	}

	@Override
	public final void accept(Clip clip) {
		switch (mode) {
			case 0: {
				int matchValue = span[0];
				Clip activeClip = ClipEditor.selectedClip;
				// The matched events are removed from the list in place.
				clip.controls.size();
				ArrayList events = clip.controls;
				events.removeIf(new ValueMatcher(matchValue, 1));
				events.size();
				return;
			}
			default: {
				int timingRange = span[1];
				int velocityRange = span[2];
				Random random = ClipEditor.random;
				ArrayList targetEvents = ClipEditor.notesInRange(clip);
				int size = targetEvents.size();
				int index = 0;
				while (index < size) {
					NoteEvent event = (NoteEvent) targetEvents.get(index);
					index++;
					int position = event.tick;
					// The timing offset is uniform in [-range, range]; for example, range 5 gives
					// nextInt(11) - 5, which is -5..5. A range of 0 or less skips the draw, since
					// nextInt needs a positive bound.
					long shifted = (timingRange <= 0 ? 0 : random.nextInt(timingRange * 2 + 1) - timingRange) + position;
					long start = clip.offset;
					// Long arithmetic keeps start + length - 1 from overflowing. The clamp keeps
					// the event within the clip.
					event.tick = (int) Math.max(start, Math.min(clip.length + start - 1L, shifted));
					int velocity = event.velocity;
					// Velocity is clamped to MIDI's 1..127; for example, 120 + 9 becomes 127.
					event.velocity = Math.max(1, Math.min(127,
						(velocityRange <= 0 ? 0 : random.nextInt(velocityRange * 2 + 1) - velocityRange) + velocity));
				}
				clip.sortEvents();
				return;
			}
		}
	}
}
