/*
 * Hides the soft keyboard when an EditText on the new-song screen loses focus. Other views, and
 * gaining focus, do nothing.
 */
package app.ui4;

import android.view.View;
import android.widget.EditText;

import com.sc.scorecreator.NewSongActivity;

public final class NewSongFocusListener implements View.OnFocusChangeListener {
	public final int kind;
	public final NewSongActivity activity;

	public NewSongFocusListener(NewSongActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onFocusChange(View view, boolean hasFocus) {
		int kind = this.kind;
		NewSongActivity activity = this.activity;
		// Both kinds run the same code, so kind changes nothing here.
		switch (kind) {
			case 0:
				if (view instanceof EditText && !hasFocus) {
					String[] itemNames = NewSongActivity.INVALID_NAME_CHARS;
					activity.hideKeyboard();
				}
				break;
			default:
				if (view instanceof EditText && !hasFocus) {
					String[] itemNames = NewSongActivity.INVALID_NAME_CHARS;
					activity.hideKeyboard();
				}
				break;
		}
	}
}
