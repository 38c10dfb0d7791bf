/*
 * Holds process-wide settings and session state as static fields, backed by the "scorecreator"
 * SharedPreferences file. appContext must be set before initialize() or any preference accessor,
 * because every path and preference is resolved through it. initialize() prepares the storage
 * folders on first start and copies the sound font when it is missing. It then records first-use
 * timestamps and loads stored values into the fields, clamping some and removing obsolete keys.
 * Setters update a field and persist it. The selected song and folder getters fill their field
 * from preferences while it is null. Language helpers map locale codes onto two parallel arrays
 * and choose tutorial asset folders.
 */
package app.ui3;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import app.loops.SongLibrary;
import app.model.Score;
import app.recording.RecordingArgs;

import com.sc.scorecreator.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public abstract class AppSettings {
    /**
     * Every method here dereferences it, so a call made before it is set throws
     * NullPointerException.
     */
    public static android.content.Context appContext;

    public static float scaleFactor = 0;
    public static float density = 1.0F;
    // Screen facts the tab screen records at start: tablet layout (bool isTablet) and the shorter
    // screen side in pixels.
    public static boolean isTablet;
    public static int screenShortSide;
    public static boolean useWideLayout;
    public static boolean isLowMemoryDevice;
    public static boolean isLite;
    // Temporary files (exported copies, backups) to remove when the app exits.
    public static final java.util.ArrayList<java.io.File> tempFiles = new java.util.ArrayList<>();
    // The songs list shows its menu button when true, a floating new-score button otherwise.
    public static boolean canEditSamples;
    public static boolean adsInitialized;
    // SettingActivity edits the default settings (true) or the open song's settings (false).
    public static boolean isDefaultSettings;
    public static int playbackInstrument;
    public static int quarterNoteSpace;
    public static float noteSpaceScale;
    public static int staffSize;
    public static int staffHeight;
    public static int lyricFontSize;
    public static int chordFontSize;
    public static boolean firstRunShown;
    public static boolean countInEnabled;
    public static int countInSetting;       // clamped to 0..2
    public static int reverbSetting = 1;    // clamped to 0..2
    public static String fontName;
    public static float zoomLevel;
    public static final int[] volumePresets = {50, 60, 70, 75, 80, 90, 100, 110, 125, 150};
    public static int defaultVolume = 100;
    public static String customSoundFontName;
    public static String selectedSongName;
    public static String selectedFolderName;
    public static String lastSongName;
    public static String pendingSongName;
    public static String lastFolderName;
    public static String pendingFolderName;
    public static Uri songUri;
    public static Score currentSong;
    public static boolean phonePortraitMode;
    // The auto-save setting (stored as "autoSave"), which both settings screens show and store.
    public static boolean settingsLoaded;
    // Cleared when the format settings screen is opened from the editor.
    public static boolean settingsDirty;
    public static String soundFontPath;
    public static String lastSoundFontPath;
    public static String tutorialFolder;
    // The tutorial page TutorialDetailActivity shows: a folder under tutorials/ (or "faq") and a file.
    public static String tutorialCategory;
    public static String tutorialPage;
    public static String recordingsFolder;
    public static boolean tutorialsEnabled;
    public static int noteEntryMode;
    public static boolean fretboardModeNoticeShown;
    public static boolean fretboardModeQuestionShown;
    public static boolean tabStaffNoticeShown;
    public static int notesPerStaff;
    /**
     * -1 marks "not yet recorded". initialize() replaces it with the current time on first start,
     * and isFirstStartOld() measures from it.
     */
    public static long firstStartTime = -1;
    /**
     * Also written by initialize() on first start. isRecentlyShown() and isShownWithin2Weeks()
     * measure from it.
     */
    public static long noteEntryShownTime = -1;
    /**
     * Assigned only on the first call of shouldShowContextualHelp(). Later calls read the stored
     * time into a local instead.
     */
    public static long contextualHelpShownTime = -1;
    public static String appDisplayLanguageCode;
    public static String originalLanguageCode;
    public static boolean noteEntryModesShown;
    public static RecordingArgs recordingArgs;
    public static String appVersionName;
    /**
     * Built and cached by the first isDemoFeatureName() call, so it stays null until then.
     */
    public static HashSet demoFeatureNames;

    /**
     * initialize() deletes a file with this name from the sound font folder on every start.
     */
    public static final String[] soundFontFiles = {
        "FluidR3_GM5.sf2"
    };

    public static boolean debugEnabled = false;

    // file name picked for import, read by the import options screen
    public static String importFileName;
    // set by the Songs tab's export and email items; the export screen then loads the song itself
    public static boolean libraryMode;

    // store prices, shown on the purchase screens
    public static String fullVersionPrice;
    public static String basicVersionPrice;
    public static String oneMonthPrice;
    public static String threeMonthsPrice;
    public static String threeMonthsAltPrice;
    public static String oneYearPrice;
    public static String oneYearAltPrice;

    public static final ArrayList listeners = new ArrayList();

    public static void initialize() {
        SongLibrary dir = SongLibrary.getInstance();
        dir.getClass();
        // The missing Songs folder is the first-start signal, so this block runs only while that
        // folder does not exist.
        String songsFolder = appContext.getFilesDir().getPath() + "/Songs";
        File songsFile = new File(songsFolder);
        if (!songsFile.exists()) {
            songsFile.mkdir();
            // The default folder name comes from a localized string, so it is named in the
            // language active at first start.
            String myFolderName = appContext.getString(R.string.my_songs);
            String myFolderPath = appContext.getFilesDir().getPath() + "/Songs/" + myFolderName;
            File myFolder = new File(myFolderPath);
            myFolder.mkdir();

            // copy the songs from the old "Program Data" folder if it exists
            File fileFile = new File(appContext.getFilesDir().getPath() + "/Program Data");
            if (fileFile.exists()) {
                // Each file is copied with a 1 MiB buffer into the default folder. Any exception
                // stops the remaining copies and is only printed.
                File files[] = fileFile.listFiles();
                try {
                    for (File aFile:files)
                    {
                        File outFile = new File(myFolder.getPath(), aFile.getName());
                        // try-with-resources closes both streams even when a copy fails. An
                        // existing target file is overwritten, not appended to.
                        try (InputStream in = new FileInputStream(aFile);
                             OutputStream out = new FileOutputStream(outFile, false)) {
                            byte[] buf = new byte[1024*1024];
                            int len;
                            while((len = in.read(buf, 0, buf.length))!=-1){
                                out.write(buf, 0, len);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            } else {
                // copy demo songs
                SongLibrary.copyAssetTo(myFolder, "Minuet in G");
                SongLibrary.copyAssetTo(myFolder, "Plaisir D'Amour");
                SongLibrary.copyAssetTo(myFolder, "Down By The Sally Gardens");

                SongLibrary.copyAssetTo(myFolder, "Greensleeves");
                SongLibrary.copyAssetTo(myFolder, "Danny Boy");

                // copy demo folder and files
                String demoFolderName = appContext.getString(R.string.demo_features);
                String demoFolderPath = appContext.getFilesDir().getPath() + "/Songs/" + demoFolderName;
                File demoFolder = new File(demoFolderPath);
                demoFolder.mkdir();

                String[] featureNames = SongLibrary.featureLabels;
                // Copies the first 14 feature labels, so featureLabels must hold at least 14
                // entries.
                for (int i = 0; i < 14; i++)
                {
                    SongLibrary.copyAssetTo(demoFolder, featureNames[i]);
                }
            }
        }
        dir = SongLibrary.getInstance();
        dir.getClass();
        // Runs on every start, not only the first, with a separate preference key for each song.
        SongLibrary.copyDemoIfNeeded("Greensleeves", "demoSong5Added");
        SongLibrary.copyDemoIfNeeded("Danny Boy", "demoSong6Added");

        File projectPlistFile = new File(appContext.getFilesDir().getPath() + "/Program Data");
        // Mode 0 is Context.MODE_PRIVATE. Every other preference access here uses the same file
        // name.
        SharedPreferences settings = appContext.getSharedPreferences("scorecreator", 0);
        File fluidSynthFolder = new File(appContext.getFilesDir().getPath() + "/Sound Font");
        if (!fluidSynthFolder.exists()) fluidSynthFolder.mkdir();

        String oldName = soundFontFiles[0];
        File oldFile = new File(fluidSynthFolder, oldName);
        if (oldFile.exists()) oldFile.delete();

        File soundFontFile = new File(appContext.getFilesDir().getPath() + "/Sound Font/FluidR3_GM.sf2");
        // The copy is attempted only while the file is missing, reading the asset through a
        // package context. On failure the partial file is deleted and soundFontName is stored as
        // null; on success it stores the asset name. Either way the key is written.
        if (!soundFontFile.exists()) {
            String assetName = "FluidR3_GM.sf2";
            try {
                Context assetContext = appContext.createPackageContext("com.sc.scorecreator", 0);
                File outFile = new File(fluidSynthFolder.getPath(), assetName);
                try (InputStream in = assetContext.getAssets().open("large_sound_font/" + assetName);
                     OutputStream out = new FileOutputStream(outFile, false)) {
                    byte[] buf = new byte[1024*1024];
                    int len;
                    while((len = in.read(buf, 0, buf.length))!=-1){
                        out.write(buf, 0, len);
                    }
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
                soundFontFile.delete();
                assetName = null;
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("soundFontName", assetName);
            editor.commit();
        }

        File tempFolder = new File(appContext.getFilesDir().getPath() + "/temp");
        if (!tempFolder.exists()) tempFolder.mkdir();

        // A stored value wins. Only when the key is absent is the current time saved, so the
        // first-start time survives restarts.
        firstStartTime = settings.getLong("firstStartTime", -1);
        if (firstStartTime == -1) {
            firstStartTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = appContext.getSharedPreferences("scorecreator", 0).edit();
            editor.putLong("firstStartTime", firstStartTime);
            editor.commit();
        }
        noteEntryShownTime = settings.getLong("noteEntryModeFirstShownTime", -1);
        if (noteEntryShownTime == -1) {
            noteEntryShownTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = appContext.getSharedPreferences("scorecreator", 0).edit();
            editor.putLong("noteEntryModeFirstShownTime", noteEntryShownTime);
            editor.commit();
        }
        // If the modes were never shown, the mode is 2 without reading storage. On the first start
        // after they were shown, the stored mode is ignored, 2 is forced once and a flag is set.
        // After that the stored mode is used, defaulting to 2.
        noteEntryModesShown = settings.getBoolean("noteEntryModesShown", false);
        if (noteEntryModesShown) {
            boolean newNoteEntryModeSet = settings.getBoolean("newNoteEntryModeSet", false);
            if (!newNoteEntryModeSet) {
                noteEntryMode = 2;
                SharedPreferences.Editor editor = appContext.getSharedPreferences("scorecreator", 0).edit();
                editor.putBoolean("newNoteEntryModeSet", true);
                editor.commit();
            } else noteEntryMode = settings.getInt("noteEntryMode", 2);
        } else {
            noteEntryMode = 2;
        }

        // The default is 14 in phone portrait and 11 otherwise, so phonePortraitMode must be set
        // before initialize() for the default to follow it.
        notesPerStaff = settings.getInt("numOfNotesInMultipleLengthModePhonePortrait", phonePortraitMode ? 14 : 11);

        fretboardModeNoticeShown = settings.getBoolean("fretboardModeNoticeShown", false);
        fretboardModeQuestionShown = settings.getBoolean("fretboardModeQuestionShown", false);
        tabStaffNoticeShown = settings.getBoolean("tabStaffNoticeShown", false);

        boolean showDemoVideo = settings.getBoolean("showDemoVideoNextTime", true);

        // Each literal is the value used while its key has never been stored.
        playbackInstrument = settings.getInt("chordPlaybackSound", 41);
        lyricFontSize = settings.getInt("lyricFontSize", 9);
        chordFontSize = settings.getInt("chordFontSize", 10);
        quarterNoteSpace = settings.getInt("quarterNoteSpace", 25);
        noteSpaceScale = settings.getFloat("noteSpaceScaleFactor", 1.5f);
        staffSize = settings.getInt("staffSize", 4);
        staffHeight = settings.getInt("staffHeight", 75);
        settingsLoaded = settings.getBoolean("autoSave", true);

        // Both values are clamped to 0..2. Example: a stored 5 becomes 2 and a stored -1 becomes
        // 0.
        countInSetting = Math.max(0, Math.min(2, settings.getInt("playbackCountIn", 0)));
        reverbSetting = Math.max(0, Math.min(2, settings.getInt("playbackReverb", 1)));

        customSoundFontName = settings.getString("customFluidSynthName", null);

        SharedPreferences.Editor editor = settings.edit();
        // Two obsolete keys are dropped, in the same commit as the language keys below.
        editor.remove("playbackMode");
        editor.remove("useSoundFont");
        // The device language is captured on first start and written back, so later device locale
        // changes do not alter it.
        originalLanguageCode = settings.getString("originalLanguageCode", Locale.getDefault().getLanguage());
        editor.putString("originalLanguageCode", originalLanguageCode);
        appDisplayLanguageCode = settings.getString("appDisplayLanguageCode", "");
        // An empty display language means none was chosen, so it falls back to the original
        // language and is persisted.
        if ("".equals(appDisplayLanguageCode)) {
            appDisplayLanguageCode = originalLanguageCode;
            editor.putString("appDisplayLanguageCode", appDisplayLanguageCode);
        }
        editor.commit();
    }

    /**
     * Parallel to languageNames: entry i in one matches entry i in the other. Index 0, English, is
     * the fallback of languageIndex().
     */
    public static final String languageCodes[] = {
        "en", "in", "ms", "cs", "da", "de", "es", "fil", "fr", "it",
        "hu", "nl", "nb", "pl", "pt", "ro", "fi", "sv", "tr", "ru",
        "uk", "hi", "bn", "th", "ja", "ko", "zh"
    };

    public static final String languageNames[] = {
        "English",
        "Bahasa Indonesia",
        "Bahasa Melayu",
        "Čeština",
        "Dansk",
        "Deutsch",
        "Español",
        "Filipino",
        "Français",
        "Italiano",
        "Magyar",
        "Nederlands",
        "Norsk bokmål",
        "Polski",
        "Português (Brasil)",
        "Română",
        "Suomi",
        "Svenska",
        "Türkçe",
        "Русский",
        "Українська",
        "हिन्दी",
        "বাংলা",
        "ไทย",
        "日本語",
        "한국어",
        "简体中文"
    };

    /**
     * null returns 0. Otherwise the code is lowercased with a fixed locale and cut at the later of
     * '-' or '_'. A separator at position 0 is kept. Aliases are then mapped, and unknown codes
     * give 0. Example: "pt_BR" gives "pt", index 14; "id-ID" gives "id", then "in", index 1; "nn"
     * gives "nb", index 12.
     */
    public static int languageIndex(String code) {
        if (code == null) return 0;
        code = code.toLowerCase(Locale.US);
        int sep = Math.max(code.indexOf('-'), code.indexOf('_'));
        if (sep > 0) code = code.substring(0, sep);
        // map alternative language codes to the ones in languageCodes
        if ("id".equals(code)) code = "in";
        else if ("tl".equals(code)) code = "fil";
        else if ("no".equals(code) || "nn".equals(code)) code = "nb";
        for (int i = 0; i < languageCodes.length; i++)
            if (languageCodes[i].equals(code))
                return i;
        return 0;
    }

    /** Picks the language folder of a tutorial: display language, then the app's language, else English. */
    public static String getTutorialLanguage(Context context, String type, String name) {
        // A null or unknown display language resolves to index 0, so the first language tried is
        // "en".
        String lang = languageCodes[languageIndex(appDisplayLanguageCode)];
        if (tutorialExists(context, lang, type, name))
            return lang;
        String appLanguage = context.getString(R.string.app_language);
        if (tutorialExists(context, appLanguage, type, name))
            return appLanguage;
        return "en";
    }

    public static boolean tutorialExists(Context context, String lang,
                                          String type, String name) {
        try {
            // Existence is tested by opening the asset under tutorials/lang/type/name and closing
            // it at once. Any IOException counts as missing.
            InputStream test = context.getAssets().open("tutorials/" + lang + "/" + type + "/" + name);
            if (test != null)
                test.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isDemoSong(String name) {
        // A case-sensitive match against the five demo songs that initialize() copies.
        return "Minuet in G".equals(name)
            || "Plaisir D'Amour".equals(name)
            || "Down By The Sally Gardens".equals(name)
            || "Greensleeves".equals(name)
            || "Danny Boy".equals(name);
    }

    /**
     * The demo folder name is localized, so a name is matched against its translation in each of
     * the 27 language codes. The first call builds one configuration context per code and caches
     * the results; later calls only look them up.
     */
    public static boolean isDemoFeatureName(String name) {
        if (name == null) return false;
        if (demoFeatureNames == null) {
            HashSet names = new HashSet();
            android.content.res.Configuration config
                = new android.content.res.Configuration(appContext.getResources().getConfiguration());
            for (String code : languageCodes) {
                config.setLocale(new java.util.Locale(code));
                android.content.Context ctx = appContext.createConfigurationContext(config);
                names.add(ctx.getString(R.string.demo_features));
            }
            demoFeatureNames = names;
        }
        return demoFeatureNames.contains(name);
    }

    /**
     * Reads preferences on every call, with no cached field. When the key is absent it stores 0
     * before returning it.
     */
    public static int getSplitScreenMode() {
        SharedPreferences settings = appContext.getSharedPreferences("scorecreator", 0);
        if (settings.contains("splitScreenMode")) {
            return settings.getInt("splitScreenMode", 1);
        } else {
            SharedPreferences.Editor editor = appContext.getSharedPreferences("scorecreator", 0).edit();
            editor.putInt("splitScreenMode", 0);
            editor.commit();
            return 0;
        }
    }

    /**
     * Applies only in note entry mode 3. It looks for a raw resource whose entry name is the given
     * one plus "_piano", for example "tone" becomes "tone_piano". getIdentifier() returns 0 when
     * there is none, and then the original id is returned.
     */
    public static int getPianoResourceId(int soundResId) {
        if (noteEntryMode == 3) {
            android.content.res.Resources res = appContext.getResources();
            String variantName = res.getResourceEntryName(soundResId) + "_piano";
            int variantId = res.getIdentifier(variantName, "raw", appContext.getPackageName());
            if (variantId != 0) return variantId;
        }
        return soundResId;
    }

    /**
     * The first call stores the current time and counts as inside the window. The window lasts 10
     * days, 864,000,000 ms, which fits in int arithmetic. Inside it, 4*Math.random() truncates to
     * 0..3 and only 0 returns true, a one-in-four chance. Outside it the method returns false.
     */
    public static boolean shouldShowContextualHelp() {
        boolean inWeek = false;
        SharedPreferences settings = appContext.getSharedPreferences("scorecreator", 0);
        boolean showContextualHelpFirstTime = false;
        if (settings.contains("firstShowContextualHelp")) {
            long contextualHelpShownTime = settings.getLong("firstShowContextualHelp", -1);
            inWeek = (System.currentTimeMillis() - contextualHelpShownTime) < (10*24*3600*1000);
        } else {
            contextualHelpShownTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = appContext.getSharedPreferences("scorecreator", 0).edit();
            editor.putLong("firstShowContextualHelp", contextualHelpShownTime);
            editor.commit();
            inWeek = true;
            showContextualHelpFirstTime = true;
        }
        if (inWeek) {
            double rv = 4*Math.random();
            int irv = (int)rv;
            boolean showContextualHelp = irv == 0;
            return showContextualHelp;
        }
        return inWeek && showContextualHelpFirstTime;
    }

    public static boolean isFirstStartOld() {
        // 7 days is 604,800,000 ms, which fits in int. If firstStartTime is still -1, the
        // difference is the whole current time, so the result is true.
        return System.currentTimeMillis() - firstStartTime > 7*24*3600*1000;
    }

    public static boolean isRecentlyShown() {
        // True for two days, 172,800,000 ms, after noteEntryShownTime.
        return System.currentTimeMillis() - noteEntryShownTime < 2*24*3600*1000;
    }

    public static boolean isShownWithin2Weeks() {
        // The 14L keeps the product in long arithmetic; 14 days is 1,209,600,000 ms.
        return System.currentTimeMillis() - noteEntryShownTime < 14L*24*3600*1000;
    }

    public static String getSoundFontPath() {
        // The same file initialize() copies the sound font into, built from the files directory's
        // string form. The path is printed to standard output on each call.
        String rv = appContext.getFilesDir() + "/Sound Font/FluidR3_GM.sf2";
        System.out.println("Sound font: " + rv);
        return rv;
    }

    /**
     * The three known keys also set their matching static flag. Any other key is only written to
     * preferences, as true.
     */
    public static void markNoticeShown(String prefKey) {
        if ("fretboardModeNoticeShown".equals(prefKey)) {
            fretboardModeNoticeShown = true;
        } else if ("tabStaffNoticeShown".equals(prefKey)) {
            tabStaffNoticeShown = true;
        } else if ("fretboardModeQuestionShown".equals(prefKey)) {
            fretboardModeQuestionShown = true;
        }
        SharedPreferences settings = appContext.getSharedPreferences("scorecreator", 0);
        settings.edit().putBoolean(prefKey, true).commit();
    }

    public static void setNotesPerStaff(int value) {
        // Each setter of this form updates the field first, then persists it with a synchronous
        // commit().
        notesPerStaff = value;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("scorecreator", 0).edit();
        editor.putInt("numOfNotesInMultipleLengthModePhonePortrait", notesPerStaff);
        editor.commit();
    }

    public static void setSelectedFolderName(String folderName) {
        selectedFolderName = folderName;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("scorecreator", 0).edit();
        editor.putString("selectedFolderName", selectedFolderName);
        editor.commit();
    }

    public static void setSelectedSongName(String songName) {
        selectedSongName = songName;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("scorecreator", 0).edit();
        editor.putString("selectedSongName", selectedSongName);
        editor.commit();
    }

    public static String getSelectedSongName() {
        // The field is filled lazily. If the preference is also absent it stays null, and storage
        // is read again on the next call.
        if (null == selectedSongName) {
            SharedPreferences settings = appContext.getSharedPreferences("scorecreator", 0);
            selectedSongName = settings.getString("selectedSongName", null);
        }
        return selectedSongName;
    }

    public static String getSelectedFolderName() {
        if (null == selectedFolderName) {
            SharedPreferences settings = appContext.getSharedPreferences("scorecreator", 0);
            selectedFolderName = settings.getString("selectedFolderName", null);
        }
        return selectedFolderName;
    }

    public static void setChordPlaybackSound(int sound) {
        playbackInstrument = sound;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("scorecreator", 0).edit();
        editor.putInt("chordPlaybackSound", playbackInstrument);
        editor.commit();
    }

    public static void setPlaybackCountIn(int value) {
        countInSetting = value;
        SharedPreferences prefs = appContext.getSharedPreferences("scorecreator", 0);
        // Unlike the other setters this uses apply(), which writes asynchronously. No 0..2 clamp
        // is applied here, unlike in initialize().
        prefs.edit().putInt("playbackCountIn", countInSetting).apply();
    }

    public static void setNoteEntryMode(int value) {
        noteEntryMode = value;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("scorecreator", 0).edit();
        editor.putInt("noteEntryMode", noteEntryMode);
        editor.commit();
    }
}
