/*
 * Builds an info screen with legal text, buttons that open store listings, email and a social
 * page, and a panel that sells lifetime and subscription licences through the billing library.
 * setupViews wires each button to a PurchaseClickListener carrying a numeric code, loads both HTML
 * views, then creates billingClient with this fragment as its purchase listener and connects it
 * with this fragment as its state listener. The purchase handlers pass the stored ProductDetails,
 * plus an offer token for subscriptions, to upgradeWithSku or upgradeWithOffer. Each of those sets
 * a busy flag and the waiting text and launches the billing flow. onPurchasesUpdated later
 * acknowledges the purchase, activates Licensing by product id and clears those flags.
 */
package app.score;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sc.scorecreator.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.dialog.ClickDispatcher;
import app.handlers.CallbackAdapter;
import app.support.DialogActionHandler;
import app.support.DismissClickListener;
import app.ui3.AppSettings;
import app.licensing.Licensing;
import app.ui3.AdSignalUtils;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.json.JSONException;

/**
 * Info screen with links and purchase options. It serves as the PurchasesUpdatedListener and
 * BillingClientStateListener for billingClient: purchase results arrive in onPurchasesUpdated(...)
 * and onBillingSetupFinished(...) starts a state refresh thread.
 */
public class InfoFragment extends BaseFragment implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Instance
     */
    public static InfoFragment instance;

    /**
     * Billing client
     */
    public BillingClient billingClient;
    /**
     * Set by upgradeWithSku for one-time products and cleared only by onPurchasesUpdated.
     */
    public boolean upgrading = false;
    public Button lifetimeButton;
    public Button oneMonthButton;
    public Button oneYearButton;
    public Button lifetimeBasicButton;
    public Button oneYearBasicButton;
    public Button upgradeButton;
    public Button easyNoteButton;
    public Button pianoETutorButton;
    public Button pianoEClassroomButton;
    public RelativeLayout upgradePanel;
    public RelativeLayout purchaseLayout;

    /**
     * The subscription counterpart of upgrading: set by upgradeWithOffer and cleared together with
     * upgrading in onPurchasesUpdated.
     */
    public boolean upgradingOther = false;
    /**
     * The button handlers pass these product details unchanged to upgradeWithSku or
     * upgradeWithOffer, so a handler only works once its field holds details.
     */
    public ProductDetails lifetimeSku;
    public ProductDetails lifetimeBasicSku;
    public ProductDetails oneMonthSku;
    public ProductDetails oneYearSku;
    public ProductDetails oneYearBasicSku;

    public RelativeLayout headerContainer;
    public TextView purchaseStatus;
    public WebView infoWeb;
    public RelativeLayout alphaBackground;
    public LinearLayout questionLayout;
    public TextView waitingText;
    public WebView purchaseWeb;
    public Button threeMonthButton;
    public Button threeMonthBasicButton;
    public ProductDetails threeMonthSku;
    public ProductDetails threeMonthBasicSku;
    /**
     * Each token pairs with the subscription details of the same period and is handed to
     * setOfferToken in upgradeWithOffer.
     */
    public String oneMonthOfferToken;
    public String threeMonthOfferToken;
    public String oneYearOfferToken;
    public String oneYearBasicOfferToken;
    public String threeMonthBasicOfferToken;

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup container) {
        // Each view creation overwrites the static instance, so it points at the fragment whose
        // view was created last.
        instance = this;
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // billingClient is only assigned in setupViews, so a fragment destroyed before that has no
        // connection to end.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public final void setupViews() {

        headerContainer = (RelativeLayout)rootView.findViewById(R.id.loHeaderContainer);
        TextView txtAppName = (TextView)rootView.findViewById(R.id.txtAppName);
        txtAppName.setText("Simple Score Creator 12.2");
        purchaseStatus = (TextView)rootView.findViewById(R.id.txtAppPurchasingStatus);
        LinearLayout middle = (LinearLayout)rootView.findViewById(R.id.loMiddleContainer);
        // Wide layouts get density-scaled margins, so a density of 2.0 gives a 200 px left and an
        // 80 px top margin; narrow layouts in landscape hide the header instead.
        if (AppSettings.useWideLayout) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)middle.getLayoutParams();
            float density = AppSettings.density;
            params.leftMargin = (int)(100 * density);
            params.topMargin = (int)(40 * density);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            headerContainer.setVisibility(View.GONE);
        }

        infoWeb = (WebView)rootView.findViewById(R.id.wvInfo);
        // The legal text is assembled as inline HTML from string resources and loaded as data
        // rather than from a URL.
        String info = "<span style=\"font-size:12px\"><strong>" + getString(R.string.eula)+" </strong><a href=\"https://www.termsfeed.com/eula/EULA_ID\">" + getString(R.string.license) + "</a></span><br><br><span style=\"font-size:12px\"><strong>" + getString(R.string.privacy_policy)+" </strong>"+getString(R.string.privacy_policy_content) + "</span>";
        infoWeb.loadData(info, "text/html", "UTF-8");

        ((Button) rootView.findViewById(R.id.btnFacebook)).setOnClickListener(new PurchaseClickListener(this,  10));
        ((Button) rootView.findViewById(R.id.btnEmail)).setOnClickListener(new PurchaseClickListener(this,  11));
        ((Button) rootView.findViewById(R.id.btnReview)).setOnClickListener(new PurchaseClickListener(this,  12));
        ((Button) rootView.findViewById(R.id.btnOurNewApp)).setOnClickListener(new PurchaseClickListener(this,  13));
        ((Button) rootView.findViewById(R.id.btnSimpleScoreCreator)).setOnClickListener(new PurchaseClickListener(this,  14));
        // Every button gets its own PurchaseClickListener code: 10 to 17 for the link buttons, 18 for
        // upgrade, 0 to 7 for the purchase panel, 8 and 9 for the install question.
        pianoETutorButton = (Button) rootView.findViewById(R.id.btnPianoETutor);
        pianoETutorButton.setOnClickListener(new PurchaseClickListener(this,  15));
        pianoEClassroomButton = (Button) rootView.findViewById(R.id.btnPianoEClassroom);
        pianoEClassroomButton.setOnClickListener(new PurchaseClickListener(this,  16));
        easyNoteButton = (Button) rootView.findViewById(R.id.btnEasyNote);
        easyNoteButton.setOnClickListener(new PurchaseClickListener(this,  17));

        // Rounds each app icon and makes its separate download view respond to taps as well.
        setupDownloadButton(easyNoteButton, R.id.btnEasyNoteDownload);
        setupDownloadButton(pianoETutorButton, R.id.btnPianoETutorDownload);
        setupDownloadButton(pianoEClassroomButton, R.id.btnPianoEClassroomDownload);

        lifetimeButton = (Button)rootView.findViewById(R.id.btnLifetimeFullVersion);
        oneMonthButton = (Button)rootView.findViewById(R.id.btnOneMonthFullVersion);
        threeMonthButton = (Button)rootView.findViewById(R.id.btnThreeMonthFullVersion);
        oneYearButton = (Button)rootView.findViewById(R.id.btnOneYearFullVersion);
        upgradeButton = (Button) rootView.findViewById(R.id.btnUpgrade);
        upgradeButton.setOnClickListener(new PurchaseClickListener(this,  18));

        ((Button) rootView.findViewById(R.id.btnClosePurchase)).setOnClickListener(new PurchaseClickListener(this,  0));
        lifetimeButton = (Button)rootView.findViewById(R.id.btnLifetimeFullVersion);
        lifetimeButton.setOnClickListener(new PurchaseClickListener(this,  1));
        oneYearButton = (Button)rootView.findViewById(R.id.btnOneYearFullVersion);
        oneYearButton.setOnClickListener(new PurchaseClickListener(this,  2));
        oneMonthButton = (Button)rootView.findViewById(R.id.btnOneMonthFullVersion);
        oneMonthButton.setOnClickListener(new PurchaseClickListener(this,  3));
        threeMonthButton = (Button)rootView.findViewById(R.id.btnThreeMonthFullVersion);
        threeMonthButton.setOnClickListener(new PurchaseClickListener(this,  4));
        lifetimeBasicButton = (Button)rootView.findViewById(R.id.btnLifetimeFullVersionBasic);
        lifetimeBasicButton.setOnClickListener(new PurchaseClickListener(this,  5));
        oneYearBasicButton = (Button)rootView.findViewById(R.id.btnOneYearFullVersionBasic);
        oneYearBasicButton.setOnClickListener(new PurchaseClickListener(this,  6));
        threeMonthBasicButton = (Button)rootView.findViewById(R.id.btnThreeMonthFullVersionBasic);
        threeMonthBasicButton.setOnClickListener(new PurchaseClickListener(this,  7));


        waitingText = (TextView)rootView.findViewById(R.id.lblWaitingMsg);
        alphaBackground = (RelativeLayout)rootView.findViewById(R.id.loAlphaBackground);
        questionLayout = (LinearLayout)rootView.findViewById(R.id.loQuestionSSC);
        ((Button) rootView.findViewById(R.id.btnInstallSSC)).setOnClickListener(new PurchaseClickListener(this,  8));
        ((Button) rootView.findViewById(R.id.btnCancelSSC)).setOnClickListener(new PurchaseClickListener(this,  9));

        upgradePanel = (RelativeLayout)rootView.findViewById(R.id.loUpgradePanel);
        purchaseLayout = (RelativeLayout)rootView.findViewById(R.id.loPurchase);
        purchaseWeb = (WebView)rootView.findViewById(R.id.wwPurchaseInfo);
        // Picks the display language's code, and the asset probe below falls back to the
        // app_language resource when no page exists for that code.
        String lang = AppSettings.languageCodes[AppSettings.languageIndex(AppSettings.appDisplayLanguageCode)];
        String path = "tutorials/" + lang + "/Others/2.html";
        try {
            // Opening and closing the stream only checks that the asset exists; an IOException
            // means the localized page is missing.
            InputStream is = getActivity().getAssets().open(path);
            is.close();
            path = "file:///android_asset/" + path;
        } catch (IOException e) {
            path = "file:///android_asset/tutorials/" + getString(R.string.app_language) + "/Others/2.html";
        }
        purchaseWeb.loadUrl(path);


        // The builder's listener is this fragment, so purchase updates are delivered to
        // onPurchasesUpdated(...).
        FragmentActivity activity = getActivity();
        BillingClient client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // The field is assigned before startConnection(this), so anything that it calls back into
        // can already reach billingClient.
        billingClient = client;
        // The connection is asynchronous: onBillingSetupFinished runs once setup completes,
        // whatever its result code.
        client.startConnection(this);

    }

    /**
     * Replaces the button's left drawable with a rounded RoundedBitmapDrawable copy only when that drawable is a
     * BitmapDrawable. A missing drawable fails instanceof and is left untouched. The view with
     * buttonId always gets a ClickDispatcher for the button, with code 8.
     */
    public final void setupDownloadButton(Button button, int buttonId) {

        // Index 0 of getCompoundDrawables is the left (start) drawable.
        Drawable d = button.getCompoundDrawables()[0];
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable)d).getBitmap();
            Resources r = getResources();
            RoundedBitmapDrawable fr = RoundedBitmapDrawableFactory.create(r, b);
            // Round the icon's corners: the radius is 22.5% of the bitmap width, so a 96 px
            // bitmap gives 21.6.
            float corner = b.getWidth() * 0.225f;
            fr.setCornerRadius(corner);
            fr.setAntiAlias(true);
            // setCompoundDrawables uses the drawable's own bounds, so the old bounds are copied to
            // keep the icon at its original size.
            fr.setBounds(d.getBounds());
            button.setCompoundDrawables(fr, null, null, null);
        }

        // ClickDispatcher is given the button and code 8.
        rootView.findViewById(buttonId).setOnClickListener(new ClickDispatcher(button,  8));
    }

    /*
     * Launches the billing flow to purchase the given product.
     *
     * sku:  Item to buy
     */
    public final void upgradeWithSku(ProductDetails sku) {
        // upgrading stays true until the purchase result reaches onPurchasesUpdated, which clears it along
        // with upgradingOther and the waiting text.
        upgrading = true;
        waitingText.setText(getString(R.string.upgrading));
        try {


            // The flow always carries exactly one product, and no offer token is set for these
            // one-time products.
            ArrayList productList = new ArrayList<>();

            BillingFlowParams.ProductDetailsParams.Builder detailsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
            detailsBuilder.setProductDetails(sku);
            productList.add(detailsBuilder.build());

            BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
            flowBuilder.setProductDetailsParamsList(new ArrayList<>(productList));
            BillingFlowParams billingFlowParams = flowBuilder.build();

            // The purchase outcome arrives in onPurchasesUpdated.
            billingClient.launchBillingFlow(getActivity(), billingFlowParams);

        } catch (Exception e) {
            // Any exception while building or launching the flow shows its message in an alert;
            // upgrading then stays true, since only onPurchasesUpdated clears it.
            AdSignalUtils.showAlertDialog(getActivity(), "Upgrade failed: " + e.getLocalizedMessage(), null);
        }
    }

    /**
     * Launches the billing flow for a subscription: like upgradeWithSku, but it sets
     * upgradingOther and attaches offerToken to choose which offer of the product is bought.
     */
    public final void upgradeWithOffer(ProductDetails sku, String offerToken) {
        upgradingOther = true;
        waitingText.setText(getString(R.string.upgrading));
        try {

            ArrayList productList = new ArrayList<>();

            BillingFlowParams.ProductDetailsParams.Builder detailsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
            detailsBuilder.setProductDetails(sku);
            // The token comes from the field that matches the button's period, such as
            // oneYearOfferToken for the one-year button.
            detailsBuilder.setOfferToken(offerToken);
            productList.add(detailsBuilder.build());

            BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
            flowBuilder.setProductDetailsParamsList(new ArrayList<>(productList));
            BillingFlowParams billingFlowParams = flowBuilder.build();

            billingClient.launchBillingFlow(getActivity(), billingFlowParams);

        } catch (Exception e) {
            AdSignalUtils.showAlertDialog(getActivity(), "Upgrade failed: " + e.getLocalizedMessage(), null);
        }
    }

    /**
     * lifetimeBasicButton OnClick handler
     * @param view
     */
    public void btnLifetimeFullVersionBasicPressed(View view) {
        // Both lifetime handlers buy one-time products, so they use upgradeWithSku without an
        // offer token.
        upgradeWithSku(lifetimeBasicSku);
    }

    /**
     * lifetimeButton OnClick handler
     * @param view
     */
    public void btnLifetimeFullVersionPressed(View view) {
        upgradeWithSku(lifetimeSku);
    }

    /**
     * oneMonthButton OnClick handler
     * @param view
     */
    public void btnOneMonthFullVersionPressed(View view) {
        // The month, three-month and year handlers are subscriptions and go through
        // upgradeWithOffer with the matching token field.
        upgradeWithOffer(oneMonthSku, oneMonthOfferToken);
    }

    /**
     * oneYearBasicButton OnClick handler
     * @param view
     */
    public void btnOneYearFullVersionBasicPressed(View view) {
        upgradeWithOffer(oneYearBasicSku, oneYearBasicOfferToken);
    }

    /**
     * oneYearButton OnClick handler
     * @param view
     */
    public void btnOneYearFullVersionPressed(View view) {
        upgradeWithOffer(oneYearSku, oneYearOfferToken);
    }

    /**
     * OnClick handler
     * @param view
     */
    public void btnPianoETutorPressed(View view) {
        Uri uri = Uri.parse("market://details?id=com.sc.pianosightfree");
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
        startActivity(intent);
    }

    /**
     * Btn review pressed
     *
     * @param view
     */
    public void btnReviewPressed(View view) {

        // Show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Asks before leaving: the negative button uses DismissClickListener code 13 and the
        // positive button hands off to DialogActionHandler with code 9.
        builder.setTitle(getString(R.string.feedback_cap));
        builder.setMessage(getString(R.string.rating_confirmation));
        builder.setCancelable(true);

        builder.setNegativeButton(getString(R.string.question_no), new DismissClickListener(13));
        builder.setPositiveButton(getString(R.string.question_ok), new DialogActionHandler(this, 9));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * threeMonthBasicButton OnClick handler
     * @param view
     */
    public void btnThreeMonthFullVersionBasicPressed(View view) {
        upgradeWithOffer(threeMonthBasicSku, threeMonthBasicOfferToken);
    }

    /**
     * threeMonthButton OnClick handler
     * @param view
     */
    public void btnThreeMonthFullVersionPressed(View view) {
        upgradeWithOffer(threeMonthSku, threeMonthOfferToken);
    }

    /**
     * btnUpgrade OnClick handler
     * @param view
     */
    public void btnUpgradePressed(View view) {
        // Only GONE counts as hidden, so a panel that is VISIBLE or INVISIBLE is set to GONE.
        if (purchaseLayout.getVisibility() == View.GONE) {
            purchaseLayout.setVisibility(View.VISIBLE);
        } else {
            purchaseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * btnClosePurchase OnClick handler
     * @param view
     */
    public void btnClosePurchasePressed(View view) {
        // Hides the panel whatever its state, unlike the toggle in btnUpgradePressed.
        purchaseLayout.setVisibility(View.GONE);
    }

    /**
     * btnEasyNote OnClick handler
     * @param view
     */
    public void btnEasyNotePressed(View view) {
        Uri uri = Uri.parse("market://details?id=com.sc.easynote");
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
        startActivity(intent);
    }

    /**
     * btnEmail OnClick handler
     * @param view
     */
    public void btnEmailPressed(View view) {
        // A mailto: URI in an ACTION_VIEW intent lets the system pick the mail app.
        Uri uri = Uri.parse("mailto:support@mail.example");
        Intent itt = new Intent(Intent.ACTION_VIEW).setData(uri);
        startActivity(itt);
    }

    /**
     * btnFacebook OnClick handler
     * @param view
     */
    public void btnFacebookPressed(View view) {

        // Try to open facebook app
        try {

            // getPackageInfo throws when the native app package is not installed, which skips to
            // the web fallback below.
            getActivity().getBaseContext().getPackageManager().getPackageInfo(
                    "com.facebook.katana", 0);
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplepage"));

            startActivity(facebookIntent);
            // Returning here skips the browser fallback once the app intent has started.
            return;

        } catch (final Exception e) {

        }

        // Open the web version
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/examplepage"));
        // Reached when the app lookup or its startActivity threw, and opens the same page in a
        // browser.
        startActivity(facebookIntent);
    }


    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List productList) {

        // Code 0 is OK and code 1 is a user cancel in the billing library.
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0 && productList != null) {

            // The raw List is cast so that each element is read as a Purchase.
            for (Purchase purchase : (List<Purchase>) productList) {
                JSONObject jp;
                try {
                    // A purchase whose JSON does not parse is skipped without any message.
                    jp = new JSONObject(purchase.getOriginalJson());
                } catch (JSONException e) {
                    continue;
                }

                // A suspended purchase shows an alert and is neither acknowledged nor activated.
                if (jp.optBoolean("suspended")) {
                    AdSignalUtils.showAlertDialog(getActivity(), "Purchase is suspended", null);
                    continue;
                }

                // 1 = purchased
                if (purchase.getPurchaseState() == 1) {


                    // Acknowledges only when the JSON has "acknowledged" false; a missing key
                    // counts as true. The token is read from "token", then "purchaseToken", then
                    // an empty string, and the result goes to CallbackAdapter code 25.
                    if (!jp.optBoolean("acknowledged", true)) {
                        String purchaseToken = jp.optString("token", jp.optString("purchaseToken"));
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                        billingClient.acknowledgePurchase(params, new CallbackAdapter(this, 25));
                    }


                    // One purchase can carry several product ids, and each matching id activates
                    // its licence separately.
                    for (Object product : purchase.getProducts()) {
                        String target = (String) product;

                        // Ids are matched case-insensitively. The first group goes to Licensing.activateLifetime
                        // with PurchaseStateRunnable code 0, the second to Licensing.activateSubscription
                        // with code 1, and
                        // unknown ids are ignored.
                        if ("scorecreator.fullversion".equalsIgnoreCase(target) ||
                                "scorecreator.fullversion.basic".equalsIgnoreCase(target) ||
                                "simplescorecreator.fullversion".equalsIgnoreCase(target)) {
                            Licensing.activateLifetime(target);
                            // View.post runs PurchaseStateRunnable on the UI thread once for each
                            // activated id.
                            upgradeButton.post(new PurchaseStateRunnable(this, 0));
                        } else if ("scorecreator.fullversion.threemonths".equalsIgnoreCase(target) ||
                                "scorecreator.fullversion.basic.3months".equalsIgnoreCase(target) ||
                                "scorecreator.fullversion.oneyear".equalsIgnoreCase(target)) {
                            Licensing.activateSubscription(target);
                            upgradeButton.post(new PurchaseStateRunnable(this, 1));
                        }
                    }
                } else if (purchase.getPurchaseState() == 2) {
                    // 2 = pending: the payment is not yet received
                    AdSignalUtils.showAlertDialog(getActivity(), "Purchase is pending!", null);
                }
            }

        } else if (responseCode != 1) {
            // A user cancel shows nothing. Every other non-OK code shows an alert, and so does an
            // OK code with a null list, which reads "Error code: 0".
            AdSignalUtils.showAlertDialog(getActivity(), "Error code: " + billingResult.getResponseCode() + ". Please try again later!", null);
        }

        // The flags and waiting text are reset after every callback, whether it brought a success,
        // a cancel or an error.
        upgrading = false;
        upgradingOther = false;
        waitingText.setText("");
    }


    //region BillingClientStateListener

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        // PurchaseStateRunnable code 3 runs on a new background thread, whatever code
        // billingResult holds.
        Thread thread = new Thread(new PurchaseStateRunnable(this, 3));
        thread.start();
    }

    @Override
    public final void onBillingServiceDisconnected() {


    }

    //endregion

}
