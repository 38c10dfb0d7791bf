package com.sc.scorecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.sc.scorecreator.TestSongs.pickMenuItem;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.sc.scorecreator.render.ui.UIMusicStaff;
import music.Localization;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.AlertDialog;

import app.edit.EditState;
import app.layout.BeamGroup;
import app.layout.BeamRule;
import app.layout.NoteLayout;
import app.layout.LayoutOptions;
import app.loops.SongLibrary;
import app.model.Accidental;
import app.model.BarlineType;
import app.model.Chord;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The song editor: a saved song opens with its staves; edits, undo/redo, saving and the other screens. */
@RunWith(RobolectricTestRunner.class)
public class SongEditorTest {

    @Before
    public void resetSettings() {
        AppSettings.originalLanguageCode = null;
    }

    private static Measure measure(Score song, int pitch) {
        return TestSongs.newWholeNoteMeasure(song, pitch);
    }

    private static Score song(String name) {
        Score song = TestSongs.newPianoMelodySong(name, KeySignature.TWO_SHARPS, 10, 12);
        TestSongs.setFreeVersionFormat(song);
        return song;
    }

    private static ActivityController<SongEditingActivity> editorController;

    /** Saves a two-measure song and opens it in the editor as the Songs tab's Open item does. */
    private static SongEditingActivity openEditor() {
        if (!new File(RuntimeEnvironment.getApplication().getFilesDir(), "Songs/Editor Folder").exists()) {
            TestSongs.startAppAndSaveSong(song("Editor Song"), "Editor Folder");
        }
        editorController = TestSongs.openSavedSongInEditor("Editor Folder", "Editor Song");
        return editorController.get();
    }

    @Test
    public void opensSongAddsAMeasureAndUndoesAndRedoesIt() {
        SongEditingActivity editor = openEditor();

        // (1) The song is loaded and its staves are shown.
        Score song = editor.getSong();
        assertNotNull(song);
        assertFalse(editor.isFinishing());
        assertEquals("Editor Song", song.name);
        assertEquals(2, song.measureCount());
        assertFalse(editor.editState.staffViews.isEmpty());

        // (2) The add-measure button appends a measure; undo takes it away again.
        editor.btnAddMeasurePressed(editor.findViewById(R.id.btnAddMeasure));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, song.measureCount());
        assertEquals(3, ((Staff) song.tracks.get(0)).bars.size());
        assertEquals(1, editor.editState.undoStack.size());

        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, song.measureCount());
        assertEquals(0, editor.editState.undoStack.size());

        // Redo puts it back.
        editor.btnRedoPressed(editor.findViewById(R.id.btnRedo));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, song.measureCount());
    }

    /** On a song without measures "+" gives every staff one, in the song's meter and key and the
     *  staff's clef, as one step the file keeps. */
    @Test
    public void addMeasureGivesEveryStaffOfAnEmptySongOne() {
        Score empty = TestSongs.newSong("Empty Song", 100, KeySignature.TWO_SHARPS, 3);
        empty.tracks.add(TestSongs.newStaff(Instrument.VIOLIN, Mood.G, KeySignature.TWO_SHARPS, "Violin", "Vln."));
        empty.tracks.add(TestSongs.newStaff(Instrument.CELLO, Mood.F, KeySignature.TWO_SHARPS, "Cello", "Vc."));
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(empty, "Empty Folder").get();
        editor.btnAddMeasurePressed(editor.findViewById(R.id.btnAddMeasure));
        assertEquals(1, editor.editState.undoStack.size());
        Score saved = SongLibrary.loadSong("Empty Song", "Empty Folder");
        for (int i = 0; i < 2; i++) {
            Measure measure = (Measure) ((Staff) editor.getSong().tracks.get(i)).bars.get(0);
            assertEquals(1, ((Staff) saved.tracks.get(i)).bars.size());
            assertEquals(1, ((Staff) editor.getSong().tracks.get(i)).bars.size());
            assertEquals(3, measure.timeSignature.numerator);
            assertEquals(KeySignature.TWO_SHARPS, measure.getAccidentals());
            assertEquals(i == 0 ? Mood.G : Mood.F, measure.staffType);
        }
    }

    @Test
    public void savesEachEditAndReopensTheSame() {
        // Autosave (on once the settings are loaded) writes every edit as it is made.
        SongEditingActivity editor = openEditor();
        editor.btnAddMeasurePressed(editor.findViewById(R.id.btnAddMeasure));
        assertEquals(3, SongLibrary.loadSong("Editor Song", "Editor Folder").measureCount());
        editor.btnUndoPressed(null);
        assertEquals(2, SongLibrary.loadSong("Editor Song", "Editor Folder").measureCount());
        editor.btnRedoPressed(null);

        // Back leaves at once and the song reopens the same.
        editor.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(3, openEditor().getSong().measureCount());
    }

    /** Turns auto-save off in the home screen's settings and leaves them with Done. */
    private static void turnAutoSaveOff() {
        // A device always has a native library folder; Robolectric leaves it unset (the host's part).
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                RuntimeEnvironment.getApplication().getFilesDir().getPath();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.btnSettingsPressed(null);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        settings.autoSaveSwitch.setChecked(false);
        settings.btnDonePressed(null);
    }

    @Test
    public void withoutAutosaveBackAsksWhetherToSave() {
        turnAutoSaveOff();
        SongEditingActivity editor = openEditor();
        editor.btnAddMeasurePressed(null);
        assertEquals(2, SongLibrary.loadSong("Editor Song", "Editor Folder").measureCount());

        // No leaves without writing.
        editor.getOnBackPressedDispatcher().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(2, SongLibrary.loadSong("Editor Song", "Editor Folder").measureCount());

        // Yes writes the file, then leaves.
        editor = openEditor();
        editor.btnAddMeasurePressed(null);
        editor.getOnBackPressedDispatcher().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(3, SongLibrary.loadSong("Editor Song", "Editor Folder").measureCount());
    }

    private static void touch(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses key n (from 0) of the quick edit bar: up, down, longer, shorter, dot, slur, sharp, flat, natural. */
    private static void quickKey(SongEditingActivity editor, int n) {
        touch(editor.findViewById(R.id.quickEditBar), SongEditingActivity.density * 35 * (n + 0.5f), 5);
    }

    /** Presses cell n (from 0) of the keypad's command row: alt, select, scissors, paste, ... */
    private static void commandKey(SongEditingActivity editor, int n) {
        touch(editor.controlView, editor.controlView.getLayoutParams().width / 12f * (n + 0.5f), SongEditingActivity.density * 120);
    }

    /** Opens a song of one measure holding two half notes in the editor. */
    private static SongEditingActivity openTwoNoteEditor(String name) {
        Score song = TestSongs.newSong(name, 100, KeySignature.TWO_SHARPS, 4);
        Staff staff = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.TWO_SHARPS, "Melody", "Melody");
        staff.bars.add(TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.HALF, 10), TestSongs.newChord(NoteType.HALF, 12)));
        song.tracks.add(staff);
        TestSongs.setFreeVersionFormat(song);
        return TestSongs.saveSongAndOpenInEditor(song, "Two Notes").get();
    }

    @Test
    public void altKeySelectsTheNotesBetweenTwoTapsInAMeasure() {
        SongEditingActivity editor = openTwoNoteEditor("Range Song");
        Measure measure = bar(editor.getSong(), 0);
        TestSongs.tapNote(editor, (Chord) measure.notes.get(0));
        commandKey(editor, 0);
        TestSongs.tapNote(editor, (Chord) measure.notes.get(1));
        assertEquals(measure.notes, editor.editState.selectedNotes);
    }

    @Test
    public void noteCopiedWithTheScissorsKeyIsPasted() {
        SongEditingActivity editor = openTwoNoteEditor("Paste Song");
        Measure measure = bar(editor.getSong(), 0);
        TestSongs.tapNote(editor, (Chord) measure.notes.get(0));
        commandKey(editor, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSongs.tapNote(editor, (Chord) measure.notes.get(1));
        commandKey(editor, 3);
        assertEquals(10, ((Note) ((Chord) editor.editState.selectedNotes.get(0)).notes.get(0)).pitch);
        assertEquals(1, editor.editState.undoStack.size());
    }

    @Test
    public void slurKeyShowsASlurAndSlursTheSelectedNote() {
        SongEditingActivity editor = openTwoNoteEditor("Slur Song");
        // The slur runs from the note before to the selected one.
        Chord second = (Chord) bar(editor.getSong(), 0).notes.get(1);
        TestSongs.tapNote(editor, second);
        assertEquals("\u2312", editor.lyricLabel.getText().toString());
        quickKey(editor, 5);
        assertTrue(second.slurred);
        editor.btnUndoPressed(null);
        assertFalse(second.slurred);
    }

    /** The keypad's Ch key opens the chord panel; its root and type keys write the chord symbol
     *  over the selected note, in the saved file too, and its close key brings the keypad back. */
    @Test
    public void chordKeyWritesTheChordPickedInTheChordPanel() {
        SongEditingActivity editor = openTwoNoteEditor("Chord Song");
        Chord first = (Chord) bar(editor.getSong(), 0).notes.get(0);
        TestSongs.tapNote(editor, first);
        commandKey(editor, 10);
        assertEquals(View.VISIBLE, editor.canvasLayer.getVisibility());
        assertEquals(View.GONE, editor.controlPanelLayout.getVisibility());
        float dp = SongEditingActivity.density;
        float root = editor.gridColumnWidth + editor.gridSpacing, cell = editor.blackKeyWidth2 + editor.gridSpacing;
        touch(editor.canvasLayer, editor.gridCellStart + root * 5.5f, 50 * dp);
        touch(editor.canvasLayer, editor.blackKeyRemainder + cell * 5.5f, 85 * dp);
        assertEquals("Am7", first.extras.toString());
        TextView name = null;
        for (int i = 0; i < editor.measureAddLayer.getChildCount(); i++) {
            View child = editor.measureAddLayer.getChildAt(i);
            if (child instanceof TextView && "Am7".contentEquals(((TextView) child).getText())) name = (TextView) child;
        }
        assertTrue(((AbsoluteLayout.LayoutParams) name.getLayoutParams()).y < ((View) editor.staffViews.get(0)).getTop() + ((UIMusicStaff) editor.staffViews.get(0)).getHeight() / 2);
        assertEquals("Am7", ((Chord) bar(SongLibrary.loadSong("Chord Song", "Two Notes"), 0).notes.get(0)).extras.toString());
        touch(editor.canvasLayer, editor.blackKeyRemainder + cell * 0.5f, 150 * dp);
        assertEquals(View.GONE, editor.canvasLayer.getVisibility());
        assertEquals(View.VISIBLE, editor.controlPanelLayout.getVisibility());
    }

    /** The chord panel keeps the flat while one name is typed: flat, E, maj7, bass key, B give
     *  Ebmaj7/Bb. It loads each note on its plain root keys: the flat and bass key are off on the
     *  next note, where the F typed is stored. */
    @Test
    public void chordPanelOpensEachNoteOnItsRootKeys() {
        SongEditingActivity editor = openTwoNoteEditor("Slash Song");
        Measure measure = bar(editor.getSong(), 0);
        TestSongs.tapNote(editor, (Chord) measure.notes.get(0));
        commandKey(editor, 10);
        float root = editor.gridColumnWidth + editor.gridSpacing, y = 50 * SongEditingActivity.density;
        for (int key : new int[]{8, 2}) touch(editor.canvasLayer, editor.gridCellStart + root * (key + 0.5f), y);
        touch(editor.canvasLayer, editor.blackKeyRemainder + (editor.blackKeyWidth2 + editor.gridSpacing) * 6.5f, 85 * SongEditingActivity.density);
        for (int key : new int[]{10, 6}) touch(editor.canvasLayer, editor.gridCellStart + root * (key + 0.5f), y);
        assertEquals("/B\u266d", ((TextView) editor.chordRootLabels.get(6)).getText().toString());
        assertEquals("Ebmaj7/Bb", ((Chord) measure.notes.get(0)).extras.toString());
        TestSongs.tapNote(editor, (Chord) measure.notes.get(1));
        assertEquals("F", ((TextView) editor.chordRootLabels.get(3)).getText().toString());
        touch(editor.canvasLayer, editor.gridCellStart + root * 3.5f, y);
        assertEquals("F", ((Chord) measure.notes.get(1)).extras.toString());
    }

    /** A chord suggested on a measure's first beat is loaded in the chord panel when its note is
     *  tapped: the name typed replaces it, the only name drawn there. */
    @Test
    public void chordTypedOnASuggestedChordReplacesIt() {
        SongEditingActivity editor = openTwoNoteEditor("Suggested Song");
        pickMenuItem(editor, R.id.btnMore, R.id.menu_item_suggest_chords);
        editor.suggestChordsDialog.root.findViewById(R.id.btnDoneSuggestChords).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Measure measure = bar(editor.getSong(), 0);
        String suggested = measure.findOrnament(0).toString();
        int drawn = labelsReading(editor, suggested).size();
        int root = (Arrays.asList(ChordSymbol.STEP_NAMES).indexOf(measure.findOrnament(0).rootStep) + 1) % 7;
        TestSongs.tapNote(editor, (Chord) measure.notes.get(0));
        commandKey(editor, 10);
        float dp = SongEditingActivity.density;
        touch(editor.canvasLayer, editor.gridCellStart + (editor.gridColumnWidth + editor.gridSpacing) * (root + 0.5f), 50 * dp);
        touch(editor.canvasLayer, editor.blackKeyRemainder + (editor.blackKeyWidth2 + editor.gridSpacing) * 1.5f, 85 * dp);
        String typed = ChordSymbol.STEP_NAMES[root] + "m";
        assertEquals(typed, measure.findOrnament(0).toString());
        assertEquals(null, ((Chord) measure.notes.get(0)).extras);
        assertEquals(1, labelsReading(editor, typed).size());
        assertEquals(drawn - 1, labelsReading(editor, suggested).size());
    }

    /** The row under the quick edit keys: its octave stepper moves the keypad's notes an octave,
     *  its layer keys pick the layer (the free version keeps layer 1 and says so). */
    @Test
    public void stepperRowKeysMoveTheKeypadOctaveAndPickTheLayer() {
        SongEditingActivity editor = openTwoNoteEditor("Stepper Song");
        Measure measure = bar(editor.getSong(), 0);
        TestSongs.tapNote(editor, (Chord) measure.notes.get(1));
        float dp = SongEditingActivity.density;
        touch(editor.sharpRow, 20 * dp, 10 * dp);
        touch(editor.controlView, editor.controlView.getLayoutParams().width / 8f * 2.5f, 50 * dp);
        Measure last = bar(editor.getSong(), ((Staff) editor.getSong().tracks.get(0)).bars.size() - 1);
        assertEquals(16, ((Note) ((Chord) last.notes.get(0)).notes.get(0)).pitch);
        touch(editor.findViewById(R.id.layerBar), 60 * dp, 10 * dp);
        assertEquals(editor.getString(R.string.free_version_only_supports_layer_1),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, editor.dragMode);
    }

    /** The keypad's flat key: the stepper row's accidental key shows ♭, the E written next takes it,
     *  and the key then shows the plain signs, as the note after gets none. */
    @Test
    public void accidentalKeyShowsWhatTheNextNoteGets() {
        SongEditingActivity editor = openTwoNoteEditor("Accidental Song");
        TestSongs.tapNote(editor, (Chord) bar(editor.getSong(), 0).notes.get(1));
        commandKey(editor, 5);
        assertEquals("\u266d", editor.accidentalLabel.getText().toString());
        touch(editor.controlView, editor.controlView.getLayoutParams().width / 8f * 2.5f, 50 * SongEditingActivity.density);
        Measure last = bar(editor.getSong(), ((Staff) editor.getSong().tracks.get(0)).bars.size() - 1);
        assertEquals(Accidental.FLAT, ((Note) ((Chord) last.notes.get(0)).notes.get(0)).accidental);
        assertEquals("\u266f\u266d", editor.accidentalLabel.getText().toString());
    }

    /** The stepper row's finger key "1-5" shows the finger row in place of the note panel; its 3 writes
     *  the fingering on the selected note, shown once over it and below the pluck "p" put on the
     *  same note, its last key "Clear" takes the fingering away again and its close key brings the
     *  note panel back. */
    @Test
    public void fingerKeyShowsTheFingerRowWhoseNumberLandsOnTheNote() {
        Score song = song("Finger Song");
        ((Staff) song.tracks.get(0)).instrument = Instrument.FLUTE;
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Finger Folder").get();
        Chord first = (Chord) bar(editor.getSong(), 0).notes.get(0);
        Note note = (Note) first.notes.get(0);
        TestSongs.tapNote(editor, first);
        float dp = SongEditingActivity.density;
        touch(editor.fingerKeyLabel, 10 * dp, 10 * dp);
        assertTrue(editor.hiddenRow.isShown());
        assertFalse(editor.controlPanelLayout.isShown());
        touch(editor.hiddenRow, 191 * dp, 20 * dp);
        assertEquals("3", note.text);
        assertEquals(1, labelsReading(editor, "3").size());
        touch(editor.hiddenRow, 83 * dp, 60 * dp);
        assertEquals("p", note.label);
        assertTrue(((AbsoluteLayout.LayoutParams) labelsReading(editor, "p").get(0).getLayoutParams()).y
                < ((AbsoluteLayout.LayoutParams) labelsReading(editor, "3").get(0).getLayoutParams()).y);
        TextView clear = (TextView) editor.keyButtons.get(17);
        assertEquals(editor.getString(R.string.clear_finger_text), clear.getText().toString());
        touch(editor.hiddenRow, 299 * dp, 100 * dp);
        assertEquals(null, note.text);
        assertEquals(0, labelsReading(editor, "3").size());
        touch(editor.hiddenRow, 20 * dp, 20 * dp);
        assertTrue(editor.controlView.isShown());
    }

    /** The labels over the staves that read text. */
    private static java.util.List<TextView> labelsReading(SongEditingActivity editor, String text) {
        java.util.List<TextView> labels = new java.util.ArrayList<>();
        for (int i = 0; i < editor.measureAddLayer.getChildCount(); i++) {
            View view = editor.measureAddLayer.getChildAt(i);
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) labels.add((TextView) view);
        }
        return labels;
    }

    private static Measure bar(Score song, int index) {
        return (Measure) ((Staff) song.tracks.get(0)).bars.get(index);
    }

    /** Presses the keypad's note key of column (C to B, then the rest) in row 1 (the current value) or 2 (one shorter). */
    private static void noteKey(SongEditingActivity editor, int column, int row) {
        touch(editor.controlView, editor.controlView.getLayoutParams().width / 8f * (column + 0.5f), SongEditingActivity.density * (37 * row + 13));
    }

    /** Opens a song of two half notes with its second note selected: notes typed next start a new measure. */
    private static SongEditingActivity openTwoNoteEditorAtItsEnd(String name) {
        SongEditingActivity editor = openTwoNoteEditor(name);
        TestSongs.tapNote(editor, (Chord) bar(editor.getSong(), 0).notes.get(1));
        return editor;
    }

    private static int dotKeyColor(SongEditingActivity editor) {
        return ((ColorDrawable) editor.subtitleText.getBackground()).getColor();
    }

    /** The command row's dot key gives the notes typed next no dot, one dot or two (a quarter is 480,
     *  720 or 840 ticks), lit while a dot is on; the quick edit dot key steps the selected note through
     *  the same three and round, and the file keeps what it shows. */
    @Test
    public void dotKeysGiveNoDotOneDotOrTwo() {
        SongEditingActivity editor = openTwoNoteEditorAtItsEnd("Dot Song");
        noteKey(editor, 2, 1);
        commandKey(editor, 8);
        assertEquals(editor.activeColor, dotKeyColor(editor));
        noteKey(editor, 3, 1);
        Measure typed = bar(editor.getSong(), 1);
        Chord dotted = (Chord) typed.notes.get(1);
        assertEquals(480, ((Chord) typed.notes.get(0)).getDurationTicks());
        assertEquals(720, dotted.getDurationTicks());
        commandKey(editor, 8);
        commandKey(editor, 8);
        assertEquals(editor.defaultColor, dotKeyColor(editor));

        quickKey(editor, 4);
        assertEquals(840, dotted.getDurationTicks());
        assertEquals(840, ((Chord) bar(SongLibrary.loadSong("Dot Song", "Two Notes"), 1).notes.get(1)).getDurationTicks());
        quickKey(editor, 4);
        assertEquals(480, dotted.getDurationTicks());
        quickKey(editor, 4);
        assertEquals(720, dotted.getDurationTicks());
    }

    /** Notes typed into an empty 4/4 staff get measures of the song's time: E F G A B C give a
     *  measure of four quarters and one of two. */
    @Test
    public void notesTypedIntoAnEmptyStaffFillMeasuresOfTheSongsTime() {
        Score empty = TestSongs.newSong("Typed Song", 100, KeySignature.NO_ACCIDENTALS, 4);
        empty.tracks.add(TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Melody", "Melody"));
        TestSongs.setFreeVersionFormat(empty);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(empty, "Typed Folder").get();
        TestSongs.tapStaff(editor, 0);
        for (int column : new int[] {2, 3, 4, 5, 6, 0}) {
            noteKey(editor, column, 1);
        }
        assertEquals(4, bar(editor.getSong(), 0).notes.size());
        assertEquals(2, bar(editor.getSong(), 1).notes.size());
        assertEquals(4, bar(editor.getSong(), 1).timeSignature.numerator);
    }

    /** The "3" key makes the eighths typed next triplet eighths: 160 ticks each, drawn with their 3. */
    @Test
    public void tripletKeyTypesTripletEighthsDrawnWithTheirThree() {
        SongEditingActivity editor = openTwoNoteEditorAtItsEnd("Triplet Song");
        commandKey(editor, 9);
        for (int column = 2; column < 5; column++) {
            noteKey(editor, column, 2);
        }
        Measure typed = bar(editor.getSong(), 1);
        assertEquals(3, typed.notes.size());
        for (Chord chord : typed.notes) {
            assertEquals(160, chord.getDurationTicks());
        }
        String drawn = null;
        for (Object column : ((UIMusicStaff) editor.staffViews.get(0)).musicStaffRenderInfo.columns) {
            LayoutOptions options = (LayoutOptions) column;
            if (options.measure == typed) {
                drawn = UIMusicStaff.tupletNumber(((BeamGroup) options.beamGroups.get(0)).level);
            }
        }
        assertEquals("3", drawn);
    }

    /** With the "3" key on, quarters typed are triplet quarters, 320 ticks each, drawn under a bracket with its 3. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tripletKeyTypesTripletQuartersDrawnUnderTheirBracket() {
        SongEditingActivity editor = openTwoNoteEditorAtItsEnd("Triplet Quarters");
        commandKey(editor, 9);
        for (int column = 2; column < 5; column++) {
            noteKey(editor, column, 1);
        }
        Measure typed = bar(editor.getSong(), 1);
        for (Chord chord : typed.notes) {
            assertEquals(320, chord.getDurationTicks());
        }
        UIMusicStaff line = null;
        for (Object view : editor.staffViews) {
            if (((UIMusicStaff) view).getMeasures().contains(typed)) line = (UIMusicStaff) view;
        }
        float x = 0;
        NoteLayout bracket = null;
        for (Object column : line.musicStaffRenderInfo.columns) {
            LayoutOptions options = (LayoutOptions) column;
            if (options.measure == typed) {
                bracket = line.findBeamLayout((BeamRule) options.beamRules.get(0));
                break;
            }
            x += options.width;
        }
        // The bracket's left hook, and its 3 in the gap over the notes.
        Bitmap frame = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
        line.draw(new Canvas(frame));
        assertTrue(Color.alpha(frame.getPixel((int) (x + bracket.startX), (int) (bracket.startY + line.lineSpacing2 / 2))) > 0);
        boolean three = false;
        for (int px = (int) (x + bracket.boxStartX) + 1; px < x + bracket.boxEndX; px++) {
            for (int py = (int) bracket.boxStartY; py < bracket.boxStartY + line.lineSpacing2; py++) three |= Color.alpha(frame.getPixel(px, py)) > 0;
        }
        assertTrue(three);
    }

    /** In the grace key's first mode (appoggiatura) a typed D becomes a grace note of the selected
     *  note, drawn before it and saved; undo takes it away, and the song is saved without it. */
    @Test
    public void graceKeyMakesTheTypedNoteAGraceNoteOfTheSelectedOne() {
        SongEditingActivity editor = openTwoNoteEditorAtItsEnd("Grace Song");
        Chord host = (Chord) bar(editor.getSong(), 0).notes.get(1);
        touch(editor.statusLabel, 5, 5);
        noteKey(editor, 1, 1);
        assertEquals(2, bar(editor.getSong(), 0).notes.size());
        Chord grace = (Chord) host.graceNotes.get(0);
        assertEquals(8, ((Note) grace.notes.get(0)).pitch);
        UIMusicStaff staffView = (UIMusicStaff) editor.staffViews.get(0);
        assertTrue(staffView.cache.get(grace) < staffView.getNoteStopX(host));
        Chord saved = (Chord) bar(SongLibrary.loadSong("Grace Song", "Two Notes"), 0).notes.get(1);
        assertEquals(3, ((Chord) saved.graceNotes.get(0)).graceNoteType);

        editor.btnUndoPressed(null);
        assertEquals(null, host.graceNotes);
        assertTrue(((Chord) bar(SongLibrary.loadSong("Grace Song", "Two Notes"), 0).notes.get(1)).graceNotes.isEmpty());
    }

    /** While the tie key is lit a typed note is tied from the one before: of two Es typed, the second
     *  continues the first's tie, in the file too. */
    @Test
    public void tieKeyTiesTheNextNoteOfTheSamePitch() {
        SongEditingActivity editor = openTwoNoteEditorAtItsEnd("Tied Song");
        noteKey(editor, 2, 1);
        commandKey(editor, 7);
        noteKey(editor, 2, 1);
        Measure typed = bar(editor.getSong(), 1);
        assertFalse(((Chord) typed.notes.get(0)).slurred);
        assertTrue(((Chord) typed.notes.get(1)).slurred);
        assertTrue(((Chord) bar(SongLibrary.loadSong("Tied Song", "Two Notes"), 1).notes.get(1)).slurred);
    }

    /** With Ins on a note key replaces the selection, each as one step: a selected rest becomes an E,
     *  a selected F sharp a G, both keeping their value; undo brings the F sharp back. */
    @Test
    public void insKeyMakesANoteKeyReplaceTheSelection() {
        Score song = TestSongs.newSong("Replace Song", 100, KeySignature.NO_ACCIDENTALS, 4);
        Staff staff = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Melody", "Melody");
        Chord rest = TestSongs.newChord(NoteType.QUARTER, 50);
        Chord sharp = TestSongs.newChord(NoteType.QUARTER, 10);
        ((Note) sharp.notes.get(0)).accidental = Accidental.SHARP;
        staff.bars.add(TestSongs.newMeasure(song, Mood.G, rest, sharp, TestSongs.newChord(NoteType.HALF, 13)));
        song.tracks.add(staff);
        TestSongs.setFreeVersionFormat(song);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Replace Folder").get();
        Measure measure = bar(editor.getSong(), 0);
        for (int i = 0; i < 2; i++) {
            TestSongs.tapNote(editor, (Chord) measure.notes.get(i));
            commandKey(editor, 1);
            noteKey(editor, 2 + 2 * i, 1);
        }
        assertEquals(3, measure.notes.size());
        for (int i = 0; i < 2; i++) {
            Chord chord = (Chord) measure.notes.get(i);
            assertEquals(NoteType.QUARTER, chord.noteValue);
            assertEquals(9 + 2 * i, ((Note) chord.notes.get(0)).pitch);
        }
        assertEquals(2, editor.editState.undoStack.size());
        editor.btnUndoPressed(null);
        assertEquals(10, ((Note) ((Chord) measure.notes.get(1)).notes.get(0)).pitch);
        assertEquals(Accidental.SHARP, ((Note) ((Chord) measure.notes.get(1)).notes.get(0)).accidental);
    }

    /** With the grace key turned off after a grace note, the E typed next follows the grace note's host. */
    @Test
    public void noteTypedAfterAGraceNoteFollowsItsHost() {
        SongEditingActivity editor = openTwoNoteEditorAtItsEnd("Grace Host Song");
        Chord host = (Chord) bar(editor.getSong(), 0).notes.get(1);
        touch(editor.statusLabel, 5, 5);
        noteKey(editor, 6, 1);
        touch(editor.statusLabel, 5, 5);
        touch(editor.statusLabel, 5, 5);
        noteKey(editor, 2, 1);
        assertEquals(host, bar(editor.getSong(), 0).notes.get(1));
        assertEquals(9, ((Note) editor.getSong().nextNote(host).notes.get(0)).pitch);
    }

    /** With Ins on, D, E, the rest key and G each replace the last note, which stays selected: G is left
     *  there, four steps; with Ins off the E typed next follows the G; the first measure stays first. */
    @Test
    public void withInsOnEachKeyReplacesTheSelectedChordAndWithInsOffTheNextFollowsIt() {
        SongEditingActivity editor = openTwoNoteEditorAtItsEnd("Replaced Song");
        Measure first = bar(editor.getSong(), 0);
        Chord replaced = (Chord) first.notes.get(1);
        commandKey(editor, 1);
        for (int column : new int[] {1, 2, 7, 4}) noteKey(editor, column, 1);
        assertEquals(2, first.notes.size());
        assertEquals(Arrays.asList(11), pitches(replaced));
        assertEquals(Arrays.asList(replaced), editor.editState.selectedNotes);
        assertEquals(4, editor.editState.undoStack.size());
        commandKey(editor, 1);
        noteKey(editor, 2, 1);
        assertEquals(first, bar(editor.getSong(), 0));
        assertEquals(9, ((Note) editor.getSong().nextNote(replaced).notes.get(0)).pitch);
    }

    /** A whole note typed after the first quarter of a full 4/4 measure, before two free 2/4 measures,
     *  pushes the last quarter into a new measure ahead of the next filled one, in the staves that
     *  reach that far; the shorter bass is left as it is. The whole note's value is taken up with Ins
     *  on the bass's whole note. */
    @Test
    public void wholeNoteTypedIntoAFullMeasurePushesANewMeasurePastAShorterStaff() {
        Score song = TestSongs.newSong("Pushed Song", 100, KeySignature.NO_ACCIDENTALS, 4);
        Staff bass = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Bass", "Bass");
        Staff melody = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Melody", "Melody");
        Staff harmony = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Harmony", "Harmony");
        bass.bars.add(TestSongs.newWholeNoteMeasure(song, 3));
        melody.bars.add(TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.QUARTER, 7), TestSongs.newChord(NoteType.QUARTER, 8),
                TestSongs.newChord(NoteType.QUARTER, 9), TestSongs.newChord(NoteType.QUARTER, 10)));
        harmony.bars.add(TestSongs.newWholeNoteMeasure(song, 5));
        song.timeSignature = new Duration((byte) 2, (byte) 4);
        bass.bars.add(TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.HALF, 3)));
        for (int i = 1; i < 4; i++) {
            melody.bars.add(i < 3 ? TestSongs.newMeasure(song, Mood.G) : TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.HALF, 11)));
            harmony.bars.add(TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.HALF, 5)));
        }
        song.timeSignature = new Duration((byte) 4, (byte) 4);
        song.tracks.addAll(Arrays.asList(bass, melody, harmony));
        TestSongs.setFreeVersionFormat(song);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Pushed Folder").get();
        TestSongs.tapFirstChord(editor, 0);
        commandKey(editor, 1);
        commandKey(editor, 1);
        TestSongs.tapFirstChord(editor, 1);
        noteKey(editor, 4, 0);

        List bars = ((Staff) editor.getSong().tracks.get(1)).bars;
        assertEquals(5, bars.size());
        assertEquals(NoteType.WHOLE, ((Chord) ((Measure) bars.get(1)).notes.get(0)).noteValue);
        Chord pushed = (Chord) ((Measure) bars.get(3)).notes.get(0);
        assertEquals(10, ((Note) pushed.notes.get(0)).pitch);
        assertEquals(bars.get(3), pushed.bar);
        assertEquals(11, ((Note) ((Chord) ((Measure) bars.get(4)).notes.get(0)).notes.get(0)).pitch);
        assertEquals(2, ((Staff) editor.getSong().tracks.get(0)).bars.size());
        assertEquals(5, ((Staff) editor.getSong().tracks.get(2)).bars.size());
    }

    /** With Ins on, the rest key turns the selected chord G4+D5 into a half rest, one step that undo takes back. */
    @Test
    public void withInsOnTheRestKeyTurnsTheSelectedChordIntoARest() {
        Score song = TestSongs.newSong("Rest Chord Song", 100, KeySignature.NO_ACCIDENTALS, 4);
        Staff staff = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Melody", "Melody");
        staff.bars.add(TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.HALF, 11, 15), TestSongs.newChord(NoteType.HALF, 12)));
        song.tracks.add(staff);
        TestSongs.setFreeVersionFormat(song);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Rest Chord Folder").get();
        Chord chord = (Chord) bar(editor.getSong(), 0).notes.get(0);
        TestSongs.tapNote(editor, chord);
        commandKey(editor, 1);
        noteKey(editor, 7, 1);
        assertEquals(Arrays.asList(50), pitches(chord));
        assertEquals(NoteType.HALF, chord.noteValue);
        editor.btnUndoPressed(null);
        assertEquals(Arrays.asList(11, 15), pitches(chord));
    }

    /** Ins on a tied note takes its tie for the notes typed next and lights the tie key: the next typed note is tied. */
    @Test
    public void insOnATiedNoteLightsTheTieKey() {
        SongEditingActivity editor = openTwoNoteEditorAtItsEnd("Tie Key Song");
        quickKey(editor, 5);
        commandKey(editor, 1);
        assertEquals(editor.activeColor, ((ColorDrawable) editor.beatLabel3.getBackground()).getColor());
        commandKey(editor, 1);
        noteKey(editor, 2, 1);
        assertTrue(((Chord) editor.editState.selectedNotes.get(0)).slurred);
    }

    /** A second tap on the selected E4 at the G4 line adds G4 to its chord as one step, saved; so
     *  does a tap at C5 on A4, the last note of a selected range; the measure keeps its four notes. */
    @Test
    public void tapOnTheSelectedNoteAtAnotherPitchAddsItToTheChord() {
        Score song = TestSongs.newSong("Chord Song", 100, KeySignature.NO_ACCIDENTALS, 4);
        Staff staff = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Melody", "Melody");
        staff.bars.add(TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.QUARTER, 9), TestSongs.newChord(NoteType.QUARTER, 10),
                TestSongs.newChord(NoteType.QUARTER, 11), TestSongs.newChord(NoteType.QUARTER, 12)));
        song.tracks.add(staff);
        TestSongs.setFreeVersionFormat(song);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Chord Folder").get();
        Measure measure = bar(editor.getSong(), 0);
        Chord first = (Chord) measure.notes.get(0), last = (Chord) measure.notes.get(3);
        TestSongs.tapNote(editor, first);
        tapNoteAtPitch(editor, first, 11);
        assertEquals(1, editor.editState.undoStack.size());
        TestSongs.tapNote(editor, (Chord) measure.notes.get(1));
        commandKey(editor, 0);
        TestSongs.tapNote(editor, last);
        tapNoteAtPitch(editor, last, 14);

        assertEquals(1, editor.getSong().measureCount());
        assertEquals(4, measure.notes.size());
        Measure saved = bar(SongLibrary.loadSong("Chord Song", "Chord Folder"), 0);
        assertEquals(4, saved.notes.size());
        for (Measure m : new Measure[] {measure, saved}) {
            assertEquals(Arrays.asList(9, 11), pitches((Chord) m.notes.get(0)));
            assertEquals(Arrays.asList(12, 14), pitches((Chord) m.notes.get(3)));
        }
        editor.btnUndoPressed(null);
        assertEquals(Arrays.asList(12), pitches(last));
    }

    /** On the selected D4+A4, a tap at F4 picks D4 and a second one adds F4 as one step; on the
     *  triad a tap at A4 picks A4, and so does a second tap there. */
    @Test
    public void tapOnAPickedChordNotesChordAtAFreePitchAddsIt() {
        Score song = TestSongs.newSong("Triad Song", 100, KeySignature.NO_ACCIDENTALS, 4);
        Staff staff = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Melody", "Melody");
        staff.bars.add(TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.HALF, 8, 12), TestSongs.newChord(NoteType.HALF, 9)));
        song.tracks.add(staff);
        TestSongs.setFreeVersionFormat(song);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Triad Folder").get();
        Chord chord = (Chord) bar(editor.getSong(), 0).notes.get(0);
        TestSongs.tapNote(editor, chord);
        tapNoteAtPitch(editor, chord, 10);
        assertEquals(8, editor.editState.currentVoice.pitch);
        tapNoteAtPitch(editor, chord, 10);
        assertEquals(Arrays.asList(8, 12, 10), pitches(chord));
        assertEquals(1, editor.editState.undoStack.size());
        for (int i = 0; i < 2; i++) {
            tapNoteAtPitch(editor, chord, 12);
            assertEquals(chord.notes.get(1), editor.editState.currentVoice);
        }
        assertEquals(Arrays.asList(8, 12, 10), pitches(chord));
        editor.btnUndoPressed(null);
        assertEquals(Arrays.asList(8, 12), pitches(chord));
    }

    /** Taps the first staff on the chord's note stop at the height of the staff step pitch. */
    private static void tapNoteAtPitch(SongEditingActivity editor, Chord chord, int pitch) {
        UIMusicStaff staffView = (UIMusicStaff) editor.staffViews.get(0);
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) staffView.getLayoutParams();
        touch(editor.editorScroll, params.x + staffView.getNoteStopX(chord) + 5, params.y - editor.editorScroll.getScrollY()
                + app.ui3.NotationFontMetrics.advanceForPosition(pitch, Mood.G, staffView.getStaffYTop(), staffView.lineSpacing2, true));
    }

    private static List<Integer> pitches(Chord chord) {
        List<Integer> pitches = new ArrayList<>();
        for (Object note : chord.notes) pitches.add((int) ((Note) note).pitch);
        return pitches;
    }

    @Test
    public void editsNotesFromTheStaffAndTheKeypad() {
        SongEditingActivity editor = openEditor();
        Score song = editor.getSong();
        Chord second = (Chord) bar(song, 1).notes.get(0);

        // A tap in a measure before its note selects the measure.
        UIMusicStaff staffView = (UIMusicStaff) editor.staffViews.get(0);
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) staffView.getLayoutParams();
        touch(editor.editorScroll, params.x + (float) staffView.barlineXs.get(1) + 3, params.y + params.height / 2f);
        assertTrue(editor.activeSelection == bar(song, 1));
        assertTrue(editor.editState.selectedNotes.isEmpty());

        // A tap on the note selects it and opens the edit panel.
        TestSongs.tapNote(editor, second);
        assertEquals(1, editor.editState.selectedNotes.size());
        assertTrue(editor.editState.selectedNotes.get(0) == second);
        assertEquals(View.VISIBLE, editor.controlPanelLayout.getVisibility());

        // Duration and pitch keys change the selected note.
        quickKey(editor, 2);
        assertEquals(NoteType.HALF, second.noteValue);
        quickKey(editor, 0);
        assertEquals(13, ((Note) second.notes.get(0)).pitch);

        // A keypad key adds a note after it; the delete key of the command row removes it.
        float columnWidth = editor.controlView.getLayoutParams().width / 8f;
        touch(editor.controlView, columnWidth * 2.5f, SongEditingActivity.density * 50);
        assertEquals(2, bar(song, 1).notes.size());
        assertEquals(9, ((Note) ((Chord) bar(song, 1).notes.get(1)).notes.get(0)).pitch);
        touch(editor.controlView, editor.controlView.getLayoutParams().width / 12f * 11.5f, SongEditingActivity.density * 120);
        assertEquals(1, bar(song, 1).notes.size());

        // Each step is undone in turn, and redone.
        assertEquals(4, editor.editState.undoStack.size());
        for (int i = 0; i < 4; i++) {
            editor.btnUndoPressed(null);
        }
        assertEquals(1, bar(song, 1).notes.size());
        assertEquals(NoteType.WHOLE, second.noteValue);
        assertEquals(12, ((Note) second.notes.get(0)).pitch);
        editor.btnRedoPressed(null);
        editor.btnRedoPressed(null);
        assertEquals(NoteType.HALF, second.noteValue);
        assertEquals(13, ((Note) second.notes.get(0)).pitch);
    }

    @Test
    public void changesKeyTimeClefAndTempoFromTheMenu() {
        SongEditingActivity editor = openEditor();
        Score song = editor.getSong();

        // Key: the whole song gets the chosen key; undo restores two sharps.
        pickMenuItem(editor, R.id.btnMore, SongEditingActivity.changeKeySignatureLabel);
        editor.keySignatureSpinner.setSelection(Localization.indexOfKey(KeySignature.NO_ACCIDENTALS));
        editor.btnOkToolPressed(null);
        assertEquals(KeySignature.NO_ACCIDENTALS, bar(song, 1).getAccidentals());
        editor.btnUndoPressed(null);
        assertEquals(KeySignature.TWO_SHARPS, bar(song, 1).getAccidentals());
        assertEquals(KeySignature.TWO_SHARPS, song.accidentals);

        // Time: the cut-time key of the time page, then OK.
        pickMenuItem(editor, R.id.btnMore, SongEditingActivity.changeTimeSignatureLabel);
        touch(editor.halfLabel, 5, 5);
        editor.btnOkToolPressed(null);
        assertEquals(2, bar(song, 0).timeSignature.numerator);
        assertEquals(2, bar(song, 0).timeSignature.denominator);
        editor.btnUndoPressed(null);
        assertEquals(4, bar(song, 0).timeSignature.numerator);

        // Clef: needs a selected staff, which a tap on it gives.
        TestSongs.tapNote(editor, (Chord) bar(song, 0).notes.get(0));
        pickMenuItem(editor, R.id.btnMore, SongEditingActivity.changeClefLabel);
        editor.clefSpinner.setSelection(1);
        editor.btnOkToolPressed(null);
        assertEquals(Mood.F, bar(song, 0).staffType);
        assertEquals(Mood.G, bar(song, 1).staffType);
        editor.btnUndoPressed(null);
        assertEquals(Mood.G, bar(song, 0).staffType);
        // Undo gives back the song's key and the staff's own clef, also in the saved song.
        Score saved = SongLibrary.loadSong("Editor Song", "Editor Folder");
        assertEquals(KeySignature.TWO_SHARPS, saved.accidentals);
        assertEquals(Mood.G, ((Staff) saved.tracks.get(0)).clef);

        // Tempo: typed in the tempo field.
        pickMenuItem(editor, R.id.btnMore, SongEditingActivity.changeTempoLabel);
        editor.editTextInput.setText("80");
        editor.btnOkToolPressed(null);
        assertEquals(80, bar(song, 0).width);
        assertEquals("= 80", ((TextView) editor.findViewById(R.id.lblTempoValue)).getText().toString());
        editor.btnUndoPressed(null);
        assertEquals(100, bar(song, 0).width);
        editor.btnRedoPressed(null);
        assertEquals(80, bar(song, 0).width);
    }

    /** Picks measures first to last on the time page, a custom numerator by its position, and OK. */
    private static void changeTimeSignature(SongEditingActivity editor, int first, int last, int numeratorPosition) {
        pickMenuItem(editor, R.id.btnMore, SongEditingActivity.changeTimeSignatureLabel);
        editor.startMeasureSeekBar.setProgress(first);
        editor.endMeasureSeekBar.setProgress(last);
        touch(editor.customTimeSignatureLabel, 5, 5);
        editor.numeratorSpinner.setSelection(numeratorPosition);
        editor.btnOkToolPressed(null);
    }

    /** 3/4 from the time page on a 4/4 measure of four quarters that ends a repeat: the repeat ends after the last quarter. */
    @Test
    public void shorterTimeKeepsTheRepeatEndAtTheEndOfTheSplitMeasure() {
        Score song = TestSongs.newSong("Repeat Song", 100, KeySignature.NO_ACCIDENTALS, 4);
        TestSongs.setFreeVersionFormat(song);
        Staff staff = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Melody", "Melody");
        staff.bars.add(TestSongs.newRepeatEndMeasure(song));
        staff.bars.add(measure(song, 14));
        song.tracks.add(staff);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Repeat Folder").get();
        song = editor.getSong();

        changeTimeSignature(editor, 1, 1, 2);
        assertEquals(3, bar(song, 0).notes.size());
        assertFalse(bar(song, 0).repeatEnd);
        assertEquals(13, ((Note) ((Chord) bar(song, 1).notes.get(0)).notes.get(0)).pitch);
        assertTrue(bar(song, 1).repeatEnd);
        assertFalse(bar(song, 2).repeatEnd);
    }

    /** A saved song of two measures, each of restsPerMeasure rests of the value and dots given, opened in the editor. */
    private static SongEditingActivity openTwoMeasuresOfRests(Score song, NoteType value, int dotCount, int restsPerMeasure) {
        TestSongs.setFreeVersionFormat(song);
        Staff staff = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Melody", "Melody");
        for (int i = 0; i < 2; i++) {
            Chord[] rests = new Chord[restsPerMeasure];
            for (int j = 0; j < restsPerMeasure; j++) {
                rests[j] = TestSongs.newChord(value);
                rests[j].dotCount = dotCount;
            }
            staff.bars.add(TestSongs.newMeasure(song, Mood.G, rests));
        }
        song.tracks.add(staff);
        return TestSongs.saveSongAndOpenInEditor(song, song.name + " Folder").get();
    }

    /** 4/4 from the time page on two 2/4 measures of two quarter rests, and 6/4 on two 3/4 measures of a whole
     *  rest: one measure of a plain whole rest, and undo gives back the measures of rests as they were. */
    @Test
    public void longerTimeOverMeasuresOfRestsIsUndoneToTheRests() {
        for (int beats = 2; beats <= 3; beats++) {
            NoteType value = beats == 2 ? NoteType.QUARTER : NoteType.WHOLE;
            int restsPerMeasure = beats == 2 ? 2 : 1;
            SongEditingActivity editor = openTwoMeasuresOfRests(
                    TestSongs.newSong("Rests Song " + beats, 100, KeySignature.NO_ACCIDENTALS, beats), value, 1, restsPerMeasure);
            Score song = editor.getSong();

            changeTimeSignature(editor, 1, 2, beats == 2 ? 3 : 5);
            assertEquals(1, ((Staff) song.tracks.get(0)).bars.size());
            assertEquals(1, bar(song, 0).notes.size());
            assertEquals(NoteType.WHOLE, ((Chord) bar(song, 0).notes.get(0)).noteValue);

            editor.btnUndoPressed(null);
            assertEquals(2, ((Staff) song.tracks.get(0)).bars.size());
            for (int i = 0; i < 2; i++) {
                assertEquals(restsPerMeasure, bar(song, i).notes.size());
                assertEquals(value, ((Chord) bar(song, i).notes.get(0)).noteValue);
                assertEquals(1, ((Chord) bar(song, i).notes.get(0)).dotCount);
            }
        }
    }

    /** 6/8 from the time page on two 3/8 measures of a dotted quarter rest: one measure of a plain whole rest. */
    @Test
    public void longerTimeOverDottedRestsGivesAPlainWholeRest() {
        Score song = TestSongs.newSong("Dotted Rests Song", 100, KeySignature.NO_ACCIDENTALS, 3);
        song.timeSignature = new Duration((byte) 3, (byte) 8);
        song.format.style = song.timeSignature;
        SongEditingActivity editor = openTwoMeasuresOfRests(song, NoteType.QUARTER, 2, 1);
        song = editor.getSong();

        changeTimeSignature(editor, 1, 2, 5);
        assertEquals(1, ((Staff) song.tracks.get(0)).bars.size());
        assertEquals(1, bar(song, 0).notes.size());
        Chord whole = (Chord) bar(song, 0).notes.get(0);
        assertEquals(NoteType.WHOLE, whole.noteValue);
        assertEquals(1, whole.dotCount);
    }

    /** Change clef on a note of the Bass (bass clef, under the treble Lead) opens on the bass clef, and OK leaves it. */
    @Test
    public void changeClefOpensOnTheTappedStaffsClef() {
        Score song = TestSongs.newSong("Bass Clef Song", 100, KeySignature.NO_ACCIDENTALS, 4);
        Staff lead = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Lead", "Lead");
        Staff bass = TestSongs.newStaff(Instrument.CELLO, Mood.F, KeySignature.NO_ACCIDENTALS, "Bass", "Bass");
        lead.bars.add(TestSongs.newWholeNoteMeasure(song, 14));
        bass.bars.add(TestSongs.newMeasure(song, Mood.F, TestSongs.newChord(NoteType.WHOLE, 7)));
        song.tracks.add(lead);
        song.tracks.add(bass);
        TestSongs.setFreeVersionFormat(song);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Bass Clef Folder").get();
        TestSongs.tapFirstChord(editor, 1);
        pickMenuItem(editor, R.id.btnMore, SongEditingActivity.changeClefLabel);
        assertEquals(1, editor.clefSpinner.getSelectedItemPosition());
        editor.btnOkToolPressed(null);
        assertEquals(Mood.F, ((Staff) editor.getSong().tracks.get(1)).bars.get(0).staffType);
    }

    /** The keys of the first staff's measures, in order. */
    private static List<KeySignature> keys(Score song) {
        List<KeySignature> keys = new ArrayList<>();
        for (Measure measure : song.tracks.get(0).bars) keys.add(measure.getAccidentals());
        return keys;
    }

    @Test
    public void keyChangeOverMeasuresOfTwoKeysIsUndoneToEachMeasuresKey() {
        // The key demo: measures 1-2 in C, 3-4 in D; the measure tool's key page sets F on 2-3.
        SongEditingActivity editor = TestSongs.openDemoInEditor("Change key signature at middle song").get();
        Score song = editor.getSong();
        pickMenuItem(editor, R.id.btnMore, SongEditingActivity.changeKeySignatureLabel);
        editor.startMeasureSeekBar.setProgress(2);
        editor.endMeasureSeekBar.setProgress(3);
        editor.keySignatureSpinner.setSelection(Localization.indexOfKey(KeySignature.ONE_FLAT));
        editor.btnOkToolPressed(null);
        KeySignature c = KeySignature.NO_ACCIDENTALS, d = KeySignature.TWO_SHARPS;
        assertEquals(Arrays.asList(c, KeySignature.ONE_FLAT, KeySignature.ONE_FLAT, d), keys(song));
        editor.btnUndoPressed(null);
        assertEquals(Arrays.asList(c, c, d, d), keys(song));
    }

    /** "Harbor Lights": a flute staff of 10 measures in quarters from a C3 sung "low", D major from measure 5, bass clef in 7-8; 5 lines at 1080x1920. */
    private static SongEditingActivity openHarborLights() {
        return openHarborLights(false);
    }

    /** Harbor Lights saved with its instrument names shown or not. */
    private static SongEditingActivity openHarborLights(boolean instrumentNames) {
        Score song = TestSongs.newSong("Harbor Lights", 100, KeySignature.NO_ACCIDENTALS, 4);
        TestSongs.setFreeVersionFormat(song);
        song.showTrackNames = instrumentNames;
        Staff flute = TestSongs.newStaff(Instrument.FLUTE, Mood.G, KeySignature.NO_ACCIDENTALS, "Flute", "Fl.");
        for (int i = 0; i < 10; i++) {
            Chord[] quarters = new Chord[4];
            for (int k = 0; k < 4; k++) quarters[k] = TestSongs.newChord(NoteType.QUARTER, i + k == 0 ? 0 : 10 + (k + i) % 6);
            Measure measure = TestSongs.newMeasure(song, i == 6 || i == 7 ? Mood.F : Mood.G, quarters);
            if (i == 0) quarters[0].lyrics.add("low");
            if (i >= 4) measure.accidentals = KeySignature.TWO_SHARPS;
            flute.bars.add(measure);
        }
        song.tracks.add(flute);
        return TestSongs.saveSongAndOpenInEditor(song, "Harbor Folder").get();
    }

    private static AbsoluteLayout.LayoutParams at(View view) {
        return (AbsoluteLayout.LayoutParams) view.getLayoutParams();
    }

    /** The measure tool's markers stand at its range, measure 1's start on line 1 and measure 10's end on line 5, while
     *  it is open (a refused OK keeps it open), and go with it when a note tap brings the note panel in its place. */
    @Test
    @Config(qualifiers = "w411dp-h731dp-port-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void measureToolMarkersStandAtItsRangeAndCloseWithIt() {
        SongEditingActivity editor = openHarborLights();
        pickMenuItem(editor, R.id.btnMore, SongEditingActivity.changeTempoLabel);
        editor.editTextInput.setText("0");
        editor.btnOkToolPressed(null);
        View start = editor.selectedNoteIndicator, end = editor.selectedNote2Indicator;
        UIMusicStaff line1 = (UIMusicStaff) editor.staffViews.get(0), line5 = (UIMusicStaff) editor.staffViews.get(4);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.VISIBLE, end.getVisibility());
        assertEquals(at(line1).x, at(start).x);
        assertEquals(at(line1).y, at(start).y);
        assertTrue(line1.sink > 0);
        assertEquals(at(line1).height, at(start).height);
        assertEquals(at(line5).x + (float) line5.measureStartPositions.get(2), at(end).x + at(end).width, 1f);
        assertEquals(at(line5).y, at(end).y);
        assertEquals(at(line5).height, at(end).height);

        TestSongs.tapFirstChord(editor, 0);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.controlPanelLayout).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.measureToolPanel).getVisibility());
        assertEquals(View.GONE, start.getVisibility());
        assertEquals(View.GONE, end.getVisibility());
    }

    /** With instrument names shown (line 1 at 90 dp, the others at 50 dp), the end marker's right edge stands where measure 1
     *  ends on line 1 and where measure 6 ends on its line. */
    @Test
    @Config(qualifiers = "w411dp-h731dp-port-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void measureToolEndMarkerStandsAtItsMeasureWithInstrumentNamesShown() {
        SongEditingActivity editor = openHarborLights(true);
        pickMenuItem(editor, R.id.btnMore, SongEditingActivity.changeTempoLabel);
        View end = editor.selectedNote2Indicator;
        for (int measure : new int[] {1, 6}) {
            editor.endMeasureSeekBar.setProgress(measure);
            int line = editor.editState.getStaffIndexForMeasure(measure - 1);
            UIMusicStaff view = (UIMusicStaff) editor.staffViews.get(line);
            int next = measure - (Integer) editor.editState.layoutRows.get(line);
            assertEquals("measure " + measure, at(view).x + (float) view.measureStartPositions.get(next), at(end).x + at(end).width, 1f);
        }
    }

    /** Zoom − takes Harbor Lights from 5 lines to 4 (the fifth staff view stays, hidden); "+" stands under line 4. */
    @Test
    @Config(qualifiers = "w411dp-h731dp-port-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addMeasureButtonStandsUnderTheLastLineShownAfterZoomingOut() {
        SongEditingActivity editor = openHarborLights();
        assertEquals(5, editor.editState.layoutRows.size());
        TestSongs.tapFirstChord(editor, 0);
        View zoomBar = editor.findViewById(R.id.zoomBar);
        for (int i = 0; i < 2; i++) zoomBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(4, editor.editState.layoutRows.size());
        View line4 = (View) editor.staffViews.get(3), plus = editor.findViewById(R.id.btnAddMeasure);
        assertEquals(at(line4).x, at(plus).x);
        assertEquals(at(line4).y + at(line4).height + Math.round(4 * SongEditingActivity.density), at(plus).y);
    }

    /** Suggest chords -> Done on a song of 6 lines of high whole notes (E6) without chord names: each measure's name
     *  stands above the head under it, the lines moving down for them, after reopening too, and "+" stands under the last line. */
    @Test
    @Config(qualifiers = "w411dp-h731dp-port-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addMeasureButtonStandsUnderTheLastLineAfterSuggestingChords() {
        int[] high = new int[24];
        Arrays.fill(high, 23);
        Score song = TestSongs.newPianoMelodySong("Six Lines", KeySignature.NO_ACCIDENTALS, high);
        TestSongs.setFreeVersionFormat(song);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Six Lines").get();
        View last = (View) editor.staffViews.get(5), plus = editor.findViewById(R.id.btnAddMeasure);
        int end = at(last).y + at(last).height;
        pickMenuItem(editor, R.id.btnMore, R.id.menu_item_suggest_chords);
        editor.suggestChordsDialog.root.findViewById(R.id.btnDoneSuggestChords).performClick();
        assertTrue(at(last).y + at(last).height > end);
        assertEquals(at(last).y + at(last).height + Math.round(4 * SongEditingActivity.density), at(plus).y);
        end = at(last).y + at(last).height;
        for (int open = 0; open < 2; open++) {
            if (open == 1) editor = TestSongs.openSavedSongInEditor("Six Lines", "Six Lines").get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(end, at((View) editor.staffViews.get(5)).y + at((View) editor.staffViews.get(5)).height);
            // No ink of the staff under a name's ink, nor a row below it.
            for (Object view : editor.staffViews) {
                UIMusicStaff line = (UIMusicStaff) view;
                Bitmap staff = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
                line.draw(new Canvas(staff));
                for (Measure measure : line.getMeasures()) {
                    TextView name = (TextView) editor.editState.dynamicMarks.get(measure.hashCode() + "-0");
                    assertEquals("C", name.getText().toString());
                    Rect ink = new Rect();
                    name.getPaint().getTextBounds("C", 0, 1, ink);
                    ink.offset(at(name).x - at(line).x, at(name).y - at(line).y + name.getBaseline());
                    for (int x = ink.left; x <= ink.right; x++) {
                        for (int y = Math.max(0, ink.top); y <= ink.bottom + 1; y++) {
                            assertEquals(ink + " on the staff's ink at " + x + "," + y, 0, Color.alpha(staff.getPixel(x, y)));
                        }
                    }
                }
            }
        }
    }

    /** Deletes the measures first..last (counted from 1) with the measure tool's delete page, confirmed; returns its question. */
    private static String deleteMeasures(SongEditingActivity editor, int first, int last) {
        pickMenuItem(editor, R.id.btnMore, SongEditingActivity.deleteMeasuresLabel);
        editor.startMeasureSeekBar.setProgress(first);
        editor.endMeasureSeekBar.setProgress(last);
        editor.btnOkToolPressed(null);
        String question = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return question;
    }

    /** The first staff has that many measures, and its last one alone ends with the final barline. */
    private static void assertFinalBarlineEnds(Score song, int measures) {
        List<Measure> bars = song.tracks.get(0).bars;
        assertEquals(measures, bars.size());
        for (int i = 0; i < measures; i++) {
            assertEquals("measure " + (i + 1), i == measures - 1 ? BarlineType.BARLINE_FINAL : BarlineType.BARLINE_SINGLE, bars.get(i).barline);
        }
    }

    @Test
    public void finalBarlineStaysOnTheLastMeasureAfterAddingCopyingAndDeleting() {
        SongEditingActivity editor = TestSongs.openDemoInEditor("Change key signature at middle song").get();
        Score song = editor.getSong();
        editor.btnAddMeasurePressed(editor.findViewById(R.id.btnAddMeasure));
        assertFinalBarlineEnds(song, 5);
        editor.btnUndoPressed(null);
        assertFinalBarlineEnds(song, 4);

        // Measures 3-4 copied to the end, then measures 4-6 deleted.
        pickMenuItem(editor, R.id.btnMore, SongEditingActivity.copyPasteMeasureLabel);
        editor.startMeasureSeekBar.setProgress(3);
        editor.endMeasureSeekBar.setProgress(4);
        editor.seekBar.setProgress(5);
        editor.btnOkToolPressed(null);
        assertFinalBarlineEnds(song, 6);
        deleteMeasures(editor, 4, 6);
        assertFinalBarlineEnds(song, 3);
        editor.btnUndoPressed(null);
        assertFinalBarlineEnds(song, 6);
        editor.btnUndoPressed(null);
        assertFinalBarlineEnds(song, 4);
    }

    @Test
    public void copiesPastesDeletesAndInsertsMeasures() {
        SongEditingActivity editor = openEditor();
        Score song = editor.getSong();

        // Copy measure 1 to the end (the target the copy page starts with).
        pickMenuItem(editor, R.id.btnMore, SongEditingActivity.copyPasteMeasureLabel);
        editor.startMeasureSeekBar.setProgress(1);
        editor.endMeasureSeekBar.setProgress(1);
        editor.btnOkToolPressed(null);
        assertEquals(3, song.measureCount());
        assertEquals(10, ((Note) ((Chord) bar(song, 2).notes.get(0)).notes.get(0)).pitch);

        // Delete measure 2 after the confirmation.
        // The song has no sections, so the question names none.
        assertEquals(editor.getString(R.string.delete_measure_question), deleteMeasures(editor, 2, 2));
        assertEquals(2, song.measureCount());
        assertEquals(10, ((Note) ((Chord) bar(song, 1).notes.get(0)).notes.get(0)).pitch);

        // Insert one measure from the tools menu's dialog.
        pickMenuItem(editor, R.id.btnMenu, SongEditingActivity.insertMeasuresLabel);
        editor.clefState.dialogView.findViewById(R.id.btnInsertMeasures).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, song.measureCount());
        // The inserted (empty, user-added) measure is saved and read back.
        assertEquals(3, SongLibrary.loadSong("Editor Song", "Editor Folder").measureCount());

        // Undo takes back the insert, the delete and the copy.
        editor.btnUndoPressed(null);
        assertEquals(2, song.measureCount());
        editor.btnUndoPressed(null);
        assertEquals(3, song.measureCount());
        assertEquals(12, ((Note) ((Chord) bar(song, 1).notes.get(0)).notes.get(0)).pitch);
        editor.btnUndoPressed(null);
        assertEquals(2, song.measureCount());
    }

    /** Picks title from the editor menu and returns the screen it started. */
    private static Intent startedBy(SongEditingActivity editor, int menuButton, Object title) {
        pickMenuItem(editor, menuButton, title);
        return shadowOf(editor).getNextStartedActivity();
    }

    private static void assertStarts(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void menuOpensTheOtherScreensAndTakesTheirResultsBack() {
        SongEditingActivity editor = openEditor();
        Score song = editor.getSong();
        // Measure, staff and notes screens need a selection: a tap on the first note.
        TestSongs.tapNote(editor, (Chord) bar(song, 0).notes.get(0));
        assertStarts(SettingActivity.class, startedBy(editor, R.id.btnMenu, SongEditingActivity.formatSongLabel));
        assertStarts(LyricLinesEditingActivity.class, startedBy(editor, R.id.btnMenu, SongEditingActivity.editSelectedTrackLabel));
        assertStarts(NotesEditingActivity.class, startedBy(editor, R.id.btnMenu, SongEditingActivity.editSelectedNotesLabel));
        assertStarts(HelpActivity.class, startedBy(editor, R.id.btnMenu, SongEditingActivity.helpLabel));
        assertTrue(startedBy(editor, R.id.btnMenu, R.id.menu_item_mixing_course).getBooleanExtra("fromEditor", false));
        editor.findViewById(R.id.btnExport).performClick();
        assertStarts(ExportActivity.class, shadowOf(editor).getNextStartedActivity());

        assertStarts(SongInfoEditingActivity.class, startedBy(editor, R.id.btnMenu, SongEditingActivity.editSongInfoLabel));
        // The navigation bar over the edit panel: its left key opens the notes screen, the middle the measure screen.
        View navBar = editor.findViewById(R.id.editorNavBar);
        touch(navBar, SongEditingActivity.density * 20, 5);
        assertStarts(NotesEditingActivity.class, shadowOf(editor).getNextStartedActivity());
        touch(navBar, SongEditingActivity.density * 60, 5);
        assertStarts(MeasureEditingActivity.class, shadowOf(editor).getNextStartedActivity());

        // The measure screen hands its values back through the editor's instance (here a new tempo
        // for the selected measure, the rest as they were); the editor applies them when it resumes.
        assertStarts(MeasureEditingActivity.class, startedBy(editor, R.id.btnMenu, SongEditingActivity.editSelectedMeasureLabel));
        Measure selected = editor.activeSelection;
        assertTrue(selected == bar(song, 0));
        editorController.pause();
        EditState result = new EditState();
        result.width = 90;
        result.staffType = selected.staffType;
        result.accidentals = selected.getAccidentals();
        result.timeSignature = selected.timeSignature;
        result.measureLength = selected.measureLength;
        result.barline = selected.barline;
        result.beamGrouping = selected.beamGrouping;
        result.clef = selected.clef;
        result.beats = selected.beats;
        result.beatUnit = selected.beatUnit;
        result.marker = selected.marker;
        result.lyric = selected.lyric;
        SongEditingActivity.instance.editorState = result;
        editorController.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, bar(song, 0).width);
        editor.btnUndoPressed(null);
        assertEquals(100, bar(song, 0).width);

        // The record button opens the recording screen.
        // The record button opens the recording screen, which writes to the song's file; on return
        // the editor reads the song again.
        editor.findViewById(R.id.btnRecord).performClick();
        assertStarts(RecordingActivity.class, shadowOf(editor).getNextStartedActivity());
        editorController.pause();
        Score recorded = SongLibrary.loadSong("Editor Song", "Editor Folder");
        ((Staff) recorded.tracks.get(0)).bars.add(measure(recorded, 14));
        SongLibrary.getInstance().saveSong(recorded, "Editor Folder", false);
        editorController.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, editor.getSong().measureCount());
    }

    @Test
    public void exportButtonWritesTheOpenSongToThePickedFile() throws Exception {
        SongEditingActivity editor = openEditor();
        // Exported from the Songs tab first, the editor's export still copies the song's file.
        TestSongs.openExportFromSongsTab("Editor Folder", "Editor Song", R.string.menu_export);
        editor.findViewById(R.id.btnExport).performClick();
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        assertEquals(editor.getString(R.string.menu_export), export.screenTitleView.getText().toString());
        export.btnDonePressed(null);
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(export).getNextStartedActivityForResult();
        File target = new File(editor.getCacheDir(), "exported.sc");
        shadowOf(export).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(target)));
        shadowOf(Looper.getMainLooper()).idle();
        File saved = new File(editor.getFilesDir(), "Songs/Editor Folder/Editor Song");
        assertEquals(new String(java.nio.file.Files.readAllBytes(saved.toPath())), new String(java.nio.file.Files.readAllBytes(target.toPath())));
        assertTrue(target.length() > 0);
    }

    /** While the song plays, the toolbar readout shows the bar and beat played now (polled every
     *  100 ms) and the tempo; it shows a dash once stopped. */
    @Test
    public void playbackReadoutFollowsTheBarAndBeat() throws Exception {
        SongEditingActivity editor = openEditor();
        com.sc.scorecreator.render.ui.PlaybackPositionView readout = editor.findViewById(R.id.playbackPosition);
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.1", readout.barText);
        assertEquals("\u2669100", readout.tempoText);
        // At tempo 100 a beat lasts 0.6 s and play starts 0.1 s after the press: after 1 s the second
        // beat of bar 1 (0.7 to 1.3 s) plays.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals("1.2", readout.barText);
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        assertFalse(editor.isPlaying);
    }

    /** Played from a later measure (its note tapped), the readout counts the song's bars: bar 2, not 1. */
    @Test
    public void playbackReadoutCountsBarsFromTheSongStart() {
        SongEditingActivity editor = openEditor();
        TestSongs.tapNote(editor, (Chord) bar(editor.getSong(), 1).notes.get(0));
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2.1", editor.playbackPosition.barText);
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
    }

    /** Presses Play and notes each new "bar.beat tempo" the toolbar readout shows (polled every 100
     *  ms) until the song has played to its end or the readout shows the bar given. */
    private static java.util.List<String> playAndWatchReadout(SongEditingActivity editor, String untilBar) throws Exception {
        java.util.List<String> seen = new java.util.ArrayList<>();
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        long end = System.nanoTime() + 10_000_000_000L;
        while (editor.isPlaying && System.nanoTime() < end && (seen.isEmpty() || !seen.get(seen.size() - 1).startsWith(untilBar))) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            String shown = editor.playbackPosition.barText + " " + editor.playbackPosition.tempoText;
            if (editor.isPlaying && shown.contains(".") && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(shown))) {
                seen.add(shown);
            }
            Thread.sleep(10);
        }
        return seen;
    }

    /** A song at 300 whose bar 2 is at 200, bars 1-2 repeated, plays 1, 2, 1, 2: the readout shows
     *  each played bar's own number, its beats in order through the tempo changes, and the tempo
     *  of the bar (not of the whole note sounding). */
    @Test
    public void playbackReadoutFollowsTempoChangesAndRepeats() throws Exception {
        Score song = song("Readout Song");
        bar(song, 0).width = 300;
        bar(song, 1).width = 200;
        bar(song, 1).repeatEnd = true;
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Readout Folder").get();
        java.util.List<String> bars = new java.util.ArrayList<>();
        String last = "";
        for (String shown : playAndWatchReadout(editor, "3.")) {
            String bar = shown.substring(0, shown.indexOf('.'));
            int beat = Integer.parseInt(shown.substring(shown.indexOf('.') + 1, shown.indexOf(' ')));
            if (!last.startsWith(bar + ".")) {
                bars.add(bar);
            } else {
                // Within a bar the beats never go back.
                assertTrue(last + " then " + shown, beat >= Integer.parseInt(last.substring(last.indexOf('.') + 1, last.indexOf(' '))));
            }
            // A group's start can fall between reading the position and the tempo: past the first
            // beat and before the last the tempo is the bar's.
            if (beat > 1 && beat < 4) {
                assertEquals(shown, bar.equals("1") ? "\u2669300" : "\u2669200", shown.substring(shown.indexOf(' ') + 1));
            }
            last = shown;
        }
        assertEquals(java.util.Arrays.asList("1", "2", "1", "2"), bars);
    }

    /** Played from the third quarter of bar 1 (its note tapped), the readout starts at beat 3. */
    @Test
    public void playbackReadoutCountsTheBeatsBeforeAMidMeasureStart() throws Exception {
        Score song = song("Quarters Song");
        Measure quarters = TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.QUARTER, 10),
                TestSongs.newChord(NoteType.QUARTER, 11), TestSongs.newChord(NoteType.QUARTER, 12), TestSongs.newChord(NoteType.QUARTER, 13));
        ((Staff) song.tracks.get(0)).bars.set(0, quarters);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Readout Folder").get();
        TestSongs.tapNote(editor, (Chord) bar(editor.getSong(), 0).notes.get(2));
        assertEquals(java.util.Arrays.asList("1.3 \u2669100", "1.4 \u2669100", "2.1 \u2669100"), playAndWatchReadout(editor, "2."));
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
    }

    /** Three G's tied (a quarter, a quarter and a half, at tempo 300) sound once for their whole
     *  length, 0.8 s; played from the middle G, the note sounds at once for what is left of its tie, 0.6 s. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void tiedNoteSoundsOnceForItsWholeLength() throws Exception {
        Score song = song("Tie Song");
        Chord middle = TestSongs.newChord(NoteType.QUARTER, 10);
        Chord last = TestSongs.newChord(NoteType.HALF, 10);
        middle.slurred = last.slurred = true;
        ((Staff) song.tracks.get(0)).bars.set(0, TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.QUARTER, 10), middle, last));
        ((Staff) song.tracks.get(0)).bars.remove(1);
        bar(song, 0).width = 300;
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Tie Folder").get();
        assertEquals(0.8, playAndHold(editor), 0.05);
        TestSongs.tapNote(editor, (Chord) bar(editor.getSong(), 0).notes.get(1));
        assertEquals(0.6, playAndHold(editor), 0.05);
    }

    /** G4 tied into G4+C#5 (halves at tempo 300, in D major) sounds on for both, 0.8 s; only C#5
     *  is struck with the second chord, 0.4 s in. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void tiedChordThatAddsANoteStrikesOnlyTheAddedNote() throws Exception {
        Score song = song("Held Song");
        Chord added = TestSongs.newChord(NoteType.HALF, 11, 14);
        added.slurred = true;
        ((Staff) song.tracks.get(0)).bars.set(0, TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.HALF, 11), added));
        ((Staff) song.tracks.get(0)).bars.remove(1);
        bar(song, 0).width = 300;
        java.util.List<String> calls = playToTheEnd(TestSongs.saveSongAndOpenInEditor(song, "Held Folder").get());
        java.util.List<String> ons = new java.util.ArrayList<>();
        for (String call : calls) if (call.startsWith("on 0")) ons.add(call);
        assertEquals(Arrays.asList("on 0 67", "on 0 73"), ons);
        assertEquals(0.4, secondsBetween(calls, "on 0 67", "on 0 73"), 0.05);
        assertEquals(0.8, secondsBetween(calls, "on 0 67", "off 0 67"), 0.05);
    }

    /** F#4+D5 tied into D5 (halves at tempo 300, in D major): D5 sounds once for both, 0.8 s; F#4,
     *  which the second chord drops, ends with its own chord, 0.4 s. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void noteATiedChordDropsEndsWithItsChord() throws Exception {
        Score song = song("Dropped Song");
        Chord held = TestSongs.newChord(NoteType.HALF, 15);
        held.slurred = true;
        ((Staff) song.tracks.get(0)).bars.set(0, TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.HALF, 10, 15), held));
        ((Staff) song.tracks.get(0)).bars.remove(1);
        bar(song, 0).width = 300;
        java.util.List<String> calls = playToTheEnd(TestSongs.saveSongAndOpenInEditor(song, "Dropped Folder").get());
        assertEquals(1, java.util.Collections.frequency(calls, "on 0 74"));
        assertEquals(0.4, secondsBetween(calls, "on 0 66", "off 0 66"), 0.05);
        assertEquals(0.8, secondsBetween(calls, "on 0 74", "off 0 74"), 0.05);
    }

    /** Presses Play and waits for the end; the staff sounds one note, and this is how long, in seconds. */
    private static double playAndHold(SongEditingActivity editor) throws Exception {
        java.util.List<String> calls = playToTheEnd(editor);
        java.util.List<String> ons = new java.util.ArrayList<>();
        for (String call : calls) if (call.startsWith("on 0")) ons.add(call);
        assertEquals(1, ons.size());
        return secondsBetween(calls, ons.get(0), "off" + ons.get(0).substring(2));
    }

    /** Presses Play and waits for the end; the synthesizer's calls. */
    private static java.util.List<String> playToTheEnd(SongEditingActivity editor) throws Exception {
        SynthCalls.clear();
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        for (int i = 0; i < 100 && editor.isPlaying; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The last note-offs, scheduled for the song's end, can come later on a loaded machine.
        for (int i = 0; i < 40; i++) {
            java.util.List<String> calls = SynthCalls.snapshot();
            if (calls.stream().filter(c -> c.startsWith("off ")).count() >= calls.stream().filter(c -> c.startsWith("on ")).count()) return calls;
            Thread.sleep(50);
        }
        return SynthCalls.snapshot();
    }

    private static double secondsBetween(java.util.List<String> calls, String from, String to) {
        return (SynthCalls.nanos.get(calls.indexOf(to)) - SynthCalls.nanos.get(calls.indexOf(from))) / 1e9;
    }

    /** The readout fits the toolbar: compact or hidden on a narrow (phone) toolbar, full on a wide one. */
    @Test
    public void playbackReadoutFitsTheToolbarWidth() {
        SongEditingActivity editor = openEditor();
        com.sc.scorecreator.render.ui.PlaybackPositionView readout = editor.playbackPosition;
        assertTrue(readout.compact || readout.getVisibility() == View.GONE);
        editor.toolbar.getLayoutParams().width = 3000;
        editor.toolbar.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertFalse(readout.compact);
        assertEquals(View.VISIBLE, readout.getVisibility());
    }

    /** Go to measure in a song without sections hides the toolbars and shows the picker with no
     *  section but its sections key; its close key, or a tap on the staff, ends go-to mode. */
    @Test
    public void goToMeasureWithoutSectionsClosesAndBringsTheToolbarsBack() {
        SongEditingActivity editor = openEditor();
        for (int close = 0; close < 2; close++) {
            pickMenuItem(editor, R.id.btnMenu, SongEditingActivity.goToMenuLabel);
            assertEquals(View.GONE, editor.mainToolbar.getVisibility());
            assertEquals(View.VISIBLE, editor.chordBar.getVisibility());
            assertEquals(0, ((ViewGroup) editor.findViewById(R.id.flowPanel)).getChildCount());
            assertTrue(editor.findViewById(R.id.btnEditSections).isShown());
            if (close == 0) {
                editor.findViewById(R.id.btnCloseGoTo).performClick();
            } else {
                TestSongs.tapStaff(editor, 0);
            }
            assertEquals(View.GONE, editor.chordBar.getVisibility());
            assertTrue(editor.findViewById(R.id.btnMenu).isShown());
            assertTrue(editor.findViewById(R.id.btnUndo).isShown());
        }
    }

    /** A tap on the readout's bar half opens the go-to-sections picker: a button a named section,
     *  which jumps to the section's first measure and closes the picker. */
    @Test
    public void positionBarOpensTheSectionPickerWhichJumpsToASection() {
        SongEditingActivity editor = openEditor();
        Measure chorus = (Measure) ((Staff) editor.getSong().tracks.get(0)).bars.get(1);
        chorus.endingNumber = 1;
        chorus.marker = "Chorus";
        View readout = editor.findViewById(R.id.playbackPosition);
        long now = SystemClock.uptimeMillis();
        readout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        readout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, editor.chordBar.getVisibility());
        android.view.ViewGroup picker = (android.view.ViewGroup) editor.findViewById(R.id.flowPanel);
        assertEquals(1, picker.getChildCount());
        TextView button = (TextView) picker.getChildAt(0);
        assertEquals("1. Chorus", button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.activeSelection == chorus);
        assertEquals(View.GONE, editor.chordBar.getVisibility());
    }

    /** Sections Verse at measure 1 and Chorus at measure 2 of a song without chord names: their names stand in the row
     *  above the line, over their measures. */
    @Test
    public void sectionNamesStandAboveTheirMeasuresWithoutChordNames() {
        Score song = song("Section Song");
        for (int i = 0; i < 2; i++) {
            bar(song, i).endingNumber = i + 1;
            bar(song, i).marker = i == 0 ? "Verse" : "Chorus";
        }
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Section Folder").get();
        UIMusicStaff staff = (UIMusicStaff) editor.staffViews.get(0);
        for (int i = 0; i < 2; i++) {
            List<TextView> labels = labelsReading(editor, bar(song, i).marker);
            assertEquals(1, labels.size());
            AbsoluteLayout.LayoutParams label = at(labels.get(0));
            assertTrue(label.y + label.height <= at(staff).y);
            assertEquals(at(staff).x + Math.max(3 * SongEditingActivity.density, staff.getMeasureStartRenderPositions().get(i) - 5 * SongEditingActivity.density), label.x, 1f);
        }
    }

    /** A two-staff song of 10 measures with its instrument names shown, at 1080x1920 and after zoom + twice: each line's
     *  staff views, the full last line's too, fit the screen's width and hold the line's closing barline whole, and the
     *  staves scroll nothing sideways. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void linesFitTheScreensWidthAndScrollNothingSideways() {
        Score song = TestSongs.newSong("Two Staves", 100, KeySignature.NO_ACCIDENTALS, 4);
        TestSongs.setFreeVersionFormat(song);
        song.showTrackNames = true;
        Staff lead = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Lead", "Ld.");
        Staff bass = TestSongs.newStaff(Instrument.PIANO, Mood.F, KeySignature.NO_ACCIDENTALS, "Bass", "Bs.");
        for (int i = 0; i < 10; i++) {
            lead.bars.add(TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.HALF, 9 + i % 3), TestSongs.newChord(NoteType.HALF, 11)));
            bass.bars.add(TestSongs.newMeasure(song, Mood.F, TestSongs.newChord(NoteType.WHOLE, 3)));
        }
        song.tracks.add(lead);
        song.tracks.add(bass);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Two Staves").get();
        View zoomBar = editor.findViewById(R.id.zoomBar);
        for (int zoom = 0; zoom <= 2; zoom++) {
            if (zoom > 0) zoomBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60 * SongEditingActivity.density, 5, 0));
            shadowOf(Looper.getMainLooper()).idle();
            for (Object view : editor.staffViews) {
                assertTrue(at((View) view).x + at((View) view).width <= 1080);
                assertTrue(((UIMusicStaff) view).staffRight + 0.3f * SongEditingActivity.density <= at((View) view).width);
            }
            editor.timelineScroll.scrollTo(1000, 0);
            assertEquals(0, editor.timelineScroll.getScrollX());
        }
    }

    // ---------------------------------------------------------------- playback options (mixer)

    /** The toolbar's playback options button shows the mixer in place of the secondary toolbar. */
    private static SongEditingActivity openPlaybackOptions() {
        SongEditingActivity editor = openEditor();
        editor.findViewById(R.id.btnPlaybackOptions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.playbackOptionsScroll).getVisibility());
        return editor;
    }

    /** While the song plays, each mixer strip's meter shows its own staff's level: the staff of
     *  notes moves its meter and the master's, the staff of rests leaves its own at zero. */
    @Test
    public void mixerStripMetersShowEachStaffsOwnLevel() throws Exception {
        Score song = song("Mixer Song");
        Staff rests = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.TWO_SHARPS, "Rests", "Rests");
        for (int i = 0; i < 2; i++) {
            Chord rest = Chord.createRest();
            rest.layer = 1;
            rest.noteValue = NoteType.WHOLE;
            rests.bars.add(TestSongs.newMeasure(song, Mood.G, rest));
        }
        song.tracks.add(rests);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Mixer Folder").get();
        editor.findViewById(R.id.btnPlaybackOptions).performClick();
        // The tests of a run share one synthesizer: what an earlier test left sounding (a held note,
        // the pedal down) is silenced and its peaks are taken first.
        for (int channel = 0; channel < 16; channel++) {
            com.sc.scorecreator.render.helper.AudioEngine.synthControlChange(channel, 64, 0);
            com.sc.scorecreator.render.helper.AudioEngine.synthControlChange(channel, 120, 0);
        }
        Thread.sleep(100);
        for (int bus = 1; bus <= 16; bus++) com.sc.scorecreator.render.helper.AudioEngine.takeBusPeak(bus);
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        layout.LevelMeterView notes = ((View) editor.mixerViewsCache.get(0)).findViewById(R.id.meterLevel);
        layout.LevelMeterView silent = ((View) editor.mixerViewsCache.get(1)).findViewById(R.id.meterLevel);
        layout.LevelMeterView master = editor.fxPanelA.findViewById(R.id.meterLevel);
        long end = System.nanoTime() + 3_000_000_000L;
        while (notes.level == 0 && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(notes.level > 0);
        assertTrue(master.level > 0);
        assertEquals(0f, silent.level, 0f);
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
    }

    /** The mixer's master row opens the master effects on the song's master settings; a preset
     *  needs the full version, then lands in currentSong.masterSettings. The close button brings
     *  the toolbar back. */
    @Test
    public void masterEffectsOpenFromThePlaybackOptionsAndSetTheSongsPreset() {
        SongEditingActivity editor = openPlaybackOptions();
        Score song = editor.getSong();
        editor.findViewById(R.id.btnMasterEffects).performClick();
        app.score.EffectsDialog effects = editor.effectsPanel;
        assertEquals(View.VISIBLE, effects.rootView.getVisibility());
        assertTrue(effects.masterPreset == song.masterSettings);
        assertEquals(editor.getString(R.string.mixer_master), effects.prefName.getText().toString());
        assertEquals(-1, editor.requestCode);

        // Free version: the "loud" preset is refused and the settings stay as they were.
        effects.presetViews.get(2).performClick();
        assertEquals(editor.getString(R.string.feature_only_available_full_version),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, song.masterSettings.limiterGain);
        editor.getSharedPreferences("scorecreator", 0).edit().putBoolean("full_version", true).commit();
        effects.presetViews.get(2).performClick();
        assertEquals(6, song.masterSettings.limiterGain);
        assertEquals(2, song.masterSettings.bands.size());

        editor.findViewById(R.id.btnClosePlaybackOptions).performClick();
        assertEquals(View.GONE, editor.scrollView.getVisibility());
        assertEquals(View.VISIBLE, editor.secondaryToolbar.getVisibility());
    }

    /** The mono and alternate-playback toggles show and flip the flags the player reads. */
    @Test
    public void monoAndAlternatePlaybackTogglesFlipThePlayersFlags() {
        com.sc.scorecreator.render.helper.SongPlayer64.monoOutput = true;
        com.sc.scorecreator.render.helper.SongPlayer64.alternatePlayback = false;
        SongEditingActivity editor = openPlaybackOptions();
        android.widget.CheckBox mono = editor.findViewById(R.id.cbMonoOutput);
        assertTrue(mono.isChecked());
        mono.performClick();
        assertFalse(com.sc.scorecreator.render.helper.SongPlayer64.monoOutput);
        assertFalse(mono.isChecked());
        android.widget.CheckBox alternate = editor.findViewById(R.id.cbAlternatePlayback);
        alternate.performClick();
        assertTrue(com.sc.scorecreator.render.helper.SongPlayer64.alternatePlayback);
        assertTrue(alternate.isChecked());
        com.sc.scorecreator.render.helper.SongPlayer64.alternatePlayback = false;
    }

    /** A staff's strip: its volume bar and pan knob land on the staff; the master bar on the song;
     *  the accompaniment's list switch needs the full version. Leaving saves the levels. */
    @Test
    public void mixerStripLevelsLandOnTheStaffAndTheSong() {
        SongEditingActivity editor = openEditor();
        // An accompaniment made in its panel with the panel's settings.
        editor.createAccompaniment();
        editor.accompanimentMixer.doneButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Score song = editor.getSong();
        editor.findViewById(R.id.btnPlaybackOptions).performClick();
        Staff staff = (Staff) song.tracks.get(0);
        View strip = ((android.view.ViewGroup) editor.findViewById(R.id.mixerStrips)).getChildAt(0);

        android.widget.SeekBar volume = strip.findViewById(R.id.sbStripVolume);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
        assertEquals(40, staff.volume);
        // A drag of 25 dp to the right turns the pan 40 steps right.
        View pan = strip.findViewById(R.id.knobStripPan);
        float dp = editor.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        pan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pan.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10 + 25 * dp, 10, 0));
        assertEquals(40, staff.detune);
        assertEquals("40\u25b8", ((TextView) strip.findViewById(R.id.lblStripPan)).getText().toString());

        android.widget.SeekBar master = editor.findViewById(R.id.sbMasterVolume);
        shadowOf(master).getOnSeekBarChangeListener().onProgressChanged(master, 70, true);
        assertEquals(70, song.masterVolume);

        android.widget.Switch list = editor.findViewById(R.id.swAccompanimentList);
        list.performClick();
        assertFalse(list.isChecked());
        assertFalse(song.accompaniment.shuffle);
        // Leaving the editor keeps the levels in the song's file.
        editorController.pause();
        Score saved = SongLibrary.loadSong("Editor Song", "Editor Folder");
        assertEquals(40, ((Staff) saved.tracks.get(0)).volume);
        assertEquals(40, ((Staff) saved.tracks.get(0)).detune);
        assertEquals(70, saved.masterVolume);
    }

    /** A staff's name in its strip opens the effects panel on that staff's chain. */
    @Test
    public void mixerStripNameOpensTheStaffsEffects() {
        SongEditingActivity editor = openPlaybackOptions();
        Staff staff = (Staff) editor.getSong().tracks.get(0);
        View strip = ((android.view.ViewGroup) editor.findViewById(R.id.mixerStrips)).getChildAt(0);
        assertEquals(staff.label, ((TextView) strip.findViewById(R.id.lblStripName)).getText().toString());
        strip.findViewById(R.id.lblStripName).performClick();
        app.score.EffectsDialog effects = editor.effectsPanel;
        assertEquals(View.VISIBLE, effects.rootView.getVisibility());
        assertTrue(effects.reverbSource == staff);
        assertEquals(1, editor.requestCode);
    }

    @Test
    public void noteEntryModeChosenFromTheMenuIsSavedAndUsedByStaffTaps() {
        SongEditingActivity editor = openEditor();
        assertEquals(2, AppSettings.noteEntryMode);
        pickMenuItem(editor, R.id.btnMore, editor.getString(R.string.change_note_entry_mode));
        ViewGroup chooser = (ViewGroup) editor.chooseNoteEntryModeLayout;
        assertEquals(View.VISIBLE, chooser.getVisibility());
        assertTrue(((CompoundButton) editor.findViewById(R.id.multiKeyModeRadio)).isChecked());

        // "Touch the staff" with 12 notes per staff, then Done.
        editor.findViewById(R.id.radioSubmode12).performClick();
        editor.findViewById(R.id.extraModeRadio).performClick();
        assertFalse(((CompoundButton) editor.findViewById(R.id.multiKeyModeRadio)).isChecked());
        chooser.getChildAt(chooser.getChildCount() - 1).performClick();
        assertEquals(View.GONE, chooser.getVisibility());
        assertEquals(1, AppSettings.noteEntryMode);
        assertEquals(12, AppSettings.notesPerStaff);

        // Saved: the next start reads both back.
        AppSettings.originalLanguageCode = null;
        editor = openEditor();
        assertEquals(1, AppSettings.noteEntryMode);
        assertEquals(12, AppSettings.notesPerStaff);

        // In this mode a staff tap keeps the alternate keyboard on; the default mode turns it off.
        editor.altKeyboardOn = true;
        TestSongs.tapNote(editor, (Chord) bar(editor.getSong(), 0).notes.get(0));
        assertTrue(editor.altKeyboardOn);
    }
}
