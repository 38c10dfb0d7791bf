/*
 * Drives the song import and the backup and restore screens end to end under Robolectric, the way
 * a user would. Test bytes are written to the cache folder and turned into a file-provider content
 * URI. That URI is handed back as the document picker's result, then the screen's next or done
 * button runs the import and shows an alert. The tests then read the latest alert's text and check
 * the saved song through the SongLibrary singleton. That singleton and the AppSettings statics are
 * shared between tests, so setUp resets them; each test must choose a file before pressing next or
 * done, and must idle the main looper for posted work to run.
 */
package app.loops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import app.export.MidiWriter;
import app.model.Chord;
import app.model.Measure;
import app.model.Score;
import app.model.Staff;
import app.ui3.AppSettings;
import com.sc.scorecreator.BackupActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.RestoreActivity;
import com.sc.scorecreator.SongImportingActivity;
import com.sc.scorecreator.SongImportingOptionActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Import of song files of each kind, and a backup restored into a fresh library. */
@RunWith(RobolectricTestRunner.class)
public class ImportBackupTest {

    /**
     * Holds files the tests write outside the app's own folders, such as the backup the
     * create-document result points to.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;

    /**
     * Runs before each test, so every test starts from an empty My Songs folder besides the demo
     * songs, with statics pointing at this test's application.
     */
    @Before
    public void setUp() {
        // The file provider keeps its roots from the first test's data folder.
        ((java.util.Map) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        AppSettings.originalLanguageCode = null;
        context = RuntimeEnvironment.getApplication();
        // Static context the app code reads, so it must point at this test's application before
        // any screen starts.
        AppSettings.appContext = context;
        // The folder has to exist before reloadSongs so the library lists My Songs; the tests
        // index songFiles by that name.
        new File(context.getFilesDir(), "Songs/My Songs").mkdirs();
        // Rebuilds the singleton's folder-to-songs map from disk, dropping songs a previous test
        // saved.
        SongLibrary.getInstance().reloadSongs();
    }

    /**
     * Runs every task queued on the paused main looper, such as posted dialogs or activity
     * results. Without it, assertions would see the screen before its work ran.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file the document picker hands back: a content URI of the app's file provider. */
    private Uri pickable(String name, byte[] data) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return FileProvider.getUriForFile(context, "com.sc.scorecreator.email.file.provider", file);
    }

    /** Presses the screen's choose button and answers its document picker with the URI. */
    private static void choose(Activity activity, Runnable press, Uri uri) {
        press.run();
        // The press must have started a document picker for a result; the assert fails the test if
        // it opened anything else.
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        // Feeds the URI back as if the user picked it, then idles so the screen's result handling
        // completes.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /**
     * Runs the whole pick-then-next flow on a fresh import screen and returns it, so callers can
     * read its started intents and fields.
     */
    private SongImportingActivity importFile(String name, byte[] data) throws Exception {
        SongImportingActivity activity = Robolectric.buildActivity(SongImportingActivity.class).setup().get();
        choose(activity, () -> activity.btnChooseFilePressed(null), pickable(name, data));
        // The name field shows the picked file's name with its extension, e.g. tune.musicxml.
        assertEquals(name, activity.songNameField.getText().toString());
        activity.btnNextPressed(null);
        idle();
        return activity;
    }

    private static String lastMessage() {
        // Returns null when no alert has been shown, so callers comparing against a string fail
        // instead of throwing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static void pressOk() {
        // performClick returns true only when the button has a click listener, so this also checks
        // that the alert's OK is wired.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        idle();
    }

    /** The songs of a folder as the library lists them to the Songs tab. */
    private static List<String> listed(String folder) {
        // songFiles maps a folder name to its song names; the cast is unchecked because the map is
        // raw.
        return (List<String>) SongLibrary.getInstance().songFiles.get(folder);
    }

    /** The folder's songs less the demo songs every start copies. */
    private static List<String> userSongs(String folder) {
        List<String> songs = new java.util.ArrayList<>(listed(folder));
        // Every start copies the demo songs into the library, so comparing whole lists would
        // depend on them.
        songs.removeIf(AppSettings::isDemoSong);
        return songs;
    }

    /**
     * Counts sounding notes, not chords: rests are skipped, and a chord of two notes adds 2.
     */
    private static int noteCount(Staff staff) {
        int count = 0;
        for (Object bar : staff.bars) {
            for (Object chord : ((Measure) bar).notes) {
                if (!((Chord) chord).isRest()) count += ((Chord) chord).notes.size();
            }
        }
        return count;
    }

    /**
     * One 4/4 bar with divisions 1, so each half note has duration 2; C4 and E4 give noteCount 2
     * on the single track.
     */
    private static final String MUSICXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<score-partwise version=\"3.1\"><movement-title>Little Tune</movement-title>"
            + "<part-list><score-part id=\"P1\"><part-name>Piano</part-name></score-part></part-list>"
            + "<part id=\"P1\"><measure number=\"1\"><attributes><divisions>1</divisions>"
            + "<key><fifths>0</fifths></key><time><beats>4</beats><beat-type>4</beat-type></time>"
            + "<clef><sign>G</sign><line>2</line></clef></attributes>"
            + "<note><pitch><step>C</step><octave>4</octave></pitch><duration>2</duration><type>half</type></note>"
            + "<note><pitch><step>E</step><octave>4</octave></pitch><duration>2</duration><type>half</type></note>"
            + "</measure></part></score-partwise>\n";

    @Test
    public void importsAMusicXmlFile() throws Exception {
        SongImportingActivity picker = importFile("tune.musicxml", MUSICXML.getBytes("UTF-8"));
        // A plain MusicXML file is saved straight away with no options screen.
        assertEquals(context.getString(R.string.import_success), lastMessage());
        // The message's OK closes the import screen.
        pressOk();
        assertTrue(picker.isFinishing());
        // The song is stored under the movement title, Little Tune, not the file name
        // tune.musicxml.
        assertTrue(listed("My Songs").toString(), listed("My Songs").contains("Little Tune"));
        Score song = SongLibrary.loadSong("Little Tune", "My Songs");
        assertEquals(1, song.tracks.size());
        assertEquals(2, noteCount(song.tracks.get(0)));
    }

    /** A clarinet in B flat, then a flute, by a named composer; the clarinet's first bar has a segno and a word. */
    private static final String TWO_PARTS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<score-partwise version=\"3.1\"><movement-title>Two Parts</movement-title>"
            + "<identification><creator type=\"composer\">Anna Berg</creator></identification>"
            + "<part-list><score-part id=\"P1\"><part-name>Clarinet</part-name></score-part>"
            + "<score-part id=\"P2\"><part-name>Flute</part-name></score-part></part-list>"
            + "<part id=\"P1\"><measure number=\"1\"><attributes><divisions>1</divisions>"
            + "<key><fifths>2</fifths></key><time><beats>4</beats><beat-type>4</beat-type></time>"
            + "<clef><sign>G</sign><line>2</line></clef><transpose><diatonic>-1</diatonic><chromatic>-2</chromatic></transpose></attributes>"
            + "<direction><direction-type><segno/></direction-type></direction>"
            + "<direction><direction-type><words>cantabile</words></direction-type></direction>"
            + "<note><pitch><step>D</step><octave>4</octave></pitch><duration>4</duration><type>whole</type></note>"
            + "</measure></part>"
            + "<part id=\"P2\"><measure number=\"1\"><attributes><divisions>1</divisions>"
            + "<key><fifths>0</fifths></key><time><beats>4</beats><beat-type>4</beat-type></time>"
            + "<clef><sign>G</sign><line>2</line></clef></attributes>"
            + "<note><pitch><step>C</step><octave>5</octave></pitch><duration>4</duration><type>whole</type></note>"
            + "</measure></part></score-partwise>\n";

    @Test
    public void importedMusicXmlKeepsEachPartsTranspositionTheSegnoAndTheComposer() throws Exception {
        importFile("two.musicxml", TWO_PARTS.getBytes("UTF-8"));
        assertEquals(context.getString(R.string.import_success), lastMessage());
        Score song = SongLibrary.loadSong("Two Parts", "My Songs");
        assertEquals(2, song.tracks.size());
        // The clarinet part's transpose has chromatic -2, and the import stores that value in the
        // staff's index.
        assertEquals(-2, song.tracks.get(0).index);
        // The flute has no transpose element: it sounds as written.
        assertEquals(0, song.tracks.get(1).index);
        // A word that is no jump mark leaves the segno (code 2) in place.
        assertEquals(2, ((Measure) song.tracks.get(0).bars.get(0)).beats);
        // The creator of type composer becomes the song's composer note.
        assertEquals("Anna Berg", song.composerNote);
    }

    /**
     * Builds MIDI bytes from the same duet score the export tests use. MidiWriter appends to a
     * list of boxed bytes, which is copied into an array for the picker.
     */
    private static byte[] duetMidi() {
        ArrayList<Byte> bytes = new ArrayList<>();
        new MidiWriter(app.export.ExportTest.duet(), bytes).writeMidi();
        byte[] midi = new byte[bytes.size()];
        for (int i = 0; i < midi.length; i++) midi[i] = bytes.get(i);
        return midi;
    }

    @Test
    public void importsAMidiFileMadeByTheMidiWriter() throws Exception {
        SongImportingActivity picker = importFile("Duet.mid", duetMidi());
        // MIDI files do not save on next: the import screen starts an options screen, and the song
        // is written only when that screen's done is pressed.
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(SongImportingOptionActivity.class.getName(), next.getComponent().getClassName());
        SongImportingOptionActivity options = Robolectric.buildActivity(SongImportingOptionActivity.class, next).setup().get();
        options.btnDonePressed(null);
        idle();

        assertEquals(context.getString(R.string.import_success), lastMessage());
        pressOk();
        // The success alert's OK closes the options screen, not the import screen.
        assertTrue(options.isFinishing());
        assertTrue(listed("My Songs").contains("Duet"));
        Score song = SongLibrary.loadSong("Duet", "My Songs");
        assertEquals(2, song.tracks.size());
        // Each duet part keeps its 3 notes through the write-then-import round trip.
        assertEquals(3, noteCount(song.tracks.get(0)));
        assertEquals(3, noteCount(song.tracks.get(1)));
    }

    @Test
    public void importedMidiTrackOnAPianoVariantProgramKeepsItsPitches() throws Exception {
        // Built with the standard javax.sound.midi API rather than MidiWriter, at 480 ticks a
        // quarter, as a type 1 file.
        javax.sound.midi.Sequence sequence = new javax.sound.midi.Sequence(javax.sound.midi.Sequence.PPQ, 480);
        javax.sound.midi.Track track = sequence.createTrack();
        // Program 1 (bright piano) is a variant of the piano.
        track.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.PROGRAM_CHANGE, 0, 1, 0), 0));
        track.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.NOTE_ON, 0, 67, 90), 0));
        // Note off at tick 1920 is four quarters of 480, one whole note of G4 (key 67).
        track.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.NOTE_OFF, 0, 67, 0), 1920));
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        javax.sound.midi.MidiSystem.write(sequence, 1, midi);
        SongImportingActivity picker = importFile("Bright.mid", midi.toByteArray());
        Intent next = shadowOf(picker).getNextStartedActivity();
        Robolectric.buildActivity(SongImportingOptionActivity.class, next).setup().get().btnDonePressed(null);
        idle();

        Staff staff = SongLibrary.loadSong("Bright", "My Songs").tracks.get(0);
        // A piano variant program must not shift the staff, so the pitch below is read as written.
        assertEquals(0, staff.transposition);
        // G4 on the treble staff: C4 is step 7.
        Chord chord = (Chord) ((Measure) staff.bars.get(0)).notes.get(0);
        // Counting diatonic steps from C4 at 7, D is 8, E 9, F 10 and G 11.
        assertEquals(11, ((app.model.Note) chord.notes.get(0)).pitch);
    }

    @Test
    public void midiKeySignatureAfterBeatZeroLeavesTheMeasuresBeforeItWithoutAccidentals() throws Exception {
        // The time signature sits in its own first track, at tick 0, as a 4/4 meta event.
        com.pdrogfer.mididroid.MidiTrack conductor = new com.pdrogfer.mididroid.MidiTrack();
        conductor.insertEvent(new com.pdrogfer.mididroid.event.meta.TimeSignature(0, 0, 4, 4, 24, 8));
        com.pdrogfer.mididroid.MidiTrack notes = new com.pdrogfer.mididroid.MidiTrack();
        // Two sharps from the second measure on (4/4 at 480 ticks a quarter); a C4 whole note in each of three measures.
        notes.insertEvent(new com.pdrogfer.mididroid.event.meta.KeySignature(1920, 0, 2, 0));
        // Starts at 0, 1920 and 3840 ticks, one whole-note C4 per bar, so the file holds exactly
        // three measures.
        for (int bar = 0; bar < 3; bar++) notes.insertNote(0, 60, 100, bar * 1920, 1920);
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        new com.pdrogfer.mididroid.MidiFile(480, Arrays.asList(conductor, notes)).writeToOutputStream(midi);

        SongImportingActivity picker = importFile("Keys.mid", midi.toByteArray());
        Intent next = shadowOf(picker).getNextStartedActivity();
        Robolectric.buildActivity(SongImportingOptionActivity.class, next).setup().get().btnDonePressed(null);
        idle();
        assertEquals(context.getString(R.string.import_success), lastMessage());
        List bars = SongLibrary.loadSong("Keys", "My Songs").tracks.get(0).bars;
        assertEquals(3, bars.size());
        // The key signature at tick 1920 must not be pulled back to the start: bar one keeps no
        // accidentals, and bars two and three get two sharps.
        assertEquals(app.model.KeySignature.NO_ACCIDENTALS, ((Measure) bars.get(0)).getAccidentals());
        assertEquals(app.model.KeySignature.TWO_SHARPS, ((Measure) bars.get(1)).getAccidentals());
        assertEquals(app.model.KeySignature.TWO_SHARPS, ((Measure) bars.get(2)).getAccidentals());
    }

    @Test
    public void midiClipReaderGivesTempoMeterAndAChannelTrackPerStaff() {
        // Reads the MIDI stream directly, without any screen. The duet as written by MidiWriter
        // reads back as 120 tempo and 4/4, with two tracks of 3 notes each.
        MidiTrackParser parser = MidiTrackParser.parse(new java.io.ByteArrayInputStream(duetMidi()), "Duet.mid");
        assertEquals(120, parser.tempo);
        assertEquals(4, parser.beatsPerBar);
        assertEquals(4, parser.beatUnit);
        assertEquals(2, parser.tracks.size());
        for (Object track : parser.tracks) assertEquals(3, ((TrackInfo) track).noteCount);
    }

    @Test
    public void importsASongFileAndAsksBeforeOverwriting() throws Exception {
        // The song format itself is the score's XML, which the library also uses for its stored
        // files.
        byte[] sc = app.export.ExportTest.duet().toXml().getBytes("UTF-8");
        importFile("Duet.sc", sc);
        assertEquals(context.getString(R.string.import_success), lastMessage());
        assertTrue(listed("My Songs").contains("Duet"));
        File saved = new File(context.getFilesDir(), "Songs/My Songs/Duet");
        long first = saved.lastModified();

        // Backdates the saved file by a minute, so a second write is visible even on file systems
        // with coarse timestamps.
        saved.setLastModified(first - 60000);
        importFile("Duet.sc", sc);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(context.getString(R.string.song_override), "Duet"), lastMessage());
        // While the overwrite question is open, the stored file must be untouched.
        assertEquals(first - 60000, saved.lastModified());
        // Confirming the question runs the save, so the success message follows and the timestamp
        // moves forward.
        assertTrue(ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        idle();
        assertEquals(context.getString(R.string.import_success), lastMessage());
        assertTrue(saved.lastModified() > first - 60000);
    }

    /** Waits for the message a background job shows when it ends. */
    private static void waitForMessage(String message) throws InterruptedException {
        // Polls up to 200 times, 20 ms apart, so a job gets about four seconds. Each round idles
        // the looper so the job's posted alert can show.
        for (int i = 0; i < 200 && !message.equals(lastMessage()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(message, lastMessage());
    }

    @Test
    public void importsASongWithAudioZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The archive holds one entry named like the song, with no extension, as the library
        // stores songs.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("Duet"));
            zip.write(app.export.ExportTest.duet().toXml().getBytes("UTF-8"));
        }
        importFile("Duet.zip", bytes.toByteArray());
        // A zip runs as a background job and ends with the restore success message rather than the
        // import one.
        waitForMessage(context.getString(R.string.restore_success));
        assertEquals(Arrays.asList("Duet"), userSongs("My Songs"));
        assertEquals(2, SongLibrary.loadSong("Duet", "My Songs").tracks.size());
    }

    @Test
    public void freeVersionImportKeeps20MeasuresAndWarnsAboveTwoStaves() throws Exception {
        Score big = app.export.ExportTest.duet();
        big.tracks.add(app.export.ExportTest.duet().tracks.get(0));
        for (Staff staff : big.tracks) {
            while (staff.bars.size() < 25) staff.bars.add(new Measure((Measure) staff.bars.get(0)));
        }
        // Round trips through the MusicXML exporter, so the imported song keeps the score's name,
        // Duet, not Big.
        app.export.MusicXmlExporter xml = new app.export.MusicXmlExporter(big);
        xml.export();
        SongImportingActivity activity = importFile("Big.musicxml", xml.output.getBytes("UTF-8"));
        assertEquals(String.format(context.getString(R.string.only_measures_of_the_file_imported), 20),
                activity.messageLabel.getText().toString());
        // The staff-limit warning is the second-to-last dialog shown, so it is read from the shown
        // list instead of the latest alert.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(String.format(context.getString(R.string.basic_user_limitation), 2),
                shadowOf((AlertDialog) shown.get(shown.size() - 2)).getMessage().toString());
        Score song = SongLibrary.loadSong("Duet", "My Songs");
        // The three piano parts, each with the lower staff the import gives a piano.
        assertEquals(3, song.normalTracks().size());
        assertEquals(6, song.tracks.size());
        // Every stored staff, including the added lower piano staves, is cut to 20 bars.
        for (Staff staff : song.tracks) assertEquals(20, staff.bars.size());
    }

    @Test
    public void reportsNoFileAndFilesItCannotReadAndTriesOtherNamesByKind() throws Exception {
        // Pressing next with no file chosen only shows the message and imports nothing.
        SongImportingActivity none = Robolectric.buildActivity(SongImportingActivity.class).setup().get();
        none.btnNextPressed(null);
        assertEquals(context.getString(R.string.have_to_choose_file_to_import), lastMessage());
        // A .musicxml file that does not parse gives the same error as a bad song file.
        importFile("broken.musicxml", "<score-partwise><part-list>".getBytes("UTF-8"));
        assertEquals(context.getString(R.string.error_import_sc), lastMessage());
        importFile("notes.txt", "shopping list: milk, eggs".getBytes("UTF-8"));
        assertEquals(context.getString(R.string.file_must_be_in_valid_format), lastMessage());
        // None of the three failures left a song behind.
        assertEquals(0, userSongs("My Songs").size());

        // A song file as the library stores it, without extension.
        importFile("Duet", app.export.ExportTest.duet().toXml().getBytes("UTF-8"));
        assertEquals(context.getString(R.string.import_success), lastMessage());
        assertEquals(Arrays.asList("Duet"), userSongs("My Songs"));
    }

    /** A song file cut off in the middle, chosen under Import on the Songs tab: the message, and no temp files left. */
    @Test
    public void aCutOffSongFileGivesTheMessageAndLeavesNoTempFiles() throws Exception {
        // Reaches the import screen through the Songs tab's add menu, so the screen starts with
        // the intent that menu sends.
        app.score.SongsFragment songs = app.score.SongsTabTest.startSongsTab();
        app.score.SongsTabTest.openAddMenu(songs);
        app.score.SongsTabTest.clickPopupItem(context.getString(R.string.menu_import));
        Intent open = shadowOf(songs.requireActivity()).getNextStartedActivity();
        SongImportingActivity activity = Robolectric.buildActivity(SongImportingActivity.class, open).setup().get();
        String xml = app.export.ExportTest.duet().toXml();
        // Only the first half of the song XML is written, so the file cannot parse as a song.
        choose(activity, () -> activity.btnChooseFilePressed(null), pickable("Duet.sc", xml.substring(0, xml.length() / 2).getBytes("UTF-8")));
        File temp = new File(context.getFilesDir(), "temp");
        temp.mkdirs();
        // The watch is registered before next is pressed, so files created and then deleted during
        // the import are still counted.
        java.nio.file.WatchService watch = temp.toPath().getFileSystem().newWatchService();
        temp.toPath().register(watch, java.nio.file.StandardWatchEventKinds.ENTRY_CREATE);
        activity.btnNextPressed(null);
        idle();
        assertEquals(context.getString(R.string.error_import_sc), lastMessage());
        // The failed import must remove whatever it wrote to temp.
        assertEquals(0, temp.list().length);
        // One escaped copy is written (each round wrote another until two rounds drew the same random name).
        assertEquals(1, watch.poll(5, java.util.concurrent.TimeUnit.SECONDS).pollEvents().size());
    }

    @Test
    public void aBackupIsSharedAsAContentUri() {
        // Saved so the backup has at least one song besides the demos.
        SongLibrary.getInstance().saveSong(app.export.ExportTest.duet(), "My Songs", true);
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        backup.fileNameField.setText("mine");
        // Option 0 shares the backup by a send intent instead of saving it.
        backup.exportOptionSpinner.setSelection(0);
        backup.btnDonePressed(null);
        Intent send = shadowOf(backup).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.sc.scorecreator.email.file.provider/cache/mine.sbk", uri.toString());
        // The backup is written to the cache folder before sharing, and must not be empty.
        assertTrue(new File(context.getCacheDir(), "mine.sbk").length() > 0);
    }

    @Test
    public void aBackupRestoresTheSameSongsIntoAFreshLibrary() throws Exception {
        SongLibrary library = SongLibrary.getInstance();
        library.saveSong(app.export.ExportTest.duet(), "My Songs", true);
        new File(context.getFilesDir(), "Songs/Rehearsal").mkdirs();
        Score hymn = app.export.ExportTest.duet();
        hymn.name = "Evening Hymn";
        library.saveSong(hymn, "Rehearsal", true);

        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        backup.fileNameField.setText("all songs");
        // Option 1 saves to a document the user creates, through a chooser wrapping
        // ACTION_CREATE_DOCUMENT.
        backup.exportOptionSpinner.setSelection(1);
        backup.btnDonePressed(null);
        ShadowActivity.IntentForResult chooser = shadowOf(backup).getNextStartedActivityForResult();
        Intent create = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested document name is the field's text with .sbk added.
        assertEquals("all songs.sbk", create.getStringExtra(Intent.EXTRA_TITLE));
        File sbk = new File(temp.getRoot(), "all songs.sbk");
        // A file URI in the temporary folder stands for the created document, so the backup bytes
        // land where the test can read them.
        shadowOf(backup).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sbk)));
        idle();

        // A fresh library: no songs left on the device.
        deleteTree(new File(context.getFilesDir(), "Songs"));
        new File(context.getFilesDir(), "Songs/My Songs").mkdirs();
        library.reloadSongs();

        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        // The backup is copied into the cache and offered as a content URI, as the picker would
        // give it.
        choose(restore, () -> restore.btnChooseFilePressed(null), pickable(sbk.getName(), Files.readAllBytes(sbk.toPath())));
        restore.btnDonePressed(null);
        waitForMessage(context.getString(R.string.restore_success));

        Score duet = SongLibrary.loadSong("Duet", "My Songs");
        // On failure the message shows what the library did list.
        assertNotNull(library.songFiles.toString(), duet);
        assertEquals(2, duet.tracks.size());
        assertEquals(3, noteCount(duet.tracks.get(0)));
        // The restore recreates the Rehearsal folder as well as the songs in My Songs.
        assertNotNull(SongLibrary.loadSong("Evening Hymn", "Rehearsal"));
    }

    @Test
    public void restoringAFileThatIsNoBackupReportsAnError() throws Exception {
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        // Done with no file chosen shows this message at once, without a background job.
        restore.btnDonePressed(null);
        assertEquals(context.getString(R.string.you_have_to_choose_file_to_restore), lastMessage());
        choose(restore, () -> restore.btnChooseFilePressed(null), pickable("notes.sbk", "milk, eggs".getBytes("UTF-8")));
        restore.btnDonePressed(null);
        // A text file with the backup extension gets past the picker, and the background job
        // reports the error.
        waitForMessage(context.getString(R.string.error_import));
    }

    /**
     * Deletes depth first, because File.delete fails on a folder that still has children.
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
