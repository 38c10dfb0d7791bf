/*
 * Prepares a lyric field for editing when it gains focus; losing focus does nothing.
 */
package app.ui3;

import android.view.View;
import android.widget.EditText;

public final class LyricFocusListener implements View.OnFocusChangeListener {
    public final ScoreLayout owner;
    public final EditText editor;

    public LyricFocusListener(ScoreLayout owner, EditText editor) {
        this.owner = owner;
        this.editor = editor;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            owner.activity.hideEditPanels();
            // With the pending update dropped, the next change in this field builds a new
            // ValueUpdate instead of extending the one from the previous field.
            owner.cursorHelper = null;
            // This text is the baseline that LyricTextWatcher compares typing against.
            owner.lastSelectedLabel = editor.getText().toString();
        }
    }
}
