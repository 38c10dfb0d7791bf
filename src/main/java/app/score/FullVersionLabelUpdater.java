/*
 * Runnable that rewrites one purchase label on the FullVersionScreen held in owner.target. Kinds 0
 * to 3 select the one-month, three-month, alternate three-month and one-year labels, and any other
 * kind selects the alternate one-year label. Each label gets its localized duration string
 * followed by the matching AppSettings price in parentheses, read at the moment run executes.
 */
package app.score;

import com.sc.scorecreator.R;

import billing.ClipTimeMapper;
import app.ui3.AppSettings;

// Writes one of the full version labels followed by its price.
public final class FullVersionLabelUpdater implements Runnable {

    public final ClipTimeMapper owner;
    public final int kind;

    public FullVersionLabelUpdater(ClipTimeMapper owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override public final void run() {
        // Every branch casts owner.target, so it must be a FullVersionScreen when run executes or
        // a ClassCastException is thrown.
        switch (kind) {
            case 0 -> ((FullVersionScreen) owner.target).oneMonthLabel.setText(((FullVersionScreen) owner.target).getString(R.string.full_version_1_month) + " (" + AppSettings.oneMonthPrice + ")");
            case 1 -> ((FullVersionScreen) owner.target).threeMonthsLabel.setText(((FullVersionScreen) owner.target).getString(R.string.full_version_3_months) + " (" + AppSettings.threeMonthsPrice + ")");
            case 2 -> ((FullVersionScreen) owner.target).threeMonthsAltLabel.setText(((FullVersionScreen) owner.target).getString(R.string.full_version_3_months) + " (" + AppSettings.threeMonthsAltPrice + ")");
            case 3 -> ((FullVersionScreen) owner.target).oneYearLabel.setText(((FullVersionScreen) owner.target).getString(R.string.full_version_1_year) + " (" + AppSettings.oneYearPrice + ")");
            default -> ((FullVersionScreen) owner.target).oneYearAltLabel.setText(((FullVersionScreen) owner.target).getString(R.string.full_version_1_year) + " (" + AppSettings.oneYearAltPrice + ")");
        }
    }
}
