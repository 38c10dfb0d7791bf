/*
 * Binder interface whose two methods each receive a Play services Status result.
 */
package app.ui;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface StatusCallback extends IInterface {
    void onStatusResult(Status status);

    void zbc(Status status);
}
