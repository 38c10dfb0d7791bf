/*
 * Stores songs as files under the app's private files directory, in a "Songs" tree with one
 * subfolder per folder name, next to an older flat "Program Data" folder, and keeps in-memory
 * caches of folder and song names. Loads go through loadFromInputStream, which parses XML via
 * XmlPersistenceHelper and normalizes the song, while saves write song.toXmlString() behind a
 * temporary backup that is put back if writing fails. Deleting moves files into "DeletedSongs" or
 * "DeletedFolders" with a timestamp suffix instead of removing them. Operations that change
 * folders call reloadData to rebuild folderNames and folderNameSongNamesMapping from disk, and one
 * shared instance comes from getInstance.
 */
package com.sc.scorecreator.persistence;

import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;

import com.sc.scorecreator.R;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.MusicInstruments;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.render.helper.ApplicationData;
import com.sc.scorecreator.render.helper.PurchaseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SongLocalPersistenceHelper {

	/**
	 * Asset names under "demo/" that migrateToNewFolderStructure copies into the My Songs folder
	 * on first run; the fourth is copied only when PurchaseHelper.isSimpleVersion() is false.
	 */
	public static String DEMO_FILE_NAME = "Minuet in G";
	public static String DEMO_FILE_NAME_2 = "'O Sole Mio";
	public static String DEMO_FILE_NAME_3 = "Plaisir D'Amour";
	public static String DEMO_FILE_NAME_4 = "Down By The Sally Gardens";
	
	/**
	 * Names of the subfolders of "Songs", rebuilt by reloadData and sorted with the My Songs
	 * folder first; getAllFolderNames hands out this same list.
	 */
	List<String> folderNames = new ArrayList<String>();
	/**
	 * Flat song-name cache filled from "Program Data" by the no-argument
	 * loadSongNamesFromPersistence and extended by save and saveFileFromUri; getCachedSongNames
	 * returns the list itself, so callers see later changes.
	 */
	List<String> songNames = new ArrayList<String>();
	/**
	 * Maps each folder name to its case-insensitively sorted file names; empty until reloadData
	 * runs, which getFolderNameSongNamesMapping triggers when the map has no keys.
	 */
	Map<String, List<String>> folderNameSongNamesMapping = new HashMap<String, List<String>>();
	
	private static SongLocalPersistenceHelper INSTANCE;
	
	/**
	 * Lazy creation without synchronization; every caller shares this instance and therefore the
	 * same caches.
	 */
	public static SongLocalPersistenceHelper getInstance() {
		if (INSTANCE == null)
			INSTANCE = new SongLocalPersistenceHelper();
		
		return INSTANCE;
	}
	
	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED counts; a read-only mount or a missing card returns false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	public Song load(String name, String folder) {
		// -1 means no measure limit.
		return load(name, folder, -1);
	}
	
	/**
	 * Reads a Java-serialized Song from the old "Program Data" folder; any exception, including a
	 * missing file, yields null. The original file name is taken from the song's stored name, not
	 * from the file name passed in.
	 */
	private Song load1_0(String name) {
		Song song = null;
		try {
			File directory = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Program Data");
			File file = new File(directory, name);
			
			FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            song = (Song)ois.readObject();
            song.setOriginalFileName(song.getName());
            song.upgradeIfNeeded();
            
            ois.close();
		} catch (Exception e) {
		}
		
		return song;
	}
	
	public Song load(String fileName, String folderName, int limitMeasures) {
		Song song = null;
		FileInputStream fis = null;
		try {
			File directory = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Songs/" + folderName);
			
			File file = new File(directory, fileName);
			
			fis = new FileInputStream(file);
            
			// On any failure the stack trace is printed and song stays null, so the steps below
			// are skipped.
			song = loadFromInputStream(fis);
            
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// With limitMeasures 8, a track holding 12 measures keeps indices 0 to 7 and loses 8 to
		// 11. The tail is first copied into its own list, so the removal does not run against a
		// live subList view of the list being changed.
		if (song != null && limitMeasures != -1) {
			for (NoteTrack nt : song.getTracks() ) {
				if (nt.getMeasures().size() > limitMeasures) {
					List<Measure> measuresToRemove = new ArrayList<Measure>();
					measuresToRemove.addAll(nt.getMeasures().subList(limitMeasures, nt.getMeasures().size()));
					
					nt.getMeasures().removeAll(measuresToRemove);
				}
			}
		}
		
		if (song != null) {
			// Upgrade runs after truncation, and the folder name is recorded on the song so a
			// later save goes back to the same folder.
			song.upgradeIfNeeded();
			song.setFolderName(folderName);
			
			if (PersistenceProxy.isResourceFolder(folderName)) {
				song.setResourceSong(true);
			}
		}
		
		return song;
	}
	
	/**
	 * Reads the stream as UTF-8 XML and closes it through the reader in the finally block, so the
	 * caller cannot reuse the stream afterwards. Returns null if parsing throws; an exception
	 * after parsing still returns the parsed song.
	 */
	public Song loadFromInputStream(InputStream inputStream) {
		BufferedReader br = null;
		Song song = null;
		
		try {
			br = new BufferedReader(
	                new InputStreamReader(inputStream, "UTF-8"));
			
			song = XmlPersistenceHelper.loadSong(br);
			
			song.setOriginalFileName(song.getName());
			for (NoteTrack nt : song.getTracks() ) {
				// Tracks whose instrument has a nonzero playback semitone offset get their
				// transposing semitone reset to 0.
				if (MusicInstruments.getPlaybackAddedSemitones(nt.getInstrument()) != 0) {
					nt.setTransposingSemitone(0);
				}
			}
			
			// A pickup measure without its own time signature gets a copy of the first track's
			// first measure signature, e.g. 3/4 becomes a new 3/4, so the two do not share one
			// object.
			if (song.isUsePickupMeasure() && song.getPickUpTimeSignature() == null &&
					song.getTracks().size() > 0 && song.getTracks().get(0).getMeasures().size() > 0) {
				TimeSignature temp = song.getTracks().get(0).getMeasures().get(0).getTimeSignature();
				song.setPickUpTimeSignature(new TimeSignature(temp.getNumerator(), temp.getDenominator()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return song;
	}
	
	public boolean save(Song song, String folderName, boolean doRename) {
		//Check if file name already exists. If yes, rename existing file as original name and backup, then save new file
		if (!songNames.contains(song.getName())) {
			addSongNameToCache(song.getName());
		}
		
		String currentDir = ApplicationData.appContext.getFilesDir().getPath();
		File folder = new File(currentDir + "/Songs/" + folderName);
		// mkdir creates only the last level, so "Songs" must already exist.
		if (!folder.exists())
			folder.mkdir();
		
		File file = new File(folder, song.getName());
		
		File backupFile = null;
		// An existing file is renamed to "<name>_temp_bk" so it can be put back if writing fails.
		if (file.exists()) {
			backupFile = new File(folder, song.getName() + "_temp_bk");
			file.renameTo(backupFile);
		}
		
		boolean isNameChanged = false;
		
		// save passes true: if the name changed since loading, the old file moves to DeletedSongs.
		// saveAs passes false, leaving the old file and originalFileName untouched.
		if (doRename) {
			if (song.getOriginalFileName() != null && !song.getOriginalFileName().equals(song.getName())) {
				this.deleteSong(song.getOriginalFileName(), folderName);
				isNameChanged = true;
			}

			song.setOriginalFileName(song.getName());
		}
		
		boolean saved = true;
		try (FileOutputStream fos = new FileOutputStream(file)) {
            
			try (OutputStreamWriter osw = new OutputStreamWriter(fos)) {
			osw.append(song.toXmlString());
			
			osw.flush();
			osw.close();
			}
			fos.flush();
			fos.close();
			
			// The backup is dropped only after the new file was written without an exception.
			if (backupFile != null)
				backupFile.delete();
		} catch (Exception e) {
			// Removes the partial file and renames the backup back, so the previous content
			// survives; the method then returns false.
			saved = false;
			file.delete();
			
			if (backupFile != null) {
				backupFile.renameTo(file);
			}
			
			e.printStackTrace();
		}
		
		// Folder caches are rebuilt only when an old file was moved away, so the mapping drops the
		// old name.
		if (isNameChanged) {
			reloadData();
		}
		
		return saved;
	}
	
	/**
	 * Runs only while "Songs" does not exist, so calls after the first do nothing. It creates the
	 * localized My Songs folder and fills it with the old "Program Data" files, copied unchanged,
	 * or with the demo songs when that folder is absent.
	 */
	public void migrateToNewFolderStructure() {
		String currentDir = ApplicationData.appContext.getFilesDir().getPath();
		File hasProgramDataFolder = new File(currentDir + "/Songs");
		if (!hasProgramDataFolder.exists()) {
			hasProgramDataFolder.mkdir();
			
			String myFolderName = ApplicationData.appContext.getString(R.string.my_songs);
			File myFolder = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Songs/" + myFolderName);
			myFolder.mkdir();
			
			//Copy songs from the old Program Data folder into the Songs folder
			File directory = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Program Data");
			if (directory.exists()) {
				File[] files = directory.listFiles();
				try {
					// Each copy catches its own exception, so one failing file does not stop the
					// others.
					for (File f : files) {
						File file = new File(myFolder.getPath(), f.getName());
						try (InputStream is = new FileInputStream(f);
							OutputStream os = new FileOutputStream(file, false)) {
						
						copyFile(is, os);
						
							os.close();
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				SongLocalPersistenceHelper.copyDemoSong(DEMO_FILE_NAME, myFolder);
				SongLocalPersistenceHelper.copyDemoSong(DEMO_FILE_NAME_2, myFolder);
				SongLocalPersistenceHelper.copyDemoSong(DEMO_FILE_NAME_3, myFolder);
				if (!PurchaseHelper.isSimpleVersion()) {
					SongLocalPersistenceHelper.copyDemoSong(DEMO_FILE_NAME_4, myFolder);
				}
			}
		}
	}
	
	/**
	 * Copies asset "demo/<songName>" into the destination folder under the same name, overwriting
	 * any existing file.
	 */
	private static void copyDemoSong(String songName, File destinationFolder) {
		AssetManager assetManager = ApplicationData.appContext.getResources().getAssets();
		File file = new File(destinationFolder.getPath(), songName);
		try (InputStream is = assetManager.open("demo/" + songName);
			OutputStream outputStream = new FileOutputStream(file, false)) {
			
	    	copyFile(is, outputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every asset in "demo/<assetSubFolderName>" into the named Songs subfolder,
	 * overwriting files of the same name.
	 */
	private static void copyDemoSongs(String assetSubFolderName, String destinationFolderName) {
		File folder = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Songs/" + destinationFolderName);
		
		AssetManager assetManager = ApplicationData.appContext.getResources().getAssets();
		try {
			for (String name : assetManager.list("demo/" + assetSubFolderName)) {
				InputStream is = assetManager.open("demo/" + assetSubFolderName + "/" + name);
				
				// Strip the three-character extension from the asset name
				String songName = name.substring(0, name.length() - 3);
				File file = new File(folder.getPath(), songName);
				OutputStream os = new FileOutputStream(file, false);

				copyFile(is, os);
				
				os.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies in 1 MiB chunks until read returns -1; neither stream is closed here, which stays
	 * with the caller.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1 * 1024 * 1024];
	    int read;
	    while((read = in.read(buffer, 0, buffer.length)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
	
	/**
	 * Creates the folder only if it is absent, then rebuilds the folder caches.
	 */
	public void createFolder(String newFolderName) {
		String currentDir = ApplicationData.appContext.getFilesDir().getPath();
		File folder = new File(currentDir + "/Songs/" + newFolderName);
		if (!folder.exists())
			folder.mkdir();
		
		reloadData();
	}
	
	/**
	 * The folder is moved, not deleted: "Jazz" becomes "DeletedFolders/Jazz (" plus the timestamp
	 * and ")". The rename result is not checked.
	 */
	public void deleteFolder(String folderName) {
		String currentDir = ApplicationData.appContext.getFilesDir().getPath();
		File folder = new File(currentDir + "/Songs/" + folderName);
		
		File deletedFolderDir = new File(ApplicationData.appContext.getFilesDir().getPath() + "/DeletedFolders");
		if (!deletedFolderDir.exists())
			deletedFolderDir.mkdir();
		
		File deletedFolder = new File(ApplicationData.appContext.getFilesDir().getPath() + "/DeletedFolders/" + folderName + this.getDatetimeString());
		folder.renameTo(deletedFolder);
		
		reloadData();
	}
	
	/**
	 * Both paths are relative to "Songs"; if the rename fails, the caches are still rebuilt.
	 */
	public void renameFolder(String originalFolderPath, String destinationFolderPath) {
		File originalDir = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Songs/" + originalFolderPath);
		File newDir = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Songs/" + destinationFolderPath);
		
		originalDir.renameTo(newDir);
		
		reloadData();
	}	
	
	/**
	 * Moves by renaming within "Songs"; the rename result is not checked.
	 */
	public void moveToFolder(String songName, String originalFolderName, String destinationFolderName) {
		File originalFile = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Songs/" + originalFolderName + "/" + songName);
		File newFile = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Songs/" + destinationFolderName + "/" + songName);
		
		originalFile.renameTo(newFile);
		
		reloadData();
	}
	
	/**
	 * Overwrites any file of the same name in the destination folder; copy errors are printed and
	 * the caches are rebuilt anyway.
	 */
	public void copySongToFolder(String songName, String originalFolderName, String destinationFolderName) {
		try {
			File f1 = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Songs/" + originalFolderName + "/" + songName);
			
			File file = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Songs/" + destinationFolderName + "/" + songName);
			try (InputStream is = new FileInputStream(f1);
				OutputStream os = new FileOutputStream(file, false)) {
			
	    	copyFile(is, os);
	    	
	    	os.close();
			is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		reloadData();
	}
	
	/**
	 * Returns the live list, empty until reloadData has run.
	 */
	public List<String> getAllFolderNames() {
		return folderNames;
	}
	
	public boolean save(Song song, String folderName) {
		return save(song, folderName, true);
	}
	
	public boolean saveAs(Song song, String folderName) {
		return save(song, folderName, false);
	}
	
	/**
	 * Imports a document into the flat "Program Data" folder, not into "Songs". The content is
	 * first parsed only to validate it; if parsing fails, nothing is written or cached. The raw
	 * bytes are then copied unchanged.
	 */
	public void saveFileFromUri(Uri inputUri, ContentResolver contentResolver, String fileName) {
		InputStream is = null;
		FileOutputStream os = null;
		try {
			File folder = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Program Data");
			File file = new File(folder, fileName);
			// A name such as "../x" resolves outside the folder, so an IOException is thrown,
			// caught below and printed.
			if (!isInsideFolder(folder, file)) {
				throw new IOException("Invalid file name: " + fileName);
			}
			
			is = contentResolver.openInputStream(inputUri);
			
			if (this.loadFromInputStream(is) == null) {
				return;
			}
			if (!songNames.contains(fileName)) {
				addSongNameToCache(fileName);
			}
			
			// Parsing closed the stream, so open it again for copying
			is = contentResolver.openInputStream(inputUri);
			
			os = new FileOutputStream(file);
			
			int count;
			byte blk[] = new byte[65536];
			while( (count = is.read( blk, 0, 65536 )) != -1)
			{
				os.write( blk , 0 , count );
			}
			is.close();
			
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appending the separator stops a sibling such as "Program Data2/x" from matching the prefix;
	 * the folder itself also fails the test.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Moves the file to DeletedSongs with a timestamp suffix; the name caches are left unchanged.
	 */
	public void deleteSong(String fileName, String folderName) {
		String currentDir = ApplicationData.appContext.getFilesDir().getPath();
		File folder = new File(currentDir + "/Songs/" + folderName);
		File file = new File(folder, fileName);
		
		File deletedSongDir = new File(ApplicationData.appContext.getFilesDir().getPath() + "/DeletedSongs");
		if (!deletedSongDir.exists())
			deletedSongDir.mkdir();
		
		File deletedSongFile = new File(deletedSongDir, fileName + this.getDatetimeString());
		file.renameTo(deletedSongFile);
	}
	
	/**
	 * Yields " (yyyy-MM-dd HH.mm.ss)" with dots in the time; at one-second resolution, two
	 * deletions of the same name within a second aim at the same target.
	 */
	private String getDatetimeString() {
		   SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		   String format = s.format(new Date());
		   return " (" + format + ")";
	}
	
	public boolean checkNameExists(String fileName, String folderName) {
		String currentDir = ApplicationData.appContext.getFilesDir().getPath();
		File folder = new File(currentDir + "/Songs/" + folderName);
		File file = new File(folder, fileName);
		
		return file.exists();
	}
	
	/**
	 * Adds a restored-from-backup label with the same timestamp pattern; it does not check that
	 * the new name is free.
	 */
	public String getNewNameForDuplicatedName(String fileName) {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		   String format = s.format(new Date());
		return fileName + " (restored from backup " + format + ")";
	}
	
	/**
	 * "Songs" must exist, since the loop iterates listFiles() directly;
	 * migrateToNewFolderStructure creates it. Every entry is treated as a folder.
	 */
	public void reloadData() {
		File f1 = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Songs");
		
		File[] t1 = f1.listFiles();
		folderNameSongNamesMapping.clear();
		folderNames.clear();
		for (File f2 : t1) {
			String folderName = f2.getName();
			folderNames.add(folderName);
			List<String> songNames = this.loadSongNamesFromPersistence(folderName);
			folderNameSongNamesMapping.put(folderName, songNames);
		}

		//"My Songs" folder always comes first, the rest are sorted alphabetically
		final String myName = ApplicationData.appContext.getString(R.string.my_songs);
		// The My Songs folder sorts first, the rest case-insensitively: ["b", My Songs, "A"]
		// becomes [My Songs, "A", "b"].
		java.util.Collections.sort(folderNames, new Comparator<String>() {
			  public int compare(String o1, String o2) {
				  if (o1.equals(myName))
					  return -1;
				  else if (o2.equals(myName))
					  return 1;
				  else
					  return o1.compareToIgnoreCase(o2);
			  }
			});
	}
	
	/**
	 * Lists one folder's file names in case-insensitive order and returns a new list each call.
	 */
	public List<String> loadSongNamesFromPersistence(String folderName) {
		File f1 = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Songs/" + folderName);
		File[] t1 = f1.listFiles();
		List<String> songNames = new ArrayList<String>();
		for (File f2 : t1) {
			songNames.add(f2.getName());
		}
		java.util.Collections.sort(songNames, new Comparator<String>() {
			  public int compare(String o1, String o2) {
				  return o1.compareToIgnoreCase(o2);
			  }
			});
		
		return songNames;
	}
	
	/**
	 * Refills the shared songNames cache in place from "Program Data" and returns it.
	 */
	public List<String> loadSongNamesFromPersistence() {
		File f1 = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Program Data");
		File[] t1 = f1.listFiles();
		songNames.clear();
		for (File f2 : t1) {
			songNames.add(f2.getName());
		}
		java.util.Collections.sort(songNames, new Comparator<String>() {
			  public int compare(String o1, String o2) {
				  return o1.compareToIgnoreCase(o2);
			  }
			});
		
		return songNames;
	}
	
	public Map<String, List<String>> getFolderNameSongNamesMapping() {
		// If "Songs" has no subfolders, the map stays empty and every call rescans the disk.
		if (folderNameSongNamesMapping.keySet().size() == 0)
			reloadData();
		
		return folderNameSongNamesMapping;
	}
	
	public List<String> getCachedSongNames() {
		return songNames;
	}
	
	private void addSongNameToCache(String songName) {
		songNames.add(songName);

		sortSongNames();
	}
	
	private void removeSongNameFromCache(String songName) {
		songNames.remove(songName);
		
		sortSongNames();
	}
	
	/**
	 * Case-sensitive, unlike the case-insensitive sorts of listings read from disk, so after a
	 * cache update "Zed" sorts before "apple".
	 */
	void sortSongNames() {
		java.util.Collections.sort(songNames, new Comparator<String>() {
			  public int compare(String o1, String o2) {
				    return o1.compareTo(o2);
			  }
			});
	}
}
