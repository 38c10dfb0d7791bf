/*
 * Dispatches a dialog button click by an integer action code and casts target to the object that
 * action needs. Targets include song-library screens for deleting songs, activities to save or
 * close, an info screen that opens the store page, and an AtomicInteger that records the chosen
 * item. Every action except 0 cancels the dialog first. A target of the wrong type for its code
 * throws ClassCastException.
 */
package app.support;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.loops.SongFileUtils;
import app.loops.SongLibrary;
import app.score.InfoFragment;
import app.score.SongMenuListener;
import app.score.SongsFragment;
import app.ui3.AppSettings;
import app.util.ListUtils;


import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.MeasureEditingActivity;
import com.sc.scorecreator.NewSongActivity;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.SongImportingOptionActivity;
import com.sc.scorecreator.SongInfoEditingActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;


public final class DialogActionHandler implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick; codes without their own case, such as 1 to 3 and 6, fall to
     * the default branch.
     */
    public final int action;
    public final Object target;

    public DialogActionHandler(Object target, int what) {
        action = what;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 10: {
                dialog.cancel();
                SongLibrary library = SongLibrary.getInstance();
                SongsFragment fragment = ((SongMenuListener) target).activity;
                String targetName = fragment.selectedFolder;
                String songName = fragment.selectedSong;
                // Removes the selected song from the selected folder, then reloads the library and
                // refreshes the fragment so the song leaves the list.
                SongLibrary.moveSongToTrash(songName, targetName);
                SongLibrary.getInstance().reloadSongs();
                fragment.refreshSongList();
                break;
            }
            case 9:
                dialog.cancel();
                // Opens the app's store listing with an ACTION_VIEW intent; if nothing on the
                // device handles the market scheme, the dialog simply closes.
                Uri marketUri = Uri.parse("market://details?id=com.sc.scorecreator");
                InfoFragment frag = (InfoFragment) target;
                try {
                    frag.startActivity(new Intent(Intent.ACTION_VIEW).setData(marketUri));
                } catch (ActivityNotFoundException e) {
                    // No app can open the store page on this device.
                }
                break;
            case 8:
                dialog.cancel();
                SongInfoEditingActivity activity = (SongInfoEditingActivity) target;
                String[] invalidChars = SongInfoEditingActivity.invalidFileNameChars;
                activity.saveSong();
                break;
            case 7:
                dialog.cancel();
                ((SongImportingOptionActivity) target).finish();
                break;
            case 5:
                dialog.cancel();
                NewSongActivity newSongActivity = (NewSongActivity) target;
                String[] illegalChars = NewSongActivity.INVALID_NAME_CHARS;
                newSongActivity.saveNewSong();
                break;
            case 4:
                // The flag is set on the song editor's shared instance before this measure editor
                // finishes.
                SongEditingActivity.instance.isLooping = true;
                dialog.cancel();
                ((MeasureEditingActivity) target).finish();
                break;
            case 0:
                ((AtomicInteger) target).set(which);
                break;
            default: {
                dialog.cancel();
                SongLibrary library = SongLibrary.getInstance();
                SongsFragment fragment = ((SongMenuListener) target).activity;
                String songName = fragment.selectedSong;
                // Move the song folder to the trash folder under a timestamped name.
                File src = new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + songName);
                File trashDir = new File(AppSettings.appContext.getFilesDir().getPath() + "/DeletedFolders");
                // The trash folder is created on first use because renameTo needs an existing
                // parent directory.
                if (!trashDir.exists()) trashDir.mkdir();
                String deletedFolderName = ListUtils.builderFor(songName).append(SongLibrary.timestampSuffix()).toString();
                src.renameTo(new File(AppSettings.appContext.getFilesDir().getPath() + "/DeletedFolders/" + deletedFolderName));

                // The song's audio sits in a separate directory keyed by the sanitized song name,
                // so it is moved too, under the same timestamped name.
                File audioDir = new File(SongFileUtils.getSongAudioDir(), SongFileUtils.sanitizePathPart(songName));
                if (audioDir.exists()) {
                    File deletedAudioDir = new File(AppSettings.appContext.getFilesDir(), "DeletedFolderAudio");
                    deletedAudioDir.mkdirs();
                    File trashAudio = new File(deletedAudioDir, SongFileUtils.sanitizePathPart(deletedFolderName));
                    // Clears any earlier entry at the destination so the rename has a free target.
                    SongFileUtils.deleteRecursive(trashAudio);
                    audioDir.renameTo(trashAudio);
                }

                // Reloading after both moves keeps the list from showing the song.
                library.reloadSongs();
                fragment.loadSongList();
                break;
            }
        }
    }
}
