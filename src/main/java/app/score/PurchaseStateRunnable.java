package app.score;

import android.view.View;

import com.sc.scorecreator.R;

import app.billing.PurchaseCallback;
import app.task.DeferredAction;
import app.ui3.AdSignalUtils;
import e6.c_2;
import e6.i0;
import e6.s_2;

/**
 * Runs a purchase-related UI update chosen by action. The default action queries purchases, and
 * any exception it throws is posted back through a DeferredAction.
 */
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
                // The upgrade panel hides when i0.k() is true and shows otherwise; the purchase
                // panel is closed either way.
                int state = i0.k() ? View.GONE : View.VISIBLE;
                me.upgradePanel.setVisibility(state);
                me.purchaseLayout.setVisibility(View.GONE);

                String purchaseStatus = me.u(R.string.full_version);
                me.purchaseStatus.setText(purchaseStatus);
                // The success alert appears only when upgrading is set.
                if (me.upgrading) {
                    String successMessage = me.u(R.string.purchase_success);
                    AdSignalUtils.showAlertDialog(me.p(), successMessage, null);
                }
                return;
            }

            case 1: {
                // Panels and status text change only when i0.l() is true, but the success alert
                // depends only on upgradingOther.
                boolean isUpdate = i0.l();
                InfoFragment me = activity;
                if (isUpdate) {
                    int state = i0.k() ? View.GONE : View.VISIBLE;
                    me.upgradePanel.setVisibility(state);
                    me.purchaseLayout.setVisibility(View.GONE);

                    String title = me.u(R.string.full_version);
                    me.purchaseStatus.setText(title);
                }

                boolean otherStatus = me.upgradingOther;
                if (otherStatus) {
                    String successMessage = me.u(R.string.purchase_success);
                    AdSignalUtils.showAlertDialog(me.p(), successMessage, null);
                    return;
                }

                return;
            }

            case 2: {
                InfoFragment me = activity;
                int state = i0.k() ? View.GONE : View.VISIBLE;
                me.upgradePanel.setVisibility(state);
                me.purchaseLayout.setVisibility(View.GONE);

                String purchaseStatus = me.u(R.string.full_version);
                me.purchaseStatus.setText(purchaseStatus);
                return;
            }

            default: {
                try {
                    c_2 billingClient = activity.billingClient;
                    s_2 request = new s_2();
                    request.b = "inapp";
                    billingClient.e(request.b(), new PurchaseCallback(activity));
                } catch (Exception exception) {
                    // The exception is posted through the button, so its follow-up runs later on
                    // the main thread, not inside this catch.
                    activity.upgradeButton
                        .post(new DeferredAction(this, exception, false, 4));
                }

            }
        }
    }
}
