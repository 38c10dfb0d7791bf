// Stand-in for Google Mobile Ads' FullScreenContentCallback (the real SDK is not served): told when
// a shown ad is dismissed or fails to show.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
