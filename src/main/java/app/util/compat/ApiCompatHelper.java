/*
 * One-line static wrappers around Android platform calls. They cover the setters of the media
 * metrics builders TrackChangeEvent.Builder and PlaybackMetrics.Builder, a package checksum
 * request, and building and reading view translation values. Each wrapper passes its arguments
 * straight through and adds no checks, so null handling and exceptions are those of the platform
 * call. The translation setter and getter share the key "android:text", so a value set by one is
 * read back by the other.
 */
package app.util.compat;

import android.content.pm.PackageManager;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;
import android.view.autofill.AutofillId;
import android.view.translation.TranslationRequestValue;
import android.view.translation.TranslationResponseValue;
import android.view.translation.ViewTranslationRequest;
import android.view.translation.ViewTranslationResponse;

import com.google.android.gms.internal.ads.zzaxf;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;

/**
 * Abstract and holding only static methods, so callers use it without an instance.
 */
public abstract class ApiCompatHelper {

    /**
     * Does nothing; calling it has no effect.
     */
    public static void noOp() {}

    public static void applyContainerMimeType(TrackChangeEvent.Builder builder, String value) {
        builder.setContainerMimeType(value);
    }

    public static void applySampleMimeType(TrackChangeEvent.Builder builder, String value) {
        builder.setSampleMimeType(value);
    }

    public static void applyCodecName(TrackChangeEvent.Builder builder, String value) {
        builder.setCodecName(value);
    }

    public static void applyAudioSampleRate(TrackChangeEvent.Builder builder, int value) {
        builder.setAudioSampleRate(value);
    }

    public static void applyWidth(TrackChangeEvent.Builder builder, int value) {
        builder.setWidth(value);
    }

    public static void applyStreamSource(PlaybackMetrics.Builder builder, int value) {
        builder.setStreamSource(value);
    }

    public static void applyHeight(TrackChangeEvent.Builder builder, int value) {
        builder.setHeight(value);
    }

    public static void applyChannelCount(TrackChangeEvent.Builder builder, int value) {
        builder.setChannelCount(value);
    }

    public static void applyVideoFramesPlayed(PlaybackMetrics.Builder builder, int value) {
        builder.setVideoFramesPlayed(value);
    }

    public static void applyAudioUnderrunCount(PlaybackMetrics.Builder builder, int value) {
        builder.setAudioUnderrunCount(value);
    }

    public static void applyBitrate(TrackChangeEvent.Builder builder, int value) {
        builder.setBitrate(value);
    }

    public static void applyVideoFramesDropped(PlaybackMetrics.Builder builder, int value) {
        builder.setVideoFramesDropped(value);
    }

    public static void applyNetworkBytesRead(PlaybackMetrics.Builder builder, long value) {
        builder.setNetworkBytesRead(value);
    }

    public static void applyNetworkTransferDurationMillis(PlaybackMetrics.Builder builder, long value) {
        builder.setNetworkTransferDurationMillis(value);
    }

    public static void requestChecksums(PackageManager pm, String packageName, ArrayList packageNames, zzaxf callback) throws PackageManager.NameNotFoundException, CertificateEncodingException {
        // Passes false for the boolean parameter and a fixed mask of 8. The list is passed
        // unchanged as the fourth argument, and the callback is passed as the listener that
        // receives the results. Checked exceptions from the platform call propagate to the caller.
        pm.requestChecksums(packageName, false, 8, packageNames, callback);
    }

    public static ViewTranslationRequest.Builder newTranslationRequestBuilder(AutofillId id, long originSessionId) {
        // Creates a fresh builder for the view identified by id within the given session; nothing
        // else is set on it here.
        return new ViewTranslationRequest.Builder(id, originSessionId);
    }

    public static void setTranslationValue(ViewTranslationRequest.Builder builder, TranslationRequestValue value) {
        // Stores the value under "android:text", the same key getTranslatedText reads, so the two
        // keys must stay identical.
        builder.setValue("android:text", value);
    }

    public static TranslationResponseValue getTranslatedText(ViewTranslationResponse response) {
        return response.getValue("android:text");
    }
}
