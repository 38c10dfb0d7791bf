package app.ui4;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.sc.scorecreator.BackupActivity;
import com.sc.scorecreator.MainActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.RestoreActivity;
import com.sc.scorecreator.SongImportingActivity;

import app.ui3.AdSignalUtils;
import app.util.ListUtils;

/**
 * Add menu of MainActivity's song list: mode 19 handles the menu items (matched by title), mode
 * 26 hides the dimming overlay when the menu closes.
 */
public final class MainMenuListener implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {
    public final MainActivity activity;
    public final int mode;

    public MainMenuListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Items are matched by title text. Unmatched items are still reported as handled.
        if (ListUtils.titleMatches(menuItem, activity.getString(R.string.menu_create_new_song))) {
            activity.btnNewSongPressed(null);
        } else if (ListUtils.titleMatches(menuItem, activity.getString(R.string.menu_import))) {
            // the free version is limited to 20 songs
            if (activity.isPremium || activity.songNames.size() < 20) {
                activity.startActivity(new Intent(activity, SongImportingActivity.class));
            } else {
                AdSignalUtils.showAlertDialog(activity,
                        String.format(activity.getString(R.string.app_free_version_limit_song_number), 20), null);
                activity.alphaBackground.setVisibility(View.GONE);
            }
        } else if (ListUtils.titleMatches(menuItem, activity.getString(R.string.menu_backup))) {
            activity.startActivity(new Intent(activity, BackupActivity.class));
        } else if (ListUtils.titleMatches(menuItem, activity.getString(R.string.restore))) {
            activity.startActivity(new Intent(activity, RestoreActivity.class));
        }
        return true;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        activity.alphaBackground.setVisibility(View.GONE);
    }
}
