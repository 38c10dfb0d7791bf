/*
 * Drives two home screens under Robolectric and checks what their background jobs leave in the
 * song library and the course state. Each test builds the tab screen, then the screen under test,
 * runs a task on the test thread and idles the main looper so anything posted back finishes before
 * the assertions.
 */
package com.sc.scorecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import app.billing.SongDownloadTask;
import app.course.CourseState;
import app.loops.SongLibrary;
import app.model.Score;
import app.ui3.BackgroundTask;

import app.ui3.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs of the home screens: importing a bundled song collection and opening the mixing course practice song. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** Each test starts as a fresh process does: the first screen initialises the settings. */
    @Before
    public void resetSettings() {
        AppSettings.originalLanguageCode = null;
    }


    @Test
    public void importsABundledCollection() {
        // Built only for its setup side effects; the controller is not kept.
        Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup();
        ResourcesActivity activity = Robolectric.buildActivity(ResourcesActivity.class).setup().get();
        String folder = activity.getString(R.string.english_folk_songs);

        // Calling run() directly imports the bundled file, the first folder name plus ".sbk", on
        // the test thread.
        new SongDownloadTask(activity, ResourcesActivity.folderNames[0] + ".sbk", folder).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SongLibrary.songFileExists("Mary Had A Little Lamb", folder));
        Score song = SongLibrary.loadSong("Mary Had A Little Lamb", folder);
        assertNotNull(song);
        assertEquals(1, song.tracks.size());
    }

    @Test
    public void practiceSongIsSavedAndHandedToTheSongsTab() {
        Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup();
        MixingCourseActivity activity = Robolectric.buildActivity(MixingCourseActivity.class).setup().get();
        assertEquals(3, activity.courseManager.groupTitles.size());

        // The handler is bound to the main looper, so the task's result arrives there and needs
        // the idle below.
        new BackgroundTask(activity, null, new Handler(Looper.getMainLooper())).run();
        shadowOf(Looper.getMainLooper()).idle();

        // The Songs tab reads this flag with the saved song name and folder; the course screen
        // finishing shows it handed over.
        assertTrue(CourseState.openSongPending);
        assertTrue(SongLibrary.songFileExists(CourseState.songName, CourseState.folderName));
        assertTrue(activity.isFinishing());
    }
}
