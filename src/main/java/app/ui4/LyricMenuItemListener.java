/*
 * Handles two lyric editor menus, chosen by mode. Mode 0 sets the capo from the item id and
 * refreshes the capo and tuning labels. Any other mode picks a tab mode from the item id and
 * refuses one change in the free version.
 */
package app.ui4;

import android.view.MenuItem;

import com.sc.scorecreator.LyricLinesEditingActivity;
import com.sc.scorecreator.R;

import app.licensing.Licensing;
import app.ui3.AdSignalUtils;

public final class LyricMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final LyricLinesEditingActivity activity;
    public final int mode;

    public LyricMenuItemListener(LyricLinesEditingActivity lyricLinesEditingActivity, int mode) {
        this.mode = mode;
        this.activity = lyricLinesEditingActivity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int mode = this.mode;
        LyricLinesEditingActivity lyricLinesEditingActivity = this.activity;
        switch (mode) {
            case 0:
                // Item ids are one above the capo value: id 1 gives capo 0 and id 3 gives capo 2.
                lyricLinesEditingActivity.capo = menuItem.getItemId() - 1;
                lyricLinesEditingActivity.updateCapoAndTuningLabels();
                return true;
            default:
                // Item id 2 maps to tab mode 2, id 3 to 3, and any other id to 1. For example, id
                // 5 gives tab mode 1.
                int selectedMode = 2;
                if (menuItem.getItemId() != 2) {
                    selectedMode = 3;
                    if (menuItem.getItemId() != 3) {
                        selectedMode = 1;
                    }
                }
                // The alert appears only when all of these hold: the choice is 2 or 3, the staff's
                // repeat count is 1, the current tab mode is 1, and the app is not the full
                // version. The label is still refreshed, so it keeps showing the unchanged mode.
                if (selectedMode != 1 && lyricLinesEditingActivity.staff.getRepeatCount() == 1 && lyricLinesEditingActivity.tabMode == 1 && !Licensing.isFullVersion()) {
                    lyricLinesEditingActivity.updateTabLabel();
                    AdSignalUtils.showAlertDialog(lyricLinesEditingActivity, lyricLinesEditingActivity.getString(R.string.tab_full_version), null);
                } else {
                    lyricLinesEditingActivity.tabMode = selectedMode;
                    lyricLinesEditingActivity.updateTabLabel();
                }
                return true;
        }
    }
}
