/*
 * Builds a MusicXML partwise document as one string. export writes the header and part-list, then
 * hands each part to writePart, which walks the measures writing attributes, barlines, tempo and
 * jump directions, and each staff's layers through writeVoice and writeChord. Every writer appends
 * to the shared builder sb, which export resets, and the text reaches output only when export
 * finishes. An accented staff after the first track is folded into the part of the track before it
 * as staff 2, with backup elements rewinding time between staves and layers.
 */
package app.export;

import app.model.Accidental;
import app.model.Articulation2;
import app.model.BarlineType;
import app.model.Chord;
import app.model.ChordSymbol;
import app.model.DynamicsLevel;
import app.model.GradualChange;
import app.model.GridKey;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.OctaveSign;
import app.model.PedalType;
import app.model.Score;
import app.model.SlurType;
import app.model.Staff;

import music.Localization;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a score as a MusicXML 3.1 partwise document into output, in the elements of the older
 * com.sc.scorecreator.export.MusicXmlWriter that the app's MusicXML import (MusicXmlParser) reads
 * back: a part per staff with its instrument, MIDI channel and program, an accompanying staff
 * (accented) joining the part before it as staff 2; divisions of 480 per quarter note; key, time
 * and clef changes, tempo, repeats, endings, jump marks and barlines; notes, rests, chords and grace
 * notes with their accidentals, ties, slurs, dots and tuplets; octave lines, with the pitches they
 * sound; dynamics, hairpins, pedals, articulations, chord names and lyrics.
 */
public final class MusicXmlExporter {
    /** The alter of each Accidental, by ordinal. */
    public static final int[] ALTERS = {1, -1, 0, 0, -2, 2};
    /** Actual and normal notes of each tupletCount, as Chord.getDurationTicks reads it (2 is a triplet). */
    public static final int[] TUPLET_ACTUAL = {1, 1, 3, 2, 4, 5, 6};
    /**
     * Example: tupletCount 2 reads actual 3 and normal 2, three notes in the time of two; indexes
     * 0 and 1 are never written because appendTimeModification needs a count above 1.
     */
    public static final int[] TUPLET_NORMAL = {1, 1, 2, 3, 6, 4, 4};
    /** The element of each Articulation2, by ordinal. */
    public static final String[] ARTICULATION_NAMES = {null, "staccato", "staccatissimo", "accent", "strong-accent", "tenuto", "fermata"};

    /** The jump mark of each Measure.beats code from 2, as the import reads it: 2 and 3 as signs, the others as words. */
    public static final String[] JUMP_MARKS = {null, null, "segno", "coda", "to coda", "fine", "da capo", "da segno", "DC al fine", "DS al fine", "DC al coda", "DS al coda"};

    /**
     * Every entry of score.tracks is cast to Staff, so each track must be one.
     */
    public final Score score;
    /**
     * Null until export runs; each export replaces it.
     */
    public String output;
    /**
     * Shared by every append method, so one export must finish before another starts on the same
     * instance.
     */
    private final StringBuilder sb = new StringBuilder();

    public MusicXmlExporter(Score score) {
        this.score = score;
    }

    public void export() {
        // Clearing first keeps a second export from appending to the first document.
        sb.setLength(0);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
        sb.append("<!DOCTYPE score-partwise PUBLIC \"-//Recordare//DTD MusicXML 3.1 Partwise//EN\" \"http://www.musicxml.org/dtds/partwise.dtd\">\n");
        sb.append("<score-partwise version=\"3.1\">\n");
        if (score.name != null) {
            sb.append("  <movement-title>").append(escape(score.name)).append("</movement-title>\n");
        }
        sb.append("  <part-list>\n");
        // Counts written parts; both loops skip and count the same way, so part-list ids match the
        // part ids.
        int number = 0;
        for (int i = 0; i < score.tracks.size(); i++) {
            Staff staff = (Staff) score.tracks.get(i);
            // An accented track after the first gets no part of its own; track 0 gets one even
            // when accented.
            if (staff.accented && i > 0) {
                continue;
            }
            number++;
            // An empty or null staff name falls back to the instrument's short name.
            String name = staff.name != null && staff.name.length() > 0 ? staff.name : InstrumentTables.getShortName(staff.instrument);
            sb.append("    <score-part id=\"P").append(number).append("\"><part-name>").append(escape(name)).append("</part-name>");
            // Drum parts get neither score-instrument nor midi-instrument. For the others the
            // program is getKeyIndex clamped to 1..128, and part 10 takes channel 11.
            if (staff.instrument != Instrument.DRUM) {
                sb.append("<score-instrument id=\"P").append(number).append("-I1\"><instrument-name>").append(escape(InstrumentTables.getShortName(staff.instrument)))
                        .append("</instrument-name></score-instrument>");
                // A channel a part, leaving out 10, which MIDI keeps for drums.
                sb.append("<midi-instrument id=\"P").append(number).append("-I1\"><midi-channel>").append(number < 10 ? number : number + 1)
                        .append("</midi-channel><midi-program>").append(Math.max(1, Math.min(128, staff.getKeyIndex()))).append("</midi-program></midi-instrument>");
            }
            sb.append("</score-part>\n");
        }
        sb.append("  </part-list>\n");
        // Restarted so the parts are numbered exactly as in the part-list.
        number = 0;
        for (int i = 0; i < score.tracks.size(); i++) {
            Staff staff = (Staff) score.tracks.get(i);
            if (staff.accented && i > 0) {
                continue;
            }
            // Only the track right after this one can join its part.
            Staff next = i + 1 < score.tracks.size() ? (Staff) score.tracks.get(i + 1) : null;
            writePart(next != null && next.accented ? new Staff[] {staff, next} : new Staff[] {staff}, ++number);
        }
        sb.append("</score-partwise>\n");
        // output is set only here, after the closing tag.
        output = sb.toString();
    }

    /** Writes the staves of one part; a copy of each with the key and bar accidentals applied gives the sounding pitches. */
    void writePart(Staff[] staves, int number) {
        // played holds, for each staff, a new Staff built from it with applyBarAccidentals run on
        // it; writeChord takes the sounding alter from played and the shown accidental from the
        // staff itself.
        Staff[] played = new Staff[staves.length];
        for (int s = 0; s < staves.length; s++) {
            played[s] = new Staff(staves[s]);
            played[s].applyBarAccidentals();
        }
        sb.append("  <part id=\"P").append(number).append("\">\n");
        // The last key, time and clefs written, so attributes appear only on the first measure or
        // when one of them changes.
        KeySignature lastKey = null;
        String lastTime = null;
        Mood[] lastClefs = new Mood[staves.length];
        // Measures are counted from the first staff; the second staff is read only where it has a
        // bar m.
        List bars = staves[0].bars;
        for (int m = 0; m < bars.size(); m++) {
            Measure measure = (Measure) bars.get(m);
            sb.append("    <measure number=\"").append(m + 1).append("\">\n");
            KeySignature key = measure.getAccidentals();
            // A measure without its own signature inherits lastTime, so it never counts as a time
            // change.
            String time = measure.timeSignature != null ? measure.timeSignature.numerator + "/" + measure.timeSignature.denominator : lastTime;
            // Keys are compared by reference, not by value.
            boolean keyChanged = key != null && key != lastKey;
            // timeChanged implies measure.timeSignature is set, since an inherited time always
            // equals lastTime.
            boolean timeChanged = time != null && !time.equals(lastTime);
            // lastClefs start as null, so a staff's first bar counts as a clef change unless its
            // staffType is null.
            boolean clefChanged = false;
            for (int s = 0; s < staves.length; s++) {
                clefChanged |= m < staves[s].bars.size() && ((Measure) staves[s].bars.get(m)).staffType != lastClefs[s];
            }
            if (m == 0 || keyChanged || timeChanged || clefChanged) {
                sb.append("      <attributes>");
                if (m == 0) {
                    // Durations are the chord ticks written as-is, so 480 ticks make a quarter
                    // note.
                    sb.append("<divisions>480</divisions>");
                }
                if (keyChanged) {
                    sb.append("<key><fifths>").append(Localization.getSignedAccidentalCount(key)).append("</fifths></key>");
                }
                if (timeChanged) {
                    sb.append("<time><beats>").append(measure.timeSignature.numerator).append("</beats><beat-type>")
                            .append(measure.timeSignature.denominator).append("</beat-type></time>");
                }
                if (m == 0 && staves.length > 1) {
                    sb.append("<staves>2</staves>");
                }
                // The loop stops at the first staff that has no bar m.
                for (int s = 0; s < staves.length && m < staves[s].bars.size(); s++) {
                    Mood clef = ((Measure) staves[s].bars.get(m)).staffType;
                    if (clef != lastClefs[s]) {
                        // Only a two-staff part numbers its clefs.
                        appendClef(clef, staves.length > 1 ? s + 1 : 0);
                    }
                    lastClefs[s] = clef;
                }
                sb.append("</attributes>\n");
                lastKey = key;
                lastTime = time;
            }
            // beatUnit carries the volta: beatUnit 2 opens ending 1, and 1 or less means no
            // ending.
            if (measure.repeatStart || measure.beatUnit > 1) {
                sb.append("      <barline location=\"left\">");
                if (measure.beatUnit > 1) {
                    sb.append("<ending number=\"").append(measure.beatUnit - 1).append("\" type=\"start\"/>");
                }
                if (measure.repeatStart) {
                    sb.append("<repeat direction=\"forward\"/>");
                }
                sb.append("</barline>\n");
            }
            // Tempo comes from measure.width and is written on the first measure and wherever it
            // differs from the bar before.
            if (m == 0 || measure.width != ((Measure) bars.get(m - 1)).width) {
                sb.append("      <direction placement=\"above\"><direction-type><metronome><beat-unit>quarter</beat-unit><per-minute>")
                        .append(measure.width).append("</per-minute></metronome></direction-type><sound tempo=\"").append(measure.width).append("\"/></direction>\n");
            }
            // Example: beats 2 writes <segno/>, and beats 5 writes <words>fine</words>; codes
            // outside 2..11 write nothing.
            if (measure.beats > 1 && measure.beats < JUMP_MARKS.length) {
                appendDirection("above", measure.beats < 4 ? "<" + JUMP_MARKS[measure.beats] + "/>" : "<words>" + JUMP_MARKS[measure.beats] + "</words>", 0);
            }
            // After each staff this holds the length of its first layer, which the next staff
            // backs up by to return to the bar's start.
            int ticks = 0;
            for (int s = 0; s < staves.length && m < staves[s].bars.size(); s++) {
                if (s > 0) {
                    sb.append("      <backup><duration>").append(ticks).append("</duration></backup>\n");
                }
                int staffNumber = staves.length > 1 ? s + 1 : 0;
                ticks = writeVoice(staves[s], played[s], m, 1, staffNumber);
                // The second layer rewinds by the first layer's length and is written as voice 2;
                // its own length is not kept.
                if (!((Measure) staves[s].bars.get(m)).auxNotes.isEmpty()) {
                    sb.append("      <backup><duration>").append(ticks).append("</duration></backup>\n");
                    writeVoice(staves[s], played[s], m, 2, staffNumber);
                }
            }
            // A double barline is written light-light and any other non-single style light-heavy;
            // an ending closes with stop on a repeat and discontinue otherwise.
            if (measure.repeatEnd || measure.beatUnit > 1 || measure.barline != BarlineType.BARLINE_SINGLE) {
                sb.append("      <barline location=\"right\">");
                if (measure.barline != BarlineType.BARLINE_SINGLE) {
                    sb.append("<bar-style>").append(measure.barline == BarlineType.BARLINE_DOUBLE ? "light-light" : "light-heavy").append("</bar-style>");
                }
                if (measure.beatUnit > 1) {
                    sb.append("<ending number=\"").append(measure.beatUnit - 1).append("\" type=\"").append(measure.repeatEnd ? "stop" : "discontinue").append("\"/>");
                }
                if (measure.repeatEnd) {
                    sb.append("<repeat direction=\"backward\"/>");
                }
                sb.append("</barline>\n");
            }
            sb.append("    </measure>\n");
        }
        sb.append("  </part>\n");
    }

    /** Writes a direction of one element at placement; number 0 leaves out its staff number. */
    void appendDirection(String placement, String element, int staffNumber) {
        sb.append("      <direction placement=\"").append(placement).append("\"><direction-type>").append(element).append("</direction-type>")
                .append(staffNumber > 0 ? "<staff>" + staffNumber + "</staff>" : "").append("</direction>\n");
    }

    /** Writes a clef; number 0 leaves out its staff number (a part of one staff). */
    void appendClef(Mood clef, int number) {
        sb.append(number > 0 ? "<clef number=\"" + number + "\">" : "<clef>");
        if (clef == Mood.F) {
            sb.append("<sign>F</sign><line>4</line>");
        } else if (clef == Mood.C) {
            sb.append("<sign>C</sign><line>3</line>");
        } else if (clef == Mood.NEUTRAL) {
            sb.append("<sign>percussion</sign>");
        } else {
            sb.append("<sign>G</sign><line>2</line>");
        }
        sb.append("</clef>");
    }

    /**
     * Writes the chords of one layer of measure m, each after its grace notes, chord name and
     * dynamic; answers their total length in ticks. Ties reach the chords before and after it in
     * the layer, across the barline.
     */
    int writeVoice(Staff staff, Staff played, int m, int voice, int staffNumber) {
        // The played measure runs in parallel: the chord at index k there is the sounding form of
        // chord k here.
        Measure measure = (Measure) staff.bars.get(m);
        List chords = voice == 1 ? measure.notes : measure.auxNotes;
        Measure playedMeasure = (Measure) played.bars.get(m);
        List playedChords = voice == 1 ? playedMeasure.notes : playedMeasure.auxNotes;
        // The whole layer of the played staff across all its bars, rebuilt on each call, so the
        // neighbours found below can lie in other measures.
        ArrayList layer = new ArrayList();
        for (Object bar : played.bars) {
            layer.addAll(voice == 1 ? ((Measure) bar).notes : ((Measure) bar).auxNotes);
        }
        int total = 0;
        for (int k = 0; k < chords.size(); k++) {
            Chord chord = (Chord) chords.get(k);
            Chord sounded = (Chord) playedChords.get(k);
            if (chord.graceNotes != null) {
                for (int g = 0; g < chord.graceNotes.size(); g++) {
                    // Grace chords get no neighbours, so they never tie, and they add no ticks to
                    // the total.
                    writeChord(chord.graceNotes.get(g), sounded.graceNotes.get(g), null, null, measure.staffType, voice, staffNumber, true);
                }
            }
            if (chord.extras != null) {
                // The chord name and dynamic go before the chord so they attach to its onset.
                appendHarmony(chord.extras);
            }
            if (chord.dynamics != null && chord.dynamics != DynamicsLevel.DYNAMICS_NONE) {
                sb.append("      <direction placement=\"below\"><direction-type><dynamics><").append(Localization.dynamicMarking(chord.dynamics))
                        .append("/></dynamics></direction-type>").append(staffNumber > 0 ? "<staff>" + staffNumber + "</staff>" : "").append("</direction>\n");
            }
            // indexOf matches by equals, finding the sounded chord's place in the layer.
            int at = layer.indexOf(sounded);
            Chord previous = at > 0 ? (Chord) layer.get(at - 1) : null;
            Chord next = at + 1 < layer.size() ? (Chord) layer.get(at + 1) : null;
            // An octave line opens before its first chord and closes before its last, as the import reads it.
            OctaveSign sign = chord.octaveSign;
            // Only used when the chord has a sign: 12 semitones give size 8, and 24 give 15.
            String size = "\" size=\"" + (Math.abs(sign.semitones()) / 12 * 7 + 1) + "\"/>";
            // A line opens when the previous chord carries a different sign; in MusicXML a line
            // above the staff is type down and one below is type up.
            if (sign != OctaveSign.OCTAVE_SIGN_NONE && (previous == null || previous.octaveSign != sign)) {
                appendDirection(sign.isAbove() ? "above" : "below", "<octave-shift type=\"" + (sign.isAbove() ? "down" : "up") + size, staffNumber);
            }
            // A one-chord line writes both start and stop before that chord.
            if (sign != OctaveSign.OCTAVE_SIGN_NONE && (next == null || next.octaveSign != sign)) {
                appendDirection(sign.isAbove() ? "above" : "below", "<octave-shift type=\"stop" + size, staffNumber);
            }
            // A hairpin or pedal opens before its first chord and closes after its last.
            if (chord.gradualChange != GradualChange.GRADUAL_CHANGE_NONE) {
                appendDirection("below", "<wedge type=\"" + (chord.gradualChange == GradualChange.CRESCENDO_START ? "crescendo" : "diminuendo") + "\"/>", staffNumber);
            }
            if (chord.pedal == PedalType.PEDAL_LINE_START || chord.pedal == PedalType.PEDAL_MARK_START) {
                appendDirection("below", "<pedal type=\"start\" line=\"" + (chord.pedal == PedalType.PEDAL_LINE_START ? "yes" : "no") + "\"/>", staffNumber);
            }
            // Only this main chord adds to the total.
            total += writeChord(chord, sounded, previous, next, measure.staffType, voice, staffNumber, false);
            // gradualChangeStop 2 or 3 closes the wedge after the chord.
            if (chord.gradualChangeStop == 2 || chord.gradualChangeStop == 3) {
                appendDirection("below", "<wedge type=\"stop\"/>", staffNumber);
            }
            if (chord.pedal == PedalType.PEDAL_LINE_STOP || chord.pedal == PedalType.PEDAL_MARK_STOP) {
                appendDirection("below", "<pedal type=\"stop\" line=\"" + (chord.pedal == PedalType.PEDAL_LINE_STOP ? "yes" : "no") + "\"/>", staffNumber);
            }
        }
        return total;
    }

    /**
     * Writes a chord as its notes (a grace chord without duration); answers its length in ticks.
     * A note is tied to the same pitch in the chord before when this chord is slurred, and to the
     * chord after when that one is, as the model ties them (Note.canSlurFrom).
     */
    int writeChord(Chord chord, Chord sounded, Chord previous, Chord next, Mood clef, int voice, int staffNumber, boolean grace) {
        // Taken before the rest check, because rests use the same length.
        int ticks = chord.getDurationTicks();
        // A rest is a single pitchless note, whatever the chord holds.
        if (chord.isRest()) {
            sb.append("      <note><rest/>");
            appendDuration(chord, ticks, voice, staffNumber);
            sb.append("</note>\n");
            return ticks;
        }
        for (int n = 0; n < chord.notes.size(); n++) {
            Note note = chord.notes.get(n);
            Note played = sounded.notes.get(n);
            // Ties are judged on the played note, so they follow the sounding pitch.
            boolean tieStop = chord.slurred && played.canSlurFrom(previous);
            boolean tieStart = next != null && next.slurred && played.canSlurFrom(next);
            sb.append("      <note>");
            if (grace) {
                // graceNoteType 2 writes a slashed grace note.
                sb.append(chord.graceNoteType == 2 ? "<grace slash=\"yes\"/>" : "<grace/>");
            }
            if (n > 0) {
                sb.append("<chord/>");
            }
            if (clef == Mood.NEUTRAL) {
                // On a percussion clef every note is written unpitched at display E4.
                sb.append("<unpitched><display-step>E</display-step><display-octave>4</display-octave></unpitched>");
            } else {
                // natural comes from a new Note made from the pitch alone, so the octave ignores
                // accidentals. Example: natural 60 gives octave 60/12 - 1 = 4, and an octave sign
                // of 12 semitones raises it to 5.
                int natural = new Note(note.pitch).midiPitch(clef);
                sb.append("<pitch><step>").append(Note.LETTER_NAMES[note.pitch % 7]).append("</step>");
                // The alter follows the played accidental, so key and bar accidentals sound even
                // when nothing is shown.
                int alter = ALTERS[played.accidental.ordinal()];
                if (alter != 0) {
                    sb.append("<alter>").append(alter).append("</alter>");
                }
                sb.append("<octave>").append(natural / 12 - 1 + chord.octaveSign.semitones() / 12).append("</octave></pitch>");
            }
            if (!grace) {
                // Grace notes carry no duration element.
                sb.append("<duration>").append(ticks).append("</duration>");
            }
            // Ties are written before voice and type because MusicXML fixes that order inside a
            // note; staff follows time-modification for the same reason.
            sb.append(tieStop ? "<tie type=\"stop\"/>" : "").append(tieStart ? "<tie type=\"start\"/>" : "");
            appendType(chord, voice);
            // The shown accidental comes from the written note, so only notated accidentals
            // appear.
            if (note.accidental != Accidental.NONE) {
                sb.append("<accidental>").append(note.accidentalName()).append("</accidental>");
            }
            appendTimeModification(chord, staffNumber);
            // Slurs, fermatas and articulations go on the first note of the chord only.
            String marks = n > 0 ? "" : (chord.slur == SlurType.SLUR_START ? "<slur type=\"start\"/>" : chord.slur == SlurType.SLUR_END ? "<slur type=\"stop\"/>" : "")
                    + articulations(chord);
            if (tieStop || tieStart || marks.length() > 0) {
                sb.append("<notations>").append(tieStop ? "<tied type=\"stop\"/>" : "").append(tieStart ? "<tied type=\"start\"/>" : "")
                        .append(marks).append("</notations>");
            }
            // Blank lyric lines are skipped but keep their number: lyrics of null then "la" give
            // "la" as lyric 2.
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
        // A grace chord adds no time to its layer.
        return grace ? 0 : ticks;
    }

    /**
     * Writes a rest's duration, voice, type, dots, tuplet and staff in MusicXML order.
     */
    void appendDuration(Chord chord, int ticks, int voice, int staffNumber) {
        sb.append("<duration>").append(ticks).append("</duration>");
        appendType(chord, voice);
        appendTimeModification(chord, staffNumber);
    }

    void appendType(Chord chord, int voice) {
        sb.append("<voice>").append(voice).append("</voice><type>").append(chord.getTypeName()).append("</type>");
        // dotCount 1 is none, 2 dotted, otherwise double-dotted
        if (chord.dotCount == 2) {
            sb.append("<dot/>");
        } else if (chord.dotCount > 2) {
            sb.append("<dot/><dot/>");
        }
    }

    void appendTimeModification(Chord chord, int staffNumber) {
        // Only tupletCount 2 to 6 writes a time-modification.
        if (chord.tupletCount > 1 && chord.tupletCount < TUPLET_ACTUAL.length) {
            sb.append("<time-modification><actual-notes>").append(TUPLET_ACTUAL[chord.tupletCount])
                    .append("</actual-notes><normal-notes>").append(TUPLET_NORMAL[chord.tupletCount]).append("</normal-notes></time-modification>");
        }
        if (staffNumber > 0) {
            sb.append("<staff>").append(staffNumber).append("</staff>");
        }
    }

    /** The chord's fermata and articulations as notations. */
    static String articulations(Chord chord) {
        // The fermata is written on its own because MusicXML places it directly in notations, not
        // inside articulations. NONE maps to null and is skipped.
        StringBuilder marks = new StringBuilder();
        for (Articulation2 articulation : chord.articulations) {
            if (articulation != Articulation2.FERMATA && ARTICULATION_NAMES[articulation.ordinal()] != null) {
                marks.append("<").append(ARTICULATION_NAMES[articulation.ordinal()]).append("/>");
            }
        }
        return (chord.articulations.contains(Articulation2.FERMATA) ? "<fermata/>" : "")
                + (marks.length() > 0 ? "<articulations>" + marks + "</articulations>" : "");
    }

    /** A chord name: an extended type is its plain type with the degrees the import matches it by. */
    void appendHarmony(ChordSymbol symbol) {
        // A type with extra degrees is written as its base kind followed by those degrees.
        ArrayList<GridKey> degrees = ChordSymbol.alterations(symbol.typeId);
        int kind = degrees.isEmpty() ? symbol.typeId : ChordSymbol.baseType(symbol.typeId);
        // With no matching id the first name is used; when several ids match, the last one wins.
        String kindName = ChordSymbol.TYPE_NAMES[0];
        for (int i = 0; i < ChordSymbol.TYPE_IDS.length; i++) {
            if (ChordSymbol.TYPE_IDS[i] == kind) {
                kindName = ChordSymbol.TYPE_NAMES[i];
            }
        }
        sb.append("      <harmony><root><root-step>").append(symbol.rootStep).append("</root-step>");
        if (ALTERS[symbol.rootAccidental.ordinal()] != 0) {
            sb.append("<root-alter>").append(ALTERS[symbol.rootAccidental.ordinal()]).append("</root-alter>");
        }
        sb.append("</root><kind>").append(kindName).append("</kind>");
        if (symbol.bassStep != null) {
            sb.append("<bass><bass-step>").append(symbol.bassStep).append("</bass-step>");
            if (ALTERS[symbol.bassAccidental.ordinal()] != 0) {
                sb.append("<bass-alter>").append(ALTERS[symbol.bassAccidental.ordinal()]).append("</bass-alter>");
            }
            sb.append("</bass>");
        }
        for (GridKey degree : degrees) {
            // Each GridKey gives the degree's value in row, its alter in column and its type in
            // text.
            sb.append("<degree><degree-value>").append(degree.row).append("</degree-value><degree-alter>").append(degree.column)
                    .append("</degree-alter><degree-type>").append(degree.text).append("</degree-type></degree>");
        }
        sb.append("</harmony>\n");
    }

    static String escape(String s) {
        // The ampersand is replaced first so the entities added later are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
