/*
 * Wraps an IBinder under a descriptor by passing both unchanged to the zba base constructor.
 */
package app.ui;

import android.os.IBinder;

import com.google.android.gms.internal.auth_api.zba;

public final class SignInStub extends zba {
    public SignInStub(IBinder binder, String descriptor) {
        super(binder, descriptor);
    }
}
