/*
 * Records the outcome of an interstitial ad load in InterstitialAdManager's static fields: a
 * failure clears the stored ad and both flags, a success stores the ad and marks it loaded;
 * isLoading is reset either way.
 */
package app.ui3;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class AdLoadListener extends InterstitialAdLoadCallback {
    @Override
    public final void onAdFailedToLoad(LoadAdError loadError) {
        InterstitialAdManager.loadedAd = null;
        InterstitialAdManager.isLoading = false;
        InterstitialAdManager.isLoaded = false;
    }

    @Override
    public final void onAdLoaded(InterstitialAd interstitialAd) {
        InterstitialAdManager.loadedAd = interstitialAd;
        InterstitialAdManager.isLoading = false;
        InterstitialAdManager.isLoaded = true;
    }
}
