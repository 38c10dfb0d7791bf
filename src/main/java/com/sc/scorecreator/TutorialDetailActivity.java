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
import com.google.android.gms.internal.ads.zzfru;

import billing.Licensing;

import f7.e_2;

import app.ui3.AppSettings;
import core.AdInitCallback;
import app.ui3.InterstitialAdManager;

import app.ui4.FullscreenVideoClient;
import app.ui4.TutorialAdListener;
import app.ui4.LocalizedBaseActivity;

import app.compose.view.ComposeViewHelper;

import t6.g_2;
import t6.h_2;
import t6.i_2;

/**
 * Shows a tutorial or FAQ page from the app assets in a WebView. Users who are not ad-free also
 * get a banner sized to the screen.
 */
public class TutorialDetailActivity extends LocalizedBaseActivity {
    public WebView contentView;


    public RelativeLayout adContainer;
    public TextView adPlaceholder;

    public i_2 adView;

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
            // A banner left from an earlier setup is detached and released before a new one is
            // made.
            if (adView != null){
                adContainer.removeView(adView);
                adView.setAdListener(null);
                adView.a();
            }

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            // Screen width in dp. For example, 1080 px at density 2.75 gives 392.
            int adWidth = (int) (widthPixels / density);
            zzfru adsInternal = e_2.b;
            Context context = getApplicationContext();
            if (context == null) {
                context = this;
            }
            Resources resources = context.getResources();
            DisplayMetrics displayMetrics;
            int adWidth2;
            // adWidth2 holds the screen height in dp. It is -1 when metrics are unavailable, which
            // selects the preset size.
            if (resources == null || (displayMetrics = resources.getDisplayMetrics()) == null || resources.getConfiguration() == null) {
                adWidth2 = -1;
            } else {
                adWidth2 = Math.round(((float) displayMetrics.heightPixels) / displayMetrics.density);
            }

            h_2 adSize;
            if (adWidth2 == -1) {
                adSize = h_2.k;
            } else {
                // The height cap is 15% of the screen height in dp, at most 90. An 800 dp screen
                // gives 120, so the cap is 90.
                int adHeight = Math.min(90, Math.round(adWidth2 * 0.15f));
                int xPx;
                // Width bands: above 655 scales 728x90, 633 to 655 uses 81, 527 to 632 scales
                // 468x60, 433 to 526 uses 68, and anything narrower scales 320x50. At 392 dp this
                // gives round(392/320*50) = 61.
                if (adWidth > 655) {
                    xPx = Math.round((((float) adWidth) / 728.0f) * 90.0f);
                } else if (adWidth > 632) {
                    xPx = 81;
                } else if (adWidth > 526) {
                    xPx = Math.round((((float) adWidth) / 468.0f) * 60.0f);
                } else if (adWidth > 432) {
                    xPx = 68;
                } else {
                    xPx = Math.round((((float) adWidth) / 320.0f) * 50.0f);
                }

                // The height is the smaller of the band value and the cap, but never below 50.
                adSize = new h_2(adWidth, Math.max(Math.min(xPx, adHeight), 50));
            }

            adSize.d = true;

            // The container and placeholder are sized to the banner height multiplied by
            // AppSettings.density.
            float heightRatio = (float) adSize.b;
            ((ViewGroup.LayoutParams) adContainer.getLayoutParams()).height = (int) (AppSettings.density * heightRatio);
            ((ViewGroup.LayoutParams) adPlaceholder.getLayoutParams()).height = (int) (AppSettings.density  * heightRatio);

            // Mobile Ads is initialized only once per process, guarded by this flag.
            if (!AppSettings.adsInitialized) {
                MobileAds.a(this, new AdInitCallback());
                AppSettings.adsInitialized = true;
            }

            adView = new i_2(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE, which turns the centering rule on.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            adContainer.addView(adView, lp);

            adView.setAdSize(adSize);
            adView.b(new g_2(new sc.k()));
            adView.setAdListener(new TutorialAdListener(this));
        }

        contentView = (WebView) findViewById(R.id.lblContent);
        WebSettings settings = contentView.getSettings();
        // JavaScript is enabled for the pages' content. The WebViewClient keeps link navigation
        // inside this view.
        settings.setJavaScriptEnabled(true);
        contentView.setWebViewClient(new WebViewClient());
        contentView.setWebChromeClient(new FullscreenVideoClient(this, 1));

        String path = null;
        // FAQ pages load from faq/<language>/<page>. Every other category loads from
        // tutorials/<language>/<category>/<page>.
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
InterstitialAdManager.loadAd(this);
            }
        }
    }
}
