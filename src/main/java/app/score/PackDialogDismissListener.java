/*
 * When the loop packs dialog is dismissed, this removes the dialog from the loop library's
 * listener list, holding the library's lock so the removal cannot interleave with other code that
 * synchronizes on the same library object.
 */
package app.score;

import android.content.DialogInterface;

import app.loops.LoopLibrary;

public final class PackDialogDismissListener implements DialogInterface.OnDismissListener {
    public final LoopPacksDialog dialog;
    public final LoopLibrary library;

    public PackDialogDismissListener(LoopPacksDialog loopPacksDialog, LoopLibrary loopLibrary) {
        this.dialog = loopPacksDialog;
        this.library = loopLibrary;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        LoopPacksDialog loopPacksDialog = this.dialog;
        LoopLibrary loopLibrary = this.library;
        synchronized (loopLibrary) {
            loopLibrary.listeners.remove(loopPacksDialog);
        }
    }
}
