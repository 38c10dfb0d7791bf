/*
 * Runs a paged quick-guide screen whose content depends on the app language and on whether the
 * device counts as a tablet. onCreate switches between an English layout (web view plus text
 * labels) and a picture-only layout by toggling view visibility. It then fills either gifNames
 * (English) or imageIds (other languages) with the tablet or phone set and shows page 0. The Prev
 * and Next handlers move currentIndex and call showPage, which draws the current entry and calls
 * updateNavButtons so Prev is hidden on the first page and Next on the last. onResume shows or
 * loads an interstitial ad for unlicensed users.
 */
package com.sc.scorecreator;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.licensing.Licensing;

import app.ui3.AppSettings;
import app.ui3.InterstitialAdManager;

import java.util.ArrayList;
import java.util.Arrays;

import app.util.ListUtils;

import app.ui4.LocalizedBaseActivity;

import app.compose.view.ComposeViewHelper;

public class QuickGuideActivity extends LocalizedBaseActivity {

    /**
     * Drawable resource ids for the picture pages, filled only when the language is not English;
     * showPage reads each entry as an int drawable id.
     */
    public final ArrayList imageIds = new ArrayList<>();
    /**
     * Title string ids for English pages, indexed by currentIndex alongside detailIds and
     * gifNames; all three hold 15 entries, so page 0 uses title 1, detail 1 and the first GIF.
     */
    public final ArrayList titleIds = new ArrayList<>(Arrays.asList(R.string.quick_guide_title1, R.string.quick_guide_title2, R.string.quick_guide_title3, R.string.quick_guide_title4, R.string.quick_guide_title5, R.string.quick_guide_title6, R.string.quick_guide_title7, R.string.quick_guide_title8, R.string.quick_guide_title9, R.string.quick_guide_title10, R.string.quick_guide_title11, R.string.quick_guide_title12, R.string.quick_guide_title13, R.string.quick_guide_title14, R.string.quick_guide_title15));
    public final ArrayList detailIds = new ArrayList<>(Arrays.asList(R.string.quick_guide_detail1, R.string.quick_guide_detail2, R.string.quick_guide_detail3, R.string.quick_guide_detail4, R.string.quick_guide_detail5, R.string.quick_guide_detail6, R.string.quick_guide_detail7, R.string.quick_guide_detail8, R.string.quick_guide_detail9, R.string.quick_guide_detail10, R.string.quick_guide_detail11, R.string.quick_guide_detail12, R.string.quick_guide_detail13, R.string.quick_guide_detail14, R.string.quick_guide_detail15));
    /**
     * GIF asset base names without the ".gif" extension, filled only for English: the gt set on
     * tablets, the gs set otherwise.
     */
    public final ArrayList gifNames = new ArrayList<>();

    /**
     * Zero-based page number shared by the button handlers, showPage and updateNavButtons.
     */
    public int currentIndex;
    public ImageView imageView;
    public WebView webView;
    public TextView titleView, detailView, gifCommentView;
    public Button prevButton, nextButton;
    /**
     * Chooses which page list and which views every other method uses.
     */
    public boolean isEnglish;
    public String language;

    /**
     * updateNavButtons hides this button on page 0, so pressing it cannot take the index below
     * zero.
     */
    public void btnPrevPressed(View view) {

        currentIndex--;
        showPage();
    }

    /**
     * updateNavButtons hides this button on the last entry of the active list, so each press moves
     * to an existing page.
     */
    public void btnNextPressed(View view) {

        currentIndex++;
        showPage();
    }

    public void btnDonePressed(View view) {

        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quick_guide);
        ComposeViewHelper.installInsetsPaddingListener(findViewById(R.id.appBarLayout));

        // The app_language resource picks the guide variant; only the exact string "en" counts as
        // English.
        language = getString(R.string.app_language);
        imageView = findViewById(R.id.imgView);
        webView = findViewById(R.id.webView);
        titleView = findViewById(R.id.lblGuideTitle);
        detailView = findViewById(R.id.lblGuideDetail);
        gifCommentView = findViewById(R.id.lblGifComment);
        isEnglish = "en".equals(language);
        // English pages use the web view plus the title, detail and GIF comment labels, while
        // other languages show only the image view with one full-page picture, so the two groups
        // get opposite visibility.
        imageView.setVisibility(isEnglish ? View.GONE : View.VISIBLE);
        webView.setVisibility(isEnglish ? View.VISIBLE : View.GONE);
        titleView.setVisibility(isEnglish ? View.VISIBLE : View.GONE);
        detailView.setVisibility(isEnglish ? View.VISIBLE : View.GONE);
        gifCommentView.setVisibility(isEnglish ? View.VISIBLE : View.GONE);
        prevButton = findViewById(R.id.btnPrev);
        nextButton = findViewById(R.id.btnNext);
        // Resource name suffix for localized guide images
        final String suffixId = "en".equals(language) ? "" : "_" + language;

        // Four page sets: tablet English gt1 to gt15, tablet other t0 to t20, phone English gs1 to
        // gs15, phone other s0 to s20.
        if (AppSettings.isTablet) {
            if (isEnglish) {
                gifNames.add("gt1");
                gifNames.add("gt2");
                gifNames.add("gt3");
                gifNames.add("gt4");
                gifNames.add("gt5");
                gifNames.add("gt6");
                gifNames.add("gt7");
                gifNames.add("gt8");
                gifNames.add("gt9");
                gifNames.add("gt10");
                gifNames.add("gt11");
                gifNames.add("gt12");
                gifNames.add("gt13");
                gifNames.add("gt14");
                gifNames.add("gt15");
            } else {
                // Each call gets a base name and the language suffix, for example "t3" with "_de"
                // when app_language is "de"; anything it adds lands in imageIds in call order,
                // which is the page order.
                ListUtils.addStringIds(this, "t0", suffixId, imageIds);
                ListUtils.addStringIds(this, "t1", suffixId, imageIds);
                ListUtils.addStringIds(this, "t2", suffixId, imageIds);
                ListUtils.addStringIds(this, "t3", suffixId, imageIds);
                ListUtils.addStringIds(this, "t4", suffixId, imageIds);
                ListUtils.addStringIds(this, "t5", suffixId, imageIds);
                ListUtils.addStringIds(this, "t6", suffixId, imageIds);
                ListUtils.addStringIds(this, "t7", suffixId, imageIds);
                ListUtils.addStringIds(this, "t8", suffixId, imageIds);
                ListUtils.addStringIds(this, "t9", suffixId, imageIds);
                ListUtils.addStringIds(this, "t10", suffixId, imageIds);
                ListUtils.addStringIds(this, "t11", suffixId, imageIds);
                ListUtils.addStringIds(this, "t12", suffixId, imageIds);
                ListUtils.addStringIds(this, "t13", suffixId, imageIds);
                ListUtils.addStringIds(this, "t14", suffixId, imageIds);
                ListUtils.addStringIds(this, "t15", suffixId, imageIds);
                ListUtils.addStringIds(this, "t16", suffixId, imageIds);
                ListUtils.addStringIds(this, "t17", suffixId, imageIds);
                ListUtils.addStringIds(this, "t18", suffixId, imageIds);
                ListUtils.addStringIds(this, "t19", suffixId, imageIds);
                ListUtils.addStringIds(this, "t20", suffixId, imageIds);
            }
        } else {
            if (isEnglish) {
                gifNames.add("gs1");
                gifNames.add("gs2");
                gifNames.add("gs3");
                gifNames.add("gs4");
                gifNames.add("gs5");
                gifNames.add("gs6");
                gifNames.add("gs7");
                gifNames.add("gs8");
                gifNames.add("gs9");
                gifNames.add("gs10");
                gifNames.add("gs11");
                gifNames.add("gs12");
                gifNames.add("gs13");
                gifNames.add("gs14");
                gifNames.add("gs15");
            } else {
                ListUtils.addStringIds(this, "s0", suffixId, imageIds);
                ListUtils.addStringIds(this, "s1", suffixId, imageIds);
                ListUtils.addStringIds(this, "s2", suffixId, imageIds);
                ListUtils.addStringIds(this, "s3", suffixId, imageIds);
                ListUtils.addStringIds(this, "s4", suffixId, imageIds);
                ListUtils.addStringIds(this, "s5", suffixId, imageIds);
                ListUtils.addStringIds(this, "s6", suffixId, imageIds);
                ListUtils.addStringIds(this, "s7", suffixId, imageIds);
                ListUtils.addStringIds(this, "s8", suffixId, imageIds);
                ListUtils.addStringIds(this, "s9", suffixId, imageIds);
                ListUtils.addStringIds(this, "s10", suffixId, imageIds);
                ListUtils.addStringIds(this, "s11", suffixId, imageIds);
                ListUtils.addStringIds(this, "s12", suffixId, imageIds);
                ListUtils.addStringIds(this, "s13", suffixId, imageIds);
                ListUtils.addStringIds(this, "s14", suffixId, imageIds);
                ListUtils.addStringIds(this, "s15", suffixId, imageIds);
                ListUtils.addStringIds(this, "s16", suffixId, imageIds);
                ListUtils.addStringIds(this, "s17", suffixId, imageIds);
                ListUtils.addStringIds(this, "s18", suffixId, imageIds);
                ListUtils.addStringIds(this, "s19", suffixId, imageIds);
                ListUtils.addStringIds(this, "s20", suffixId, imageIds);
            }
        }

        // Starts at the first page; showPage has to run after the lists are filled because it
        // indexes into them.
        currentIndex = 0;
        showPage();
    }

    @Override
    public final void onResume() {

        super.onResume();

        // Because of short-circuiting, showAd is called only for unlicensed users, and load only
        // when that call returns false.
        if (!Licensing.isLicensed() && !InterstitialAdManager.showAd())
            InterstitialAdManager.load(this);
    }

    public final void updateNavButtons() {

        // Prev appears from page 1 on; Next appears while a later entry exists, so with 15 GIFs it
        // shows for indexes 0 to 13 and hides at 14.
        prevButton.setVisibility(currentIndex > 0 ? View.VISIBLE : View.GONE);
        if (isEnglish)
            nextButton.setVisibility(currentIndex < gifNames.size() - 1 ? View.VISIBLE : View.GONE);
        else
            nextButton.setVisibility(currentIndex < imageIds.size() - 1 ? View.VISIBLE : View.GONE);
    }

    public final void showPage() {

        if (isEnglish) {
            // Title and detail are read before the gifNames bounds check, so English paging relies
            // on titleIds and detailIds having at least as many entries as gifNames.
            titleView.setText(getString((Integer) titleIds.get(currentIndex)));
            detailView.setText(getString((Integer) detailIds.get(currentIndex)));
            if (currentIndex < gifNames.size()) {
                String fileName = ((String) gifNames.get(currentIndex)) + ".gif";
                // Display width given to the GIF in the HTML: 512 on tablets, 310 on phones.
                int width = AppSettings.isTablet ? 512 : 310;
                String html = "<img src=\"" + fileName + "\" width=\"" + width + "\">";
                // The base URL resolves the relative src into the assets folder; on a tablet, page
                // 2 builds an img tag for gt3.gif with width 512, which loads quick_guide/gt3.gif
                // from assets.
                webView.loadDataWithBaseURL("file:///android_asset/quick_guide/", html, "text/html", "UTF-8", "");
                updateNavButtons();
            }
        }
        else if (currentIndex < imageIds.size()) {
            int imageId = (int) imageIds.get(currentIndex);
            // The drawable is looked up through the application context held in AppSettings, not
            // through this activity.
            imageView.setImageDrawable(AppSettings.appContext.getResources().getDrawable(imageId));
            updateNavButtons();
        }
    }
}
