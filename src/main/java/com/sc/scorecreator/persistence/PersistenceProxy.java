/*
 * A lazily created singleton that forwards song loading, saving, import and name listing to
 * SongLocalPersistenceHelper. Results reach callers through IPersistenceNotifier callbacks, which
 * run on the calling thread before each method returns. isResourceFolder matches folder names
 * against the localized names of the bundled song collections.
 */
package com.sc.scorecreator.persistence;

import android.content.ContentResolver;
import android.net.Uri;

import com.sc.scorecreator.R;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.render.helper.ApplicationData;

import java.util.List;

public class PersistenceProxy {

    private static PersistenceProxy INSTANCE;
    SongLocalPersistenceHelper localPersistenceHelper = SongLocalPersistenceHelper.getInstance();

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static PersistenceProxy getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PersistenceProxy();
        }
        return INSTANCE;
    }

    public void load(String songName, String folderName, IPersistenceNotifier notifier) {
        // Passes -1 as whereFrom when the caller gives no origin.
        load(songName, folderName, -1, notifier);
    }
    public void load(String songName, String folderName, int whereFrom, IPersistenceNotifier notifier) {
        Song song = localPersistenceHelper.load(songName, folderName, whereFrom);
        // The notifier is called synchronously with whatever the helper returned. A null notifier
        // means the loaded song is simply discarded.
        if (notifier != null) {
            notifier.callback(song);
        }
    }

    public void save(Song songToSave, boolean saveAs) {
        // Saves into the folder the song already records, so the song's folder name must be set
        // before the call.
        localPersistenceHelper.save(songToSave, songToSave.getFolderName());
    }

    public void saveAs(Song songToSave) {
    }

    public boolean checkNameExists(String name) {
        return true;
    }

    public void deleteSong(String songName) {
    }

    public void saveFileFromUri(Uri uri, ContentResolver cr, String folder) {
        localPersistenceHelper.saveFileFromUri(uri, cr, folder);
    }

    public void loadSongNamesFromPersistence(IPersistenceNotifier notifier) {
        // Lists only the folder whose name is the localized "my songs" string, so the folder
        // looked up follows the device language.
        List<String> songNames = localPersistenceHelper.loadSongNamesFromPersistence(ApplicationData.appContext.getString(R.string.my_songs));
        if (notifier != null) {
            notifier.callback(songNames);
        }
    }

    public List<String> getCachedSongNames() {
        return localPersistenceHelper.getCachedSongNames();
    }

    /**
     * Matches only the names for the current locale, since each name comes from the app's string
     * resources. With no app context it returns false, so every folder is then treated as a user
     * folder; for example, a backup would include the bundled collections.
     */
    public static boolean isResourceFolder(String folderName) {
        if(ApplicationData.appContext == null) return false;
        return
                ApplicationData.appContext.getString(R.string.english_folk_songs).equals(folderName)
                        || ApplicationData.appContext.getString(R.string.german_folk_songs).equals(folderName)
                        || ApplicationData.appContext.getString(R.string.french_folk_songs).equals(folderName)
                        || ApplicationData.appContext.getString(R.string.italian_folk_songs).equals(folderName)
                        || ApplicationData.appContext.getString(R.string.spanish_folk_songs).equals(folderName)
                        || ApplicationData.appContext.getString(R.string.japanese_folk_songs).equals(folderName)
                        || ApplicationData.appContext.getString(R.string.christmas_songs).equals(folderName)
                        || ApplicationData.appContext.getString(R.string.hymns).equals(folderName)
                        || ApplicationData.appContext.getString(R.string.children_songs_for_piano).equals(folderName)
                        || ApplicationData.appContext.getString(R.string.folk_songs_for_piano).equals(folderName)
                        || ApplicationData.appContext.getString(R.string.christmas_songs_for_piano).equals(folderName)
                        || ApplicationData.appContext.getString(R.string.spanish_songs_for_piano).equals(folderName)
                ;
    }
}
