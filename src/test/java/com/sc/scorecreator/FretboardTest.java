package com.sc.scorecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.FretboardPanel;
import app.loops.SongLibrary;
import app.model.Clip;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Mood;
import app.model.NoteEvent;
import app.model.Score;
import app.model.Staff;
import app.model.Track;
import app.score.TrackListView;
import app.ui3.AppSettings;
import app.ui3.NoteRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The fretboard of note entry mode 4: a string and fret touched on it goes to the editor's live recording of a MIDI track. */
@RunWith(RobolectricTestRunner.class)
public class FretboardTest {

    @Before
    public void resetSettings() throws Exception {
        AppSettings.originalLanguageCode = null;
        TestSongs.midiServiceWithoutDevices();
    }

    /** A tap on a guitar staff asks whether to enter notes on the fretboard; Yes makes it the entry mode. */
    @Test
    public void heldSecondStringThirdFretRecordsD4AsLongAsHeld() throws Exception {
        openSong(Instrument.GUITAR);
        // The first tap on a tab staff explains it, the next one asks about the fretboard.
        TestSongs.tapFirstChord(editor, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSongs.tapFirstChord(editor, 0);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.fretboard_mode_question), shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSongs.idleMainLooper();
        assertEquals(4, AppSettings.noteEntryMode);

        FretboardPanel panel = editor.fretboardPanel;
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(6, panel.getStringCount());
        // The strings are named from the staff's tuning, the highest (top) string first.
        assertEquals(Arrays.asList("E", "B", "G", "D", "A", "E"), panel.getStringNames());
        assertFalse(panel.getBanjoShortFifth());

        NoteRecorder recorder = recordMidiTrack();
        tap(panel, 2, 3, 400);

        // The second string of standard tuning is B3 (59); its third fret is D4, sounding while held
        // (from 0.1 s to 0.4 s: about 240 ticks at 100).
        List notes = (List) recorder.tracks.get(recorder.tracks.size() - 1);
        assertEquals(1, notes.size());
        assertEquals(62, ((NoteEvent) notes.get(0)).pitch);
        assertTrue(((NoteEvent) notes.get(0)).duration > 100);
        // Record again stops the song; the take is a clip of the MIDI track, in the saved file too.
        editor.keyboardView2.recordButton.performClick();
        assertFalse(editor.isPlaying);
        Clip take = (Clip) ((Track) SongLibrary.loadSong("Fretboard Song", "Fretboard Folder").midiTracks.get(0)).clips.get(0);
        assertEquals(62, ((NoteEvent) take.events.get(0)).pitch);
        // Played within the song's one measure of 1920 ticks (2.4 s at 100), counted from the take's start.
        assertTrue(((NoteEvent) take.events.get(0)).tick < 1920);
    }

    /** A banjo staff strings the board with five strings, the fifth (G4) short, starting at the fifth fret. */
    @Test
    public void banjoFifthStringStartsAtTheFifthFret() throws Exception {
        openSong(Instrument.BANJO);
        TestSongs.tapFirstChord(editor, 0);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The fretboard chosen in the entry-mode chooser of the editor's menu.
        TestSongs.pickMenuItem(editor, R.id.btnMore, editor.getString(R.string.change_note_entry_mode));
        editor.firstRadioButton.performClick();
        ViewGroup chooser = (ViewGroup) editor.chooseNoteEntryModeLayout;
        chooser.getChildAt(chooser.getChildCount() - 1).performClick();
        TestSongs.idleMainLooper();

        FretboardPanel panel = editor.fretboardPanel;
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(5, panel.getStringCount());
        assertEquals(Arrays.asList("D", "B", "G", "D", "G"), panel.getStringNames());
        assertTrue(panel.getBanjoShortFifth());

        NoteRecorder recorder = recordMidiTrack();
        // Its seventh fret is two frets up the short string: A4.
        tap(panel, 5, 7, 0);

        List notes = (List) recorder.tracks.get(recorder.tracks.size() - 1);
        assertEquals(1, notes.size());
        assertEquals(69, ((NoteEvent) notes.get(0)).pitch);
        // Played to its end (one measure, 2.4 s), the song stops by itself and the take is a clip of the MIDI track.
        for (int i = 0; i < 100 && editor.isPlaying; i++) {
            Thread.sleep(50);
            TestSongs.idleMainLooper();
        }
        assertFalse(editor.isPlaying);
        assertEquals(1, ((Track) editor.currentSong.midiTracks.get(0)).clips.size());
    }

    private SongEditingActivity editor;

    /** Opens a song of one staff of the instrument and a MIDI track in the editor. */
    private void openSong(Instrument instrument) {
        Score song = TestSongs.newSong("Fretboard Song", 100, KeySignature.ONE_SHARP, 4);
        TestSongs.setFreeVersionFormat(song);
        Staff staff = TestSongs.newStaff(instrument, Mood.G, KeySignature.ONE_SHARP, "Guitar", "Guitar");
        staff.bars.add(TestSongs.newWholeNoteMeasure(song, 10));
        song.tracks.add(staff);
        song.midiTracks.add(new Track("Strings"));
        editor = TestSongs.saveSongAndOpenInEditor(song, "Fretboard Folder").get();
    }

    /** Opens the track panel from the editor's menu, arms the MIDI track and presses record: the song plays and
     *  the live recorder records, the notes of this take in its last list; the fretboard is then laid out 1000 x 400. */
    private NoteRecorder recordMidiTrack() {
        TestSongs.pickMenuItem(editor, R.id.btnMenu, R.id.menu_item_audio_tracks);
        TrackListView tracks = editor.keyboardView2;
        ArrayList<View> arm = new ArrayList<>();
        ((View) tracks.trackHeaders.get(0)).findViewsWithText(arm, editor.getString(R.string.midi_record), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        arm.get(0).performClick();
        tracks.recordButton.performClick();
        TestSongs.idleMainLooper();
        assertTrue(editor.isPlaying);
        FretboardPanel panel = editor.fretboardPanel;
        panel.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 1000, 400);
        TestSongs.idleMainLooper();
        return editor.activeTrackPlayer;
    }

    /** A touch in the middle of a string's band and a fret's cell, let go after about holdMillis (0: a quick tap). */
    private static void tap(FretboardPanel panel, int string, int fret, long holdMillis) throws InterruptedException {
        // Strings share the height between 4dp and 14dp from the bottom; 22 frets share the width right of the 44dp nut.
        float d = SongEditingActivity.density;
        float y = 4 * d + (400 - 18 * d) / panel.getStringCount() * (string - 0.5f);
        float x = 44 * d + (1000 - 44 * d) / 22 * (fret - 0.5f);
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        TestSongs.idleMainLooper();
        // Held past 100 ms, the fret sounds while the finger stays on it.
        for (int i = 0; i < holdMillis / 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
        TestSongs.idleMainLooper();
    }
}
