/*
 * Carries an ad error between processes as a parcelable value: an int code, domain and message
 * strings, an optional cause of the same type and an optional binder for response details.
 * toAdError and toResponseInfo turn it into the ads API's error types and keep only one level of
 * cause. writeToParcel writes the five values as fields numbered 1 to 5, in constructor order.
 */
package app.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import app.adsapi.AdError;
import app.adsapi.DetailedAdError;
import app.adsapi.ResponseInfoHolder;
import app.parcel.ParcelableBase;
import app.web.AdSettingsParcelCreator;
import notation.NotationUtils;

public final class AdErrorParcel extends ParcelableBase {
    public static final Parcelable.Creator<AdErrorParcel> CREATOR = new AdSettingsParcelCreator(13);

    public final int errorCode;

    public final String domain;

    public final String message;

    /**
     * Unlike the three values above, cause and responseInfoBinder are not final and may be
     * reassigned after construction; null means there is none.
     */
    public AdErrorParcel cause;

    public IBinder responseInfoBinder;

    public AdErrorParcel(int errorCode,
                         String domain,
                         String message,
                         AdErrorParcel cause,
                         IBinder binder) {
        this.errorCode = errorCode;
        this.domain = domain;
        this.message = message;
        this.cause = cause;
        this.responseInfoBinder = binder;
    }

    /**
     * Only the direct cause is copied, and it gets a null cause of its own: for a chain A to B to
     * C the result is A with cause B, and C is dropped.
     */
    public final AdError toAdError() {
        AdErrorParcel parcel = this.cause;
        AdError causeError = null;
        if (parcel != null) {
            causeError = new AdError(parcel.errorCode, parcel.domain, parcel.message, null);
        }
        return new AdError(this.errorCode, this.domain, this.message, causeError);
    }

    public final DetailedAdError toResponseInfo() {
        AdError causeError;
        ResponseInfo factory;
        AdErrorParcel parcel = this.cause;
        if (parcel != null) {
            causeError = new AdError(parcel.errorCode, parcel.domain, parcel.message, null);
        } else {
            causeError = null;
        }
        if (this.responseInfoBinder == null) {
            factory = null;
        } else {
            // For a binder living in this process, queryLocalInterface hands back the local
            // ResponseInfo object directly; any other binder is wrapped in a ResponseInfoProxy
            // that forwards calls across it.
            IInterface localInterface = this.responseInfoBinder.queryLocalInterface("com.google.android.gms.ads.internal.client.IResponseInfo");
            if (localInterface instanceof ResponseInfo) {
                factory = (ResponseInfo) localInterface;
            } else {
                factory = new ResponseInfoProxy(this.responseInfoBinder);
            }
        }
        // With no binder, the DetailedAdError gets a null response info.
        ResponseInfoHolder compatResponseInfo = factory != null ? new ResponseInfoHolder(factory) : null;
        int code = this.errorCode;
        String domain = this.domain;
        String message = this.message;
        return new DetailedAdError(code, domain, message, causeError, compatResponseInfo);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The value returned here must be passed to finishObjectHeader after the last field is
        // written.
        int begin = NotationUtils.beginObjectHeader(20293, dest);
        // The header size 4 matches the int written next.
        NotationUtils.writeHeader(dest, 1, 4);
        dest.writeInt(this.errorCode);
        NotationUtils.writeString(dest, 2, this.domain, false);
        NotationUtils.writeString(dest, 3, this.message, false);
        NotationUtils.writeParcelable(dest, 4, this.cause, flags, false);
        NotationUtils.writeBinder(dest, 5, this.responseInfoBinder);
        NotationUtils.finishObjectHeader(begin, dest);
    }
}
