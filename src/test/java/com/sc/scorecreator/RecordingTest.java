package com.sc.scorecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.dialog.RepeatListener;
import app.loops.SongFileUtils;
import app.loops.SongLibrary;
import app.midi.DeviceOutputReceiver;
import app.midi.MidiDeviceManager;
import app.model.AudioClip;
import app.model.Chord;
import app.model.Clip;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.NoteEvent;
import app.model.Score;
import app.model.Staff;
import app.model.Track;
import app.model.Track2;
import app.score.DrumPadView;
import app.score.OctaveKeyboardView;
import app.score.TrackListView;
import app.ui3.AppSettings;
import app.ui3.ChordOption;
import app.ui3.MetronomeTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.sound.SynthCalls;

import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Recording notes played on the on-screen keyboard against the metronome. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Before
    public void midiServiceWithoutDevices() throws Exception {
        AppSettings.originalLanguageCode = null;
        TestSongs.midiServiceWithoutDevices();
    }

    private ActivityController<SongEditingActivity> editorController;

    /** Opens a song of two treble staves (one measure each, a whole rest) in the editor, selects the second
     *  staff by a tap on its rest and opens the recording screen with the editor's record button. */
    private RecordingActivity startRecordingScreen(int beatsPerMeasure) {
        Score song = TestSongs.newWholeRestSong("Recording Song", 60, KeySignature.NO_ACCIDENTALS, beatsPerMeasure);
        song.tracks.add(TestSongs.newWholeRestSong("", 60, KeySignature.NO_ACCIDENTALS, beatsPerMeasure).tracks.get(0));
        TestSongs.setFreeVersionFormat(song);
        editorController = TestSongs.saveSongAndOpenInEditor(song, "Recording Folder");
        SongEditingActivity editor = editorController.get();
        Button record = editor.findViewById(R.id.btnRecord);

        // Without a selected staff there is nothing to record into.
        record.performClick();
        assertNull(shadowOf(editor).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        TestSongs.tapFirstChord(editor, 1);
        assertEquals(1, editor.selectedTrackIndex);

        record.performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), intent.getComponent().getClassName());
        editorController.pause().stop();
        return Robolectric.buildActivity(RecordingActivity.class, intent).setup().get();
    }

    /** While recording, the metronome clicks on the drum channel on every beat of the count-in
     *  and of each bar, the first beat of a bar louder. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void metronomeClicksEveryBeat() throws Exception {
        RecordingActivity activity = startRecordingScreen(3);
        for (int i = 0; i < 40 && !activity.soundOn; i++) Thread.sleep(50);

        activity.findViewById(R.id.btnRecord).performClick();
        activity.recordTimer.cancel();
        SynthCalls.clear();
        MetronomeTask tick = new MetronomeTask(activity, 1);
        // A bar of count-in (3 beats of 1000 ms in 25 ms ticks), then one bar of recording.
        for (int i = 0; i < 120 + 120; i++) tick.run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.nCopies(6, "on 9 56"), SynthCalls.snapshot().stream()
                .filter(call -> call.startsWith("on")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(84, 84, 84, 127, 84, 84), SynthCalls.velocities);
        activity.findViewById(R.id.btnStop).performClick();
    }

    /** A key tapped again while recording, its first note still sounding, stops that note and then
     *  sounds again. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void keyTappedAgainWhileSoundingSoundsAgain() throws Exception {
        RecordingActivity activity = startRecordingScreen(4);
        for (int i = 0; i < 40 && !activity.soundOn; i++) Thread.sleep(50);
        activity.findViewById(R.id.btnRecord).performClick();
        activity.recordTimer.cancel();
        SynthCalls.clear();
        RepeatListener keys = activity.keyboard.getListener();
        keys.onKeyPressed(4);
        keys.onStepChanged(4);
        keys.onKeyPressed(4);

        // The G clef keyboard starts at 48, so the fifth key is 52.
        assertEquals(Arrays.asList("on 0 52", "off 0 52", "on 0 52"), SynthCalls.snapshot().stream()
                .filter(call -> call.endsWith(" 0 52")).limit(3).collect(Collectors.toList()));
        activity.findViewById(R.id.btnStop).performClick();
    }

    /** A phone on its side leaves room for the full 520 dp card: the splitting-point slider sits
     *  inline in the card and the row below the card is hidden. */
    @Test
    @Config(qualifiers = "w560dp-h360dp")
    public void splittingPointSliderGoesInlineInAFullWidthCard() {
        RecordingActivity activity = startRecordingScreen(4);
        TestSongs.idleMainLooper();
        assertEquals(activity.splitInlineHost, activity.splittingPointSeek.getParent());
        assertEquals(View.VISIBLE, activity.splitInlineHost.getVisibility());
        assertEquals(View.GONE, activity.splitBelowHost.getVisibility());
    }

    /** A note played on the keyboard, added to the song, lands in the selected staff and in its file. */
    @Test
    public void keyboardNotesAreAddedToTheSelectedStaff() {
        RecordingActivity activity = recordFifthKeyForABeat(4);

        assertEquals(1, activity.noteBuffer.recordedNotes.size());
        ChordOption note = activity.noteBuffer.recordedNotes.get(0);
        // The G clef keyboard starts at 48, so the fifth key is 52.
        assertEquals(52, note.noteEvent.pitch);
        assertEquals(1.0f, note.noteEvent.duration, 0.001f);

        activity.findViewById(R.id.btnStop).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Done is held back until the recorded notes are dealt with.
        activity.btnDonePressed(null);
        assertFalse(activity.isFinishing());
        shadowOf(dialog).clickOnItem(0);
        activity.btnDonePressed(null);
        assertTrue(activity.isFinishing());

        editorController.restart().resume();
        TestSongs.idleMainLooper();
        Score edited = editorController.get().getSong();
        Score saved = SongLibrary.loadSong("Recording Song", "Recording Folder");
        assertEquals(Arrays.asList(52), pitches(edited, 1));
        assertEquals(Arrays.asList(52), pitches(saved, 1));
        assertEquals(Collections.emptyList(), pitches(saved, 0));
    }

    /** A chord a MIDI keyboard sends in one buffer, its second note by running status, and a key
     *  pressed softly (velocity 1) are all recorded, each held for the beat until its note off. */
    @Test
    public void midiKeyboardChordsAndSoftKeysAreRecordedNoteByNote() {
        RecordingActivity activity = startRecordingScreen(4);
        activity.findViewById(R.id.btnRecord).performClick();
        activity.recordTimer.cancel();
        MetronomeTask tick = new MetronomeTask(activity, 1);
        for (int i = 0; i < 40 * 4; i++) tick.run();
        DeviceOutputReceiver keyboard = new DeviceOutputReceiver(MidiDeviceManager.getInstance());
        keyboard.onSend(new byte[] {(byte) 0x90, 60, 100, 64, 100}, 0, 5, 0);
        keyboard.onSend(new byte[] {(byte) 0x90, 67, 1}, 0, 3, 0);
        for (int i = 0; i < 40; i++) tick.run();
        keyboard.onSend(new byte[] {(byte) 0x80, 60, 0, 64, 0, 67, 0}, 0, 7, 0);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> recorded = new ArrayList<>();
        for (ChordOption note : activity.noteBuffer.recordedNotes) {
            recorded.add(note.noteEvent.pitch + " " + Math.round(note.noteEvent.duration * 1000));
        }
        // Pitch and length in milliseconds.
        assertEquals(Arrays.asList("60 1000", "64 1000", "67 1000"), recorded);
        activity.findViewById(R.id.btnStop).performClick();
    }

    /** "Edit the notes": Cancel asks again what to do with the notes; OK then Done adds them as
     *  one step that Undo takes back. */
    @Test
    public void editedNotesAreAddedAsOneUndoableStep() {
        RecordingActivity activity = recordFifthKeyForABeat(4);
        activity.findViewById(R.id.btnStop).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        activity.noteEditorDialog.view.findViewById(R.id.btnCancelNotesEditor).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        shadowOf(again).clickOnItem(1);
        activity.noteEditorDialog.view.findViewById(R.id.btnOkNotesEditor).performClick();
        activity.btnDonePressed(null);
        assertTrue(activity.isFinishing());

        editorController.restart().resume();
        TestSongs.idleMainLooper();
        SongEditingActivity editor = editorController.get();
        assertEquals(Arrays.asList(52), pitches(editor.getSong(), 1));
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        TestSongs.idleMainLooper();
        assertEquals(Collections.emptyList(), pitches(editor.getSong(), 1));
    }

    /** A take played a tenth of a beat late, held to the next beat, added to the song with the
     *  eighth unit comes in on the eighths: a quarter note on the first beat. */
    @Test
    public void recordedNotesAreAddedOnTheChosenUnit() {
        RecordingActivity activity = recordKeys(4, new int[] {4, 4, 40});
        assertEquals(0, activity.unitSelection);
        activity.findViewById(R.id.btnStop).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        activity.btnDonePressed(null);
        editorController.restart().resume();
        TestSongs.idleMainLooper();
        assertEquals(Arrays.asList("0 52 480"), notes(editorController.get().getSong(), 1));
    }

    /** A note added with a double tap in the notes editor before the last recorded one: OK then
     *  Done adds every note of the editor, in time order. */
    @Test
    public void notesEditorKeepsEveryNoteWithOneAddedBeforeTheLast() {
        RecordingActivity activity = recordKeys(4, new int[] {4, 0, 40}, new int[] {5, 160, 200});
        activity.findViewById(R.id.btnStop).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        layout.NoteEditorView roll = activity.noteEditorDialog.noteRoll;
        // G3 on the third beat, its row in the middle.
        float x = roll.gutterWidth + 960 * roll.tickScale() - roll.scrollX + 2;
        float y = roll.rulerHeight + (roll.highPitch - 55 + 0.5f) * roll.rowHeight - roll.scrollY;
        long t = SystemClock.uptimeMillis();
        for (int tap = 0; tap < 2; tap++) {
            roll.dispatchTouchEvent(MotionEvent.obtain(t, t + 150 * tap, MotionEvent.ACTION_DOWN, x, y, 0));
            roll.dispatchTouchEvent(MotionEvent.obtain(t, t + 150 * tap + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        activity.noteEditorDialog.view.findViewById(R.id.btnOkNotesEditor).performClick();
        activity.btnDonePressed(null);
        editorController.restart().resume();
        TestSongs.idleMainLooper();
        assertEquals(Arrays.asList("0 52 480", "960 55 240", "1920 53 480"), notes(editorController.get().getSong(), 1));
    }

    /** A double tap on the ruler of the notes editor, scrolled down to the notes, adds no note. */
    @Test
    public void notesEditorDoubleTapOnTheRulerAddsNoNote() {
        RecordingActivity activity = recordKeys(4, new int[] {4, 0, 40}, new int[] {5, 160, 200});
        activity.findViewById(R.id.btnStop).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        layout.NoteEditorView roll = activity.noteEditorDialog.noteRoll;
        roll.scrollY = 100;
        float x = roll.gutterWidth + 960 * roll.tickScale() + 2;
        float y = roll.rulerHeight / 2;
        long t = SystemClock.uptimeMillis();
        for (int tap = 0; tap < 2; tap++) {
            roll.dispatchTouchEvent(MotionEvent.obtain(t, t + 150 * tap, MotionEvent.ACTION_DOWN, x, y, 0));
            roll.dispatchTouchEvent(MotionEvent.obtain(t, t + 150 * tap + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        assertEquals(2, roll.getNotes().size());
    }

    /** "Edit the notes" after a take in 3/4: the roll's measures are 3/4 measures of 1440 ticks, the
     *  take's measure and an empty one after it. */
    @Test
    public void notesEditorRollHasTheSongsMeasures() {
        RecordingActivity activity = recordFifthKeyForABeat(3);
        activity.findViewById(R.id.btnStop).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1440, activity.noteEditorDialog.noteRoll.getMeasureTicks());
        assertEquals(2 * 1440, activity.noteEditorDialog.noteRoll.totalTicks());
    }

    /** Play in the notes editor: the take's measure sets no tempo, so it plays at 100 beats a minute
     *  and half a second in the playhead stands at tick 400, within the take's first beat. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void notesEditorPlayheadFollowsPlayback() {
        RecordingActivity activity = recordFifthKeyForABeat(4);
        activity.findViewById(R.id.btnStop).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        activity.noteEditorDialog.playButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(400, activity.noteEditorDialog.noteRoll.playheadTick, 20);
    }

    /** "Add as a MIDI track" closes the recording screen; the editor adds a MIDI track holding the note. */
    @Test
    public void keyboardNotesAreAddedAsAMidiTrack() {
        RecordingActivity activity = recordFifthKeyForABeat(4);
        activity.findViewById(R.id.btnStop).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(activity.isFinishing());

        editorController.restart().resume();
        TestSongs.idleMainLooper();
        Score saved = SongLibrary.loadSong("Recording Song", "Recording Folder");
        assertEquals(1, saved.midiTracks.size());
        Clip take = (Clip) ((Track) saved.midiTracks.get(0)).clips.get(0);
        assertEquals(1, take.events.size());
        assertEquals(52, ((NoteEvent) take.events.get(0)).pitch);
        assertEquals(Collections.emptyList(), pitches(saved, 1));
    }

    /** A song of three measures at tempo 200 (1.2 s each) of a piano staff and the given tracks,
     *  open in the editor with the audio and MIDI track panel opened from the menu. */
    private TrackListView openTrackPanel(String name, Object track) {
        Score song = TestSongs.newSong(name, 200, KeySignature.NO_ACCIDENTALS, 4);
        Staff staff = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Piano", "Piano");
        for (int i = 0; i < 3; i++) staff.bars.add(TestSongs.newWholeNoteMeasure(song, 10 + i));
        song.tracks.add(staff);
        if (track instanceof Track2) song.audioTracks.add((Track2) track);
        else song.midiTracks.add((Track) track);
        editor = TestSongs.saveSongAndOpenInEditor(song, "Recording Folder").get();
        TestSongs.pickMenuItem(editor, R.id.btnMenu, R.id.menu_item_audio_tracks);
        return editor.keyboardView2;
    }

    private SongEditingActivity editor;

    /** The track panel of a song with one drum track, armed for recording, its pads shown. */
    private TrackListView openArmedDrumPads(String name) {
        Track drums = new Track("Drums");
        drums.instrument = Instrument.DRUM;
        TrackListView panel = openTrackPanel(name, drums);
        clickRowButton(panel, R.string.midi_record);
        panel.padsButton.performClick();
        return panel;
    }

    /** Clicks the first track row's button of that description (its arm button). */
    private void clickRowButton(TrackListView panel, int description) {
        ArrayList<View> found = new ArrayList<>();
        ((View) panel.trackHeaders.get(0)).findViewsWithText(found, editor.getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    /** The first take selected, the clip bar's Takes action lists the takes: rows of the heading, each take and "delete the others". */
    private int listedTakes(TrackListView panel) {
        panel.selectedTrack = 0;
        panel.selectedClip = 0;
        TrackListView.onActionClicked(panel, 7, null);
        TestSongs.idleMainLooper();
        return ((ViewGroup) editor.rootLayout.findViewById(R.id.loTakesRows)).getChildCount() - 2;
    }

    /** With an audio track armed and a measure of count-in, each press of record and stop records a take
     *  that lands on the track as "Take N", as long as the time it ran after the count-in; two takes are
     *  listed in the Takes dialog, and undo takes the last away. */
    @Test
    public void audioTakesRecordedIntoTheArmedTrackAreListedAsTakes() throws Exception {
        TrackListView panel = openTrackPanel("Audio Take Song", new Track2("Vocals"));
        choose(panel.countInButton, R.string.record_audio_count_in_one);
        clickRowButton(panel, R.string.audio_arm);
        double[] ran = new double[2];
        for (int take = 0; take < 2; take++) {
            panel.recordButton.performClick();
            long start = System.nanoTime();
            assertTrue(editor.isRecording2);
            Thread.sleep(1200 + 800);
            panel.recordButton.performClick();
            ran[take] = (System.nanoTime() - start) / 1e9 - 1.2;
            TestSongs.idleMainLooper();
            assertFalse(editor.isPlaying || editor.isRecording2);
        }
        ArrayList<AudioClip> clips = ((Track2) editor.currentSong.audioTracks.get(0)).clips;
        for (int take = 0; take < 2; take++) {
            assertEquals("Take " + (take + 1), clips.get(take).name);
            assertEquals(ran[take], clips.get(take).length / 44100.0, 0.4);
            assertTrue(new File(SongFileUtils.getSongDir(editor.currentSong, false), clips.get(take).file).length() > clips.get(take).length);
        }
        assertEquals(2, listedTakes(panel));
        editor.btnUndoPressed(editor.findViewById(R.id.btnUndo));
        clips = ((Track2) editor.currentSong.audioTracks.get(0)).clips;
        assertEquals(1, clips.size());
        assertEquals("Take 1", clips.get(0).name);
    }

    /** Two takes played on the live keyboard into an armed MIDI track are listed as takes, the last one heard. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void liveMidiTakesAreListedAsTakesWithOneHeard() {
        TrackListView panel = openTrackPanel("Midi Take Song", new Track("Keys"));
        clickRowButton(panel, R.string.midi_record);
        for (int take = 0; take < 2; take++) {
            panel.recordButton.performClick();
            TestSongs.idleMainLooper();
            RepeatListener keys = ((OctaveKeyboardView) panel.liveKeyboardView).keyboard.getListener();
            keys.onKeyPressed(take);
            keys.onStepChanged(take);
            panel.recordButton.performClick();
            TestSongs.idleMainLooper();
        }
        List<Clip> clips = ((Track) editor.currentSong.midiTracks.get(0)).clips;
        assertEquals(Arrays.asList("Take 1", "Take 2"), Arrays.asList(clips.get(0).name, clips.get(1).name));
        assertEquals(Arrays.asList(true, false), Arrays.asList(clips.get(0).muted, clips.get(1).muted));
        assertEquals(2, listedTakes(panel));
    }

    /** With a measure of count-in, a note played on the live keyboard into the armed MIDI track lands
     *  where the playhead stood, not a count-in later. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void liveMidiTakeAfterACountInLandsWhereItWasPlayed() throws Exception {
        TrackListView panel = openTrackPanel("Count-in Take Song", new Track("Keys"));
        choose(panel.countInButton, R.string.record_audio_count_in_one);
        clickRowButton(panel, R.string.midi_record);
        panel.recordButton.performClick();
        // Past the count-in (1.2 s at tempo 200) and into the song.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        long played = panel.currentTick();
        RepeatListener keys = ((OctaveKeyboardView) panel.liveKeyboardView).keyboard.getListener();
        keys.onKeyPressed(0);
        keys.onStepChanged(0);
        panel.recordButton.performClick();
        TestSongs.idleMainLooper();
        Clip take = (Clip) ((Track) editor.currentSong.midiTracks.get(0)).clips.get(0);
        assertEquals(played, take.start + ((NoteEvent) take.events.get(0)).tick, 30);
    }

    /** Drum pads shown for the armed drum track sound on the drum channel; played while it records, they land in its take. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void drumPadsSoundOnTheDrumChannelAndLandInTheTake() {
        TrackListView panel = openArmedDrumPads("Pads Song");
        TestSongs.idleMainLooper();
        SynthCalls.clear();
        DrumPadView pads = panel.padsView;
        int note = DrumPadView.padToNote(pads.pads.get(0).note);
        tapPad(pads, 0);
        assertTrue(SynthCalls.snapshot().contains("on 9 " + note));

        panel.recordButton.performClick();
        TestSongs.idleMainLooper();
        for (int pad = 0; pad < 3; pad++) tapPad(pads, pad);
        panel.recordButton.performClick();
        TestSongs.idleMainLooper();
        Clip take = (Clip) ((Track) editor.currentSong.midiTracks.get(0)).clips.get(0);
        assertEquals(3, take.events.size());
        assertEquals(note, ((NoteEvent) take.events.get(0)).pitch);
    }

    /** The editor's Play/Stop pressed while a take records (metronome Click) ends the take as the
     *  panel's Stop does: the take is kept, the panel leaves recording and the metronome is the song's. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void editorStopEndsATakeAsThePanelsStopDoes() {
        TrackListView panel = openArmedDrumPads("Play Stop Song");
        choose(panel.metronomeButton, R.string.record_audio_metronome_click);
        panel.recordButton.performClick();
        TestSongs.idleMainLooper();
        tapPad(panel.padsView, 0);
        editor.btnPlayPressed(editor.findViewById(R.id.btnPlay));
        TestSongs.idleMainLooper();
        assertEquals(1, ((Track) editor.currentSong.midiTracks.get(0)).clips.size());
        assertFalse(panel.recording || editor.isPlaying);
        assertEquals(-1, editor.takeClickMode);
    }

    /** The panel's Metronome is heard while a take records after a measure of count-in: Click clicks
     *  on through the take, Off gives no click at all. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void takeMetronomeClickClicksThroughTheTakeAndOffNever() throws Exception {
        TrackListView panel = openTrackPanel("Metronome Song", new Track("Keys"));
        clickRowButton(panel, R.string.midi_record);
        choose(panel.countInButton, R.string.record_audio_count_in_one);
        int[] clicks = new int[2];
        int[] modes = {R.string.record_audio_metronome_click, R.string.record_audio_metronome_off};
        for (int take = 0; take < 2; take++) {
            choose(panel.metronomeButton, modes[take]);
            SynthCalls.clear();
            panel.recordButton.performClick();
            // The count-in's 4 beats of 0.3 s, then 3 beats of the take.
            Thread.sleep(1200 + 1000);
            panel.recordButton.performClick();
            TestSongs.idleMainLooper();
            clicks[take] = Collections.frequency(SynthCalls.snapshot(), "on 9 56");
        }
        assertTrue("clicks " + clicks[0], clicks[0] >= 6);
        assertEquals(0, clicks[1]);
    }

    /** With punch on over a range dragged across bar 2, a take of the armed drum track played on its pads from the
     *  punch-in (where the range put the cursor) through bar 3 keeps only what was played in bar 2. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void punchedMidiTakeKeepsOnlyTheRange() throws Exception {
        TrackListView panel = openArmedDrumPads("Punch Song");
        long t = SystemClock.uptimeMillis();
        panel.timelineView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, panel.xAtTick(1920), 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        panel.timelineView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, panel.xAtTick(3840), 5, 0));
        panel.punchButton.performClick();
        panel.recordButton.performClick();
        // A pad once the playhead is in bar 2, another in bar 3.
        for (int bar = 1; bar < 3; bar++) {
            for (int i = 0; i < 400 && panel.listener.getPlaybackPosition() < bar * 1920; i++) Thread.sleep(10);
            tapPad(panel.padsView, bar);
        }
        panel.recordButton.performClick();
        TestSongs.idleMainLooper();
        Clip take = (Clip) ((Track) editor.currentSong.midiTracks.get(0)).clips.get(0);
        assertEquals(Arrays.asList(1920L, 3840L), Arrays.asList(take.start, take.getEnd()));
        assertEquals(1, take.events.size());
        assertEquals(DrumPadView.padToNote(panel.padsView.pads.get(1).note), ((NoteEvent) take.events.get(0)).pitch);
    }

    /** Picks the item of that text from the menu the panel's button opens. */
    /** A take recorded with Click in a song whose measure 2 is short (C D E F | G A | B C D E at
     *  tempo 240): the accented clicks of the measures come at 0, 1 and 1.5 s, as its notes play. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void takeClickFollowsAShortMiddleMeasure() throws Exception {
        Score song = TestSongs.newSong("Short Click Song", 240, KeySignature.NO_ACCIDENTALS, 4);
        Staff staff = TestSongs.newStaff(Instrument.PIANO, Mood.G, KeySignature.NO_ACCIDENTALS, "Piano", "Piano");
        int[][] measures = {{7, 8, 9, 10}, {11, 12}, {13, 14, 15, 16}};
        for (int[] pitches : measures) {
            Chord[] quarters = new Chord[pitches.length];
            for (int i = 0; i < pitches.length; i++) quarters[i] = TestSongs.newChord(app.model.NoteType.QUARTER, pitches[i]);
            staff.bars.add(TestSongs.newMeasure(song, Mood.G, quarters));
        }
        song.tracks.add(staff);
        song.midiTracks.add(new Track("Keys"));
        editor = TestSongs.saveSongAndOpenInEditor(song, "Recording Folder").get();
        TestSongs.pickMenuItem(editor, R.id.btnMenu, R.id.menu_item_audio_tracks);
        TrackListView panel = editor.keyboardView2;
        clickRowButton(panel, R.string.midi_record);
        choose(panel.metronomeButton, R.string.record_audio_metronome_click);
        SynthCalls.clear();
        panel.recordButton.performClick();
        Thread.sleep(2000);
        panel.recordButton.performClick();
        TestSongs.idleMainLooper();
        List<Long> accents = new ArrayList<>();
        List<String> calls = SynthCalls.snapshot();
        for (int i = 0, on = 0; i < calls.size(); i++) {
            if (!calls.get(i).startsWith("on ")) continue;
            if (calls.get(i).equals("on 9 56") && SynthCalls.velocities.get(on) == 127) accents.add(SynthCalls.nanos.get(i));
            on++;
        }
        assertTrue("accents " + accents.size(), accents.size() >= 3);
        assertEquals(1.0, (accents.get(1) - accents.get(0)) / 1e9, 0.1);
        assertEquals(1.5, (accents.get(2) - accents.get(0)) / 1e9, 0.1);
    }

    private void choose(View button, int item) {
        button.performClick();
        TestSongs.menuRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                editor.getString(item)).performClick();
    }

    private static void tapPad(DrumPadView pads, int pad) {
        RectF r = pads.pads.get(pad).r;
        long t = SystemClock.uptimeMillis();
        pads.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        pads.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
    }

    /** Records the fifth key of the keyboard, held for a beat after a bar of count-in, from the editor's record button. */
    private RecordingActivity recordFifthKeyForABeat(int beatsPerMeasure) {
        return recordKeys(beatsPerMeasure, new int[] {4, 0, 40});
    }

    /** Records keys {key, pressed, released} after a bar of count-in, the times in metronome ticks
     *  of 25 ms (40 a beat), from the editor's record button. */
    private RecordingActivity recordKeys(int beatsPerMeasure, int[]... presses) {
        RecordingActivity activity = startRecordingScreen(beatsPerMeasure);
        activity.findViewById(R.id.btnRecord).performClick();
        // The metronome is driven by hand instead of by the recording timer.
        activity.recordTimer.cancel();
        MetronomeTask tick = new MetronomeTask(activity, 1);
        // One bar of count-in (beats of 1000 ms in 25 ms ticks), then the keys.
        for (int i = 0; i < 40 * beatsPerMeasure; i++) tick.run();
        shadowOf(Looper.getMainLooper()).idle();
        RepeatListener keys = activity.keyboard.getListener();
        for (int i = 0; i <= presses[presses.length - 1][2]; i++) {
            for (int[] press : presses) {
                if (press[1] == i) keys.onKeyPressed(press[0]);
                if (press[2] == i) keys.onStepChanged(press[0]);
            }
            tick.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The staff's notes as "tick pitch ticks", rests left out. */
    private static List<String> notes(Score song, int staff) {
        List<String> notes = new ArrayList<>();
        int tick = 0;
        for (Object bar : ((Staff) song.tracks.get(staff)).bars) {
            for (Object item : ((Measure) bar).notes) {
                Chord chord = (Chord) item;
                for (Object note : chord.notes) {
                    if (!chord.isRest()) notes.add(tick + " " + ((Note) note).midiPitch(Mood.G) + " " + chord.getTicks());
                }
                tick += chord.getTicks();
            }
        }
        return notes;
    }

    /** The sounding (MIDI) pitches of the staff's notes, in order, rests left out. */
    private static List<Integer> pitches(Score song, int staff) {
        List<Integer> pitches = new ArrayList<>();
        for (Object bar : ((Staff) song.tracks.get(staff)).bars) {
            for (Object chord : ((Measure) bar).notes) {
                for (Object note : ((Chord) chord).notes) {
                    if (!((Chord) chord).isRest()) pitches.add(((Note) note).midiPitch(Mood.G));
                }
            }
        }
        return pitches;
    }
}
