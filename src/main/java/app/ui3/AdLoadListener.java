package app.ui3;

import com.google.android.gms.internal.ads.zzblr;

public final class AdLoadListener extends g7.b_2 {
    @Override
    public final void onAdFailedToLoad(t6.m_2 loadError) {
        AdState.loadedAd = null;
        AdState.isLoading = false;
        AdState.isLoaded = false;
    }

    @Override
    public final void onAdLoaded(Object interstitialAd) {
        AdState.loadedAd = (zzblr) (g7.a_2) interstitialAd;
        AdState.isLoading = false;
        AdState.isLoaded = true;
    }
}
