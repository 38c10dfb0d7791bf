package app.export;

import static org.junit.Assert.assertTrue;

import app.model.Chord;
import app.model.Duration;
import app.model.Instrument;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.NoteType;
import app.model.Score;
import app.model.Staff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** MusicXML export (ExportActivity file type 1) of a one-staff score through MusicXmlExporter. */
@RunWith(RobolectricTestRunner.class)
public class AudioExportTest {

    @Test
    public void exportsAStaffAsMusicXml() {
        Score score = new Score();
        score.name = "Test Song";
        Staff staff = new Staff();
        staff.name = "Piano";
        staff.instrument = Instrument.PIANO;
        staff.clef = Mood.G;
        // Position 7 on the G clef staff is middle C.
        Chord chord = new Chord(new Note((byte) 7));
        chord.noteValue = NoteType.WHOLE;
        chord.dotCount = 1;
        chord.tupletCount = 1;
        ArrayList notes = new ArrayList();
        notes.add(chord);
        Measure measure = new Measure(new Duration((byte) 4, (byte) 4), notes);
        chord.bar = measure;
        staff.bars.add(measure);
        score.tracks.add(staff);

        MusicXmlExporter exporter = new MusicXmlExporter(score);
        exporter.export();
        String xml = exporter.output;

        assertTrue(xml, xml.contains("<work-title>Test Song</work-title>"));
        assertTrue(xml, xml.contains("<part id=\"P1\">"));
        assertTrue(xml, xml.contains("<divisions>480</divisions>"));
        assertTrue(xml, xml.contains("<time><beats>4</beats><beat-type>4</beat-type></time>"));
        assertTrue(xml, xml.contains("<pitch><step>C</step><octave>4</octave></pitch><duration>1920</duration>"));
        assertTrue(xml, xml.contains("<type>whole</type>"));
        assertTrue(xml, xml.trim().endsWith("</score-partwise>"));
    }
}
