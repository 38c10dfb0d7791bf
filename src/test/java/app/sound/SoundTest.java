package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.export.MidiWriter;
import app.model.Chord;
import app.model.Duration;
import app.model.Instrument;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.NoteType;
import app.model.Score;
import app.model.ScoreRect;
import app.model.Staff;
import app.ui3.AppSettings;

import com.sc.scorecreator.render.helper.AccompanimentPreviewPlayer;
import com.sc.scorecreator.render.helper.AudioEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;

/** Offline rendering of a one-note song: MidiWriter -> AccompanimentPreviewPlayer.midiToWav. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    @Before
    public void setUp() {
        AppSettings.originalLanguageCode = null;
        AppSettings.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void midiToWavRendersTheNote() throws Exception {
        // One whole note (middle C) in 4/4 at the default tempo.
        Score score = new Score();
        score.name = "One Note";
        score.tempo = 120;
        score.timeSignature = new Duration((byte) 4, (byte) 4);
        score.format = new ScoreRect();
        score.format.style = score.timeSignature;
        Staff staff = new Staff();
        staff.name = "Piano";
        staff.instrument = Instrument.PIANO;
        staff.clef = Mood.G;
        Chord chord = new Chord(new Note((byte) 7));
        chord.noteValue = NoteType.WHOLE;
        chord.dotCount = 0;
        chord.tupletCount = 1;
        ArrayList notes = new ArrayList();
        notes.add(chord);
        Measure measure = new Measure(new Duration((byte) 4, (byte) 4), notes);
        chord.bar = measure;
        staff.bars.add(measure);
        score.tracks.add(staff);

        ArrayList bytes = new ArrayList();
        MidiWriter writer = new MidiWriter(score, bytes);
        writer.writeMidi();
        byte[] data = new byte[bytes.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = (Byte) bytes.get(i);
        }
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        dir.mkdirs();
        File midi = new File(dir, "preview-one.mid");
        try (FileOutputStream out = new FileOutputStream(midi)) {
            out.write(data);
        }

        // The app's sound font location, pointing at the packaged font.
        File font = new File(AppSettings.getSoundFontPath());
        if (!font.exists()) {
            font.getParentFile().mkdirs();
            Files.createSymbolicLink(font.toPath(),
                    new File("target/assets/large_sound_font/FluidR3_GM.sf2").getAbsoluteFile().toPath());
        }
        assertTrue("native library", AudioEngine.ensureLoaded());

        File wav = new File(dir, "preview-one.wav");
        new AccompanimentPreviewPlayer(dir, null)
                .midiToWav(midi.getPath(), wav.getPath(), font.getPath(), writer.channelTuning, 0);

        byte[] w = Files.readAllBytes(wav.toPath());
        assertTrue("wav written", w.length > 44);
        ByteBuffer b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(w, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(w, 8, 4, "US-ASCII"));
        assertEquals(1, b.getShort(20));            // PCM
        int channels = b.getShort(22);
        int rate = b.getInt(24);
        int bits = b.getShort(34);
        assertEquals(2, channels);
        assertEquals(44100, rate);
        assertEquals(16, bits);
        assertEquals("data", new String(w, 36, 4, "US-ASCII"));
        int dataLen = b.getInt(40);
        assertEquals(w.length - 44, dataLen);
        assertEquals(w.length - 8, b.getInt(4));
        int frames = dataLen / 4;
        double seconds = frames / (double) rate;
        // A whole note at 120 bpm lasts 2 s, plus a release tail of at most 3 s.
        assertTrue("length " + seconds, seconds >= 2.0 && seconds <= 6.5);

        // The note sounds from the start: clearly above silence in its first half second
        // (FluidSynth's default gain keeps a piano note at a few hundred), and the rendering
        // ends in silence once the note and its release have died away.
        int notePeak = peak(b, 0, rate / 2);
        int endPeak = peak(b, frames - rate / 2, frames);
        assertTrue("peak during note " + notePeak, notePeak > 200);
        assertTrue("peak at end " + endPeak, endPeak < 10);
        // Still sounding at the end of the first beat (0.5 s .. 1 s).
        assertTrue("sustain", peak(b, rate / 2, rate) > 50);

    }

    private static int peak(ByteBuffer b, int from, int to) {
        int pk = 0;
        for (int f = from; f < to; f++) {
            pk = Math.max(pk, Math.abs(b.getShort(44 + f * 4)));
            pk = Math.max(pk, Math.abs(b.getShort(44 + f * 4 + 2)));
        }
        return pk;
    }
}
