package app.ui3;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Utility class that manages the lifecycle of a single interstitial ad:
 * picks one of several ad unit ids from two app settings and whether an ad
 * has already been shown, loads the ad, and shows it on demand. A new load is
 * only started when none is in flight and more than 20 minutes have passed
 * since an ad was last shown.
 */
public abstract class InterstitialAdManager {

    /** Timestamp (millis) of the last shown ad; starts 15 minutes back so the first load can happen 5 minutes after start. */
    public static long lastShownTime = System.currentTimeMillis() - 900000L;

    /** True while a load request is in flight. */
    public static boolean isLoading;

    /** Activity used to load and to show the ad. */
    public static Activity interstitialAd;

    /** True once an ad is available to be displayed. */
    public static boolean isLoaded;

    /** The currently loaded ad, or null if none is ready. */
    public static InterstitialAd loadedAd;

    /** True if at least one ad has been shown in this process. */
    public static boolean wasShown;

    /**
     * Loads an interstitial ad if there isn't one already loading and more than
     * twenty minutes have passed since an ad was last shown.
     *
     * @param activity activity used for loading and showing the ad
     */
    public static void load(Activity activity) {
        long currentTime = System.currentTimeMillis();
        // The 1,200,000 ms gap is 20 minutes. Because lastShownTime starts 900,000 ms back, the
        // first load passes this gate 300,000 ms (5 minutes) after the class is initialised.
        if (isLoading || currentTime - lastShownTime <= 1200000L) { // more than 20 minutes
            return;
        }
        // Pick the ad unit id from the two settings and whether an ad was shown before.
        boolean overOneDay = currentTime - AppSettings.firstStartTime > 86400000L;
        String adUnitId;
        // There are eight ids, one for each combination of isRecentlyShown, wasShown, and whether
        // more than 86,400,000 ms (one day) has passed since firstStartTime.
        if (AppSettings.isRecentlyShown()) {
            if (overOneDay) {
                adUnitId = wasShown ? "YOUR_AD_UNIT_ID_1" : "YOUR_AD_UNIT_ID_2";
            } else {
                adUnitId = wasShown ? "YOUR_AD_UNIT_ID_3" : "YOUR_AD_UNIT_ID_4";
            }
        } else {
            if (overOneDay) {
                adUnitId = wasShown ? "YOUR_AD_UNIT_ID_5" : "YOUR_AD_UNIT_ID_6";
            } else {
                adUnitId = wasShown ? "YOUR_AD_UNIT_ID_7" : "YOUR_AD_UNIT_ID_8";
            }
        }
        // Both flags are set before the asynchronous load starts, so that further calls return at
        // the gate and showAd cannot show an older ad while this load runs.
        isLoading = true;
        isLoaded = false;
        MobileAds.initialize(activity, new AdInitListener());
        // Build the request and load the ad.
        AdRequest.Builder adapter = new AdRequest.Builder();
        AdRequest adRequest = adapter.build();
        // The activity is kept so that showAd later displays the ad on the same activity that
        // loaded it.
        interstitialAd = activity;
        InterstitialAd.load(activity, adUnitId, adRequest, new AdLoadListener());
    }

    /**
     * Shows the loaded interstitial ad, if any, and clears the stored ad.
     *
     * @return true if an ad was available and displayed, false otherwise
     */
    public static boolean showAd() {
        // Both conditions are needed: isLoaded must be true and loadedAd must be non-null.
        InterstitialAd ad = isLoaded ? loadedAd : null;
        if (ad == null) {
            return false;
        }
        ad.show(interstitialAd);
        // Showing an ad restarts the 20-minute window and switches later loads to the ids chosen
        // when wasShown is true. Clearing loadedAd makes a second call return false.
        lastShownTime = System.currentTimeMillis();
        wasShown = true;
        loadedAd = null;
        return true;
    }
}
