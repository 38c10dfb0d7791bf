/*
 * Parcelable request carrying a version code, a request code, a PendingIntent, flags, a Bundle of
 * extras and a byte payload, all set once in the constructor. CREATOR is an i_2 built with 28, and
 * writeToParcel writes each field under a numeric id.
 */
package app.proxy;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import ads.view.i_2;

public final class IntentRequest extends d8.a_2 {
  public static final Parcelable.Creator<IntentRequest> CREATOR = new i_2(28);
  public final int versionCode;
  public final int requestCode;
  public final int flags;
  public final Bundle extras;
  public final byte[] payload;
  public final PendingIntent pendingIntent;

  /**
   * The argument order differs from both the field order and the id order, so callers must pass
   * pendingIntent third.
   */
  public IntentRequest(int versionCode, int requestCode, PendingIntent pendingIntent, int flags, Bundle bundle, byte[] payload) {
    this.versionCode = versionCode;
    this.requestCode = requestCode;
    this.flags = flags;
    this.extras = bundle;
    this.payload = payload;
    this.pendingIntent = pendingIntent;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int i) {
    // The value returned here is handed to the closing call at the end, so every field write has
    // to stay between the two.
    int header = bc.a_2.d0(20293, parcel);
    // Ids are requestCode 1, pendingIntent 2, flags 3, extras 4, payload 5 and versionCode 1000;
    // keep them unchanged so the written layout stays the same.
    bc.a_2.c0(parcel, 1, 4);
    parcel.writeInt(this.requestCode);
    // The i argument of writeToParcel is passed through when the PendingIntent is written.
    bc.a_2.W(parcel, 2, this.pendingIntent, i, false);
    bc.a_2.c0(parcel, 3, 4);
    parcel.writeInt(this.flags);
    bc.a_2.P(parcel, 4, this.extras, false);
    bc.a_2.Q(parcel, 5, this.payload, false);
    bc.a_2.c0(parcel, 1000, 4);
    parcel.writeInt(this.versionCode);
    bc.a_2.f0(header, parcel);
  }
}
