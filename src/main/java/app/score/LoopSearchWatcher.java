package app.score;

import android.text.Editable;
import android.text.TextWatcher;

/** Typing in the loop library's search field filters the list again. */
public final class LoopSearchWatcher implements TextWatcher {
    public final LoopLibraryDialog dialog;

    public LoopSearchWatcher(LoopLibraryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        dialog.refreshList();
    }
}
