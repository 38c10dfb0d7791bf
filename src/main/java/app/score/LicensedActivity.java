package app.score;

import app.licensing.Licensing;
import app.ui3.InterstitialAdManager;

/** Base fragment that drives interstitial ads for unlicensed users. */
public abstract class LicensedActivity extends BaseFragment {
    /** When unlicensed, shows an ad if one is ready, otherwise loads one. */
    public void requireLicense() {
        // Only for unlicensed users: if no ad is shown, one is loaded instead.
        if (!Licensing.isLicensed() && !InterstitialAdManager.showAd()) {
            InterstitialAdManager.load(getActivity());
        }
    }
}
