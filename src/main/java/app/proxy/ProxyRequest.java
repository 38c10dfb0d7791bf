/*
 * Parcelable request carrying a URL, a method code, a long timeout, a byte body, a Bundle of
 * extras and a version code, all set once in the constructor. CREATOR is an i_2 built with 27.
 */
package app.proxy;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import ads.view.i_2;

public final class ProxyRequest extends d8.a_2 {
  public static final Parcelable.Creator<ProxyRequest> CREATOR = new i_2(27);
  public final int versionCode;
  public final String url;
  public final int method;
  public final long timeout;
  public final byte[] body;
  public final Bundle extras;

  public ProxyRequest(int versionCode, String url, int method, long timeout, byte[] body, Bundle extras) {
    this.versionCode = versionCode;
    this.url = url;
    this.method = method;
    this.timeout = timeout;
    this.body = body;
    this.extras = extras;
  }

  @Override
  public final String toString() {
    // Shows only url and method; body, extras, timeout and the version code are left out.
    return "ProxyRequest[ url: " + this.url + ", method: " + this.method + " ]";
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    // The header value from this call is passed to the closing call at the end, so every field
    // write must stay between the two.
    int header = bc.a_2.d0(20293, out);
    // Ids are url 1, method 2, timeout 3 written as a long, body 4, extras 5 and versionCode 1000.
    bc.a_2.X(out, 1, this.url, false);
    bc.a_2.c0(out, 2, 4);
    out.writeInt(this.method);
    bc.a_2.c0(out, 3, 8);
    out.writeLong(this.timeout);
    bc.a_2.Q(out, 4, this.body, false);
    bc.a_2.P(out, 5, this.extras, false);
    bc.a_2.c0(out, 1000, 4);
    out.writeInt(this.versionCode);
    bc.a_2.f0(header, out);
  }
}
