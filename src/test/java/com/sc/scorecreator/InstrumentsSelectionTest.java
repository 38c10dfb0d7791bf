/*
 * Drives the export screen's track chooser from end to end. A saved two-staff song is opened for
 * export, and the chooser activity is built by hand from the intent the export screen starts. Its
 * Done button is then pressed in three states. Without the full_version preference, Done only
 * shows the upgrade message. With it, a choice of no tracks is refused, and a choice of one track
 * is handed to the export activity's pendingMeasures. A second chooser built from the same intent
 * shows that choice, and the export's own Done applies it to the song.
 */
package com.sc.scorecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import app.loops.SongLibrary;
import app.model.Duration;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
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

/** The export screen's choice of tracks: a premium feature whose choice the export then uses. */
@RunWith(RobolectricTestRunner.class)
public class InstrumentsSelectionTest {
    @Before
    public void resetSettings() {
        // The static language code is cleared so that a value from an earlier test does not carry
        // into this one.
        AppSettings.originalLanguageCode = null;
    }

    /**
     * Builds a staff named after the instrument's enum constant, in the G clef with no
     * accidentals, holding one measure from TestSongs.newMeasure so that each track has content to
     * export.
     */
    private static Staff staff(Score song, Instrument instrument) {
        Staff staff = TestSongs.newStaff(instrument, Mood.G, KeySignature.NO_ACCIDENTALS, instrument.name(), instrument.name());
        staff.bars.add(TestSongs.newMeasure(song, Mood.G));
        return staff;
    }

    @Test
    public void choosesTheTracksToExportWhenPaid() {
        Score song = TestSongs.newSong("Duet", 100, KeySignature.NO_ACCIDENTALS, 4);
        song.tracks.add(staff(song, Instrument.VIOLIN));
        song.tracks.add(staff(song, Instrument.CELLO));
        TestSongs.startAppAndSaveSong(song, "Export Folder");
        // The helper opens the export screen from the Songs tab's menu entry for the saved song in
        // the given folder.
        ExportActivity export = TestSongs.openExportFromSongsTab("Export Folder", "Duet", R.string.menu_export);
        export.btnSelectInstrumentsPressed(null);
        // Robolectric records the started intent instead of launching the chooser, so the test
        // reads it from the export's shadow and builds the activity itself with that intent.
        Intent started = shadowOf(export).getNextStartedActivity();
        assertEquals(InstrumentsSelectionActivity.class.getName(), started.getComponent().getClassName());
        InstrumentsSelectionActivity selection =
                Robolectric.buildActivity(InstrumentsSelectionActivity.class, started).setup().get();
        // One row per track, violin then cello, and both switches start on.
        assertEquals(2, selection.trackContainer.getChildCount());
        Switch violin = (Switch) selection.trackSwitches.get(0);
        assertTrue(violin.isChecked());
        violin.setChecked(false);

        // Unpaid: the upgrade message, nothing chosen.
        selection.btnDonePressed(null);
        assertEquals(selection.getString(R.string.upgrade_to_select_instrument_to_export),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // pendingMeasures stays null, which shows that the unpaid Done passed nothing back to the
        // export screen; the chooser also stays open.
        assertNull(export.pendingMeasures);
        assertFalse(selection.isFinishing());

        // Paid (set here only): no track at all is refused, one track is kept for the export.
        AppSettings.appContext.getSharedPreferences("scorecreator", 0).edit().putBoolean("full_version", true).commit();
        ((Switch) selection.trackSwitches.get(1)).setChecked(false);
        // With both switches now off, the paid Done must refuse with the one-track message rather
        // than finish.
        selection.btnDonePressed(null);
        assertEquals(selection.getString(R.string.you_have_to_select_one_track),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        ((Switch) selection.trackSwitches.get(1)).setChecked(true);
        // Only the cello is switched on, so Done finishes the screen and the export's
        // pendingMeasures holds exactly that one track.
        selection.btnDonePressed(null);
        assertTrue(selection.isFinishing());
        assertEquals(1, export.pendingMeasures.tracks.size());

        // Reopened, the screen shows the choice; the export keeps only the chosen track.
        InstrumentsSelectionActivity again =
                Robolectric.buildActivity(InstrumentsSelectionActivity.class, started).setup().get();
        // A second chooser built from the same intent starts with the saved choice: violin off,
        // cello on.
        assertFalse(((Switch) again.trackSwitches.get(0)).isChecked());
        assertTrue(((Switch) again.trackSwitches.get(1)).isChecked());
        // The export's Done applies the choice, so the song it exports keeps only the cello staff.
        export.btnDonePressed(null);
        assertEquals(1, export.song.tracks.size());
        assertSame(Instrument.CELLO, ((Staff) export.song.tracks.get(0)).instrument);
    }
}
