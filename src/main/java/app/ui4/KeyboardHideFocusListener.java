/*
 * Hides the soft keyboard when a text field in the measure editor loses focus. Gaining focus and
 * views other than EditText are ignored.
 */
package app.ui4;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.sc.scorecreator.MeasureEditingActivity;

public final class KeyboardHideFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final MeasureEditingActivity activity;

    public KeyboardHideFocusListener(MeasureEditingActivity measureEditingActivity, int i) {
        this.mode = i;
        this.activity = measureEditingActivity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Mode 0 and every other mode take the same path, so the stored mode does not change the
        // result.
        switch (mode) {
            case 0:
                // The window token of the view that lost focus tells the input method manager
                // which window's keyboard to close. Flag 0 asks for no special hide behaviour.
                if ((view instanceof EditText) && !hasFocus) {
                    ((InputMethodManager) activity.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return;
                }
                return;
            default:
                if ((view instanceof EditText) && !hasFocus) {
                    ((InputMethodManager) activity.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return;
                }
                return;
        }
    }
}
