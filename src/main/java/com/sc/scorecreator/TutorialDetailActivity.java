/*
 * Shows one help page from the app's assets in a WebView, with an adaptive banner ad for users
 * without the ad-free license. The page path is built from the static AppSettings.tutorialCategory
 * and tutorialPage, which must be set before this screen starts, plus the app_language string.
 * onCreate sizes the ad container from the banner height and initializes the ads SDK only if
 * AppSettings.adsInitialized is false. It then adds and loads the banner. onDestroy detaches and
 * destroys the banner.
 */
package com.sc.scorecreator;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.licensing.Licensing;

import app.ui3.AppSettings;
import app.ui3.AdInitListener;
import app.ui3.InterstitialAdManager;

import app.ui4.FullscreenVideoClient;
import app.ui4.TutorialAdListener;
import app.ui4.LocalizedBaseActivity;

import app.compose.view.ComposeViewHelper;


public class TutorialDetailActivity extends LocalizedBaseActivity {
    public WebView contentView;


    public RelativeLayout adContainer;
    public TextView adPlaceholder;

    /**
     * Created in onCreate only without the ad-free license. onDestroy destroys it and sets it back
     * to null.
     */
    public AdView adView;

    public void btnDonePressed(View view){
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_detail);
        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));
        adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        ComposeViewHelper.installInsetsPaddingListener(adContainer);
        adPlaceholder = (TextView) findViewById(R.id.lblAdPlaceHolder);
        if (!Licensing.isAdFree()) {
            adContainer = (RelativeLayout) findViewById(R.id.adContainer);
            adContainer.setVisibility(View.VISIBLE);
            adPlaceholder = (TextView) findViewById(R.id.lblAdPlaceHolder);
            if (adView != null){
                adContainer.removeView(adView);
                adView.setAdListener(null);
                adView.destroy();
            }

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            // Width in density-independent pixels: for example, 1080 px at density 3 gives 360.
            int adWidth = (int) (widthPixels / density);
            // The banner height follows the screen width (an anchored adaptive banner).
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

            // The banner height in dp times AppSettings.density gives the pixel height for both
            // the container and the placeholder. A 56 dp banner at density 3 makes both 168 px
            // tall.
            float heightRatio = (float) adSize.getHeight();
            ((ViewGroup.LayoutParams) adContainer.getLayoutParams()).height = (int) (AppSettings.density * heightRatio);
            ((ViewGroup.LayoutParams) adPlaceholder.getLayoutParams()).height = (int) (AppSettings.density  * heightRatio);

            // The shared flag stops MobileAds.initialize from running again once it has been
            // called.
            if (!AppSettings.adsInitialized) {
                MobileAds.initialize(this, new AdInitListener());
                AppSettings.adsInitialized = true;
            }

            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE, so the banner is centered in the container.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            adContainer.addView(adView, lp);

            adView.setAdSize(adSize);
            adView.loadAd(new AdRequest.Builder().build());
            adView.setAdListener(new TutorialAdListener(this));
        }

        contentView = (WebView) findViewById(R.id.lblContent);
        WebSettings settings = contentView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A default WebViewClient keeps clicked links loading in this view rather than in an
        // external browser.
        contentView.setWebViewClient(new WebViewClient());
        contentView.setWebChromeClient(new FullscreenVideoClient(this, 1));

        String path = null;
        if ("faq".equalsIgnoreCase(AppSettings.tutorialCategory)){
            path = "file:///android_asset/faq/" + getString(R.string.app_language) + "/" + AppSettings.tutorialPage;
        }else
            path = "file:///android_asset/tutorials/" + getString(R.string.app_language) + "/" + AppSettings.tutorialCategory + "/" + AppSettings.tutorialPage;
        contentView.loadUrl(path);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!Licensing.isAdFree()) {
            if (!InterstitialAdManager.showAd()) {
InterstitialAdManager.load(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared and the view removed before destroy, so neither the container
        // nor the listener keeps a reference back to this finishing activity.
        if (adView != null){
            adContainer.removeView(adView);
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }
}
