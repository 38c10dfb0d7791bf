/*
 * Calls the loop library dialog's refreshList after every edit of the watched text field. Only the
 * after-change callback does anything.
 */
package input;

import android.text.Editable;
import android.text.TextWatcher;

import app.score.LoopLibraryDialog;

/** Kind 1: typing in the loop library's search field filters the list again. */
public final class SearchTextWatcher implements TextWatcher {
    public final LoopLibraryDialog dialog;
    public final int kind;

    public SearchTextWatcher(LoopLibraryDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This runs once the Editable already holds the new text, so the field shows its final
        // contents when the list is rebuilt.
        dialog.refreshList();
    }
}
