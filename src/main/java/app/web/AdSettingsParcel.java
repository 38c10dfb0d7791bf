/*
 * Carries a fixed set of playback and display options for a web-hosted ad as an immutable
 * Parcelable, and writes them into a Parcel as one object block of numbered fields.
 */
package app.web;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableBase;

import notation.NotationUtils;

public final class AdSettingsParcel extends ParcelableBase {
    /**
     * Android rebuilds instances from a Parcel through this factory, so its reading order must
     * match the field numbers written below.
     */
    public static final Parcelable.Creator<AdSettingsParcel> CREATOR = new AdSettingsParcelCreator(0);
    public final boolean customControls;
    public final boolean muted;
    public final boolean autoPlay;
    public final float aspectRatio;
    public final boolean clickToExpand;
    public final boolean showControls;
    public final boolean loop;
    public final String contentUrl;
    public final int height;

    /**
     * Leaves contentUrl null and height -1 for callers that have neither.
     */
    public AdSettingsParcel(boolean customControls, boolean muted, boolean autoPlay, float aspectRatio, boolean clickToExpand, boolean showControls, boolean loop) {
        this(customControls, muted, null, autoPlay, aspectRatio, -1, clickToExpand, showControls, loop);
    }

    public AdSettingsParcel(boolean customControls, boolean muted, String contentUrl, boolean autoPlay, float aspectRatio, int height, boolean clickToExpand, boolean showControls, boolean loop) {
        this.customControls = customControls;
        this.muted = muted;
        this.contentUrl = contentUrl;
        this.autoPlay = autoPlay;
        this.aspectRatio = aspectRatio;
        this.height = height;
        this.clickToExpand = clickToExpand;
        this.showControls = showControls;
        this.loop = loop;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The returned position is handed to finishObjectHeader at the end, so every field write
        // must sit between the two calls.
        int beginObjectHeader = NotationUtils.beginObjectHeader(20293, parcel);
        // Each primitive gets a header with its field number, 2 through 10 in ascending order, and
        // a size of 4 to match the 4-byte int or float that follows; booleans are written as 1 or
        // 0.
        NotationUtils.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.customControls ? 1 : 0);
        NotationUtils.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.muted ? 1 : 0);
        // The string write takes field number 4 and needs no separate header call here.
        NotationUtils.writeString(parcel, 4, this.contentUrl, false);
        NotationUtils.writeHeader(parcel, 5, 4);
        parcel.writeInt(this.autoPlay ? 1 : 0);
        NotationUtils.writeHeader(parcel, 6, 4);
        parcel.writeFloat(this.aspectRatio);
        NotationUtils.writeHeader(parcel, 7, 4);
        parcel.writeInt(this.height);
        NotationUtils.writeHeader(parcel, 8, 4);
        parcel.writeInt(this.clickToExpand ? 1 : 0);
        NotationUtils.writeHeader(parcel, 9, 4);
        parcel.writeInt(this.showControls ? 1 : 0);
        NotationUtils.writeHeader(parcel, 10, 4);
        parcel.writeInt(this.loop ? 1 : 0);
        NotationUtils.finishObjectHeader(beginObjectHeader, parcel);
    }
}
