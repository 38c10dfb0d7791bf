package app.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.widget.PopupMenu;

import app.loops.SongLibrary;
import app.model.Chord;
import app.model.Duration;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.Score;
import app.model.ScoreRect;
import app.model.Staff;
import app.score.AudioRecordingDialog;
import app.ui3.AppSettings;
import app.ui3.BackgroundTask;

import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.TestSongs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPopupMenu;
import org.tensorflow.lite.Interpreter;

import java.util.Map;

/** Audio to notes: a recorded take and a given model output become measures for the staff. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptionTest {

    /** The model's answer for the take: C4 for the first half second, then E4 for the next (86
     *  frames a second), with an onset where each starts. */
    @Implements(Interpreter.class)
    public static class GivenModelOutput {
        @Implementation
        protected void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
            float[][] notes = ((float[][][]) outputs.get(1))[0];
            float[][] onsets = ((float[][][]) outputs.get(2))[0];
            // Row 15 of the first chunk is the first frame of the take.
            for (int frame = 0; frame < 86; frame++) {
                notes[15 + frame][frame < 43 ? 60 - 21 : 64 - 21] = 0.9f;
            }
            onsets[15 + 1][60 - 21] = 0.9f;
            onsets[15 + 43][64 - 21] = 0.9f;
        }
    }

    @Before
    public void setUp() {
        AppSettings.originalLanguageCode = null;
    }

    @Test
    @Config(shadows = GivenModelOutput.class, instrumentedPackages = "org.tensorflow.lite")
    public void modelOutputBecomesMeasures() {
        Score song = TestSongs.newSong("Sung", 100, KeySignature.NO_ACCIDENTALS, 4);
        Staff staff = TestSongs.newStaff(Instrument.VIOLIN, Mood.G, KeySignature.NO_ACCIDENTALS, "Voice", "Voice");
        staff.bars.add(TestSongs.newMeasure(song, Mood.G));
        song.tracks.add(staff);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Audio Folder").get();

        // The staff is selected, and the second menu's "record audio" opens the recording panel.
        editor.selectedTrackIndex = 0;
        editor.showMoreOptions();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(R.id.menu_item_record_audio);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        AudioRecordingDialog dialog = editor.audioRecordingDialog;
        assertNotNull(dialog);
        assertEquals(Mood.G, dialog.monoModel.clef);

        // A take of 1.4 s (one model chunk), its first downbeat at the start, as stopRecording
        // hands it on; the panel's tempo is 60.
        TranscriptionSession session = new TranscriptionSession(dialog.buildSettings(),
                dialog.monoModel, dialog.fallbackModel, dialog.polyModel);
        dialog.session = session;
        session.sampleCount = 30870;
        session.samples = new float[30870];
        for (int i = 0; i < session.samples.length; i++) {
            session.samples[i] = (float) (0.3 * Math.sin(i * 2 * Math.PI * 262 / 22050));
        }
        session.firstDownbeat = 0;
        session.level = -10.4f;
        TranscriptionModel model = TranscriptionModel.getInstance(editor);
        assertNotNull(model);
        new BackgroundTask(dialog, session, model, 8).run();
        shadowOf(Looper.getMainLooper()).idle();

        // Two eighth notes, C4 then E4, then a rest, in one 4/4 measure on the G clef; the panel
        // shows the result.
        assertEquals(2, session.notes.size());
        assertEquals(1, session.measures.size());
        Measure measure = (Measure) session.measures.get(0);
        assertEquals(Mood.G, measure.staffType);
        assertEquals(3, measure.notes.size());
        Chord first = (Chord) measure.notes.get(0);
        assertEquals(60, first.notes.get(0).midiPitch(Mood.G));
        assertEquals(240, first.getDurationTicks());
        Chord second = (Chord) measure.notes.get(1);
        assertEquals(64, second.notes.get(0).midiPitch(Mood.G));
        assertEquals(240, second.getDurationTicks());
        assertTrue(((Chord) measure.notes.get(2)).isRest());
        assertEquals(String.format(editor.getString(R.string.record_audio_result), 2, 1),
                dialog.statusMain.getText().toString());
    }
}
