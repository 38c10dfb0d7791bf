// Stand-in for Firebase Storage (not served by any registry): a storage transfer that can be
// cancelled while it runs.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public abstract class StorageTask<TResult> extends Task<TResult> {
    volatile boolean cancelRequested;

    public boolean cancel() {
        if (isComplete()) return false;
        cancelRequested = true;
        return true;
    }
}
