/*
 * Sends calls to a remote custom tabs service by packing arguments into a Parcel and passing it to
 * the binder held in _remote. Each method writes the same interface token, then its arguments, and
 * transacts with a fixed numeric code. It then lets readException rethrow any exception written by
 * the remote side before reading an int reply. _remote must be set before any call. The two
 * Parcels are obtained per call and recycled in a finally block whatever happens.
 */
package app.customtabs.ipc;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import customtabs.ICustomTabsCallback;

/**
 * Binder proxy that forwards calls to a remote custom tabs service.
 */
public final class CustomTabsServiceProxy implements ICustomTabsService {

    /**
     * Target of every transact call and the value asBinder returns; a null here makes every method
     * throw NullPointerException.
     */
    public IBinder _remote;

    public final boolean newSession(ICustomTabsCallback callback) throws RemoteException {
        boolean result;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            // The remote side checks this descriptor before reading arguments, so it must match
            // the service's descriptor exactly.
            _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
            _data.writeStrongBinder(callback);
            // Code 3 selects the newSession operation on the remote side; codes here must stay in
            // step with the service's numbering.
            if (!this._remote.transact(3, _data, _reply, 0)) {
                int defaultCode = CustomTabsServiceStub.defaultCode;
            }
            // Rethrows an exception written by the remote side before the result is read, so a
            // failed call never yields a made-up value.
            _reply.readException();
            // The reply int is decoded as a boolean: any nonzero value means true.
            result = _reply.readInt() != 0;
            return result;
        } finally {
            // Recycling in finally returns both parcels to the pool even when transact or
            // readException throws; neither may be used after this.
            _reply.recycle();
            _data.recycle();
        }
    }

    public final int postMessage(ICustomTabsCallback session, String message, Bundle extras) throws RemoteException {
        int result;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
            _data.writeStrongBinder(session);
            _data.writeString(message);
            // A nullable Bundle is written as a marker int: 1 followed by the bundle, or 0 alone,
            // so the receiver knows whether to unparcel one.
            if (extras != null) {
                _data.writeInt(1);
                extras.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }
            if (!this._remote.transact(8, _data, _reply, 0)) {
                int defaultCode = CustomTabsServiceStub.defaultCode;
            }
            _reply.readException();
            // The int result is returned as written by the remote side, with no decoding.
            result = _reply.readInt();
            return result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public final boolean mayLaunchUrl(ICustomTabsCallback session, Uri uri) throws RemoteException {
        boolean result;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
            _data.writeStrongBinder(session);
            // Same marker scheme as the Bundle in postMessage: 1 then the Uri, or 0 when uri is
            // null.
            if (uri != null) {
                _data.writeInt(1);
                uri.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }
            if (!this._remote.transact(7, _data, _reply, 0)) {
                int defaultCode = CustomTabsServiceStub.defaultCode;
            }
            _reply.readException();
            result = _reply.readInt() != 0;
            return result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public final boolean warmup() throws RemoteException {
        boolean result;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
            // The only argument after the token is a long of 0.
            _data.writeLong(0);
            if (!this._remote.transact(2, _data, _reply, 0)) {
                int defaultCode = CustomTabsServiceStub.defaultCode;
            }
            _reply.readException();
            result = _reply.readInt() != 0;
            return result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        // Returns the underlying binder, not this proxy.
        return this._remote;
    }
}
