package app.export;

import app.model.Chord;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.Score;
import app.model.Staff;

import music.Localization;

import java.util.List;

/**
 * Writes a score as a MusicXML 3.1 partwise document into output: one part per staff, with
 * divisions of 480 per quarter note, key, time and clef changes, notes, rests, chords, ties, dots,
 * tuplets and lyrics. The current model's counterpart of com.sc.scorecreator.export.MusicXmlWriter.
 */
public final class MusicXmlExporter {
    public static final String[] STEPS_SHARP = {"C", "C", "D", "D", "E", "F", "F", "G", "G", "A", "A", "B"};
    public static final int[] ALTERS_SHARP = {0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0};
    public static final String[] STEPS_FLAT = {"C", "D", "D", "E", "E", "F", "G", "G", "A", "A", "B", "B"};
    public static final int[] ALTERS_FLAT = {0, -1, 0, -1, 0, 0, -1, 0, -1, 0, -1, 0};
    public static final String[] TYPE_NAMES = {"whole", "half", "quarter", "eighth", "16th", "32nd", "64th"};

    public final Score score;
    public String output;
    private final StringBuilder sb = new StringBuilder();

    public MusicXmlExporter(Score score) {
        this.score = score;
    }

    public void export() {
        sb.setLength(0);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
        sb.append("<!DOCTYPE score-partwise PUBLIC \"-//Recordare//DTD MusicXML 3.1 Partwise//EN\" \"http://www.musicxml.org/dtds/partwise.dtd\">\n");
        sb.append("<score-partwise version=\"3.1\">\n");
        if (score.name != null) {
            sb.append("  <movement-title>").append(escape(score.name)).append("</movement-title>\n");
        }
        sb.append("  <part-list>\n");
        for (int i = 0; i < score.tracks.size(); i++) {
            Staff staff = (Staff) score.tracks.get(i);
            String name = staff.name != null && staff.name.length() > 0 ? staff.name : InstrumentTables.getShortName(staff.instrument);
            sb.append("    <score-part id=\"P").append(i + 1).append("\"><part-name>").append(escape(name)).append("</part-name>");
            if (staff.instrument != Instrument.DRUM) {
                sb.append("<midi-instrument id=\"P").append(i + 1).append("-I1\"><midi-program>")
                        .append(Math.max(1, Math.min(128, staff.getKeyIndex()))).append("</midi-program></midi-instrument>");
            }
            sb.append("</score-part>\n");
        }
        sb.append("  </part-list>\n");
        for (int i = 0; i < score.tracks.size(); i++) {
            writePart((Staff) score.tracks.get(i), i + 1);
        }
        sb.append("</score-partwise>\n");
        output = sb.toString();
    }

    void writePart(Staff staff, int number) {
        sb.append("  <part id=\"P").append(number).append("\">\n");
        KeySignature lastKey = null;
        String lastTime = null;
        Mood lastClef = null;
        for (int m = 0; m < staff.bars.size(); m++) {
            Measure measure = staff.bars.get(m);
            sb.append("    <measure number=\"").append(m + 1).append("\">\n");
            KeySignature key = measure.getAccidentals();
            String time = measure.timeSignature != null ? measure.timeSignature.numerator + "/" + measure.timeSignature.denominator : lastTime;
            boolean keyChanged = key != null && key != lastKey;
            boolean timeChanged = time != null && !time.equals(lastTime);
            boolean clefChanged = staff.clef != lastClef;
            if (m == 0 || keyChanged || timeChanged || clefChanged) {
                sb.append("      <attributes>");
                if (m == 0) {
                    sb.append("<divisions>480</divisions>");
                }
                if (keyChanged) {
                    sb.append("<key><fifths>").append(Localization.getSignedAccidentalCount(key)).append("</fifths></key>");
                }
                if (timeChanged) {
                    sb.append("<time><beats>").append(measure.timeSignature.numerator).append("</beats><beat-type>")
                            .append(measure.timeSignature.denominator).append("</beat-type></time>");
                }
                if (clefChanged) {
                    appendClef(staff);
                }
                sb.append("</attributes>\n");
                lastKey = key;
                lastTime = time;
                lastClef = staff.clef;
            }
            int voiceTicks = writeVoice(measure.notes, staff, key, 1);
            if (measure.auxNotes != null && !measure.auxNotes.isEmpty()) {
                sb.append("      <backup><duration>").append(voiceTicks).append("</duration></backup>\n");
                writeVoice(measure.auxNotes, staff, key, 2);
            }
            sb.append("    </measure>\n");
        }
        sb.append("  </part>\n");
    }

    void appendClef(Staff staff) {
        if (staff.clef == Mood.F) {
            sb.append("<clef><sign>F</sign><line>4</line></clef>");
        } else if (staff.clef == Mood.C) {
            sb.append("<clef><sign>C</sign><line>3</line></clef>");
        } else if (staff.clef == Mood.NEUTRAL) {
            sb.append("<clef><sign>percussion</sign></clef>");
        } else {
            sb.append("<clef><sign>G</sign><line>2</line></clef>");
        }
    }

    /** Writes the chords of one voice; answers their total length in ticks. */
    int writeVoice(List chords, Staff staff, KeySignature key, int voice) {
        int total = 0;
        if (chords == null) {
            return 0;
        }
        boolean flats = key != null && Localization.getSignedAccidentalCount(key) < 0;
        for (Object o : chords) {
            Chord chord = (Chord) o;
            int ticks = chord.getDurationTicks();
            total += ticks;
            if (chord.isRest() || chord.notes.isEmpty()) {
                sb.append("      <note><rest/>");
                appendDuration(chord, ticks, voice);
                sb.append("</note>\n");
                continue;
            }
            for (int n = 0; n < chord.notes.size(); n++) {
                Note note = chord.notes.get(n);
                int midi = note.midiPitch(staff.clef);
                sb.append("      <note>");
                if (n > 0) {
                    sb.append("<chord/>");
                }
                if (staff.clef == Mood.NEUTRAL) {
                    sb.append("<unpitched><display-step>E</display-step><display-octave>4</display-octave></unpitched>");
                } else {
                    int pc = ((midi % 12) + 12) % 12;
                    sb.append("<pitch><step>").append(flats ? STEPS_FLAT[pc] : STEPS_SHARP[pc]).append("</step>");
                    int alter = flats ? ALTERS_FLAT[pc] : ALTERS_SHARP[pc];
                    if (alter != 0) {
                        sb.append("<alter>").append(alter).append("</alter>");
                    }
                    sb.append("<octave>").append(midi / 12 - 1).append("</octave></pitch>");
                }
                appendDuration(chord, ticks, voice);
                if (chord.tied) {
                    sb.append("<notations><tied type=\"start\"/></notations>");
                }
                if (n == 0 && chord.lyrics != null) {
                    for (int l = 0; l < chord.lyrics.size(); l++) {
                        String text = chord.lyrics.get(l);
                        if (text != null && text.trim().length() > 0) {
                            sb.append("<lyric number=\"").append(l + 1).append("\"><text>").append(escape(text.trim())).append("</text></lyric>");
                        }
                    }
                }
                sb.append("</note>\n");
            }
        }
        return total;
    }

    void appendDuration(Chord chord, int ticks, int voice) {
        sb.append("<duration>").append(ticks).append("</duration>");
        if (chord.tied) {
            sb.append("<tie type=\"start\"/>");
        }
        sb.append("<voice>").append(voice).append("</voice>");
        for (int i = 0; i < Chord.NOTE_VALUES.length && i < TYPE_NAMES.length; i++) {
            if (Chord.NOTE_VALUES[i] == chord.noteValue) {
                sb.append("<type>").append(TYPE_NAMES[i]).append("</type>");
                break;
            }
        }
        // dotCount 1 is none, 2 dotted, otherwise double-dotted
        if (chord.dotCount == 2) {
            sb.append("<dot/>");
        } else if (chord.dotCount > 2) {
            sb.append("<dot/><dot/>");
        }
        if (chord.tupletCount > 1) {
            int normal = chord.tupletCount == 3 ? 2 : chord.tupletCount - 1;
            sb.append("<time-modification><actual-notes>").append(chord.tupletCount)
                    .append("</actual-notes><normal-notes>").append(normal).append("</normal-notes></time-modification>");
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
