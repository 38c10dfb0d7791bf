package app.loops;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;

import app.ads.ComparatorByKind;
import app.billing.TypedHolder;
import app.model.Duration;
import app.model.InstrumentTables;
import app.model.SortingComparator;
import app.model.Score;
import app.model.Staff;
import app.ui3.AppSettings;

import com.sc.scorecreator.R;

import app.util.ListUtils;

import v4.TextBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class SongLibrary {
  /**
   * Shared instance; only getInstance sets it, and it also creates the three collections.
   */
  public static SongLibrary instance;
  /**
   * Folder names found directly under Songs, filled by reloadSongs and sorted by a comparator
   * given the localized my_songs name.
   */
  public ArrayList songNames;
  // Names of saved songs, kept sorted with ComparatorByKind(6).
  public ArrayList savedTitles;
  /**
   * Maps each folder name in songNames to the sorted list of entry names in that folder.
   */
  public HashMap songFiles;
  /**
   * Fourteen labels, in alphabetical order.
   */
  public static final String[] featureLabels = {
      "8va, 8vb",
      "Articulations",
      "Change key signature at middle song",
      "Change time signature at middle song",
      "Chord symbols",
      "Crescendo & diminuendo",
      "Dynamics",
      "Grace notes (appogiatura & acciaccatura)",
      "Lyrics",
      "Piano pedals",
      "Repeat & endings",
      "Stacked notes",
      "Tie & slur",
      "Two layers (voices)"
  };

  public static boolean songFileExists(String file, String dir) {
    File songsDir = new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + dir);
    File song = new File(songsDir, file);
    return song.exists();
  }

  /**
   * Runs at most once per preference key. The key is set to true even when no songs folder was
   * found or the copy failed, so later calls return at once.
   */
  public static void copyDemoIfNeeded(String file, String key) {
    SharedPreferences prefs = AppSettings.appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
    boolean copied = prefs.getBoolean(key, false);
    if (copied) return;
    // Copy the demo into the songs folder unless a file of that name is already there.
    File songDir = SongLibrary.findSongsDirectory();
    if (songDir != null) {
      File target = new File(songDir, file);
      if (!target.exists())
        copyAssetTo(songDir, file);
    }
    SharedPreferences.Editor ed = prefs.edit();
    ed.putBoolean(key, true);
    // commit writes the flag synchronously before returning.
    ed.commit();
  }

  public static void copyAssetTo(File dir, String file) {
    Context context = AppSettings.appContext;
    AssetManager assetManager = context.getResources().getAssets();
    InputStream is = null;
    OutputStream output = null;
    try {
      is = assetManager.open("demo/" + file);
      File outFile = new File(dir.getPath(), file);
      output = new FileOutputStream(outFile, false);
      byte[] buffer = new byte[1024 * 1024];
      int length;
      while ((length = is.read(buffer, 0, buffer.length)) != -1) {
        output.write(buffer, 0, length);
      }
    } catch (Exception e) {
      // missing asset or failed write: skip the demo
    } finally {
      // Each stream is closed in its own try, so a failure closing the output still lets the input
      // be closed.
      try {
        if (output != null) output.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        if (is != null) is.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /** Move a song and its audio recording to the deleted songs folder. */
  public static void moveSongToTrash(String file, String subFile) {
    String dirPath = AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + subFile;
    File source = new File(dirPath, file);
    File deleteDir = new File(AppSettings.appContext.getFilesDir().getPath() + "/DeletedSongs");
    if (!deleteDir.exists())
      deleteDir.mkdir();
    // Append a timestamp to the trashed name.
    String trashName = ListUtils.builderOf(file).append(timestampSuffix()).toString();
    // For a file named Song, the trashed name is Song followed by the timestamp suffix, so
    // repeated deletions of the same name get distinct entries per second.
    File newFile = new File(deleteDir, trashName);
    source.renameTo(newFile);

    // Move audio recording to DeletedSongAudio/.
    File audioDir = SongFileUtils.getSongDirFor(file, subFile, false);
    // SongFileUtils resolves the song's audio folder from the file name and folder; it is moved
    // only if it exists.
    if (audioDir.exists()) {
      File deletedAudioDir = new File(AppSettings.appContext.getFilesDir(), "DeletedSongAudio");
      deletedAudioDir.mkdirs();
      File trashAudio = new File(deletedAudioDir, SongFileUtils.sanitizePathPart(trashName));
      // Clears any entry already at the trash path so the rename has a free target.
      SongFileUtils.deleteRecursive(trashAudio);
      audioDir.renameTo(trashAudio);
    }
  }

  /**
   * Locate the songs folder named after the my_songs string, first in the
   * current language and then in each supported language. Returns null if
   * none exists yet.
   */
  public static File findSongsDirectory() {
    String root = AppSettings.appContext.getFilesDir().getPath() + "/Songs/";
    File dir = new File(ListUtils.builderOf(root).append(AppSettings.appContext.getString(R.string.my_songs)).toString());
    if (dir.isDirectory()) return dir;
    // Works on a copy of the current configuration, so changing its locale leaves the app's
    // resources alone; createConfigurationContext then yields my_songs translated into each
    // language in turn.
    Configuration config = new Configuration(AppSettings.appContext.getResources().getConfiguration());
    for (String lang : AppSettings.languageCodes) {
      config.setLocale(new Locale(lang));
      Context ctx = AppSettings.appContext.createConfigurationContext(config);
      dir = new File(ListUtils.builderOf(root).append(ctx.getString(R.string.my_songs)).toString());
      if (dir.isDirectory())
        return dir;
    }
    return null;
  }

  /**
   * Returns a space, then the current time formatted as yyyy-MM-dd HH.mm.ss in the default locale,
   * inside parentheses.
   */
  public static String timestampSuffix() {
    return ListUtils.concat(" (", new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date()), ")");
  }

  /**
   * Creates the shared instance with empty collections on the first call; later calls return the
   * same object.
   */
  public static SongLibrary getInstance() {
    if (instance == null) {
      instance = new SongLibrary();
      instance.songNames = new ArrayList();
      instance.savedTitles = new ArrayList();
      instance.songFiles = new HashMap();
    }
    return instance;
  }

  public static Score loadSong(String file, String dir) {
    InputStream in = null;
    Score solo = null;
    try {
      String filePath = AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + dir;
      File inFile = new File(filePath, file);
      in = new FileInputStream(inFile);
      solo = SongLibrary.parseSong(in);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (in != null)
        try {
          in.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
    if (solo != null) {
      solo.upgradeFormat();
      solo.fileName = dir;
      solo.title = file;
      if (TypedHolder.isFolkSongCategory(dir)) solo.modified = true;
    }
    return solo;
  }

  /**
   * Tries SongFileUtils.parseSong first. If that throws and the stream is a file, reading restarts
   * with SongFileUtils.readSongEscapingAmpersands. Any other stream gets no retry and yields null.
   */
  public static Score parseSong(InputStream in) {
    Score solo = null;
    BufferedReader inStream = null;
    try {
      inStream = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      solo = SongFileUtils.parseSong(inStream);
    } catch (Exception ex) {
      try {
        // Fallback: rewind the file and read it with the other reader.
        if (in instanceof FileInputStream) {
          FileInputStream fis = (FileInputStream) in;
          // Rewinding the channel moves the shared file position back to the start, so a fresh
          // reader on the same stream sees the whole file again, and the first reader's buffered
          // data is dropped.
          fis.getChannel().position(0);
          inStream = new BufferedReader(new InputStreamReader(in, "UTF-8"));
          solo = SongFileUtils.readSongEscapingAmpersands(inStream);
        }
      } catch (Exception ex2) {
        ex2.printStackTrace();
      }
    } finally {
      if (inStream != null)
        try {
          inStream.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
    if (solo != null) {
      try {
        // title starts equal to name; loadSong later overwrites it with the file name.
        solo.title = solo.name;
        // Reset octave-shifted instruments to staff index 0
        for (Staff staff : solo.tracks) {
          int octave = InstrumentTables.getOctaveShift(staff.instrument);
          if (octave != 0)
            staff.index = 0;
        }
        // If pickup measure was enabled but no pickup duration stored,
        // infer it from the first bar's time signature
        if (solo.usePickupMeasure && solo.pickupTimeSignature == null) {
          if (!solo.tracks.isEmpty()) {
            Staff firstStaff = solo.tracks.get(0);
            if (!firstStaff.bars.isEmpty()) {
              Duration firstTs = firstStaff.bars.get(0).timeSignature;
              // A new Duration is built from the numerator and denominator, so the pickup value is
              // a separate object from the first bar's; a first bar in 6/8 gives a 6/8 pickup.
              solo.pickupTimeSignature = new Duration(firstTs.numerator, firstTs.denominator);
            }
          }
        }
      } catch (Exception ex) {
        // A failure in this post-processing is only logged, and the parsed score is still
        // returned.
        ex.printStackTrace();
      }
    }
    return solo;
  }

  /**
   * Lists every entry name in Songs/<dir>, sorted with ComparatorByKind(5). A missing folder makes
   * listFiles return null, which gives an empty list.
   */
  public static ArrayList getExercisesIndex(String dir) {
    File[] files = new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + dir).listFiles();
    ArrayList resultList = new ArrayList();
    if (files == null)
      return resultList;
    for (File file : files) {
      resultList.add(file.getName());
    }
    Collections.sort(resultList, new ComparatorByKind(5));
    return resultList;
  }

  /**
   * Returns the songNames list itself, filling it first when it is empty. Because reloadSongs
   * clears and refills that same list, the returned reference stays current. An empty Songs folder
   * triggers a reload on every call.
   */
  public final ArrayList getSongNames() {
    ArrayList songList = songNames;
    if (songList.size() == 0)
      reloadSongs();
    return songList;
  }

  /**
   * Rebuilds songNames and songFiles from the entries in Songs. Both are cleared first, so a
   * missing Songs folder leaves them empty.
   */
  public final void reloadSongs() {
    File[] files = new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs").listFiles();
    songFiles.clear();
    songNames.clear();
    if (files == null)
      return;
    for (File file : files) {
      String dirName = file.getName();
      songNames.add(dirName);
      songFiles.put(dirName, SongLibrary.getExercisesIndex(dirName));
    }
    Collections.sort(songNames, new SortingComparator(AppSettings.appContext.getString(R.string.my_songs), 1));
  }

  /**
   * Writes solo.toXml() to Songs/<dir>/<solo.name>. An existing file is first renamed with a
   * _temp_bk suffix, so Waltz becomes Waltz_temp_bk. The backup is deleted after a successful
   * write and renamed back if the write fails.
   */
  public final void saveSong(Score solo, String dir, boolean isNew) {
    boolean dirChanged = false;

    // titleAdded records whether this call added the name, so a failed first write can take it
    // back.
    boolean titleAdded = !savedTitles.contains(solo.name);
    if (titleAdded) {
      savedTitles.add(solo.name);
      Collections.sort(savedTitles, new ComparatorByKind(6));
    }
    File songsDir = new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + dir);
    if (!songsDir.exists())
      songsDir.mkdir();
    File newFile = new File(songsDir, solo.name);
    File oldFile = null;
    if (newFile.exists()) {
      oldFile = new File(songsDir, TextBuilder.appendAll(new StringBuilder(), solo.name, "_temp_bk"));
      newFile.renameTo(oldFile);
    }
    // Migrate audio directory if title changed
    if (isNew) {
      if (solo.title != null && !solo.title.equals(solo.name)) {
        SongFileUtils.moveSongDir(solo.title, dir, solo.name, dir);
        moveSongToTrash(solo.title, dir);
        dirChanged = true;
      }
      solo.title = solo.name;
    } else if (solo.title != null && !solo.title.equals(solo.name)) {
      // When an existing song is renamed, its audio folder is copied, not moved. The source comes
      // from the folder it was loaded from (fileName, or dir when that is null), and the old copy
      // stays in place.
      String oldDirName = solo.fileName != null ? solo.fileName : dir;
      String newDirName = solo.name;
      File oldSongsDir = SongFileUtils.getSongDirFor(solo.title, oldDirName, false);
      File newSongsDir = SongFileUtils.getSongDirFor(newDirName, dir, false);
      if (!oldSongsDir.equals(newSongsDir) && oldSongsDir.exists()) {
        // The target is deleted first so the copy does not merge with leftovers of an earlier song
        // of that name.
        SongFileUtils.deleteRecursive(newSongsDir);
        SongFileUtils.copyRecursive(oldSongsDir, newSongsDir);
      }
    }
    FileOutputStream fOut = null;
    try {
      fOut = new FileOutputStream(newFile);
      OutputStreamWriter dataOutputStream = new OutputStreamWriter(fOut);
      dataOutputStream.append(solo.toXml());
      dataOutputStream.flush();
      dataOutputStream.close();
      fOut.flush();
      fOut.close();
      if (oldFile != null)
        oldFile.delete();
    } catch (Exception ex) {
      if (fOut != null)
        try {
          fOut.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      // The partial new file is removed before the backup is renamed back into its place.
      newFile.delete();
      if (oldFile != null) {
        oldFile.renameTo(newFile);
      } else if (titleAdded) {
        // No file of the song is left, so the title added above is taken back.
        savedTitles.remove(solo.name);
      }
      ex.printStackTrace();
    }
    // Only the path for a new song saved under a new title reloads the lists; other saves leave
    // songNames and songFiles unchanged.
    if (dirChanged)
      reloadSongs();
  }
}
