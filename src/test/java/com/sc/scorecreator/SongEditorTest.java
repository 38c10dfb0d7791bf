package com.sc.scorecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import android.app.AlertDialog;

import app.loops.SongLibrary;
import app.model.Chord;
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
import app.ui3.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The song editor: a saved song opens with its staves; edits, undo/redo, saving and the other screens. */
@RunWith(RobolectricTestRunner.class)
public class SongEditorTest {

    @Before
    public void resetSettings() {
        AppSettings.originalLanguageCode = null;
    }

    private static Measure measure(Score song, int pitch) {
        Chord chord = new Chord();
        chord.layer = 1;
        chord.noteValue = NoteType.WHOLE;
        chord.notes.add(new Note((byte) pitch));
        Measure measure = new Measure();
        measure.timeSignature = song.timeSignature;
        measure.measureLength = song.timeSignature;
        measure.accidentals = song.accidentals;
        measure.staffType = Mood.G;
        measure.width = song.tempo;
        measure.notes.add(chord);
        chord.bar = measure;
        return measure;
    }

    private static Score song(String name) {
        Score song = new Score();
        song.name = name;
        song.version = "4.3";
        song.tempo = 100;
        song.accidentals = KeySignature.TWO_SHARPS;
        song.timeSignature = new Duration((byte) 4, (byte) 4);
        song.format = new ScoreRect();
        song.format.style = song.timeSignature;
        Staff staff = new Staff();
        staff.instrument = Instrument.PIANO;
        staff.clef = Mood.G;
        staff.keySignature = KeySignature.TWO_SHARPS;
        staff.label = "Melody";
        staff.marking = "Melody";
        staff.bars.add(measure(song, 30));
        staff.bars.add(measure(song, 32));
        song.tracks.add(staff);
        return song;
    }

    /** Saves a two-measure song and opens it in the editor as the Songs tab's Open item does. */
    private static SongEditingActivity openEditor() {
        if (AppSettings.appContext == null || !new File(AppSettings.appContext.getFilesDir(), "Songs/Editor Folder").exists()) {
            // The tab screen initialises the settings (Songs folder, preferences) as at app start.
            Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            SongLibrary.getInstance().saveSong(song("Editor Song"), "Editor Folder", true);
        }
        AppSettings.setSelectedFolderName("Editor Folder");
        AppSettings.setSelectedSongName("Editor Song");
        SongEditingActivity editor = Robolectric.buildActivity(SongEditingActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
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

    @Test
    public void savesOnLeavingAndReopensTheSame() {
        SongEditingActivity editor = openEditor();
        editor.btnAddMeasurePressed(editor.findViewById(R.id.btnAddMeasure));
        shadowOf(Looper.getMainLooper()).idle();

        // Back asks whether to save; Yes writes the file and leaves.
        editor.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());

        Score saved = SongLibrary.loadSong("Editor Song", "Editor Folder");
        assertEquals(3, saved.measureCount());
        assertEquals(3, openEditor().getSong().measureCount());
    }
}
