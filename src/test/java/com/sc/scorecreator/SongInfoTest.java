package com.sc.scorecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.MenuItem;
import android.widget.AbsoluteLayout;
import android.widget.PopupMenu;

import app.loops.SongLibrary;
import app.model.Chord;
import app.model.Accidental;
import app.model.ChordSymbol;
import app.model.Duration;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.NoteType;
import app.model.Score;
import app.model.ScoreRect;
import app.model.Staff;
import app.sound.SynthCalls;
import app.ui3.AppSettings;
import music.Localization;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** The song info screen, opened from the editor's menu: Done changes the open song as one step the editor undoes and redoes. */
@RunWith(RobolectricTestRunner.class)
public class SongInfoTest {

    @Before
    public void resetSettings() {
        AppSettings.originalLanguageCode = null;
        // Spinners report a set selection at their next layout, as on a device, not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void restoreSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static void idle() {
        TestSongs.idleMainLooper();
    }

    private static Score song(String name) {
        Score song = TestSongs.newSong(name, 100, KeySignature.TWO_SHARPS, 4);
        Staff staff = TestSongs.newStaff(Instrument.FLUTE, Mood.G, KeySignature.TWO_SHARPS, "Flute", "Fl.");
        staff.bars.add(TestSongs.newWholeNoteMeasure(song, 14));
        song.tracks.add(staff);
        return song;
    }

    private ActivityController<SongEditingActivity> controller;
    private SongEditingActivity editor;
    private Score song;

    private SongInfoEditingActivity openSongInfo() {
        return openSongInfo(song("Info Song"));
    }

    /** Opens the saved song in the editor, then the song info screen from the editor's menu. */
    private SongInfoEditingActivity openSongInfo(Score saved) {
        return openSongInfo(TestSongs.saveSongAndOpenInEditor(saved, "Info Folder"));
    }

    /** Opens the song info screen from the menu of the opened editor. */
    private SongInfoEditingActivity openSongInfo(ActivityController<SongEditingActivity> opened) {
        controller = opened;
        editor = controller.get();
        song = editor.getSong();

        // The editor's menu item "Edit song info" opens the screen.
        editor.findViewById(R.id.btnMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = null;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().equals(editor.getString(R.string.editor_menu_edit_song_info))) {
                item = menu.getMenu().getItem(i);
            }
        }
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(SongInfoEditingActivity.class.getName(), started.getComponent().getClassName());
        SongInfoEditingActivity screen = Robolectric.buildActivity(SongInfoEditingActivity.class, started).setup().visible().get();
        idle();
        assertEquals(song.name, screen.txtSongName.getText().toString());
        return screen;
    }

    /** Done closes the screen and the editor, back in front, applies the changes. */
    private void done(SongInfoEditingActivity screen) {
        screen.btnDonePressed(null);
        assertTrue(screen.isFinishing());
        controller.pause().resume();
        idle();
    }

    @Test
    public void nameTempoTimeInstrumentAndSplittingReachTheOpenSongAndAreUndoneAndRedone() {
        SongInfoEditingActivity screen = openSongInfo();
        screen.txtSongName.setText("Renamed Song");
        screen.txtTempo.setText("132");
        screen.cbNumerator.setSelection(2);
        screen.cbStaffSplitting.setSelection(1);
        // The instrument chooser puts its choice for the first row here.
        screen.trackInstruments[0] = Instrument.VIOLIN;
        idle();
        done(screen);

        assertEquals("Renamed Song", song.name);
        assertEquals(132, song.tempo);
        assertEquals("Renamed Song", editor.songNameLabel.getText().toString());
        assertEquals("= 132", editor.beatRowLabelBottom.getText().toString());
        Measure bar = (Measure) ((Staff) song.tracks.get(0)).bars.get(0);
        assertEquals(3, song.timeSignature.numerator);
        assertEquals(3, bar.timeSignature.numerator);
        assertEquals(1, editor.editState.undoStack.size());
        assertEquals(1, AppSettings.getSplitScreenMode());
        Staff staff = (Staff) song.tracks.get(0);
        assertEquals(1, song.tracks.size());
        assertEquals(Instrument.VIOLIN, staff.instrument);
        // Auto save writes the renamed song into its folder.
        Score saved = SongLibrary.loadSong("Renamed Song", "Info Folder");
        assertNotNull(saved);
        assertEquals(132, saved.tempo);
        assertFalse(SongLibrary.songFileExists("Info Song", "Info Folder"));

        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        idle();
        assertEquals("Info Song", song.name);
        assertEquals(100, song.tempo);
        assertEquals(100, ((Measure) ((Staff) song.tracks.get(0)).bars.get(0)).width);
        assertEquals("Info Song", editor.songNameLabel.getText().toString());
        assertEquals(Instrument.FLUTE, staff.instrument);
        assertEquals("Fl.", staff.marking);
        assertEquals(4, song.timeSignature.numerator);
        assertEquals(4, ((Measure) ((Staff) song.tracks.get(0)).bars.get(0)).timeSignature.numerator);

        editor.btnRedoPressed(editor.findViewById(R.id.btnRedo));
        idle();
        assertEquals("Renamed Song", song.name);
        assertEquals(132, song.tempo);
        assertEquals(3, song.timeSignature.numerator);
    }

    @Test
    public void keyChangeRespellsTheStavesAndIsUndone() {
        SongInfoEditingActivity screen = openSongInfo();
        // D major to C major, keeping the pitches.
        screen.cbKeySignature.setSelection(7);
        idle();
        assertEquals(View.VISIBLE, screen.cbTranspose.getVisibility());
        screen.cbTranspose.setSelection(2);
        done(screen);

        Measure bar = (Measure) ((Staff) song.tracks.get(0)).bars.get(0);
        assertEquals(KeySignature.NO_ACCIDENTALS, song.accidentals);
        assertEquals(KeySignature.NO_ACCIDENTALS, bar.getAccidentals());
        assertEquals(1, editor.editState.undoStack.size());

        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        idle();
        assertEquals(KeySignature.TWO_SHARPS, song.accidentals);
        assertEquals(KeySignature.TWO_SHARPS, bar.getAccidentals());
    }

    /** A key change keeping the pitches spells a chord's bass from its root: Gm7/Bb stays Gm7/Bb
     *  in G major. */
    @Test
    public void keyChangeKeepingThePitchesSpellsTheBassFromTheRoot() {
        Score saved = song("Bass Song");
        ChordSymbol name = new ChordSymbol();
        name.rootStep = "G";
        name.typeId = 6;
        name.bassStep = "B";
        name.bassAccidental = Accidental.FLAT;
        saved.tracks.get(0).bars.get(0).notes.get(0).extras = name;
        SongInfoEditingActivity screen = openSongInfo(saved);
        screen.cbKeySignature.setSelection(6);
        idle();
        screen.cbTranspose.setSelection(2);
        done(screen);
        assertEquals("Gm7/Bb", song.tracks.get(0).bars.get(0).notes.get(0).extras.toString());
    }

    /** The first staff's keys and, note by note, its pitches, each a staff step with its accidental. */
    private static String keysAndPitches(Score song) {
        StringBuilder text = new StringBuilder();
        for (Measure measure : song.tracks.get(0).bars) {
            text.append(measure.getAccidentals()).append(':');
            for (Chord chord : measure.notes) {
                for (Note note : chord.notes) text.append(' ').append(note.pitch).append(note.accidental);
            }
            text.append('\n');
        }
        return text.toString();
    }

    @Test
    public void transposingASongThatChangesKeyMovesEveryMeasureAndIsUndone() {
        // The key demo, C to D major up: C E G C, G C and (in D) D F# A D, A D move up a tone.
        SongInfoEditingActivity screen = openSongInfo(TestSongs.openDemoInEditor("Change key signature at middle song"));
        String before = keysAndPitches(song);
        assertEquals("NO_ACCIDENTALS: 7NONE 9NONE 11NONE 14NONE\nNO_ACCIDENTALS: 11NONE 7NONE\n"
                + "TWO_SHARPS: 8NONE 10NONE 12NONE 15NONE\nTWO_SHARPS: 12NONE 8NONE\n", before);
        screen.cbKeySignature.setSelection(Localization.indexOfKey(KeySignature.TWO_SHARPS));
        idle();
        screen.cbTranspose.setSelection(0);
        done(screen);
        assertEquals("TWO_SHARPS: 8NONE 10NONE 12NONE 15NONE\nTWO_SHARPS: 12NONE 8NONE\n"
                + "FOUR_SHARPS: 9NONE 11NONE 13NONE 16NONE\nFOUR_SHARPS: 13NONE 9NONE\n", keysAndPitches(song));

        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        idle();
        assertEquals(before, keysAndPitches(song));
    }

    @Test
    public void pickupTurnedOnIsInsertedAsTheFirstMeasureAndIsUndone() {
        SongInfoEditingActivity screen = openSongInfo();
        screen.swPickUpMeasure.setChecked(true);
        screen.cbPickupNumerator.setSelection(0);
        idle();
        done(screen);

        Staff staff = (Staff) song.tracks.get(0);
        assertTrue(song.hasPickup());
        assertEquals(2, staff.bars.size());
        assertEquals(1, ((Measure) staff.bars.get(0)).timeSignature.numerator);
        assertEquals(4, ((Measure) staff.bars.get(1)).timeSignature.numerator);
        assertEquals(1, editor.editState.undoStack.size());

        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        idle();
        assertFalse(song.hasPickup());
        assertEquals(1, staff.bars.size());
    }

    /** A staff added on the screen and the piano's companion staff get the others' measures in a
     *  song without sections; notes typed there stay there (their undo leaves the measures), "+"
     *  keeps the staves even, the file keeps them and undo takes the staves away again. */
    @Test
    public void addedStaffAndPianoCompanionGetTheOthersMeasures() {
        Score four = song("Four Bars");
        for (int pitch : new int[] {16, 18, 19}) {
            ((Staff) four.tracks.get(0)).bars.add(TestSongs.newWholeNoteMeasure(four, pitch));
        }
        TestSongs.setFreeVersionFormat(four);
        SongInfoEditingActivity screen = openSongInfo(four);
        screen.cbNumOfTracks.setSelection(1);
        idle();
        screen.trackInstruments[0] = Instrument.PIANO;
        screen.trackInstruments[1] = Instrument.FLUTE;
        done(screen);

        // Piano, its bass companion, the new flute: four measures each, in D major, each in its clef.
        assertEquals(3, song.tracks.size());
        for (int i = 0; i < 3; i++) {
            Measure last = (Measure) ((Staff) song.tracks.get(i)).bars.get(3);
            assertEquals(4, ((Staff) song.tracks.get(i)).bars.size());
            assertEquals(KeySignature.TWO_SHARPS, last.getAccidentals());
            assertEquals(i == 1 ? Mood.F : Mood.G, last.staffType);
        }

        // A tap in the flute's third measure selects it, a keypad key writes a note there.
        UIMusicStaff flute = (UIMusicStaff) editor.staffViews.get(2);
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) flute.getLayoutParams();
        touch(editor.editorScroll, params.x + flute.barlineXs.get(2) + 3, params.y + params.height / 2f - editor.editorScroll.getScrollY());
        touch(editor.controlView, editor.controlView.getLayoutParams().width / 8f * 2.5f, SongEditingActivity.density * 50);
        assertEquals(1, ((Measure) ((Staff) song.tracks.get(2)).bars.get(2)).notes.size());
        // Undone, the note leaves the flute its four measures; redone, it is back.
        editor.btnUndoPressed(null);
        assertEquals(4, ((Staff) song.tracks.get(2)).bars.size());
        editor.btnRedoPressed(null);
        assertEquals(1, ((Measure) ((Staff) song.tracks.get(2)).bars.get(2)).notes.size());
        editor.btnAddMeasurePressed(editor.findViewById(R.id.btnAddMeasure));
        Score saved = SongLibrary.loadSong("Four Bars", "Info Folder");
        for (int i = 0; i < 3; i++) {
            assertEquals(5, ((Staff) song.tracks.get(i)).bars.size());
            assertEquals(5, ((Staff) saved.tracks.get(i)).bars.size());
        }
        assertEquals(1, ((Measure) ((Staff) saved.tracks.get(2)).bars.get(2)).notes.size());

        for (int i = 0; i < 3; i++) {
            editor.btnUndoPressed(null);
        }
        assertEquals(1, song.tracks.size());
        assertEquals(4, ((Staff) song.tracks.get(0)).bars.size());
        assertEquals(Instrument.FLUTE, ((Staff) song.tracks.get(0)).instrument);
        editor.btnRedoPressed(null);
        editor.btnRedoPressed(null);
        assertEquals(1, ((Measure) ((Staff) song.tracks.get(2)).bars.get(2)).notes.size());
    }

    /** Swing chosen here is heard: Minuet in G's eighths at "Eighth notes" 66 % play long-short,
     *  the first of each pair 77 ticks longer (at tempo 110 after its first quarter note: 67 at
     *  545 ms, 69 at 905, 71 at 1090, 72 at 1451; straight 69 and 72 sound at 818 and 1364). */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void swingIsHeard() throws Exception {
        SongLibrary.getInstance().songFiles.clear();
        String mySongs = Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible().get().getString(R.string.my_songs);
        SongInfoEditingActivity screen = openSongInfo(SongLibrary.loadSong("Minuet in G", mySongs));
        screen.cbSwing.setSelection(1);
        screen.slSwingRatio.setProgress(16);
        idle();
        done(screen);
        assertEquals(66, song.swingRatio);

        SynthCalls.clear();
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        for (int i = 0; i < 60 && !SynthCalls.snapshot().contains("on 0 72"); i++) {
            Thread.sleep(50);
        }
        editor.stopPlayback();
        double t67 = ms("on 0 67"), t69 = ms("on 0 69"), t71 = ms("on 0 71");
        assertEquals(545, t67, 150);
        assertEquals(1090, t71, 150);
        // 360 ms from the long eighth to the short one, 185 ms from that to the next pair.
        assertEquals(175, (t69 - t67) - (t71 - t69), 85);
    }

    /** When the synthesizer got the call, in ms after the first note. */
    private static double ms(String call) {
        synchronized (SynthCalls.class) {
            return (SynthCalls.nanos.get(SynthCalls.calls.indexOf(call)) - SynthCalls.nanos.get(SynthCalls.calls.indexOf("on 0 74"))) / 1e6;
        }
    }

    private static void touch(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
