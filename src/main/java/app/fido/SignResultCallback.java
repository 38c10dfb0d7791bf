/*
 * Turns a Play services sign callback into a finished Task. The status and pending intent it
 * receives are passed, with the completion source stored at construction, to
 * MiscUtils.completeTask.
 */
package app.fido;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.fido.zzq;
import com.google.android.gms.tasks.TaskCompletionSource;

import app.misc.MiscUtils;

public final class SignResultCallback extends zzq {
    /**
     * This is the completion source whose Task a caller waits on; it is fixed for the callback's
     * lifetime.
     */
    public final TaskCompletionSource task;
    public SignResultCallback(TaskCompletionSource source) { task = source; }
    @Override public final void zzb(Status status, PendingIntent pendingIntent) {
        MiscUtils.completeTask(status, pendingIntent, task);
    }
}
