package input;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Hides the soft keyboard when a text field of the screen loses focus. The code names the screen
 * that uses it; every code behaves the same.
 */
public final class InputSubmitHandler implements View.OnFocusChangeListener {
    public final Activity activity;
    public final int code;

    public InputSubmitHandler(Activity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if ((view instanceof EditText) && !hasFocus) {
            ((InputMethodManager) activity.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
