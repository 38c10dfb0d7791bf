/*
 * Robolectric tests that drive the Settings and Information tabs, the older home screen, the song
 * and default format screens and the help screens through their real views. They then check what
 * those actions left behind: values in the "scorecreator" shared preferences, the next started
 * intent, the newest alert dialog, or the URL a web view loaded. The static fields AppSettings.*,
 * SettingsFragment.instance and InfoFragment.instance carry state between screens, so each test
 * reads them only after startApp or idle. Tests that need the licensed behaviour write the
 * full-version flag before any screen is built.
 */
package app.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.licensing.Licensing;
import app.loops.SongLibrary;
import app.model.Chord;
import app.model.Duration;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.NoteType;
import app.model.Score;
import app.model.ScoreRect;
import app.model.Staff;
import app.ui3.AppSettings;
import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.FAQActivity;
import com.sc.scorecreator.HelpActivity;
import com.sc.scorecreator.MixingCourseActivity;
import com.sc.scorecreator.NewSongActivity;
import com.sc.scorecreator.QuickGuideActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SettingActivity;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.TestSongs;
import com.sc.scorecreator.TutorialDetailActivity;
import com.sc.scorecreator.TutorialsActivity;
import com.sc.scorecreator.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Settings and Information tabs and the help screens, run as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsInfoTest {

    @Before
    public void resetSettings() {
        // AppSettings.originalLanguageCode is static, so a value left by an earlier test would
        // still be set here. The tests below clear it again before each restart, so every start-up
        // begins with it null.
        AppSettings.originalLanguageCode = null;
    }

    private static void idle() {
        // Under Robolectric's paused main looper, posted work does not run until it is idled. That
        // work includes listener callbacks, dialogs and fragment changes. Each helper below ends
        // here so that assertions see the finished result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ApplicationTabLayoutActivity startApp() {
        // setup() takes the activity through create, start and resume. visible() attaches its
        // window, so views get laid out and can receive touches.
        ApplicationTabLayoutActivity app =
                Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible().get();
        idle();
        return app;
    }

    private static void setFullVersion() {
        // commit() writes synchronously, so the flag is already stored when the next screen reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("scorecreator", 0).edit()
                .putBoolean("full_version", true).commit();
    }

    private static void tap(View view) {
        // A full press is sent through dispatchTouchEvent, so the view's own touch handling runs
        // rather than a click listener alone. The press is a down at (1,1) and an up at the same
        // point 50 ms later, both with a down time of now.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Obtained events come from a shared pool and are handed back once dispatched.
        down.recycle();
        up.recycle();
        idle();
    }

    private static Intent nextStarted(Activity activity, Class<?> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue. Each call therefore
        // consumes one start, and a second call for the same start finds the next one or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        // Only the target class name is compared, not extras or flags.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String alertMessage() {
        // getLatestDialog returns the newest Dialog of any kind, so the cast throws if that dialog
        // is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    /** Loads the page the detail screen was started for and returns the URL its web view loaded. */
    private static String detailPage(Intent intent) {
        TutorialDetailActivity detail = Robolectric.buildActivity(TutorialDetailActivity.class, intent).setup().get();
        // contentView is read through its WebView shadow, which records the last URL passed to
        // loadUrl.
        return shadowOf(detail.contentView).getLastLoadedUrl();
    }

    private static void assertAssetExists(String url) throws Exception {
        String path = url.substring("file:///android_asset/".length());
        // open throws if no asset exists at that path, which fails the calling test. close
        // releases the stream at once.
        RuntimeEnvironment.getApplication().getAssets().open(path).close();
    }

    @Test
    public void savedDefaultSpacingIsUsedByTheNextNewSong() {
        setFullVersion();
        startApp();
        SettingsFragment settings = SettingsFragment.instance;
        assertNotNull(settings);
        assertEquals(View.GONE, settings.saveButton.getVisibility());
        // The slider stores an offset from its minimum, so a note space of 15 + 40 gives 55.
        settings.noteSpaceSeek.setProgress(40); // 15 + 40
        // Staff height moves in steps of 15 from 60, so 60 + 5 * 15 gives 135.
        settings.staffHeightSeek.setProgress(5); // 60 + 5 * 15
        assertEquals(View.VISIBLE, settings.saveButton.getVisibility());
        // The save button becomes visible only once a slider has changed.
        assertTrue(settings.saveButton.performClick());
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("scorecreator", 0);
        assertEquals(55, prefs.getInt("quarterNoteSpace", 0));
        assertEquals(135, prefs.getInt("staffHeight", 0));

        // The chord playback sound is stored as soon as it is chosen.
        assertEquals(3, settings.chordSoundSpinner.getCount());
        assertEquals("Piano", settings.chordSoundSpinner.getItemAtPosition(1));
        // No save button is pressed for the chord sound, and the preference already holds Piano's
        // MIDI program after the looper drains.
        settings.chordSoundSpinner.setSelection(1);
        idle();
        assertEquals(Instrument.PIANO.midiProgram, prefs.getInt("chordPlaybackSound", -1));

        NewSongActivity newSong = Robolectric.buildActivity(NewSongActivity.class).setup().get();
        idle();
        // The song is saved to whichever folder the spinner shows, and the same folder is used to
        // load it back.
        String folder = (String) newSong.folderSpinner.getSelectedItem();
        newSong.songNameEdit.setText("Spaced Out");
        // The instrument chooser opens from the row's label; the first instrument is picked.
        tap(newSong.instrumentLabel1);
        android.widget.ExpandableListView chooser = newSong.instrumentChooserList;
        // Group 0 must be expanded before its first child has a flat list position.
        // getPackedPositionForChild(0, 0) packs that child, and getFlatListPosition turns it into
        // the row index that performItemClick expects.
        chooser.expandGroup(0);
        chooser.performItemClick(null, chooser.getFlatListPosition(
                android.widget.ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        idle();
        newSong.btnDonePressed(null);
        idle();
        assertEquals(newSong.getString(R.string.new_song_message), alertMessage());
        Score song = SongLibrary.loadSong("Spaced Out", folder);
        // A song's format keeps the quarter-note spacing in bottom and the staff height in
        // baseline, so the new song carries the saved 55 and 135.
        assertEquals(55, (int) song.format.bottom);
        assertEquals(135, (int) song.format.baseline);
    }

    private static Score song(String name) {
        return TestSongs.newWholeRestSong(name, 100, KeySignature.TWO_SHARPS, 4);
    }

    @Test
    public void unpaidUserCannotSaveDefaultsOrASongFormat() {
        startApp();
        // The Settings tab: the change is refused and the slider goes back.
        SettingsFragment settings = SettingsFragment.instance;
        // Whatever spacing is currently in force. The refused slider must return to it, for
        // example 55 maps back to progress 40.
        int stored = AppSettings.quarterNoteSpace;
        settings.noteSpaceSeek.setProgress(50);
        assertTrue(settings.saveButton.performClick());
        assertEquals(settings.getString(R.string.changes_default_settings_not_be_saved), alertMessage());
        assertEquals(stored - 15, settings.noteSpaceSeek.getProgress());
        // The check passes when the key is missing, because the default equals stored, and also
        // when it holds the same value as before.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("scorecreator", 0)
                .getInt("quarterNoteSpace", stored) != stored);

        // The older home's Settings button opens the default settings; the editor's Format song
        // item then opens the song's own format.
        WelcomeActivity.instance = null;
        // nativeLibraryDir is pointed at the app's existing files directory before WelcomeActivity
        // is built. The same step comes before every WelcomeActivity below.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                RuntimeEnvironment.getApplication().getFilesDir().getPath();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.btnSettingsPressed(null);
        nextStarted(welcome, SettingActivity.class);

        SongLibrary.getInstance().saveSong(song("Formatted"), "Format Folder", true);
        // The selected folder and song name decide which song the editor opens.
        AppSettings.setSelectedFolderName("Format Folder");
        AppSettings.setSelectedSongName("Formatted");
        SongEditingActivity editor = Robolectric.buildActivity(SongEditingActivity.class).setup().visible().get();
        idle();
        TestSongs.pickMenuItem(editor, R.id.btnMenu, SongEditingActivity.formatSongLabel);
        Intent intent = nextStarted(editor, SettingActivity.class);
        SettingActivity format = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertEquals(format.getString(R.string.format_song),
                ((android.widget.TextView) format.findViewById(R.id.screenTitle)).getText().toString());
        float spacing = editor.currentSong.format.bottom;
        // Progress rises by 10, so the spacing would grow by 10 if saved.
        format.noteSpaceSeekBar.setProgress(format.noteSpaceSeekBar.getProgress() + 10);
        format.btnDonePressed(null);
        assertEquals(format.getString(R.string.changes_not_be_saved), alertMessage());
        // The refused screen stays open, and the song's spacing is unchanged, compared exactly
        // with a delta of 0.
        assertFalse(format.isFinishing());
        assertEquals(spacing, editor.currentSong.format.bottom, 0f);
    }

    /** A licensed user's Format song: all five sizes land in the song's file at once and after
     *  leaving the editor, and "+" moves below the larger staves. */
    @Test
    public void songFormatIsSavedWholeAndReopensAsShown() {
        setFullVersion();
        Score song = song("Formatted Whole");
        // The song starts from a format different from every target value below, so each assertion
        // proves a real change.
        TestSongs.setFreeVersionFormat(song);
        org.robolectric.android.controller.ActivityController<SongEditingActivity> controller =
                TestSongs.saveSongAndOpenInEditor(song, "Format Folder");
        SongEditingActivity editor = controller.get();
        TestSongs.pickMenuItem(editor, R.id.btnMenu, SongEditingActivity.formatSongLabel);
        Intent intent = nextStarted(editor, SettingActivity.class);
        // The editor is paused while the format screen is in front and resumed after Done, as when
        // the user returns to it.
        controller.pause();
        SettingActivity format = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // Each bar's progress is the value minus that bar's minimum. Lyrics and chords start at 9,
        // note space at 15 and staff size at 4. Staff height moves in steps of 15 from 60, so (180
        // - 60) / 15 = 8.
        format.lyricFontSizeSeekBar.setProgress(16 - 9);
        format.chordFontSizeSeekBar.setProgress(14 - 9);
        format.noteSpaceSeekBar.setProgress(60 - 15);
        format.staffSizeSeekBar.setProgress(7 - 4);
        format.staffHeightSeekBar.setProgress((180 - 60) / 15);
        format.btnDonePressed(null);
        controller.resume();
        idle();
        android.widget.AbsoluteLayout.LayoutParams staff = (android.widget.AbsoluteLayout.LayoutParams)
                ((View) editor.staffViews.get(editor.staffViews.size() - 1)).getLayoutParams();
        // The "+" button must sit 4 dp, converted with the editor's density and rounded, below the
        // bottom edge of the last staff view.
        assertEquals(staff.y + staff.height + Math.round(4 * SongEditingActivity.density),
                ((android.widget.AbsoluteLayout.LayoutParams) editor.findViewById(R.id.btnAddMeasure).getLayoutParams()).y);
        // The first pass reads the file written by Done. The second runs after pausing the editor,
        // which saves the song again, and shows that save keeps all five values.
        for (int time = 0; time < 2; time++) {
            ScoreRect saved = SongLibrary.loadSong("Formatted Whole", "Format Folder").format;
            // Lyric size is kept in left, chord size in top, note space in bottom, staff size in
            // height and staff height in baseline.
            assertEquals(16, saved.left, 0f);
            assertEquals(14, saved.top, 0f);
            assertEquals(60, saved.bottom, 0f);
            assertEquals(7, saved.height, 0f);
            assertEquals(180, saved.baseline, 0f);
            if (time == 0) controller.pause(); // leaving the editor saves the song
        }
    }

    @Test
    public void purchaseFlowLeavesTheUserUnpaid() {
        ApplicationTabLayoutActivity app = startApp();
        // Index 2 selects the Information tab, after which InfoFragment.instance is set.
        app.selectTab(2);
        idle();
        InfoFragment info = InfoFragment.instance;
        assertNotNull(info);
        // The licence and privacy text and the purchase page are shown.
        assertTrue(shadowOf(info.infoWeb).getLastLoadData().data.contains(info.getString(R.string.privacy_policy_content)));
        assertEquals("file:///android_asset/tutorials/en/Others/2.html", shadowOf(info.purchaseWeb).getLastLoadedUrl());
        assertTrue(info.upgradeButton.performClick());
        assertEquals(View.VISIBLE, info.purchaseLayout.getVisibility());
        assertTrue(info.lifetimeButton.performClick());
        idle();
        // The message is also used as the assertion text, so a failure shows what the alert said.
        assertTrue(alertMessage(), alertMessage().contains("try again later"));
        assertFalse(Licensing.isFullVersion());
        // After the failed purchase every sign of a pending upgrade is cleared. The upgrading flag
        // is false, the waiting text is empty and the upgrade panel is shown again.
        assertFalse(info.upgrading);
        assertEquals("", info.waitingText.getText().toString());
        assertEquals(View.VISIBLE, info.upgradePanel.getVisibility());
    }

    @Test
    public void tutorialPageOpensFromTheList() throws Exception {
        startApp();
        SettingsFragment settings = SettingsFragment.instance;
        assertTrue(settings.rootView.findViewById(R.id.btnHelp).performClick());
        Intent intent = nextStarted(settings.requireActivity(), TutorialsActivity.class);

        // The tutorials screen is built from the intent that the Help button started.
        TutorialsActivity tutorials = Robolectric.buildActivity(TutorialsActivity.class, intent).setup().get();
        tap(tutorials.measureLabel2);
        String url = detailPage(nextStarted(tutorials, TutorialDetailActivity.class));
        assertEquals("file:///android_asset/tutorials/en/Measures/2.html", url);
        assertAssetExists(url);
    }

    /** The tutorial "Delete notes", opened from the list, says what the editor's delete does: the
     *  notes are taken out of the measure, and no rests take their place. */
    @Test
    public void deleteNotesTutorialSaysNoRestsTakeTheirPlace() throws Exception {
        startApp();
        // No intent is needed here; the tutorials list is built directly.
        TutorialsActivity tutorials = Robolectric.buildActivity(TutorialsActivity.class).setup().get();
        tap(tutorials.notesChordLabel16);
        String url = detailPage(nextStarted(tutorials, TutorialDetailActivity.class));
        assertEquals("file:///android_asset/tutorials/en/Notes&Chords/16.html", url);
        // try-with-resources closes the asset stream even when the text assertion fails.
        try (java.io.InputStream page = RuntimeEnvironment.getApplication().getAssets().open(url.substring("file:///android_asset/".length()))) {
            // The whole page is read and decoded as UTF-8 before searching it for the sentence.
            String text = new String(page.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(text, text.contains("taken out of the measure; no rests take their place."));
        }
    }

    @Test
    public void faqAndQuickGuideOpen() throws Exception {
        startApp();
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        tap(faq.faqLabel3);
        String url = detailPage(nextStarted(faq, TutorialDetailActivity.class));
        assertEquals("file:///android_asset/faq/en/3.html", url);
        assertAssetExists(url);

        QuickGuideActivity guide = Robolectric.buildActivity(QuickGuideActivity.class).setup().get();
        assertEquals(guide.getString(R.string.quick_guide_title1), guide.titleView.getText().toString());
        // One step forward changes the title to the second page and shows the back button.
        guide.btnNextPressed(null);
        assertEquals(guide.getString(R.string.quick_guide_title2), guide.titleView.getText().toString());
        assertEquals(View.VISIBLE, guide.prevButton.getVisibility());
    }

    @Test
    public void settingsRowsOpenTheCourseLoopPacksAndAudioInput() {
        startApp();
        SettingsFragment settings = SettingsFragment.instance;
        assertTrue(settings.rootView.findViewById(R.id.rowMixingCourse).performClick());
        nextStarted(settings.requireActivity(), MixingCourseActivity.class);

        assertTrue(settings.rootView.findViewById(R.id.rowLoopPacks).performClick());
        idle();
        android.app.Dialog packs = ShadowDialog.getLatestDialog();
        // The Loop packs row shows a dialog instead of starting an activity, so the newest dialog
        // must be a LoopPacksDialog.
        assertTrue(packs instanceof LoopPacksDialog);
        assertTrue(packs.isShowing());

        assertTrue(settings.rootView.findViewById(R.id.rowAudioInput).performClick());
        // The audio input panel appears inside the fragment's own view tree rather than as a
        // separate dialog.
        View panel = settings.rootView.findViewById(R.id.loAudioInputDialog);
        assertNotNull(panel);
        assertEquals(View.VISIBLE, settings.rootView.findViewById(R.id.btnAudioInputDone).getVisibility());
    }

    @Test
    public void olderHomeButtonsOpenHelpScreensAndPanels() {
        startApp();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                RuntimeEnvironment.getApplication().getFilesDir().getPath();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.btnTutorialsPressed(null);
        nextStarted(welcome, TutorialsActivity.class);
        welcome.btnQuickGuidePressed(null);
        nextStarted(welcome, QuickGuideActivity.class);
        welcome.btnHelpContentPressed(null);
        Intent help = nextStarted(welcome, HelpActivity.class);
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The help screen has four tabs. Selecting tab 2 must move the pager to page 2 once the
        // looper drains.
        assertEquals(4, helpScreen.tabs.getTabCount());
        helpScreen.tabs.getTabAt(2).select();
        idle();
        assertEquals(2, helpScreen.viewPager.getCurrentItem());

        welcome.btnSupportPressed(null);
        assertEquals(View.VISIBLE, welcome.supportPanel.getVisibility());
        welcome.btnFeedbackPressed(null);
        assertEquals(View.VISIBLE, welcome.feedbackPanel.getVisibility());
        welcome.btnUpgradePressed(null);
        assertEquals(View.VISIBLE, welcome.purchasePanel.getVisibility());
        welcome.btnClosePurchasePressed(null);
        assertEquals(View.GONE, welcome.purchasePanel.getVisibility());
    }

    @Test
    public void displayLanguageChoiceIsStoredAndTheScreenReopens() {
        startApp();
        SettingsFragment settings = SettingsFragment.instance;
        // The spinner's positions follow AppSettings.languageCodes, so the index of "de" is the
        // row for German.
        int german = java.util.Arrays.asList(AppSettings.languageCodes).indexOf("de");
        settings.languageSpinner.setSelection(german);
        idle();
        assertEquals("de", AppSettings.appDisplayLanguageCode);
        assertEquals("de", RuntimeEnvironment.getApplication().getSharedPreferences("scorecreator", 0)
                .getString("appDisplayLanguageCode", null));
        // Choosing a language rebuilds the screen, which installs a new SettingsFragment. That new
        // fragment must show the same language row.
        assertTrue(SettingsFragment.instance != settings);
        assertEquals(german, SettingsFragment.instance.languageSpinner.getSelectedItemPosition());
    }

    @Test
    public void settingsTabAutoSaveSwitchIsStoredForTheNextStart() {
        startApp();
        SettingsFragment settings = SettingsFragment.instance;
        assertTrue(settings.autoSaveSwitch.isChecked());
        settings.autoSaveSwitch.performClick();
        // Turning the switch off leaves AppSettings.settingsLoaded false, and the "autoSave" key
        // stores false.
        assertFalse(AppSettings.settingsLoaded);
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("scorecreator", 0)
                .getBoolean("autoSave", true));
        // After a restart the tab shows it off.
        AppSettings.originalLanguageCode = null;
        startApp();
        assertFalse(SettingsFragment.instance.autoSaveSwitch.isChecked());
    }

    @Test
    public void olderSettingsScreenSavesTheDefaults() {
        startApp();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                RuntimeEnvironment.getApplication().getFilesDir().getPath();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.btnSettingsPressed(null);
        Intent intent = nextStarted(welcome, SettingActivity.class);
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertEquals(screen.getString(R.string.default_settings),
                ((android.widget.TextView) screen.findViewById(R.id.screenTitle)).getText().toString());
        // Lyric size starts at 9, so progress 5 stores 14.
        screen.lyricFontSizeSeekBar.setProgress(5); // 9 + 5
        // Row 2 of this spinner is stored as Guitar's MIDI program.
        screen.chordSoundSpinner.setSelection(2);
        screen.autoSaveSwitch.setChecked(false);
        screen.btnDonePressed(null);
        // Unlike the refused format screen above, Done here closes the screen after saving.
        assertTrue(screen.isFinishing());
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("scorecreator", 0);
        assertEquals(14, prefs.getInt("lyricFontSize", 0));
        assertEquals(Instrument.GUITAR.midiProgram, prefs.getInt("chordPlaybackSound", -1));
        // auto-save off is kept for the next start, where the editor reads it
        AppSettings.originalLanguageCode = null;
        startApp();
        // After the restart AppSettings.settingsLoaded reads false, the same value seen once
        // auto-save was switched off on the Settings tab.
        assertFalse(AppSettings.settingsLoaded);
    }
}
