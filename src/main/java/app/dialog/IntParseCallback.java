/*
 * Turns a JavaScript number result into an int and hands it to one of four screens. type picks
 * which class target is cast to, which field receives the height and which method is called next.
 * The value is rounded up, so "42.3" becomes 43 and "42.0" stays 42.
 */
package app.dialog;

import android.webkit.ValueCallback;

import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.RecordingActivity;
import com.sc.scorecreator.SongEditingActivity;

// Parses the evaluateJavascript result ("Math.ceil(...)" returns a double like
// "42.0"), stores it in the target's height field and lets the target resize;
// an unparsable value is ignored.
public final class IntParseCallback implements ValueCallback {

    /**
     * 0 means HelpCardDialog, 1 ExportActivity, 2 RecordingActivity, and any other value
     * SongEditingActivity.
     */
    public final int type;
    public final Object target;

    public IntParseCallback(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    /**
     * The field is written before the resize method runs, so that method reads the new value. On a
     * parse failure the method returns before either step, leaving the old value and layout
     * unchanged.
     */
    @Override
    public final void onReceiveValue(Object o) {
        switch (this.type) {
            case 0: {
                HelpCardDialog dialog = (HelpCardDialog) this.target;
                try {
                    int height = (int) Math.ceil(Double.parseDouble((String) o));
                    dialog.maxHeightDp = height;
                } catch (NumberFormatException e) {
                    return;
                }
                dialog.adjustSize();
                return;
            }
            case 1: {
                ExportActivity activity = (ExportActivity) this.target;
                try {
                    int height = (int) Math.ceil(Double.parseDouble((String) o));
                    activity.helpHeightDp = height;
                } catch (NumberFormatException e) {
                    return;
                }
                activity.resizeHelpDialog();
                return;
            }
            case 2: {
                RecordingActivity activity = (RecordingActivity) this.target;
                try {
                    int height = (int) Math.ceil(Double.parseDouble((String) o));
                    activity.helpHeightDp = height;
                } catch (NumberFormatException e) {
                    return;
                }
                activity.layoutHelpDialog();
                return;
            }
            default: {
                // For any type other than 0, 1 or 2, the value goes into lastLayoutMode and
                // updateKeyboardLayout is called.
                SongEditingActivity activity = (SongEditingActivity) this.target;
                try {
                    int height = (int) Math.ceil(Double.parseDouble((String) o));
                    activity.lastLayoutMode = height;
                } catch (NumberFormatException e) {
                    return;
                }
                activity.updateKeyboardLayout();
                return;
            }
        }
    }
}
