package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.model.AutomationLane;
import app.model.Chord;
import app.model.ChordSymbol;
import app.model.Clip;
import app.model.Instrument;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.NoteEvent;
import app.model.NoteType;
import app.model.Score;
import app.model.Staff;
import app.model.Track;
import app.ui3.AppSettings;

import com.sc.scorecreator.render.helper.AccompanimentPreviewPlayer;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.os.SystemClock;

import app.notes.Metronome;

import app.loops.SongLibrary;
import app.model.KeySignature;

import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.TestSongs;
import com.sc.scorecreator.render.helper.SongPlayer64;

import app.model.LoopInfo;
import app.score.AccompanimentDialog;
import app.score.AutomationDialog;
import android.widget.SeekBar;
import app.score.LoopClickListener;
import app.score.LoopLibraryDialog;
import app.score.PianoRollDialog;
import layout.NoteEditorView;

import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sound: playback on the synth, the accompaniment and loop previews, audio export, the metronome and the mixer. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    @Before
    public void setUp() {
        AppSettings.originalLanguageCode = null;
    }

    /** A treble measure of one whole note, or of half notes, of the given pitches. */
    private static Measure measure(Score song, int... pitches) {
        Chord[] chords = new Chord[pitches.length];
        for (int i = 0; i < pitches.length; i++) {
            chords[i] = TestSongs.newChord(pitches.length == 1 ? NoteType.WHOLE : NoteType.HALF, pitches[i]);
        }
        return TestSongs.newMeasure(song, Mood.G, chords);
    }

    private static Staff staff(Instrument instrument, Measure measure) {
        Staff staff = TestSongs.newStaff(instrument, Mood.G, KeySignature.NO_ACCIDENTALS, instrument.name(), instrument.name());
        staff.bars.add(measure);
        return staff;
    }

    /** Opens a song of a piano staff (two half notes C5, E5) and a violin staff (one whole note C4)
     *  at tempo 240, so a whole note lasts 1 s. */
    private static SongEditingActivity openEditor() {
        Score song = TestSongs.newSong("Two Staffs", 240, KeySignature.NO_ACCIDENTALS, 4);
        song.tracks.add(staff(Instrument.PIANO, measure(song, 14, 16)));
        song.tracks.add(staff(Instrument.VIOLIN, measure(song, 7)));
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Sound Folder").get();
        SynthCalls.clear();
        return editor;
    }

    /** The editor's play button plays each staff on its own channel and instrument, note by note in
     *  time, and playback stops by itself at the end of the song. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void playButtonPlaysTheStaffsInTime() throws Exception {
        SongEditingActivity editor = openEditor();

        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        assertTrue(editor.isPlaying);
        SongPlayer64 player = editor.getSong().player;
        for (int i = 0; i < 60 && !player.stopped; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> calls = SynthCalls.snapshot();
        // Each staff's channel gets its instrument's program first (piano 0, violin 40).
        assertEquals(Arrays.asList("program 0 0", "program 1 40"), calls.subList(0, 2));
        // Each note sounds from its start for its length: C5 0-0.5 s, E5 0.5-1 s, C4 0-1 s.
        long t0 = time("on 0 72");
        // (wide margins: the player runs on its own real-time thread, and a busy machine lags it)
        assertEquals(0, (time("on 1 60") - t0) / 1e6, 150);
        assertEquals(490, (time("off 0 72") - t0) / 1e6, 150);
        assertEquals(500, (time("on 0 76") - t0) / 1e6, 150);
        assertEquals(990, (time("off 0 76") - t0) / 1e6, 150);
        assertEquals(990, (time("off 1 60") - t0) / 1e6, 150);
        // At the end the player stops, every channel is silenced and the editor shows it stopped.
        assertTrue(player.stopped);
        assertTrue(calls.contains("all off 1"));
        assertFalse(editor.isPlaying);
    }

    /** A finger on the view: down at (x, y), moved by dx, lifted. */
    private static void drag(View view, PointF from, float dx) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, from.x + dx, from.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, from.x + dx, from.y, 0));
        // (a tap is taken once no second tap follows)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    /** Selects the note in the piano roll with a tap on it and drags its move (left) or length
     *  (right) handle by the given ticks. */
    private static void dragNote(NoteEditorView roll, app.notes.Note note, boolean move, int ticks) {
        RectF box = roll.noteRect(note);
        drag(roll, new PointF(box.centerX() - roll.scrollX, box.centerY() - roll.scrollY), 0);
        PointF handle = move ? roll.leftHandlePoint(note) : roll.rightHandlePoint(note);
        handle.offset(-roll.scrollX, -roll.scrollY);
        drag(roll, handle, ticks * roll.tickScale());
    }

    /** Notes moved and shortened in the staff's piano roll sound where the roll put them: C5 a
     *  quarter (480 ticks, 250 ms) later, E5 cut to a sixteenth. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void pianoRollTimingIsHeard() throws Exception {
        SongEditingActivity editor = openEditor();
        TestSongs.tapStaff(editor, 0);
        TestSongs.pickMenuItem(editor, R.id.btnMenu, R.id.menu_item_piano_roll);
        PianoRollDialog roll = editor.pianoRollDialog;
        NoteEditorView notes = roll.noteEditor;
        dragNote(notes, notes.getNotes().get(0), true, 480);
        dragNote(notes, notes.getNotes().get(1), false, -840);
        roll.dialogView.findViewById(R.id.btnOkPianoRoll).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SynthCalls.clear();
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        SongPlayer64 player = editor.getSong().player;
        for (int i = 0; i < 60 && !player.stopped; i++) {
            Thread.sleep(50);
        }
        long t0 = time("on 1 60");
        assertEquals(250, (time("on 0 72") - t0) / 1e6, 150);
        assertEquals(740, (time("off 0 72") - t0) / 1e6, 150);
        assertEquals(50, (time("off 0 76") - time("on 0 76")) / 1e6, 150);
    }

    /** Listen in the staff's piano roll at the song's tempo 240: half a second in, the playhead stands at
     *  tick 960, the start of the second half note. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void pianoRollPlayheadFollowsListening() {
        SongEditingActivity editor = openEditor();
        TestSongs.tapStaff(editor, 0);
        TestSongs.pickMenuItem(editor, R.id.btnMenu, R.id.menu_item_piano_roll);
        PianoRollDialog roll = editor.pianoRollDialog;
        roll.listenButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(960, roll.noteEditor.playheadTick, 20);
    }

    /** The play button pressed again stops playback at once: no later note sounds. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void playButtonAgainStops() throws Exception {
        SongEditingActivity editor = openEditor();
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        SongPlayer64 player = editor.getSong().player;
        Thread.sleep(300);
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        assertFalse(editor.isPlaying);
        assertTrue(player.stopped);
        int count = SynthCalls.snapshot().size();
        Thread.sleep(900);
        List<String> calls = SynthCalls.snapshot();
        assertTrue(calls.toString(), calls.contains("on 0 72"));
        assertTrue(calls.toString(), calls.contains("all off 0"));
        // The second half note never starts.
        assertFalse(calls.toString(), calls.contains("on 0 76"));
        assertEquals(count, calls.size());
    }

    /** While playing, the note the editor shows as sounding (the one its staffs colour) is the
     *  song's own note played now; it moves to the second half note and is cleared on stop. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void playPositionFollowsThePlayedNote() throws Exception {
        SongEditingActivity editor = openEditor();
        // The first staff as a guitar with its tab, whose fret numbers show the sounding note.
        Staff guitar = (Staff) editor.getSong().tracks.get(0);
        guitar.instrument = Instrument.GUITAR;
        guitar.repeatCount = 2;
        editor.editState.rebuildLayout();
        shadowOf(Looper.getMainLooper()).idle();
        com.sc.scorecreator.render.ui.UIMusicStaff tab = null;
        for (Object view : editor.editState.staffViews) {
            if (((com.sc.scorecreator.render.ui.UIMusicStaff) view).hasActiveNotes()) {
                tab = (com.sc.scorecreator.render.ui.UIMusicStaff) view;
            }
        }
        Measure bar = (Measure) guitar.bars.get(0);
        Note first = ((Chord) bar.notes.get(0)).notes.get(0);
        Note second = ((Chord) bar.notes.get(1)).notes.get(0);
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        SongPlayer64 player = editor.getSong().player;
        for (int i = 0; i < 40 && player.currentNote != first; i++) {
            Thread.sleep(10);
        }
        assertTrue(editor.playbackState.currentNote == first);
        for (int i = 0; i < 100 && player.currentNote != second && !player.stopped; i++) {
            Thread.sleep(10);
        }
        assertTrue(editor.playbackState.currentNote == second);
        // The tab is redrawn for each note played, and once more when playback stops.
        shadowOf(tab).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(tab).wasInvalidated());
        shadowOf(tab).clearWasInvalidated();
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        assertEquals(null, editor.playbackState);
        assertEquals(null, player.currentNote);
        assertTrue(shadowOf(tab).wasInvalidated());
    }

    /** The accompaniment panel's preview (default settings: piano) renders the accompaniment to a
     *  WAV and plays it; the preview button pressed again stops it and deletes the rendering. */
    @Test
    public void accompanimentPreviewStartsAndStops() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        SongEditingActivity editor = openEditor();
        editor.createAccompaniment();
        AccompanimentDialog panel = editor.accompanimentMixer;
        panel.previewButton.performClick();
        assertTrue(panel.previewPlaying);
        AccompanimentPreviewPlayer preview = editor.accompanimentPlayer;
        for (int i = 0; i < 100 && preview.player == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(preview.player.isPlaying());
        File wav = new File(preview.cacheDir, "preview" + preview.generation + ".wav");
        assertTrue(wav.length() > 44);

        panel.previewButton.performClick();
        assertEquals(null, preview.player);
        assertFalse(wav.exists());
        assertFalse(panel.previewPlaying);
    }

    /** Export as WAV (file type position 4) by e-mail renders the song through AudioRenderer into
     *  the shared file: 16-bit stereo at 44.1 kHz, as long as the song and its release. */
    @Test
    public void exportsTheSongAsWav() throws Exception {
        openEditor();
        File wav = TestSongs.exportByEmail("Sound Folder", "Two Staffs", 4, "Tune.wav");
        byte[] w = Files.readAllBytes(wav.toPath());
        ByteBuffer b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(w, 0, 4, "US-ASCII"));
        assertEquals(2, b.getShort(22));
        assertEquals(44100, b.getInt(24));
        double seconds = b.getInt(40) / 4 / 44100.0;
        // The song lasts 1 s at tempo 240.
        assertTrue("length " + seconds, seconds >= 1.0 && seconds <= 5.0);
        assertTrue(TestSongs.peak(b, 0, 22050) > 200);
    }

    /** The WAV export is mixed at the volumes playback sends: with the staffs at volume 50 (CC7 63
     *  of 127, about 12 dB down in the synthesizer) the song comes out about a quarter as loud. */
    @Test
    public void wavExportIsMixedAtTheStaffVolumes() throws Exception {
        openEditor();
        int loud = TestSongs.peak(TestSongs.wav(TestSongs.exportByEmail("Sound Folder", "Two Staffs", 4, "Tune.wav")), 0, 44100);
        Score song = SongLibrary.loadSong("Two Staffs", "Sound Folder");
        for (Staff staff : song.tracks) staff.volume = 50;
        SongLibrary.getInstance().saveSong(song, "Sound Folder", false);
        int soft = TestSongs.peak(TestSongs.wav(TestSongs.exportByEmail("Sound Folder", "Two Staffs", 4, "Tune.wav")), 0, 44100);
        assertEquals(0.25, soft / (double) loud, 0.07);
    }

    /** Export as M4A (position 5) renders the WAV and encodes it as AAC in an MP4 file (the
     *  machine has no AAC encoder: the test's codec passes the samples through). */
    @Test
    public void exportsTheSongAsM4a() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        openEditor();
        File m4a = TestSongs.exportByEmail("Sound Folder", "Two Staffs", 5, "Tune.m4a");
        assertTrue(m4a.length() > 44100 * 4);
    }

    /** The audio-recording metronome ticks on the beat, each beat timed from the first one, and
     *  stops ticking once it is stopped. */
    @Test
    public void metronomeTicksOnTheBeat() {
        Metronome metronome = new Metronome(120, 4, 4, 1);
        metronome.running = true;
        metronome.nextBeatTime = SystemClock.uptimeMillis() + 300;
        metronome.uiHandler.postAtTime(metronome.beatRunnable, metronome.nextBeatTime);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(java.time.Duration.ofMillis(299));
        assertEquals(0, metronome.beatCount);
        looper.idleFor(java.time.Duration.ofMillis(1));
        assertEquals(1, metronome.beatCount);
        // 120 beats a minute: one every 500 ms.
        looper.idleFor(java.time.Duration.ofMillis(499));
        assertEquals(1, metronome.beatCount);
        looper.idleFor(java.time.Duration.ofMillis(1));
        assertEquals(2, metronome.beatCount);
        looper.idleFor(java.time.Duration.ofMillis(3000));
        assertEquals(8, metronome.beatCount);
        metronome.running = false;
        looper.idleFor(java.time.Duration.ofMillis(3000));
        assertEquals(8, metronome.beatCount);
    }

    /** In the loop library, a loop's play button previews it on the synth in time; pressed again
     *  it stops the preview and silences the preview channel. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void loopPreviewStartsAndStops() throws Exception {
        SongEditingActivity editor = openEditor();
        LoopLibraryDialog dialog = new LoopLibraryDialog(editor.rootLayout, editor.getSong(), 0, -1, 0, null);
        // Searching lists the built-in style loops.
        dialog.searchField.setText("rock bass");
        dialog.refreshList();
        LoopInfo loop = (LoopInfo) dialog.filteredLoops.get(0);
        assertEquals("style.rock.bass", loop.loopName);

        new LoopClickListener(dialog.loopAdapter, loop, 0).onClick(null);
        assertEquals("style.rock.bass", dialog.previewingLoopId);
        // The song's one measure lasts 1 s; the preview is stopped before its end.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        List<String> played = SynthCalls.snapshot();
        assertTrue(played.toString(), played.stream().anyMatch(call -> call.startsWith("on 14 ")));

        new LoopClickListener(dialog.loopAdapter, loop, 0).onClick(null);
        assertEquals(null, dialog.previewingLoopId);
        int count = SynthCalls.snapshot().size();
        assertTrue(SynthCalls.snapshot().subList(played.size(), count).contains("off 14 60"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(count, SynthCalls.snapshot().size());
    }

    /** A quarter roll (a hit every 30 ticks) on a drum staff set to the Orchestra kit sounds its 16
     *  hits in playback and in the MIDI export, as on the other kits. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void drumRollOnTheOrchestraKitSoundsItsHits() throws Exception {
        Score song = TestSongs.newSong("Orchestra Roll", 240, KeySignature.NO_ACCIDENTALS, 4);
        Chord roll = TestSongs.newChord(NoteType.QUARTER, 13);
        roll.ornament = app.model.Ornament.TREMOLO;
        roll.tremoloKind = 3;
        Staff drums = TestSongs.newStaff(Instrument.DRUM, Mood.NEUTRAL, KeySignature.NO_ACCIDENTALS, "Drums", "Drums");
        drums.transposition = 49;
        drums.bars.add(TestSongs.newMeasure(song, Mood.NEUTRAL, roll, TestSongs.newChord(NoteType.HALF), TestSongs.newChord(NoteType.QUARTER)));
        song.tracks.add(drums);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Sound Folder").get();
        int pitch = roll.notes.get(0).midiPitch(Mood.NEUTRAL);
        List<String> hits = playNotes(editor, 20);
        assertEquals(16, hits.stream().filter(hit -> hit.startsWith("9 " + pitch + " ")).count());
        int written = 0;
        for (javax.sound.midi.Track track : javax.sound.midi.MidiSystem.getSequence(TestSongs.exportByEmail("Sound Folder", "Orchestra Roll", 0, "Roll.mid")).getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                byte[] m = track.get(i).getMessage().getMessage();
                if ((m[0] & 0xF0) == 0x90 && m[1] == pitch && m[2] > 0) written++;
            }
        }
        assertEquals(16, written);
    }

    /** C D E F | G A in quarters: A, the last note of the short last measure, sounds its quarter
     *  (250 ms at tempo 240), not to the measure's end. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void shortLastMeasuresLastNoteSoundsItsLength() throws Exception {
        Score song = TestSongs.newSong("Short End", 240, KeySignature.NO_ACCIDENTALS, 4);
        Staff piano = staff(Instrument.PIANO, TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.QUARTER, 7),
                TestSongs.newChord(NoteType.QUARTER, 8), TestSongs.newChord(NoteType.QUARTER, 9), TestSongs.newChord(NoteType.QUARTER, 10)));
        piano.bars.add(TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.QUARTER, 11), TestSongs.newChord(NoteType.QUARTER, 12)));
        song.tracks.add(piano);
        playNotes(TestSongs.saveSongAndOpenInEditor(song, "Sound Folder").get(), 7);
        assertEquals(1250, (time("on 0 69") - time("on 0 60")) / 1e6, 150);
        assertEquals(240, (time("off 0 69") - time("on 0 69")) / 1e6, 100);
    }

    /** C D E F | G A | B C D E in quarters: measure 3 starts right after A, at 2880 ticks (1.5 s at
     *  tempo 240) as the MIDI export writes it, not at the short measure's full length. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void shortMiddleMeasurePlaysAtItsLength() throws Exception {
        Score song = TestSongs.newSong("Short Middle", 240, KeySignature.NO_ACCIDENTALS, 4);
        Staff piano = staff(Instrument.PIANO, TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.QUARTER, 7),
                TestSongs.newChord(NoteType.QUARTER, 8), TestSongs.newChord(NoteType.QUARTER, 9), TestSongs.newChord(NoteType.QUARTER, 10)));
        piano.bars.add(TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.QUARTER, 11), TestSongs.newChord(NoteType.QUARTER, 12)));
        piano.bars.add(TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.QUARTER, 13), TestSongs.newChord(NoteType.QUARTER, 14),
                TestSongs.newChord(NoteType.QUARTER, 15), TestSongs.newChord(NoteType.QUARTER, 16)));
        song.tracks.add(piano);
        playNotes(TestSongs.saveSongAndOpenInEditor(song, "Sound Folder").get(), 7);
        assertEquals(1500, (time("on 0 71") - time("on 0 60")) / 1e6, 150);
    }

    /** A piano staff of three measures (C5, D5, E5) over a violin staff of one (C4): Play sounds
     *  them all, E5 at 2 s (tempo 240) after C5, while the violin's missing bars stay silent. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void staffWithFewerMeasuresPlays() throws Exception {
        Score song = TestSongs.newSong("Uneven Staffs", 240, KeySignature.NO_ACCIDENTALS, 4);
        Staff piano = staff(Instrument.PIANO, measure(song, 14));
        piano.bars.add(measure(song, 15));
        piano.bars.add(measure(song, 16));
        song.tracks.add(piano);
        song.tracks.add(staff(Instrument.VIOLIN, measure(song, 7)));
        assertEquals(Arrays.asList("0 72 63", "1 60 63", "0 74 63", "0 76 63"), playNotes(TestSongs.saveSongAndOpenInEditor(song, "Sound Folder").get(), 4));
        assertEquals(2000, (time("on 0 76") - time("on 0 72")) / 1e6, 150);
    }

    /** Violin C D E F | G B | B (tied) C D E in quarters over cello C3 | E3 | G3 in whole notes: the
     *  row of the violin's short measure 2 lasts the cello's E3, so the tied B4 holds on to 4320
     *  ticks and C5 starts there, with G3 at 3840 (2 s at tempo 240), not at 2880. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void rowWithAShortMeasureLastsItsLongestMeasure() throws Exception {
        Score song = TestSongs.newSong("Short Row", 240, KeySignature.NO_ACCIDENTALS, 4);
        Staff violin = staff(Instrument.VIOLIN, TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.QUARTER, 7),
                TestSongs.newChord(NoteType.QUARTER, 8), TestSongs.newChord(NoteType.QUARTER, 9), TestSongs.newChord(NoteType.QUARTER, 10)));
        violin.bars.add(TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.QUARTER, 11), TestSongs.newChord(NoteType.QUARTER, 13)));
        Chord tied = TestSongs.newChord(NoteType.QUARTER, 13);
        tied.slurred = true;
        violin.bars.add(TestSongs.newMeasure(song, Mood.G, tied, TestSongs.newChord(NoteType.QUARTER, 14),
                TestSongs.newChord(NoteType.QUARTER, 15), TestSongs.newChord(NoteType.QUARTER, 16)));
        Staff cello = TestSongs.newStaff(Instrument.CELLO, Mood.F, KeySignature.NO_ACCIDENTALS, "Cello", "Cello");
        for (int pitch : new int[] {14, 16, 18}) {
            cello.bars.add(TestSongs.newMeasure(song, Mood.F, TestSongs.newChord(NoteType.WHOLE, pitch)));
        }
        song.tracks.add(violin);
        song.tracks.add(cello);
        playNotes(TestSongs.saveSongAndOpenInEditor(song, "Sound Folder").get(), 10);
        assertEquals(2250, (time("off 0 71") - time("on 0 60")) / 1e6, 150);
        assertEquals(2250, (time("on 0 72") - time("on 0 60")) / 1e6, 150);
        assertEquals(2000, (time("on 1 55") - time("on 0 60")) / 1e6, 150);
    }

    /** A piano song whose treble measure 3 holds one quarter while the bass's measures 2 and 3 are
     *  empty: the empty measure holds row 3 at its full 1920 ticks, so the bass's E2 and the
     *  treble's measure 4 start at 5760 (3 s at tempo 240), not at 4320. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void emptyMeasureHoldsItsRowAtItsTimeSignature() throws Exception {
        Score song = TestSongs.newSong("Empty Row", 240, KeySignature.NO_ACCIDENTALS, 4);
        Staff treble = staff(Instrument.PIANO, measure(song, 7));
        treble.bars.add(measure(song, 8));
        treble.bars.add(TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.QUARTER, 9)));
        treble.bars.add(measure(song, 10));
        Staff bass = TestSongs.newStaff(Instrument.PIANO, Mood.F, KeySignature.NO_ACCIDENTALS, "Bass", "Bass");
        Chord rest = Chord.createRest();
        rest.layer = 1;
        rest.noteValue = NoteType.WHOLE;
        bass.bars.add(TestSongs.newMeasure(song, Mood.F, rest));
        bass.bars.add(TestSongs.newMeasure(song, Mood.F));
        bass.bars.add(TestSongs.newMeasure(song, Mood.F));
        bass.bars.add(TestSongs.newMeasure(song, Mood.F, TestSongs.newChord(NoteType.WHOLE, 9)));
        song.tracks.add(treble);
        song.tracks.add(bass);
        playNotes(TestSongs.saveSongAndOpenInEditor(song, "Sound Folder").get(), 5);
        assertEquals(3000, (time("on 1 40") - time("on 0 60")) / 1e6, 150);
        assertEquals(3000, (time("on 0 65") - time("on 0 60")) / 1e6, 150);
    }

    /** A guitar chord strummed down sounds its strings from the highest, 15 ticks apart as the MIDI
     *  export writes them: 30 ticks (375 ms at tempo 10) from the first to the last. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void guitarStrumSoundsItsStringsOneAfterAnother() throws Exception {
        Score song = TestSongs.newSong("Strum", 10, KeySignature.NO_ACCIDENTALS, 4);
        Chord strum = TestSongs.newChord(NoteType.QUARTER, 7, 9, 11);
        strum.ornament = app.model.Ornament.STRUM_DOWN;
        song.tracks.add(staff(Instrument.GUITAR, TestSongs.newMeasure(song, Mood.G, strum, TestSongs.newChord(NoteType.HALF), TestSongs.newChord(NoteType.QUARTER))));
        assertEquals(Arrays.asList("0 55 63", "0 52 63", "0 48 63"), playNotes(TestSongs.saveSongAndOpenInEditor(song, "Sound Folder").get(), 3));
        assertEquals(188, (time("on 0 52") - time("on 0 55")) / 1e6, 90);
        assertEquals(375, (time("on 0 48") - time("on 0 55")) / 1e6, 90);
    }

    /** A tap on the track panel's ruler at bar 2, then Play: playback starts at the bar's first
     *  beat (G4, not the A4 on its third). */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void playAfterARulerTapStartsAtTheBarsFirstBeat() throws Exception {
        Score song = TestSongs.newSong("Ruler", 240, KeySignature.NO_ACCIDENTALS, 4);
        Staff piano = staff(Instrument.PIANO, measure(song, 14, 16));
        piano.bars.add(measure(song, 11, 12));
        song.tracks.add(piano);
        SongEditingActivity editor = TestSongs.saveSongAndOpenInEditor(song, "Sound Folder").get();
        TestSongs.pickMenuItem(editor, R.id.btnMenu, R.id.menu_item_audio_tracks);
        drag(editor.keyboardView2.timelineView, new PointF(editor.keyboardView2.xAtTick(1920), 5), 0);
        assertEquals(Arrays.asList("0 67 63", "0 69 63"), playNotes(editor, 2));
    }

    /** When the synth got the call, -1 if never. */
    private static long time(String call) {
        synchronized (SynthCalls.class) {
            int i = SynthCalls.calls.indexOf(call);
            return i < 0 ? -1 : SynthCalls.nanos.get(i);
        }
    }


    /** Opens the automation dialog from the editor's menu, plays its preview and moves the violin's level slider to 40. */
    private static AutomationDialog previewAutomationWithViolinAt40(SongEditingActivity editor) {
        TestSongs.pickMenuItem(editor, R.id.btnMenu, R.id.menu_item_automation);
        AutomationDialog dialog = editor.recordingHelper;
        dialog.dialogView.findViewById(R.id.btnAutomationPlay).performClick();
        assertTrue(dialog.playing);
        SeekBar violin = (SeekBar) dialog.sliders.get(1);
        shadowOf(violin).getOnSeekBarChangeListener().onProgressChanged(violin, 40, true);
        return dialog;
    }

    /** A level slider moved while the automation dialog plays sets the volume of that staff's
     *  channel at the next group: the violin's row (staff 1, channel 1) at 40 sends 40 * 127 / 100. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void automationLevelSliderSetsTheStaffVolumeWhilePlaying() throws Exception {
        SongEditingActivity editor = openEditor();
        previewAutomationWithViolinAt40(editor);
        SongPlayer64 player = editor.getSong().player;
        for (int i = 0; i < 30 && !player.stopped && !SynthCalls.volumes.contains("1 50"); i++) {
            Thread.sleep(50);
        }
        assertTrue(SynthCalls.volumes.toString(), SynthCalls.volumes.contains("1 50"));
        assertFalse(SynthCalls.volumes.toString(), SynthCalls.volumes.contains("0 50"));
        editor.stopPlayback();
    }

    /** Cancel ends the dialog's preview: played again from the editor, the violin's channel gets its
     *  own volume, not the level its slider was moved to while the dialog played. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void automationLevelsAreNotHeardAfterTheDialogIsCancelled() throws Exception {
        SongEditingActivity editor = openEditor();
        AutomationDialog dialog = previewAutomationWithViolinAt40(editor);
        dialog.dialogView.findViewById(R.id.btnCancelAutomation).performClick();
        assertFalse(editor.isPlaying);

        SynthCalls.clear();
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        SongPlayer64 player = editor.getSong().player;
        for (int i = 0; i < 30 && !player.stopped && !SynthCalls.snapshot().contains("on 1 60"); i++) {
            Thread.sleep(50);
        }
        editor.stopPlayback();
        int own = ((Staff) editor.getSong().tracks.get(1)).volume * 127 / 100;
        assertTrue(SynthCalls.volumes.toString(), SynthCalls.volumes.contains("1 " + own));
        assertFalse(SynthCalls.volumes.toString(), SynthCalls.volumes.contains("1 50"));
    }

    /** The mixer's settings are heard: the violin's pan (100, CC10 127), the master volume (50
     *  halves its volume, 63) and the reverb level (50 of the large hall's 70, CC91 35) go to its
     *  channel when the song plays. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void mixerPanMasterVolumeAndReverbAreSentOnPlay() throws Exception {
        SongEditingActivity editor = openEditor();
        Score song = editor.getSong();
        ((Staff) song.tracks.get(1)).detune = 100;
        song.masterVolume = 50;
        song.masterSettings.reverbMode = 2;
        song.masterSettings.reverbLevel = 50;
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        SongPlayer64 player = song.player;
        for (int i = 0; i < 30 && !player.stopped && !SynthCalls.snapshot().contains("on 1 60"); i++) {
            Thread.sleep(50);
        }
        editor.stopPlayback();
        assertTrue(SynthCalls.volumes.toString(), SynthCalls.volumes.contains("1 63"));
        assertTrue(SynthCalls.controls.toString(), SynthCalls.controls.containsAll(Arrays.asList("1 10 127", "1 91 35", "0 10 64")));
    }

    /** The master effects opened from the mixer leave the song's reverb as stored: the large hall
     *  (level 50 of its 70, CC91 35) is still heard on play after Done. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void masterEffectsOpenedFromTheMixerKeepTheReverb() throws Exception {
        SongEditingActivity editor = openEditor();
        Score song = editor.getSong();
        song.masterSettings.reverbMode = 2;
        song.masterSettings.reverbLevel = 50;
        editor.findViewById(R.id.btnPlaybackOptions).performClick();
        editor.findViewById(R.id.btnMasterEffects).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.effectsPanel.rootView.findViewById(R.id.btnDoneEffects).performClick();
        assertEquals(2, song.masterSettings.reverbMode);
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        editor.stopPlayback();
        assertTrue(SynthCalls.controls.toString(), SynthCalls.controls.contains("1 91 35"));
    }

    /** A MIDI track's volume and pan from the track panel are set on its channel (the one after the staffs') on play. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void midiTrackVolumeAndPanAreSentOnPlay() throws Exception {
        SongEditingActivity editor = openEditor();
        Track keys = new Track("Keys");
        keys.setVolume(40);
        keys.setPan(-100);
        editor.getSong().midiTracks.add(keys);
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        editor.stopPlayback();
        assertTrue(SynthCalls.volumes.toString(), SynthCalls.volumes.contains("2 50"));
        assertTrue(SynthCalls.controls.toString(), SynthCalls.controls.contains("2 10 1"));
    }

    /** A MIDI track's volume lane, 80 at the start falling to 20 at half a measure, is heard as its
     *  channel's volume along the song, a value every 120 ticks as the MIDI export writes it. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void midiTrackVolumeLaneIsHeardAlongIt() throws Exception {
        SongEditingActivity editor = openEditor();
        Track keys = new Track("Keys");
        AutomationLane lane = new AutomationLane("volume");
        lane.setPoint(80, 0);
        lane.setPoint(20, 960);
        keys.effects.add(lane);
        editor.getSong().midiTracks.add(keys);
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        SongPlayer64 player = editor.getSong().player;
        for (int i = 0; i < 60 && !player.stopped; i++) {
            Thread.sleep(50);
        }
        List<String> heard = new ArrayList<>();
        for (String volume : SynthCalls.volumes) if (volume.startsWith("2 ")) heard.add(volume.substring(2));
        assertEquals(Arrays.asList("127", "80", "73", "65", "58", "50", "43", "35", "28", "20"), heard);
    }

    /** A MIDI track's clip notes play on its channel with its program, in time with the staffs
     *  (clip at beat 2, notes at its start and one beat later; a beat is 0.25 s); a muted track is silent. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void midiTrackClipNotesPlayOnItsChannel() throws Exception {
        SongEditingActivity editor = openEditor();
        Track keys = new Track("Keys");
        Clip clip = new Clip();
        clip.start = 480;
        clip.length = 1440;
        clip.events.add(new NoteEvent(0, 480, 64, 100));
        clip.events.add(new NoteEvent(960, 480, 67, 100));
        keys.clips.add(clip);
        Track muted = new Track("Muted");
        muted.mute = true;
        muted.clips.add(new Clip(clip));
        editor.getSong().midiTracks.add(keys);
        editor.getSong().midiTracks.add(muted);
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        SongPlayer64 player = editor.getSong().player;
        for (int i = 0; i < 60 && !player.stopped; i++) {
            Thread.sleep(50);
        }
        List<String> calls = SynthCalls.snapshot();
        assertTrue(calls.toString(), calls.contains("program 2 0"));
        long t0 = time("on 0 72");
        assertEquals(250, (time("on 2 64") - t0) / 1e6, 150);
        assertEquals(490, (time("off 2 64") - t0) / 1e6, 150);
        assertEquals(750, (time("on 2 67") - t0) / 1e6, 150);
        assertFalse(calls.toString(), calls.contains("on 3 64") || calls.contains("on 3 67"));
    }

    /** Starts the app, which puts the demo songs in their folders. */
    private static ApplicationTabLayoutActivity startApp() {
        SongLibrary.getInstance().songFiles.clear();
        ApplicationTabLayoutActivity tabs = Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    private static SongEditingActivity openDemo(String name) {
        return TestSongs.openSavedSongInEditor(startApp().getString(R.string.demo_features), name).get();
    }

    /** Plays the open song with the Play button until count notes have sounded and stops it;
     *  returns those notes as "channel pitch velocity". */
    private static List<String> playNotes(SongEditingActivity editor, int count) throws Exception {
        SynthCalls.clear();
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        SongPlayer64 player = editor.getSong().player;
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < 300 && !player.stopped && notes.size() < count; i++) {
            Thread.sleep(50);
            notes.clear();
            synchronized (SynthCalls.class) {
                for (String call : SynthCalls.calls) {
                    if (call.startsWith("on ")) notes.add(call.substring(3) + " " + SynthCalls.velocities.get(notes.size()));
                }
            }
        }
        editor.stopPlayback();
        return notes.subList(0, Math.min(count, notes.size()));
    }

    /** The demos' dynamics and accents are heard as the MIDI export writes them: p, mf, f and pp
     *  (47, 79, 95, 31); staccato, staccatissimo, accent, marcato and tenuto (63, 63, 83, 91, 67). */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void dynamicsAndAccentsAreHeard() throws Exception {
        assertEquals(Arrays.asList("0 72 47", "0 76 47", "0 72 79", "0 76 79", "0 72 95", "0 76 95", "0 72 31"),
                playNotes(openDemo("Dynamics"), 7));
        assertEquals(Arrays.asList("0 72 63", "0 72 63", "0 74 83", "0 76 91", "0 77 67"), playNotes(openDemo("Articulations"), 5));
    }

    /** 8va and 8vb lines and an instrument's octave are heard: the demo's 72 74 76 77 under 8va
     *  sound 84 86 88 89, its 60 62 64 65 under 8vb 48 50 52 53; a guitar's written 60 64 67 sound 48 52 55. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void octaveLinesAndTheInstrumentsOctaveAreHeard() throws Exception {
        List<String> notes = playNotes(openDemo("8va, 8vb"), 12);
        assertEquals(Arrays.asList("0 84 63", "0 86 63", "0 88 63", "0 89 63"), notes.subList(0, 4));
        assertEquals(Arrays.asList("0 48 63", "0 50 63", "0 52 63", "0 53 63"), notes.subList(8, 12));

        Score song = TestSongs.newSong("Guitar Chord", 240, KeySignature.NO_ACCIDENTALS, 4);
        song.tracks.add(staff(Instrument.GUITAR, TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.WHOLE, 7, 9, 11))));
        assertEquals(Arrays.asList("0 48 63", "0 52 63", "0 55 63"), playNotes(TestSongs.saveSongAndOpenInEditor(song, "Sound Folder").get(), 3));
    }

    /** Grace notes sound before their chord, which sounds after them: the acciaccaturas (74 before
     *  72, 71 before 72) take 60 ticks, the appoggiaturas half their quarter or half note (79 then
     *  77 a quarter note's 0.6 s later, 69 then 67 at 4.2 s at tempo 100). */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void graceNotesSoundBeforeTheirChord() throws Exception {
        assertEquals(Arrays.asList("0 74 63", "0 72 63", "0 76 63", "0 79 63", "0 77 63", "0 76 63", "0 71 63", "0 72 63", "0 69 63", "0 67 63"),
                playNotes(openDemo("Grace notes (appogiatura & acciaccatura)"), 10));
        long t0 = time("on 0 74");
        assertEquals(1200, (time("on 0 79") - t0) / 1e6, 150);
        assertEquals(1500, (time("on 0 77") - t0) / 1e6, 150);
        assertEquals(3600, (time("on 0 69") - t0) / 1e6, 150);
        assertEquals(4200, (time("on 0 67") - t0) / 1e6, 150);
    }

    /** The chord names sound on a channel of their own with the chord playback sound chosen in the
     *  settings: Guitar (program 24) plays the demo's C from C3 with its first measure and Am with
     *  its second (2.4 s later at tempo 100). */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void chordNamesSoundWithTheChosenSound() throws Exception {
        String demos = startApp().getString(R.string.demo_features);
        app.score.SettingsFragment.instance.chordSoundSpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> notes = playNotes(TestSongs.openSavedSongInEditor(demos, "Chord symbols").get(), 11);
        assertTrue(SynthCalls.snapshot().contains("program 1 24"));
        assertTrue(notes.toString(), notes.containsAll(Arrays.asList("1 48 63", "1 52 63", "1 55 63", "1 57 63", "1 60 63", "1 64 63")));
        assertEquals(2400, (time("on 1 57") - time("on 1 48")) / 1e6, 150);
    }

    /** On a B-flat staff (written D, sounding C) a chord name sounds with the notes: D over a
     *  written D5 (heard 72) is heard C3 E3 G3. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void chordNamesOnATransposingStaffSoundWithItsNotes() throws Exception {
        Score song = TestSongs.newSong("Clarinet Chords", 240, KeySignature.NO_ACCIDENTALS, 4);
        Staff clarinet = staff(Instrument.CLARINET, measure(song, 15));
        clarinet.index = -2;
        ChordSymbol name = new ChordSymbol();
        name.rootStep = "D";
        clarinet.bars.get(0).notes.get(0).extras = name;
        song.tracks.add(clarinet);
        List<String> notes = playNotes(TestSongs.saveSongAndOpenInEditor(song, "Sound Folder").get(), 4);
        assertTrue(notes.toString(), notes.containsAll(Arrays.asList("0 72 63", "1 48 63", "1 52 63", "1 55 63")));
    }

    /** A chord name's tone sounds for its whole span when the chord before holds it too: the D3 of
     *  D and D/F# taking turns on quarter notes (0.25 s at tempo 240) is never cut short. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void chordNameToneHeldByTheChordBeforeSoundsForItsSpan() throws Exception {
        Score song = TestSongs.newSong("Slash Chords", 240, KeySignature.TWO_SHARPS, 4);
        Staff piano = staff(Instrument.PIANO, TestSongs.newMeasure(song, Mood.G, TestSongs.newChord(NoteType.QUARTER, 15),
                TestSongs.newChord(NoteType.QUARTER, 17), TestSongs.newChord(NoteType.QUARTER, 15), TestSongs.newChord(NoteType.QUARTER, 17)));
        ChordSymbol d = new ChordSymbol();
        d.rootStep = "D";
        ChordSymbol slash = new ChordSymbol(d);
        slash.bassStep = "F";
        slash.bassAccidental = app.model.Accidental.SHARP;
        for (int i = 0; i < 4; i++) piano.bars.get(0).notes.get(i).extras = i % 2 == 0 ? d : slash;
        song.tracks.add(piano);
        List<String> notes = playNotes(TestSongs.saveSongAndOpenInEditor(song, "Sound Folder").get(), 99);
        assertEquals(notes.toString(), 4, java.util.Collections.frequency(notes, "1 50 63"));
        // Each D3 sounds until the next one starts or its note-off comes, about 0.24 s later.
        synchronized (SynthCalls.class) {
            long on = -1;
            for (int i = 0; i < SynthCalls.calls.size(); i++) {
                String call = SynthCalls.calls.get(i);
                if (call.endsWith(" 1 50")) {
                    if (on >= 0) assertEquals(call, 240, (SynthCalls.nanos.get(i) - on) / 1e6, 60);
                    on = call.startsWith("on") ? SynthCalls.nanos.get(i) : -1;
                }
            }
        }
    }

    /** Both layers of a staff sound: the demo's upper 76 77 79 and lower 60 64 together; the
     *  playback options' box "Play layer 2", ticked, leaves the lower one out when unticked. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void bothLayersSound() throws Exception {
        SongEditingActivity editor = openDemo("Two layers (voices)");
        assertEquals(Arrays.asList("0 76 63", "0 60 63", "0 77 63", "0 79 63", "0 64 63"), playNotes(editor, 5));
        editor.findViewById(R.id.btnPlaybackOptions).performClick();
        android.widget.CheckBox layer2 = editor.findViewById(R.id.cbAlternatePlayback);
        assertEquals(editor.getString(R.string.playback_layer_2), layer2.getText().toString());
        assertTrue(layer2.isChecked());
        layer2.performClick();
        assertEquals(Arrays.asList("0 76 63", "0 77 63", "0 79 63"), playNotes(editor, 3));
        layer2.performClick();
    }
}
