package app.score;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import app.billing.TypedHolder;
import app.handlers.ClipTimeMapper;
import app.licensing.Licensing;
import app.purchases.PurchaseInfo;
import app.ui.ActionDispatcher;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui4.UiRunnable;

import com.google.android.gms.common.internal.n_2;
import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subscription purchases reported for the info screen (moved out of CallbackAdapter, which held
 * it as one of its roles): syncs the stored subscription periods with the reported purchases,
 * then shows the licensed state or asks for the product details of the upgrade offers.
 */
public final class SubscriptionPurchaseListener {
    public final InfoFragment target;

    public SubscriptionPurchaseListener(InfoFragment target) {
        this.target = target;
    }

    public void onPurchasesUpdated(List purchases) {
        // Syncs local period flags with the purchases the billing client reports. It then either
        // shows the fully licensed state or queries product details for the upgrade screen.
        InfoFragment p = this.target;

        boolean hadMonthly = false;
        boolean hadThreeMonths = false;
        boolean hadYear = false;
        for (PurchaseInfo purchase : (List<PurchaseInfo>) purchases) {
            // A suspended purchase only raises an alert. Its products are not activated, so its
            // period flag is cleared below as if it were absent.
            if (purchase.json.optBoolean("suspended")) {
                String Msg = "Purchase is suspended";
                AdSignalUtils.showAlertDialog(p.getHostContext(), Msg, null);
            } else {
                Iterator productIterator = purchase.getProductIds().iterator();
                while (productIterator.hasNext()) {
                    String sku = (String) productIterator.next();
                    // Product ids compare case-insensitively, and ids that match none of these
                    // branches are ignored.
                    if ("scorecreator.fullversion.onemonth".equalsIgnoreCase(sku)) {
                        Licensing.activateProduct(sku);
                        hadMonthly = true;
                    } else if ("scorecreator.fullversion.threemonths".equalsIgnoreCase(sku) || "scorecreator.fullversion.basic.3months".equalsIgnoreCase(sku)) {
                        Licensing.activateProduct(sku);
                        hadThreeMonths = true;
                    } else if ("scorecreator.fullversion.oneyear".equalsIgnoreCase(sku) || "scorecreator.fullversion.basic.1y".equalsIgnoreCase(sku)) {
                        Licensing.activateProduct(sku);
                        hadYear = true;
                    }
                }
            }
        }

        // A period with no active reported purchase has its flag cleared, but only when that
        // product was stored before, so no key is written for periods never bought. commit()
        // writes synchronously, before the licensing checks below run.
        if (!hadMonthly) {
            SharedPreferences prefs = AppSettings.appContext.getSharedPreferences("scorecreator", 0);
            if (prefs.contains("one_month_full_version")) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("one_month_active", false);
                edit.commit();
            }
        }

        if (!hadThreeMonths) {
            SharedPreferences prefs = AppSettings.appContext.getSharedPreferences("scorecreator", 0);
            if (prefs.contains("three_month_full_version") || prefs.contains("three_month_full_version_basic")) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("three_months_active", false);
                edit.commit();
            }
        }
        if (!hadYear) {
            SharedPreferences prefs = AppSettings.appContext.getSharedPreferences("scorecreator", 0);
            if (prefs.contains("one_year_full_version") || prefs.contains("one_year_full_version_basic")) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("one_year_active", false);
                edit.commit();
            }
        }

        // With both tiers active nothing is left to offer, so only the UI update is posted and no
        // product queries are made.
        if (Licensing.isBasicSubscriptionActive() && Licensing.isFullVersionActive()) {
            p.upgradeButton.post(new PlaybackStateRunnable(p, 2));
        } else {
            if (Licensing.isBasicSubscriptionActive()) {
                TextView subText = (TextView) p.rootView.findViewById(R.id.txtCurrentBasicSubscription);
                SharedPreferences prefs = AppSettings.appContext.getSharedPreferences("scorecreator", 0);
                // The label prefers the one-year period over three months.
                if (prefs.getBoolean("one_year_active", false)) {
                    subText.setText(AppSettings.appContext.getText(R.string.full_version_1_year) + " (" + AppSettings.appContext.getText(R.string.your_current_basic_product) + ")");
                } else if (prefs.getBoolean("three_months_active", false)) {
                    subText.setText(AppSettings.appContext.getText(R.string.full_version_3_months) + " (" + AppSettings.appContext.getText(R.string.your_current_basic_product) + ")");
                } else {
                    subText.setText(AppSettings.appContext.getText(R.string.full_version_1_year) + " (" + AppSettings.appContext.getText(R.string.your_current_basic_product) + ")");
                }
                p.oneYearBasicButton.setVisibility(View.GONE);
                p.threeMonthBasicButton.setVisibility(View.GONE);
            }
            // The one-time product and the subscriptions are queried separately, each with its own
            // callback.
            ArrayList productDetailsList = new ArrayList();

            n_2 productDetailList = new n_2();
            productDetailList.a = "scorecreator.fullversion";
            productDetailList.b = "inapp";
            productDetailsList.add(productDetailList.a());

            TypedHolder holder = new TypedHolder(7, false);
            holder.setProductList(productDetailsList);
            ActionDispatcher queryProductDetailsParams = holder.buildProductDetails();

            p.billingClient.queryProductDetails(queryProductDetailsParams, new EntitlementHandler(p));

            ArrayList productDetailsList2 = new ArrayList();

            n_2 aProductDetail = new n_2();
            aProductDetail.a = "scorecreator.fullversion.onemonth";
            aProductDetail.b = "subs";
            productDetailsList2.add(aProductDetail.a());

            aProductDetail = new n_2();
            aProductDetail.a = "scorecreator.fullversion.threemonths";
            aProductDetail.b = "subs";
            productDetailsList2.add(aProductDetail.a());

            aProductDetail = new n_2();
            aProductDetail.a = "scorecreator.fullversion.oneyear";
            aProductDetail.b = "subs";
            productDetailsList2.add(aProductDetail.a());

            // Basic plans are offered only while no basic subscription is active.
            if (!Licensing.isBasicSubscriptionActive()) {
                aProductDetail = new n_2();
                aProductDetail.a = "scorecreator.fullversion.basic.3months";
                aProductDetail.b = "subs";
                productDetailsList2.add(aProductDetail.a());

                aProductDetail = new n_2();
                aProductDetail.a = "scorecreator.fullversion.basic.1y";
                aProductDetail.b = "subs";
                productDetailsList2.add(aProductDetail.a());
            }

            TypedHolder holder2 = new TypedHolder(7, false);
            holder2.setProductList(productDetailsList2);
            ActionDispatcher queryProductDetailsParams2 = holder2.buildProductDetails();

            p.billingClient.queryProductDetails(queryProductDetailsParams2, new ClipTimeMapper(p, 28));

            p.upgradeButton.post(new UiRunnable(this, 4));
        }
    }
}
