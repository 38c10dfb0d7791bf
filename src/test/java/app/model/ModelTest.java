/*
 * Runs under Robolectric and checks that a two-staff song in 3 time survives a save and load
 * through the SongLibrary singleton, including text fields with markup characters, folder listing
 * after a reload, and the free-license defaults. Before each test, setUp points
 * AppSettings.appContext at the Robolectric application and creates a Songs directory in its files
 * dir. The song and rest helpers build the fixture with the TestSongs factories. pitches reduces a
 * chord to a sorted pitch list so that chords can be compared without regard to note order.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.sc.scorecreator.TestSongs.newChord;
import static com.sc.scorecreator.TestSongs.newMeasure;
import static com.sc.scorecreator.TestSongs.newSong;
import static com.sc.scorecreator.TestSongs.newStaff;

import android.content.Context;

import app.licensing.Licensing;
import app.loops.SongFileUtils;
import app.loops.SongLibrary;
import app.ui3.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Songs saved through the library come back unchanged; folders are listed; free limits hold. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The static context is set again before each test, so any code that reads it gets this
        // test's Robolectric application; mkdirs below leaves an existing directory alone.
        AppSettings.appContext = context;
        new File(context.getFilesDir(), "Songs").mkdirs();
    }

    /**
     * Builds a rest chord in layer 1 with the given value, so rests can be placed in newMeasure
     * next to chords made by newChord.
     */
    private static Chord rest(NoteType value) {
        Chord rest = Chord.createRest();
        rest.layer = 1;
        rest.noteValue = value;
        return rest;
    }

    /**
     * Tempo 96, two sharps, numerator 3; the round trip expects denominator 4 back. Every bar on
     * both staves holds a half plus a quarter, which is three quarters and fills one 3-beat bar.
     * Upper staff on the G clef: a half chord of 28, 30 and 32, then a slurred quarter on 32 sung
     * "Hel-"; next bar a half on 32 sung "lo", then a quarter rest. Lower staff on the F clef: a
     * half of 21 and 25 with a quarter rest, then a quarter rest with a half of 14 and 21.
     */
    private static Score song(String name) {
        Score song = newSong(name, 96, KeySignature.TWO_SHARPS, 3);

        Staff upper = newStaff(Instrument.PIANO, Mood.G, KeySignature.TWO_SHARPS, "Right", "Right");
        // The slurred quarter and the following half share pitch 32 and split one word across
        // their lyrics, so the slur and both lyrics must round-trip together.
        Chord tiedOut = newChord(NoteType.QUARTER, 32);
        tiedOut.slurred = true;
        tiedOut.lyrics.add("Hel-");
        Chord tiedIn = newChord(NoteType.HALF, 32);
        tiedIn.lyrics.add("lo");
        upper.bars.add(newMeasure(song, Mood.G, newChord(NoteType.HALF, 28, 30, 32), tiedOut));
        upper.bars.add(newMeasure(song, Mood.G, tiedIn, rest(NoteType.QUARTER)));

        Staff lower = newStaff(Instrument.PIANO, Mood.F, KeySignature.TWO_SHARPS, "Left", "Left");
        lower.bars.add(newMeasure(song, Mood.F, newChord(NoteType.HALF, 21, 25), rest(NoteType.QUARTER)));
        lower.bars.add(newMeasure(song, Mood.F, rest(NoteType.QUARTER), newChord(NoteType.HALF, 14, 21)));

        song.tracks.add(upper);
        song.tracks.add(lower);
        return song;
    }

    /**
     * Narrows each note's pitch to int and sorts ascending (a null comparator means natural
     * order), so two chords match whenever they hold the same pitches in any order.
     */
    private static List<Integer> pitches(Chord chord) {
        ArrayList<Integer> pitches = new ArrayList<>();
        for (Note note : chord.notes) {
            pitches.add((int) note.pitch);
        }
        pitches.sort(null);
        return pitches;
    }

    @Test
    public void savedSongLoadsBackUnchanged() {
        Score original = song("Round Trip");
        SongLibrary.getInstance().saveSong(original, "Folder A", true);

        Score loaded = SongLibrary.loadSong("Round Trip", "Folder A");

        assertNotNull(loaded);
        assertEquals("Round Trip", loaded.name);
        assertEquals(96, loaded.tempo);
        assertEquals(KeySignature.TWO_SHARPS, loaded.accidentals);
        assertEquals(3, loaded.timeSignature.numerator);
        assertEquals(4, loaded.timeSignature.denominator);
        assertEquals(2, loaded.tracks.size());
        assertEquals(Mood.G, loaded.tracks.get(0).clef);
        assertEquals(Mood.F, loaded.tracks.get(1).clef);
        // Walks staff, then measure, then chord. The casts show that bars and notes hold a wider
        // element type than Measure and Chord.
        for (int s = 0; s < 2; s++) {
            Staff before = original.tracks.get(s);
            Staff after = loaded.tracks.get(s);
            assertEquals(before.bars.size(), after.bars.size());
            for (int m = 0; m < before.bars.size(); m++) {
                Measure mb = (Measure) before.bars.get(m);
                Measure ma = (Measure) after.bars.get(m);
                assertEquals(3, ma.timeSignature.numerator);
                assertEquals(KeySignature.TWO_SHARPS, ma.accidentals);
                assertEquals(mb.notes.size(), ma.notes.size());
                for (int c = 0; c < mb.notes.size(); c++) {
                    Chord cb = (Chord) mb.notes.get(c);
                    Chord ca = (Chord) ma.notes.get(c);
                    assertEquals(cb.noteValue, ca.noteValue);
                    assertEquals(cb.isRest(), ca.isRest());
                    assertEquals(pitches(cb), pitches(ca));
                    assertEquals(cb.slurred, ca.slurred);
                    assertEquals(cb.lyrics, ca.lyrics);
                }
            }
        }
        // Bar 0, chord 1 of the upper staff is the slurred quarter. The loop's equality checks
        // would also pass if both sides lost the slur, so it is asserted true here directly.
        Chord tied = (Chord) ((Measure) loaded.tracks.get(0).bars.get(0)).notes.get(1);
        assertTrue(tied.slurred);
        assertEquals(Arrays.asList("Hel-"), tied.lyrics);
    }

    @Test
    public void staffNamesWithQuotesAndAmpersandsLoadBack() {
        Score original = song("Names");
        // The ampersand, quotes and angle bracket must be escaped and restored by whatever text
        // format the library writes.
        original.tracks.get(0).label = "Violin & Viola";
        original.tracks.get(0).marking = "\"Vl.\" <div>";
        SongLibrary.getInstance().saveSong(original, "Folder A", true);

        Score loaded = SongLibrary.loadSong("Names", "Folder A");

        assertNotNull(loaded);
        assertEquals("Violin & Viola", loaded.tracks.get(0).label);
        assertEquals("\"Vl.\" <div>", loaded.tracks.get(0).marking);
        // A staff count of still 2 shows that the escaped text did not cut off the staff after it.
        assertEquals(2, loaded.tracks.size());
    }

    @Test
    public void libraryListsBothFolders() {
        // The singleton carries over between calls. reloadSongs runs after both saves so that
        // songNames and songFiles reflect the two folders; songFiles maps a folder to a raw list
        // of song names.
        SongLibrary library = SongLibrary.getInstance();
        library.saveSong(song("First"), "Folder A", true);
        library.saveSong(song("Second"), "Folder B", true);

        library.reloadSongs();

        assertTrue(library.songNames.contains("Folder A"));
        assertTrue(library.songNames.contains("Folder B"));
        assertTrue(((List) library.songFiles.get("Folder A")).contains("First"));
        assertTrue(((List) library.songFiles.get("Folder B")).contains("Second"));
    }

    @Test
    public void unpaidUserKeepsTheFreeLimit() {
        // Nothing in this test sets up a license, so the app reports the limited version and a
        // multiplier of 1.
        assertFalse(Licensing.isFullVersion());
        assertEquals(1, SongFileUtils.getLicensedMultiplier());
    }
}
