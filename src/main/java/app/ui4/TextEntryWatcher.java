/*
 * Copies an edit field's text into a Marker after each change. Kind 0 stores it as the marker's
 * text, and other kinds parse it as the marker's position.
 */
package app.ui4;

import android.text.Editable;
import android.text.TextWatcher;

import app.model.Marker;

public final class TextEntryWatcher implements TextWatcher {
	public final int kind;
	public final Marker model;

	public TextEntryWatcher(Marker model, int kind) {
		this.kind = kind;
		this.model = model;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
		switch (kind) {
			case 0:
				{
					model.text = editable.toString();
				}
				break;
			default:
				{
					int marker;
					// Text that doesn't parse gives 0, so " 12 " stores 12, while "", "abc" or a
					// number beyond int range store 0.
					try {
						marker = Integer.parseInt(editable.toString().trim());
					} catch (Exception exception) {
						marker = 0;
					}
					model.position = marker;
				}
				break;
		}
	}

	/**
	 * Only afterTextChanged acts, and this method and onTextChanged change nothing.
	 */
	@Override
	public final void beforeTextChanged(CharSequence text, int begin, int before, int count) {
		int i = kind;
	}

	@Override
	public final void onTextChanged(CharSequence text, int start, int before, int count) {
		int i = kind;
	}

	private final void ignoreTextCount(int index, int count, int begin, CharSequence text) {
	}

	private final void ignoreTextStart(int begin, int before, int count, CharSequence text) {
	}

	private final void ignoreTextBefore(int index, int count, int begin, CharSequence text) {
	}

	private final void ignoreTextAfter(int begin, int before, int count, CharSequence text) {
	}
}
