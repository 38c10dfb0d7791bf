package app.score;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/** {@link TextView.OnEditorActionListener} that hides the keyboard of its target
 * dialog when the "done" action is triggered.
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {

	public final int kind;
	public final Object target; // LoopLibraryDialog (0) | EditSectionsDialog (else)

	public EditorActionHandler(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean done = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
        	done = true;
        	// Kind 0 casts target to LoopLibraryDialog and every other kind casts it to
        	// EditSectionsDialog, so a mismatched pair throws ClassCastException.
        	switch (kind) {
				case 0 /* LoopLibraryDialog */:
					((LoopLibraryDialog) target).hideKeyboard(); 
					break;
				default:
					((EditSectionsDialog)target).hideKeyboard();
					break;
        	}
        }
		
		// Returns true only for the done action, which consumes it. Any other action returns false
		// and is left to default handling.
		return done;
	}

}
