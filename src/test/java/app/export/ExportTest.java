package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.loops.SongFileUtils;
import app.loops.SongLibrary;
import app.model.AutomationLane;
import app.model.Accidental;
import app.model.Articulation2;
import app.model.BarlineType;
import app.model.Chord;
import app.model.ChordSymbol;
import app.model.Duration;
import app.model.DynamicsLevel;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.OctaveSign;
import app.model.NoteType;
import app.model.Score;
import app.model.ScoreRect;
import app.model.Staff;
import app.score.SongsFragment;
import app.ui3.AppSettings;
import app.ui3.NotationFontMetrics;
import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.InstrumentsSelectionActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.SongImportingActivity;
import com.sc.scorecreator.TestSongs;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.sound.midi.MidiFileFormat;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.xml.parsers.DocumentBuilderFactory;

/** The Songs tab's export and email items on a two-staff song, each format read back. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        // The file provider keeps its roots from the first test's data folder.
        ((java.util.Map) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        AppSettings.originalLanguageCode = null;
        context = RuntimeEnvironment.getApplication();
        AppSettings.appContext = context;
        new File(context.getFilesDir(), "Songs/My Songs").mkdirs();
        SongLibrary.getInstance().saveSong(duet(), "My Songs", true);
        SongLibrary.getInstance().reloadSongs();
    }

    private static Chord chord(NoteType value, String lyric, int... pitches) {
        Chord chord = TestSongs.newChord(value, pitches);
        if (lyric != null) chord.lyrics.add(lyric);
        return chord;
    }

    private static Measure measure(Score song, Mood clef, Chord... chords) {
        return TestSongs.newMeasure(song, clef, chords);
    }

    private static Staff staff(Mood clef, String name) {
        return TestSongs.newStaff(Instrument.PIANO, clef, KeySignature.NO_ACCIDENTALS, name, name);
    }

    /** Two staves of two 4/4 measures; the upper one sings "Hel-lo world". */
    public static Score duet() {
        Score song = TestSongs.newSong("Duet", 120, KeySignature.NO_ACCIDENTALS, 4);
        // The layout a new song of the free version gets (NewSongActivity).
        TestSongs.setFreeVersionFormat(song);
        Staff upper = staff(Mood.G, "Right");
        upper.bars.add(measure(song, Mood.G, chord(NoteType.HALF, "Hel-", 7), chord(NoteType.HALF, "lo", 9)));
        upper.bars.add(measure(song, Mood.G, chord(NoteType.WHOLE, "world", 11)));
        Staff lower = staff(Mood.F, "Left");
        lower.bars.add(measure(song, Mood.F, chord(NoteType.WHOLE, null, 7, 11)));
        lower.bars.add(measure(song, Mood.F, chord(NoteType.WHOLE, null, 4)));
        song.tracks.add(upper);
        song.tracks.add(lower);
        return song;
    }

    /** Saves "Duet" again with whole notes added up to the given number of measures. */
    private static void saveDuetLengthenedTo(int measures) {
        Score song = duet();
        for (Staff staff : song.tracks) {
            while (staff.bars.size() < measures) staff.bars.add(measure(song, staff.clef, chord(NoteType.WHOLE, null, 7)));
        }
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
    }

    private static void idle() {
        TestSongs.idleMainLooper();
    }

    /** Opens the export screen as the Songs tab's item on "Duet" does. */
    private ExportActivity openExport(int menuTitle) {
        return TestSongs.openExportFromSongsTab("My Songs", "Duet", menuTitle);
    }

    /** Picks the file type, presses Done and answers the document picker with a file in temp. */
    private File export(int typePosition, String name) throws Exception {
        File target = export(openExport(R.string.menu_export), typePosition, name);
        assertTrue(name + " not written", target.length() > 0);
        return target;
    }

    private File export(ExportActivity activity, int typePosition, String name) throws Exception {
        activity.fileTypeSpinner.setSelection(typePosition);
        activity.btnDonePressed(null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(chooser);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals(activity.song.name + name.substring(name.lastIndexOf('.')), pick.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(temp.getRoot(), name);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        idle();
        // An audio export renders in the background behind its progress dialog.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() != null
                && context.getString(R.string.processing).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + ""); i++) {
            Thread.sleep(100);
            idle();
        }
        return target;
    }

    /** The pitches sounded by each track of a MIDI file that has notes. */
    private static List<List<Integer>> notesPerTrack(File file) throws Exception {
        Sequence midi = MidiSystem.getSequence(file);
        List<List<Integer>> tracks = new ArrayList<>();
        for (Track track : midi.getTracks()) {
            List<Integer> pitches = new ArrayList<>();
            for (int i = 0; i < track.size(); i++) {
                if (track.get(i).getMessage() instanceof ShortMessage) {
                    ShortMessage m = (ShortMessage) track.get(i).getMessage();
                    if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0) pitches.add(m.getData1());
                }
            }
            if (!pitches.isEmpty()) tracks.add(pitches);
        }
        return tracks;
    }

    /** Each note of the file, as "pitch on-off" in ticks, in the order the notes end. */
    private static List<String> timedNotes(File file) throws Exception {
        List<String> notes = new ArrayList<>();
        for (Track track : MidiSystem.getSequence(file).getTracks()) {
            Map<Integer, Long> on = new HashMap<>();
            for (int i = 0; i < track.size(); i++) {
                if (!(track.get(i).getMessage() instanceof ShortMessage)) continue;
                ShortMessage m = (ShortMessage) track.get(i).getMessage();
                if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0) on.put(m.getData1(), track.get(i).getTick());
                else if (m.getCommand() == ShortMessage.NOTE_ON || m.getCommand() == ShortMessage.NOTE_OFF) notes.add(m.getData1() + " " + on.remove(m.getData1()) + "-" + track.get(i).getTick());
            }
        }
        return notes;
    }

    private static Document read(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(file);
    }

    /** A track per staff; the upper staff's chosen sound (program 3 of the piano's) is its
     *  program, and its pitches stay as written. */
    @Test
    public void exportsMidiWithATrackPerStaff() throws Exception {
        Score song = duet();
        song.tracks.get(0).transposition = 3;
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        File file = export(0, "Duet.mid");
        assertTrue(Arrays.asList(MidiSystem.getSequence(file).getTracks()).stream().anyMatch(track -> {
            for (int i = 0; i < track.size(); i++) {
                if (track.get(i).getMessage() instanceof ShortMessage && ((ShortMessage) track.get(i).getMessage()).getCommand() == ShortMessage.PROGRAM_CHANGE
                        && ((ShortMessage) track.get(i).getMessage()).getData1() == 2) return true;
            }
            return false;
        }));
        MidiFileFormat header = MidiSystem.getMidiFileFormat(file);
        assertEquals(1, header.getType());
        assertEquals(480, header.getResolution());
        List<List<Integer>> tracks = notesPerTrack(file);
        assertEquals(2, tracks.size());
        assertEquals(Arrays.asList(60, 64, 67), tracks.get(0));
        assertEquals(3, tracks.get(1).size());
    }

    @Test
    public void freeVersionCutsMidiTo20MeasuresAndRefusesStemsAndTrackChoice() throws Exception {
        saveDuetLengthenedTo(25);
        // 3 notes in the first two measures of each staff, then one a measure up to measure 20.
        List<List<Integer>> tracks = notesPerTrack(export(0, "Duet.mid"));
        assertEquals(21, tracks.get(0).size());
        assertEquals(21, tracks.get(1).size());

        ExportActivity activity = openExport(R.string.menu_export);
        activity.fileTypeSpinner.setSelection(7);
        activity.btnDonePressed(null);
        assertEquals(context.getString(R.string.feature_only_available_full_version),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.btnSelectInstrumentsPressed(null);
        InstrumentsSelectionActivity choice = Robolectric.buildActivity(InstrumentsSelectionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        choice.btnDonePressed(null);
        assertEquals(context.getString(R.string.upgrade_to_select_instrument_to_export),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(activity.pendingMeasures);
    }

    @Test
    public void paidUserExportsTheChosenStaffOnly() throws Exception {
        context.getSharedPreferences("scorecreator", 0).edit().putBoolean("full_version", true).commit();
        ExportActivity activity = openExport(R.string.menu_export);
        activity.btnSelectInstrumentsPressed(null);
        InstrumentsSelectionActivity choice = Robolectric.buildActivity(InstrumentsSelectionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((Switch) choice.trackSwitches.get(0)).setChecked(false);
        choice.btnDonePressed(null);
        assertEquals(1, activity.pendingMeasures.tracks.size());

        activity.fileTypeSpinner.setSelection(0);
        activity.btnDonePressed(null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        File target = new File(temp.getRoot(), "Left.mid");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        idle();
        // The lower staff alone (a chosen piano staff would bring the staff after it along).
        assertEquals(Arrays.asList(Arrays.asList(36, 43, 31)), notesPerTrack(target));
    }

    /** A volume lane on each staff, full at the start and silent from measure 2, is written in the
     *  MIDI export (CC7 every 120 ticks along it) and heard in the WAV export (measure 2 silent); a
     *  WAV export whose render fails (no room for its temporary file) says so. */
    @Test
    public void volumeLanesAreInTheMidiAndWavExports() throws Exception {
        Score song = duet();
        for (Staff staff : song.tracks) {
            AutomationLane lane = new AutomationLane("volume");
            lane.setPoint(100, 0);
            lane.setPoint(0, 1920);
            staff.lyricLines.add(lane);
        }
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        List<Integer> lane = new ArrayList<>();
        for (int k = 0; k <= 16; k++) lane.add((int) Math.round(100 - 100 * k / 16.0));
        Sequence midi = MidiSystem.getSequence(export(0, "Duet.mid"));
        for (int t = 1; t <= 2; t++) {
            List<Integer> volumes = new ArrayList<>();
            for (int i = 0; i < midi.getTracks()[t].size(); i++) {
                if (midi.getTracks()[t].get(i).getMessage() instanceof ShortMessage) {
                    ShortMessage m = (ShortMessage) midi.getTracks()[t].get(i).getMessage();
                    if (m.getCommand() == ShortMessage.CONTROL_CHANGE && m.getData1() == 7) volumes.add(m.getData2());
                }
            }
            assertEquals(lane, volumes);
        }
        java.nio.ByteBuffer wav = TestSongs.wav(export(4, "Duet.wav"));
        int loud = TestSongs.peak(wav, 0, 22050);
        assertTrue(loud > 1000);
        assertTrue(TestSongs.peak(wav, 5 * 22050, 8 * 22050) < loud / 20);

        File temp = new File(context.getFilesDir(), "temp");
        StemExporter.deleteRecursively(temp);
        assertTrue(temp.createNewFile());
        export(openExport(R.string.menu_export), 4, "Failed.wav");
        assertEquals(context.getString(R.string.export_file_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The chord names go on a track of their own: C from C3 over the first measure, G over the second. */
    @Test
    public void exportsTheChordNamesOnATrackOfTheirOwn() throws Exception {
        Score song = duet();
        for (int bar = 0; bar < 2; bar++) {
            Chord chord = (Chord) song.tracks.get(0).bars.get(bar).notes.get(0);
            chord.extras = new ChordSymbol();
            chord.extras.rootStep = bar == 0 ? "C" : "G";
        }
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        List<List<Integer>> tracks = notesPerTrack(export(0, "Duet.mid"));
        assertEquals(3, tracks.size());
        assertEquals(Arrays.asList(48, 52, 55, 55, 59, 62), tracks.get(2));
    }

    /** Swung eighths (Eighth notes, 66 %) are written long-short: the second of a pair starts 77
     *  ticks late, where the first one ends. */
    @Test
    public void exportsSwungEighthsLongShort() throws Exception {
        Score song = duet();
        song.swing = app.model.QuantizeMode.EIGHTH;
        song.setSwingRatio(66);
        song.tracks.get(0).bars.set(0, measure(song, Mood.G, chord(NoteType.EIGHTH, null, 7), chord(NoteType.EIGHTH, null, 9),
                chord(NoteType.EIGHTH, null, 11), chord(NoteType.EIGHTH, null, 12), chord(NoteType.HALF, null, 14)));
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        Track upper = MidiSystem.getSequence(export(0, "Duet.mid")).getTracks()[1];
        List<String> events = new ArrayList<>();
        for (int i = 0; i < upper.size() && events.size() < 8; i++) {
            if (upper.get(i).getMessage() instanceof ShortMessage && ((ShortMessage) upper.get(i).getMessage()).getCommand() <= ShortMessage.NOTE_ON) {
                ShortMessage m = (ShortMessage) upper.get(i).getMessage();
                events.add((m.getCommand() == ShortMessage.NOTE_ON ? "on " : "off ") + m.getData1() + " " + upper.get(i).getTick());
            }
        }
        assertEquals(Arrays.asList("on 60 0", "off 60 317", "on 64 317", "off 64 480", "on 67 480", "off 67 797", "on 69 797", "off 69 960"), events);
    }

    @Test
    public void exportsMusicXmlWithAPartPerStaff() throws Exception {
        Document xml = read(export(1, "Duet.musicxml"));
        assertEquals("Duet", xml.getElementsByTagName("movement-title").item(0).getTextContent());
        assertEquals(2, xml.getElementsByTagName("part").getLength());
        assertEquals(2, xml.getElementsByTagName("score-part").getLength());
        assertEquals(4, xml.getElementsByTagName("measure").getLength());
        assertEquals(6, xml.getElementsByTagName("pitch").getLength());
        // The first note: middle C, a half note of 960 at 480 divisions.
        assertEquals("480", xml.getElementsByTagName("divisions").item(0).getTextContent());
        assertEquals("C4", xml.getElementsByTagName("pitch").item(0).getTextContent());
        assertEquals("960", xml.getElementsByTagName("duration").item(0).getTextContent());
        assertEquals("half", xml.getElementsByTagName("type").item(0).getTextContent());
    }

    @Test
    public void demosExportTheirTieAndGraceNotesWhereTheyAreWritten() throws Exception {
        // The demos the first start copies.
        File demos = new File(context.getFilesDir(), "Songs/" + context.getString(R.string.demo_features));
        demos.mkdirs();
        SongLibrary.copyAssetTo(demos, "Tie & slur");
        SongLibrary.copyAssetTo(demos, "Grace notes (appogiatura & acciaccatura)");
        ExportActivity tie = TestSongs.openExportFromSongsTab(demos.getName(), "Tie & slur", R.string.menu_export);
        // Measure 2's C5 tied over the barline sounds once, for both halves; the notes after it keep their time.
        assertEquals(Arrays.asList("72 0-480", "74 480-960", "76 960-1440", "77 1440-1920", "79 1920-2400", "76 2400-2880",
                "72 2880-4800", "67 4800-5760", "72 5760-7680"), timedNotes(export(tie, 0, "Tie.mid")));
        List<String> ties = new ArrayList<>();
        NodeList tied = read(export(tie, 1, "Tie.musicxml")).getElementsByTagName("tie");
        for (int i = 0; i < tied.getLength(); i++) {
            Element note = (Element) tied.item(i).getParentNode();
            ties.add(((Element) tied.item(i)).getAttribute("type") + " " + ((Element) note.getParentNode()).getAttribute("number")
                    + " " + note.getElementsByTagName("pitch").item(0).getTextContent());
        }
        assertEquals(Arrays.asList("start 2 C5", "stop 3 C5"), ties);
        // An acciaccatura takes 60 ticks of its note, an appoggiatura half of it.
        ExportActivity grace = TestSongs.openExportFromSongsTab(demos.getName(), "Grace notes (appogiatura & acciaccatura)", R.string.menu_export);
        assertEquals(Arrays.asList("74 0-60", "72 60-480", "76 480-960", "79 960-1200", "77 1200-1440", "76 1440-1920",
                "71 1920-1980", "72 1980-2880", "69 2880-3360", "67 3360-3840", "60 3840-5760"), timedNotes(export(grace, 0, "Grace.mid")));
    }

    private static Chord dottedHalf(int pitch) {
        Chord chord = chord(NoteType.HALF, null, pitch);
        chord.dotCount = 2;
        return chord;
    }

    /**
     * Flute and cello, 4/4 in C then 3/4 in G at tempo 96: a dotted quarter, an eighth triplet, E5
     * tied over the barline and on, a chord with staccato, a rest, "Hel-lo", mf and p, F sharp from
     * the key and a C sharp, a repeat with 1st and 2nd endings, a final barline, chord names Am and G7.
     */
    private static Score duo() {
        Score song = TestSongs.newSong("Duo", 96, KeySignature.NO_ACCIDENTALS, 4);
        Score inG = TestSongs.newSong("Duo", 96, KeySignature.ONE_SHARP, 3);
        Staff flute = TestSongs.newStaff(Instrument.FLUTE, Mood.G, KeySignature.NO_ACCIDENTALS, "Flute", "Flute");
        Chord dotted = chord(NoteType.QUARTER, "Hel-", 14);
        dotted.dotCount = 2;
        dotted.dynamics = DynamicsLevel.MF;
        dotted.extras = new ChordSymbol();
        dotted.extras.rootStep = "A";
        dotted.extras.typeId = 2;
        Chord[] notes = {dotted, chord(NoteType.EIGHTH, "lo", 15), chord(NoteType.EIGHTH, null, 16), chord(NoteType.EIGHTH, null, 17),
                chord(NoteType.EIGHTH, null, 18), chord(NoteType.QUARTER, null, 16)};
        for (int i = 2; i < 5; i++) notes[i].tupletCount = 2;
        flute.bars.add(measure(song, Mood.G, notes));
        Chord tied = chord(NoteType.QUARTER, null, 16), tiedOn = chord(NoteType.QUARTER, null, 16), staccato = chord(NoteType.QUARTER, null, 11, 13);
        tied.slurred = true;
        tiedOn.slurred = true;
        staccato.articulations.add(Articulation2.STACCATO);
        staccato.dynamics = DynamicsLevel.P;
        flute.bars.add(measure(song, Mood.G, tied, tiedOn, staccato, chord(NoteType.QUARTER, null, 17)));
        Chord fSharp = chord(NoteType.QUARTER, null, 10), cSharp = chord(NoteType.QUARTER, null, 14);
        fSharp.extras = new ChordSymbol();
        fSharp.extras.rootStep = "G";
        fSharp.extras.typeId = 5;
        cSharp.notes.get(0).accidental = Accidental.SHARP;
        flute.bars.add(measure(inG, Mood.G, fSharp, chord(NoteType.QUARTER, null, 50), cSharp));
        flute.bars.add(measure(inG, Mood.G, dottedHalf(12)));
        flute.bars.add(measure(inG, Mood.G, dottedHalf(11)));
        Staff cello = TestSongs.newStaff(Instrument.CELLO, Mood.F, KeySignature.NO_ACCIDENTALS, "Cello", "Cello");
        cello.bars.add(measure(song, Mood.F, chord(NoteType.WHOLE, null, 7)));
        cello.bars.add(measure(song, Mood.F, chord(NoteType.WHOLE, null, 4)));
        for (int pitch : new int[] {8, 9, 7}) cello.bars.add(measure(inG, Mood.F, dottedHalf(pitch)));
        for (Staff staff : new Staff[] {flute, cello}) {
            staff.bars.get(2).repeatStart = true;
            staff.bars.get(3).repeatEnd = true;
            staff.bars.get(3).beatUnit = 2;
            staff.bars.get(4).beatUnit = 3;
            staff.bars.get(4).barline = BarlineType.BARLINE_FINAL;
            song.tracks.add(staff);
        }
        return song;
    }

    @Test
    public void midiNotesAfterATieComeWhereTheyAreWritten() throws Exception {
        SongLibrary.getInstance().saveSong(duo(), "My Songs", false);
        // The flute's E5 sounds once over its three tied quarters; the repeat plays measure 3 twice;
        // the staccato chord sounds half its length. Flute and cello end together (the chord names
        // follow on a track of their own).
        assertEquals(Arrays.asList("72 0-720", "74 720-960", "76 960-1120", "77 1120-1280", "79 1280-1440", "76 1440-2880",
                "67 2880-3120", "71 2880-3120", "77 3360-3840", "66 3840-4320", "73 4800-5280", "69 5280-6720",
                "66 6720-7200", "73 7680-8160", "67 8160-9600",
                "36 0-1920", "31 1920-3840", "38 3840-5280", "40 5280-6720", "38 6720-8160", "36 8160-9600"),
                timedNotes(export(TestSongs.openExportFromSongsTab("My Songs", "Duo", R.string.menu_export), 0, "Duo.mid")).subList(0, 21));
    }

    /** A second voice only in measure 4 (C5 and E5 halves) and a staff empty before its measure 4
     *  (D5) are written in measure 4: each bar without notes in a voice holds its whole length. */
    @Test
    public void midiBarsWithoutNotesKeepTheirLength() throws Exception {
        saveDuetLengthenedTo(4);
        Score song = SongLibrary.loadSong("Duet", "My Songs");
        Measure fourth = song.tracks.get(0).bars.get(3);
        for (int pitch : new int[] {14, 16}) {
            Chord half = chord(NoteType.HALF, null, pitch);
            half.layer = 2;
            half.bar = fourth;
            fourth.auxNotes.add(half);
        }
        Staff added = staff(Mood.G, "Added");
        for (int bar = 0; bar < 3; bar++) added.bars.add(measure(song, Mood.G));
        added.bars.add(measure(song, Mood.G, chord(NoteType.WHOLE, null, 15)));
        song.tracks.add(added);
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        List<String> notes = timedNotes(export(0, "Duet.mid"));
        assertTrue(notes.toString(), notes.containsAll(Arrays.asList("72 5760-6720", "76 6720-7680", "74 5760-7680")));
    }

    /** "Duet" with a third measure (G4) on the upper staff alone: the MIDI export writes it at
     *  3840-5760 after both staves' measures, and the WAV export sounds it (4 to 6 s at tempo 120). */
    @Test
    public void exportsStavesOfDifferentLengths() throws Exception {
        Score song = duet();
        song.tracks.get(0).bars.add(measure(song, Mood.G, chord(NoteType.WHOLE, null, 11)));
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        List<String> notes = timedNotes(export(0, "Duet.mid"));
        assertEquals(Arrays.asList("60 0-960", "64 960-1920", "67 1920-3840", "67 3840-5760"), notes.subList(0, 4));
        assertEquals(7, notes.size());
        assertTrue(TestSongs.peak(TestSongs.wav(export(4, "Duet.wav")), 4 * 44100, 5 * 44100) > 500);
    }

    /** Flute 3 measures over bassoon 6 (3/4, D major): the MIDI export writes the bassoon's last D2
     *  at 7200, where Play sounds it, and the WAV export sounds it (7.5 s at tempo 120). */
    @Test
    public void exportsAFirstStaffShorterThanTheOther() throws Exception {
        Score song = TestSongs.newSong("Duet", 120, KeySignature.TWO_SHARPS, 3);
        Staff flute = TestSongs.newStaff(Instrument.FLUTE, Mood.G, KeySignature.TWO_SHARPS, "Flute", "Flute");
        Staff bassoon = TestSongs.newStaff(Instrument.BASSOON, Mood.F, KeySignature.TWO_SHARPS, "Bassoon", "Bassoon");
        for (int bar = 0; bar < 6; bar++) {
            if (bar < 3) flute.bars.add(measure(song, Mood.G, dottedHalf(15)));
            bassoon.bars.add(measure(song, Mood.F, dottedHalf(bar < 5 ? 14 : 8)));
        }
        song.tracks.add(flute);
        song.tracks.add(bassoon);
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        List<String> notes = timedNotes(export(0, "Duet.mid"));
        assertTrue(notes.toString(), notes.contains("38 7200-8640"));
        assertTrue(TestSongs.peak(TestSongs.wav(export(4, "Duet.wav")), 7 * 44100 + 22050, 8 * 44100) > 500);
    }

    /** Violin C D E F | G A | A (tied) C | D in quarters over cello C3 | E3 | G3 | C3 (a half note in
     *  measure 3, whole notes else): the violin's short measure 2 lasts as long as the cello's, so
     *  both measure 3s start at 3840 and the tied A holds on to 4320; measure 3, short on both
     *  staves, keeps its written half. */
    @Test
    public void midiStavesStartEachMeasureRowTogether() throws Exception {
        Score song = TestSongs.newSong("Duet", 120, KeySignature.NO_ACCIDENTALS, 4);
        Staff violin = TestSongs.newStaff(Instrument.VIOLIN, Mood.G, KeySignature.NO_ACCIDENTALS, "Violin", "Violin");
        violin.bars.add(measure(song, Mood.G, chord(NoteType.QUARTER, null, 7), chord(NoteType.QUARTER, null, 8), chord(NoteType.QUARTER, null, 9), chord(NoteType.QUARTER, null, 10)));
        violin.bars.add(measure(song, Mood.G, chord(NoteType.QUARTER, null, 11), chord(NoteType.QUARTER, null, 12)));
        Chord tied = chord(NoteType.QUARTER, null, 12);
        tied.slurred = true;
        violin.bars.add(measure(song, Mood.G, tied, chord(NoteType.QUARTER, null, 14)));
        violin.bars.add(measure(song, Mood.G, chord(NoteType.QUARTER, null, 15)));
        Staff cello = TestSongs.newStaff(Instrument.CELLO, Mood.F, KeySignature.NO_ACCIDENTALS, "Cello", "Cello");
        for (int pitch : new int[] {14, 16, 18, 14}) cello.bars.add(measure(song, Mood.F, chord(pitch == 18 ? NoteType.HALF : NoteType.WHOLE, null, pitch)));
        song.tracks.add(violin);
        song.tracks.add(cello);
        violin.bars.get(3).width = cello.bars.get(3).width = 60;
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        File midi = export(0, "Duet.mid");
        List<String> notes = timedNotes(midi);
        assertTrue(notes.toString(), notes.containsAll(Arrays.asList("69 2400-4320", "72 4320-4800", "55 3840-4800", "74 4800-5280", "48 4800-6720")));
        // Measure 4's tempo change starts with its notes.
        List<Long> tempoTicks = new ArrayList<>();
        for (Track track : MidiSystem.getSequence(midi).getTracks())
            for (int i = 0; i < track.size(); i++)
                if (track.get(i).getMessage() instanceof MetaMessage && ((MetaMessage) track.get(i).getMessage()).getType() == 0x51) tempoTicks.add(track.get(i).getTick());
        assertEquals(Arrays.asList(0L, 4800L), tempoTicks);
    }

    /** A piano treble whose measure 3 holds one quarter over a bass empty in measures 2 and 3: the
     *  empty measures count their whole 4/4, so E2 and the treble's measure 4 start at 5760. */
    @Test
    public void midiEmptyMeasureHoldsItsRow() throws Exception {
        Score song = TestSongs.newSong("Duet", 120, KeySignature.NO_ACCIDENTALS, 4);
        Staff treble = staff(Mood.G, "Right");
        for (int pitch : new int[] {7, 8}) treble.bars.add(measure(song, Mood.G, chord(NoteType.WHOLE, null, pitch)));
        treble.bars.add(measure(song, Mood.G, chord(NoteType.QUARTER, null, 9)));
        treble.bars.add(measure(song, Mood.G, chord(NoteType.WHOLE, null, 14)));
        Staff bass = staff(Mood.F, "Left");
        bass.bars.add(measure(song, Mood.F, chord(NoteType.WHOLE, null)));
        bass.bars.add(measure(song, Mood.F));
        bass.bars.add(measure(song, Mood.F));
        bass.bars.add(measure(song, Mood.F, chord(NoteType.WHOLE, null, 9)));
        song.tracks.add(treble);
        song.tracks.add(bass);
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        List<String> notes = timedNotes(export(0, "Duet.mid"));
        assertTrue(notes.toString(), notes.containsAll(Arrays.asList("72 5760-7680", "40 5760-7680")));
    }

    /** Tied chords in the MIDI export: A4 tied into A4+E5 holds A4 and strikes E5 alone; C4+E4 tied
     *  into C4+E4+G4 and on into C4+E4+G4+C5 strikes C4 and E4 once; F4+D5 tied into D5 ends F4 with its chord. */
    @Test
    public void midiHoldsEachTiedNoteAndEndsTheOnesDropped() throws Exception {
        Score song = TestSongs.newSong("Ties", 120, KeySignature.NO_ACCIDENTALS, 4);
        Chord[] tiedOn = {chord(NoteType.HALF, null, 12, 16), chord(NoteType.QUARTER, null, 7, 9, 11), chord(NoteType.HALF, null, 7, 9, 11, 14), chord(NoteType.HALF, null, 15)};
        for (Chord tied : tiedOn) tied.slurred = true;
        Staff piano = staff(Mood.G, "Piano");
        piano.bars.add(measure(song, Mood.G, chord(NoteType.HALF, null, 12), tiedOn[0]));
        piano.bars.add(measure(song, Mood.G, chord(NoteType.QUARTER, null, 7, 9), tiedOn[1], tiedOn[2]));
        piano.bars.add(measure(song, Mood.G, chord(NoteType.HALF, null, 10, 15), tiedOn[3]));
        song.tracks.add(piano);
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        List<String> notes = timedNotes(export(TestSongs.openExportFromSongsTab("My Songs", "Ties", R.string.menu_export), 0, "Ties.mid"));
        java.util.Collections.sort(notes);
        assertEquals(Arrays.asList("60 1920-3840", "64 1920-3840", "65 3840-4800", "67 2400-3840", "69 0-1920", "72 2880-3840",
                "74 3840-5760", "76 960-1920"), notes);
    }

    /** Audio stems (.zip) of "Duet" with a MIDI track (Keys, E4 over the first second) and an audio
     *  track (Vocals, a 1 s clip at half scale from 2 s): a stem a track, the MIDI track's sounding
     *  its note alone and the audio track's holding its clip. */
    @Test
    public void exportsAStemPerTrackOfASongWithMidiAndAudioTracks() throws Exception {
        context.getSharedPreferences("scorecreator", 0).edit().putBoolean("full_version", true).commit();
        Score song = duet();
        app.model.Track keys = new app.model.Track("Keys");
        app.model.Clip notes = new app.model.Clip();
        notes.length = 1920;
        notes.events.add(new app.model.NoteEvent(0, 960, 64, 100));
        keys.clips.add(notes);
        song.midiTracks.add(keys);
        app.model.Track2 vocals = new app.model.Track2("Vocals");
        app.model.AudioClip clip = new app.model.AudioClip();
        clip.file = "vocals.caf";
        clip.start = 1920;
        clip.length = clip.fileFrames = 44100;
        vocals.clips.add(clip);
        song.audioTracks.add(vocals);
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        app.model.RandomAccessWriter caf = new app.model.RandomAccessWriter(
                new File(SongFileUtils.getSongDir(SongLibrary.loadSong("Duet", "My Songs"), true), clip.file));
        float[] half = new float[2 * 44100];
        Arrays.fill(half, 0.5f);
        caf.write(half, 44100);
        caf.flush();
        File zip = export(openExport(R.string.menu_export), 7, "Duet.zip");
        // The stems render in the background, each with its own progress, then the zip is written.
        List<String> ends = Arrays.asList(context.getString(R.string.export_file_success), context.getString(R.string.stems_failed));
        for (int i = 0; i < 300 && !ends.contains(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + ""); i++) {
            Thread.sleep(100);
            idle();
        }
        List<String> names = new ArrayList<>();
        try (ZipFile stems = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(stems.entries())) names.add(entry.getName());
            java.nio.ByteBuffer keysStem = java.nio.ByteBuffer.wrap(stems.getInputStream(stems.getEntry("04 Keys.wav")).readAllBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            assertTrue(TestSongs.peak(keysStem, 0, 44100) > 1000);
            // (the staffs' notes, sounding to 4 s, are left out)
            assertTrue(TestSongs.peak(keysStem, 2 * 44100, (keysStem.limit() - 44) / 4) < 10);
            java.nio.ByteBuffer vocalsStem = java.nio.ByteBuffer.wrap(stems.getInputStream(stems.getEntry("03 Vocals.wav")).readAllBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            assertTrue(TestSongs.peak(vocalsStem, 0, 2 * 44100 - 10) < 10);
            assertEquals(0.5 * 32767, TestSongs.peak(vocalsStem, 2 * 44100, 3 * 44100), 100);
        }
        assertEquals(Arrays.asList("01 Piano.wav", "02 Piano.wav", "03 Vocals.wav", "04 Keys.wav"), names);
    }

    /** What a MusicXML file carries of the song, measure by measure and chord by chord. */
    private static String fields(Score song) {
        StringBuilder b = new StringBuilder("tempo " + song.tempo);
        for (Staff staff : song.tracks) {
            b.append('\n').append(staff.instrument).append(' ').append(staff.clef);
            for (Measure m : staff.bars) {
                b.append("\n ").append(m.timeSignature.numerator).append('/').append(m.timeSignature.denominator).append(' ').append(m.getAccidentals())
                        .append(" tempo ").append(m.width).append(m.repeatStart ? " |:" : "").append(m.repeatEnd ? " :|" : "")
                        .append(" ending ").append(m.beatUnit).append(' ').append(m.barline);
                for (Chord c : m.notes) {
                    b.append("\n  ").append(c.noteValue).append(" dots ").append(c.dotCount).append(" tuplet ").append(c.tupletCount)
                            .append(c.slurred ? " tied" : "").append(' ').append(c.dynamics).append(c.articulations).append(' ').append(c.extras).append(c.lyrics);
                    for (Note n : c.notes) b.append(' ').append(n.pitch).append(n.accidental);
                }
            }
        }
        return b.toString();
    }

    @Test
    public void musicXmlExportImportsAgainAsTheSong() throws Exception {
        SongLibrary.getInstance().saveSong(duo(), "My Songs", false);
        String saved = fields(SongLibrary.loadSong("Duo", "My Songs"));
        // The exported file, handed to the import screen's document picker as a file it shares.
        File file = new File(context.getCacheDir(), "Duo.musicxml");
        Files.copy(export(TestSongs.openExportFromSongsTab("My Songs", "Duo", R.string.menu_export), 1, "Duo.musicxml").toPath(), file.toPath());
        assertTrue(new File(context.getFilesDir(), "Songs/My Songs/Duo").delete());
        SongImportingActivity importer = Robolectric.buildActivity(SongImportingActivity.class).setup().get();
        importer.btnChooseFilePressed(null);
        shadowOf(importer).receiveResult(shadowOf(importer).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(context, "com.sc.scorecreator.email.file.provider", file)));
        idle();
        importer.btnNextPressed(null);
        idle();
        assertEquals(context.getString(R.string.import_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(saved, fields(SongLibrary.loadSong("Duo", "My Songs")));
    }

    // Octave lines, hairpins, slurs, pedals, jump marks and the instrument reference in MusicXML.

    /** Each measure's jump mark and each chord's octave line, hairpin, pedal and pitches, on the first staff. */
    private static String marks(Score song) {
        StringBuilder b = new StringBuilder();
        for (Measure m : song.tracks.get(0).bars) {
            b.append("\nmark ").append(m.beats);
            for (Chord c : m.notes) {
                b.append(" | ").append(c.octaveSign).append(' ').append(c.gradualChange).append(' ').append(c.gradualChangeStop).append(' ').append(c.pedal);
                for (Note n : c.notes) b.append(' ').append(n.pitch);
            }
        }
        return b.toString();
    }

    /** The song of "My Songs" exported from its card as MusicXML, deleted, and imported again as the Songs tab's import item does. */
    private Score exportAndImportAgain(String name) throws Exception {
        File file = new File(context.getCacheDir(), name + ".musicxml");
        Files.copy(export(TestSongs.openExportFromSongsTab("My Songs", name, R.string.menu_export), 1, name + ".musicxml").toPath(), file.toPath());
        assertTrue(new File(context.getFilesDir(), "Songs/My Songs/" + name).delete());
        SongImportingActivity importer = Robolectric.buildActivity(SongImportingActivity.class).setup().get();
        importer.btnChooseFilePressed(null);
        shadowOf(importer).receiveResult(shadowOf(importer).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(context, "com.sc.scorecreator.email.file.provider", file)));
        idle();
        importer.btnNextPressed(null);
        idle();
        return SongLibrary.loadSong(name, "My Songs");
    }

    @Test
    public void musicXmlExportKeepsOctaveLinesHairpinsPedalsAndJumpMarks() throws Exception {
        File mySongs = new File(context.getFilesDir(), "Songs/My Songs");
        // Segno, To Coda, D.S. al Coda and Coda as the measure screen sets them.
        Score jumps = TestSongs.newPianoMelodySong("Jumps", KeySignature.NO_ACCIDENTALS, 7, 8, 9, 10, 11);
        int[] codes = {2, 4, 11, 3, 1};
        for (int m = 0; m < codes.length; m++) jumps.tracks.get(0).bars.get(m).beats = codes[m];
        SongLibrary.getInstance().saveSong(jumps, "My Songs", false);
        for (String name : new String[] {"8va, 8vb", "Crescendo & diminuendo", "Piano pedals", "Jumps"}) {
            if (!name.equals("Jumps")) SongLibrary.copyAssetTo(mySongs, name);
            assertEquals(name, marks(SongLibrary.loadSong(name, "My Songs")), marks(exportAndImportAgain(name)));
        }
        // The slur is written from its first note to its last; the instrument the part's MIDI sound refers to is there.
        SongLibrary.copyAssetTo(mySongs, "Tie & slur");
        Document xml = read(export(TestSongs.openExportFromSongsTab("My Songs", "Tie & slur", R.string.menu_export), 1, "Tie.musicxml"));
        List<String> slurs = new ArrayList<>();
        NodeList slur = xml.getElementsByTagName("slur");
        for (int i = 0; i < slur.getLength(); i++) {
            Element note = (Element) slur.item(i).getParentNode().getParentNode();
            slurs.add(((Element) slur.item(i)).getAttribute("type") + " " + ((Element) note.getParentNode()).getAttribute("number")
                    + " " + note.getElementsByTagName("pitch").item(0).getTextContent());
        }
        assertEquals(Arrays.asList("start 1 C5", "stop 1 F5"), slurs);
        assertEquals("P1-I1", ((Element) xml.getElementsByTagName("midi-instrument").item(0)).getAttribute("id"));
        assertEquals("P1-I1", ((Element) xml.getElementsByTagName("score-instrument").item(0)).getAttribute("id"));
    }

    /**
     * Robolectric has no PDF backend: this one keeps the document open, writes one line a page,
     * and, as the host's part, gives each page the writer starts a bitmap to draw on, kept in
     * pages for the test to look at.
     */
    @Implements(PdfDocument.class)
    public static class PdfBackend {
        static final List<Bitmap> pages = new ArrayList<>();

        @RealObject
        private PdfDocument real;

        @Implementation
        protected long nativeCreateDocument() {
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
            Bitmap page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            pages.add(page);
            // A canvas of the page's own, which the page's canvas takes over and releases.
            long bitmap = ReflectionHelpers.callInstanceMethod(page, "getNativeInstance");
            return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ReflectionHelpers.ClassParameter.from(long.class, bitmap));
        }

        @Implementation
        protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            for (PdfDocument.PageInfo page : real.getPages()) {
                out.write(("page " + page.getPageWidth() + "x" + page.getPageHeight() + "\n").getBytes());
            }
        }
    }

    private static boolean dark(Bitmap page, int x, int y) {
        int pixel = page.getPixel(x, y);
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 160;
    }

    /** Whether any pixel of the rows top to bottom of the page is dark. */
    private static boolean inked(Bitmap page, int top, int bottom) {
        for (int y = top; y <= bottom; y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                if (dark(page, x, y)) return true;
            }
        }
        return false;
    }

    /** The first count rows of the page with a dark run of 100 pixels, each line once. */
    private static List<Integer> lines(Bitmap page, int count) {
        List<Integer> lines = new ArrayList<>();
        for (int y = 0; y < page.getHeight() && lines.size() < count; y++) {
            int run = 0;
            for (int x = 0; x < page.getWidth() && run < 100; x++) run = dark(page, x, y) ? run + 1 : 0;
            if (run == 100 && (lines.isEmpty() || y > lines.get(lines.size() - 1) + 1)) lines.add(y);
        }
        assertEquals(count, lines.size());
        return lines;
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageDrawsTheStavesWithChordNamesAndLyrics() throws Exception {
        // "Duet" printed, then with a chord name on its first chord, a rehearsal mark and a marking
        // on measure 1, "lo" tied to it and the bass's second measure in beamed eighths.
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        Score song = duet();
        Chord first = (Chord) song.tracks.get(0).bars.get(0).notes.get(0);
        first.extras = new ChordSymbol();
        first.extras.rootStep = "C";
        song.tracks.get(0).bars.get(0).lyric = "A";
        song.tracks.get(0).bars.get(0).title = "dolce";
        ((Chord) song.tracks.get(0).bars.get(0).notes.get(1)).slurred = true;
        Chord[] eighths = new Chord[8];
        for (int i = 0; i < 8; i++) eighths[i] = chord(NoteType.EIGHTH, null, 4 + i % 4);
        song.tracks.get(1).bars.set(1, measure(song, Mood.F, eighths));
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        export(2, "Duet.pdf");
        Bitmap plain = PdfBackend.pages.get(0);
        Bitmap page = PdfBackend.pages.get(1);
        // Rows with a long dark run are staff lines; the first five are the upper staff's.
        List<Integer> lines = lines(page, 5);
        float space = (lines.get(4) - lines.get(0)) / 4f;
        // The chord name stands above the staff; the lyrics below the lowest head (on the first ledger line).
        assertTrue(inked(page, (int) (lines.get(0) - 4 * space), (int) (lines.get(0) - space)));
        assertTrue(inked(page, (int) (lines.get(4) + 2 * space), (int) (lines.get(4) + 4 * space)));
        // The tempo mark, the plain page's ink at the top left well above the clef, stays as it was:
        // the marks over measure 1 print clear of it.
        int top = lines(plain, 1).get(0) - (int) (2 * space), bottom = 0;
        for (int y = 0; y < top; y++) {
            for (int x = 0; x < 100; x++) bottom = dark(plain, x, y) ? y : bottom;
        }
        for (int y = 0; y <= bottom + 1; y++) {
            for (int x = 0; x < 100; x++) assertEquals("at " + x + "," + y, plain.getPixel(x, y), page.getPixel(x, y));
        }
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPagePrintsTheSectionNamesAboveTheirMeasuresWithoutChordNames() throws Exception {
        // "Duet" with the sections Verse at measure 1 and Chorus at measure 2, and no chord name.
        Score song = duet();
        for (Staff staff : song.tracks) {
            for (int i = 0; i < 2; i++) {
                staff.bars.get(i).endingNumber = i + 1;
                staff.bars.get(i).marker = i == 0 ? "Verse" : "Chorus";
            }
        }
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        Bitmap page = PdfBackend.pages.get(0);
        // The names in blue stand within six spaces over the upper staff, one a measure.
        List<Integer> lines = lines(page, 5);
        float space = (lines.get(4) - lines.get(0)) / 4f;
        List<Integer> starts = new ArrayList<>();
        int last = -100;
        for (int x = 0; x < page.getWidth(); x++) {
            for (int y = (int) (lines.get(0) - 6 * space); y < lines.get(0); y++) {
                int pixel = page.getPixel(x, y);
                if (Color.blue(pixel) > Color.red(pixel) + 60) {
                    if (x > last + space) starts.add(x);
                    last = x;
                    break;
                }
            }
        }
        assertEquals(2, starts.size());
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageDrawsTheEndingBracketsAboveTheStaff() throws Exception {
        // "Duet" with the first ending on measure 1, which closes the repeat, and the second on measure 2.
        Score song = duet();
        for (Staff staff : song.tracks) {
            staff.bars.get(0).repeatEnd = true;
            staff.bars.get(0).beatUnit = 2;
            staff.bars.get(1).beatUnit = 3;
        }
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        // The brackets' line over the upper staff, then its five lines; as in the editor, the
        // bracket stands clear of the staff, more than a space above its top line.
        List<Integer> lines = lines(PdfBackend.pages.get(0), 6);
        assertTrue(lines.get(1) - lines.get(0) > (lines.get(5) - lines.get(1)) / 4f);
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageDrawsDynamicsBelowTheStaffAndItsLyric() throws Exception {
        // "Duet" printed, then again with "mf" on its first chord: the page changes only below the
        // upper staff's lyrics, which stand right under the staff.
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        Score song = duet();
        ((Chord) song.tracks.get(0).bars.get(0).notes.get(0)).dynamics = DynamicsLevel.MF;
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        export(2, "Duet.pdf");
        Bitmap plain = PdfBackend.pages.get(0);
        Bitmap marked = PdfBackend.pages.get(1);
        List<Integer> lines = lines(plain, 5);
        int lyricBottom = lines.get(4) + (lines.get(4) - lines.get(0)) * 3 / 4;
        while (!inked(plain, lyricBottom, lyricBottom)) lyricBottom--;
        boolean changed = false;
        for (int y = 0; y < plain.getHeight(); y++) {
            for (int x = 0; x < plain.getWidth(); x++) {
                if (plain.getPixel(x, y) != marked.getPixel(x, y)) {
                    assertTrue("changed at row " + y, y > lyricBottom);
                    changed = true;
                }
            }
        }
        assertTrue(changed);
        // The page makes room for the dynamic's row below the lyrics: the lower staff moves down a lyric row.
        assertEquals(lines(plain, 6).get(5) + 10, (int) lines(marked, 6).get(5));
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageMakesRoomForLyricsUnderAnOctaveSign() throws Exception {
        // "Duet" printed, then with "Hel-" (C4) and "lo" (E4) an octave lower: the lyrics' last
        // row (the lowest ink right of the clefs over the lower staff) goes down under the 8vb
        // sign, and the lower staff a lyric row (10) for each row they go down.
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        Score song = duet();
        for (int i = 0; i < 2; i++) ((Chord) song.tracks.get(0).bars.get(0).notes.get(i)).octaveSign = OctaveSign.O8VB;
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        export(2, "Duet.pdf");
        int[] lyrics = new int[2], lower = new int[2];
        for (int k = 0; k < 2; k++) {
            lower[k] = lines(PdfBackend.pages.get(k), 6).get(5);
            lyrics[k] = lower[k] - 1;
            while (words(PdfBackend.pages.get(k), lyrics[k], lyrics[k]) == 0 || dark(PdfBackend.pages.get(k), 40, lyrics[k])) lyrics[k]--;
        }
        assertTrue(lyrics[0] + " -> " + lyrics[1], lyrics[1] > lyrics[0]);
        assertTrue(lower[0] + " -> " + lower[1], lower[1] - lower[0] >= (lyrics[1] - lyrics[0]) / 10 * 10);
    }

    /** The inked stretches of the page's rows top to bottom, told apart by at least 3 blank columns. */
    private static int words(Bitmap page, int top, int bottom) {
        int words = 0, blank = 3;
        for (int x = 0; x < page.getWidth(); x++) {
            boolean ink = false;
            for (int y = top; y <= bottom; y++) ink |= dark(page, x, y);
            if (ink && blank >= 3) words++;
            blank = ink ? 0 : blank + 1;
        }
        return words;
    }

    private static ChordSymbol chordName(String root, Accidental accidental, int typeId, String bass) {
        ChordSymbol name = new ChordSymbol();
        name.rootStep = root;
        name.rootAccidental = accidental;
        name.typeId = typeId;
        if (bass != null) {
            name.bassStep = bass;
            name.bassAccidental = Accidental.FLAT;
        }
        return name;
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageKeepsNeighbouringLyricsAndChordNamesApart() throws Exception {
        // The upper staff sings "sun shine moon light" on quarter notes, then Bb, Dbmaj7/Ab and Gm7
        // stand over three quarter notes.
        Score song = duet();
        String[] syllables = {"sun", "shine", "moon", "light"};
        Chord[] sung = new Chord[4], named = new Chord[4];
        for (int i = 0; i < 4; i++) {
            sung[i] = chord(NoteType.QUARTER, syllables[i], 7 + i);
            named[i] = chord(NoteType.QUARTER, null, 7 + i);
        }
        named[0].extras = chordName("B", Accidental.FLAT, 1, null);
        named[1].extras = chordName("D", Accidental.FLAT, 7, "A");
        named[2].extras = chordName("G", Accidental.NONE, 6, null);
        song.tracks.get(0).bars.set(0, measure(song, Mood.G, sung));
        song.tracks.get(0).bars.set(1, measure(song, Mood.G, named));
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        Bitmap page = PdfBackend.pages.get(0);
        List<Integer> lines = lines(page, 5);
        int space = (lines.get(4) - lines.get(0)) / 4;
        // Each syllable and each chord name prints apart from its neighbours.
        assertEquals(4, words(page, lines.get(4) + 2 * space, lines.get(4) + 4 * space));
        assertEquals(3, words(page, lines.get(0) - 3 * space, lines.get(0) - space));
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPagePrintsTheSecondVoicesChordNames() throws Exception {
        // The upper staff's measure 2: E5 quarters over a second voice of two halves, printed,
        // then with the halves named G and Am: the names print above the staff and the first
        // voice's stems, touching none of the page's ink (the title and footer where they stay,
        // the staves where they move down as far as the names rise).
        Score song = duet();
        song.tracks.get(0).stemsUp = true;
        Measure measure = measure(song, Mood.G, chord(NoteType.QUARTER, null, 16), chord(NoteType.QUARTER, null, 16), chord(NoteType.QUARTER, null, 16), chord(NoteType.QUARTER, null, 16));
        song.tracks.get(0).bars.set(1, measure);
        for (int i = 0; i < 2; i++) {
            Chord half = chord(NoteType.HALF, null, 5 + i);
            half.layer = 2;
            half.bar = measure;
            measure.auxNotes.add(half);
        }
        PdfBackend.pages.clear();
        for (int named = 0; named < 2; named++) {
            for (int i = 0; i < 2 && named == 1; i++) measure.auxNotes.get(i).extras = chordName(i == 0 ? "G" : "A", Accidental.NONE, 2 * i, null);
            SongLibrary.getInstance().saveSong(song, "My Songs", false);
            export(2, "Duet.pdf");
        }
        Bitmap plain = PdfBackend.pages.get(0), page = PdfBackend.pages.get(1);
        List<Integer> lines = lines(page, 5);
        int dy = lines.get(0) - lines(plain, 1).get(0);
        for (int[] added : addedInk(plain, page, lines.get(0) - dy - 3 * (lines.get(4) - lines.get(0)) / 4, dy)) assertTrue(added[0] + "," + added[1], added[1] < lines.get(0));
    }

    /**
     * The pixels page inks that plain doesn't, moved down by one of the shifts or (above the title
     * row, the title and tempo) where they were; each touching none of plain's ink so moved. Rows
     * from the page's top to its footer.
     */
    private static List<int[]> addedInk(Bitmap plain, Bitmap page, int title, int... shifts) {
        List<int[]> added = new ArrayList<>();
        for (int y = 1; y < page.getHeight() - 40; y++) {
            for (int x = 1; x < page.getWidth() - 1; x++) {
                if (!dark(page, x, y) || moved(plain, x, y, title, shifts)) continue;
                added.add(new int[] {x, y});
                for (int n = 0; n < 9; n++) assertFalse("at " + x + "," + y, moved(plain, x - 1 + n % 3, y - 1 + n / 3, title, shifts));
            }
        }
        assertTrue(added.size() > 0);
        return added;
    }

    private static boolean moved(Bitmap plain, int x, int y, int title, int... shifts) {
        boolean dark = y < title && dark(plain, x, y);
        for (int shift : shifts) dark |= y - shift >= 0 && dark(plain, x, y - shift);
        return dark;
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageRowsHoldTheirOctaveSignsAndChordNames() throws Exception {
        // "Duet"'s upper staff alone: eight measures of quarters sung "la" on two rows, C4 E4 G4 C5
        // and, in the last three, F5 G5 A5 B5; printed, then with an 8va over measure 2, named "C",
        // and over the last three, named "G": the first row's stand below the title, the second's
        // below the first row's lyrics.
        Score song = duet();
        song.tracks.remove(1);
        List<Measure> bars = song.tracks.get(0).bars;
        bars.clear();
        for (int m = 0; m < 8; m++) {
            Chord[] chords = new Chord[4];
            for (int i = 0; i < 4; i++) chords[i] = chord(NoteType.QUARTER, "la", m < 5 ? new int[] {7, 9, 11, 14}[i] : 17 + i);
            bars.add(measure(song, Mood.G, chords));
        }
        PdfBackend.pages.clear();
        for (int marked = 0; marked < 2; marked++) {
            for (int m = 1; m < 8 && marked == 1; m += m == 1 ? 4 : 1) {
                for (Chord chord : bars.get(m).notes) chord.octaveSign = OctaveSign.O8VA;
                bars.get(m).notes.get(0).extras = chordName(m == 1 ? "C" : "G", Accidental.NONE, 0, null);
            }
            SongLibrary.getInstance().saveSong(song, "My Songs", false);
            export(2, "Duet.pdf");
        }
        Bitmap plain = PdfBackend.pages.get(0), page = PdfBackend.pages.get(1);
        List<Integer> before = lines(plain, 10), after = lines(page, 10);
        int space = (before.get(4) - before.get(0)) / 4, title = before.get(0) - 3 * space, lyrics = before.get(5) - 4 * space, dy = after.get(0) - before.get(0);
        while (!inked(plain, lyrics, lyrics)) lyrics--;
        // The title and tempo stay as they were; the first row, from its staff down to a blank
        // row under its lyrics, moves down whole, with nothing of the second in it.
        for (int y = 0; y <= lyrics + 1 + dy; y++) {
            for (int x = 0; x < page.getWidth() && (y < title || y >= after.get(0)); x++) {
                assertEquals("at " + x + "," + y, dark(plain, x, y < title ? y : y - dy), dark(page, x, y));
            }
        }
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageKeepsEachRowClearOfTheRowBeforeIt() throws Exception {
        // "Duet"'s upper staff alone at staff size 8 and height 90, in twelve measures over two rows
        // or more. At lyric and chord size 18, whole C6s sung "la" and "bove" in two verses,
        // printed with the first named "C", then with each named "C": "la" stands clear of the
        // staff's bottom line, and the names added touch none of the ink printed before, the
        // lyrics of the row above them included. Then unsung and
        // unnamed, the eighths A4, C#5+Eb5+G#5, A4, F#4+G#4 (stems down, their beam under the
        // staff) and a half A4 between measures of low beamed eighths C4 E4 D4 F4 and a half; and
        // at height 74 the whole C#5+Eb5+G#5 alone, its signs over the staff; then halves, C3 marked
        // ff and C6 marked marcato and fermata, then C3 and a rest marked fermata: from the first
        // row's staff its ink runs down to a blank row of pixels, over the second row's, and the
        // rows it inks down to its lowest ink are those the last row inks under it, with no row below.
        Score song = duet();
        song.tracks.remove(1);
        song.format.height = 8;
        song.format.baseline = 90;
        song.format.left = song.format.top = 18;
        List<Measure> bars = song.tracks.get(0).bars;
        bars.clear();
        for (int m = 0; m < 12; m++) {
            Chord whole = chord(NoteType.WHOLE, "la", 21);
            whole.lyrics.add("bove");
            bars.add(measure(song, Mood.G, whole));
        }
        PdfBackend.pages.clear();
        for (int named = 1; named <= 12; named += 11) {
            for (int m = 0; m < named; m++) bars.get(m).notes.get(0).extras = chordName("C", Accidental.NONE, 0, null);
            SongLibrary.getInstance().saveSong(song, "My Songs", false);
            export(2, "Duet.pdf");
        }
        addedInk(PdfBackend.pages.get(0), PdfBackend.pages.get(1), 0, 0);
        // The first verse stands clear of its staff's bottom line: under it, the clef's end alone.
        int bottomLine = lines(PdfBackend.pages.get(0), 5).get(4);
        assertEquals(1, words(PdfBackend.pages.get(0), bottomLine + 1, bottomLine + 2));
        for (int page = 2; page < 6; page++) {
            song.format.baseline = page == 3 ? 74 : 90;
            bars.clear();
            for (int m = 0; m < 12; m++) {
                Chord high = chord(page == 2 ? NoteType.EIGHTH : NoteType.WHOLE, null, 14, 16, 18), low = chord(NoteType.EIGHTH, null, 10, 11);
                high.notes.get(0).accidental = high.notes.get(2).accidental = low.notes.get(0).accidental = low.notes.get(1).accidental = Accidental.SHARP;
                high.notes.get(1).accidental = Accidental.FLAT;
                Chord loud = chord(NoteType.HALF, null, 0), marked = chord(NoteType.HALF, null, page == 4 ? 21 : 50);
                loud.dynamics = page == 4 ? DynamicsLevel.FF : DynamicsLevel.DYNAMICS_NONE;
                marked.articulations.addAll(Arrays.asList(Articulation2.MARCATO, Articulation2.FERMATA));
                bars.add(page >= 4 ? measure(song, Mood.G, loud, marked) : page == 3 ? measure(song, Mood.G, high) : m % 2 == 0 ? measure(song, Mood.G, chord(NoteType.EIGHTH, null, 12), high, chord(NoteType.EIGHTH, null, 12), low, chord(NoteType.HALF, null, 12))
                        : measure(song, Mood.G, chord(NoteType.EIGHTH, null, 7), chord(NoteType.EIGHTH, null, 9), chord(NoteType.EIGHTH, null, 8), chord(NoteType.EIGHTH, null, 10), chord(NoteType.HALF, null, 12)));
            }
            SongLibrary.getInstance().saveSong(song, "My Songs", false);
            export(2, "Duet.pdf");
            List<Integer> lines = lines(PdfBackend.pages.get(page), 10);
            int blank = lines.get(4) + 1;
            while (blank < lines.get(5) && inked(PdfBackend.pages.get(page), blank, blank)) blank++;
            assertTrue("page " + page + ": no blank row between " + lines.get(4) + " and " + lines.get(5), blank < lines.get(5));
            int depth = PdfBackend.pages.get(page).getHeight() - 40;
            while (!inked(PdfBackend.pages.get(page), depth, depth)) depth--;
            for (int y = 1; y <= depth - lines.get(9) + 1; y++) {
                assertEquals("page " + page + " at " + (lines.get(4) + y), inked(PdfBackend.pages.get(page), lines.get(9) + y, lines.get(9) + y), inked(PdfBackend.pages.get(page), lines.get(4) + y, lines.get(4) + y));
            }
        }
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageStartsTheFirstRowBelowTheTitleAtALargeChordSize() throws Exception {
        // "Duet" as "Gypsy", a title with descenders, at chord size 18, staff size 8 and height
        // 90, its first measure's quarters C4 E4 G4 C5 sung "la", the first named "Am": the
        // name's ink (the topmost right of the clef and tempo) starts below the title's line (the
        // first run of inked rows at the page's middle).
        Score song = duet();
        song.name = "Gypsy";
        song.format.top = 18;
        song.format.height = 8;
        Chord[] quarters = new Chord[4];
        for (int i = 0; i < 4; i++) quarters[i] = chord(NoteType.QUARTER, "la", new int[] {7, 9, 11, 14}[i]);
        quarters[0].extras = chordName("A", Accidental.NONE, 2, null);
        song.tracks.get(0).bars.set(0, measure(song, Mood.G, quarters));
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        PdfBackend.pages.clear();
        export(TestSongs.openExportFromSongsTab("My Songs", "Gypsy", R.string.menu_export), 2, "Gypsy.pdf");
        Bitmap page = PdfBackend.pages.get(0);
        int middle = page.getWidth() / 2, title = 0, name = lines(page, 1).get(0);
        for (int y = 25, run = 0; run >= 0; y++) {
            boolean ink = false;
            for (int x = middle - 60; x < middle + 60; x++) ink |= dark(page, x, y);
            title = ink ? y : title;
            run = ink ? 1 : run == 1 ? -1 : 0;
        }
        for (int y = name - 1; y > 25; y--) {
            for (int x = 100; x < middle - 60; x++) name = dark(page, x, y) ? y : name;
        }
        assertTrue("\"Am\" from " + name + ", the title to " + title, name > title);
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageSetsChordNamesAboveTheHighHeadsUnderThem() throws Exception {
        // "Duet" whose upper staff's measure 2 holds a whole E6, printed, then named "C", then
        // with the measure named "C" (as Suggest chords names it): the name's ink touches none
        // of the page's other ink, and its lowest row stands above the top of the head under it.
        Score song = duet();
        Measure measure = song.tracks.get(0).bars.get(1);
        Chord whole = measure.notes.get(0);
        whole.notes.get(0).pitch = 23;
        ChordSymbol name = chordName("C", Accidental.NONE, 0, null);
        name.setHalfBeatIndex(0);
        PdfBackend.pages.clear();
        for (int named = 0; named < 3; named++) {
            whole.extras = named == 1 ? name : null;
            measure.ornaments = named == 2 ? new ArrayList<>(Arrays.asList(name)) : null;
            SongLibrary.getInstance().saveSong(song, "My Songs", false);
            export(2, "Duet.pdf");
        }
        Bitmap plain = PdfBackend.pages.get(0);
        for (int named = 1; named < 3; named++) {
            Bitmap page = PdfBackend.pages.get(named);
            List<Integer> lines = lines(page, 5);
            int dy = lines.get(0) - lines(plain, 1).get(0), left = page.getWidth(), right = 0, top = page.getHeight(), bottom = 0, head = lines.get(0);
            for (int[] added : addedInk(plain, page, lines.get(0) - dy - 3 * (lines.get(4) - lines.get(0)) / 4, dy)) {
                left = Math.min(left, added[0]);
                right = Math.max(right, added[0]);
                top = Math.min(top, added[1]);
                bottom = Math.max(bottom, added[1]);
            }
            for (int y = lines.get(0) - 1; y >= top; y--) {
                for (int x = left; x <= right; x++) head = dark(plain, x, y - dy) ? y : head;
            }
            assertTrue(named + ": \"C\" from " + top + " to " + bottom + ", the head from " + head, bottom < head);
        }
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageSetsChordHeadsASecondApartAndTheirSignsSideBySide() throws Exception {
        // "Duet" whose upper staff opens with the quarters C4+D4 and G4+B4, printed, then with a
        // natural on G4 and a flat on B4.
        Score song = duet();
        Chord signed = chord(NoteType.QUARTER, null, 11, 13);
        song.tracks.get(0).bars.set(0, measure(song, Mood.G, chord(NoteType.QUARTER, null, 7, 8), signed, chord(NoteType.HALF, null, 12)));
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        signed.notes.get(0).accidental = Accidental.NATURAL;
        signed.notes.get(1).accidental = Accidental.FLAT;
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        export(2, "Duet.pdf");
        Bitmap plain = PdfBackend.pages.get(0), page = PdfBackend.pages.get(1);
        List<Integer> lines = lines(page, 5);
        int space = (lines.get(4) - lines.get(0)) / 4, ledger = 0, d4;
        // C4's ledger line, the first run of a space in its row, starts left of the head; in the
        // row of D4 the first ink after it, the stem and D4's head right of it, more than a space on.
        for (int run = 0; run < space; ledger++) run = dark(page, ledger, lines.get(4) + space) ? run + 1 : 0;
        ledger -= space;
        for (d4 = ledger; !dark(page, d4, lines.get(4) + space / 2); d4++);
        assertTrue(d4 + " after " + ledger, d4 - ledger > space);
        // Between the G4 and B4 lines the signs add two runs of ink, apart.
        int[] runs = new int[2];
        for (int p = 0; p < 2; p++) {
            for (int x = 0, was = 0; x < page.getWidth(); x++) {
                int ink = 0;
                for (int y = lines.get(2) + 1; y < lines.get(3); y++) ink |= dark(p == 0 ? plain : page, x, y) ? 1 : 0;
                runs[p] += ink > was ? 1 : 0;
                was = ink;
            }
        }
        assertEquals(runs[0] + 2, runs[1]);
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageLeavesRoomBeforeAChordForAllItsSignColumns() throws Exception {
        // "Duet" whose upper staff opens with the eighths A4, C#5+Eb5+G#5, A4, F#4+G#4 and a half A4,
        // at the note space 15.
        Score song = duet();
        song.format.bottom = 15;
        Chord high = chord(NoteType.EIGHTH, null, 14, 16, 18), low = chord(NoteType.EIGHTH, null, 10, 11);
        high.notes.get(0).accidental = high.notes.get(2).accidental = low.notes.get(0).accidental = low.notes.get(1).accidental = Accidental.SHARP;
        high.notes.get(1).accidental = Accidental.FLAT;
        song.tracks.get(0).bars.set(0, measure(song, Mood.G, chord(NoteType.EIGHTH, null, 12), high, chord(NoteType.EIGHTH, null, 12), low, chord(NoteType.HALF, null, 12)));
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        Bitmap page = PdfBackend.pages.get(0);
        List<Integer> lines = lines(page, 5);
        // The eighth A4s' heads, the first two runs of five in the lowest row of their space:
        // in the spaces over and under them and two pixels past them no ink but their stems, at
        // their left edge, so the far sharps of C#5+Eb5+G#5 and F#4+G#4 stand clear of them.
        for (int x = 0, run = 0, heads = 0; heads < 2; x++) {
            run = dark(page, x, lines.get(3) - 1) ? run + 1 : 0;
            if (run == 5 && !dark(page, x + 1, lines.get(3) - 1)) {
                heads++;
                for (int y = lines.get(1) + 1; y < lines.get(4); y++) {
                    for (int head = x - 3; head <= x + 2 && (y < lines.get(2) || y > lines.get(3)); head++) assertFalse(head + "," + y, dark(page, head, y));
                }
            }
        }
    }

    /** How many rows the dark pixels joined to the one at (x, y) span, diagonals included. */
    private static int inkHeight(Bitmap page, int x, int y) {
        List<int[]> todo = new ArrayList<>(Arrays.asList(new int[] {x, y}));
        java.util.Set<Integer> seen = new java.util.HashSet<>(Arrays.asList(y * page.getWidth() + x));
        int top = y, bottom = y;
        while (!todo.isEmpty()) {
            int[] pixel = todo.remove(todo.size() - 1);
            top = Math.min(top, pixel[1]);
            bottom = Math.max(bottom, pixel[1]);
            for (int nx = pixel[0] - 1; nx <= pixel[0] + 1; nx++) {
                for (int ny = pixel[1] - 1; ny <= pixel[1] + 1; ny++) {
                    if (nx >= 0 && ny >= 0 && nx < page.getWidth() && ny < page.getHeight() && dark(page, nx, ny) && seen.add(ny * page.getWidth() + nx)) {
                        todo.add(new int[] {nx, ny});
                    }
                }
            }
        }
        return bottom - top + 1;
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageKeepsTheLyricsAndDynamicsClearOfTheNotesAndTheStaffBelow() throws Exception {
        // "Duet" at the staff height 74 (near the default 75, whose lines print across two pixel
        // rows): its upper staff sings "Sun" on a staccato E4 with "mf", "Rain" on a C4 with "f",
        // "bright won der" on beamed eighths B4 C5 D5 C5 (stems down) and "day" on a C4; printed,
        // then with "G" over the lower staff.
        Score song = duet();
        song.format.baseline = 74;
        Chord sun = chord(NoteType.QUARTER, "Sun", 9), rain = chord(NoteType.QUARTER, "Rain", 7);
        sun.articulations.add(Articulation2.STACCATO);
        sun.dynamics = DynamicsLevel.MF;
        rain.dynamics = DynamicsLevel.F;
        song.tracks.get(0).bars.set(0, measure(song, Mood.G, sun, rain, chord(NoteType.EIGHTH, "bright", 13),
                chord(NoteType.EIGHTH, "won", 14), chord(NoteType.EIGHTH, "der", 15), chord(NoteType.EIGHTH, null, 14)));
        song.tracks.get(0).bars.set(1, measure(song, Mood.G, chord(NoteType.WHOLE, "day", 7)));
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        ((Chord) song.tracks.get(1).bars.get(0).notes.get(0)).extras = chordName("G", Accidental.NONE, 1, null);
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        export(2, "Duet.pdf");
        Bitmap page = PdfBackend.pages.get(0), named = PdfBackend.pages.get(1);
        // The heads, ledger lines, dots, stems and beams under the upper staff end above its six
        // syllables: a blank row between them.
        List<Integer> lines = lines(page, 5);
        int space = (lines.get(4) - lines.get(0)) / 4;
        int blank = lines.get(4) + 1;
        while (inked(page, blank, blank)) blank++;
        assertEquals(6, words(page, blank, blank + 2 * space));
        // The chord name over the lower staff touches no ink of the upper staff's rows, nor of the
        // lower staff, which moves down as far as its room above grew.
        addedInk(page, named, 0, 0, lines(named, 6).get(5) - lines(page, 6).get(5));
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageKeepsTheLyricsClearOfTheSecondVoiceUnderTheStaff() throws Exception {
        // "Duet" whose first measure sings "la" and "lo" on halves G4 and A4 over a second voice's
        // C4 quarter and B3 eighth (stems down): the three syllables stand alone in the last ink
        // above the lower staff, blank rows around them.
        Score song = duet();
        Measure measure = song.tracks.get(0).bars.get(0);
        for (int i = 0; i < 2; i++) {
            Chord half = (Chord) measure.notes.get(i);
            half.notes.get(0).pitch = (byte) (11 + i);
            half.lyrics.set(0, i == 0 ? "la" : "lo");
            Chord under = chord(i == 0 ? NoteType.QUARTER : NoteType.EIGHTH, null, 7 - i);
            under.layer = 2;
            under.bar = measure;
            measure.auxNotes.add(under);
        }
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        Bitmap page = PdfBackend.pages.get(0);
        int bottom = lines(page, 6).get(5) - 1;
        while (!inked(page, bottom, bottom)) bottom--;
        int top = bottom;
        while (inked(page, top - 1, top - 1)) top--;
        assertEquals(3, words(page, top, bottom));
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageSpacesTheVerseRowsByTheLyricSize() throws Exception {
        // The upper staff of "Duet" alone, at lyric size 18, its halves G4 and A4 sung "lit" and
        // "night" in the second verse, printed, then with "ny" and "day" in the first: they touch
        // none of the second verse's ink.
        Score song = duet();
        song.tracks.remove(1);
        song.format.left = 18;
        String[][] verses = {{"ny", "lit"}, {"day", "night"}};
        for (int i = 0; i < 2; i++) {
            Chord half = (Chord) song.tracks.get(0).bars.get(0).notes.get(i);
            half.notes.get(0).pitch = (byte) (11 + i);
            half.lyrics.set(0, "");
            half.lyrics.add(verses[i][1]);
        }
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        for (int i = 0; i < 2; i++) ((Chord) song.tracks.get(0).bars.get(0).notes.get(i)).lyrics.set(0, verses[i][0]);
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        export(2, "Duet.pdf");
        Bitmap second = PdfBackend.pages.get(0), both = PdfBackend.pages.get(1);
        int changed = 0;
        for (int y = 1; y < second.getHeight() - 1; y++) {
            for (int x = 1; x < second.getWidth() - 1; x++) {
                if (dark(both, x, y) && !dark(second, x, y)) {
                    changed++;
                    for (int n = 0; n < 9; n++) assertFalse("at " + x + "," + y, dark(second, x - 1 + n % 3, y - 1 + n / 3));
                }
            }
        }
        assertTrue(changed > 0);
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void staccatoDotStandsClearOfTheDynamicAndTheLyric() throws Exception {
        // "Duet" with staves 74 apart (near the settings' 75, which prints its staff lines across two
        // pixel rows), its first note an E4 (stem up) with a staccato, "mf" and the lyric "Sun": on
        // the page and in the editor the dot, a space under the bottom line, touches no other ink.
        Score song = duet();
        song.format.baseline = 74;
        Chord first = (Chord) song.tracks.get(0).bars.get(0).notes.get(0);
        first.notes.get(0).pitch = 9;
        first.articulations.add(Articulation2.STACCATO);
        first.dynamics = DynamicsLevel.MF;
        first.lyrics.set(0, "Sun");
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        Bitmap page = PdfBackend.pages.get(0);
        List<Integer> lines = lines(page, 5);
        int space = (lines.get(4) - lines.get(0)) / 4, dotY = lines.get(4) + space, dotX = 0;
        while (!dark(page, dotX, dotY)) dotX++;
        assertTrue(inkHeight(page, dotX, dotY) <= space / 2 + 1);

        SongEditingActivity editor = TestSongs.openSavedSongInEditor("My Songs", "Duet").get();
        UIMusicStaff staff = (UIMusicStaff) editor.editState.staffViews.get(0);
        Bitmap frame = Bitmap.createBitmap(editor.measureAddLayer.getWidth(), editor.measureAddLayer.getHeight(), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        editor.measureAddLayer.draw(new Canvas(frame));
        float headWidth = NotationFontMetrics.gapWidthForSize(song.format.height);
        int x = (int) (staff.getLeft() + staff.getNoteStopRenderPositions().get(0) + headWidth / 2);
        int y = (int) (staff.getTop() + staff.getStaffYBottom() + 2 * staff.lineSpacing2);
        assertTrue(dark(frame, x, y));
        assertTrue(inkHeight(frame, x, y) <= staff.lineSpacing2 * 1.5f);
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageDrawsAMarkingClearOfTheBeamUnderIt() throws Exception {
        // "Duet" whose second measure holds a chord named "Am" and a pair of eighths (D4 and E5,
        // stems up under a beam high over the staff), printed, then with the marking "dolce" there:
        // the marking touches none of the page's ink.
        Score song = duet();
        Chord named = chord(NoteType.QUARTER, null, 12);
        named.extras = new ChordSymbol();
        named.extras.rootStep = "A";
        named.extras.typeId = 2;
        song.tracks.get(0).bars.set(1, measure(song, Mood.G, named, chord(NoteType.EIGHTH, null, 8), chord(NoteType.EIGHTH, null, 16), chord(NoteType.HALF, null, 12)));
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        song.tracks.get(0).bars.get(1).title = "dolce";
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        export(2, "Duet.pdf");
        Bitmap plain = PdfBackend.pages.get(0);
        Bitmap marked = PdfBackend.pages.get(1);
        int changed = 0, moved = lines(marked, 1).get(0) - lines(plain, 1).get(0);
        for (int y = 1; y < plain.getHeight() - 1; y++) {
            for (int x = 1; x < plain.getWidth() - 1; x++) {
                if (added(plain, marked, moved, x, y)) changed++;
            }
        }
        assertTrue(changed > 0);
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageKeepsJumpTextsAndMarkingsClearOfTheChordNamesAndEachOther() throws Exception {
        // "Duet", "A" over its first half and measure 2 in eighths each named "Cm", printed plain,
        // with "cresc. poco a poco sempre più forte" on measure 2, then with "To Coda" on measure 1
        // and "D.C al Coda" on measure 2 (on both staves, as the measure screen sets them): each
        // text added touches none of the ink printed before it, the rows as far lower as their
        // room grew; "To Coda" stands beside "A" as high over the upper staff as over the lower
        // one, which has no names, and "D.C al Coda", with no room beside the names and the
        // marking, stands above them as wide (at its full size) as over the lower staff.
        Score song = duet();
        ((Chord) song.tracks.get(0).bars.get(0).notes.get(0)).extras = chordName("A", Accidental.NONE, 1, null);
        Chord[] named = new Chord[8];
        for (int i = 0; i < 8; i++) {
            named[i] = chord(NoteType.EIGHTH, null, 7 + i % 2);
            named[i].extras = chordName("C", Accidental.NONE, 2, null);
        }
        song.tracks.get(0).bars.set(1, measure(song, Mood.G, named));
        PdfBackend.pages.clear();
        for (int step = 0; step < 3; step++) {
            song.tracks.get(0).bars.get(1).title = step > 0 ? "cresc. poco a poco sempre più forte" : null;
            for (Staff staff : song.tracks) {
                staff.bars.get(0).beats = step > 1 ? 4 : 1;
                staff.bars.get(1).beats = step > 1 ? 10 : 1;
            }
            SongLibrary.getInstance().saveSong(song, "My Songs", false);
            export(2, "Duet.pdf");
        }
        List<Integer> lines = lines(PdfBackend.pages.get(2), 6);
        int left = 0, right = PdfBackend.pages.get(2).getWidth() - 1;
        while (!dark(PdfBackend.pages.get(2), left, lines.get(0))) left++;
        while (!dark(PdfBackend.pages.get(2), right, lines.get(0))) right--;
        int[] tops = {Integer.MAX_VALUE, Integer.MAX_VALUE}, from = {Integer.MAX_VALUE, Integer.MAX_VALUE}, to = {0, 0};
        for (int step = 1; step < 3; step++) {
            Bitmap before = PdfBackend.pages.get(step - 1), page = PdfBackend.pages.get(step);
            int changed = 0, moved = lines(page, 1).get(0) - lines(before, 1).get(0);
            for (int y = 1; y < page.getHeight() - 1; y++) {
                for (int x = 1; x < page.getWidth() - 1; x++) {
                    if (added(before, page, moved, x, y)) {
                        changed++;
                        int staff = y < lines.get(0) ? 0 : y < lines.get(5) ? 1 : 2;
                        if (step == 2 && staff < 2 && x < (left + right) / 2) tops[staff] = Math.min(tops[staff], y - lines.get(5 * staff));
                        if (step == 2 && staff < 2 && x >= (left + right) / 2) {
                            from[staff] = Math.min(from[staff], x);
                            to[staff] = Math.max(to[staff], x);
                        }
                    }
                }
            }
            assertTrue(changed > 0);
        }
        assertEquals(tops[1], tops[0], 1);
        assertEquals(to[1] - from[1], to[0] - from[0], 1);
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageTakesNoRoomForTextsThatStandBesideTheChordNames() throws Exception {
        // "Duet" with "A" over its first chord printed, then with "dolce" and "To Coda" (on both
        // staves, as the measure screen sets it) on measure 1: both stand beside the name, in its
        // row, and the rows stay where they were, the texts touching none of the ink there.
        Score song = duet();
        ((Chord) song.tracks.get(0).bars.get(0).notes.get(0)).extras = chordName("A", Accidental.NONE, 1, null);
        PdfBackend.pages.clear();
        for (int step = 0; step < 2; step++) {
            song.tracks.get(0).bars.get(0).title = step > 0 ? "dolce" : null;
            for (Staff staff : song.tracks) staff.bars.get(0).beats = step > 0 ? 4 : 1;
            SongLibrary.getInstance().saveSong(song, "My Songs", false);
            export(2, "Duet.pdf");
        }
        Bitmap before = PdfBackend.pages.get(0), page = PdfBackend.pages.get(1);
        assertEquals(lines(before, 10), lines(page, 10));
        int changed = 0;
        for (int y = 1; y < page.getHeight() - 1; y++) {
            for (int x = 1; x < page.getWidth() - 1; x++) changed += added(before, page, 0, x, y) ? 1 : 0;
        }
        assertTrue(changed > 0);
    }

    /**
     * Whether the page's pixel is ink that the page printed before it lacks, its rows moved down
     * as far as the room above them grew (moved, the first staff line's move): then it touches
     * none of that page's ink.
     */
    private static boolean added(Bitmap before, Bitmap page, int moved, int x, int y) {
        if (!dark(page, x, y) || dark(before, x, y) || y - moved >= 1 && dark(before, x, y - moved)) return false;
        for (int n = 0; n < 9; n++) assertFalse("at " + x + "," + y, y - moved >= 1 && dark(before, x - 1 + n % 3, y - moved - 1 + n / 3));
        return true;
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageKeepsAMarkingWithinItsMeasure() throws Exception {
        // "Duet" whose last measure holds eighths each named "C", printed, then with "dolce" there:
        // no room after the names, the marking stays before the final barline.
        Score song = duet();
        Chord[] named = new Chord[8];
        for (int i = 0; i < 8; i++) {
            named[i] = chord(NoteType.EIGHTH, null, 7 + i % 2);
            named[i].extras = chordName("C", Accidental.NONE, 1, null);
        }
        song.tracks.get(0).bars.set(1, measure(song, Mood.G, named));
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        song.tracks.get(0).bars.get(1).title = "dolce";
        SongLibrary.getInstance().saveSong(song, "My Songs", false);
        export(2, "Duet.pdf");
        Bitmap plain = PdfBackend.pages.get(0), marked = PdfBackend.pages.get(1);
        List<Integer> lines = lines(plain, 5);
        // The final barline: the last column dark across the staff.
        int barline = 0;
        for (int x = 0; x < plain.getWidth(); x++) {
            boolean full = true;
            for (int y = lines.get(0); y <= lines.get(4); y++) full &= Color.red(plain.getPixel(x, y)) < 230;
            if (full) barline = x;
        }
        int changed = 0;
        for (int y = 0; y < lines.get(0); y++) {
            for (int x = 0; x < plain.getWidth(); x++) {
                if (plain.getPixel(x, y) != marked.getPixel(x, y)) {
                    assertTrue("at " + x + "," + y + ", barline at " + barline, x < barline);
                    changed++;
                }
            }
        }
        assertTrue(changed > 0);
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageShowsTheTimeSignatureOnItsFirstLineOnly() throws Exception {
        // "Duet" of 20 measures prints on more than one line; the second line's upper staff is lines 10 to 14.
        saveDuetLengthenedTo(20);
        PdfBackend.pages.clear();
        export(2, "Duet.pdf");
        Bitmap page = PdfBackend.pages.get(0);
        List<Integer> lines = lines(page, 15);
        // Mid-space, between the clef and the first note, where the first line's 4/4 stands.
        boolean[] signs = new boolean[2];
        for (int line = 0; line < 2; line++) {
            int top = lines.get(10 * line), space = (lines.get(10 * line + 4) - top) / 4, left = 0;
            while (!dark(page, left, top)) left++;
            for (int y = top + space / 2; y < top + 4 * space; y += space) {
                for (int x = left + 7 * space / 2; x < left + 6 * space; x++) signs[line] |= dark(page, x, y);
            }
        }
        assertTrue(signs[0]);
        assertFalse(signs[1]);
    }

    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exportsPdfPagesOnThePaperChosen() throws Exception {
        ExportActivity free = openExport(R.string.menu_export);
        free.paperSizeSpinner.setSelection(1);
        idle();
        assertEquals(context.getString(R.string.free_version_only_supports_letter_paper_size),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, free.paperSizeSpinner.getSelectedItemPosition());
        free.fitOnFewerPagesSwitch.setChecked(true);
        assertFalse(free.fitOnFewerPagesSwitch.isChecked());
        assertEquals(Arrays.asList("page 612x792"), Files.readAllLines(export(free, 2, "Duet.pdf").toPath()));

        context.getSharedPreferences("scorecreator", 0).edit().putBoolean("full_version", true).commit();
        saveDuetLengthenedTo(80);
        ExportActivity activity = openExport(R.string.menu_export);
        activity.paperSizeSpinner.setSelection(1);
        activity.orientationSpinner.setSelection(1);
        idle();
        List<String> pages = Files.readAllLines(export(activity, 2, "Long.pdf").toPath());
        // 80 measures fill three landscape A4 pages; "fit on fewer pages" brings them on two.
        assertEquals(Arrays.asList("page 842x595", "page 842x595", "page 842x595"), pages);
        ExportActivity fit = openExport(R.string.menu_export);
        fit.paperSizeSpinner.setSelection(1);
        fit.orientationSpinner.setSelection(1);
        fit.fitOnFewerPagesSwitch.setChecked(true);
        idle();
        assertEquals(2, Files.readAllLines(export(fit, 2, "Fit.pdf").toPath()).size());
    }

    /**
     * A MIDI, MusicXML, PDF, song, lyrics or zip file the chosen file cannot take (a full disk)
     * ends in the write's error, not in "exported".
     */
    @Test
    @Config(shadows = PdfBackend.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exportToAFullDiskShowsTheError() throws Exception {
        for (int typePosition : new int[] {0, 1, 2, 3, 6, 8}) {
            ExportActivity activity = openExport(R.string.menu_export);
            activity.fileTypeSpinner.setSelection(typePosition);
            activity.btnDonePressed(null);
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/dev/full"))));
            idle();
            String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(typePosition + ": " + message, message.startsWith(IOException.class.getName()));
        }
    }

    @Test
    public void exportsTheSongFileAndTheLyrics() throws Exception {
        Score copy = SongFileUtils.parseSong(new BufferedReader(new FileReader(export(3, "Duet.sc"))));
        assertEquals("Duet", copy.name);
        assertEquals(2, copy.tracks.size());
        assertEquals("Hel-lo world ", new String(Files.readAllBytes(export(6, "Duet.txt").toPath()), "UTF-8"));
        try (ZipFile zip = new ZipFile(export(8, "Duet.zip"))) {
            ZipEntry first = zip.entries().nextElement();
            assertEquals("Duet", first.getName());
            Score inZip = SongFileUtils.parseSong(new BufferedReader(new InputStreamReader(zip.getInputStream(first), "UTF-8")));
            assertEquals(2, inZip.tracks.size());
        }
    }

    private String messageAfterDone(ExportActivity activity, int typePosition, String name) {
        activity.fileTypeSpinner.setSelection(typePosition);
        activity.fileNameInput.setText(name);
        activity.btnDonePressed(null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void refusesBadFileNamesAndLyricsOfASongWithoutLyrics() {
        ExportActivity activity = openExport(R.string.menu_export);
        assertEquals(context.getString(R.string.file_name_must_not_be_empty), messageAfterDone(activity, 0, ""));
        assertEquals(context.getString(R.string.file_name_invalid), messageAfterDone(activity, 0, "a/b"));
        for (Staff staff : activity.song.tracks) {
            for (Object bar : staff.bars) for (Object chord : ((Measure) bar).notes) ((Chord) chord).lyrics.clear();
        }
        assertEquals(context.getString(R.string.song_has_no_lyrics), messageAfterDone(activity, 6, "Duet"));
    }

    @Test
    public void emailSharesAContentUri() {
        ExportActivity activity = openExport(R.string.menu_email);
        activity.fileTypeSpinner.setSelection(0);
        activity.btnDonePressed(null);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.sc.scorecreator.email.file.provider", uri.getAuthority());
        assertTrue(new File(context.getCacheDir(), "Duet.mid").length() > 0);
    }
}
