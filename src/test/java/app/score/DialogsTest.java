/*
 * Robolectric tests that open songs in the editor and drive its dialogs and panels through menu
 * picks, taps, drags and button clicks, then check the song model, the undo stack, the views, the
 * synth calls and the exported files. Static helpers build each song in memory: melody staves,
 * chord symbols, section marks, MIDI tracks with clips or takes, and audio tracks. They save it
 * and open it in the editor, or press a clip-bar action on the track panel. After almost every
 * action the main looper is idled so that handlers posted to the UI thread have run before
 * anything is asserted. Many tests follow one pattern: act, expect exactly one more undo step,
 * press Undo, expect the old state. Playback, bouncing, previews and audio imports run off the UI
 * thread, so those tests poll with real sleeps and bounded loops.
 */
package app.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.R;
import music.Localization;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.TestSongs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import app.model.LoopInfo;
import app.loops.LoopLibrary;
import app.loops.SongLibrary;
import app.loops.SongFileUtils;
import app.bounce.BounceStaffDialog;
import app.model.Accidental;
import app.model.AudioClip;
import app.model.AutomationLane;
import app.model.Accidental;
import app.model.Chord;
import app.model.ChordSymbol;
import app.model.Clip;
import app.model.CursorPosition;
import app.model.Duration;
import app.model.DynamicsLevel;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.KeySignature;
import app.model.Measure;
import app.model.MidiMessage;
import app.model.Mood;
import app.model.Note;
import app.model.NoteEvent;
import app.model.NoteType;
import app.model.PatternSetting;
import app.model.RhythmArranger;
import app.model.Score;
import app.model.SongSettings;
import app.model.ScoreRect;
import app.model.Staff;
import app.model.Track;
import app.model.Track2;
import app.ui3.AppSettings;
import app.sound.SynthCalls;
import layout.AutomationLaneView;
import layout.DrumGridView;
import layout.NoteEditorView;

/** The editor's dialogs, each opened from the editor where the code opens it, doing its main job. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Runs before every test. AppSettings.originalLanguageCode is a static field, so a value one
     * test sets would otherwise still be there in the next test of the same JVM.
     */
    @Before
    public void resetSettings() {
        AppSettings.originalLanguageCode = null;
    }

    /** A song of one piano staff with the given number of one-chord measures. */
    private static Score song(String name, int measures) {
        // Each measure gets its own whole-note pitch, starting at 10: three measures give pitches
        // 10, 11 and 12. The song's measure count is the array length, which the insert and delete
        // tests later count through measureCount().
        int[] pitches = new int[measures];
        for (int i = 0; i < measures; i++) {
            pitches[i] = 10 + i;
        }
        // Every song helper below starts from this one-staff piano song with no key signature, so
        // track 0 is always the melody staff.
        return TestSongs.newPianoMelodySong(name, KeySignature.NO_ACCIDENTALS, pitches);
    }

    /** A song of one piano staff whose measures each start a section. */
    private static Score songOfSections(String name, int measures) {
        // An endingNumber of 1 on a measure is what these tests use to mark a section start.
        // Marking every measure makes each measure its own section, so a 3-measure song lists
        // three sections.
        Score song = song(name, measures);
        for (Measure measure : song.tracks.get(0).bars) {
            measure.endingNumber = 1;
        }
        return song;
    }

    /** Saves the song and opens it in the editor as the Songs tab does. */
    private static SongEditingActivity openEditor(Score song) {
        // All tests save into the "Dialogs" folder. Later reloads (SongLibrary.loadSong,
        // openSavedSongInEditor, exportByEmail) look the song up by that folder and the song's
        // name.
        return TestSongs.saveSongAndOpenInEditor(song, "Dialogs").get();
    }

    private static void tap(View view, float x, float y) {
        // Both events share the same down time t, and the up comes 50 ms after the down, so the
        // view sees a short single tap rather than a long press.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs the click and selection handlers that the touch posted.
        // Without it, the next assertion would still see the state from before the tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A drag from (x1, y1) to (x2, y2) in one move. */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        // A single ACTION_MOVE jumps straight from the start point to the end point, so the view
        // sees only the two ends of the drag and no path in between.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view shows with a size, wholly on the screen. */
    private static void assertWhollyShown(View view) {
        // getGlobalVisibleRect fills in only the part of the view that is on screen and returns
        // false when none of it is.
        android.graphics.Rect visible = new android.graphics.Rect();
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && view.getGlobalVisibleRect(visible));
        // Comparing "width x height" strings means a view clipped by a parent or by the screen
        // edge fails, and both sizes appear in the failure message.
        assertEquals(view.getWidth() + "x" + view.getHeight(), visible.width() + "x" + visible.height());
    }

    @Test
    public void automationPointsAddedInTheLaneAreKeptOnDoneAndUndone() {
        SongEditingActivity editor = openEditor(song("Automation Song", 2));
        TestSongs.tapStaff(editor, 0);
        TestSongs.pickMenuItem(editor, R.id.btnMenu, R.id.menu_item_automation);
        shadowOf(Looper.getMainLooper()).idle();
        // The editor keeps its AutomationDialog in the recordingHelper field. The menu pick shows
        // it, and the field is read back here to reach its views.
        AutomationDialog dialog = editor.recordingHelper;
        assertEquals(View.VISIBLE, dialog.dialogView.getVisibility());
        // A song of one staff gives the track spinner exactly one entry.
        assertEquals(1, dialog.trackSpinner.getCount());

        // A tap in the lane, right of the gutter and below the ruler, adds a volume point.
        AutomationLaneView lane = dialog.laneView;
        // A zero height would mean the lane was never laid out, and the tap below would then land
        // outside it.
        assertTrue(lane.getHeight() > 0);
        // The x offset of 40 puts the tap to the right of the lane's gutter, and half the height
        // keeps it inside the point area. Together they make the tap add a point instead of
        // hitting a label.
        tap(lane, lane.getGutterWidth() + 40, lane.getHeight() / 2f);
        // The dialog's default lane is "volume", and the single tap adds its one point.
        assertEquals("volume", lane.getLane().name);
        assertEquals(1, lane.getLane().points.size());
        Staff staff = editor.currentSong.tracks.get(0);
        // While the dialog is open the edit lives only in the lane view; the staff's lyricLines
        // list stays empty until Done.
        assertTrue(staff.lyricLines.isEmpty());

        // Done turns the edited lane into one undoable step on the staff.
        int steps = editor.editState.undoStack.size();
        dialog.dialogView.findViewById(R.id.btnDoneAutomation).performClick();
        assertEquals(View.GONE, dialog.dialogView.getVisibility());
        // Done stores the edited lane as an AutomationLane in the staff's lyricLines list, keeping
        // its single point.
        assertEquals(1, ((AutomationLane) staff.lyricLines.get(0)).points.size());
        assertEquals(steps + 1, editor.editState.undoStack.size());
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // One undo removes the whole lane again, so the lane was added to the staff as a single
        // step.
        assertTrue(staff.lyricLines.isEmpty());
    }

    private static CursorPosition oneBarGrid() {
        ArrayList bars = new ArrayList();
        // The test below asserts 16 cells, which is 1920 / 120. A hit placed in cell 4 reads back
        // at tick 480, which is 4 × 120.
        bars.add(new int[]{0, 1920, 480});
        // One 4/4 bar in sixteenths: 16 cells.
        return new CursorPosition(1920, 120, new ArrayList(), bars);
    }

    @Test
    public void insertMeasuresAddsThreeMeasuresAsOneUndoableStep() {
        // Insert measures: a 2-measure song, 3 inserted, gives 2 + 3 = 5 measures.
        SongEditingActivity editor = openEditor(song("Insert Song", 2));
        TestSongs.pickMenuItem(editor, R.id.btnMenu, SongEditingActivity.insertMeasuresLabel);
        // The InsertMeasuresDialog is held in the editor's clefState field.
        InsertMeasuresDialog dialog = editor.clefState;
        assertTrue(dialog.dialogView.isShown());
        // The seek bar's progress is the number of measures to insert.
        dialog.measureSeekBar.setProgress(3);
        dialog.dialogView.findViewById(R.id.btnInsertMeasures).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, editor.currentSong.measureCount());
        assertEquals(View.GONE, dialog.dialogView.getVisibility());
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // One undo takes all three new measures away, back to 2.
        assertEquals(2, editor.currentSong.measureCount());

        // Opened again, the dialog shows again.
        TestSongs.pickMenuItem(editor, R.id.btnMenu, SongEditingActivity.insertMeasuresLabel);
        // The same dialog object is shown again, so closing it with Insert must leave it in a
        // state that can be reopened.
        assertTrue(dialog.dialogView.isShown());
    }

    @Test
    public void insertMeasuresAfterTheLastMeasureAppendsThem() {
        SongEditingActivity editor = openEditor(song("Append Song", 2));
        // Selecting bar 1, the last of the two, and then choosing "after" puts the new measures at
        // the end. Two inserted give 2 + 2 = 4.
        editor.activeSelection = editor.currentSong.tracks.get(0).bars.get(1);
        TestSongs.pickMenuItem(editor, R.id.btnMenu, SongEditingActivity.insertMeasuresLabel);
        InsertMeasuresDialog dialog = editor.clefState;
        dialog.afterButton.performClick();
        dialog.measureSeekBar.setProgress(2);
        dialog.dialogView.findViewById(R.id.btnInsertMeasures).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, editor.currentSong.measureCount());
    }

    /** A two-measure song with the chord C on each measure, as the accompaniment needs. */
    private static Score songWithChords(Score song) {
        for (Measure measure : song.tracks.get(0).bars) {
            // Each measure's first chord gets a C root at half-beat 0, so every measure of the
            // song carries a chord symbol, as the accompaniment needs.
            ChordSymbol symbol = new ChordSymbol();
            symbol.rootStep = "C";
            symbol.halfBeatIndex = 0;
            // Any extra the chord held before is replaced by the chord symbol.
            measure.notes.get(0).extras = symbol;
        }
        return song;
    }

    private static Score songWithChords(String name) {
        // The default is a 2-measure song with a C on each measure.
        return songWithChords(song(name, 2));
    }

    /** Opens the editor on the song and creates its accompaniment from the menu's panel. */
    private static SongEditingActivity openEditorWithAccompaniment(Score song) {
        // The song passed in is expected to have chords on every measure, so the menu pick opens
        // the panel straight away and Done runs with the panel's defaults. Songs with missing
        // chords raise a question first; see answerChordQuestion.
        SongEditingActivity editor = openEditor(song);
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_create_accompaniment);
        // Done builds the accompaniment. The idle lets the staves it adds appear before the caller
        // goes on.
        editor.accompanimentMixer.doneButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** Picks the menu's accompaniment and answers its chord question ("Add chords" or "Continue"). */
    private static void answerChordQuestion(SongEditingActivity editor) {
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_create_accompaniment);
        // The positive button is "Add chords" or "Continue", depending on which question the song
        // raised. Either answer leads on to the accompaniment panel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accompanimentCreatedFromTheDialogAsOneUndoableStep() {
        SongEditingActivity editor = openEditor(songWithChords("Band Song"));
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_create_accompaniment);
        shadowOf(Looper.getMainLooper()).idle();
        AccompanimentDialog dialog = editor.accompanimentMixer;
        // A song with chords on every measure opens the panel with no question first.
        assertTrue(dialog.root.isShown());
        // With nothing chosen yet, the instrument chips start with only the piano selected.
        assertEquals("[piano]", dialog.instrumentChips.selectedKeys().toString());
        dialog.doneButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dialog.root.getVisibility());
        Score current = editor.currentSong;
        assertTrue(current.accompaniment != null);
        // The accompaniment's piano adds at least one staff after the melody.
        assertTrue(current.tracks.size() > 1);
        assertTrue(current.hasAccompanimentTrack());
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // One undo removes every staff the accompaniment added, leaving only the melody.
        assertEquals(1, editor.currentSong.tracks.size());
    }

    /** The accompaniment's chord questions open its panel: "Add chords" for a song without
     *  chords, "Continue" for one with a measure left without. */
    @Test
    public void accompanimentChordQuestionsOpenThePanel() {
        // This song has no chord symbols at all, so the menu asks "Add chords" first.
        SongEditingActivity editor = openEditor(song("No Chords Band Song", 2));
        answerChordQuestion(editor);
        assertTrue(editor.accompanimentMixer.root.isShown());

        Score song = songWithChords("Some Chords Band Song");
        // Removing the chord from the second measure leaves one measure without a chord, which
        // raises the "Continue" question instead.
        song.tracks.get(0).bars.get(1).notes.get(0).extras = null;
        // A fresh editor is opened on the second song; the first editor is no longer used.
        editor = openEditor(song);
        answerChordQuestion(editor);
        assertTrue(editor.accompanimentMixer.root.isShown());
    }

    /** The accompaniment panel, opened through "Add chords", shows the choices it holds; opened
     *  again after a 2-measure intro and outro, it shows their fixed labels and no outro chords. */
    @Test
    public void accompanimentPanelShowsItsChoicesAndTheSongsIntroAndOutro() {
        SongEditingActivity editor = openEditor(song("Marked Band Song", 2));
        answerChordQuestion(editor);
        AccompanimentDialog panel = editor.accompanimentMixer;
        // Default choices: the first harmony tile and the second density tile start selected.
        assertTrue(panel.harmonyTiles[0].isSelected() && panel.densityTiles[1].isSelected());
        // The simple-chords label is drawn in the sc_on_brand colour when the panel opens.
        assertEquals(editor.getColor(R.color.sc_on_brand), panel.simpleChordsLabel.getCurrentTextColor());
        // Item 1 of each spinner is the 2-measure intro and outro. The idle lets the spinners'
        // posted onItemSelected callbacks reach the panel before Done.
        panel.introSpinner.setSelection(1);
        panel.outroSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        panel.doneButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The panel is opened a second time, now on a song that already has an intro and an outro.
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_create_accompaniment);
        shadowOf(Looper.getMainLooper()).idle();
        // When the song already has an intro and outro, fixed labels take the place of the
        // spinners, and the outro-chords row is hidden.
        assertTrue(panel.introFixedLabel.isShown() && panel.outroFixedLabel.isShown());
        assertFalse(panel.introSpinner.isShown() || panel.outroSpinner.isShown() || panel.outroChordsRow.isShown());
    }

    /** An accompaniment made again, with a 2-measure intro and outro chosen each time, keeps the
     *  song's one intro and one outro. */
    @Test
    public void accompanimentMadeAgainKeepsOneIntroAndOutro() {
        SongEditingActivity editor = openEditor(songWithChords("Again Band Song"));
        // The accompaniment is made twice on the same editor, with the same choices each time.
        for (int time = 0; time < 2; time++) {
            TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_create_accompaniment);
            AccompanimentDialog panel = editor.accompanimentMixer;
            panel.introSpinner.setSelection(1);
            panel.outroSpinner.setSelection(1);
            panel.doneButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Two measures plus a 2-measure intro and a 2-measure outro give 6, on both passes. A
            // second intro and outro added on the second pass would give 10.
            assertEquals(6, editor.currentSong.measureCount());
        }
    }

    /** An accompaniment made with a short ending, made again after the song is reopened, shows
     *  that ending, and Done keeps it. */
    @Test
    public void accompanimentMadeAgainKeepsItsEnding() {
        SongEditingActivity editor = openEditor(songWithChords("Ending Band Song"));
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_create_accompaniment);
        // Ending item 1 is the short ending, read back below as fadeType "short".
        editor.accompanimentMixer.endingSpinner.setSelection(1);
        editor.accompanimentMixer.doneButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The song is reopened from its saved file, so the ending chosen above must have been
        // saved after the first Done.
        editor = TestSongs.openSavedSongInEditor("Dialogs", "Ending Band Song").get();
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_create_accompaniment);
        // The reopened panel starts on the saved ending rather than on the default.
        assertEquals(1, editor.accompanimentMixer.endingSpinner.getSelectedItemPosition());
        editor.accompanimentMixer.doneButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("short", editor.currentSong.accompaniment.fadeType);
        // The ending is checked both in memory and in the song loaded from disk after the second
        // Done.
        assertEquals("short", SongLibrary.loadSong("Ending Band Song", "Dialogs").accompaniment.fadeType);
    }

    /** Turns on the accompaniment panel's instrument tiles of these keys, presses Done and plays
     *  the song (its measures at tempo 300) to its end; returns the synth's calls. */
    private static List<String> accompanyAndPlay(SongEditingActivity editor, String... instruments) throws Exception {
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_create_accompaniment);
        AccompanimentDialog panel = editor.accompanimentMixer;
        for (String key : instruments) {
            // The chip tiles and their keys are parallel lists, so a key's index in keys gives its
            // tile. A key missing from keys gives index -1, and the get throws.
            panel.instrumentChips.tiles.get(panel.instrumentChips.keys.indexOf(key)).performClick();
        }
        panel.doneButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every melody measure's width is set to 300 before playback starts.
        for (Measure measure : editor.currentSong.tracks.get(0).bars) measure.width = 300;
        // Clearing first means the snapshot below holds only this playback's synth calls.
        SynthCalls.clear();
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        // The loop runs until the editor stops playing or 100 rounds have passed. Each round
        // advances the looper clock 50 ms and also sleeps 50 ms for the player's own thread, so
        // the wait is bounded at about 5 s.
        for (int i = 0; i < 100 && editor.isPlaying; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return SynthCalls.snapshot();
    }

    /** The Ballad piano's right hand (channel 1) and the guitar (channel 3) play the chord's tones,
     *  and the loop library lists the style's chord ("comp") loop. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void accompanimentChordInstrumentsPlayTheChordTones() throws Exception {
        SongEditingActivity editor = openEditor(songWithChords("Comp Band Song"));
        List<String> calls = accompanyAndPlay(editor, "guitar");
        // The trailing space in "on 1 " keeps note-ons of channels 10 to 15 from matching channel
        // 1.
        for (String channel : new String[]{"on 1 ", "on 3 "}) {
            int count = 0;
            for (String call : calls) {
                if (!call.startsWith(channel)) continue;
                count++;
                // The text after the channel prefix is the pitch number. Taken mod 12 it must be
                // 0, 4 or 7, the pitch classes of C, E and G: for example 64 % 12 = 4 is an E.
                int pitchClass = Integer.parseInt(call.substring(channel.length())) % 12;
                assertTrue(call, pitchClass == 0 || pitchClass == 4 || pitchClass == 7);
            }
            // At least six matching note-ons are required on each channel, so the pitch check
            // cannot pass on an empty list.
            assertTrue(channel + calls, count >= 6);
        }
        // The library is built directly on the editor's root layout and song, without going
        // through the track panel.
        LoopLibraryDialog library = new LoopLibraryDialog(editor.rootLayout, editor.getSong(), 0, -1, 0, null);
        library.searchField.setText("ballad comp");
        // refreshList recomputes filteredLoops from the search text before its first entry is
        // read.
        library.refreshList();
        assertEquals("style.ballad.comp", ((LoopInfo) library.filteredLoops.get(0)).loopName);
    }

    /** The arpeggio's last note, written as a half tied to an eighth, sounds once and is drawn tied
     *  (the eighth tied from the half); the drum staff's kit is the same after reopening the song. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void accompanimentSplitNoteSoundsOnceAndTheKitSurvivesReopening() throws Exception {
        SongEditingActivity editor = openEditor(songWithChords("Arpeggio Band Song"));
        List<String> calls = accompanyAndPlay(editor, "piano", "arpeggio", "drums");
        // Track 1 is the first accompaniment staff; bars.get(1) is its last bar.
        List<Chord> last = editor.currentSong.tracks.get(1).bars.get(1).notes;
        // A half note (960 ticks, at 480 ticks a quarter) plus an eighth (240) gives 1200 ticks
        // for the written pair.
        assertEquals(1200, last.get(3).getDurationTicks() + last.get(4).getDurationTicks());
        // The tie mark is set on the eighth, the note tied from the half; the half itself carries
        // none.
        assertTrue(last.get(4).slurred && !last.get(3).slurred);
        int ons = 0;
        for (String call : calls) if (call.startsWith("on 1 ")) ons++;
        // Twelve note-ons on channel 1 over the whole song. If the tied eighth were struck again,
        // the count would be 13.
        assertEquals(12, ons);

        // Track 2 is the drum staff; its key index stands for the kit and must come back the same
        // after reopening.
        int kit = editor.currentSong.tracks.get(2).getKeyIndex();
        assertEquals(Instrument.DRUM, editor.currentSong.tracks.get(2).instrument);
        // The reopened song is read from the file the editor saved.
        Score reopened = TestSongs.openSavedSongInEditor("Dialogs", "Arpeggio Band Song").get().currentSong;
        assertEquals(kit, reopened.tracks.get(2).getKeyIndex());
    }

    /** The Ballad drums of the "Chord symbols" demo roll through the beat before the last bar: the
     *  roll sounds its 16 hits, 30 ticks apart, as the export writes it, besides the kit's other hits. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void accompanimentDrumRollPlaysItsHits() throws Exception {
        // Uses a shipped demo song instead of one built by a helper.
        SongEditingActivity editor = TestSongs.openDemoInEditor("Chord symbols").get();
        List<String> calls = accompanyAndPlay(editor, "piano", "drums");
        List<Chord> chords = new ArrayList<>();
        for (Measure measure : editor.currentSong.tracks.get(1).bars) {
            for (Chord chord : measure.notes) {
                chords.add(chord);
                // Grace notes are collected as well, so that every notated hit on the staff is
                // counted.
                if (chord.graceNotes != null) chords.addAll(chord.graceNotes);
            }
        }
        // The roll is the staff's first chord marked with a TREMOLO ornament.
        Chord roll = chords.stream().filter(chord -> chord.ornament == app.model.Ornament.TREMOLO).findFirst().get();
        // This is the synth call expected for each hit at the roll's pitch, computed with the
        // NEUTRAL mood.
        String snare = "on 9 " + roll.notes.get(0).midiPitch(app.model.Mood.NEUTRAL);
        // Counts the other chords that strike the same pitch. Rests and tied chords are left out
        // because they do not sound a new hit.
        long others = chords.stream().filter(chord -> chord != roll && !chord.isRest() && !chord.tied
                && chord.notes.stream().anyMatch(note -> note.pitch == roll.notes.get(0).pitch)).count();
        // A roll lasting 480 ticks and sounding 16 hits puts them 480 / 16 = 30 ticks apart.
        assertEquals(480, roll.getTicks());
        // Every call at that pitch is either one of the 16 roll hits or one hit of another chord
        // counted above.
        assertEquals(others + 16, calls.stream().filter(snare::equals).count());
    }

    /** The help's close button (the editor's help panel). */
    private static void closeHelp(SongEditingActivity editor) {
        ((ViewGroup) editor.findViewById(R.id.helpTitle).getParent()).getChildAt(1).performClick();
    }

    /** The help of "Suggest chords" and of "Create accompaniment", closed, brings its dialog back. */
    @Test
    public void chordAndAccompanimentDialogsComeBackAfterTheirHelp() {
        SongEditingActivity editor = openEditor(songWithChords("Help Band Song"));
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_suggest_chords);
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_create_accompaniment);
        // The two arrays run in parallel: dialog i is closed with help button i.
        View[] dialogs = {editor.suggestChordsDialog.root, editor.accompanimentMixer.root};
        int[] helps = {R.id.btnSuggestChordsHelp, R.id.btnCreateAccompanimentHelp};
        for (int i = 0; i < 2; i++) {
            // Opening a dialog's help hides the dialog while the help panel is up.
            dialogs[i].findViewById(helps[i]).performClick();
            assertFalse(dialogs[i].isShown());
            closeHelp(editor);
            // Closing the help shows that same dialog again.
            assertTrue(dialogs[i].isShown());
        }
    }

    /** "Record audio" opens again after its help and after Cancel. */
    @Test
    public void recordAudioOpensAgainAfterItsHelpAndCancel() {
        SongEditingActivity editor = openEditor(song("Record Again Song", 2));
        TestSongs.tapStaff(editor, 0);
        // Three rounds: the first goes through the help, the next two through Cancel, and every
        // round starts by picking the menu item again.
        for (int time = 0; time < 3; time++) {
            TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_record_audio);
            View dialog = editor.audioRecordingDialog.dialogView;
            assertTrue(dialog.isShown());
            // First its help is opened and closed, then it is cancelled.
            if (time == 0) {
                // Closing this help does not show the recording dialog again, unlike the chord
                // dialogs above. The next round's menu pick must reopen it.
                editor.audioRecordingDialog.helpButton.performClick();
                closeHelp(editor);
            } else {
                editor.audioRecordingDialog.cancelButton.performClick();
            }
            // After either exit the dialog is hidden, and the next round checks that it opens
            // again.
            assertFalse(dialog.isShown());
        }
    }

    @Test
    public void accompanimentPreviewStartsFromThePanel() throws Exception {
        SongEditingActivity editor = openEditor(songWithChords("Preview Song"));
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_create_accompaniment);
        AccompanimentDialog dialog = editor.accompanimentMixer;
        // The rendered preview file plays as any media file of 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        dialog.previewButton.performClick();
        // The previewPlaying flag is set on the click itself, before the preview has been
        // rendered.
        assertTrue(dialog.previewPlaying);
        // The player is created only once the rendered file is ready, so the test waits up to 100
        // × 50 ms for it while idling the UI thread.
        for (int i = 0; i < 100 && editor.accompanimentPlayer.player == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(editor.accompanimentPlayer.player.isPlaying());
        // A second click on the same button stops the preview and clears the flag.
        dialog.previewButton.performClick();
        assertFalse(dialog.previewPlaying);
    }

    @Test
    public void accompanimentDeletedFromTheMenuAfterItsQuestion() {
        SongEditingActivity editor = openEditorWithAccompaniment(songWithChords("Delete Band Song"));
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_delete_accompaniment);
        // The delete happens only after the question's positive answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.currentSong.hasAccompanimentTrack());
        assertEquals(1, editor.currentSong.tracks.size());
    }

    @Test
    public void accompanimentConvertedToStavesFromTheMenu() {
        SongEditingActivity editor = openEditorWithAccompaniment(songWithChords("Convert Band Song"));
        // The staff count is taken while the accompaniment is still present.
        int staves = editor.currentSong.tracks.size();
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_convert_accompaniment);
        editor.convertDialog.root.findViewById(R.id.btnOkConvertAccompaniment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.currentSong.hasAccompanimentTrack());
        // The count is unchanged because the accompaniment's own staves remain and become ordinary
        // staves, while the accompaniment itself is gone.
        assertEquals(staves, editor.currentSong.tracks.size());
    }

    @Test
    public void convertedAccompanimentWritesNoSignTheKeyGives() {
        // F major, chords Dm | Bb | F/A | C7: the piano hands play B flats, which the key gives.
        Score song = TestSongs.newPianoMelodySong("Key Band Song", KeySignature.ONE_FLAT, 12, 13, 12, 11);
        String[] roots = {"D", "B", "F", "C"};
        // These type ids and roots make the chords named in the comment above.
        int[] types = {2, 1, 1, 5};
        for (int i = 0; i < 4; i++) {
            ChordSymbol symbol = new ChordSymbol();
            symbol.rootStep = roots[i];
            // Only the second chord (i == 1) gets a flat root.
            symbol.rootAccidental = i == 1 ? Accidental.FLAT : Accidental.NONE;
            symbol.typeId = types[i];
            // Only the third chord gets a bass note.
            symbol.bassStep = i == 2 ? "A" : null;
            symbol.halfBeatIndex = 0;
            song.tracks.get(0).bars.get(i).notes.get(0).extras = symbol;
        }
        SongEditingActivity editor = openEditorWithAccompaniment(song);
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_convert_accompaniment);
        editor.convertDialog.root.findViewById(R.id.btnOkConvertAccompaniment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int keyFlats = 0;
        // Staff 0 is the melody, so the check covers only the converted staves after it.
        for (Staff staff : editor.currentSong.tracks.subList(1, editor.currentSong.tracks.size())) {
            for (Measure measure : staff.bars) {
                for (Chord chord : measure.notes) {
                    for (Object note : chord.notes) {
                        // No converted note may carry an explicit flat, since the key signature
                        // already gives it.
                        assertTrue(((Note) note).accidental != Accidental.FLAT);
                        // A note counts when its step within the octave (pitch % 7) is one of the
                        // degrees the key changes. Rests are skipped.
                        if (!chord.isRest() && Localization.getKeyDegrees(KeySignature.ONE_FLAT).contains(((Note) note).pitch % 7)) keyFlats++;
                    }
                }
            }
        }
        // At least one note on the key's flatted step must exist, so the no-flat check above was
        // made on real notes.
        assertTrue(keyFlats > 0);
    }

    /** In the Songs tab's MIDI export the accompaniment turns ff where the melody's ff follows its half tied over into measure 2 (2880), not under the tie (1920). */
    @Test
    public void accompanimentTakesTheMelodysDynamicAfterItsTieInTheMidiExport() throws Exception {
        // A 3-measure song; its second measure is rewritten below.
        Score song = song("Loud Band Song", 3);
        Chord tied = TestSongs.newChord(NoteType.HALF, 10), loud = TestSongs.newChord(NoteType.HALF, 11);
        // slurred is the tie mark here: the first half is tied into the second half.
        tied.slurred = true;
        loud.dynamics = DynamicsLevel.FF;
        Measure second = song.tracks.get(0).bars.get(1);
        // Measure 2 now holds exactly the two halves. Each chord's bar is set to this measure so
        // the chord and the measure agree.
        second.notes.clear();
        for (Chord chord : new Chord[] {tied, loud}) {
            second.notes.add(chord);
            chord.bar = second;
        }
        // The accompaniment is made and the song saved, because the MIDI export reads the saved
        // song.
        openEditorWithAccompaniment(songWithChords(song)).saveSong();
        // "channel tick velocity" of the piano's chords (channel 1) and bass (channel 2)
        java.util.Set<String> struck = new java.util.LinkedHashSet<>();
        for (javax.sound.midi.Track track : javax.sound.midi.MidiSystem.getSequence(TestSongs.exportByEmail("Dialogs", "Loud Band Song", 0, "Loud.mid")).getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                // Meta and sysex events are skipped.
                if (!(track.get(i).getMessage() instanceof javax.sound.midi.ShortMessage)) continue;
                javax.sound.midi.ShortMessage m = (javax.sound.midi.ShortMessage) track.get(i).getMessage();
                // A NOTE_ON with velocity 0 is a note-off under the MIDI standard, so only
                // note-ons above 0 count. Channel 0 is skipped.
                if (m.getCommand() == javax.sound.midi.ShortMessage.NOTE_ON && m.getData2() > 0 && m.getChannel() > 0) struck.add(m.getChannel() + " " + track.get(i).getTick() + " " + m.getData2());
            }
        }
        // Measure 2 starts at tick 1920. The tied half spans 1920 to 2880 and the ff half starts
        // at 2880, so channel 1 stays at 62 at 1920 and turns 109 from 2880; channel 2 goes from
        // 68 to 120. The set drops repeated channel-tick-velocity entries, such as several chord
        // notes struck together.
        assertEquals("[1 0 62, 1 960 62, 1 1920 62, 1 2880 109, 1 3840 109, 2 0 68, 2 960 68, 2 1920 68, 2 2880 120, 2 3840 120]", struck.toString());
    }

    @Test
    public void accompanimentToMidiTracksNeedsTheFullVersion() {
        SongEditingActivity editor = openEditorWithAccompaniment(songWithChords("Midi Band Song"));
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_convert_accompaniment_midi);
        // The conversion is refused with the full-version message.
        assertEquals(editor.getString(R.string.feature_only_available_full_version),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing is converted after the refusal.
        assertTrue(editor.currentSong.midiTracks.isEmpty());
    }

    @Test
    public void bounceStaffFromTheMenuAddsItsAudioTrack() throws Exception {
        SongEditingActivity editor = openEditor(song("Bounce Song", 2));
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_bounce_staff);
        BounceStaffDialog dialog = editor.bounceDialog;
        // The menu pick shows the bounce dialog.
        assertTrue(dialog.root.isShown());
        dialog.root.findViewById(R.id.btnOkBounceStaff).performClick();
        // The bounce renders on another thread, so the test polls up to 100 × 50 ms until the
        // audio track appears.
        for (int i = 0; i < 100 && editor.currentSong.audioTracks.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, editor.currentSong.audioTracks.size());
    }

    /** A three-measure song whose first measure starts the section "Verse". */
    private static Score songWithVerse(String name) {
        return songWithVerse(song(name, 3));
    }

    private static Score songWithVerse(Score song) {
        Measure verse = song.tracks.get(0).bars.get(0);
        // endingNumber 1 marks measure 1 as a section start, and the marker gives that section its
        // name.
        verse.endingNumber = 1;
        verse.marker = "Verse";
        return song;
    }

    @Test
    public void deleteMeasuresAsksWithTheirCountAndSection() {
        SongEditingActivity editor = openEditor(songWithVerse("Delete Measures Song"));
        TestSongs.pickMenuItem(editor, R.id.btnMore, SongEditingActivity.deleteMeasuresLabel);
        // The seek bars choose measures 2 to 3, two measures, both inside the section "Verse".
        editor.startMeasureSeekBar.setProgress(2);
        editor.endMeasureSeekBar.setProgress(3);
        // The tool's OK is called directly with a null view.
        editor.btnOkToolPressed(null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The question names the count (2) and the section ("Verse") before anything is deleted.
        assertEquals(editor.getString(R.string.section_delete_measures_question, 2, "Verse"), shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting two of the three measures leaves 1.
        assertEquals(1, editor.currentSong.measureCount());
    }

    @Test
    public void accompanimentSectionGetsItsOwnDensityAsOneUndoableStep() {
        // Each measure starts a section; the song's accompaniment is made first.
        SongEditingActivity editor = openEditorWithAccompaniment(songWithChords(songOfSections("Sections Song", 2)));
        // The sections dialog needs both an accompaniment and marked sections; the line above made
        // both.
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_accompaniment_sections);
        AccompanimentSectionsDialog dialog = editor.accompanimentSectionsDialog;
        assertTrue(dialog.root.isShown());
        // One row for each section.
        assertEquals(2, dialog.sectionRows.size());
        // The second section is made sparse.
        ((SpinnerHolder) dialog.sectionRows.get(1)).spinner.setSelection(1);
        // Done writes the spinner choices and closes the dialog.
        dialog.root.findViewById(R.id.btnDoneAccompanimentSections).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PatternSetting section = (PatternSetting) editor.currentSong.accompaniment.sections.get(2);
        // Item 1 of the spinner maps to DENSITY_NAMES[0].
        assertEquals(SongSettings.DENSITY_NAMES[0], section.density);
        // Only the changed section gets an entry: key 2 holds the setting and key 1 stays empty.
        assertEquals(null, editor.currentSong.accompaniment.sections.get(1));
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // One undo clears every section setting, so the change was a single step.
        assertTrue(editor.currentSong.accompaniment.sections.isEmpty());
    }

    /** Opens the section editor (the editor's noteCountRef) from the go-to picker's sections key. */
    private static EditSectionsDialog openSectionEditor(SongEditingActivity editor) {
        TestSongs.pickMenuItem(editor, R.id.btnMenu, SongEditingActivity.goToMenuLabel);
        // The sections key sits inside the go-to picker, which the menu pick has just opened.
        editor.findViewById(R.id.btnEditSections).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The editor keeps the section editor in its noteCountRef field.
        return editor.noteCountRef;
    }

    /** The sections dialog's Done writes changed sections as one undo step and unchanged ones as none. */
    @Test
    public void editSectionsDoneWritesOnlyChangedSections() {
        SongEditingActivity editor = openEditor(songWithVerse("Edit Sections Song"));
        EditSectionsDialog dialog = openSectionEditor(editor);
        // Done with nothing changed closes the dialog and records no undo step.
        dialog.dialogView.findViewById(R.id.btnDoneEditSections).performClick();
        assertEquals(View.GONE, dialog.dialogView.getVisibility());
        assertEquals(0, editor.editState.undoStack.size());
        // The same dialog object is opened again.
        openSectionEditor(editor);
        dialog.nameField.setText("Chorus");
        // The field counts measures from 1, so "3" starts the section at bars.get(2).
        dialog.firstMeasureField.setText("3");
        dialog.dialogView.findViewById(R.id.btnAddSection).performClick();
        dialog.dialogView.findViewById(R.id.btnDoneEditSections).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chorus", editor.currentSong.tracks.get(0).bars.get(2).marker);
        // Adding Chorus ends as one step.
        assertEquals(1, editor.editState.undoStack.size());
    }

    /** Sections that do not start at the first measure, share a start or lack a name are refused with a message. */
    @Test
    public void invalidSectionsAreRefusedWithAMessage() {
        // commitTrackChanges is called directly with start indexes counted from 0; its messages
        // count measures from 1.
        SongEditingActivity editor = openEditor(song("Invalid Sections Song", 3));
        // Measures are shown counted from 1.
        Object[][] cases = {{new Integer[]{1}, new String[]{"A"}, editor.getString(R.string.first_section_starts_at_first_measure, 1)},
                {new Integer[]{0, 2, 2}, new String[]{"A", "B", "C"}, editor.getString(R.string.section_start_taken, 3)},
                {new Integer[]{0, 2}, new String[]{"A", " "}, editor.getString(R.string.section_name_empty)}};
        // Cases: a first section starting at index 1 instead of 0; two sections both at index 2,
        // reported as measure 3; and a name of one space, which counts as empty.
        for (Object[] c : cases) {
            // Each refused list returns false and shows an alert with the expected message.
            assertFalse(editor.commitTrackChanges(new ArrayList<>(java.util.Arrays.asList((Integer[]) c[0])), new ArrayList<>(java.util.Arrays.asList((String[]) c[1]))));
            assertEquals(c[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // No refused case left an undo step.
        assertEquals(0, editor.editState.undoStack.size());
    }

    @Test
    public void showSectionsLimitsTheSongToTheChosenSectionsAsOneUndoableStep() {
        SongEditingActivity editor = openEditor(songOfSections("Show Song", 3));
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_show_sections);
        ShowSectionsDialog dialog = editor.playbackEngine;
        // The editor keeps this ShowSectionsDialog in its playbackEngine field.
        assertTrue(dialog.dialogView.isShown());
        // All sections: the from and to rows are hidden with their spinners.
        assertFalse(dialog.fromSpinner.isShown() || dialog.toSpinner.isShown());
        // Choosing "some" reveals the from and to rows.
        dialog.someLabel.performClick();
        assertTrue(dialog.fromSpinner.isShown() && dialog.toSpinner.isShown());
        // Index 1 in both spinners picks the second section alone, giving rangeStart and rangeEnd
        // of 2.
        dialog.fromSpinner.setSelection(1);
        dialog.toSpinner.setSelection(1);
        dialog.dialogView.findViewById(R.id.btnDoneShowSections).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Score current = editor.currentSong;
        // savedLeft is set while only part of the song is shown.
        assertTrue(current.savedLeft != null);
        assertEquals(2, current.rangeStart);
        assertEquals(2, current.rangeEnd);
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // Undo takes the range away, leaving savedLeft empty again.
        assertEquals(null, editor.currentSong.savedLeft);
    }

    /** Show sections opened again while a range is shown lists the whole song's sections; All shows them all again. */
    @Test
    public void showSectionsOpensAgainWhileARangeIsShownAndGoesBackToAll() {
        SongEditingActivity editor = openEditor(songOfSections("Range Song", 3));
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_show_sections);
        ShowSectionsDialog dialog = editor.playbackEngine;
        dialog.someLabel.performClick();
        dialog.fromSpinner.setSelection(1);
        dialog.toSpinner.setSelection(1);
        // The range from the second section to the second section is now shown.
        dialog.dialogView.findViewById(R.id.btnDoneShowSections).performClick();
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_show_sections);
        // All three sections are listed even though only one is shown.
        assertEquals(3, dialog.fromSpinner.getCount());
        // The to spinner reopens on the range's previous choice.
        assertEquals(1, dialog.toSpinner.getSelectedItemPosition());
        // "All" clears the range, and the song shows all three measures again.
        dialog.allLabel.performClick();
        dialog.dialogView.findViewById(R.id.btnDoneShowSections).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, editor.currentSong.savedLeft);
        assertEquals(3, editor.currentSong.measureCount());
    }

    /** The go-to picker's sections key opens the section editor (noteCountRef) on the song's
     *  sections: a rename, an added section and a section deleted with its measures land in the
     *  song, and the picker then goes to the new sections. */
    @Test
    public void sectionEditorOpensFromTheGoToPickerAndItsEditsLandInTheSong() {
        Score song = song("Go To Song", 4);
        // Bar index 2 starts the section Bridge, which covers measures 3 and 4.
        song.tracks.get(0).bars.get(2).endingNumber = 1;
        song.tracks.get(0).bars.get(2).marker = "Bridge";
        // songWithVerse adds Verse at bar 0, so the sections are Verse (measures 1 and 2) and
        // Bridge (measures 3 and 4).
        SongEditingActivity editor = openEditor(songWithVerse(song));
        EditSectionsDialog dialog = openSectionEditor(editor);
        assertTrue(dialog.dialogView.isShown());
        // Verse, its part of the slider, is renamed Intro.
        tap(dialog.slider, dialog.slider.getWidth() * 0.1f, 5);
        // A tap 10% along the slider lands on Verse's part. Item 0 of the menu it shows starts the
        // rename.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The rename dialog is now the latest alert; its view's first child is the name field.
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) ((ViewGroup) shadowOf(rename).getView()).getChildAt(0)).setText("Intro");
        // The positive button renames Verse to Intro.
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Chorus is added from measure 2.
        dialog.nameField.setText("Chorus");
        dialog.firstMeasureField.setText("2");
        // Adds Chorus from measure 2, inside the old Verse span.
        dialog.dialogView.findViewById(R.id.btnAddSection).performClick();
        // Bridge (measures 3 and 4) is deleted with its measures.
        tap(dialog.slider, dialog.slider.getWidth() * 0.9f, 5);
        // A tap 90% along the slider lands on Bridge. The two item picks and the positive answer
        // delete it with its measures.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done writes all three edits to the song.
        dialog.dialogView.findViewById(R.id.btnDoneEditSections).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<Measure> bars = editor.currentSong.tracks.get(0).bars;
        // Deleting Bridge with its two measures leaves 4 − 2 = 2.
        assertEquals(2, bars.size());
        assertEquals("Intro", bars.get(0).marker);
        assertEquals("Chorus", bars.get(1).marker);
        TestSongs.pickMenuItem(editor, R.id.btnMenu, SongEditingActivity.goToMenuLabel);
        ViewGroup picker = editor.findViewById(R.id.flowPanel);
        // The reopened picker numbers the sections from 1 and shows each name: child 1 is the
        // second section.
        assertEquals("2. Chorus", ((TextView) picker.getChildAt(1)).getText().toString());
        editor.findViewById(R.id.btnCloseGoTo).performClick();
        // Closing the go-to picker brings the menu button back.
        assertTrue(editor.findViewById(R.id.btnMenu).isShown());
    }

    @Test
    public void pianoRollHumanizesTheSelectedStaffAsOneUndoableStep() {
        SongEditingActivity editor = openEditor(song("Roll Song", 2));
        TestSongs.tapStaff(editor, 0);
        TestSongs.pickMenuItem(editor, R.id.btnMenu, R.id.menu_item_piano_roll);
        PianoRollDialog roll = editor.pianoRollDialog;
        assertTrue(roll.dialogView.isShown());
        // One note per measure of the 2-measure song.
        assertEquals(2, roll.noteEditor.getNotes().size());
        int steps = editor.editState.undoStack.size();
        // A fixed seed makes the humanize result the same on every run.
        roll.random.setSeed(7);
        roll.dialogView.findViewById(R.id.btnPianoRollHumanize).performClick();
        // OK writes the roll back to the staff.
        roll.dialogView.findViewById(R.id.btnOkPianoRoll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, roll.dialogView.getVisibility());
        assertEquals(steps + 1, editor.editState.undoStack.size());
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // One undo returns to the earlier stack size, so the humanize and the OK made a single
        // step.
        assertEquals(steps, editor.editState.undoStack.size());
    }

    @Test
    public void suggestedChordsAreAddedAsOneUndoableStep() {
        SongEditingActivity editor = openEditor(song("Chords Song", 2));
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_suggest_chords);
        SuggestChordsDialog dialog = editor.suggestChordsDialog;
        assertTrue(dialog.root.isShown());
        // The song has no chords to replace: the replace row is hidden with its switch.
        assertFalse(dialog.replaceSwitch.isShown());
        dialog.root.findViewById(R.id.btnDoneSuggestChords).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dialog.root.getVisibility());
        // Done writes the suggested chords into the song.
        assertTrue(RhythmArranger.songHasChords(editor.currentSong));
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // One undo removes them all.
        assertFalse(RhythmArranger.songHasChords(editor.currentSong));
    }

    /** The chord names drawn over the staves. */
    private static List<String> drawnNames(SongEditingActivity editor) {
        List<String> names = new ArrayList<>();
        // Only TextView children count; other children of measureAddLayer are skipped.
        for (int i = 0; i < editor.measureAddLayer.getChildCount(); i++) {
            View child = editor.measureAddLayer.getChildAt(i);
            if (child instanceof TextView) names.add(((TextView) child).getText().toString());
        }
        return names;
    }

    /** Suggest chords with "replace" on: the suggestions take the place of a name typed on a note,
     *  drawn too; undone, the typed name comes back. */
    @Test
    public void suggestedChordsWithReplaceOnReplaceTheTypedNames() {
        Score song = songWithChords("Replace Song");
        // A sharp on the C makes the drawn name "C#".
        song.tracks.get(0).bars.get(0).notes.get(0).extras.rootAccidental = Accidental.SHARP;
        SongEditingActivity editor = openEditor(song);
        // The typed name is drawn before the suggestion runs.
        assertTrue(drawnNames(editor).contains("C#"));
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_suggest_chords);
        // With replace on, the suggestions take the place of chord names typed on notes.
        editor.suggestChordsDialog.replaceSwitch.setChecked(true);
        editor.suggestChordsDialog.root.findViewById(R.id.btnDoneSuggestChords).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Chord typed = editor.currentSong.tracks.get(0).bars.get(0).notes.get(0);
        // The typed symbol is gone from the note.
        assertEquals(null, typed.extras);
        assertFalse(drawnNames(editor).contains("C#"));
        // The suggested chords are stored in the measure's ornaments.
        assertFalse(editor.currentSong.tracks.get(0).bars.get(0).ornaments.isEmpty());
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        // Undo puts the symbol back on the same Chord object; the test holds that object's
        // reference, and no idle is needed before reading it.
        assertEquals("C#", typed.extras.toString());
    }

    @Test
    public void harmonyVoiceIsAddedAsOneUndoableStepAndThePanelOpensAgainAfterCancel() {
        SongEditingActivity editor = openEditor(song("Harmony Song", 2));
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_harmony_voice);
        HarmonyVoicePanel panel = editor.harmonyPanel;
        // Cancel hides the panel without adding a voice.
        panel.dialogView.findViewById(R.id.btnCancelHarmonyVoice).performClick();
        assertFalse(panel.dialogView.isShown());
        // Opened again after a cancel, the panel shows again.
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_harmony_voice);
        // The same panel shows again after the cancel.
        assertTrue(panel.dialogView.isShown());
        panel.dialogView.findViewById(R.id.btnDoneHarmonyVoice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The harmony voice goes on a new staff after the melody.
        assertEquals(2, editor.currentSong.tracks.size());
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // One undo removes that staff.
        assertEquals(1, editor.currentSong.tracks.size());
    }

    /** Harmony, Block chord, under D5: in G major over G the chord tones are written as the key
     *  spells them, B4 and G4, without accidentals; in C major over E7 as the chord spells them,
     *  B4 and G sharp 4 (not A flat 4). */
    @Test
    public void blockHarmonyIsSpelledInTheKey() {
        // Each string is a written pitch and its accidental, in the order the chord's notes are
        // stored.
        assertEquals(java.util.Arrays.asList("11 NONE", "13 NONE"), blockHarmony(KeySignature.ONE_SHARP, "G", 1));
        assertEquals(java.util.Arrays.asList("11 SHARP", "13 NONE"), blockHarmony(KeySignature.NO_ACCIDENTALS, "E", 5));
    }

    /** The notes that Harmony, Block chord, writes under a D5 named root (chord type) in the key. */
    private static List<String> blockHarmony(KeySignature key, String root, int type) {
        // A single melody note at pitch 15, D5 according to the comment above.
        Score song = TestSongs.newPianoMelodySong("Block Song", key, 15);
        ChordSymbol chord = new ChordSymbol();
        chord.rootStep = root;
        chord.typeId = type;
        song.tracks.get(0).bars.get(0).notes.get(0).extras = chord;
        SongEditingActivity editor = openEditor(song);
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_harmony_voice);
        // Index 2 of the type spinner is the block-chord voice.
        editor.harmonyPanel.typeSpinner.setSelection(2);
        editor.harmonyPanel.dialogView.findViewById(R.id.btnDoneHarmonyVoice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> written = new ArrayList<>();
        // Reads the first chord of the new staff (track 1).
        for (Note note : editor.currentSong.tracks.get(1).bars.get(0).notes.get(0).notes) written.add(note.pitch + " " + note.accidental);
        return written;
    }

    @Test
    public void harmonyVoiceOnANewStaffTakesTheChosenInstrument() {
        SongEditingActivity editor = openEditor(song("Flute Song", 2));
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_harmony_voice);
        HarmonyVoicePanel panel = editor.harmonyPanel;
        // The instrument label opens a card menu of instruments.
        panel.instrumentValueLabel.performClick();
        // The flute row is found by its short name.
        pickCardMenuItem(InstrumentTables.getShortName(Instrument.FLUTE));
        panel.dialogView.findViewById(R.id.btnDoneHarmonyVoice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new harmony staff takes the chosen instrument.
        assertEquals(Instrument.FLUTE, editor.currentSong.tracks.get(1).instrument);
    }

    /** Menu → Lock lyrics, the row that locks or unlocks, Done. */
    private static void lockLyrics(SongEditingActivity editor, boolean lock) {
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_lock_lyrics);
        LockLyricsDialog dialog = editor.lockLyricsOverlay;
        assertTrue(dialog.root.isShown());
        (lock ? dialog.lockedLabel : dialog.unlockedLabel).performClick();
        // Done applies the lock choice and closes the dialog.
        dialog.root.findViewById(R.id.btnDoneLockLyrics).performClick();
        assertEquals(View.GONE, dialog.root.getVisibility());
    }

    /** Taps the lyric box and types x after its first letter; the editor's focus is told to Robolectric, which keeps none. */
    private static void typeX(SongEditingActivity editor, EditText box) {
        // requestFocus fails on a disabled box.
        box.requestFocus();
        // Robolectric keeps no current focus of its own, so the box is reported as focused only
        // when it actually took focus.
        shadowOf(editor).setCurrentFocus(box.hasFocus() ? box : null);
        // The cursor goes after the first letter, or to 0 in an empty box.
        box.setSelection(Math.min(1, box.length()));
        // Typing x into "day" with the cursor at 1 gives "dxay".
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X));
    }

    @Test
    public void lockLyricsDialogLocksTheLyricBoxesAndUnlockingGivesThemBack() {
        Score song = song("Lyrics Song", 2);
        ((Chord) song.tracks.get(0).bars.get(0).notes.get(0)).lyrics.add("day");
        SongEditingActivity editor = openEditor(song);
        Chord chord = (Chord) editor.currentSong.tracks.get(0).bars.get(0).notes.get(0);
        // editTextsByKey maps each chord to its list of lyric boxes; the first box holds the first
        // lyric line.
        EditText box = (EditText) ((List) editor.editState.editTextsByKey.get(chord)).get(0);
        lockLyrics(editor, true);
        typeX(editor, box);
        // A locked box is disabled and cannot take focus.
        assertFalse(box.isEnabled() || box.hasFocus());
        // A locked box's background is transparent.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) box.getBackground()).getColor());
        // The typed key did not reach the lyric.
        assertEquals("day", chord.lyrics.get(0));
        lockLyrics(editor, false);
        typeX(editor, box);
        // After unlocking, the same key edits the lyric.
        assertEquals("dxay", chord.lyrics.get(0));
    }

    @Test
    public void lyricTypedThenDeletedBackToItsOriginalTextLeavesTheOriginalLyric() {
        Score song = song("Lyrics Song", 2);
        ((Chord) song.tracks.get(0).bars.get(0).notes.get(0)).lyrics.add("day");
        SongEditingActivity editor = openEditor(song);
        Chord chord = (Chord) editor.currentSong.tracks.get(0).bars.get(0).notes.get(0);
        EditText box = (EditText) ((List) editor.editState.editTextsByKey.get(chord)).get(0);
        typeX(editor, box);
        // The lyric follows each edit in the box.
        assertEquals("dxay", chord.lyrics.get(0));
        // DEL removes the character before the cursor, which sits after the x at index 2.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("day", box.getText().toString());
        // Deleting back to the original text leaves the lyric as "day" as well.
        assertEquals("day", chord.lyrics.get(0));
    }

    /** A two-measure song with a MIDI track "Keys" holding the clip "Riff" of four quarter notes from C4 up. */
    private static Score songWithRiffClip(String name) {
        Score song = song(name, 2);
        Track keys = new Track("Keys");
        Clip clip = new Clip();
        clip.setName("Riff");
        // 1920 ticks is one 4/4 bar at 480 ticks a quarter.
        clip.setLength(1920);
        for (int i = 0; i < 4; i++) {
            // Events start at 0, 480, 960 and 1440, each 480 ticks long, at pitches 60 to 63 and
            // velocity 90.
            clip.events.add(new NoteEvent(i * 480, 480, 60 + i, 90));
        }
        keys.clips.add(clip);
        song.midiTracks.add(keys);
        return song;
    }

    /** A two-measure song with a MIDI track "Keys" whose bar-long takes of group "g" all start at 0; only take heard (from 1) is not muted. */
    private static Score songWithMidiTakes(String name, int takes, int heard) {
        Score song = song(name, 2);
        Track keys = new Track("Keys");
        for (int take = 1; take <= takes; take++) {
            Clip clip = new Clip();
            clip.setName("Take " + take);
            clip.setLength(1920);
            // All takes share group "g" and start at 0, so they stack on top of each other.
            clip.takeGroup = "g";
            // Only the take numbered heard plays; for example takes 3 and heard 3 mutes takes 1
            // and 2.
            clip.muted = take != heard;
            // Each take has its own pitch, 60 + take, so the takes can be told apart.
            clip.events.add(new NoteEvent(0, 480, 60 + take, 90));
            keys.clips.add(clip);
        }
        song.midiTracks.add(keys);
        return song;
    }

    /** A two-measure song with an empty drum track. */
    private static Score songWithDrumTrack(String name) {
        Score song = song(name, 2);
        Track drums = new Track("Drums");
        // The DRUM instrument is what makes the track a drum track for the grid and the track
        // dialog.
        drums.instrument = Instrument.DRUM;
        song.midiTracks.add(drums);
        return song;
    }

    /** A two-measure song with an audio track "Vocals" and a MIDI track "Keys". */
    private static Score songWithVocalsAndKeys(String name) {
        Score song = song(name, 2);
        song.audioTracks.add(new Track2("Vocals"));
        song.midiTracks.add(new Track("Keys"));
        return song;
    }

    /** Opens the track panel, selects the first MIDI track and its given clip (-1: none) and presses the clip bar's action. */
    private static TrackListView pressClipBarAction(SongEditingActivity editor, int clip, int action) {
        TrackListView panel = openTrackPanel(editor);
        // Row 0 is the first track of the panel. Audio rows come before MIDI rows (see
        // tapMidiClip), so row 0 is a MIDI track only when the song has no audio track.
        panel.selectedTrack = 0;
        panel.selectedClip = clip;
        // The static handler is called directly with a null view, as if the action's button had
        // been pressed.
        TrackListView.onActionClicked(panel, action, null);
        return panel;
    }

    /** Clip-bar action 23 on the selected drum track (the first MIDI track) opens the grid for a new clip. */
    private static DrumGridDialog openGridForNewDrumClip(SongEditingActivity editor) {
        pressClipBarAction(editor, -1, 23);
        shadowOf(Looper.getMainLooper()).idle();
        // The grid view is found under the editor's root layout.
        DrumGridView grid = editor.rootLayout.findViewById(R.id.drumGridView);
        // The grid's listener target is the dialog that owns it.
        return (DrumGridDialog) grid.listener.target;
    }

    /** Picks the row of that title in the card menu shown last. */
    private static void pickCardMenuItem(String text) {
        // The rows are read from the last popup window the application showed.
        ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menuItems);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView title = items.getChildAt(i).findViewById(R.id.title);
            // Every row whose title matches is clicked.
            if (title != null && text.contentEquals(title.getText())) {
                items.getChildAt(i).performClick();
            }
        }
        // The idle runs whatever the clicked row posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the audio and MIDI track panel from the editor's menu. */
    private static TrackListView openTrackPanel(SongEditingActivity editor) {
        TestSongs.pickMenuItem(editor, R.id.btnMenu, R.id.menu_item_audio_tracks);
        shadowOf(Looper.getMainLooper()).idle();
        // The editor keeps the track panel in its keyboardView2 field.
        return editor.keyboardView2;
    }

    /** A tap on the panel's timeline in the middle of the MIDI track's clip, which selects it. */
    private static void tapMidiClip(TrackListView panel, int clip) {
        // MIDI rows follow the audio rows, so the first MIDI track's row index is the audio track
        // count.
        RectF rect = panel.midiClipRect(panel.audioTrackCount(), (Clip) panel.midiTrackAt(panel.audioTrackCount()).clips.get(clip));
        // The tap goes to the centre of the clip's rectangle on the timeline.
        tap(panel.timelineView, rect.centerX(), rect.centerY());
    }

    /** The panel's ✕ closes it. */
    @Test
    public void closeButtonClosesTheTrackPanel() {
        TrackListView panel = openTrackPanel(openEditor(song("Close Song", 1)));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The toolbar's buttons: record, to start, to end, import, add and close.
        ((View) panel.toolbarButtons.get(5)).performClick();
        // Button 5 closes the panel.
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void toEndButtonPutsThePanelCursorAtTheSongsEnd() {
        SongEditingActivity editor = openEditor(song("To End Song", 4));
        TrackListView panel = openTrackPanel(editor);
        // The toolbar's buttons start with record, to-start and to-end.
        ((View) panel.toolbarButtons.get(2)).performClick();
        // Four 1920-tick measures put the end at 7680.
        assertEquals(4 * 1920, panel.cursorTick);
    }

    @Test
    public void playheadFollowsTheSongAndTheTitleCountsInWhileRecordingAMidiTrack() throws Exception {
        // A MIDI service with no devices lets recording start without hardware.
        TestSongs.midiServiceWithoutDevices();
        // Two measures at 60 beats a minute: four seconds each.
        Score song = TestSongs.newSong("Count-in Song", 60, KeySignature.NO_ACCIDENTALS, 4);
        // A melody staff with two whole-note measures at pitches 10 and 11.
        Staff staff = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Melody", "Melody");
        staff.bars.add(TestSongs.newWholeNoteMeasure(song, 10));
        staff.bars.add(TestSongs.newWholeNoteMeasure(song, 11));
        song.tracks.add(staff);
        // The MIDI track that is armed and recorded below.
        song.midiTracks.add(new Track("Keys"));
        SongEditingActivity editor = openEditor(song);
        TrackListView panel = openTrackPanel(editor);
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        // 200 ms of real time plus 50 ms of looper time is far less than the first measure's 4 s,
        // so the playhead must sit below tick 1920.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        // The playhead stands in the first measure, which sounds.
        assertTrue(String.valueOf(panel.lastDrawnTick), panel.lastDrawnTick >= 0 && panel.lastDrawnTick < 1920);
        // A second press stops playback before the recording starts.
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));

        // Recording the armed MIDI track after two measures of count-in.
        panel.countInButton.performClick();
        // Chooses the two-measure count-in from the card menu.
        pickCardMenuItem(editor.getString(R.string.record_audio_count_in_two));
        ArrayList<View> arm = new ArrayList<>();
        ((View) panel.trackHeaders.get(0)).findViewsWithText(arm, editor.getString(R.string.midi_record), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The track header's arm button is found by its content description.
        arm.get(0).performClick();
        panel.recordButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        String title = panel.titleView.getText().toString();
        // During the count-in, the title starts with the count-in text followed by " · ".
        assertTrue(title, title.startsWith(editor.getString(R.string.record_audio_count_in) + " \u00b7 "));
        // Stopping playback also ends the recording, so nothing keeps running into later tests.
        editor.stopPlayback();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapOnStackedTakesSelectsTheSoundingTakeTheOnlyOneDrawn() {
        // Three stacked takes; only take 3 sounds.
        SongEditingActivity editor = openEditor(songWithMidiTakes("Stacked Takes Song", 3, 3));
        TrackListView panel = openTrackPanel(editor);
        // The tap selects clip 2, Take 3, the take that sounds.
        tapMidiClip(panel, 2);
        // Use on Take 1 in the Takes dialog: the row after the dialog's first line.
        ((View) panel.actionButtons.get(7)).performClick();
        // Child 0 of the takes list is its first line, so child 1 is Take 1.
        ViewGroup firstTake = (ViewGroup) ((ViewGroup) editor.rootLayout.findViewById(R.id.loTakesRows)).getChildAt(1);
        // The row's last button makes Take 1 the heard take.
        firstTake.getChildAt(firstTake.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rectangle is the shared one, since all takes start at 0 with the same length.
        RectF rect = panel.midiClipRect(0, (Clip) panel.midiTrackAt(0).clips.get(0));
        // A tap a second later near the clip's top, away from the selected clip's handles along its middle.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Waiting a second keeps this tap from being read as a double tap. The tap a third of the
        // way in and 4 px below the top stays clear of the selected clip's handles.
        tap(panel.timelineView, rect.left + rect.width() / 3, rect.top + 4);
        // The tap selects the take that now sounds, Take 1.
        assertEquals(0, panel.selectedClip);
        Bitmap frame = Bitmap.createBitmap(panel.timelineView.getWidth(), panel.timelineView.getHeight(), Bitmap.Config.ARGB_8888);
        // Pixel colours can only be read from a real drawing, hence NATIVE graphics mode for this
        // test.
        panel.timelineView.draw(new Canvas(frame));
        // The heard take is drawn in the brand colour, with no muted take over it.
        assertEquals(editor.getColor(R.color.sc_brand), frame.getPixel((int) rect.centerX(), (int) rect.centerY()));
    }

    @Test
    public void pitchBendRemovedFromAClipKeepsThePedalAndTheNotesAsOneUndoableStep() {
        Score song = songWithRiffClip("Bend Song");
        Clip clip = (Clip) ((Track) song.midiTracks.get(0)).clips.get(0);
        // Status 0xB0 is a control change. Controller 64 is the sustain pedal under the MIDI
        // standard; here it is set to 127 at tick 0.
        clip.controls.add(new MidiMessage(0, 0xB0, 64, 127));
        // Status 0xE0 is a pitch bend. There are two, at ticks 240 and 960.
        clip.controls.add(new MidiMessage(240, 0xE0, 0, 80));
        clip.controls.add(new MidiMessage(960, 0xE0, 0, 64));
        SongEditingActivity editor = openEditor(song);
        TrackListView panel = openTrackPanel(editor);
        tapMidiClip(panel, 0);
        ((View) panel.actionButtons.get(12)).performClick();
        // The controllers menu removes the pitch bends only.
        pickCardMenuItem(editor.getString(R.string.midi_clip_controllers_bend));
        Clip edited = (Clip) ((Track) editor.currentSong.midiTracks.get(0)).clips.get(0);
        assertEquals(1, edited.controls.size());
        // The control that remains is the pedal, controller 64.
        assertEquals(64, ((MidiMessage) edited.controls.get(0)).data1);
        // All four notes remain.
        assertEquals(4, edited.events.size());
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // One undo brings back all three controls.
        assertEquals(3, ((Clip) ((Track) editor.currentSong.midiTracks.get(0)).clips.get(0)).controls.size());
    }

    @Test
    public void audioTrackAddedFromThePanelGetsItsRowAndNameAndUndoRemovesTheRow() {
        SongEditingActivity editor = openEditor(song("Rows Song", 2));
        TrackListView panel = openTrackPanel(editor);
        String add = editor.getString(R.string.audio_add_track);
        // The add button is found by its content description instead of by its position in the
        // toolbar.
        for (Object button : panel.toolbarButtons) {
            if (add.equals(String.valueOf(((View) button).getContentDescription()))) {
                ((View) button).performClick();
            }
        }
        // The card menu's row carries the same label as the button.
        pickCardMenuItem(add);
        // The first new audio track is named with the default name followed by " 1".
        assertEquals(editor.getString(R.string.audio_track_default_name) + " 1", ((Track2) editor.currentSong.audioTracks.get(0)).name);
        assertEquals(1, panel.trackHeaders.size());
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // Undo also removes the track's header row from the panel.
        assertEquals(0, panel.trackHeaders.size());
    }

    @Test
    public void trackPanelMuteButtonsMuteTheAudioAndMidiTrack() {
        SongEditingActivity editor = openEditor(songWithVocalsAndKeys("Mixer Song"));
        TrackListView panel = openTrackPanel(editor);
        assertTrue(panel.isShown());
        // Each header holds the name, for MIDI the piano-roll icon, then the M button.
        ((ViewGroup) panel.trackHeaders.get(0)).getChildAt(1).performClick();
        ((ViewGroup) panel.trackHeaders.get(1)).getChildAt(2).performClick();
        // For the audio row, the M button is child 1; for the MIDI row it is child 2, after the
        // name and the piano-roll icon.
        assertTrue(((Track2) editor.currentSong.audioTracks.get(0)).muted);
        assertTrue(((Track) editor.currentSong.midiTracks.get(0)).mute);
        ((ViewGroup) panel.trackHeaders.get(0)).getChildAt(1).performClick();
        // A second click on the same button unmutes.
        assertFalse(((Track2) editor.currentSong.audioTracks.get(0)).muted);
    }

    @Test
    public void trackPanelTrashButtonsRemoveTheMidiAndAudioTrackAndUndoBringsThemBack() {
        SongEditingActivity editor = openEditor(songWithVocalsAndKeys("Trash Song"));
        TrackListView panel = openTrackPanel(editor);
        // Deleting from the bottom row up keeps each remaining row's index valid.
        for (int row = 1; row >= 0; row--) {
            ArrayList<View> trash = new ArrayList<>();
            ((View) panel.trackHeaders.get(row)).findViewsWithText(trash, editor.getString(R.string.audio_delete_track), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            trash.get(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After each delete, the number of header rows left equals the row just deleted.
            assertEquals(row, panel.trackHeaders.size());
        }
        assertEquals(0, editor.currentSong.midiTracks.size() + editor.currentSong.audioTracks.size());
        // Two undos, one for each deleted track.
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, panel.trackHeaders.size());
        // Both tracks come back with their names.
        assertEquals("Vocals", ((Track2) editor.currentSong.audioTracks.get(0)).name);
        assertEquals("Keys", ((Track) editor.currentSong.midiTracks.get(0)).name);
    }

    @Test
    public void midiTrackVolumeSetInItsDialogAsOneUndoableStep() {
        Score song = song("Volume Song", 2);
        song.midiTracks.add(new Track("Keys"));
        SongEditingActivity editor = openEditor(song);
        TrackListView panel = openTrackPanel(editor);
        // The track name in the header opens the MIDI track dialog.
        ((ViewGroup) panel.trackHeaders.get(0)).getChildAt(0).performClick();
        MidiTrackDialog dialog = editor.scoreModel;
        assertTrue(dialog.dialogView.isShown());
        // A new MIDI track starts at volume 100.
        assertEquals(100, dialog.volumeBar.getProgress());
        dialog.volumeBar.setProgress(40);
        dialog.dialogView.findViewById(R.id.btnOkMidiTrack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK writes the slider's value to the track.
        assertEquals(40, ((Track) editor.currentSong.midiTracks.get(0)).volume);
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // One undo restores 100.
        assertEquals(100, ((Track) editor.currentSong.midiTracks.get(0)).volume);
    }

    /** The MIDI track dialog shows the instrument of the track it is opened on, and the toms row
     *  for a drum track, the transpose row for another. */
    @Test
    public void midiTrackDialogShowsEachTracksInstrumentAndRows() {
        Score song = songWithDrumTrack("Kinds Song");
        song.midiTracks.add(new Track("Keys"));
        SongEditingActivity editor = openEditor(song);
        TrackListView panel = openTrackPanel(editor);
        for (int row = 0; row < 2; row++) {
            ((ViewGroup) panel.trackHeaders.get(row)).getChildAt(0).performClick();
            MidiTrackDialog dialog = editor.scoreModel;
            Instrument instrument = ((Track) editor.currentSong.midiTracks.get(row)).instrument;
            // The instrument button shows the short name of the track's instrument.
            assertEquals(InstrumentTables.getShortName(instrument), dialog.instrumentButton.getText().toString());
            boolean drums = instrument == Instrument.DRUM;
            // The toms row shows only for a drum track, and the transpose row only for any other
            // track.
            assertEquals(drums, dialog.tomsButton.isShown());
            assertEquals(!drums, dialog.transposeBar.isShown());
            // Cancel closes the dialog before the next header opens it again.
            dialog.dialogView.findViewById(R.id.btnCancelMidiTrack).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void takesDialogMakesAnotherTakeTheActiveOneAsOneUndoableStep() {
        SongEditingActivity editor = openEditor(songWithMidiTakes("Takes Song", 2, 1));
        // Clip-bar action 7 on a clip of a take group lists its takes.
        pressClipBarAction(editor, 0, 7);
        // The takes dialog's rows are looked up under the root layout.
        ViewGroup rows = editor.rootLayout.findViewById(R.id.loTakesRows);
        // The rows end with the second take and the delete-others item.
        ViewGroup secondTake = (ViewGroup) rows.getChildAt(rows.getChildCount() - 2);
        // The row's last button uses that take.
        secondTake.getChildAt(secondTake.getChildCount() - 1).performClick();
        // The idle lets the take swap reach the song.
        shadowOf(Looper.getMainLooper()).idle();
        Track track = (Track) editor.currentSong.midiTracks.get(0);
        // Take 1 is muted now and take 2 heard.
        assertTrue(((Clip) track.clips.get(0)).muted);
        assertFalse(((Clip) track.clips.get(1)).muted);
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        track = (Track) editor.currentSong.midiTracks.get(0);
        // After undo, take 1 is heard again and take 2 muted.
        assertFalse(((Clip) track.clips.get(0)).muted);
        assertTrue(((Clip) track.clips.get(1)).muted);
    }

    /** An editor on a song whose audio track holds two 2 s takes of group "g" at the start, the second muted. */
    private static SongEditingActivity openEditorWithAudioTakes(String name) {
        Score song = song(name, 2);
        Track2 vocals = new Track2("Vocals");
        for (int take = 1; take <= 2; take++) {
            AudioClip clip = new AudioClip();
            clip.file = "take" + take + ".wav";
            clip.name = "Take " + take;
            // 88200 frames at 44.1 kHz is 2 s. At tempo 120 that is 4 beats, 1920 ticks.
            clip.length = 88200;
            clip.fileFrames = 88200;
            clip.takeGroup = "g";
            // Take 1 is heard and take 2 muted.
            clip.muted = take == 2;
            vocals.clips.add(clip);
        }
        song.audioTracks.add(vocals);
        return openEditor(song);
    }

    /** Clip-bar action 7 lists the takes; the use button of the second take is pressed. */
    private static void useSecondTake(SongEditingActivity editor) {
        pressClipBarAction(editor, 0, 7);
        ViewGroup rows = editor.rootLayout.findViewById(R.id.loTakesRows);
        // The second take's row is second to last; the last row is the delete-others item.
        ViewGroup secondTake = (ViewGroup) rows.getChildAt(rows.getChildCount() - 2);
        secondTake.getChildAt(secondTake.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioTakeChosenInTheTakesDialogIsHeardAndTheOtherMuted() {
        SongEditingActivity editor = openEditorWithAudioTakes("Audio Takes Song");
        useSecondTake(editor);
        ArrayList<AudioClip> clips = ((Track2) editor.currentSong.audioTracks.get(0)).clips;
        assertTrue(clips.get(0).muted);
        assertFalse(clips.get(1).muted);
        // The panel's selection moves to the take that was chosen.
        assertEquals(1, editor.keyboardView2.selectedClip);
    }

    @Test
    public void audioTakeChosenInARangeBecomesASectionOfItsOwn() {
        SongEditingActivity editor = openEditorWithAudioTakes("Audio Section Song");
        TrackListView panel = openTrackPanel(editor);
        // A range over the second quarter of the 1920-tick takes (at tempo 120).
        panel.rangeStart = 480;
        // Ticks 480 to 960 are the second beat of the takes.
        panel.rangeEnd = 960;
        useSecondTake(editor);
        ArrayList<AudioClip> clips = ((Track2) editor.currentSong.audioTracks.get(0)).clips;
        int inRange = 0;
        for (AudioClip clip : clips) {
            assertTrue(clip.name.startsWith("Take "));
            // Clip pieces starting at 480 are the ones cut out for the range.
            if (clip.start == 480) {
                // In the range the second take is heard, the first muted, under a group of their own.
                inRange++;
                // Inside the range, Take 1 is muted and Take 2 heard.
                assertEquals(clip.name.equals("Take 1"), clip.muted);
                // The range pieces get a new group of their own instead of "g".
                assertFalse(clip.takeGroup.equals("g"));
            }
        }
        // One piece per take, so two pieces start at 480.
        assertEquals(2, inRange);
    }

    @Test
    public void deleteOthersInTheAudioTakesDialogKeepsOnlyTheHeardTake() {
        SongEditingActivity editor = openEditorWithAudioTakes("Audio Delete Song");
        pressClipBarAction(editor, 0, 7);
        ViewGroup rows = editor.rootLayout.findViewById(R.id.loTakesRows);
        // The last row is delete-others.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<AudioClip> clips = ((Track2) editor.currentSong.audioTracks.get(0)).clips;
        assertEquals(1, clips.size());
        // The heard take, Take 1, is kept.
        assertEquals("Take 1", clips.get(0).name);
        // With a single take left, it belongs to no group.
        assertEquals(null, clips.get(0).takeGroup);
    }

    @Test
    public void loopFromTheLibraryBecomesAClipOfTheMidiTrackAsOneUndoableStep() {
        Score song = song("Loop Song", 2);
        song.midiTracks.add(new Track("Keys"));
        SongEditingActivity editor = openEditor(song);
        // Clip-bar action 24 on a selected MIDI track opens the loop library.
        TrackListView panel = pressClipBarAction(editor, -1, 24);
        shadowOf(Looper.getMainLooper()).idle();
        LoopLibraryDialog dialog = panel.loopDialog;
        // A search lists the built-in style loops too.
        dialog.searchField.setText("rock");
        int position = 0;
        // The adapter also holds rows that are not loops; this loop skips them. With no loop in
        // the list the index runs past its end and getItem throws.
        while (!(dialog.loopAdapter.getItem(position) instanceof LoopInfo)) {
            position++;
        }
        LoopInfo loop = (LoopInfo) dialog.loopAdapter.getItem(position);
        // An item click with a null view selects the row's loop.
        dialog.loopList.performItemClick(null, position, position);
        assertEquals(loop, dialog.selectedLoop);
        // OK places the loop as a clip on the track.
        dialog.okButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Track track = (Track) editor.currentSong.midiTracks.get(0);
        assertEquals(1, track.clips.size());
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // One undo removes the placed clip.
        assertTrue(((Track) editor.currentSong.midiTracks.get(0)).clips.isEmpty());
    }

    /** Opens the loop library on the first MIDI track and selects its first rock drum loop. */
    private static LoopLibraryDialog selectDrumLoop(SongEditingActivity editor) {
        LoopLibraryDialog dialog = pressClipBarAction(editor, -1, 24).loopDialog;
        dialog.searchField.setText("rock drums");
        int position = 0;
        // Skips non-loop rows and loops that are not drum loops.
        while (!(dialog.loopAdapter.getItem(position) instanceof LoopInfo && ((LoopInfo) dialog.loopAdapter.getItem(position)).isDrums())) {
            position++;
        }
        dialog.loopList.performItemClick(null, position, position);
        return dialog;
    }

    /** A drum loop placed in a new track makes a drum track, which the next drum loop offers. */
    @Test
    public void drumLoopInANewTrackMakesADrumTrack() {
        Score song = song("Drum Loop Song", 2);
        song.midiTracks.add(new Track("Keys"));
        SongEditingActivity editor = openEditor(song);
        selectDrumLoop(editor).okButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The drum loop's new track goes after Keys, at index 1.
        Track drums = (Track) editor.currentSong.midiTracks.get(1);
        assertEquals(Instrument.DRUM, drums.instrument);
        // The new track is a drum track holding the one placed clip.
        assertEquals(1, drums.clips.size());
        // The next drum loop offers a new track or the drum track, not the keys.
        assertEquals("[-1, 1]", selectDrumLoop(editor).placeTrackIds.toString());
    }

    @Test
    public void starOnALoopRowMakesItAFavouriteListedUnderFavourites() {
        Score song = song("Favourite Loop Song", 2);
        song.midiTracks.add(new Track("Keys"));
        SongEditingActivity editor = openEditor(song);
        LoopLibraryDialog dialog = pressClipBarAction(editor, -1, 24).loopDialog;
        dialog.searchField.setText("rock");
        int position = 0;
        while (!(dialog.loopAdapter.getItem(position) instanceof LoopInfo)) {
            position++;
        }
        LoopInfo loop = (LoopInfo) dialog.loopAdapter.getItem(position);
        // The row's right icon is the favourite star.
        View row = dialog.loopAdapter.getView(position, null, dialog.loopList);
        ((SongMenuItemRow) row.getTag()).rightIcon.performClick();
        // Filter 2 is the favourites list in this test.
        dialog.setFilter(2, null);
        assertEquals(1, dialog.filteredLoops.size());
        // Only the starred loop is listed, matched by its name.
        assertEquals(loop.loopName, ((LoopInfo) dialog.filteredLoops.get(0)).loopName);
    }

    @Test
    public void effectsOfAMidiTrackSetItsReverbSendAndCancelPutsItBack() {
        Score song = song("Effects Song", 2);
        song.midiTracks.add(new Track("Keys"));
        SongEditingActivity editor = openEditor(song);
        TrackListView panel = openTrackPanel(editor);
        ((ViewGroup) panel.trackHeaders.get(0)).getChildAt(0).performClick();
        // The MIDI track dialog's effects link opens the effects of that track.
        editor.scoreModel.dialogView.findViewById(R.id.lblMidiTrackEffects).performClick();
        // The editor keeps the effects dialog in its effectsPanel field.
        EffectsDialog effects = editor.effectsPanel;
        assertTrue(effects.rootView.isShown());
        Track track = (Track) editor.currentSong.midiTracks.get(0);
        // The track's reverb send before the change, read through getCount.
        int before = track.getCount();
        // A drag of the reverb-send slider writes the send of the track.
        SeekBar send = effects.layerBlendBar;
        send.setProgress(before - 30);
        // Android's setProgress reports the change as not from the user, so the listener is called
        // by hand with fromUser true, as a drag would.
        shadowOf(send).getOnSeekBarChangeListener().onProgressChanged(send, before - 30, true);
        // The slider writes the send to the track while the dialog is still open.
        assertEquals(before - 30, track.getCount());
        effects.rootView.findViewById(R.id.btnCancelEffects).performClick();
        // Cancel restores the value read before the change.
        assertEquals(before, track.getCount());
        assertEquals(View.GONE, effects.rootView.getVisibility());
    }

    @Test
    public void closingEffectsWithAStaffSelectedShowsThatStaffsInstrument() {
        Score song = song("Effects Staff Song", 2);
        // The staff's violin should show in the instrument spinner after the effects close.
        song.tracks.get(0).instrument = Instrument.VIOLIN;
        song.midiTracks.add(new Track("Keys"));
        SongEditingActivity editor = openEditor(song);
        TestSongs.tapStaff(editor, 0);
        TrackListView panel = openTrackPanel(editor);
        ((ViewGroup) panel.trackHeaders.get(0)).getChildAt(0).performClick();
        editor.scoreModel.dialogView.findViewById(R.id.lblMidiTrackEffects).performClick();
        // Cancel closes the effects while staff 0 is still selected.
        editor.effectsPanel.rootView.findViewById(R.id.btnCancelEffects).performClick();
        // The spinner shows the violin's index.
        assertEquals(InstrumentTables.findInstrumentIndex(Instrument.VIOLIN), editor.instrumentSpinner.getSelectedItemPosition());
    }

    @Test
    public void midiClipHumanizedInItsPianoRollAsOneUndoableStep() {
        SongEditingActivity editor = openEditor(songWithRiffClip("Clip Roll Song"));
        // Clip-bar action 19 on a clip of a non-drum track opens its piano roll.
        pressClipBarAction(editor, 0, 19);
        NoteEditorView notes = editor.rootLayout.findViewById(R.id.midiRollEditor);
        // The note editor's listener is a CallbackAdapter whose target is the MidiRollDialog.
        MidiRollDialog dialog = (MidiRollDialog) ((CallbackAdapter) notes.listener).target;
        // One note per event of the riff.
        assertEquals(4, dialog.noteEditor.getNotes().size());
        // A fixed seed makes the humanize result repeatable.
        dialog.random.setSeed(7);
        dialog.rollView.findViewById(R.id.btnMidiRollHumanize).performClick();
        dialog.rollView.findViewById(R.id.btnOkMidiRoll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Clip edited = (Clip) ((Track) editor.currentSong.midiTracks.get(0)).clips.get(0);
        assertEquals(4, edited.events.size());
        boolean changed = false;
        for (Object o : edited.events) {
            // At least one velocity must move away from the riff's 90.
            changed |= ((NoteEvent) o).velocity != 90;
        }
        assertTrue(changed);
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        for (Object o : ((Clip) ((Track) editor.currentSong.midiTracks.get(0)).clips.get(0)).events) {
            // After undo, every event is back at 90.
            assertEquals(90, ((NoteEvent) o).velocity);
        }
    }

    /** Listen in a clip's piano roll sounds the notes moved by the clip's and the track's transposition. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void midiClipListenedInItsPianoRollSoundsTheClipAndTrackTransposition() {
        Score song = songWithRiffClip("Roll Listen Song");
        Track keys = (Track) song.midiTracks.get(0);
        // The track transposes by 2 and the clip by 7.
        keys.transpose = 2;
        ((Clip) keys.clips.get(0)).transpose = 7;
        SongEditingActivity editor = openEditor(song);
        pressClipBarAction(editor, 0, 19);
        NoteEditorView notes = editor.rootLayout.findViewById(R.id.midiRollEditor);
        MidiRollDialog dialog = (MidiRollDialog) ((CallbackAdapter) notes.listener).target;
        SynthCalls.clear();
        dialog.listenButton.performClick();
        // 100 ms of looper time lets the first note sound.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        List<String> calls = SynthCalls.snapshot();
        // The riff's first note, 60, transposed by 7 and then by 2, gives 69.
        assertEquals(calls.toString(), "on 14 69", calls.stream().filter(call -> call.startsWith("on 14 ")).findFirst().orElse(null));
        // The second click stops listening.
        dialog.listenButton.performClick();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void midiClipPianoRollFitsTheScreenAndItsVelocityBarReaches127() {
        SongEditingActivity editor = openEditor(songWithRiffClip("Roll Fit Song"));
        pressClipBarAction(editor, 0, 19);
        shadowOf(Looper.getMainLooper()).idle();
        NoteEditorView notes = editor.rootLayout.findViewById(R.id.midiRollEditor);
        MidiRollDialog dialog = (MidiRollDialog) ((CallbackAdapter) notes.listener).target;
        // Every toolbar button of the roll must fit on a 360 × 640 dp phone screen.
        for (int id : new int[] {R.id.btnMidiRollUndo, R.id.btnMidiRollRedo, R.id.btnMidiRollSelect, R.id.btnMidiRollListen,
                R.id.btnMidiRollQuantize, R.id.btnMidiRollHumanize, R.id.btnMidiRollDelete, R.id.btnCancelMidiRoll, R.id.btnOkMidiRoll}) {
            assertWhollyShown(dialog.rollView.findViewById(id));
        }
        // Select, a band over the roll, then a tap at the velocity bar's far end.
        dialog.selectButton.performClick();
        // The band runs from the bottom-right corner to just inside the gutter and the ruler, so
        // it selects every note.
        drag(notes, notes.getWidth() - 2, notes.getHeight() - 2, notes.gutterWidth + 2, notes.rulerHeight + 2);
        SeekBar velocity = dialog.velocitySeekBar;
        // A tap at the bar's right end sets the highest velocity.
        tap(velocity, velocity.getWidth() - 1, velocity.getHeight() / 2f);
        // 127 is the highest MIDI velocity.
        assertEquals(127, notes.getSelectedNote().velocity);
        dialog.rollView.findViewById(R.id.btnOkMidiRoll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK saves that velocity to the clip's first event.
        assertEquals(127, ((NoteEvent) ((Clip) ((Track) editor.currentSong.midiTracks.get(0)).clips.get(0)).events.get(0)).velocity);
    }

    @Test
    public void drumPatternFromTheGridBecomesAClipOfTheDrumTrack() {
        SongEditingActivity editor = openEditor(songWithDrumTrack("Drum Song"));
        DrumGridDialog dialog = openGridForNewDrumClip(editor);
        DrumGridView grid = editor.rootLayout.findViewById(R.id.drumGridView);
        // Just right of the labels and half a row below the header is cell (0, 0).
        tap(grid, grid.labelWidth + 2, grid.headerHeight + grid.rowHeight / 2);
        // The tap adds one hit to the grid.
        assertEquals(1, dialog.gridModel.notes.size());
        dialog.rootView.findViewById(R.id.btnOkDrumGrid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Track track = (Track) editor.currentSong.midiTracks.get(0);
        assertEquals(1, track.clips.size());
        // The new clip holds that one hit as one event.
        assertEquals(1, ((Clip) track.clips.get(0)).events.size());
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // One undo removes the clip.
        assertTrue(((Track) editor.currentSong.midiTracks.get(0)).clips.isEmpty());
    }

    /** A note tapped into the drum grid shows its pad icon inside a dashed outline: less than half
     *  of the box of the accent-coloured pixels is that colour, no solid block over the icon. */
    @Test
    @Config(qualifiers = "xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drumGridNoteShowsItsIconInsideAnOutline() {
        SongEditingActivity editor = openEditor(songWithDrumTrack("Outline Song"));
        openGridForNewDrumClip(editor);
        DrumGridView grid = editor.rootLayout.findViewById(R.id.drumGridView);
        tap(grid, grid.labelWidth + 2, grid.headerHeight + grid.rowHeight / 2);
        Bitmap frame = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(frame));
        // The cell the tap filled.
        RectF cell = grid.cellRect(0, 0);
        // The bounding box starts empty and grows around every accent pixel found.
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1, accent = 0;
        for (int x = (int) cell.left; x < cell.right; x++) {
            for (int y = (int) cell.top; y < cell.bottom; y++) {
                // Only an exact colour match counts as accent.
                if (frame.getPixel(x, y) == grid.accentColor) {
                    accent++;
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertTrue(accent > 0);
        // A filled block would make nearly all of its box accent-coloured. An outline around an
        // icon covers less than half of the box.
        assertTrue(accent + " of " + (right - left + 1) * (bottom - top + 1), 2 * accent < (right - left + 1) * (bottom - top + 1));
    }

    @Test
    public void drumStylePatternFillsTheGridAndBecomesAClip() {
        SongEditingActivity editor = openEditor(songWithDrumTrack("Style Song"));
        // The first clip lies over the song's two measures; the second, after it, lies past them.
        int[] hits = new int[2];
        // Two rounds, one clip each; the second clip lands after the first.
        for (int clip = 0; clip < 2; clip++) {
            DrumGridDialog dialog = openGridForNewDrumClip(editor);
            // The grid's Style button opens the drum styles; Use writes the style's pattern.
            dialog.rootView.findViewById(R.id.btnDrumGridStyle).performClick();
            // Use writes the style's pattern into the open grid.
            editor.rootLayout.findViewById(R.id.btnDrumStyleUse).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The grid's hit count is kept to compare with the saved clip.
            hits[clip] = dialog.gridModel.notes.size();
            assertTrue(hits[clip] > 1);
            dialog.rootView.findViewById(R.id.btnOkDrumGrid).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Save writes the song so that it can be loaded from disk below.
        editor.findViewById(R.id.btnSave).performClick();
        Track saved = (Track) SongLibrary.loadSong("Style Song", "Dialogs").midiTracks.get(0);
        assertEquals(2, saved.clips.size());
        // The second clip starts at 3840, the end of the song's two 1920-tick measures.
        assertEquals(3840, ((Clip) saved.clips.get(1)).start);
        for (int clip = 0; clip < 2; clip++) {
            // Each saved clip holds exactly the hits its grid had.
            assertEquals(hits[clip], ((Clip) saved.clips.get(clip)).events.size());
        }
    }

    @Test
    public void midiClipConvertedToAStaffAsOneUndoableStep() {
        SongEditingActivity editor = openEditor(songWithRiffClip("Convert Song"));
        // Clip-bar action 16 on a selected MIDI clip opens the conversion dialog.
        pressClipBarAction(editor, 0, 16);
        // The editor keeps the conversion dialog in its selectionOverlay field.
        ConvertToStaffDialog dialog = editor.selectionOverlay;
        dialog.dialogView.findViewById(R.id.btnOkConvertToStaff).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A piano clip is split at C4 into a treble and a bass staff, added after the melody.
        assertEquals(3, editor.currentSong.tracks.size());
        // The field is cleared once the dialog closes.
        assertEquals(null, editor.selectionOverlay);
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // One undo removes both added staves.
        assertEquals(1, editor.currentSong.tracks.size());
    }

    @Test
    public void takeConvertedToAStaffLandsOnTheNearestSixteenthsTiedOverTheBeat() {
        Score song = song("Take Staff Song", 2);
        Track keys = new Track("Keys");
        Clip clip = new Clip();
        clip.setName("Take");
        clip.setLength(1920);
        // D4, F4 (over the second beat) and A4, a little off the sixteenths.
        clip.events.add(new NoteEvent(34, 172, 62, 90));
        // F4 runs from 365 to 619, over the second beat at 480.
        clip.events.add(new NoteEvent(365, 254, 65, 90));
        // A4 starts at 778.
        clip.events.add(new NoteEvent(778, 244, 69, 90));
        keys.clips.add(clip);
        song.midiTracks.add(keys);
        SongEditingActivity editor = openEditor(song);
        TrackListView panel = openTrackPanel(editor);
        tapMidiClip(panel, 0);
        // "To staff", shortest note 1/16 as the dialog offers it.
        ((View) panel.actionButtons.get(16)).performClick();
        // The dialog's own choices are kept, including the 1/16 shortest note.
        editor.selectionOverlay.dialogView.findViewById(R.id.btnOkConvertToStaff).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<String> notes = new ArrayList<>();
        int tick = 0;
        for (Chord chord : editor.currentSong.tracks.get(1).bars.get(0).notes) {
            if (!chord.isRest()) {
                notes.add(tick + (chord.slurred ? " tied" : ""));
            }
            // Rests advance the running tick too, so each note is recorded at its start in the
            // bar.
            tick += chord.getTicks();
        }
        // Starts move to the nearest 120-tick sixteenth: 34 gives 0, 365 gives 360, 778 gives 720.
        // F4's run from 360 is cut at the beat into a note at 360 and a tied note at 480.
        assertEquals(java.util.Arrays.asList("0", "360", "480 tied", "720"), notes);
    }

    @Test
    public void loopPacksFromTheSettingsTabListTheBundledPacks() {
        // The Settings tab lives in its own activity, built and shown without the editor.
        ApplicationTabLayoutActivity tabs = Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        tabs.findViewById(R.id.rowLoopPacks).performClick();
        // The dialog opened by the row click is the latest dialog.
        LoopPacksDialog dialog = (LoopPacksDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int packs = LoopLibrary.getInstance().getPacks().size();
        assertTrue(packs > 0);
        // The list has one row per pack in the library.
        assertEquals(packs, dialog.list.getAdapter().getCount());
    }

    @Test
    public void tappingACellAddsAHitAndTappingAgainRemovesIt() {
        CursorPosition grid = oneBarGrid();
        assertEquals(16, grid.cells.size());
        // The last argument is true only while the cell is empty, so the first call adds a hit and
        // the second removes it.
        grid.placeNote(38, 4, 90, grid.notesAt(38, 4).isEmpty());
        assertEquals(1, grid.notesAt(38, 4).size());
        // Cell 4 is at tick 480.
        assertEquals(480, grid.notesAt(38, 4).get(0).tick);
        grid.placeNote(38, 4, 90, grid.notesAt(38, 4).isEmpty());
        assertTrue(grid.notes.isEmpty());
    }

    @Test
    public void strokesFromTheCellMenuReadBackAsTheirType() {
        CursorPosition grid = oneBarGrid();
        for (int stroke = 0; stroke <= 5; stroke++) {
            // Each stroke type, 0 to 5, is written into the same cell and read back.
            grid.setStroke(38, 8, stroke, 90);
            assertEquals(stroke, grid.rollTypeAt(38, 8));
        }
    }

    @Test
    public void midiFilePickedWithTheImportButtonBecomesAMidiTrackAsOneUndoableStep() throws Exception {
        SongEditingActivity editor = openEditor(song("Import Song", 2));
        TrackListView panel = openTrackPanel(editor);
        for (Object button : panel.toolbarButtons) {
            if (editor.getString(R.string.audio_import).contentEquals(((View) button).getContentDescription() + "")) {
                ((View) button).performClick();
            }
        }
        // The import button starts a file picker, which the test answers itself.
        android.content.Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // A MIDI file of one note on channel 1.
        javax.sound.midi.Sequence midi = new javax.sound.midi.Sequence(javax.sound.midi.Sequence.PPQ, 480);
        javax.sound.midi.Track notes = midi.createTrack();
        notes.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.NOTE_ON, 0, 60, 90), 0));
        // One note-on and one note-off 480 ticks apart, one quarter at 480 ticks a quarter.
        notes.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.NOTE_OFF, 0, 60, 0), 480));
        java.io.File file = new java.io.File(editor.getCacheDir(), "tune.mid");
        // Written as a type-1 MIDI file.
        javax.sound.midi.MidiSystem.write(midi, 1, file);
        // The picker's answer points at the file in the cache folder.
        shadowOf(editor).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        MidiImportDialog dialog = editor.midiImportOverlay;
        // Switch 0 chooses the file's first track.
        dialog.switches.get(0).setChecked(true);
        dialog.dialogView.findViewById(R.id.btnOkMidiImport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, editor.currentSong.midiTracks.size());
        Clip clip = (Clip) ((Track) editor.currentSong.midiTracks.get(0)).clips.get(0);
        // The clip is named after the file.
        assertEquals("tune.mid", clip.name);
        assertEquals(1, clip.events.size());
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // One undo removes the imported track.
        assertTrue(editor.currentSong.midiTracks.isEmpty());
    }

    /** Presses the track panel's import button and returns the file picker it starts. */
    private static android.content.Intent pressImportButton(SongEditingActivity editor) {
        TrackListView panel = openTrackPanel(editor);
        for (Object button : panel.toolbarButtons) {
            if (editor.getString(R.string.audio_import).contentEquals(((View) button).getContentDescription() + "")) {
                ((View) button).performClick();
            }
        }
        // Returns the picker that the import button started.
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    /** Idles the UI thread until the worker's import has finished there (its dialog closed). */
    private static void waitForImport(SongEditingActivity editor) throws InterruptedException {
        // The latest dialog is the import's progress dialog.
        android.app.Dialog importing = ShadowDialog.getLatestDialog();
        // Waits at most 500 × 20 ms, 10 s, for the progress dialog to close.
        for (int i = 0; i < 500 && importing.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Answers the import button's pick with a file of that name, whose 16-bit mono samples at
     *  44.1 kHz the test's decoder passes through, and waits for the import. */
    private static void importAudio(SongEditingActivity editor, android.content.Intent pick, String name, byte[] samples) throws Exception {
        java.io.File file = new java.io.File(editor.getCacheDir(), name);
        // The file on disk holds only four bytes; its sound comes from the track registered below.
        java.nio.file.Files.write(file.toPath(), new byte[]{'I', 'D', '3', 0});
        android.net.Uri uri = android.net.Uri.fromFile(file);
        android.media.MediaFormat format = android.media.MediaFormat.createAudioFormat("audio/mpeg", 44100, 1);
        // Registers the samples as the file's only track, for Robolectric's media extractor.
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(editor.getApplicationContext(), uri, null), format, samples);
        // The test decoder copies its input buffer to its output unchanged, 8192 bytes at a time.
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("audio/mpeg", new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        shadowOf(editor).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(uri));
        // The file is decoded on a worker; the track is added on the UI thread.
        waitForImport(editor);
    }

    @Test
    public void audioFilePickedWithTheImportButtonBecomesAnAudioTrackAsOneUndoableStep() throws Exception {
        SongEditingActivity editor = openEditor(song("Audio Import Song", 2));
        // One second of sound.
        importAudio(editor, pressImportButton(editor), "Voice.mp3", new byte[88200]);
        assertEquals(1, editor.currentSong.audioTracks.size());
        AudioClip clip = (AudioClip) ((Track2) editor.currentSong.audioTracks.get(0)).clips.get(0);
        assertEquals("Voice", clip.name);
        // 88200 bytes of 16-bit mono samples are 44100 frames.
        assertEquals(44100, clip.fileFrames);
        // The import copies the sound into the song's folder.
        assertTrue(new java.io.File(SongFileUtils.getSongDir(editor.currentSong, false), clip.file).exists());
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        // One undo removes the track.
        assertTrue(editor.currentSong.audioTracks.isEmpty());
    }

    /** A tone imported with the track panel at bar 2 (the cursor put there with a tap on the ruler):
     *  440 Hz at -12 dBFS for 2 s, then 2 s of silence. */
    private static TrackListView importToneAtBar2(SongEditingActivity editor) throws Exception {
        android.content.Intent pick = pressImportButton(editor);
        TrackListView panel = editor.keyboardView2;
        // A tap on the ruler at tick 1920 puts the cursor at bar 2.
        tap(panel.timelineView, panel.xAtTick(1920), 5);
        // Four seconds of 16-bit mono samples at 44.1 kHz; the last two seconds stay zero.
        byte[] tone = new byte[4 * 44100 * 2];
        for (int i = 0; i < 2 * 44100; i++) {
            // An amplitude of 0.25 of full scale is about −12 dBFS.
            short sample = (short) Math.round(0.25 * 32767 * Math.sin(2 * Math.PI * 440 * i / 44100));
            // Each sample is written low byte first.
            tone[2 * i] = (byte) sample;
            tone[2 * i + 1] = (byte) (sample >> 8);
        }
        importAudio(editor, pick, "Tone.wav", tone);
        return panel;
    }

    /** Presses the clip bar's action on the audio clip of the first track. */
    private static void clipAction(TrackListView panel, int clip, int action) {
        panel.selectedTrack = 0;
        panel.selectedClip = clip;
        TrackListView.onActionClicked(panel, action, null);
        // The idle lets the action reach the song.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tone at bar 2 (1 s in, at tempo 240) split at 1.5 s, its first part faded in (250 ms), its
     *  second given +6 dB, then duplicated and the copy muted: the Songs tab's WAV export holds the
     *  fade, the tone at -12 dBFS and at -6 dBFS where each part plays its span of the file, and
     *  silence from 3 s, where the file is silent and the copy muted. */
    @Test
    public void audioClipsEditedInTheTrackPanelAreInTheWavExport() throws Exception {
        Score song = TestSongs.newWholeRestSong("Tone Song", 240, KeySignature.NO_ACCIDENTALS, 4);
        // Three more measures make four. At tempo 240 each 1920-tick measure lasts 1 s, so bar 2
        // starts at 1 s.
        for (int i = 0; i < 3; i++) song.tracks.get(0).bars.add(TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.WHOLE)));
        // The controller is kept so the activity can be paused before the export.
        org.robolectric.android.controller.ActivityController<SongEditingActivity> controller = TestSongs.saveSongAndOpenInEditor(song, "Dialogs");
        TrackListView panel = importToneAtBar2(controller.get());
        // (a tap so soon after the first would be a double tap)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        // A tap at tick 2880, 1.5 s in, moves the cursor to the split point.
        tap(panel.timelineView, panel.xAtTick(2880), 5);
        clipAction(panel, 0, 0);
        clipAction(panel, 0, 1);
        clipAction(panel, 1, 4);
        clipAction(panel, 1, 4);
        clipAction(panel, 1, 15);
        clipAction(panel, 2, 5);
        // The editor is paused before the Songs tab's export reads the song.
        controller.pause();
        java.nio.ByteBuffer wav = TestSongs.wav(TestSongs.exportByEmail("Dialogs", "Tone Song", 4, "Tone Song.wav"));
        // A 44-byte WAV header, then 4 bytes a frame.
        int frames = (wav.limit() - 44) / 4, second = 44100;
        // (the synthesizer's render of the rests holds its dither, a sample step or two)
        assertTrue(TestSongs.peak(wav, 0, second) < 10);
        // The first 2205 frames of the tone, 50 ms, lie at the start of the fade and stay under 5%
        // of full scale.
        assertTrue(TestSongs.peak(wav, second, second + 2205) < 0.05 * 32767);
        // From 1.25 s, after the 250 ms fade, the first part plays at 0.25 of full scale.
        assertEquals(0.25 * 32767, TestSongs.peak(wav, second * 5 / 4, second * 3 / 2), 0.01 * 32767);
        // The second part, 6 dB up, plays at double amplitude, 0.5.
        assertEquals(0.5 * 32767, TestSongs.peak(wav, second * 3 / 2, 3 * second), 0.01 * 32767);
        // From just after 3 s the file is silent and the copy muted.
        assertTrue(TestSongs.peak(wav, 3 * second + 10, frames) < 10);
    }

    /** Played from the editor, the tone imported at bar 2 (2.4 s in, at tempo 100) is handed to the
     *  mixer there, all 4 s of it, at the level its track's volume lane (50) gives it: -18 dBFS. */
    @Test
    @Config(shadows = app.sound.SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void audioClipIsHandedToTheMixerWhenTheSongPlays() throws Exception {
        SongEditingActivity editor = openEditor(song("Played Tone Song", 3));
        importToneAtBar2(editor);
        AutomationLane half = new AutomationLane("volume");
        // A single point at 50 halves the track's level: 0.25 × 0.5 = 0.125, about −18 dBFS.
        half.setPoint(50, 0);
        ((Track2) editor.currentSong.audioTracks.get(0)).sends.add(half);
        // Clearing first means the calls below start with this playback.
        app.sound.SynthCalls.clear();
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        // Waits up to 80 × 50 ms for the sound to be handed to the mixer.
        for (int i = 0; i < 80 && app.sound.SynthCalls.audio.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Playback is stopped before reading, so no further calls are added.
        editor.stopPlayback();
        java.util.List<String> calls = app.sound.SynthCalls.snapshot();
        int firstNote = 0;
        while (!calls.get(firstNote).startsWith("on ")) firstNote++;
        // The time from the first note-on to the hand-off.
        long handed = app.sound.SynthCalls.nanos.get(calls.indexOf("audio")) - app.sound.SynthCalls.nanos.get(firstNote);
        // Bar 2 is 4 beats in: at tempo 100 that is 2.4 s, checked to within 150 ms.
        assertEquals(2400, handed / 1e6, 150);
        float[] tone = app.sound.SynthCalls.audio.get(0);
        float peak = 0;
        for (float sample : tone) peak = Math.max(peak, Math.abs(sample));
        // The array has the same count as the tone's byte buffer: 4 × 44100 × 2.
        assertEquals(4 * 44100 * 2, tone.length);
        // The peak is 0.25 times the lane's 0.5.
        assertEquals(0.125, peak, 0.005);
    }

    @Test
    public void audioFileThatCannotBeDecodedIsReportedAndAddsNoTrack() throws Exception {
        SongEditingActivity editor = openEditor(song("Bad Audio Song", 2));
        android.content.Intent pick = pressImportButton(editor);
        java.io.File file = new java.io.File(editor.getCacheDir(), "Broken.mp3");
        // Three bytes, with no track registered for the extractor.
        java.nio.file.Files.write(file.toPath(), new byte[]{1, 2, 3});
        shadowOf(editor).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        waitForImport(editor);
        // The alert shows the audio import message.
        assertEquals(editor.getString(R.string.audio_import_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(editor.currentSong.audioTracks.isEmpty());
    }

    /** A MIDI file of 480 ticks a quarter note: C4 for a quarter. */
    private static final byte[] TUNE = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 0xE0, 'M', 'T', 'r', 'k', 0, 0, 0, 13,
            0, (byte) 0x90, 60, 90, (byte) 0x83, 0x60, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};

    /** Answers the import button's pick with a file of that name and content. */
    private static void pickFile(SongEditingActivity editor, android.content.Intent pick, String name, byte[] content) throws Exception {
        java.io.File file = new java.io.File(editor.getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), content);
        shadowOf(editor).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        // The idle lets the editor read the picked file.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A .kar (a MIDI file with lyrics) and a .mid, each cut off in its note, are reported as MIDI. */
    @Test
    public void midiFileThatCannotBeReadIsReportedAsMidiAndAddsNoTrack() throws Exception {
        SongEditingActivity editor = openEditor(song("Bad Midi Song", 2));
        for (String name : new String[] {"Cut.kar", "Cut.mid"}) {
            // The first 26 bytes of TUNE end within its note.
            pickFile(editor, pressImportButton(editor), name, java.util.Arrays.copyOf(TUNE, 26));
            // Both the .kar file and the .mid file get the MIDI import message.
            assertEquals(editor.getString(R.string.midi_import_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // The alert is dismissed before the next pick.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        assertTrue(editor.currentSong.audioTracks.isEmpty() && editor.currentSong.midiTracks.isEmpty());
    }

    /** On a phone, the MIDI import and Convert to staff dialogs are wholly on the screen, their switches too. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void midiImportAndConvertToStaffDialogsFitAPhone() throws Exception {
        SongEditingActivity editor = openEditor(songWithRiffClip("Phone Dialogs Song"));
        // The full tune opens the import dialog.
        pickFile(editor, pressImportButton(editor), "tune.mid", TUNE);
        MidiImportDialog imported = editor.midiImportOverlay;
        assertWhollyShown(imported.dialogFrame);
        assertWhollyShown(imported.switches.get(0));
        imported.dialogView.findViewById(R.id.btnCancelMidiImport).performClick();
        editor.keyboardView2.selectedTrack = 0;
        editor.keyboardView2.selectedClip = 0;
        // Action 16 opens the conversion dialog on the riff clip.
        TrackListView.onActionClicked(editor.keyboardView2, 16, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertWhollyShown(editor.selectionOverlay.dialogContainer);
        // The switch must be wholly on screen too.
        assertWhollyShown(editor.selectionOverlay.keepSwitch);
    }

    @Test
    public void automationPlayheadTickFollowsThePlayedTimeFromTheStartTick() {
        com.sc.scorecreator.render.helper.SongPlayer64 player = new com.sc.scorecreator.render.helper.SongPlayer64(song("Tick Song", 2));
        player.startPosition = 1920;
        // The player counts time only while it is not stopped.
        player.stopped = false;
        // One second played at 120 bpm is 960 ticks.
        org.robolectric.util.ReflectionHelpers.setField(player, "startNanos", System.nanoTime() - 1000000000L);
        long tick = player.getPositionTick();
        // At 120 bpm one second is 960 ticks, so the tick is 1920 + 960 = 2880, plus up to 100
        // ticks for the time the call itself takes.
        assertTrue(String.valueOf(tick), tick >= 2880 && tick < 2880 + 100);
    }

    @Test
    public void trackPanelHelpButtonShowsItsShippedPage() throws Exception {
        SongEditingActivity editor = openEditor(song("Help Song", 2));
        TrackListView panel = openTrackPanel(editor);
        // performClick returns true only when a click listener ran.
        assertTrue(panel.helpButton.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(editor.helpWebView).getLastLoadedUrl();
        assertEquals("file:///android_asset/tutorials/en/Notes&Chords/Audio_midi_tracks.html", url);
        // The asset prefix is stripped and the rest opened through AssetManager; a page that was
        // not shipped throws and fails the test.
        editor.getAssets().open(url.substring("file:///android_asset/".length())).close();
        // The help panel is visible.
        assertEquals(View.VISIBLE, editor.helpLayout.getVisibility());
    }

    /** Every help page the code names (a "Name.html" in its sources) is among the shipped tutorials. */
    @Test
    public void everyHelpPageTheCodeOpensIsShipped() throws Exception {
        android.content.res.AssetManager assets = org.robolectric.RuntimeEnvironment.getApplication().getAssets();
        java.util.List<String> shipped = new ArrayList<>();
        // Lists the tutorials one and two levels deep, each path starting with a slash.
        for (String entry : assets.list("tutorials/en")) {
            shipped.add("/" + entry);
            for (String inner : assets.list("tutorials/en/" + entry)) shipped.add("/" + entry + "/" + inner);
        }
        // Matches quoted names that start with a capital letter and end in .html.
        java.util.regex.Pattern page = java.util.regex.Pattern.compile("\"([A-Z]\\w*\\.html)\"");
        int named = 0;
        // The path is relative, so the test must run from the module's folder.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(java.nio.file.Paths.get("src/main/java"))) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files.filter(f -> f.toString().matches(".*\\.(java|kt)"))::iterator) {
                java.util.regex.Matcher m = page.matcher(new String(java.nio.file.Files.readAllBytes(file), "UTF-8"));
                // Every name found counts toward named.
                for (; m.find(); named++) {
                    String name = "/" + m.group(1);
                    // Each name must end some shipped path.
                    assertTrue(file + " opens " + name, shipped.stream().anyMatch(path -> path.endsWith(name)));
                }
            }
        }
        // More than 10 names must be found, so a scan that found nothing cannot pass.
        assertTrue(named > 10);
    }
}
