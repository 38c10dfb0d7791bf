/*
 * Drives the Songs tab and the older home screen under Robolectric the way a user would: it starts
 * the tab activity, taps buttons, list rows and popup items, and confirms dialogs. It then checks
 * the files under the app's files directory and the fragment's folder and song lists. Shared
 * helpers find popup rows by title, lay out the expandable list so its row views exist, and idle
 * the main looper after each tap so posted work runs before any assertion. Tests that need saved
 * songs start the tab once, save through SongLibrary, reload it, and start the tab again so the
 * new fragment reads the reloaded library. The MIDI tests build a file with javax.sound.midi, push
 * it through the import screens, and read the stored staff back as tick, pitch and length strings.
 */
package app.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.loops.SongLibrary;
import app.model.Score;
import app.ui3.AppSettings;
import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.BackupActivity;
import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.MainActivity;
import com.sc.scorecreator.NewSongActivity;
import com.sc.scorecreator.PdfSheetMusicRecognizerActivity;
import com.sc.scorecreator.PhotoSheetMusicRecognizerActivity;
import com.sc.scorecreator.RestoreActivity;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.SongImportingActivity;
import com.sc.scorecreator.SongImportingOptionActivity;
import com.sc.scorecreator.TestSongs;
import com.sc.scorecreator.WelcomeActivity;
import com.sc.scorecreator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

/** The Songs tab's menu jobs, run from the launcher screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SongsTabTest {

    /**
     * Runs before every test. AppSettings.originalLanguageCode is a static field, so a value left
     * by one test would otherwise carry into the next.
     */
    @Before
    public void resetSettings() {
        AppSettings.originalLanguageCode = null;
        // The song library is a static of the process; each test starts with an unread one.
        SongLibrary.getInstance().songFiles.clear();
    }

    /**
     * Runs every task queued on the main looper. Robolectric leaves posted work pending until this
     * is called, so each tap is followed by idle() before its effects are checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call builds a fresh tab activity through setup() and makes it visible. It then idles so
     * fragment work finishes, and reads the fragment from the static SongsFragment.instance. Tests
     * call it again after reloadSongs so the fragment they get is one built on the reloaded
     * library.
     */
    public static SongsFragment startSongsTab() {
        Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible().get();
        idle();
        SongsFragment fragment = SongsFragment.instance;
        assertNotNull(fragment);
        return fragment;
    }

    /** Clicks the item with the given title in the card popup last shown. */
    public static void clickPopupItem(String title) {
        // The popup comes from the application shadow, so it is whichever popup window was shown
        // last, whatever view opened it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup menu shown", popup);
        View item = findRowWithTitle(popup.getContentView(), title);
        assertNotNull("no menu item " + title, item);
        // performClick returns true only when a click listener ran, so this also confirms the row
        // reacts to taps.
        assertTrue(item.performClick());
        idle();
    }

    /**
     * Depth-first search. A ViewGroup matches when it has a click listener and the first
     * R.id.title found in it or below it reads exactly the given title. Plain views never match,
     * and the result is null when nothing matches.
     */
    private static View findRowWithTitle(View view, String title) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            TextView t = view.findViewById(R.id.title);
            // contentEquals compares character content, so a styled title still matches a plain
            // String.
            if (view.hasOnClickListeners() && t != null && title.contentEquals(t.getText())) {
                return view;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findRowWithTitle(group.getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void advancedUserCreatesAFolderThatAppearsOnDiskAndInTheList() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A lifetime purchase makes an advanced user, as Licensing stores it.
        ctx.getSharedPreferences("scorecreator", 0).edit().putBoolean("full_version", true).commit();
        SongsFragment fragment = startSongsTab();

        // When the menu button is hidden, the floating new-score button opens the same add menu.
        View menu = fragment.menuButton.getVisibility() == View.VISIBLE
                ? fragment.menuButton : fragment.newScoreButton;
        assertTrue(menu.performClick());
        idle();
        clickPopupItem(fragment.getString(R.string.menu_create_new_folder));
        // The create-folder item shows the inline name panel instead of a dialog.
        assertEquals(View.VISIBLE, fragment.newFolderLayout.getVisibility());

        fragment.folderNameField.setText("Rehearsal");
        // The OK button reads folderNameField. idle() lets the folder creation and list refresh
        // finish before the disk and list checks.
        assertTrue(fragment.requireView().findViewById(R.id.btnOkNewFolder).performClick());
        idle();

        // Folders live as directories under the files directory's Songs folder, so a folder named
        // Rehearsal becomes Songs/Rehearsal.
        File folder = new File(ctx.getFilesDir(), "Songs/Rehearsal");
        assertTrue(folder.isDirectory());
        assertTrue(fragment.songNames.contains("Rehearsal"));
        // The name panel closes once the folder has been made.
        assertEquals(View.GONE, fragment.newFolderLayout.getVisibility());
    }

    @Test
    public void deletingASongMovesItsFileToDeletedSongs() {
        Context ctx = RuntimeEnvironment.getApplication();
        startSongsTab();
        // A song saved in the first folder, then the app opened again from its launcher.
        Score saved = TestSongs.newSong("Old Tune", 96, app.model.KeySignature.TWO_SHARPS, 3);
        SongLibrary.getInstance().saveSong(saved, "My Songs", true);
        // The saved file is on disk but not yet in the library's list until reloadSongs rereads
        // the Songs folder.
        SongLibrary.getInstance().reloadSongs();
        // A second tab start gives a fragment built on the reloaded library.
        SongsFragment fragment = startSongsTab();
        ExpandableListView list = fragment.songList;
        // Find the first folder holding a song.
        String folderName = "My Songs";
        int group = fragment.songNames.indexOf(folderName);
        assertTrue(fragment.songNames.toString(), group >= 0);
        String song = "Old Tune";
        // The folder also holds the demo songs copied at first start.
        int child = fragment.songsByFolder.get(folderName).indexOf(song);
        assertTrue(child >= 0);
        File songFile = new File(ctx.getFilesDir(), "Songs/" + folderName + "/" + song);
        assertTrue(songFile.getPath(), songFile.exists());

        // The group is expanded first so the child row gets a flat position and a view.
        list.expandGroup(group);
        idle();
        // An exact 1080 by 4000 pixel layout makes the list create views for every row that fits,
        // so getChildAt can reach the song row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // The packed (group, child) position is turned into the list's flat adapter position.
        // Subtracting the first visible position gives the row's index among the list's child
        // views.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        assertNotNull(row);
        // An item click on a song row opens that song's card popup.
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
        idle();

        clickPopupItem(fragment.getString(R.string.menu_delete));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // Clicking the positive button of the confirm dialog is what performs the delete.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        idle();

        assertFalse(songFile.exists());
        File[] trashed = new File(ctx.getFilesDir(), "DeletedSongs").listFiles();
        assertNotNull(trashed);
        boolean found = false;
        for (File f : trashed) {
            // The trashed copy keeps the song name followed by " (" and a suffix. Only that prefix
            // is checked, so any suffix the delete adds passes.
            if (f.getName().startsWith(song + " (")) found = true;
        }
        assertTrue("song not in DeletedSongs", found);
        assertFalse(fragment.songsByFolder.get(folderName).contains(song));
    }

    /**
     * Saves a test song built by TestSongs into the given folder through the shared library. The
     * tab lists it only after reloadSongs and a new tab start.
     */
    private static void saveSong(String name, String folder) {
        Score song = TestSongs.newWholeRestSong(name, 96, app.model.KeySignature.TWO_SHARPS, 4);
        SongLibrary.getInstance().saveSong(song, folder, true);
    }

    /** Lays the list out so its rows exist as views. */
    private static void layOut(ExpandableListView list) {
        // Idles first so pending list changes, such as a group just expanded, are applied before
        // measuring. The fixed 4000 pixel height decides how many rows get views.
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** Taps a song row, which opens the song's card menu. */
    private static void tapSong(SongsFragment fragment, String folder, String song) {
        ExpandableListView list = fragment.songList;
        int group = fragment.songNames.indexOf(folder);
        assertTrue(fragment.songNames.toString(), group >= 0);
        int child = fragment.songsByFolder.get(folder).indexOf(song);
        // Passing the song name as the message makes a failing lookup name the missing song.
        assertTrue(song, child >= 0);
        list.expandGroup(group);
        layOut(list);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // The child index is relative to the first visible row. Rows beyond the laid-out height
        // have no view, and then the null check fails.
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        assertNotNull(row);
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
        idle();
    }

    /** Taps the edit button on a folder row, which opens the folder's card menu. */
    private static void tapFolderMenu(SongsFragment fragment, String folder) {
        // Folder rows are group rows, so no expansion is needed. The packed group position maps
        // the folder's index in songNames to its flat row.
        ExpandableListView list = fragment.songList;
        layOut(list);
        int flat = list.getFlatListPosition(
                ExpandableListView.getPackedPositionForGroup(fragment.songNames.indexOf(folder)));
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        // Each folder row carries its own edit button, and tapping it opens that folder's card
        // menu.
        assertTrue(row.findViewById(R.id.btnEdit).performClick());
        idle();
    }

    /** A tap on the visible part of any folder row's menu button opens that folder's menu, not the add menu. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void folderMenuButtonsTakeTheirTapsBesideTheAddButton() {
        // The first start is done before saving, so the saved folders sit beside those the app
        // makes on its own.
        startSongsTab();
        // Twelve folders holding one song each give enough folder rows for several edit buttons to
        // be on screen at this size.
        for (int i = 1; i <= 12; i++) saveSong("Tune", "Folder " + i);
        SongLibrary.getInstance().reloadSongs();
        SongsFragment fragment = startSongsTab();
        // Touches go to the decor view rather than the button, so any view drawn over or beside
        // the button gets the touch first, just as with a real finger.
        View root = fragment.requireActivity().getWindow().getDecorView();
        ExpandableListView list = fragment.songList;
        int tapped = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View edit = list.getChildAt(i).findViewById(R.id.btnEdit);
            Rect shown = new Rect();
            // Rows without an edit button, hidden ones, and ones fully clipped off screen are
            // skipped. getGlobalVisibleRect returns false when no part of the view is visible.
            if (edit == null || !edit.isShown() || !edit.getGlobalVisibleRect(shown)) continue;
            // Its upper and lower quarters, as a finger finds them.
            for (float y : new float[] {shown.top + shown.height() / 4f, shown.bottom - shown.height() / 4f}) {
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    // A down then an up at the same point with no movement is delivered as a tap.
                    root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, shown.exactCenterX(), y, 0));
                }
                idle();
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                assertTrue("a folder menu opens", popup != null && popup.isShowing());
                // The add menu holds the create-new-song item, so its absence shows the popup that
                // opened is a folder menu.
                assertEquals(null, findRowWithTitle(popup.getContentView(), fragment.getString(R.string.menu_create_new_song)));
                // Dismissing matters because the latest popup stays reachable afterwards. A later
                // tap that opened nothing would then find a popup that is no longer showing and
                // fail the check above.
                popup.dismiss();
            }
            tapped++;
        }
        // More than two buttons must have been tapped, so the test cannot pass by skipping every
        // row.
        assertTrue(tapped > 2);
    }

    /** Opens the Songs tab's add menu (the menu button, or the floating new-score button). */
    public static void openAddMenu(SongsFragment fragment) {
        View menu = fragment.menuButton.getVisibility() == View.VISIBLE
                ? fragment.menuButton : fragment.newScoreButton;
        assertTrue(menu.performClick());
        idle();
    }

    /**
     * Takes the oldest intent the activity started that has not yet been read. It returns null
     * when none is left, so each call consumes one intent.
     */
    private static Intent nextStarted(SongsFragment fragment) {
        return shadowOf(fragment.requireActivity()).getNextStartedActivity();
    }

    @Test
    public void listsSongsByFolderAndOpensOneInTheEditor() {
        startSongsTab();
        saveSong("Old Tune", "My Songs");
        saveSong("Anthem", "Choir");
        // The hymns folder's name is the localized resource string, so it is read the same way the
        // app reads it.
        String hymns = RuntimeEnvironment.getApplication().getString(R.string.hymns);
        saveSong("Abide With Me", hymns);
        SongLibrary.getInstance().reloadSongs();
        SongsFragment fragment = startSongsTab();

        // songNames holds the folder names in list order, one per group row.
        assertTrue(fragment.songNames.containsAll(Arrays.asList("My Songs", "Choir", hymns)));
        // A song of a resource folder gets the resource menu, which has no Delete.
        tapSong(fragment, hymns, "Abide With Me");
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertNotNull(findRowWithTitle(popup, fragment.getString(R.string.menu_open)));
        assertEquals(null, findRowWithTitle(popup, fragment.getString(R.string.menu_delete)));

        // A folder holding one saved song lists exactly that song.
        assertEquals(Arrays.asList("Anthem"), fragment.songsByFolder.get("Choir"));
        // My Songs also holds the demo songs of the first start, so only the presence of the saved
        // song is checked.
        assertTrue(fragment.songsByFolder.get("My Songs").contains("Old Tune"));

        tapSong(fragment, "Choir", "Anthem");
        clickPopupItem(fragment.getString(R.string.menu_open));
        Intent intent = nextStarted(fragment);
        assertNotNull(intent);
        assertEquals(SongEditingActivity.class.getName(), intent.getComponent().getClassName());
        // Opening a song stores its name and folder in AppSettings before the editor starts, and
        // the editor is launched with no extra naming the song.
        assertEquals("Anthem", AppSettings.getSelectedSongName());
        assertEquals("Choir", AppSettings.getSelectedFolderName());
    }

    @Test
    public void newSongOpensTheNewSongScreenUntilTheFreeLimit() {
        // The controller is kept so the same activity can be paused and resumed after the new song
        // is made.
        org.robolectric.android.controller.ActivityController<ApplicationTabLayoutActivity> tabs =
                Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible();
        idle();
        SongsFragment fragment = SongsFragment.instance;
        openAddMenu(fragment);
        clickPopupItem(fragment.getString(R.string.menu_create_new_song));
        Intent intent = nextStarted(fragment);
        assertEquals(NewSongActivity.class.getName(), intent.getComponent().getClassName());
        // The new song made there is listed when the tab comes back.
        NewSongActivity newSong = Robolectric.buildActivity(NewSongActivity.class, intent).setup().get();
        newSong.songNameEdit.setText("Fresh Tune");
        long now = android.os.SystemClock.uptimeMillis();
        // A down touch on the first instrument label, then a click on the first instrument of the
        // chooser's first group, gives the song an instrument before Done is pressed.
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0);
        newSong.instrumentLabel1.dispatchTouchEvent(down);
        newSong.instrumentChooserList.expandGroup(0);
        newSong.instrumentChooserList.performItemClick(null, newSong.instrumentChooserList.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        newSong.btnDonePressed(null);
        idle();
        // The spinner's current folder is the one the song was saved to, so the later lookup uses
        // it instead of a fixed name.
        String folder = (String) newSong.folderSpinner.getSelectedItem();
        // Pausing and resuming the same tab activity is enough for the fragment's lists to show
        // the song just saved.
        tabs.pause().resume();
        idle();
        assertTrue(fragment.songsByFolder.get(folder).contains("Fresh Tune"));

        // An unpaid user with 20 songs gets the limit message and no new-song screen.
        for (int i = 1; i <= 20; i++) saveSong("Song " + i, "My Songs");
        SongLibrary.getInstance().reloadSongs();
        fragment = startSongsTab();
        openAddMenu(fragment);
        clickPopupItem(fragment.getString(R.string.menu_create_new_song));
        // When the limit is reached, no screen is started and only the dialog appears.
        assertEquals(null, nextStarted(fragment));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The expected text is the limit string formatted with 20, the same way the app fills it.
        assertEquals(String.format(fragment.getString(R.string.app_free_version_limit_song_number), 20),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void renamesAndDeletesAFolder() {
        Context ctx = RuntimeEnvironment.getApplication();
        startSongsTab();
        saveSong("Anthem", "Choir");
        SongLibrary.getInstance().reloadSongs();
        SongsFragment fragment = startSongsTab();

        tapFolderMenu(fragment, "Choir");
        clickPopupItem(fragment.getString(R.string.menu_rename_folder));
        // Rename reuses the new-folder panel, prefilled with the folder's current name.
        assertEquals("Choir", fragment.folderNameField.getText().toString());
        fragment.folderNameField.setText("Chorus");
        assertTrue(fragment.requireView().findViewById(R.id.btnOkNewFolder).performClick());
        idle();
        // The rename moves the folder's songs with it, and the old directory is gone.
        assertTrue(new File(ctx.getFilesDir(), "Songs/Chorus/Anthem").exists());
        assertFalse(new File(ctx.getFilesDir(), "Songs/Choir").exists());
        assertTrue(fragment.songNames.contains("Chorus"));

        tapFolderMenu(fragment, "Chorus");
        clickPopupItem(fragment.getString(R.string.menu_delete_folder));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Deleting a folder also waits for the positive button of a confirm dialog.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        idle();
        assertFalse(new File(ctx.getFilesDir(), "Songs/Chorus").exists());
        String[] trashed = new File(ctx.getFilesDir(), "DeletedFolders").list();
        // A deleted folder is moved into DeletedFolders under a name starting with the folder
        // name. Exactly one entry is expected there.
        assertTrue(trashed != null && trashed.length == 1 && trashed[0].startsWith("Chorus"));
        assertFalse(fragment.songNames.contains("Chorus"));
    }

    @Test
    public void duplicatesMovesAndCopiesASong() {
        Context ctx = RuntimeEnvironment.getApplication();
        startSongsTab();
        saveSong("Old Tune", "My Songs");
        saveSong("Anthem", "Choir");
        SongLibrary.getInstance().reloadSongs();
        SongsFragment fragment = startSongsTab();

        tapSong(fragment, "My Songs", "Old Tune");
        clickPopupItem(fragment.getString(R.string.menu_duplicate));
        // Duplicating in the same folder adds " (2)" to the name, so Old Tune becomes Old Tune (2)
        // beside the original.
        assertTrue(new File(ctx.getFilesDir(), "Songs/My Songs/Old Tune (2)").exists());
        assertTrue(fragment.songsByFolder.get("My Songs").contains("Old Tune (2)"));

        tapSong(fragment, "My Songs", "Old Tune");
        clickPopupItem(fragment.getString(R.string.copy_to));
        assertEquals(View.VISIBLE, fragment.moveToFolderLayout.getVisibility());
        // The folder spinner follows songNames order, so a folder's index in songNames selects it.
        fragment.folderSpinner.setSelection(fragment.songNames.indexOf("Choir"));
        assertTrue(fragment.requireView().findViewById(R.id.btnOkMoveToFolder).performClick());
        idle();
        assertTrue(new File(ctx.getFilesDir(), "Songs/Choir/Old Tune").exists());
        // Copy To leaves the original in place, so the song now exists in both folders.
        assertTrue(new File(ctx.getFilesDir(), "Songs/My Songs/Old Tune").exists());

        tapSong(fragment, "My Songs", "Old Tune (2)");
        clickPopupItem(fragment.getString(R.string.move));
        fragment.folderSpinner.setSelection(fragment.songNames.indexOf("Choir"));
        assertTrue(fragment.requireView().findViewById(R.id.btnOkMoveToFolder).performClick());
        idle();
        assertTrue(new File(ctx.getFilesDir(), "Songs/Choir/Old Tune (2)").exists());
        // Move removes the song from its old folder after writing it into the new one.
        assertFalse(new File(ctx.getFilesDir(), "Songs/My Songs/Old Tune (2)").exists());
        assertTrue(fragment.songsByFolder.get("Choir").containsAll(Arrays.asList("Old Tune", "Old Tune (2)")));
    }

    @Test
    public void menuItemsStartTheirScreens() {
        startSongsTab();
        saveSong("Old Tune", "My Songs");
        SongLibrary.getInstance().reloadSongs();
        SongsFragment fragment = startSongsTab();
        // Each row pairs an add-menu item title resource with the activity that item must start.
        Object[][] routes = {
                {R.string.menu_import, SongImportingActivity.class},
                {R.string.scan_from_photo, PhotoSheetMusicRecognizerActivity.class},
                {R.string.import_pdf, PdfSheetMusicRecognizerActivity.class},
                {R.string.menu_backup, BackupActivity.class},
                {R.string.restore, RestoreActivity.class},
        };
        for (Object[] route : routes) {
            openAddMenu(fragment);
            // The table holds Objects, so the resource id is cast back to Integer before the title
            // is looked up.
            clickPopupItem(fragment.getString((Integer) route[0]));
            Intent intent = nextStarted(fragment);
            // The item title is the failure message, so a missing intent names the menu item.
            assertNotNull(fragment.getString((Integer) route[0]), intent);
            assertEquals(((Class<?>) route[1]).getName(), intent.getComponent().getClassName());
        }
        // Export and email from a song's card menu both open ExportActivity. They differ only in
        // the ACTION extra, which carries the clicked item's title.
        for (int title : new int[] {R.string.menu_export, R.string.menu_email}) {
            tapSong(fragment, "My Songs", "Old Tune");
            clickPopupItem(fragment.getString(title));
            Intent intent = nextStarted(fragment);
            assertEquals(ExportActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(fragment.getString(title), intent.getStringExtra("ACTION"));
        }
    }

    @Test
    public void olderHomeScreenListsTheSongs() {
        startSongsTab();
        saveSong("Old Tune", "My Songs");
        SongLibrary.getInstance().reloadSongs();
        MainActivity main = openOlderHomeScreen();
        ListView list = main.songList;
        // The first folder's songs: the demo songs of the first start and the saved one.
        assertEquals(6, list.getAdapter().getCount());
        int position = main.songNames.indexOf("Old Tune");
        assertEquals("Old Tune", list.getAdapter().getItem(position));

        // A tap opens the song in the editor.
        list.performItemClick(null, position, position);
        assertEquals(SongEditingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Old Tune", AppSettings.getSelectedSongName());
        // New song: the new song screen, or the limit message once the free user has 20 songs.
        main.btnNewSongPressed(null);
        assertEquals(NewSongActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Nineteen names are added to the screen's own list without writing files, taking it from
        // 6 to 25 entries, past the free limit.
        for (int i = 1; i < 20; i++) main.songNames.add("Song " + i);
        main.btnNewSongPressed(null);
        // With the limit reached, no activity is started and the limit dialog appears instead.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(String.format(main.getString(R.string.app_free_version_limit_song_number), 20),
                shadowOf(dialog).getMessage().toString());
    }

    /** A song whose file cannot be written (a '/' in its name, as a MusicXML title may hold) is not listed once the screen resumes. */
    @Test
    public void olderHomeScreenLeavesOutASongWhoseSaveFailed() {
        startSongsTab();
        MainActivity main = openOlderHomeScreen();
        // The save is attempted with a name holding a path separator, so no song file of that name
        // is written.
        saveSong("AC/DC", "My Songs");
        // onResume is called directly to make the screen reread its songs.
        main.onResume();
        assertFalse(main.songNames.contains("AC/DC"));
    }

    /** The older home screen's "..." menu: Import opens the import screen; the menu dims the list while it is open. */
    @Test
    public void olderHomeScreenMenuOpensTheImportScreen() {
        startSongsTab();
        MainActivity main = openOlderHomeScreen();
        ViewGroup bar = main.findViewById(R.id.appBarLayout);
        // The app bar's last child is tapped as the "..." menu button.
        assertTrue(bar.getChildAt(bar.getChildCount() - 1).performClick());
        idle();
        // The dimming overlay becomes visible while the menu popup is open.
        assertEquals(View.VISIBLE, main.alphaBackground.getVisibility());

        ListView items = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        int position = 0;
        // Scans the popup's adapter for the first MenuItem whose title matches the Import string.
        while (!main.getString(R.string.menu_import).contentEquals(
                ((android.view.MenuItem) items.getAdapter().getItem(position)).getTitle())) position++;
        items.performItemClick(null, position, items.getAdapter().getItemId(position));
        idle();
        assertEquals(SongImportingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Choosing an item closes the menu, and the dimming overlay is hidden again.
        assertEquals(View.GONE, main.alphaBackground.getVisibility());
    }

    /** The welcome screen's Songs button opens the older home screen. */
    private static MainActivity openOlderHomeScreen() {
        // A device always has a native library folder; Robolectric leaves it unset.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                RuntimeEnvironment.getApplication().getFilesDir().getPath();
        // The welcome screen must hand over an intent for MainActivity, and the older home screen
        // is then built from that same intent.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.btnSongsPressed(null);
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Reads the message of the last dialog shown. An older dialog still counts, so callers read it
     * right after the action that should raise a new one.
     */
    private static String alertMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void folderRulesAnswerWithTheirMessages() {
        startSongsTab();
        // A library of one folder: the demo folder made at first start is removed.
        File demo = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "Songs/" + RuntimeEnvironment.getApplication().getString(R.string.demo_features));
        // File.delete fails on a directory that still has files, so its files are removed first.
        for (File f : demo.listFiles()) f.delete();
        assertTrue(demo.delete());
        SongLibrary.getInstance().reloadSongs();
        SongsFragment fragment = startSongsTab();
        // After the reload only My Songs is left, which makes it the last folder.
        assertEquals(Arrays.asList("My Songs"), fragment.songNames);
        // Only advanced users create folders.
        openAddMenu(fragment);
        clickPopupItem(fragment.getString(R.string.menu_create_new_folder));
        // Without the advanced-user flag, creating a folder shows the upgrade message.
        assertEquals(fragment.getString(R.string.upgrade_to_advanced_user_to_create_folder), alertMessage());
        // The name panel stays hidden when folder creation is refused.
        assertEquals(View.GONE, fragment.newFolderLayout.getVisibility());
        // The last folder stays.
        tapFolderMenu(fragment, "My Songs");
        clickPopupItem(fragment.getString(R.string.menu_delete_folder));
        // Deleting the only folder is refused with a message, before any confirm dialog.
        assertEquals(fragment.getString(R.string.the_app_needs_at_least_one_folder), alertMessage());
        // A rename needs a new, non-empty name.
        tapFolderMenu(fragment, "My Songs");
        clickPopupItem(fragment.getString(R.string.menu_rename_folder));
        View ok = fragment.requireView().findViewById(R.id.btnOkNewFolder);
        fragment.folderNameField.setText("");
        assertTrue(ok.performClick());
        // An empty name is rejected with its own message.
        assertEquals(fragment.getString(R.string.folder_name_cannot_be_empty), alertMessage());
        fragment.folderNameField.setText("My Songs");
        assertTrue(ok.performClick());
        // Renaming a folder to its current name counts as a name that already exists.
        assertEquals(fragment.getString(R.string.folder_name_already_existed), alertMessage());
        // After a rejected name the panel stays open so the user can correct it, and the folder on
        // disk is untouched.
        assertEquals(View.VISIBLE, fragment.newFolderLayout.getVisibility());
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Songs/My Songs").isDirectory());
    }

    /** A MIDI file of 480 ticks a quarter note (4/4 by default) holding the notes {tick, length, pitch}. */
    private static byte[] midiFile(int[]... notes) throws Exception {
        // PPQ at 480 gives 480 ticks per quarter note, so a 4/4 bar is 1920 ticks.
        javax.sound.midi.Sequence midi = new javax.sound.midi.Sequence(javax.sound.midi.Sequence.PPQ, 480);
        javax.sound.midi.Track track = midi.createTrack();
        for (int[] note : notes) {
            // Each note is a note-on at velocity 90 on channel 0 at its start tick, and a note-off
            // at start plus length. For example, {960, 480, 76} sounds from tick 960 to tick 1440.
            track.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.NOTE_ON, 0, note[2], 90), note[0]));
            track.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.NOTE_OFF, 0, note[2], 0), note[0] + note[1]));
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Written as a type 1 MIDI file into memory.
        javax.sound.midi.MidiSystem.write(midi, 1, out);
        return out.toByteArray();
    }

    /** Imports the file with the Songs tab's Import, its smallest note picked by its label (null: the
     *  default), and gives the first staff's notes as "tick pitch ticks", " tied" added to a tied one. */
    private static java.util.List<String> importMidi(String name, byte[] midi, String smallestNote) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SongsFragment fragment = startSongsTab();
        openAddMenu(fragment);
        clickPopupItem(fragment.getString(R.string.menu_import));
        // The import screen is built from the intent the Import menu item started.
        SongImportingActivity picker = Robolectric.buildActivity(SongImportingActivity.class, nextStarted(fragment)).setup().get();
        picker.btnChooseFilePressed(null);
        // Choose File starts an activity for a result, and its intent is kept so the test can
        // answer it.
        Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
        File file = new File(ctx.getCacheDir(), name + ".mid");
        java.nio.file.Files.write(file.toPath(), midi);
        // FileProvider keeps the roots it read for the whole process; each test has new folders.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // The picked file is returned as a content URI from the app's FileProvider authority, as a
        // real file chooser would return it.
        shadowOf(picker).receiveResult(open, android.app.Activity.RESULT_OK, new Intent().setData(
                androidx.core.content.FileProvider.getUriForFile(ctx, "com.sc.scorecreator.email.file.provider", file)));
        picker.btnNextPressed(null);
        // Next opens the import options screen, built here from the intent it started.
        SongImportingOptionActivity options = Robolectric.buildActivity(SongImportingOptionActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        android.widget.Spinner sizes = options.smallestNoteSpinner;
        // Selects the spinner entry whose label equals smallestNote. A null label equals no entry,
        // so the default selection stays.
        for (int i = 0; i < sizes.getCount(); i++) {
            if (sizes.getItemAtPosition(i).equals(smallestNote)) sizes.setSelection(i);
        }
        options.btnDonePressed(null);
        idle();
        java.util.List<String> notes = new java.util.ArrayList<>();
        // Reads back the first staff of the song saved in the folder AppSettings now holds as
        // selected.
        app.model.Staff staff = SongLibrary.loadSong(name, AppSettings.getSelectedFolderName()).tracks.get(0);
        // The tick counter advances by every chord's length, rests included, so each note's tick
        // is its position from the start of the song.
        int tick = 0;
        for (app.model.Measure bar : staff.bars) {
            for (Object item : bar.notes) {
                app.model.Chord chord = (app.model.Chord) item;
                for (Object note : chord.notes) {
                    // Each note of a chord gets its own line, and rests are left out of the list.
                    if (!chord.isRest()) notes.add(tick + " " + ((app.model.Note) note).midiPitch(staff.clef) + " " + chord.getTicks() + (chord.slurred ? " tied" : ""));
                }
                tick += chord.getTicks();
            }
        }
        return notes;
    }

    /** After E5, C5 held from the fourth beat over the bar line comes in as a quarter tied to a quarter,
     *  saved so, and the MIDI export strikes it once. */
    @Test
    public void midiNoteHeldOverABarLineIsImportedTiedAndStruckOnce() throws Exception {
        // At 480 ticks a quarter, E5 (76) plays on beat three. C5 (72) starts on beat four at 1440
        // and runs 960 ticks to 2400, past the bar line at 1920. It is split into a quarter at
        // 1440 and a tied quarter at 1920.
        assertEquals(Arrays.asList("960 76 480", "1440 72 480", "1920 72 480 tied"),
                importMidi("Held Over", midiFile(new int[] {960, 480, 76}, new int[] {1440, 960, 72}), null));
        javax.sound.midi.Sequence exported = javax.sound.midi.MidiSystem.getSequence(
                TestSongs.exportByEmail(AppSettings.getSelectedFolderName(), "Held Over", 0, "Held Over.mid"));
        java.util.List<Long> struck = new java.util.ArrayList<>();
        // Every track is scanned, so the check holds however the export spreads its notes across
        // tracks.
        for (javax.sound.midi.Track track : exported.getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                javax.sound.midi.MidiMessage message = track.get(i).getMessage();
                // A note-on with velocity 0 acts as a note-off, so only note-ons with positive
                // velocity count as strikes of C5.
                if (message instanceof javax.sound.midi.ShortMessage && ((javax.sound.midi.ShortMessage) message).getCommand() == javax.sound.midi.ShortMessage.NOTE_ON
                        && ((javax.sound.midi.ShortMessage) message).getData1() == 72 && ((javax.sound.midi.ShortMessage) message).getData2() > 0) {
                    // Ticks are scaled to 480 per quarter, so an export at another resolution
                    // compares the same way. For example, tick 2880 at resolution 960 becomes
                    // 1440.
                    struck.add(track.get(i).getTick() * 480 / exported.getResolution());
                }
            }
        }
        // The tied C5 is struck once, at 1440, with no second strike at 1920.
        assertEquals(Arrays.asList(1440L), struck);
    }

    /** The smallest note labelled "1/8" puts notes a little off the grid on eighths: a dotted quarter
     *  and an eighth. */
    @Test
    public void smallestNoteChoiceGivesTheNoteValueItsLabelNames() throws Exception {
        // On a grid of eighths (240 ticks), a start at 0 and a length of 740 become 720, a dotted
        // quarter. A start at 760 and a length of 200 become a start at 720 and a length of 240,
        // each value going to its nearest multiple of 240.
        assertEquals(Arrays.asList("0 74 720", "720 76 240"),
                importMidi("Eighths", midiFile(new int[] {0, 740, 74}, new int[] {760, 200, 76}), "1/8"));
    }
}
