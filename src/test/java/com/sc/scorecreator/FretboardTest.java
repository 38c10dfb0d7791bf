package com.sc.scorecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.compat.TypedWrapper;
import app.dialog.FretboardPanel;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Mood;
import app.model.NoteEvent;
import app.model.Score;
import app.model.Staff;
import app.ui3.AppSettings;
import app.ui3.NoteRecorder;
import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fretboard of note entry mode 4: a string and fret touched on it goes to the editor's live recording. */
@RunWith(RobolectricTestRunner.class)
public class FretboardTest {

    @Before
    public void resetSettings() {
        AppSettings.originalLanguageCode = null;
    }

    @Test
    public void tapOnSecondStringThirdFretRecordsD4() {
        NoteRecorder recorder = openFretboard(Instrument.GUITAR);
        FretboardPanel panel = editor.fretboardPanel;
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(6, panel.getStringCount());
        // The strings are named from the staff's tuning, the highest (top) string first.
        assertEquals(Arrays.asList("E", "B", "G", "D", "A", "E"), panel.getStringNames());
        assertFalse(panel.getBanjoShortFifth());

        tap(panel, 2, 3);

        // The second string of standard tuning is B3 (59); its third fret is D4.
        List notes = (List) recorder.tracks.get(0);
        assertEquals(1, notes.size());
        assertEquals(62, ((NoteEvent) notes.get(0)).pitch);
    }

    /** A banjo staff strings the board with five strings, the fifth (G4) short, starting at the fifth fret. */
    @Test
    public void banjoFifthStringStartsAtTheFifthFret() {
        NoteRecorder recorder = openFretboard(Instrument.BANJO);
        FretboardPanel panel = editor.fretboardPanel;
        assertEquals(5, panel.getStringCount());
        assertEquals(Arrays.asList("D", "B", "G", "D", "G"), panel.getStringNames());
        assertTrue(panel.getBanjoShortFifth());

        // Its seventh fret is two frets up the short string: A4.
        tap(panel, 5, 7);

        List notes = (List) recorder.tracks.get(0);
        assertEquals(1, notes.size());
        assertEquals(69, ((NoteEvent) notes.get(0)).pitch);
    }

    private SongEditingActivity editor;

    /** Opens a one-staff song in the editor, recording live, with the fretboard of entry mode 4 shown and laid out 1000 x 400. */
    private NoteRecorder openFretboard(Instrument instrument) {
        Score song = TestSongs.newSong("Fretboard Song", 100, KeySignature.ONE_SHARP, 4);
        Staff staff = TestSongs.newStaff(instrument, Mood.G, KeySignature.ONE_SHARP, "Guitar", "Guitar");
        staff.bars.add(TestSongs.newWholeNoteMeasure(song, 10));
        song.tracks.add(staff);
        editor = TestSongs.saveSongAndOpenInEditor(song, "Fretboard Folder").get();
        NoteRecorder recorder = new NoteRecorder(0L, new TypedWrapper(new SongPlayer64(editor.currentSong, editor), 23));
        editor.activeTrackPlayer = recorder;
        editor.selectedTrackIndex = 0;
        // Entry mode 4 is set and the panels hidden as a touch on a tab staff's active note does.
        AppSettings.noteEntryMode = 4;
        editor.hideEditPanels();
        FretboardPanel panel = editor.fretboardPanel;
        TestSongs.idleMainLooper();
        panel.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 1000, 400);
        TestSongs.idleMainLooper();
        return recorder;
    }

    /** A quick tap in the middle of a string's band and a fret's cell. */
    private static void tap(FretboardPanel panel, int string, int fret) {
        // Strings share the height between 4dp and 14dp from the bottom; 22 frets share the width right of the 44dp nut.
        float d = SongEditingActivity.density;
        float y = 4 * d + (400 - 18 * d) / panel.getStringCount() * (string - 0.5f);
        float x = 44 * d + (1000 - 44 * d) / 22 * (fret - 0.5f);
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        TestSongs.idleMainLooper();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestSongs.idleMainLooper();
    }
}
