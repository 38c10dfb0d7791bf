/*
 * Carries an enabled flag and one binder across a Parcel. writeToParcel opens an object header
 * first and closes it last, with the flag written as field 1 and the binder as field 2 between
 * those calls.
 */
package ads.view;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import notation.NotationUtils;
import parcel.ParcelableBase;

public final class FlaggedBinderParcel extends ParcelableBase {
    public static final Parcelable.Creator<FlaggedBinderParcel> CREATOR =
            new ParcelCreator(0);
    public final boolean enabled;
    public final IBinder binder;

    public FlaggedBinderParcel(boolean enabled, IBinder binder) {
        this.enabled = enabled;
        this.binder = binder;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int outer = NotationUtils.beginObjectHeader(20293, dest);
        NotationUtils.writeHeader(dest, 1, 4);
        // The boolean goes out as the int 1 or 0 after its field header.
        dest.writeInt(this.enabled ? 1 : 0);
        NotationUtils.writeBinder(dest, 2, this.binder);
        NotationUtils.finishObjectHeader(outer, dest);
    }
}
