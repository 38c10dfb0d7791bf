package app.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.os.Looper;

import app.model.Chord;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.Score;
import app.model.Staff;
import app.score.AudioRecordingDialog;
import app.ui3.AppSettings;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.TestSongs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.tensorflow.lite.Interpreter;

import java.util.Arrays;
import java.util.Map;

/** Audio to notes: a take sung into the recording panel and the model's answer for it become measures for the staff. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptionTest {

    /** The model's answer: where the take starts to sound, C4 for half a second, then E4 for the
     *  next (86 frames a second), with an onset where each starts. */
    @Implements(Interpreter.class)
    public static class GivenModelOutput {
        static int chunks;
        static int soundStart = -1;

        @Implementation
        protected void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
            float[][] audio = ((float[][][]) inputs[0])[0];
            float[][] notes = ((float[][][]) outputs.get(1))[0];
            float[][] onsets = ((float[][][]) outputs.get(2))[0];
            // Row t of chunk c is frame 142 c + t - 15 of the take, heard from input sample 256 t.
            for (int t = 0; t < notes.length; t++) {
                Arrays.fill(notes[t], 0f);
                Arrays.fill(onsets[t], 0f);
                int frame = 142 * chunks + t - 15;
                for (int i = t * 256; soundStart < 0 && i < Math.min(audio.length, t * 256 + 256); i++) {
                    if (Math.abs(audio[i][0]) > 0.1f) soundStart = frame;
                }
                int sung = frame - soundStart;
                if (soundStart >= 0 && sung >= 0 && sung < 86) {
                    int pitch = sung < 43 ? 60 - 21 : 64 - 21;
                    notes[t][pitch] = 0.9f;
                    if (sung == 1 || sung == 43) onsets[t][pitch] = 0.9f;
                }
            }
            chunks++;
        }
    }

    /** The microphone, as the host's part. Robolectric's AudioRecord shadow gives no input
     *  timestamps (getTimestamp), from which the metronome places the first downbeat in the take;
     *  this one gives the position and time of the last sample read. It delivers 22050 samples a
     *  second in real time: silence, or a 262 Hz tone while the singer sings. */
    @Implements(AudioRecord.class)
    public static class Microphone {
        static volatile boolean singing;
        static volatile long frames;
        static volatile long lastReadNanos;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return 4096;
        }

        @Implementation
        protected int native_read_in_float_array(float[] data, int offset, int size, boolean blocking) {
            int count = Math.min(size, 441);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
            for (int i = 0; i < count; i++) {
                data[offset + i] = singing ? (float) (0.3 * Math.sin((frames + i) * 2 * Math.PI * 262 / 22050)) : 0f;
            }
            lastReadNanos = System.nanoTime();
            frames += count;
            return count;
        }

        @Implementation
        protected int native_get_timestamp(AudioTimestamp timestamp, int timebase) {
            timestamp.framePosition = frames;
            timestamp.nanoTime = lastReadNanos;
            return AudioRecord.SUCCESS;
        }
    }

    @Before
    public void setUp() {
        AppSettings.originalLanguageCode = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = {GivenModelOutput.class, Microphone.class}, instrumentedPackages = "org.tensorflow.lite")
    public void sungTakeBecomesMeasures() throws Exception {
        Score song = TestSongs.newSong("Sung", 100, KeySignature.NO_ACCIDENTALS, 4);
        Staff staff = TestSongs.newStaff(Instrument.VIOLIN, Mood.G, KeySignature.NO_ACCIDENTALS, "Voice", "Voice");
        staff.bars.add(TestSongs.newMeasure(song, Mood.G));
        song.tracks.add(staff);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Audio Folder").get();

        // A tap selects the staff, and the second menu's "record audio" opens the recording panel.
        TestSongs.tapStaff(editor, 0);
        TestSongs.pickMenuItem(editor, R.id.btnMore, R.id.menu_item_record_audio);
        AudioRecordingDialog dialog = editor.audioRecordingDialog;
        assertNotNull(dialog);
        assertEquals(Mood.G, dialog.monoModel.clef);

        // The user lets the app use the microphone and starts; the panel's tempo is 60 and it
        // counts in one 4/4 measure, from 300 ms on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        dialog.okButton.performClick();
        assertEquals(editor.getString(R.string.record_audio_stop), dialog.okButton.getText().toString());
        for (int i = 0; i < 100 && !dialog.recorder.ready; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4300));
        // On the downbeat the singer starts and sings for 1.4 s; then Stop.
        Microphone.singing = true;
        long downbeat = Microphone.frames;
        for (int i = 0; i < 500 && Microphone.frames - downbeat < 30870; i++) {
            Thread.sleep(20);
            idle();
        }
        dialog.okButton.performClick();
        String add = editor.getString(R.string.record_audio_add);
        for (int i = 0; i < 200 && !add.contentEquals(dialog.okButton.getText()); i++) {
            Thread.sleep(50);
            idle();
        }
        TranscriptionSession session = dialog.session;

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
