/*
 * Handles the click on each button of the songs screen, choosing its behaviour by an integer
 * action code fixed when the listener is built. All state comes from the shared SongsFragment: its
 * views, the current folder or song selection and its mode flags. Some actions only forward the
 * click to one of the fragment's handlers. Others change files under the app's files directory,
 * where each folder is a directory under "Songs", each song is a file inside it, and each song or
 * folder also has a data directory managed through SongFileUtils. After such a change the song
 * library is reloaded before the fragment rebuilds its list, so the list shows what is now on
 * disk.
 */
package app.score;

import android.text.TextUtils;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.VideoView;

import app.billing.TypedHolder;
import app.loops.SongFileUtils;
import app.loops.SongLibrary;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;

import com.sc.scorecreator.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One instance is made per button, and its action value picks the branch of onClick to run.
 */
public final class ActionClickListener implements android.view.View.OnClickListener {

    /**
     * Branch selector for onClick; any value other than 0 to 10 falls to the default branch, which
     * hides the other-apps overlay and its background.
     */
    public final int action;

    /**
     * Source of every view, flag, selection and handler the branches use.
     */
    public final SongsFragment fragment;


    public ActionClickListener(SongsFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }


    @Override
    public final void onClick(android.view.View view) {
        switch (this.action) {
            case 0: {
                // Opens a store listing page by sending an ACTION_VIEW intent with a market URI.
                Uri uri = Uri.parse("market://details?id=YOUR_COMPANION_APP_ID");
                fragment.startActivity(new Intent("android.intent.action.VIEW").setData(uri));
                break;
            }
            case 1: {
                // Actions 1 to 4 only delegate to fragment handlers, passing on the clicked view.
                fragment.btnPianoETutorPressed(view);
                break;
            }
            case 2: {
                fragment.btnEasyNotePressed(view);
                break;
            }
            case 3: {
                fragment.btnScanningProgressPressed(view);
                break;
            }
            case 4: {
                fragment.btnMenuPressed(view);
                break;
            }
            case 5: {
                // Cancelling the new-folder form also dismisses the soft keyboard.
                fragment.newFolderLayout.setVisibility(View.GONE);
                // "input_method" is the InputMethodManager service, and the window token comes
                // from the fragment's root view because the keyboard is bound to that window.
                InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService("input_method");
                imm.hideSoftInputFromWindow(fragment.getActivity().findViewById(R.id.fragment_songs).getWindowToken(), 0);
                break;
            }
            case 6: {
                // Confirm button of the folder form, used both to create a folder and to rename
                // one; an empty name shows an alert and leaves the form open.
                String name = fragment.folderNameField.getText().toString();
                if (name != null && name.length() != 0) {
                    // Duplicate check is an exact, case-sensitive match against the folder names.
                    if (fragment.songNames.contains(name)) {
                        AdSignalUtils.showAlertDialog(fragment.getActivity(), fragment.getString(R.string.folder_name_already_existed), null);
                    } else {
                        // Renaming is chosen only when the fragment is in rename mode and a folder
                        // is selected; otherwise the name creates a folder.
                        if (fragment.renamingFolder && fragment.selectedFolder != null) {
                            SongLibrary library = SongLibrary.getInstance();
                            String oldName = fragment.selectedFolder;
                            // The folder directory moves from Songs/old to Songs/new, for example
                            // .../Songs/Rock becomes .../Songs/Live, carrying its song files
                            // along.
                            new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + oldName)
                                    .renameTo(new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + name));
                            // The folder's data file follows the renamed folder.
                            File oldData = new File(SongFileUtils.getSongAudioDir(), SongFileUtils.sanitizePathPart(oldName));
                            // Both names pass through sanitizePathPart, so two names that sanitize
                            // to the same part count as one and the data directory is left where
                            // it is.
                            File newData = new File(SongFileUtils.getSongAudioDir(), SongFileUtils.sanitizePathPart(name));
                            if (!oldData.equals(newData) && oldData.exists()) {
                                // Leftover data at the new name is deleted first, so the rename
                                // lands on a free path instead of meeting an existing directory.
                                SongFileUtils.deleteRecursive(newData);
                                oldData.renameTo(newData);
                            }
                            // Renaming refreshes the list after the reload, while creating a
                            // folder calls loadSongList instead.
                            library.reloadSongs();
                            SongLibrary.getInstance().reloadSongs();
                            fragment.refreshSongList();
                        } else {
                            SongLibrary library = SongLibrary.getInstance();
                            File folder = new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + name);
                            // Creating an existing folder changes nothing, and mkdir makes only
                            // the last path level, so the Songs directory has to exist already.
                            if (!folder.exists()) {
                                folder.mkdir();
                            }
                            library.reloadSongs();
                            SongLibrary.getInstance().reloadSongs();
                            fragment.loadSongList();
                        }
                        // The form closes and the keyboard hides only after a successful create or
                        // rename; the duplicate and empty-name alerts keep the form on screen.
                        fragment.newFolderLayout.setVisibility(View.GONE);
                        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService("input_method");
                        imm.hideSoftInputFromWindow(fragment.getActivity().findViewById(R.id.fragment_songs).getWindowToken(), 0);
                    }
                } else {
                    AdSignalUtils.showAlertDialog(fragment.getActivity(), fragment.getString(R.string.folder_name_cannot_be_empty), null);
                }
                break;
            }
            case 7: {
                // Cancel of the move-to-folder form, which closes it without moving anything.
                fragment.moveToFolderLayout.setVisibility(View.GONE);
                break;
            }
            case 8: {
                // Relies on the spinner's item order matching songNames (the folder names), since the position is
                // used as the index.
                String folder = (String) fragment.songNames.get(fragment.folderSpinner.getSelectedItemPosition());
                // Empty names and folders that TypedHolder.isFolkSongCategory accepts are refused
                // with the resource-folder alert, and the form stays open.
                if (!TextUtils.isEmpty(folder) && !TypedHolder.isFolkSongCategory(folder)) {
                    // Picking the folder the song is already in changes nothing on disk but still
                    // closes the form below.
                    if (!folder.equals(fragment.selectedFolder)) {
                        if (fragment.copyingSong) {
                            // Copy To copies the song; Move moves it.
                            SongLibrary library = SongLibrary.getInstance();
                            String song = fragment.selectedSong;
                            String oldFolder = fragment.selectedFolder;
                            try {
                                // The song file is streamed in 1 MiB chunks; opening the target
                                // with append false truncates it, so a same-named song in the
                                // target folder is overwritten.
                                File source = new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + oldFolder + "/" + song);
                                try (InputStream input = new FileInputStream(source)) {
                                File target = new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + folder + "/" + song);
                                try (OutputStream output = new FileOutputStream(target, false)) {
                                byte[] buffer = new byte[1048576];
                                int read;
                                while ((read = input.read(buffer, 0, 1048576)) != -1) {
                                    output.write(buffer, 0, read);
                                }
                                }
                                }
                                // After the song file, its data directory is copied over a cleared
                                // destination, but only when the two paths differ and the source
                                // exists.
                                File oldData = SongFileUtils.getSongDirFor(song, oldFolder, false);
                                File newData = SongFileUtils.getSongDirFor(song, folder, false);
                                if (!oldData.equals(newData) && oldData.exists()) {
                                    SongFileUtils.deleteRecursive(newData);
                                    SongFileUtils.copyRecursive(oldData, newData);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            library.reloadSongs();
                        } else {
                            SongLibrary library = SongLibrary.getInstance();
                            String song = fragment.selectedSong;
                            String oldFolder = fragment.selectedFolder;
                            // Moving renames the song file into the target folder, then
                            // moveSongDir carries its data directory across under the same song
                            // name.
                            new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + oldFolder + "/" + song)
                                    .renameTo(new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + folder + "/" + song));
                            SongFileUtils.moveSongDir(song, oldFolder, song, folder);
                            library.reloadSongs();
                        }
                        // The list is rebuilt only when a copy or move actually happened.
                        fragment.refreshSongList();
                    }
                    fragment.moveToFolderLayout.setVisibility(View.GONE);
                } else {
                    AdSignalUtils.showAlertDialog(fragment.getActivity(), fragment.getString(R.string.cannot_move_song_to_resource_folder), null);
                }
                break;
            }
            case 9: {
                // Closing the internal ad also stops its video, if a video view exists; the field
                // is null when none was created.
                fragment.internalAdLayout.setVisibility(View.GONE);
                // The song list returns when the internal ad is closed.
                fragment.songList.setVisibility(View.VISIBLE);
                VideoView videoView = fragment.videoView;
                if (videoView != null) {
                    videoView.stopPlayback();
                }
                break;
            }
            case 10: {
                // The video is stopped before leaving for the store page, so it does not keep
                // playing behind it.
                VideoView videoView = fragment.videoView;
                if (videoView != null) {
                    videoView.stopPlayback();
                }
                Uri uri = Uri.parse("market://details?id=YOUR_RECOMMENDED_APP_ID");
                fragment.startActivity(new Intent("android.intent.action.VIEW").setData(uri));
                break;
            }
            default: {
                // Any other action code closes the other-apps overlay together with its dimmed
                // background.
                fragment.alphaBackground.setVisibility(View.GONE);
                fragment.otherAppsLayout.setVisibility(View.GONE);
                break;
            }
        }
    }

}
