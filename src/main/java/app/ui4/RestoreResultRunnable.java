/*
 * Reports the outcome of a restore on the RestoreActivity reached through the owning UiRunnable.
 * Mode 0 shows the success alert, with a TypedHolder of kind 27 as its listener. Any other mode
 * shows the import error alert without a listener.
 */
package app.ui4;

import com.sc.scorecreator.R;
import com.sc.scorecreator.RestoreActivity;

import app.billing.TypedHolder;
import app.licensing.Licensing;
import app.ui3.AdSignalUtils;

public final class RestoreResultRunnable implements Runnable {
    public final UiRunnable owner;
    public final int mode;

    public RestoreResultRunnable(UiRunnable uiRunnable, int i) {
        this.mode = i;
        this.owner = uiRunnable;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                RestoreActivity restoreActivity = ((RestoreActivity) this.owner.owner);
                // Users who are not premium also get a limitation alert, formatted with 2, which
                // is requested before the success alert.
                if (!Licensing.isPremiumUser()) {
                    AdSignalUtils.showAlertDialog(restoreActivity, String.format(restoreActivity.getString(R.string.basic_user_limitation), 2), null);
                }
                AdSignalUtils.showAlertDialog(restoreActivity, restoreActivity.getString(R.string.restore_success), new TypedHolder(this, 27));
                return;
            default:
                RestoreActivity activity = (RestoreActivity) this.owner.owner;
                AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.error_import), null);
                return;
        }
    }
}
