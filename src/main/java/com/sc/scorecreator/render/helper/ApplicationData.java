/*
 * Keeps app-wide settings and session state in static fields and mirrors most of them in the
 * private "scorecreator" SharedPreferences file. Each set method except setSplitScreenMode first
 * stores the value in its field. It then writes the value under a key with the same name as that
 * field and calls commit(), which writes synchronously, so the field and the stored copy match
 * when the call returns. The song and folder getters fill their fields from preferences only when
 * needed, the split-screen mode lives only in preferences, and the time checks compare the current
 * clock with stored first-use timestamps. Every method that touches preferences, resources or
 * assets dereferences appContext, so it has to be set before any of them runs.
 */
package com.sc.scorecreator.render.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * A helper class providing application-wide data
 *
 */
public class ApplicationData {

	/**
	 * Context used for preferences, assets and string resources, and also read by ColorHelper; it
	 * is null until assigned, so calling a preference-backed method earlier throws a
	 * NullPointerException.
	 */
	public static Context appContext;
	
	/**
	 * Persisted by setNoteEntryMode under the key noteEntryMode; the two NOTE_ENTRY_MODE constants
	 * below are the values 0 and 1.
	 */
	public static int noteEntryMode;
	
	public static int NOTE_ENTRY_MODE_KEYBOARD = 0;
	
	public static int NOTE_ENTRY_MODE_STAFF_TOUCH = 1;
	
	public static String APP_VERSION = "9.9.6";
	
	public static boolean isTablet = false;
	
	public static boolean is64Arch = false;
	
	public static boolean isX86 = false;

	public static boolean isLowRAM = false;

	public static List<File> filesToSendEmail = new ArrayList<File>();
	
	/**
	 * When no mode is saved yet, getSplitScreenMode stores and returns BY_SCREEN_WIDTH (0);
	 * NO_SPLIT (1) is only the fallback passed to getInt.
	 */
	public static int SPLIT_SCREEN_MODE_NO_SPLIT = 1;
	
	public static int SPLIT_SCREEN_MODE_BY_SCREEN_WIDTH = 0;
	
	public static final String FULL_VERSION_ONE_YEAR_ID = "scorecreator.fullversion.oneyear";
	
	public static final String FULL_VERSION_THREE_MONTHS_ID = "scorecreator.fullversion.threemonths";
	
	public static final String FULL_VERSION_ID = "scorecreator.fullversion";
	
	public static final String FULL_VERSION_SIMPLE_APP_ID = "simplescorecreator.fullversion";
	
	public static boolean adMobInitialized = false;
	
	/**
	 * These price strings start as null, and nothing in this class assigns them.
	 */
	public static String FULL_VERSION_ONE_YEAR_PRICE;
	
	public static String FULL_VERSION_THREE_MONTHS_PRICE;
	
	public static String FULL_VERSION_PRICE;
	
	public static int NUM_OF_MEASURES_TO_ADD_IN_FREE_VERSION = 30;

	public static int NUM_OF_SONGS_IN_FREE_VERSION = 20;

	public static String originalLanguageCode;
	
	public static String appDisplayLanguageCode;
	
	public static String DEMO_FILE_NAME	= "Minuet in G";
	
	public static String DEMO_FILE_NAME_2 = "'O Sole Mio";
	
	public static String DEMO_FILE_NAME_3 = "Plaisir D'Amour";
	
	public static String DEMO_FILE_NAME_4 = "Down By The Sally Gardens";
	
	public static boolean autoSave; 
	
	public static boolean defaultSettingEditing;
	
	public static int osVersion;
	
	public static int staffSize;
	
	public static int staffHeight;
	
	public static int quarterNoteSpace;
	
	public static float noteSpaceScaleFactor;
	
	public static int playbackMode;
	
	public static int chordPlaybackSound;
	
	public static int lyricFontSize;
	
	public static int chordFontSize;
	
	public static boolean loadSongSuccessful;
	
	/**
	 * Stays -1 until setFirstStartTime runs; with -1, isLoyalUser computes now + 1, which is more
	 * than a week, so it returns true.
	 */
	public static long firstStartTime = -1;
	
	/**
	 * Cached copy only; needShowingContextualHelp reads the stored value from preferences, not
	 * this field.
	 */
	public static long firstShowContextualHelp = -1;
	
	public static boolean showDemoVideoNextTime;
	
	public static String selectedTutorialGroupName;
	
	public static String selectedTutorialFileName;
	
	public static String selectedMIDIFileNameToImport;
	
	public static Uri selectedMIDIUriToImport;
	
	
	public static float density;
	
	/**
	 * Read through getSelectedSongName, which fills this from preferences while it is null.
	 */
	private static String selectedSongName;
	
	private static String selectedFolderName;
	
	public static String SOUND_FONT_NAME = "timgm6mb.sf2";
	

	/**
	 * Copies the bundled asset demo/<demoName> to <filesDir>/Program Data/<demoName>, replacing
	 * any existing file because the stream opens with append false. The folder is not created
	 * here. If it is absent or the asset is missing, the exception is swallowed by the empty catch
	 * and the method returns without a file; a failure during the copy can leave a partial file.
	 */
	private static void copyDemoSong(String demoName){

		File path = new File(appContext.getFilesDir().getPath() + "/Program Data");
					
        AssetManager am = appContext.getResources().getAssets();
            
		try {
		
            InputStream in = am.open("demo/" + demoName);
            
            try {
            
            File demoFile = new File(path.getPath(), demoName);
            
            // Opened inside the try that owns in, so the input stream is still closed when
            // creating the output fails.
            FileOutputStream fout = new FileOutputStream(demoFile, false);
            
            try {
            
            ApplicationData.copyFile(in, fout);
            
            } finally {
            	// Because of the nesting, the output closes before the input, and both close even
            	// when copyFile throws.
            	fout.close();
            }
            
            } finally {
            	in.close();
            }
	            
		}catch (Exception e){

		}

	}
	
	/**
	 * Loops until read returns -1 and writes only the count actually read, so a short last chunk
	 * is not padded. For example, a 2.5 MB stream may be written as 1 MB, 1 MB and 0.5 MB,
	 * although read can return fewer bytes per call. Neither stream is closed here; the caller
	 * owns both.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    // 1 MB buffer
	    byte[] buffer = new byte[1048576];
	    int read;
	    
	    while ((read = in.read(buffer, 0, buffer.length)) != -1) {
	        out.write(buffer, 0, read);
	    }
	}

	/**
	 * Updates the cache, then commits to disk on the calling thread; the boolean that commit
	 * returns is not checked, so a failed write changes only the field.
	 */
	public static void setFirstStartTime(long firstStartTime){
		
		ApplicationData.firstStartTime = firstStartTime;
		
	    SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putLong("firstStartTime", ApplicationData.firstStartTime);
	    
	    editor.commit();

	}

	/**
	 * Stores the timestamp that needShowingContextualHelp reads back from preferences to time its
	 * ten-day window.
	 */
	public static void setFirstShowContextualHelp(long firstShowContextualHelp){
		
		ApplicationData.firstShowContextualHelp = firstShowContextualHelp;
		
	    SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putLong("firstShowContextualHelp", ApplicationData.firstShowContextualHelp);
	    
	    editor.commit();

	}

	/**
	 * The code is stored as given; passing null to putString removes the key.
	 */
	public static void setAppDisplayLanguage(String languageCode){
		
		ApplicationData.appDisplayLanguageCode = languageCode;
		
	    SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putString("appDisplayLanguageCode", ApplicationData.appDisplayLanguageCode);
	    
	    editor.commit();
	    
	}
	
	public static void setChordPlaybackSound(int sound){
		
		ApplicationData.chordPlaybackSound = sound;
		
	    SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putInt("chordPlaybackSound", ApplicationData.chordPlaybackSound);
	    
	    editor.commit();
	    	
	}
	
	public static void setLyricFontSize(int fontSize){
		
		ApplicationData.lyricFontSize = fontSize;
		
	    SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putInt("lyricFontSize", ApplicationData.lyricFontSize);
	    
	    editor.commit();
	    
	}

	public static void setChordFontSize(int fontSize){
		
		ApplicationData.chordFontSize = fontSize;
		
	    SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putInt("chordFontSize", ApplicationData.chordFontSize);
	    
	    editor.commit();
	    
	}
	
	/**
	 * Stored as passed, in pixels, with no range check.
	 */
	public static void setQuarterNoteSpace(int pixels){
		
		ApplicationData.quarterNoteSpace = pixels;
		
	    SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putInt("quarterNoteSpace", ApplicationData.quarterNoteSpace);
	    
	    editor.commit();

	}

	public static void setStaffSize(int staffSize){
		
		ApplicationData.staffSize = staffSize;
		
		SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putInt("staffSize", ApplicationData.staffSize);
	    
	    editor.commit();

	}

	public static void setStaffHeight(int staffHeight){
		
		ApplicationData.staffHeight = staffHeight;
		
		SharedPreferences preferences =
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putInt("staffHeight", ApplicationData.staffHeight);
	    
	    editor.commit();

	}

	public static void setAutoSave(boolean autoSave){
		
		ApplicationData.autoSave = autoSave;
		
		SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putBoolean("autoSave", ApplicationData.autoSave);
	    
	    editor.commit();
		
	}
	
	public static void setPlaybackMode(int playbackMode){
		
		ApplicationData.playbackMode = playbackMode;
		
		SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putInt("playbackMode", ApplicationData.playbackMode);
	    
	    editor.commit();
	    
	}

	/**
	 * Writing null removes the stored key, so after the field is set to null, getSelectedSongName
	 * reads from preferences again.
	 */
	public static void setSelectedSongName(String songName){
		
		ApplicationData.selectedSongName = songName;
		
		SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putString("selectedSongName", ApplicationData.selectedSongName);
	    
	    editor.commit();

	}
	
	/**
	 * Only a null field triggers a preferences lookup, so a cached name comes back without
	 * touching storage. If nothing is stored, the field stays null and every call repeats the
	 * lookup.
	 */
	public static String getSelectedSongName(){
		
		if (ApplicationData.selectedSongName == null){
			
			SharedPreferences preferences = 
		    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
			ApplicationData.selectedSongName = preferences.getString("selectedSongName", null);
			
		}
		
		return ApplicationData.selectedSongName;
	}
	
	public static void setSelectedFolderName(String folderName){
		
		ApplicationData.selectedFolderName = folderName;
		
		SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putString("selectedFolderName", ApplicationData.selectedFolderName);
	    
	    editor.commit();
	    
	}
	
	/**
	 * Same lazy pattern as getSelectedSongName, using the selectedFolderName key.
	 */
	public static String getSelectedFolderName(){
		
		if (ApplicationData.selectedFolderName == null){
			
			SharedPreferences preferences = 
		    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
			ApplicationData.selectedFolderName = preferences.getString("selectedFolderName", null);
			
		}
		
		return ApplicationData.selectedFolderName;
	}
	
	/**
	 * Calls equals on the constants, so a null songName gives false instead of throwing; the match
	 * is exact and case-sensitive.
	 */
	public static boolean isDemoSong(String songName){
		
		boolean demoSong = DEMO_FILE_NAME.equals(songName) || DEMO_FILE_NAME_2.equals(songName) || DEMO_FILE_NAME_3.equals(songName) 
			|| DEMO_FILE_NAME_4.equals(songName);
		
		return demoSong;
	}

	public static void setNoteEntryMode(int noteEntryMode){
		
		ApplicationData.noteEntryMode = noteEntryMode;
		
		SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putInt("noteEntryMode", ApplicationData.noteEntryMode);
	    
	    editor.commit();
	    
	}
	
	public static void setDemoVideoShowNextTime(boolean showNextTime){
		
		ApplicationData.showDemoVideoNextTime = showNextTime;
		
		SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putBoolean("showDemoVideoNextTime", ApplicationData.showDemoVideoNextTime);
	    
	    editor.commit();
	    
	}
	
	/**
	 * Has a side effect on first use: with no stored key it saves
	 * SPLIT_SCREEN_MODE_BY_SCREEN_WIDTH (0) and returns it, so later calls take the else branch.
	 */
	public static int getSplitScreenMode(){
		
		SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
		if (!preferences.contains("splitScreenMode")){

			int splitScreenMode = SPLIT_SCREEN_MODE_BY_SCREEN_WIDTH;

			setSplitScreenMode(splitScreenMode);
			
			return splitScreenMode;
			
		}else{
			
			return preferences.getInt("splitScreenMode", SPLIT_SCREEN_MODE_NO_SPLIT);
			
		}
		
	}
	
	public static void setSplitScreenMode(int splitScreenMode){
		
		SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putInt("splitScreenMode", splitScreenMode);
	    
	    editor.commit();
		
	}
		
	/**
	 * The threshold is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms and the comparison is strict, so
	 * exactly one week after firstStartTime still returns false.
	 */
	public static boolean isLoyalUser(){
		
		// more than a week since the first start
		if (System.currentTimeMillis() - firstStartTime > 7L * 24 * 60 * 60 * 1000){
		
			return true;
			
		}
		
		return false;
		
	}
	
	/**
	 * While the current time is within ten days of the first recorded showing, returns true on
	 * about one call in four; after that it always returns false. The first call ever records the
	 * current time through setFirstShowContextualHelp, which starts the window.
	 */
	public static boolean needShowingContextualHelp(){
		
		SharedPreferences preferences = 
	    		appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
		
		boolean withinTenDays = false;
		
		if (preferences.contains("firstShowContextualHelp")){

			long firstShowTime = preferences.getLong("firstShowContextualHelp", -1);
			
			// Ten days is 864,000,000 ms; reaching that value exactly already counts as outside
			// the window.
			if (System.currentTimeMillis() - firstShowTime >= 10L * 24 * 60 * 60 * 1000){
			
				withinTenDays = false;
				
			}else{
				
				withinTenDays = true;
				
			}
			
		}else{
			
		    ApplicationData.setFirstShowContextualHelp(System.currentTimeMillis());

		    withinTenDays = true;
		    
		}
		
		if (withinTenDays){
			
			// Math.random() is in [0, 1), so the product is in [0, 4) and the cast truncates it to
			// 0, 1, 2 or 3; only 0 returns true, so the chance is one in four. For example, 0.2 ×
			// 4 = 0.8 becomes 0.
			int r = (int) (Math.random() * 4);
		
			if (r == 0){
			
				return true;
				
			}
			
		}
		
		return false;
		
	}
	
}
