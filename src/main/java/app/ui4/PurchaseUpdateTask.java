/*
 * Updates the welcome screen after a purchase, with kind choosing the branch. Kind 0 switches the
 * screen to the full-version state without checking; any other kind does so only if
 * Licensing.isFullVersion() reports it. Each branch decides the purchase_success dialog from its
 * own flag on the activity: isLifetimeUpgrade for kind 0, isSubscriptionUpgrade otherwise.
 */
package app.ui4;

import com.sc.scorecreator.R;
import com.sc.scorecreator.WelcomeActivity;

import app.licensing.Licensing;
import app.ui3.AdSignalUtils;

public final class PurchaseUpdateTask implements Runnable {
    public final int kind;
    public final WelcomeActivity activity;

    public PurchaseUpdateTask(WelcomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                WelcomeActivity activity = this.activity;
                // 8 is View.GONE, hiding the upgrade button and panel.
                activity.upgradeButton.setVisibility(8);
                activity.upgradePanel.setVisibility(8);
                activity.purchaseStatusLabel.setText(activity.getString(R.string.full_version));
                // The success dialog appears only after a lifetime upgrade started here
                // (isLifetimeUpgrade).
                if (activity.isLifetimeUpgrade) {
                    AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.purchase_success), null);
                }
                return;
            }
            default: {
                boolean fullVersion = Licensing.isFullVersion();
                WelcomeActivity activity = this.activity;
                if (fullVersion) {
                    activity.upgradeButton.setVisibility(8);
                    activity.upgradePanel.setVisibility(8);
                    activity.purchaseStatusLabel.setText(activity.getString(R.string.full_version));
                }
                // In this branch the dialog depends only on isSubscriptionUpgrade, not on the
                // full-version result above.
                if (activity.isSubscriptionUpgrade) {
                    AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.purchase_success), null);
                }
                return;
            }
        }
    }
}
