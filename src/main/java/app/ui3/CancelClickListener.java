/*
 * Dialog button handler that cancels the dialog, then calls the owner's onCancel2 when an owner
 * was given.
 */
package app.ui3;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final CancelListener owner;

    public CancelClickListener(CancelListener owner) { this.owner = owner; }

    @Override public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        if (owner != null) owner.onCancel2();
    }
}
