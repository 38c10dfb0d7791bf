/*
 * Shows a static FAQ screen whose ten labels all share one ClickTouchListener, closes when the
 * done button is pressed, and on resume shows or loads an interstitial ad for non-premium users.
 */
package com.sc.scorecreator;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui3.InterstitialAdManager;
import app.ui4.ClickTouchListener;
import app.ui4.LocalizedBaseActivity;
import app.compose.view.ComposeViewHelper;

import app.licensing.Licensing;

import java.util.ArrayList;

public class FAQActivity extends LocalizedBaseActivity {
    public TextView faqLabel1;
    public TextView faqLabel2;
    public TextView faqLabel3;
    public TextView faqLabel4;
    public TextView faqLabel5;
    public TextView faqLabel6;
    public TextView faqLabel7;
    public TextView faqLabel8;
    public TextView faqLabel9;
    public TextView faqLabel10;
    
    /**
     * A raw list of the ten labels in display order; each element is cast back to TextView when it
     * is used.
     */
    public ArrayList faqLabels;

    public void btnDonePressed(View v)
    {
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));

        faqLabel1 = findViewById(R.id.lblFaq1);
        faqLabel2 = findViewById(R.id.lblFaq2);
        faqLabel3 = findViewById(R.id.lblFaq3);
        faqLabel4 = findViewById(R.id.lblFaq4);
        faqLabel5 = findViewById(R.id.lblFaq5);
        faqLabel6 = findViewById(R.id.lblFaq6);
        faqLabel7 = findViewById(R.id.lblFaq7);
        faqLabel8 = findViewById(R.id.lblFaq8);
        faqLabel9 = findViewById(R.id.lblFaq9);
        faqLabel10 = findViewById(R.id.lblFaq10);

        // Labels are added in numeric order, so index 0 holds lblFaq1 and index 9 holds lblFaq10.
        faqLabels = new ArrayList();
        faqLabels.add(faqLabel1);
        faqLabels.add(faqLabel2);
        faqLabels.add(faqLabel3);
        faqLabels.add(faqLabel4);
        faqLabels.add(faqLabel5);
        faqLabels.add(faqLabel6);
        faqLabels.add(faqLabel7);
        faqLabels.add(faqLabel8);
        faqLabels.add(faqLabel9);
        faqLabels.add(faqLabel10);

        // Attach the same touch listener to all FAQ labels
        ClickTouchListener clickTouchListener = new ClickTouchListener(this, 0);
        for (Object label : faqLabels) {
            ((TextView) label).setOnTouchListener(clickTouchListener);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // For non-premium users, load is called only when showAd returns false.
        if (!Licensing.isPremium() && !InterstitialAdManager.showAd()) {
            InterstitialAdManager.load(this);
        }
    }
}
