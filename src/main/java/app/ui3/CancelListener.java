/*
 * Callback that CancelClickListener calls after cancelling its dialog.
 */
package app.ui3;

public interface CancelListener {
    void onCancel2();
}
