package com.sc.scorecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.loops.SongFileUtils;
import app.loops.SongLibrary;
import app.model.Score;
import app.ui3.AppSettings;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The new song screen: Done writes a song file with the chosen instruments and time signature, or refuses a bad name. */
@RunWith(RobolectricTestRunner.class)
public class NewSongTest {
    /** Each test starts as a fresh process does: the first screen initialises the settings. */
    @Before
    public void resetSettings() {
        AppSettings.originalLanguageCode = null;
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    /** Opens the instrument chooser from a row's label and picks child `child` of group `group`. */
    private static void chooseInstrument(NewSongActivity activity, TextView label, int group, int child) {
        touch(label);
        assertEquals(View.VISIBLE, activity.instrumentChooserLayout.getVisibility());
        ExpandableListView list = activity.instrumentChooserList;
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NewSongActivity openNewSongScreen() {
        Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup();
        NewSongActivity activity = Robolectric.buildActivity(NewSongActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static File songsFolder(String folder) {
        return new File(AppSettings.appContext.getFilesDir(), "Songs/" + folder);
    }

    @Test
    public void createsATwoInstrumentSongInThreeFour() throws Exception {
        NewSongActivity activity = openNewSongScreen();
        String folder = (String) activity.folderSpinner.getSelectedItem();
        assertNotNull(folder);

        activity.songNameEdit.setText("Waltz For Two");
        // Two tracks: the second instrument row comes into view.
        assertTrue("track count spinner offers 2 tracks",
                activity.numOfTracksSpinner.getAdapter().getCount() >= 2);
        activity.numOfTracksSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.instrumentRow2.getVisibility());
        chooseInstrument(activity, activity.instrumentLabel1, 0, 0); // violin
        chooseInstrument(activity, activity.instrumentLabel2, 0, 2); // cello
        // 3/4: the "other" segment, numerator 3, denominator 4.
        touch(activity.otherTimeSigLabel);
        assertEquals(View.VISIBLE, activity.numericTimeSigLayout.getVisibility());
        activity.numeratorSpinner.setSelection(2);
        activity.denominatorSpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();

        activity.btnDonePressed(null);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.new_song_message),
                shadowOf(dialog).getMessage().toString());

        File file = new File(songsFolder(folder), "Waltz For Two");
        assertTrue(file.isFile());
        List songs = (List) SongLibrary.getInstance().songFiles.get(folder);
        assertTrue(songs.contains("Waltz For Two"));

        Score song;
        try (Reader in = new FileReader(file)) {
            song = SongFileUtils.parseSong(in);
        }
        assertEquals(2, song.tracks.size());
        assertEquals(3, song.timeSignature.numerator);
        assertEquals(4, song.timeSignature.denominator);
    }

    @Test
    public void rejectsANameWithAForbiddenCharacter() {
        NewSongActivity activity = openNewSongScreen();
        String folder = (String) activity.folderSpinner.getSelectedItem();
        String[] before = songsFolder(folder).list();
        int countBefore = before == null ? 0 : before.length;

        activity.songNameEdit.setText("Bad/Name");
        activity.btnDonePressed(null);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(String.format(activity.getString(R.string.song_name_cannot_contain_characters),
                        "< > : \" / \\ | ? *"),
                shadowOf(dialog).getMessage().toString());
        String[] after = songsFolder(folder).list();
        assertEquals(countBefore, after == null ? 0 : after.length);
        assertFalse(new File(songsFolder(folder), "Bad").exists());
        assertFalse(new File(songsFolder(folder), "Bad/Name").exists());
    }
}
