/*
 * Immutable credential that holds a token and a secret for the provider id returned by
 * getProvider, and can write itself into an Android Parcel.
 */
package app.credential;

import android.os.Parcel;
import android.os.Parcelable;

import notation.NotationUtils;

/**
 * Credentials using Twitter as the identity provider.
 */
public final class TwitterCredential extends Credential {
    public static final Parcelable.Creator<TwitterCredential> CREATOR = new ChordSlot(2);
    public final String token;
    public final String secret;

    public TwitterCredential(String token, String secret) {
        com.google.android.gms.common.internal.e0_2.e(token);
        this.token = token;
        com.google.android.gms.common.internal.e0_2.e(secret);
        this.secret = secret;
    }

    @Override
    public final String getProvider() {
        return "twitter.com";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The position returned by beginObjectHeader must be passed to finishObjectHeader so the
        // header is closed after the token and secret are written as fields 1 and 2.
        int beginObjectHeader = NotationUtils.beginObjectHeader(20293, parcel);
        NotationUtils.writeString(parcel, 1, this.token, false);
        NotationUtils.writeString(parcel, 2, this.secret, false);
        NotationUtils.finishObjectHeader(beginObjectHeader, parcel);
    }
}
