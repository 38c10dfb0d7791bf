/*
 * Checks under Robolectric that a first start of the tab activity lists five named tunes in the
 * "my songs" folder and fourteen feature demos in the demo folder, and that each one loads into a
 * score through SongLibrary. Setup clears two static fields before each test so that values left
 * by an earlier test do not carry over. The test reads both folders back through the songs
 * fragment's expandable list adapter, matching group titles to the localised folder names. It then
 * opens five feature demos and checks the model field that each one shows.
 */
package com.sc.scorecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListAdapter;

import app.loops.SongLibrary;
import app.model.Chord;
import app.model.DynamicsLevel;
import app.model.Measure;
import app.model.Score;
import app.score.SongsFragment;
import app.ui3.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The demo songs the app copies on its first start. */
@RunWith(RobolectricTestRunner.class)
public class DemoSongsTest {
    @Before
    public void resetSettings() {
        // Both fields are static; a leftover song map could make the list show entries from
        // another test instead of the ones this start copies.
        AppSettings.originalLanguageCode = null;
        SongLibrary.getInstance().songFiles.clear();
    }

    /**
     * Returns the child titles of the group whose title equals folder, in adapter order; the casts
     * assume groups and children are strings. A folder that is not a group fails with an
     * AssertionError instead of returning an empty list, so a missing folder is told apart from an
     * empty one.
     */
    private static List<String> listed(ExpandableListAdapter adapter, String folder) {
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (folder.equals(adapter.getGroup(g))) {
                String[] names = new String[adapter.getChildrenCount(g)];
                for (int c = 0; c < names.length; c++) names[c] = (String) adapter.getChild(g, c);
                return Arrays.asList(names);
            }
        }
        throw new AssertionError("no folder " + folder);
    }

    @Test
    public void firstStartListsTheDemoSongsAndFeatureDemos() {
        // setup() runs create, start and resume, and visible() attaches the window, so the
        // fragment exists before its static instance is read below.
        ApplicationTabLayoutActivity activity =
                Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible().get();
        // Idling the main looper runs posted work, such as filling the song list, before the
        // adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListAdapter adapter = SongsFragment.instance.songList.getExpandableListAdapter();

        // Folder titles come from string resources, so the lookup follows the current locale's
        // names rather than fixed text.
        String mySongs = activity.getString(R.string.my_songs);
        List<String> songs = listed(adapter, mySongs);
        for (String tune : new String[]{"Minuet in G", "Plaisir D'Amour", "Down By The Sally Gardens", "Greensleeves", "Danny Boy"}) {
            assertTrue(songs.toString(), songs.contains(tune));
            // Loading each tune from disk by name and folder, and finding bars in its first track,
            // shows that the copied file parses, not merely that its name is listed.
            Score score = SongLibrary.loadSong(tune, mySongs);
            assertNotNull(tune, score);
            assertFalse(tune, score.tracks.get(0).bars.isEmpty());
        }

        String demos = activity.getString(R.string.demo_features);
        List<String> features = listed(adapter, demos);
        // Exactly 14 children are listed, and the first 14 entries of featureLabels must each be
        // among them and load with score.name equal to the label, so featureLabels needs at least
        // 14 entries.
        assertEquals(14, features.size());
        for (int i = 0; i < 14; i++) {
            String name = SongLibrary.featureLabels[i];
            assertTrue(features.toString(), features.contains(name));
            Score score = SongLibrary.loadSong(name, demos);
            assertNotNull(name, score);
            assertEquals(name, score.name);
        }
        // Each feature is in its demo's model.
        List<Measure> bars = SongLibrary.loadSong("Lyrics", demos).tracks.get(0).bars;
        // Each check casts the first note of the first measure of track 0 to Chord, so a demo
        // whose first note is not a Chord fails with a ClassCastException.
        assertEquals("Sing", ((Chord) bars.get(0).getNotes().get(0)).getLyrics().get(0));
        bars = SongLibrary.loadSong("Chord symbols", demos).tracks.get(0).bars;
        assertEquals("C", ((Chord) bars.get(0).getNotes().get(0)).extras.rootStep);
        bars = SongLibrary.loadSong("Dynamics", demos).tracks.get(0).bars;
        assertEquals(DynamicsLevel.P, ((Chord) bars.get(0).getNotes().get(0)).dynamics);
        bars = SongLibrary.loadSong("Change time signature at middle song", demos).tracks.get(0).bars;
        // bars.get(2) is the third measure, the one whose time signature numerator must be 3.
        assertEquals(3, bars.get(2).timeSignature.numerator);
        bars = SongLibrary.loadSong("Two layers (voices)", demos).tracks.get(0).bars;
        // A non-empty aux note list in the first measure is the second voice of the two-layer
        // demo.
        assertFalse(bars.get(0).getAuxNotes().isEmpty());
    }
}
