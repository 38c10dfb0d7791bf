/*
 * Dialog click listener whose mode, fixed at construction, picks the action: 0 ignores the click,
 * 16 closes the dialog and switches the main tab layout to tab 2, and any other value just closes
 * it.
 */
package app.support;

import android.content.DialogInterface;

import com.sc.scorecreator.ApplicationTabLayoutActivity;

public final class DismissClickListener implements DialogInterface.OnClickListener {

    public final int which;

    public DismissClickListener(int which) {
        this.which = which;
    }

    private void noOp(DialogInterface dialog, int which) {
    }

    @Override
    public final void onClick(final DialogInterface dialog, int which) {
        // The mode field drives the switch, not the clicked button index.
        switch (this.which) {
            case 0:
                break;
            case 16:
                dialog.cancel();
                ApplicationTabLayoutActivity.instance.selectTab(2);
                return;
            default:
                dialog.cancel();
                return;
        }
    }
}
