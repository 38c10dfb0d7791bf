package app.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.loops.SongLibrary;
import app.model.Score;
import app.ui3.AppSettings;
import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The Songs tab's menu jobs, run from the launcher screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SongsTabTest {

    @Before
    public void resetSettings() {
        AppSettings.originalLanguageCode = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SongsFragment startSongsTab() {
        Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible().get();
        idle();
        SongsFragment fragment = SongsFragment.instance;
        assertNotNull(fragment);
        return fragment;
    }

    /** Clicks the item with the given title in the card popup last shown. */
    private static void clickPopupItem(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup menu shown", popup);
        View item = findRowWithTitle(popup.getContentView(), title);
        assertNotNull("no menu item " + title, item);
        assertTrue(item.performClick());
        idle();
    }

    private static View findRowWithTitle(View view, String title) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            TextView t = view.findViewById(R.id.title);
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

        View menu = fragment.menuButton.getVisibility() == View.VISIBLE
                ? fragment.menuButton : fragment.newScoreButton;
        assertTrue(menu.performClick());
        idle();
        clickPopupItem(fragment.getString(R.string.menu_create_new_folder));
        assertEquals(View.VISIBLE, fragment.newFolderLayout.getVisibility());

        fragment.folderNameField.setText("Rehearsal");
        assertTrue(fragment.requireView().findViewById(R.id.btnOkNewFolder).performClick());
        idle();

        File folder = new File(ctx.getFilesDir(), "Songs/Rehearsal");
        assertTrue(folder.isDirectory());
        assertTrue(fragment.songNames.contains("Rehearsal"));
        assertEquals(View.GONE, fragment.newFolderLayout.getVisibility());
    }

    @Test
    public void deletingASongMovesItsFileToDeletedSongs() {
        Context ctx = RuntimeEnvironment.getApplication();
        startSongsTab();
        // A song saved in the first folder, then the app opened again from its launcher.
        Score saved = new Score();
        saved.name = "Old Tune";
        saved.version = "4.3";
        saved.tempo = 96;
        saved.accidentals = app.model.KeySignature.TWO_SHARPS;
        saved.timeSignature = new app.model.Duration((byte) 3, (byte) 4);
        saved.format = new app.model.ScoreRect();
        saved.format.style = saved.timeSignature;
        SongLibrary.getInstance().saveSong(saved, "My Songs", true);
        SongLibrary.getInstance().reloadSongs();
        SongsFragment fragment = startSongsTab();
        ExpandableListView list = fragment.songList;
        // Find the first folder holding a song.
        String folderName = "My Songs";
        int group = fragment.songNames.indexOf(folderName);
        assertTrue(fragment.songNames.toString(), group >= 0);
        String song = "Old Tune";
        assertEquals(0, fragment.songsByFolder.get(folderName).indexOf(song));
        File songFile = new File(ctx.getFilesDir(), "Songs/" + folderName + "/" + song);
        assertTrue(songFile.getPath(), songFile.exists());

        list.expandGroup(group);
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        assertNotNull(row);
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
        idle();

        clickPopupItem(fragment.getString(R.string.menu_delete));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        idle();

        assertFalse(songFile.exists());
        File[] trashed = new File(ctx.getFilesDir(), "DeletedSongs").listFiles();
        assertNotNull(trashed);
        boolean found = false;
        for (File f : trashed) {
            if (f.getName().startsWith(song + " (")) found = true;
        }
        assertTrue("song not in DeletedSongs", found);
        assertFalse(fragment.songsByFolder.get(folderName).contains(song));
    }
}
