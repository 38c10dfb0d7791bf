/*
 * Keeps a lyric EditText's width fitted to its text and turns changes typed into the focused field
 * into a ValueUpdate that is played and passed to the owner's executeCommand. The owner's
 * cursorHelper holds that update. The first change after focus creates it, and later changes
 * rewrite its newValue and run it again, so a run of typing shares one update. A trailing space or
 * hyphen ends the word: a space is trimmed off, and focus moves to the field at the same position
 * under the next note that is not a rest.
 */
package app.ui3;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import app.model.Chord;
import app.input.AppUtils;
import app.model.Score;
import editor.ops.ValueUpdate;

import java.util.HashMap;
import java.util.List;

public final class LyricTextWatcher implements TextWatcher {
	public final ScoreLayout owner;
	public final EditText editor;

	public LyricTextWatcher(ScoreLayout owner,EditText editor) {
		this.owner = owner;
		this.editor = editor;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
		// The field takes its text's width as the layout gives it (text width plus 6 dp, at least
		// 20 dp), keeping its centre under the note. A field not yet in the layout has no params.
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) this.editor.getLayoutParams();
		if (params != null) {
			float width = AppUtils.measureTextWidth(editable.toString(), Typeface.DEFAULT, this.owner.score.format.left * AppSettings.density) + 6.0f * AppSettings.density;
			// The centre is read before the width changes so the field grows equally on both
			// sides. For example, x 100 and width 40 give centre 120, and a new width of 60 gives
			// x 90.
			int centre = params.x + params.width / 2;
			params.width = (int) Math.max(width, 20.0f * AppSettings.density);
			params.x = centre - params.width / 2;
			this.editor.setLayoutParams(params);
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		ScoreLayout owner = this.owner;
		HashMap m = this.owner.editTextsByKey;
		// The dragging flag also guards against re-entry: it is set around setText below, so the
		// nested change that setText triggers returns here without recording.
		if (!this.owner.dragging) {
			View view = this.owner.activity.getCurrentFocus();
			EditText editor = this.editor;
			// Changes in a field that does not have focus are ignored.
			if (view == editor) {
				boolean trimmed = false;
				String value = charSequence.toString();
				// a trailing space or hyphen moves on to the next note
				if (value.endsWith(" ") || value.endsWith("-")) {
					trimmed = true;
					if (value.endsWith(" ")) {
						boolean endsWithSpace = value.endsWith(" ");
						trimmed = true;
						if (endsWithSpace) {
							// Only a space is removed; a trailing hyphen stays in the text but
							// still moves focus on.
							value = value.trim();
							// setText calls this watcher again synchronously; with dragging set,
							// that nested call records nothing, so the trimmed text is recorded
							// once, by this call.
							this.owner.dragging = true;
							editor.setText(value, TextView.BufferType.EDITABLE);
							this.owner.dragging = false;
							trimmed = true;
						}
					}
				}
				// Text equal to the one at focus records nothing, unless this run's update exists;
				// it then takes that text back.
				if (this.owner.cursorHelper != null || !value.equals(this.owner.lastSelectedLabel)) {
					if (this.owner.cursorHelper == null) {
						String newText = value;
						Chord chord = (Chord)this.owner.lyricsByMeasure.get(this.editor);
						// The field's position in its chord's list of fields is the index handed
						// to the update.
						int index = ((List)m.get((Chord)this.owner.lyricsByMeasure.get(editor))).indexOf(this.editor);
						ValueUpdate update = new ValueUpdate(this.owner,chord,newText,index, false);
						this.owner.cursorHelper = update;
						this.owner.cursorHelper.play();
						this.owner.executeCommand(this.owner.cursorHelper);
					} else {
						// Later changes in the same focus session overwrite this update's newValue
						// instead of creating another, and it is played and executed again with
						// the latest text.
						ValueUpdate pending = this.owner.cursorHelper;
						pending.newValue = value;
						this.owner.cursorHelper.play();
						this.owner.executeCommand(this.owner.cursorHelper);
					}
				}
				if (trimmed) {
					Score score = this.owner.score;
					Chord chord = (Chord)this.owner.lyricsByMeasure.get(this.editor);
					// This same position is used to pick the field under the next note.
					int index = ((List)m.get((Chord)this.owner.lyricsByMeasure.get(this.editor))).indexOf(this.editor);
					EditText next = null;
					if (chord != null) {
						// Rests are skipped: nextNote is followed until a chord that is not a
						// rest, or until null at the end of the score.
						for (chord = score.nextNote(chord); chord != null && chord.isRest(); chord = score.nextNote(chord)) {
						}
						next = null;
						if (chord != null) {
							List list = (List)m.get(chord);
							next = null;
							// If the next note has fewer fields than this index, next stays null
							// and focus does not move.
							if (index >= 0) {
								next = null;
								if (index < list.size()) {
									next = (EditText)list.get(index);
								}
							}
						}
					}
					// 66 is View.FOCUS_RIGHT. Only when focus actually moves does the next field
					// start a fresh session with its own baseline text.
					if (next != null && next.requestFocus(66)) {
						this.owner.cursorHelper = null;
						this.owner.lastSelectedLabel = next.getText().toString();
					}
				}
			}
		}
	}

}
