/*
 * Robolectric tests of the song editor's edit screens, each starting from a saved two-note piano
 * song in D major, opened in the editor with its first note tapped. A test touches the editor's
 * bar to start an edit screen, builds that screen from the started intent, changes it and presses
 * Done. For the measure and lyric-lines screens it then pauses and resumes the editor before
 * checking anything; the notes-screen tests only idle the main looper. The asserts read the
 * editor's song and the size of its undo stack, then press the undo and redo buttons and check the
 * song again.
 */
package app.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.model.Articulation2;
import app.model.Chord;
import app.model.Duration;
import app.model.DynamicsLevel;
import app.model.GradualChange;
import app.model.OctaveSign;
import app.model.Ornament;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.NoteType;
import app.model.Score;
import app.model.ScoreRect;
import app.model.Staff;
import app.ui3.AppSettings;

import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.LyricLinesEditingActivity;
import com.sc.scorecreator.MeasureEditingActivity;
import com.sc.scorecreator.NotesEditingActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.TestSongs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The measure, lyric-lines and notes editors, each opened from the song editor's bar: Done hands
 * the edit back, the editor applies it as one undoable step, and undo and redo go through the
 * editor's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class EditStepsTest {

    /**
     * Reassigned by tests that open a song of their own, so each helper works on the editor
     * currently open.
     */
    private ActivityController<SongEditingActivity> controller;
    private SongEditingActivity editor;
    /**
     * The editor's own model, fetched after every opening, so the asserts see the objects the
     * edits and undo are applied to.
     */
    private Score song;

    @Before
    public void openSongInEditor() {
        // AppSettings is static and outlives a test, so the language code is cleared before each
        // one.
        AppSettings.originalLanguageCode = null;
        // Pitches 14 and 16 come back as the first chords of measures 0 and 1, which firstChord(0)
        // and firstChord(1) read.
        Score stepsSong = TestSongs.newPianoMelodySong("Steps Song", KeySignature.TWO_SHARPS, 14, 16);
        TestSongs.setFreeVersionFormat(stepsSong);
        controller = TestSongs.saveSongAndOpenInEditor(stepsSong, "Steps Folder");
        editor = controller.get();
        song = editor.getSong();
        tapFirstNote();
    }

    /**
     * What a tap on the first note of the first staff does: select it and its staff and show the
     * note edit panel with the bar that opens the edit screens.
     */
    private void tapFirstNote() {
        TestSongs.tapNote(editor, firstChord(0));
    }

    private static void idle() {
        TestSongs.idleMainLooper();
    }

    private Chord firstChord(int bar) {
        // Reads the first chord of measure bar on the first staff from the song as it is now,
        // rather than from a chord held earlier.
        return (Chord) ((Measure) ((Staff) song.tracks.get(0)).bars.get(bar)).notes.get(0);
    }

    /** Touches the editor's bar at x, as a finger does, and returns the screen it starts. */
    private <T extends Activity> ActivityController<T> touchBarAndFollow(float x, Class<T> screen) {
        long now = SystemClock.uptimeMillis();
        // Only a down event at y 5 is sent, so the bar must react as the finger lands; which
        // screen starts depends on x alone.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0);
        editor.findViewById(R.id.editorNavBar).dispatchTouchEvent(down);
        // Robolectric records the started intent instead of starting the screen, so it is taken
        // from the shadow and the screen is built from it by hand.
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // setup() runs the screen through create, start and resume, as the system does when it
        // comes to the front.
        return Robolectric.buildActivity(screen, started).setup();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // A down event at (1, 1), inside any view, is all the chips and labels here need to
        // toggle.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** The editor comes back to the front after the edit screen closed. */
    private void returnToEditor() {
        // The asserts that follow expect the edit applied, so the editor takes the closed screen's
        // result at this pause and resume.
        controller.pause().resume();
        idle();
    }

    private void undo() {
        // Called with the real button so the handler gets the view a tap would pass it; idle()
        // then runs what it posts.
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        idle();
    }

    private void redo() {
        editor.btnRedoPressed(editor.findViewById(R.id.btnRedo));
        idle();
    }

    @Test
    public void measureTimeSignatureChangeIsOneUndoableStep() {
        View measureLabel = editor.findViewById(R.id.navMeasureLabel);
        // The middle of the measure label picks the measure screen; the other tests touch 5 px
        // right of its left edge for the same screen.
        float x = measureLabel.getLeft() + measureLabel.getWidth() / 2f;
        MeasureEditingActivity screen = touchBarAndFollow(x, MeasureEditingActivity.class).get();
        // Position 3 of the numerator spinner is 4, so the song opens in 4/4; selection 2 below is
        // 3.
        assertEquals(4, screen.numeratorSpinner.getSelectedItemPosition() + 1);
        // 3/4 in the numeric form.
        screen.numeratorSpinner.setSelection(2);
        idle();
        // The repeat-begin chip goes into the same step.
        touch(screen.repeatBeginLabel);
        screen.btnDonePressed(null);
        assertTrue(screen.isFinishing());
        returnToEditor();

        Measure first = (Measure) ((Staff) song.tracks.get(0)).bars.get(0);
        assertEquals(3, first.timeSignature.numerator);
        assertEquals(4, first.timeSignature.denominator);
        assertTrue(first.repeatStart);
        // The time signature and the repeat begin made on one screen end up as a single entry, so
        // one undo takes back both.
        assertEquals(1, editor.editState.undoStack.size());

        undo();
        // The measure is read again after undo instead of reusing first.
        first = (Measure) ((Staff) song.tracks.get(0)).bars.get(0);
        assertEquals(4, first.timeSignature.numerator);
        assertFalse(first.repeatStart);
        assertEquals(0, editor.editState.undoStack.size());

        redo();
        first = (Measure) ((Staff) song.tracks.get(0)).bars.get(0);
        assertEquals(3, first.timeSignature.numerator);
    }

    /** 3/4 on a 4/4 measure of four quarters that ends a repeat: the repeat ends after the last quarter. */
    @Test
    public void measureTimeSignatureSplitKeepsTheRepeatEndAtTheMeasuresEnd() {
        // A song of its own: one piano staff whose only measure, per the test's doc comment, holds
        // four quarters and ends the repeat.
        Score repeatSong = TestSongs.newSong("Repeat Song", 100, KeySignature.NO_ACCIDENTALS, 4);
        TestSongs.setFreeVersionFormat(repeatSong);
        Staff staff = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Melody", "Melody");
        staff.bars.add(TestSongs.newRepeatEndMeasure(repeatSong));
        repeatSong.tracks.add(staff);
        controller = TestSongs.saveSongAndOpenInEditor(repeatSong, "Steps Folder");
        editor = controller.get();
        song = editor.getSong();
        tapFirstNote();

        View measureLabel = editor.findViewById(R.id.navMeasureLabel);
        MeasureEditingActivity screen = touchBarAndFollow(measureLabel.getLeft() + 5f, MeasureEditingActivity.class).get();
        screen.numeratorSpinner.setSelection(2);
        idle();
        screen.btnDonePressed(null);
        returnToEditor();

        List<Measure> bars = ((Staff) song.tracks.get(0)).bars;
        // The fourth quarter no longer fits in 3/4 and goes on to a new second measure, pitch 13,
        // which takes over the repeat end.
        assertEquals(3, bars.get(0).notes.size());
        assertFalse(bars.get(0).repeatEnd);
        assertEquals(13, ((Note) bars.get(1).notes.get(0).notes.get(0)).pitch);
        assertTrue(bars.get(1).repeatEnd);
    }

    @Test
    public void measureKeyChangeKeepsTheFollowingMeasuresAndIsUndone() {
        View measureLabel = editor.findViewById(R.id.navMeasureLabel);
        MeasureEditingActivity screen = touchBarAndFollow(measureLabel.getLeft() + 5f, MeasureEditingActivity.class).get();
        // D major to C major for this measure only, keeping the pitches.
        screen.keySignatureSpinner.setSelection(7);
        screen.transposeSpinner.setSelection(2);
        screen.btnDonePressed(null);
        returnToEditor();

        Measure first = (Measure) ((Staff) song.tracks.get(0)).bars.get(0);
        Measure second = (Measure) ((Staff) song.tracks.get(0)).bars.get(1);
        assertEquals(KeySignature.NO_ACCIDENTALS, first.getAccidentals());
        // The second measure keeps two sharps, so the key change holds for the edited measure
        // only.
        assertEquals(KeySignature.TWO_SHARPS, second.getAccidentals());

        undo();
        assertEquals(KeySignature.TWO_SHARPS, first.getAccidentals());
        redo();
        assertEquals(KeySignature.NO_ACCIDENTALS, first.getAccidentals());
    }

    @Test
    public void measureMarkingSurvivesSavingAndReopening() {
        View measureLabel = editor.findViewById(R.id.navMeasureLabel);
        ActivityController<MeasureEditingActivity> form = touchBarAndFollow(measureLabel.getLeft() + 5f, MeasureEditingActivity.class);
        MeasureEditingActivity screen = form.get();
        screen.markingEditText.setText("dolce");
        // Back from the help's learn-more page, the typed marking is still there.
        form.pause().resume();
        screen.btnDonePressed(null);
        returnToEditor();
        // Saved through the editor's own button, so the reopened song below comes from the file
        // written here.
        editor.findViewById(R.id.btnSave).performClick();
        idle();

        // The marking is read on a measure screen of the reopened song, proving it was written to
        // and read back from the file.
        controller = TestSongs.openSavedSongInEditor("Steps Folder", "Steps Song");
        editor = controller.get();
        song = editor.getSong();
        tapFirstNote();
        screen = touchBarAndFollow(editor.findViewById(R.id.navMeasureLabel).getLeft() + 5f, MeasureEditingActivity.class).get();
        assertEquals("dolce", screen.markingEditText.getText().toString());
    }

    @Test
    public void lyricLineAddedAndDeletedWithStaffNameThenUndoneAndRedone() {
        View playIcon = editor.findViewById(R.id.playIcon);
        // The bar at the play icon's x starts the lyric-lines screen.
        LyricLinesEditingActivity screen = touchBarAndFollow(playIcon.getLeft() + 5f, LyricLinesEditingActivity.class).get();
        screen.findViewById(R.id.btnNew).performClick();
        // Each new lyric line gets one delete button, so the button count tracks the line count.
        assertEquals(1, screen.deleteButtons.size());
        // The staff's name is changed on the same screen; it goes into the same undo entry.
        screen.instrumentNameField.setText("Voice");
        screen.btnDonePressed(null);
        assertTrue(screen.isFinishing());
        returnToEditor();
        // maxTieCount(0, false) goes from 0 to 1 with the added line.
        assertEquals(1, song.maxTieCount(0, false));
        assertEquals("Voice", ((Staff) song.tracks.get(0)).label);
        assertEquals(1, editor.editState.undoStack.size());

        // A syllable is typed under the first note; then the line is deleted on the screen.
        firstChord(0).lyrics.set(0, "la");
        tapFirstNote();
        screen = touchBarAndFollow(playIcon.getLeft() + 5f, LyricLinesEditingActivity.class).get();
        ((View) screen.deleteButtons.get(0)).performClick();
        // The delete already shows in the song before Done.
        assertEquals(0, song.maxTieCount(0, false));
        screen.btnDonePressed(null);
        returnToEditor();
        // One entry for adding the line with the rename, one for deleting it.
        assertEquals(2, editor.editState.undoStack.size());

        undo();
        assertEquals("la", firstChord(0).lyrics.get(0));
        // The restored line holds an entry under the second note too.
        assertEquals(1, firstChord(1).lyrics.size());
        undo();
        // The second undo takes back the added line and the staff name together, since both were
        // one entry.
        assertEquals(0, song.maxTieCount(0, false));
        assertEquals("Melody", ((Staff) song.tracks.get(0)).label);
        redo();
        assertEquals(1, song.maxTieCount(0, false));
        assertEquals("Voice", ((Staff) song.tracks.get(0)).label);
        redo();
        assertEquals(0, song.maxTieCount(0, false));
    }

    @Test
    public void addMeasureButtonMovesBelowASecondLyricLine() {
        View playIcon = editor.findViewById(R.id.playIcon);
        LyricLinesEditingActivity screen = touchBarAndFollow(playIcon.getLeft() + 5f, LyricLinesEditingActivity.class).get();
        screen.findViewById(R.id.btnNew).performClick();
        screen.findViewById(R.id.btnNew).performClick();
        screen.btnDonePressed(null);
        returnToEditor();
        // The second row's box under the last measure lies above "+", clear of a tap meant for it.
        View secondRow = (View) ((List) editor.editState.editTextsByKey.get(firstChord(1))).get(1);
        assertTrue(editor.findViewById(R.id.btnAddMeasure).getTop() >= secondRow.getBottom());
    }

    /** A diminuendo over notes that a crescendo overlaps drops that crescendo's start and stop; undo brings both back. */
    @Test
    public void diminuendoOverACrescendoDropsItsOuterStartAndStop() {
        controller = TestSongs.saveSongAndOpenInEditor(TestSongs.newPianoMelodySong("Hairpin Song", KeySignature.TWO_SHARPS, 14, 15, 16, 17, 18), "Steps Folder");
        editor = controller.get();
        song = editor.getSong();
        tapFirstNote();
        // The crescendo spans notes 0 to 4 around the selection 1 to 3, then notes 1 to 4 from inside the selection 0 to 2.
        for (int outerStart = 0; outerStart < 2; outerStart++) {
            firstChord(outerStart).gradualChange = GradualChange.CRESCENDO_START;
            // The stop value 2 set here on chord 4 reads 1 after the diminuendo and 2 again after
            // undo.
            firstChord(4).gradualChangeStop = 2;
            editor.editState.selectNotes(new ArrayList(Arrays.asList(firstChord(1 - outerStart), firstChord(2 - outerStart), firstChord(3 - outerStart))));
            // A touch 5 px into the bar starts the notes screen.
            NotesEditingActivity screen = touchBarAndFollow(5f, NotesEditingActivity.class).get();
            touch(screen.findViewById(R.id.lblDiminuendo));
            screen.btnDonePressed(null);
            // The notes screen's edit is applied by idling alone; the editor is not paused and
            // resumed here.
            idle();

            assertEquals(GradualChange.DIMINUENDO_START, firstChord(1 - outerStart).gradualChange);
            assertEquals(3, firstChord(3 - outerStart).gradualChangeStop);
            assertEquals(GradualChange.GRADUAL_CHANGE_NONE, firstChord(outerStart).gradualChange);
            assertEquals(1, firstChord(4).gradualChangeStop);
            undo();
            assertEquals(GradualChange.CRESCENDO_START, firstChord(outerStart).gradualChange);
            assertEquals(2, firstChord(4).gradualChangeStop);
            // Undo restored the crescendo start, so it is cleared by hand; otherwise chord 0 would
            // still carry pass 0's crescendo during pass 1.
            firstChord(outerStart).gradualChange = GradualChange.GRADUAL_CHANGE_NONE;
        }
    }

    /** An octave up that would lift the selected note's grace note above the staff's top moves nothing. */
    @Test
    public void octaveUpRefusedWhenAGraceNoteWouldLeaveTheRange() {
        Chord chord = firstChord(0);
        // 25 plus an octave of 7 steps is 32, which per the test's doc comment lies above the
        // staff's range.
        Chord grace = TestSongs.newChord(NoteType.EIGHTH, 25);
        grace.grace = true;
        chord.graceNotes.add(grace);
        NotesEditingActivity screen = touchBarAndFollow(5f, NotesEditingActivity.class).get();
        ((Spinner) screen.findViewById(R.id.cbTranspose)).setSelection(1);
        screen.btnDonePressed(null);
        idle();

        // Both stay as they were: the octave up moves the chord only if its grace note can follow.
        assertEquals(14, ((Note) chord.notes.get(0)).pitch);
        assertEquals(25, ((Note) grace.notes.get(0)).pitch);
    }

    @Test
    public void articulationAndDecorationsOnTheSelectedNotesAreOneUndoableStep() {
        // Both notes are selected, as a drag over the staff does.
        ArrayList notes = new ArrayList();
        notes.add(firstChord(0));
        notes.add(firstChord(1));
        editor.editState.selectNotes(notes);
        NotesEditingActivity screen = touchBarAndFollow(5f, NotesEditingActivity.class).get();
        // Each label is touched once, turning its mark on for both selected chords.
        for (int id : new int[] {R.id.lblStaccato, R.id.lblMf, R.id.lblCrescendo, R.id.lblSlur, R.id.lbl8va, R.id.lblTrill}) {
            touch(screen.findViewById(id));
        }
        ((EditText) screen.findViewById(R.id.txtComment)).setText("soft");
        // One octave up.
        ((Spinner) screen.findViewById(R.id.cbTranspose)).setSelection(1);
        screen.btnDonePressed(null);
        assertTrue(screen.isFinishing());
        idle();

        Chord chord = firstChord(0);
        assertEquals(Arrays.asList(Articulation2.STACCATO), chord.articulations);
        // The second chord gets the staccato too, so the marks apply to the whole selection.
        assertEquals(Arrays.asList(Articulation2.STACCATO), firstChord(1).articulations);
        assertEquals(DynamicsLevel.MF, chord.dynamics);
        assertEquals(GradualChange.CRESCENDO_START, chord.gradualChange);
        assertTrue(firstChord(1).slurred);
        assertEquals(OctaveSign.O8VA, chord.octaveSign);
        assertEquals(Ornament.TRILL, chord.ornament);
        assertEquals("soft", chord.comment);
        // One octave up counts 7 staff steps, taking 14 to 21.
        assertEquals(21, ((Note) chord.notes.get(0)).pitch);
        // The marks, the comment and the transposition all made on one screen end up as a single
        // undo entry.
        assertEquals(1, editor.editState.undoStack.size());

        undo();
        assertTrue(chord.articulations.isEmpty());
        assertEquals(DynamicsLevel.DYNAMICS_NONE, chord.dynamics);
        assertEquals(GradualChange.GRADUAL_CHANGE_NONE, chord.gradualChange);
        assertFalse(firstChord(1).slurred);
        assertEquals(OctaveSign.OCTAVE_SIGN_NONE, chord.octaveSign);
        assertEquals(Ornament.ORNAMENT_NONE, chord.ornament);
        // A chord with no comment holds null, not an empty string, once undo restores it.
        assertEquals(null, chord.comment);
        assertEquals(14, ((Note) chord.notes.get(0)).pitch);

        redo();
        // Redo puts the whole step back, the staccato and the octave together.
        assertTrue(chord.articulations.contains(Articulation2.STACCATO));
        assertEquals(21, ((Note) chord.notes.get(0)).pitch);
    }
}
