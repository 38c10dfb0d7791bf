/*
 * Holds the settings of one ad request in final fields and writes them to a Parcel as 26 numbered
 * fields. The constructor swaps a null extras or customTargeting Bundle, or a null
 * categoryExclusions list, for a new empty one, so those three are never null. Every other
 * reference is kept as given, including null. equals compares every field but adSize, using
 * BundleUtils for the three Bundles, and hashCode mixes a subset of those fields.
 */
package app.ads;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelableBase;
import app.shared.BundleUtils;
import app.web.AdSettingsParcelCreator;
import notation.NotationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdRequestParcel extends ParcelableBase {
    public static final Parcelable.Creator<AdRequestParcel> CREATOR = new AdSettingsParcelCreator(17);

    public final int requestId;

    public final long timestamp;

    public final Bundle extras;

    public final int requestType;

    public final List testDevices;

    public final boolean manualImpressionsEnabled;

    public final int orientation;

    public final boolean forceHttps;

    public final String contentUrl;

    public final AdLocation location;

    public final Location userLocation;

    public final String publisherId;

    public final Bundle customTargeting;

    public final Bundle nonPersonalizedExtras;

    public final List keywords;

    public final String mediationId;

    public final String adUnitId;

    public final ChordNamer adSize;

    public final String appId;

    public final int sdkVersion;

    public final List categoryExclusions;

    public final int adWidth;

    public final String adHeight;

    public final int adPosition;

    public final long timeoutMillis;

    public final boolean useTestAd;

    public AdRequestParcel(int requestId,
                           long timestamp,
                           Bundle extras,
                           int requestType,
                           List testDevices,
                           boolean manualImpressionsEnabled,
                           int orientation,
                           boolean forceHttps,
                           String contentUrl,
                           AdLocation location,
                           Location userLocation,
                           String publisherId,
                           Bundle customTargeting,
                           Bundle nonPersonalizedExtras,
                           List keywords,
                           String mediationId,
                           String adUnitId,
                           boolean useTestAd,
                           ChordNamer adSize,
                           int sdkVersion,
                           String appId,
                           List categoryExclusions,
                           int adWidth,
                           String adHeight,
                           int adPosition,
                           long timeoutMillis) {
        // Stores each argument as given. writeToParcel numbers the fields 1 to 26 in this
        // parameter order, not in the order the fields are declared, so useTestAd is 18 and adSize
        // is 19.
        this.requestId = requestId;
        this.timestamp = timestamp;
        // A null extras becomes a fresh empty Bundle; a non-null one is stored as the same object,
        // so later changes made through the caller's reference show up here.
        this.extras = extras == null ? new Bundle() : extras;
        this.requestType = requestType;
        this.testDevices = testDevices;
        this.manualImpressionsEnabled = manualImpressionsEnabled;
        this.orientation = orientation;
        this.forceHttps = forceHttps;
        this.contentUrl = contentUrl;
        this.location = location;
        this.userLocation = userLocation;
        this.publisherId = publisherId;
        // customTargeting follows the same null-to-empty rule as extras.
        this.customTargeting = customTargeting == null ? new Bundle() : customTargeting;
        // nonPersonalizedExtras has no such default and stays null when given null, so writeBundle
        // at id 14 may receive null.
        this.nonPersonalizedExtras = nonPersonalizedExtras;
        this.keywords = keywords;
        this.mediationId = mediationId;
        this.adUnitId = adUnitId;
        this.useTestAd = useTestAd;
        this.adSize = adSize;
        this.sdkVersion = sdkVersion;
        this.appId = appId;
        // A null categoryExclusions becomes an empty ArrayList, so id 22 is always written from a
        // list; testDevices and keywords get no such default.
        this.categoryExclusions = categoryExclusions == null ? new ArrayList() : categoryExclusions;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.adPosition = adPosition;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * A null argument, or one that is not an AdRequestParcel, gives false. adSize is not among the
     * compared fields, so two requests that differ only in ad size are equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof AdRequestParcel)) {
            return false;
        }
        // The && chain stops at the first field that differs. Bundles go through
        // BundleUtils.bundlesEqual, and the object fields go through e0_2.k.
        return this.requestId == ((AdRequestParcel) o).requestId &&
                this.timestamp == ((AdRequestParcel) o).timestamp &&
                BundleUtils.bundlesEqual(this.extras, ((AdRequestParcel) o).extras) &&
                this.requestType == ((AdRequestParcel) o).requestType &&
                com.google.android.gms.common.internal.e0_2.k(this.testDevices, ((AdRequestParcel) o).testDevices) &&
                this.manualImpressionsEnabled == ((AdRequestParcel) o).manualImpressionsEnabled &&
                this.orientation == ((AdRequestParcel) o).orientation &&
                this.forceHttps == ((AdRequestParcel) o).forceHttps &&
                com.google.android.gms.common.internal.e0_2.k(this.contentUrl, ((AdRequestParcel) o).contentUrl) &&
                com.google.android.gms.common.internal.e0_2.k(this.location, ((AdRequestParcel) o).location) &&
                com.google.android.gms.common.internal.e0_2.k(this.userLocation, ((AdRequestParcel) o).userLocation) &&
                com.google.android.gms.common.internal.e0_2.k(this.publisherId, ((AdRequestParcel) o).publisherId) &&
                BundleUtils.bundlesEqual(this.customTargeting, ((AdRequestParcel) o).customTargeting) &&
                BundleUtils.bundlesEqual(this.nonPersonalizedExtras, ((AdRequestParcel) o).nonPersonalizedExtras) &&
                com.google.android.gms.common.internal.e0_2.k(this.keywords, ((AdRequestParcel) o).keywords) &&
                com.google.android.gms.common.internal.e0_2.k(this.mediationId, ((AdRequestParcel) o).mediationId) &&
                com.google.android.gms.common.internal.e0_2.k(this.adUnitId, ((AdRequestParcel) o).adUnitId) &&
                this.useTestAd == ((AdRequestParcel) o).useTestAd &&
                this.sdkVersion == ((AdRequestParcel) o).sdkVersion &&
                com.google.android.gms.common.internal.e0_2.k(this.appId, ((AdRequestParcel) o).appId) &&
                com.google.android.gms.common.internal.e0_2.k(this.categoryExclusions, ((AdRequestParcel) o).categoryExclusions) &&
                this.adWidth == ((AdRequestParcel) o).adWidth &&
                com.google.android.gms.common.internal.e0_2.k(this.adHeight, ((AdRequestParcel) o).adHeight) &&
                this.adPosition == ((AdRequestParcel) o).adPosition &&
                this.timeoutMillis == ((AdRequestParcel) o).timeoutMillis;
    }

    /**
     * Arrays.hashCode boxes each primitive and folds the element hashes in array order, so moving
     * an entry changes every hash while leaving equals untouched.
     */
    @Override
    public final int hashCode() {
        // The fields are listed in the same order as in equals. adSize and the Bundles are left
        // out, since Bundle hashes by identity, so requests that compare equal also get equal
        // hashes.
        return Arrays.hashCode(new Object[]{this.requestId, this.timestamp,
                this.requestType, this.testDevices,
                this.manualImpressionsEnabled, this.orientation, this.forceHttps,
                this.contentUrl, this.location, this.userLocation,
                this.publisherId,
                this.keywords, this.mediationId, this.adUnitId,
                this.useTestAd, this.sdkVersion, this.appId,
                this.categoryExclusions, this.adWidth, this.adHeight,
                this.adPosition, this.timeoutMillis});
    }

    /**
     * Writes the fields in id order from 1 to 26. Each int, long or boolean is preceded by a
     * header giving its id and width, and each other value is written with its id through a
     * NotationUtils helper.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The value from beginObjectHeader is handed to finishObjectHeader once the last field is
        // written, so the two calls bracket all 26 fields.
        int beginHeader = NotationUtils.beginObjectHeader(20293, dest);
        NotationUtils.writeHeader(dest, 1, 4);
        dest.writeInt(this.requestId);
        // Size 8 here and at id 26 matches the longs that follow; every other header uses 4, for
        // an int.
        NotationUtils.writeHeader(dest, 2, 8);
        dest.writeLong(this.timestamp);
        NotationUtils.writeBundle(dest, 3, this.extras, false);
        NotationUtils.writeHeader(dest, 4, 4);
        dest.writeInt(this.requestType);
        // testDevices may be null here, since the constructor gives it no default.
        NotationUtils.writeStringList(dest, 5, this.testDevices);
        NotationUtils.writeHeader(dest, 6, 4);
        // Booleans travel as ints: true is written as 1 and false as 0, here and at ids 8 and 18.
        dest.writeInt(this.manualImpressionsEnabled ? 1 : 0);
        NotationUtils.writeHeader(dest, 7, 4);
        dest.writeInt(this.orientation);
        NotationUtils.writeHeader(dest, 8, 4);
        dest.writeInt(this.forceHttps ? 1 : 0);
        NotationUtils.writeString(dest, 9, this.contentUrl, false);
        // location and userLocation are nested as parcelables at ids 10 and 11, with the caller's
        // flags passed on.
        NotationUtils.writeParcelable(dest, 10, this.location, flags, false);
        NotationUtils.writeParcelable(dest, 11, this.userLocation, flags, false);
        NotationUtils.writeString(dest, 12, this.publisherId, false);
        NotationUtils.writeBundle(dest, 13, this.customTargeting, false);
        NotationUtils.writeBundle(dest, 14, this.nonPersonalizedExtras, false);
        NotationUtils.writeStringList(dest, 15, this.keywords);
        NotationUtils.writeString(dest, 16, this.mediationId, false);
        NotationUtils.writeString(dest, 17, this.adUnitId, false);
        NotationUtils.writeHeader(dest, 18, 4);
        dest.writeInt(this.useTestAd ? 1 : 0);
        // adSize is written at id 19 even though equals ignores it.
        NotationUtils.writeParcelable(dest, 19, this.adSize, flags, false);
        NotationUtils.writeHeader(dest, 20, 4);
        dest.writeInt(this.sdkVersion);
        NotationUtils.writeString(dest, 21, this.appId, false);
        NotationUtils.writeStringList(dest, 22, this.categoryExclusions);
        NotationUtils.writeHeader(dest, 23, 4);
        dest.writeInt(this.adWidth);
        NotationUtils.writeString(dest, 24, this.adHeight, false);
        NotationUtils.writeHeader(dest, 25, 4);
        dest.writeInt(this.adPosition);
        NotationUtils.writeHeader(dest, 26, 8);
        dest.writeLong(this.timeoutMillis);
        NotationUtils.finishObjectHeader(beginHeader, dest);
    }
}
