/*
 * Runs the app's start screen. onCreate records this instance statically, stores display density,
 * a tablet flag and a low-memory flag in AppSettings, sizes the header from the screen height,
 * loads each native library file in the app's library directory, and binds the panels and buttons.
 * Button handlers start other activities, toggle panel visibility or open external URIs. Purchase
 * results arrive through the billing callback onPurchasesUpdated, which activates licences for
 * recognised product ids, posts a PurchaseUpdateTask for the UI, and then clears the upgrade flags
 * and the waiting message. attachBaseContext runs before onCreate and sets up the localized
 * context and settings.
 */
package com.sc.scorecreator;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import shared.LocaleHelper;
import app.ui3.AppSettings;
import app.ui3.AdSignalUtils;
import app.ui4.PurchaseUpdateTask;


import app.licensing.Licensing;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Points at the most recently created instance. onDestroy clears it only if it still refers to
     * the activity being destroyed, so an older instance finishing later cannot clear a newer one.
     */
    public static WelcomeActivity instance;
    /**
     * Set in onCreate from the application's nativeLibraryDir, then used as the folder scanned for
     * libraries to load.
     */
    public static String nativeLibraryPath;
    public RelativeLayout headerContainer;
    public TextView purchaseStatusLabel;
    public RelativeLayout supportPanel;
    public RelativeLayout feedbackPanel;
    public Button upgradeButton;
    public TextView waitingMessageLabel;
    public RelativeLayout upgradePanel;
    public RelativeLayout purchasePanel;
    public WebView purchaseInfoWebView;
    /**
     * Set by the upgrade buttons before a purchase starts. onPurchasesUpdated resets both to false
     * after handling the result.
     */
    public boolean isLifetimeUpgrade = false;
    public boolean isSubscriptionUpgrade = false;

    @Override
    public final void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the locale-wrapped context is published to
        // AppSettings.appContext first. onCreate later overwrites it with the application context.
        Context localizedContext = AppSettings.appContext = LocaleHelper.wrap(newBase);
        // A null originalLanguageCode means settings have not been initialized yet. Settings are
        // therefore initialized once here, before appDisplayLanguageCode is read on the next line.
        if (AppSettings.originalLanguageCode == null) {
            AppSettings.initialize();
        }
        super.attachBaseContext(LocaleHelper.applyLanguage(localizedContext, AppSettings.appDisplayLanguageCode));
    }

    public void btnSongsPressed(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void btnSupportPressed(View view) {
        // Toggles between VISIBLE and INVISIBLE, so the hidden panel still keeps its layout space.
        // onCreate starts it as INVISIBLE.
        supportPanel.setVisibility(supportPanel.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    public void btnFeedbackPressed(View view) {
        feedbackPanel.setVisibility(feedbackPanel.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    public void btnSettingsPressed(View view) {
        // The flag is set before SettingActivity starts, so that activity can read it when it is
        // created.
        AppSettings.isDefaultSettings = true;
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    public void btnTutorialsPressed(View view) {
        Intent intent = new Intent(this, TutorialsActivity.class);
        startActivity(intent);
    }

    public void btnUpgradePressed(View view) {
        // Unlike the support and feedback panels, this panel toggles with GONE, which removes it
        // from layout while hidden. Any state other than GONE, including INVISIBLE, switches it to
        // GONE.
        purchasePanel.setVisibility(purchasePanel.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks a lifetime upgrade as in progress and shows the upgrading message. onPurchasesUpdated
     * clears both.
     */
    public void btnLifetimeFullVersionPressed(View view) {
        isLifetimeUpgrade = true;
        waitingMessageLabel.setText(getString(R.string.upgrading));
        try {
            ArrayList productParamsList = new ArrayList<>();
            BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder();
            productParams.setProductDetails(null);
            productParamsList.add(productParams.build());
            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
            flowParams.setProductDetailsParamsList(new ArrayList<>(productParamsList));
            flowParams.build();
            // throws NullPointerException, reported below
            throw null;
        } catch (Exception e) {
            // Any exception raised while building the billing flow ends here, as an alert that
            // carries its localized message.
            AdSignalUtils.showAlertDialog(this, "Upgrade failed: " + e.getLocalizedMessage(), null);
        }
    }

    /**
     * Follows the same steps as the lifetime handler but marks a subscription upgrade. The
     * one-year handler below sets the same flag, so the flag alone does not tell the two apart.
     */
    public void btnThreeMonthFullVersionPressed(View view) {
        isSubscriptionUpgrade = true;
        waitingMessageLabel.setText(getString(R.string.upgrading));
        try {
            ArrayList productParamsList = new ArrayList<>();
            BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder();
            productParams.setProductDetails(null);
            productParamsList.add(productParams.build());
            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
            flowParams.setProductDetailsParamsList(new ArrayList<>(productParamsList));
            flowParams.build();
            // throws NullPointerException, reported below
            throw null;
        } catch (Exception e) {
            AdSignalUtils.showAlertDialog(this, "Upgrade failed: " + e.getLocalizedMessage(), null);
        }
    }

    public void btnOneYearFullVersionPressed(View view) {
        isSubscriptionUpgrade = true;
        waitingMessageLabel.setText(getString(R.string.upgrading));
        try {
            ArrayList productParamsList = new ArrayList<>();
            BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder();
            productParams.setProductDetails(null);
            productParamsList.add(productParams.build());
            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
            flowParams.setProductDetailsParamsList(new ArrayList<>(productParamsList));
            flowParams.build();
            // throws NullPointerException, reported below
            throw null;
        } catch (Exception e) {
            AdSignalUtils.showAlertDialog(this, "Upgrade failed: " + e.getLocalizedMessage(), null);
        }
    }

    public void btnPurchaseInfoPressed(View view) {
        // These two values choose the tutorial folder and page before TutorialDetailActivity
        // starts. They name the same asset page that the purchase panel's WebView loads in
        // onCreate.
        AppSettings.tutorialCategory = "Others";
        AppSettings.tutorialPage = "2.html";
        Intent intent = new Intent(this, TutorialDetailActivity.class);
        startActivity(intent);
    }

    public void btnClosePurchasePressed(View view) {
        // Hides the panel with GONE whatever its current state, unlike the toggle in
        // btnUpgradePressed.
        purchasePanel.setVisibility(View.GONE);
    }

    public void btnQuickGuidePressed(View view) {
        Intent intent = new Intent(this, QuickGuideActivity.class);
        startActivity(intent);
    }

    public void btnHelpContentPressed(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    public void btnReviewPressed(View view) {
        Uri uri = Uri.parse("market://details?id=com.sc.scorecreator");
        // ACTION_VIEW with a market-scheme URI asks the system to open the app's store listing.
        startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
    }

    public void btnFacebookPressed(View view) {
        try {
            // getPackageInfo throws NameNotFoundException when the named package is not installed.
            // The catch then opens the same page as a plain web URL; when the package is
            // installed, its app-specific scheme URI is used instead.
            getBaseContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/example-page")));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-page")));
        }
    }

    public void btnEmailPressed(View view) {
        // A mailto URI with ACTION_VIEW lets the user pick a mail app with the address already
        // filled in.
        Uri uri = Uri.parse("mailto:support@mail.example");
        startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
    }

    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // In the billing library, code 0 means OK and 1 means the user cancelled. A cancel shows
        // no alert, and any other non-OK code shows the error alert. OK with a null purchase list
        // also reaches the else branch, so code 0 then shows "Error code: 0".
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0 && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                JSONObject json;
                try {
                    // A purchase whose original JSON cannot be parsed is skipped without any
                    // message.
                    json = new JSONObject(purchase.getOriginalJson());
                } catch (JSONException e) {
                    continue;
                }
                // optBoolean returns false when the key is absent, so only an explicit true marks
                // the purchase as suspended.
                if (json.optBoolean("suspended")) {
                    AdSignalUtils.showAlertDialog(this, "Purchase is suspended", null);
                    continue;
                }
                // purchased
                if (purchase.getPurchaseState() == 1) {
                    // State 1 is PURCHASED in the billing library. A missing acknowledged key
                    // counts as true here, so only an explicit false skips activation.
                    if (json.optBoolean("acknowledged", true)) {
                        List products = purchase.getProducts();
                        for (Object o : products) {
                            String productId = (String) o;
                            // Product ids are compared case-insensitively. Two ids unlock the
                            // lifetime licence and two unlock the subscription; any other id is
                            // ignored. Each match posts a PurchaseUpdateTask to the button's
                            // message queue, with 0 for lifetime or 1 for subscription, so the UI
                            // update runs on the main thread after this callback returns.
                            if ("scorecreator.fullversion".equalsIgnoreCase(productId)
                                    || "simplescorecreator.fullversion".equalsIgnoreCase(productId)) {
                                Licensing.activateLifetime(productId);
                                upgradeButton.post(new PurchaseUpdateTask(this, 0));
                            } else if ("scorecreator.fullversion.threemonths".equalsIgnoreCase(productId)
                                    || "scorecreator.fullversion.oneyear".equalsIgnoreCase(productId)) {
                                Licensing.activateSubscription(productId);
                                upgradeButton.post(new PurchaseUpdateTask(this, 1));
                            }
                        }
                        // Once a purchased entry is handled the loop moves on, so the pending
                        // check below is never reached for it.
                        continue;
                    }
                    if (json.optString("token", json.optString("purchaseToken")) != null) {
                        // throws NullPointerException
                        throw null;
                    }
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                // pending
                if (purchase.getPurchaseState() == 2) {
                    // State 2 is PENDING. The user is told, but no licence is activated.
                    AdSignalUtils.showAlertDialog(this, "Purchase is pending!", null);
                }
            }
        } else if (responseCode != 1) {
            AdSignalUtils.showAlertDialog(this, "Error code: " + billingResult.getResponseCode() + ". Please try again later!", null);
        }
        // Reached after the purchase list or the error has been handled. It resets both upgrade
        // flags and clears the waiting message that the upgrade buttons set.
        isLifetimeUpgrade = false;
        isSubscriptionUpgrade = false;
        waitingMessageLabel.setText("");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance is set before the layout is inflated, so other code can reach this activity
        // through it from this point on.
        instance = this;
        setContentView(R.layout.activity_welcome);
        // Replaces the locale-wrapped context stored in attachBaseContext with the application
        // context, then caches that context's display density.
        AppSettings.density = (AppSettings.appContext = getApplicationContext()).getResources().getDisplayMetrics().density;
        AppSettings.isTablet = AppSettings.appContext.getResources().getBoolean(R.bool.isTablet);
        headerContainer = (RelativeLayout) findViewById(R.id.loHeaderContainer);
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int screenHeight = point.y;
        // Header height is half of the screen height left after reserving 320 dp. For example, a
        // 1920 px screen at density 3.0 gives (1920 - 960) / 2 = 480 px. It is set before the
        // first layout pass.
        headerContainer.getLayoutParams().height = (int) ((screenHeight - AppSettings.density * 320.0F) / 2.0F);
        try {
            getPackageManager().getPackageInfo(getPackageName(), 0);
            ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // totalMem is in bytes, so devices with less than 1.7 billion bytes of RAM are flagged
            // as low-memory.
            AppSettings.isLowMemoryDevice = memoryInfo.totalMem < 1700000000L;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String nativeLibraryDir = getBaseContext().getApplicationInfo().nativeLibraryDir;
        nativeLibraryPath = nativeLibraryDir;
        if (nativeLibraryDir != null) {
            nativeLibraryDir.endsWith("64");
            boolean isLite = AppSettings.isLite;
            nativeLibraryPath.contains("x86");
        }
        // load every native library found in the app's library folder
        File[] files = new File(nativeLibraryPath).listFiles();
        // listFiles returns null when the path is not a readable directory, and the loop is then
        // skipped. Each file is loaded by its absolute path. A file that fails to load only prints
        // its stack trace, and loading continues with the next file.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String libraryPath = files[i].getAbsoluteFile().toString();
                try {
                    System.load(libraryPath);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        TextView appNameLabel = (TextView) findViewById(R.id.txtAppName);
        boolean isLite = AppSettings.isLite;
        appNameLabel.setText("Score Creator 12.2");
        purchaseStatusLabel = (TextView) findViewById(R.id.txtAppPurchasingStatus);
        Button lifetimeButton = (Button) findViewById(R.id.btnLifetimeFullVersion);
        Button threeMonthButton = (Button) findViewById(R.id.btnThreeMonthFullVersion);
        Button oneYearButton = (Button) findViewById(R.id.btnOneYearFullVersion);
        (supportPanel = (RelativeLayout) findViewById(R.id.loSupportPanel)).setVisibility(View.INVISIBLE);
        (feedbackPanel = (RelativeLayout) findViewById(R.id.loFeedbackPanel)).setVisibility(View.INVISIBLE);
        upgradeButton = (Button) findViewById(R.id.btnUpgrade);
        waitingMessageLabel = (TextView) findViewById(R.id.lblWaitingMsg);
        upgradePanel = (RelativeLayout) findViewById(R.id.loUpgradePanel);
        // The purchase panel's WebView, assigned next, loads the localized asset page
        // tutorials/<app_language>/Others/2.html, the same page btnPurchaseInfoPressed opens.
        purchasePanel = (RelativeLayout) findViewById(R.id.loPurchase);
        (purchaseInfoWebView = (WebView) findViewById(R.id.wwPurchaseInfo))
                .loadUrl("file:///android_asset/tutorials/" + getString(R.string.app_language)
                + "/Others/2.html");
    }

    @Override
    public final void onResume() {
        // Hides the soft keyboard for the root layout's window on every resume, so it does not
        // stay open when the user returns to this screen.
        super.onResume();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(findViewById(R.id.rootLayout).getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
