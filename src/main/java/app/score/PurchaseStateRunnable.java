/*
 * Applies purchase results to an InfoFragment, or starts a purchase query, depending on the action
 * code. Codes 0 to 2 refresh the licensing UI: the upgrade panel's visibility follows
 * Licensing.isFullVersionActive(), the purchase panel is closed, and the status text is set. Code
 * 0 also shows a success alert when the fragment's upgrading flag is set. Code 1 shows that alert
 * based on upgradingOther instead. Any other code asks the fragment's BillingClient for in-app
 * purchases; the answer arrives later in a PurchaseQueryListener, and a failure to start the query
 * is posted back to the UI thread as a DeferredAction.
 */
package app.score;

import android.view.View;

import com.sc.scorecreator.R;

import app.task.DeferredAction;
import app.ui3.AdSignalUtils;
import app.licensing.Licensing;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryPurchasesParams;

public final class PurchaseStateRunnable implements Runnable {

    public final int action;
    public final InfoFragment activity;

    public PurchaseStateRunnable(InfoFragment activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                InfoFragment me = activity;
                // The upgrade panel hides when Licensing.isFullVersionActive() is true and shows otherwise; the purchase
                // panel is closed either way.
                int state = Licensing.isFullVersionActive() ? View.GONE : View.VISIBLE;
                me.upgradePanel.setVisibility(state);
                me.purchaseLayout.setVisibility(View.GONE);

                // The status text is set to the full-version string here without its own Licensing
                // check.
                String purchaseStatus = me.getString(R.string.full_version);
                me.purchaseStatus.setText(purchaseStatus);
                // The success alert appears only while the fragment's upgrading flag is set.
                if (me.upgrading) {
                    String successMessage = me.getString(R.string.purchase_success);
                    AdSignalUtils.showAlertDialog(me.getActivity(), successMessage, null);
                }
                return;
            }

            case 1: {
                // Panels and status text change only when Licensing.isFullVersion() is true, but the success alert
                // depends only on upgradingOther.
                boolean isUpdate = Licensing.isFullVersion();
                InfoFragment me = activity;
                if (isUpdate) {
                    int state = Licensing.isFullVersionActive() ? View.GONE : View.VISIBLE;
                    me.upgradePanel.setVisibility(state);
                    me.purchaseLayout.setVisibility(View.GONE);

                    String title = me.getString(R.string.full_version);
                    me.purchaseStatus.setText(title);
                }

                boolean otherStatus = me.upgradingOther;
                if (otherStatus) {
                    String successMessage = me.getString(R.string.purchase_success);
                    AdSignalUtils.showAlertDialog(me.getActivity(), successMessage, null);
                    return;
                }

                return;
            }

            case 2: {
                InfoFragment me = activity;
                // Performs the same refresh as code 0, but never shows an alert.
                int state = Licensing.isFullVersionActive() ? View.GONE : View.VISIBLE;
                me.upgradePanel.setVisibility(state);
                me.purchaseLayout.setVisibility(View.GONE);

                String purchaseStatus = me.getString(R.string.full_version);
                me.purchaseStatus.setText(purchaseStatus);
                return;
            }

            default: {
                try {
                    BillingClient billingClient = activity.billingClient;
                    QueryPurchasesParams.Builder request = QueryPurchasesParams.newBuilder();
                    // "inapp" limits the query to one-time in-app products, so subscriptions are
                    // not returned.
                    request.setProductType("inapp");
                    // The call returns at once, and the purchase list is delivered later to the
                    // PurchaseQueryListener built for this fragment.
                    billingClient.queryPurchasesAsync(request.build(), new PurchaseQueryListener(activity));
                } catch (Exception exception) {
                    // Any exception from starting the query is wrapped in a DeferredAction with
                    // this runnable and code 4, then queued on the upgrade button through
                    // View.post.
                    activity.upgradeButton
                        .post(new DeferredAction(this, exception, false, 4));
                }

            }
        }
    }
}
