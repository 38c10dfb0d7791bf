/*
 * Handles clicks from three song-library popup menus, chosen by action: 0 for a single song, 1 for
 * the main library menu, and any other value for the current folder. Items are recognised by
 * comparing their titles with localized strings, not by id. Each branch reads or updates
 * SongsFragment state such as selectedSong, selectedFolder, pendingAction and the visible panels.
 * It then starts a screen or shows a dialog. Song and folder deletions are only confirmed here; OK
 * passes control to DialogActionHandler with this listener and a code.
 */
package app.score;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import app.licensing.Licensing;
import app.loops.SongLibrary;
import app.model.Score;
import app.support.DialogActionHandler;
import app.support.DismissClickListener;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.util.ListUtils;
import com.sc.scorecreator.BackupActivity;
import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.NewSongActivity;
import com.sc.scorecreator.PdfSheetMusicRecognizerActivity;
import com.sc.scorecreator.PhotoSheetMusicRecognizerActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.RestoreActivity;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.SongImportingActivity;

public final class SongMenuListener implements MenuItem.OnMenuItemClickListener {
    /**
     * 0 selects the song menu, 1 the library menu, and any other value the folder menu.
     */
    public final int action;
    public final SongsFragment activity;

    public SongMenuListener(SongsFragment songsFragment, int action) {
        this.action = action;
        this.activity = songsFragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (action) {
            case 0:
                // This menu compares titles with equals, while the other two use
                // ListUtils.titleMatches.
                String title = menuItem.getTitle().toString();
                if (activity.getString(R.string.menu_open).equals(title)) {
                    // The song name is stored in AppSettings and pendingAction is set to
                    // "songEditing" before the editor starts.
                    AppSettings.setSelectedSongName(activity.selectedSong);
                    activity.pendingAction = "songEditing";
                    Intent intent = new Intent(activity.getActivity(), SongEditingActivity.class);
                    activity.startActivity(intent);
                } else if (activity.getString(R.string.menu_duplicate).equals(title)) {
                    // A version without isFullVersion is blocked at 20 or more songs across
                    // folders. The upgrade dialog is shown instead, the overlay is hidden (8 is
                    // View.GONE) and false is returned.
                    if (!activity.isFullVersion && activity.countSongsInFolders() >= 20) {
                        activity.showUpgradeDialog();
                        activity.alphaBackground.setVisibility(8);
                        return false;
                    }
                    // Tries "Name (2)", "Name (3)" and so on in the selected folder until no file
                    // of that name exists. For example, with "Waltz (2)" present the copy becomes
                    // "Waltz (3)". The loop ends only when a free name is found.
                    int suffix = 2;
                    while (true) {
                        String newName = activity.selectedSong + " (" + suffix + ")";
                        if (!SongLibrary.getInstance().songFileExists(newName, activity.selectedFolder)) {
                            // The original is loaded, renamed in memory and saved under the new
                            // name. The library is reloaded before the list is refreshed, so the
                            // copy appears in it.
                            Score song = SongLibrary.getInstance().loadSong(activity.selectedSong, activity.selectedFolder);
                            song.name = newName;
                            SongLibrary.getInstance().saveSong(song, activity.selectedFolder, false);
                            SongLibrary.getInstance().reloadSongs();
                            activity.refreshSongList();
                            break;
                        }
                        suffix++;
                    }
                } else if (activity.getString(R.string.move).equals(title) || activity.getString(R.string.copy_to).equals(title)) {
                    // copyingSong records whether "copy to" (true) or "move" was picked. The
                    // folder spinner is then filled from songNames and the move panel is shown.
                    activity.copyingSong = activity.getString(R.string.copy_to).equals(title);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity.getActivity(), R.layout.songs_spinner_item, activity.songNames);
                    activity.folderSpinner.setAdapter(adapter);
                    activity.moveToFolderLayout.setVisibility(View.VISIBLE);
                } else if (activity.getString(R.string.menu_email).equals(title)) {
                    // Library mode is set before starting the export screen. The ACTION extra
                    // carries the same localized title that picked the item, for both email and
                    // export.
                    AppSettings.libraryMode = true;
                    // Both email and export open the same screen and differ only in the ACTION
                    // extra.
                    Intent intent = new Intent(activity.getActivity(), ExportActivity.class);
                    intent.putExtra("ACTION", activity.getString(R.string.menu_email));
                    activity.startActivity(intent);
                } else if (activity.getString(R.string.menu_export).equals(title)) {
                    AppSettings.libraryMode = true;
                    Intent intent = new Intent(activity.getActivity(), ExportActivity.class);
                    intent.putExtra("ACTION", activity.getString(R.string.menu_export));
                    activity.startActivity(intent);
                } else if (activity.getString(R.string.menu_delete).equals(title)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
                    builder.setTitle(activity.getString(R.string.delete_this_song));
                    builder.setMessage(activity.getString(R.string.permanently_deleted));
                    builder.setCancelable(true);
                    builder.setNegativeButton(activity.getString(R.string.question_cancel), new DismissClickListener(14));
                    builder.setPositiveButton(activity.getString(R.string.question_ok), new DialogActionHandler(this, 10));
                    builder.create().show();
                }
                // Reached after every song item except the blocked duplicate and hides the dim
                // overlay; this menu returns false in both cases.
                activity.alphaBackground.setVisibility(View.GONE);
                return false;
            case 1:
                // The library menu returns true for every item, including items blocked by the
                // song limit.
                if (ListUtils.titleMatches(menuItem, activity.getString(R.string.menu_create_new_song))) {
                    // pendingAction is set before the limit check, so it holds "newSong" even when
                    // the upgrade dialog is shown instead.
                    activity.pendingAction = "newSong";
                    if (!activity.isFullVersion && activity.countSongsInFolders() >= 20) {
                        activity.showUpgradeDialog();
                        activity.alphaBackground.setVisibility(8);
                        return true;
                    }
                    Intent intent = new Intent(activity.getActivity(), NewSongActivity.class);
                    activity.startActivity(intent);
                } else if (ListUtils.titleMatches(menuItem, activity.getString(R.string.menu_create_new_folder))) {
                    // Creating a folder needs an advanced user. The shared folder panel is set up
                    // for creation, with renamingFolder false and an empty name field.
                    if (Licensing.isAdvancedUser()) {
                        activity.renamingFolder = false;
                        activity.newFolderTitle.setText(activity.getString(R.string.menu_create_new_folder));
                        activity.folderNameField.setHint(activity.getString(R.string.menu_new_folder_title));
                        activity.folderNameField.setText("");
                        activity.newFolderLayout.setVisibility(View.VISIBLE);
                    } else {
                        AdSignalUtils.showAlertDialog(activity.getActivity(), activity.getString(R.string.upgrade_to_advanced_user_to_create_folder), null);
                    }
                } else if (ListUtils.titleMatches(menuItem, activity.getString(R.string.menu_import))) {
                    // Import and restore use the same 20-song limit, but set pendingAction only
                    // after the check passes.
                    if (!activity.isFullVersion && activity.countSongsInFolders() >= 20) {
                        activity.showUpgradeDialog();
                        activity.alphaBackground.setVisibility(8);
                        return true;
                    }
                    activity.pendingAction = "importing";
                    Intent intent = new Intent(activity.getActivity(), SongImportingActivity.class);
                    activity.startActivity(intent);
                } else if (ListUtils.titleMatches(menuItem, activity.getString(R.string.scan_from_photo))) {
                    // Scanning only proceeds when warnIfScanning returns false.
                    if (!SongsFragment.warnIfScanning(activity)) {
                        activity.pendingAction = "scanFromPhoto";
                        Intent intent = new Intent(activity.getActivity(), PhotoSheetMusicRecognizerActivity.class);
                        activity.startActivity(intent);
                    }
                } else if (ListUtils.titleMatches(menuItem, activity.getString(R.string.import_pdf))) {
                    // PDF import makes the same scanning check as photo scanning but sets no
                    // pendingAction.
                    if (!SongsFragment.warnIfScanning(activity)) {
                        Intent intent = new Intent(activity.getActivity(), PdfSheetMusicRecognizerActivity.class);
                        activity.startActivity(intent);
                    }
                } else if (ListUtils.titleMatches(menuItem, activity.getString(R.string.menu_backup))) {
                    // Backup has no song limit and sets no pendingAction.
                    Intent intent = new Intent(activity.getActivity(), BackupActivity.class);
                    activity.startActivity(intent);
                } else if (ListUtils.titleMatches(menuItem, activity.getString(R.string.restore))) {
                    if (!activity.isFullVersion && activity.countSongsInFolders() >= 20) {
                        activity.showUpgradeDialog();
                        activity.alphaBackground.setVisibility(8);
                        return true;
                    }
                    activity.pendingAction = "restore";
                    Intent intent = new Intent(activity.getActivity(), RestoreActivity.class);
                    activity.startActivity(intent);
                }
                return true;
            default:
                // Folder deletion is refused while songNames holds a single entry. Otherwise the
                // dialog title names selectedFolder, and OK goes to DialogActionHandler code 11.
                if (ListUtils.titleMatches(menuItem, activity.getString(R.string.menu_delete_folder))) {
                    if (activity.songNames.size() == 1) {
                        AdSignalUtils.showAlertDialog(activity.getActivity(), activity.getString(R.string.the_app_needs_at_least_one_folder), null);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
                        builder.setTitle(String.format(activity.getString(R.string.delete_this_folder), new Object[]{activity.selectedFolder}));
                        builder.setMessage(activity.getString(R.string.permanently_deleted));
                        builder.setCancelable(true);
                        builder.setNegativeButton(activity.getString(R.string.question_cancel), new DismissClickListener(17));
                        builder.setPositiveButton(activity.getString(R.string.question_ok), new DialogActionHandler(this, 11));
                        builder.create().show();
                    }
                } else if (ListUtils.titleMatches(menuItem, activity.getString(R.string.menu_rename_folder))) {
                    // Reuses the new-folder panel with renamingFolder true and the current folder
                    // name filled in; the flag tells the two uses apart.
                    activity.renamingFolder = true;
                    activity.newFolderTitle.setText(activity.getString(R.string.menu_rename_folder));
                    activity.folderNameField.setHint(activity.getString(R.string.menu_rename_folder_title));
                    activity.folderNameField.setText(activity.selectedFolder);
                    activity.newFolderLayout.setVisibility(View.VISIBLE);
                }
                return true;
        }
    }
}
