/*
 * Carries an enabled flag and two binders across a Parcel. The constructor wraps the first binder
 * as a DrumPadListener interface and keeps the second as a plain IBinder. writeToParcel writes the
 * three values as numbered fields 1 to 3, between one call that opens an object header and one
 * that closes it.
 */
package ads.view;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import app.ads.DrumPadListener;
import app.ads.Instrument;
import notation.NotationUtils;
import parcel.ParcelableBase;

public final class DualBinderParcel extends ParcelableBase {
    public static final Parcelable.Creator<DualBinderParcel> CREATOR =
            new ParcelCreator(1);
    public final boolean enabled;
    public final Instrument binder;
    public final IBinder extraBinder;

    public DualBinderParcel(boolean enabled, IBinder pad, IBinder rack) {
        this.enabled = enabled;
        // A null pad binder leaves the field null instead of being wrapped.
        this.binder = pad != null ? DrumPadListener.asInterface(pad) : null;
        this.extraBinder = rack;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int outer = NotationUtils.beginObjectHeader(20293, dest);
        NotationUtils.writeHeader(dest, 1, 4);
        dest.writeInt(this.enabled ? 1 : 0);
        IInterface bound = this.binder;
        // Field 2 is written from the interface's underlying binder, and null is passed when no
        // interface was set.
        NotationUtils.writeBinder(dest, 2, bound == null ? null : bound.asBinder());
        NotationUtils.writeBinder(dest, 3, this.extraBinder);
        NotationUtils.finishObjectHeader(outer, dest);
    }
}
