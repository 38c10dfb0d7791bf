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

import org.junit.After;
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
        AppSettings.originalLanguageCode = null;
    }

    @After
    public void leaveExport() {
        AppSettings.libraryMode = false;
    }

    private static Staff staff(Score song, Instrument instrument) {
        Staff staff = new Staff();
        staff.instrument = instrument;
        staff.clef = Mood.G;
        staff.keySignature = KeySignature.NO_ACCIDENTALS;
        staff.label = instrument.name();
        staff.marking = instrument.name();
        Measure measure = new Measure();
        measure.timeSignature = song.timeSignature;
        measure.staffType = Mood.G;
        measure.width = song.tempo;
        measure.measureLength = song.format.style;
        staff.bars.add(measure);
        return staff;
    }

    @Test
    public void choosesTheTracksToExportWhenPaid() {
        Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Score song = new Score();
        song.name = "Duet";
        song.version = "4.3";
        song.tempo = 100;
        song.accidentals = KeySignature.NO_ACCIDENTALS;
        song.timeSignature = new Duration((byte) 4, (byte) 4);
        song.format = new ScoreRect();
        song.format.style = song.timeSignature;
        song.tracks.add(staff(song, Instrument.VIOLIN));
        song.tracks.add(staff(song, Instrument.CELLO));
        SongLibrary.getInstance().saveSong(song, "Export Folder", true);
        AppSettings.libraryMode = true; // as the Songs tab's Export item sets it
        AppSettings.setSelectedFolderName("Export Folder");
        AppSettings.setSelectedSongName("Duet");

        ExportActivity export = Robolectric.buildActivity(ExportActivity.class,
                new Intent().putExtra("ACTION", "Export")).setup().get();
        export.btnSelectInstrumentsPressed(null);
        Intent started = shadowOf(export).getNextStartedActivity();
        assertEquals(InstrumentsSelectionActivity.class.getName(), started.getComponent().getClassName());
        InstrumentsSelectionActivity selection =
                Robolectric.buildActivity(InstrumentsSelectionActivity.class, started).setup().get();
        assertEquals(2, selection.trackContainer.getChildCount());
        Switch violin = (Switch) selection.trackSwitches.get(0);
        assertTrue(violin.isChecked());
        violin.setChecked(false);

        // Unpaid: the upgrade message, nothing chosen.
        selection.btnDonePressed(null);
        assertEquals(selection.getString(R.string.upgrade_to_select_instrument_to_export),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertNull(export.pendingMeasures);
        assertFalse(selection.isFinishing());

        // Paid (set here only): no track at all is refused, one track is kept for the export.
        AppSettings.appContext.getSharedPreferences("scorecreator", 0).edit().putBoolean("full_version", true).commit();
        ((Switch) selection.trackSwitches.get(1)).setChecked(false);
        selection.btnDonePressed(null);
        assertEquals(selection.getString(R.string.you_have_to_select_one_track),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        ((Switch) selection.trackSwitches.get(1)).setChecked(true);
        selection.btnDonePressed(null);
        assertTrue(selection.isFinishing());
        assertEquals(1, export.pendingMeasures.tracks.size());

        // Reopened, the screen shows the choice; the export keeps only the chosen track.
        InstrumentsSelectionActivity again =
                Robolectric.buildActivity(InstrumentsSelectionActivity.class, started).setup().get();
        assertFalse(((Switch) again.trackSwitches.get(0)).isChecked());
        assertTrue(((Switch) again.trackSwitches.get(1)).isChecked());
        export.btnDonePressed(null);
        assertEquals(1, export.song.tracks.size());
        assertSame(Instrument.CELLO, ((Staff) export.song.tracks.get(0)).instrument);
    }
}
