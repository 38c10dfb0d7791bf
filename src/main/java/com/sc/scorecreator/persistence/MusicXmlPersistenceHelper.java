/*
 * Reads a MusicXML-style document through an XML pull parser and builds a Song of tracks,
 * measures, note stops and single notes. The class also supplies paired enum-to-string and
 * string-to-enum converters for the model's notation types. loadSong drives the parse. Each start
 * tag goes to processStartTag, which mostly stores element text or sets a "reading" flag in
 * instance fields. Each end tag goes to processEndTag, which turns the gathered fields into model
 * objects and then resets them. Tracks are created from score-part entries before part elements
 * look them up by position. When the document ends, a post-pass derives song-wide settings and
 * adjusts note indices.
 */
package com.sc.scorecreator.persistence;

import com.sc.scorecreator.model.music.Accidental;
import com.sc.scorecreator.model.music.Articulation;
import com.sc.scorecreator.model.music.BarLine;
import com.sc.scorecreator.model.music.Chord;
import com.sc.scorecreator.model.music.ChordType;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.DotType;
import com.sc.scorecreator.model.music.Drumset;
import com.sc.scorecreator.model.music.Dynamics;
import com.sc.scorecreator.model.music.Ending;
import com.sc.scorecreator.model.music.GraceNoteType;
import com.sc.scorecreator.model.music.GradualChange;
import com.sc.scorecreator.model.music.Instrument;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.MusicInstruments;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.OctaveSign;
import com.sc.scorecreator.model.music.Ornament;
import com.sc.scorecreator.model.music.RepeatDirection;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.SlurType;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.SongFormat;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.model.music.Timing;
import com.sc.scorecreator.model.music.Tone;
import com.sc.scorecreator.model.music.TupletType;
import com.sc.scorecreator.render.helper.ApplicationData;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MusicXmlPersistenceHelper {
    /**
     * Song under construction; loadSong replaces it at the start of each call, and every handler
     * writes into it.
     */
    Song song;

    /**
     * Credit child values held until the credit end tag decides whether they are the title or the
     * subtitle.
     */
    String currentCreditType = null;
    String currentCreditWords = null;
    String title = null;
    String subtitle = null;

    boolean readingComposerNote = false;
    NoteTrack currentTrack = null;
    String currentPartNameStr = null;
    boolean readingMidiInstrument = false;
    /**
     * Maps a midi-instrument id to its midi-unpitched number. Entries are added when a channel 10
     * instrument ends and are read when a drum note ends, to choose the drum index.
     */
    Map<String, Integer> drumsetInstrumentMidiProgramMap = new HashMap<String, Integer>();
    String currentMidiInstrumentId = null;
    String currentMidiChannelStr = null;
    String currentMidiProgramStr = null;
    String currentMidiUnpitchedStr = null;
    /**
     * Position in song.getTracks() of the track the next part element belongs to. It advances by
     * two after a grand-clef part, because that part's accompany track was appended directly after
     * its main track.
     */
    int currentTrackIndex = 0;

    /**
     * Lower-staff track of the current grand-clef part, or null when the part uses one staff;
     * staff 2 notes go here.
     */
    NoteTrack currentAccompanyTrack = null;

    /**
     * prevMeasure is kept so that measures without their own attributes or tempo can inherit them;
     * it is not reset between parts.
     */
    Measure prevMeasure = null;
    Measure currentMeasure = null;
    /**
     * Note stops of the open measure, buffered until the measure ends so that
     * populateNoteStopsIntoMeasure can split them by voice into the two layers.
     */
    List<NoteStop> currentMeasureNoteStops = new ArrayList<NoteStop>();

    Measure prevAccompanyMeasure = null;
    Measure currentAccompanyMeasure = null;
    List<NoteStop> currentAccompanyMeasureNoteStops = new ArrayList<NoteStop>();

    boolean readingTranpose = false;
    String currentChromaticStr = null;
    boolean readingMeasure = false;
    boolean readingMeasureAttributes = false;
    boolean currentMeasureAttributesSet = false;
    String currentFifthsStr = null;
    String currentTimeSignatureTypeStr = null;
    String currentBeatsStr = null;
    String currentBeatTypeStr = null;
    boolean readingClef = false;
    /**
     * Clef number attribute of the open clef element; 1 sends sign and line to the main measure,
     * and any other value sends them to the accompany measure.
     */
    int currentClefNumber = 0;
    String currentClefSignStr = null;
    String currentClefLineStr = null;
    String currentClefSignAccompanyMeasureStr = null;
    String currentClefLineAccompanyMeasureStr = null;
    boolean readingBarLine = false;
    String currentBarStyleStr = null;
    boolean readingDirectionType = false;
    String currentDirectionTypeStr = null;

    NoteStop currentNoteStop = null;
    boolean readingNote = false;
    SingleNote currentSN = null;
    /**
     * Set by a chord element so that the note joins the previous note stop as a stacked pitch
     * instead of starting a new stop.
     */
    boolean currentSingleNoteIsStacked = false;
    boolean currentNoteStopIsRest = false;
    boolean currentNoteStopIsTied = false;
    DotType currentDotType = DotType.DOT_NONE;
    String currentNoteInstrumentStr = null;
    String currentStepStr = null;
    String currentOctaveStr = null;
    String currentAccidentalStr = null;
    String currentDurationStr = null;
    String currentTypeStr = null;
    String currentVoiceStr = null;
    String currentStaffStr = null;
    String currentActualNotesStr = null;
    String currentNormalNotesStr = null;
    boolean readingLyric = false;
    String currentLyric = null;
    int currentLyricNumber = 0;
    /**
     * Lyric texts of the note being read, where verse n sits at position n-1; gaps are filled with
     * empty strings.
     */
    List<String> currentNoteStopLyrics = new ArrayList<String>();
    boolean currentNoteStopIsGrace = false;
    GraceNoteType currentGraceNoteType = GraceNoteType.GRACE_NOTE_NONE;
    /**
     * Grace stops waiting for the next regular stop, which takes them as its graced notes; they
     * are never added to a measure directly.
     */
    List<NoteStop> currentGraceNoteStops = new ArrayList<NoteStop>();
    String currentRootStepStr = null;
    String currentRootAlterStr = null;
    String currentBassStepStr = null;
    String currentBassAlterStr = null;
    String currentChordTypeStr = null;

    Dynamics currentDynamics = Dynamics.DYNAMICS_NONE;

    boolean readingArticulations = false;
    List<Articulation> currentArticulations = new ArrayList<Articulation>();

    OctaveSign currentOctaveSign = OctaveSign.OCTAVE_SIGN_NONE;
    /**
     * True when an octave-shift stop arrived with no sign open on this note; the finished stop is
     * then queued in octaveSignEndNoteStops for the post-pass.
     */
    boolean currentNoteStopOctaveSignEnd = false;
    List<NoteStop> octaveSignEndNoteStops = new ArrayList<NoteStop>();

    boolean readingOrnament = false;
    Ornament currentOrnament = Ornament.ORNAMENT_NONE;

    /**
     * Parses the whole reader and returns the built song. The factory is namespace-aware, so tag
     * names are compared as local names. Parser errors propagate as XmlPullParserException or
     * IOException. Malformed numbers in the document surface as NumberFormatException from the
     * Integer and Float parsing in the handlers.
     */
    public Song loadSong(Reader reader) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        song = new Song();
        song.setVersion(Song.LATEST_SONG_VERSION);

        xpp.setInput(reader);
        // Only START_TAG and END_TAG events are dispatched. Element text is consumed inside
        // processStartTag by readText, which moves the parser past that element's end tag, so such
        // end tags never reach processEndTag.
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                processStartTag(xpp);
            } else if (eventType == XmlPullParser.END_TAG) {
                processEndTag(xpp);
            }
            eventType = xpp.next();
        }

        // Has to run after the whole document is read, because it scans every track and measure
        // and resolves octave-shift ends against earlier stops anywhere in the song.
        addDefaultSongFormatAndCalculateSongTracksInfo();

        if (song.getName() == null) {
            song.setName("Untitled song");
        }

        return song;
    }

    /**
     * Post-processing in a fixed order. It first sets the song tone, tempo and time signature and
     * the per-track tone and two-layer mode, then builds a SongFormat. It then fills in
     * octave-sign ranges and shifts the indices of signed stops. Next it raises tenor notes an
     * octave and finally clamps every index into 0..28. The later steps depend on the earlier
     * ones, as noted below.
     */
    private void addDefaultSongFormatAndCalculateSongTracksInfo() {
        TimeSignature songTimeSignatureFirstMeasure = null;
        TimeSignature songTimeSignatureSecondMeasure = null;
        boolean songContainsMeasures = false;
        // The first track that has measures supplies the song tone and tempo. Every track with
        // measures takes its own tone from its first measure.
        for (NoteTrack track: song.getTracks()) {
            if (track.getMeasures().size() > 0) {
                Measure measure = track.getMeasures().get(0);
                track.setTone(measure.getTone());
                if (!songContainsMeasures) {
                    song.setTone(measure.getTone());
                    song.setTempo(measure.getTempo());
                    songContainsMeasures = true;
                }
                if (songTimeSignatureFirstMeasure == null) {
                    songTimeSignatureFirstMeasure = measure.getTimeSignature();
                }
            }
            // If any track has a second measure, the first such track's second-measure time
            // signature wins. Otherwise the first measure's signature is used, and it stays null
            // when no track has measures.
            if (track.getMeasures().size() > 1) {
                Measure measure = track.getMeasures().get(1);
                if (songTimeSignatureSecondMeasure == null) {
                    songTimeSignatureSecondMeasure = measure.getTimeSignature();
                }
            }
            // A single measure with stops in the second layer is enough to switch the whole track
            // into two-layer mode.
            for (Measure measure: track.getMeasures()) {
                if (measure.getNoteStops2().size() > 0) {
                    track.setTwoLayerMode(true);
                }
            }
        }
        if (songTimeSignatureSecondMeasure == null) {
            song.setTimeSignature(songTimeSignatureFirstMeasure);
        } else {
            song.setTimeSignature(songTimeSignatureSecondMeasure);
        }

        // The format takes its sizes from the ApplicationData defaults. Its beaming signature is
        // derived from the song time signature chosen just above, so that choice must come first.
        SongFormat songFormat = new SongFormat();
        songFormat.setLyricFontSize(ApplicationData.lyricFontSize);
        songFormat.setChordFontSize(ApplicationData.chordFontSize);
        songFormat.setQuarterNoteSpace(ApplicationData.quarterNoteSpace);
        songFormat.setStaffSize(ApplicationData.staffSize);
        songFormat.setStaffHeight(ApplicationData.staffHeight);
        songFormat.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(song.getTimeSignature()));
        song.setSongFormat(songFormat);

        // Resolves octave shifts that were closed without an open sign on the closing note. The
        // code walks backwards through the stops that song.getAllNoteStopsBeforeNoteStop returns,
        // to the last one carrying a sign. It copies that sign to every stop after it and to the
        // closing stop. Example: stops A(8va), B, C, End become A, B, C and End all 8va. If no
        // earlier stop carries a sign, nothing changes.
        for (NoteStop octaveSignEndNoteStop : octaveSignEndNoteStops) {
            List<NoteStop> noteStopsBefore = song.getAllNoteStopsBeforeNoteStop(octaveSignEndNoteStop);
            if (noteStopsBefore.size() > 0) {
                OctaveSign octaveSignToMatch = OctaveSign.OCTAVE_SIGN_NONE;
                int lastIndex = -1;
                for (int i = noteStopsBefore.size() - 1; i >= 0; i--) {
                    NoteStop noteStop = noteStopsBefore.get(i);
                    if (noteStop.getOctaveSign() != OctaveSign.OCTAVE_SIGN_NONE) {
                        octaveSignToMatch = noteStop.getOctaveSign();
                        lastIndex = i;
                        break;
                    }
                }
                if (octaveSignToMatch != OctaveSign.OCTAVE_SIGN_NONE) {
                    for (int i = lastIndex + 1; i < noteStopsBefore.size(); i++) {
                        NoteStop noteStop = noteStopsBefore.get(i);
                        noteStop.setOctaveSign(octaveSignToMatch);
                    }
                    octaveSignEndNoteStop.setOctaveSign(octaveSignToMatch);
                }
            }
        }

        // Runs after the propagation above so that stops which just received a sign are shifted
        // too. Rest stops are skipped.
        for (NoteTrack track : song.getTracks()) {
            for (Measure measure : track.getMeasures()) {
                for (NoteStop ns : measure.getNoteStops()) {
                    if (!ns.isRestStop()) {
                        if (ns.getOctaveSign() != OctaveSign.OCTAVE_SIGN_NONE) {
                            updateIndicesForNoteStopWithOctaveSign(ns);
                        }
                    }
                }
                for (NoteStop ns : measure.getNoteStops2()) {
                    if (!ns.isRestStop()) {
                        if (ns.getOctaveSign() != OctaveSign.OCTAVE_SIGN_NONE) {
                            updateIndicesForNoteStopWithOctaveSign(ns);
                        }
                    }
                }
            }
        }

        // Tenor tracks have every pitched note index in both layers raised by 7 and clamped at 28.
        // Example: 25 becomes 32, which is clamped to 28. Graced stops attached to a stop are not
        // visited by this loop.
        for (NoteTrack track : song.getTracks()) {
            if (track.getInstrument() == Instrument.TENOR) {
                for (Measure measure : track.getMeasures()) {
                    for (NoteStop ns : measure.getNoteStops()) {
                        if (!ns.isRestStop()) {
                            for (SingleNote note : ns.getNotes()) {
                                int index = note.getIndex() + 7; // One octave
                                if (index >= 29) {
                                    index = 28;
                                }
                                note.setIndex((byte) index);
                            }
                        }
                    }
                    for (NoteStop ns : measure.getNoteStops2()) {
                        if (!ns.isRestStop()) {
                            for (SingleNote note : ns.getNotes()) {
                                int index = note.getIndex() + 7; // One octave
                                if (index >= 29) {
                                    index = 28;
                                }
                                note.setIndex((byte) index);
                            }
                        }
                    }
                }
            }
        }
        
        // Correct indices for imported songs
        for (NoteTrack track : song.getTracks()) {
            // Clamps every note index of both layers, including graced stops, into 0..28 after all
            // the shifts above.
            for (Measure measure : track.getMeasures()) {
                for (NoteStop ns : measure.getNoteStops()) {
                    correctIndicesForNoteStop(ns);
                }
                for (NoteStop ns : measure.getNoteStops2()) {
                    correctIndicesForNoteStop(ns);
                }
            }
        }
    }

    /**
     * Forces each note index of a non-rest stop into 0..28 and recurses into the stop's graced
     * stops. Example: -3 becomes 0 and 30 becomes 28. Rest stops are returned unchanged, graced
     * stops included.
     */
    private void correctIndicesForNoteStop(NoteStop ns) {
        if (!ns.isRestStop()) {
            for (SingleNote note : ns.getNotes()) {
                byte index = note.getIndex();
                if (index < 0) {
                    note.setIndex((byte) 0);
                } else if (index >= 29) {
                    note.setIndex((byte) 28);
                }
            }
            if (ns.getGracedNotes() != null && ns.getGracedNotes().size() > 0) {
                for (NoteStop gns : ns.getGracedNotes()) {
                    correctIndicesForNoteStop(gns);
                }
            }
        }
    }

    /**
     * Dispatches on the case-insensitive tag name. Text-bearing elements are read at once through
     * readText, and their values are stored in fields for processEndTag. Container elements only
     * raise a flag, so that children are interpreted in context. For example, sign and line only
     * count inside a clef, and staccato only counts inside articulations.
     */
    private void processStartTag(XmlPullParser xpp) throws IOException, XmlPullParserException {
        String tagName = xpp.getName();
        if ("creator".equalsIgnoreCase(tagName)) {
            String typeStr = xpp.getAttributeValue(null, "type");
            // A creator whose type is composer becomes the song's composer note. Because readText
            // also steps over its end tag, processEndTag never sees this creator close.
            if ("composer".equalsIgnoreCase(typeStr)) {
                readingComposerNote = true;
                song.setComposerNote(readText(xpp));
                readingComposerNote = false;
            }
        } else if ("movement-title".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            song.setName(text);
        } else if ("creator".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            song.setComposerNote(text);
        } else if ("credit-type".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentCreditType = text;
        } else if ("credit-words".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentCreditWords = text;
        } else if ("score-part".equalsIgnoreCase(tagName)) {
            NoteTrack track = new NoteTrack();
            song.getTracks().add(track);
            currentTrack = track;
        } else if ("midi-instrument".equalsIgnoreCase(tagName)) {
            readingMidiInstrument = true;
            currentMidiInstrumentId = xpp.getAttributeValue(null, "id");
        } else if ("part".equalsIgnoreCase(tagName)) {
            // Parts are matched to tracks by order, not by id. A part beyond the last created
            // track aborts the load with XmlPullParserException.
            if (currentTrackIndex < 0 || currentTrackIndex >= song.getTracks().size()) {
                throw new XmlPullParserException("Part without matching score-part", xpp, null);
            }
            currentTrack = song.getTracks().get(currentTrackIndex);
            // For a grand-clef instrument, the track after the main one serves as its lower staff,
            // and the index skips past both tracks. If no track follows, the part is read as a
            // single staff.
            if (MusicInstruments.useGrandClef(currentTrack.getInstrument())
                    && currentTrackIndex + 1 < song.getTracks().size()) {
                currentAccompanyTrack = song.getTracks().get(currentTrackIndex + 1);
                currentTrackIndex += 2;
            } else {
                currentAccompanyTrack = null;
                currentTrackIndex++;
            }
        } else if ("part-name".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentPartNameStr = text;
        } else if ("midi-channel".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentMidiChannelStr = text;
        } else if ("midi-program".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentMidiProgramStr = text;
        } else if ("midi-unpitched".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentMidiUnpitchedStr = text;
        } else if ("chromatic".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentChromaticStr = text;
        } else if ("fifths".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentFifthsStr = text;
        } else if ("beats".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentBeatsStr = text;
        } else if ("beat-type".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentBeatTypeStr = text;
        } else if ("sign".equalsIgnoreCase(tagName)) {
            // Inside a clef, clef number 1 writes to the main-measure strings and any other number
            // writes to the accompany-measure strings. Outside a clef, the element is ignored.
            if (readingClef) {
                if (currentClefNumber == 1) {
                    String text = readText(xpp);
                    currentClefSignStr = text;
                } else {
                    currentClefSignAccompanyMeasureStr = readText(xpp);
                }
            }
        } else if ("line".equalsIgnoreCase(tagName)) {
            if (readingClef) {
                if (currentClefNumber == 1) {
                    String text = readText(xpp);
                    currentClefLineStr = text;
                } else {
                    currentClefLineAccompanyMeasureStr = readText(xpp);
                }
            }
        } else if ("bar-style".equalsIgnoreCase(tagName)) {
            if (readingBarLine) {
                String text = readText(xpp);
                currentBarStyleStr = text;
            }
        } else if ("measure".equalsIgnoreCase(tagName)) {
            // Each measure element appends a new Measure to the current track and, for a
            // grand-clef part, a parallel Measure to the accompany track. Both tracks therefore
            // keep the same measure count. The buffers are cleared so that no stop from the
            // previous measure leaks in.
            readingMeasure = true;
            prevMeasure = currentMeasure;
            currentMeasure = new Measure();
            currentTrack.getMeasures().add(currentMeasure);
            currentMeasureAttributesSet = false;
            currentMeasureNoteStops.clear();
            currentAccompanyMeasureNoteStops.clear();
            if (currentAccompanyTrack != null) {
                prevAccompanyMeasure = currentAccompanyMeasure;
                currentAccompanyMeasure = new Measure();
                currentAccompanyTrack.getMeasures().add(currentAccompanyMeasure);
            } else {
                currentAccompanyMeasure = null;
            }
        } else if ("attributes".equalsIgnoreCase(tagName)) {
            if (readingMeasure) {
                readingMeasureAttributes = true;
            }
        } else if ("transpose".equalsIgnoreCase(tagName)) {
            readingTranpose = true;
        } else if ("clef".equalsIgnoreCase(tagName)) {
            // A clef without a number attribute is taken as number 1, the main staff.
            readingClef = true;
            String numberStr = xpp.getAttributeValue(null, "number");
            if (numberStr != null) {
                currentClefNumber = Integer.parseInt(numberStr);
            } else {
                currentClefNumber = 1;
            }
        } else if ("time".equalsIgnoreCase(tagName)) {
            String symbolStr = xpp.getAttributeValue(null, "symbol");
            currentTimeSignatureTypeStr = symbolStr;
        } else if ("sound".equalsIgnoreCase(tagName)) {
            // The tempo attribute is parsed as a float and truncated to a short, so "92.5" becomes
            // 92. It is mirrored onto the accompany measure so that both staves agree.
            String tempoStr = xpp.getAttributeValue(null, "tempo");
            if (tempoStr != null) {
                float f = Float.parseFloat(tempoStr);
                currentMeasure.setTempo((short) f);
                if (currentAccompanyMeasure != null) {
                    currentAccompanyMeasure.setTempo(currentMeasure.getTempo());
                }
            }
        } else if ("barline".equalsIgnoreCase(tagName)) {
            readingBarLine = true;
        } else if ("ending".equalsIgnoreCase(tagName)) {
            if (readingBarLine) {
                String typeStr = xpp.getAttributeValue(null, "type");
                String numStr = xpp.getAttributeValue(null, "number");
                // Only ending starts are recorded. Number "1" gives the first ending, and any
                // other number, including a missing one, gives the second ending.
                if ("start".equalsIgnoreCase(typeStr)) {
                    currentMeasure.setEnding("1".equals(numStr) ? Ending.ENDING_FIRST: Ending.ENDING_SECOND);
                }
            }
        } else if ("repeat".equalsIgnoreCase(tagName)) {
            if (readingBarLine) {
                // Within a barline, a forward repeat marks the measure as a repeat start and a
                // backward repeat marks it as a repeat end; other directions are ignored.
                String directionStr = xpp.getAttributeValue(null, "direction");
                if ("forward".equalsIgnoreCase(directionStr)) {
                    currentMeasure.setRepeatBegin(true);
                } else if ("backward".equalsIgnoreCase(directionStr)) {
                    currentMeasure.setRepeatEnd(true);
                }
            }
        } else if ("direction-type".equalsIgnoreCase(tagName)) {
            readingDirectionType = true;
        } else if ("segno".equalsIgnoreCase(tagName)) {
            // Segno and coda only count inside a direction-type. A words direction in the same
            // measure later replaces them at the measure end.
            if (readingDirectionType) {
                currentMeasure.setRepeatDirection(RepeatDirection.SEGNO);
            }
        } else if ("coda".equalsIgnoreCase(tagName)) {
            if (readingDirectionType) {
                currentMeasure.setRepeatDirection(RepeatDirection.CODA);
            }
        } else if ("note".equalsIgnoreCase(tagName)) {
            // Starts collecting a note. Step, octave, type and the other child values accumulate
            // in fields until the note end tag assembles them.
            readingNote = true;
            currentSN = new SingleNote();
        } else if ("step".equalsIgnoreCase(tagName)) {
            if (readingNote) {
                String stepStr = readText(xpp);
                currentStepStr = stepStr;
            }
        } else if ("octave".equalsIgnoreCase(tagName)) {
            if (readingNote) {
                String octaveStr = readText(xpp);
                currentOctaveStr = octaveStr;
            }
        } else if ("accidental".equalsIgnoreCase(tagName)) {
            if (readingNote) {
                String str = readText(xpp);
                currentAccidentalStr = str;
            }
        } else if ("duration".equalsIgnoreCase(tagName)) {
            if (readingNote) {
                String text = readText(xpp);
                currentDurationStr = text;
            }
        } else if ("type".equalsIgnoreCase(tagName)) {
            if (readingNote) {
                String text = readText(xpp);
                currentTypeStr = text;
            }
        } else if ("voice".equalsIgnoreCase(tagName)) {
            if (readingNote) {
                String text = readText(xpp);
                currentVoiceStr = text;
            }
        } else if ("staff".equalsIgnoreCase(tagName)) {
            if (readingNote) {
                String text = readText(xpp);
                currentStaffStr = text;
            }
        } else if ("actual-notes".equalsIgnoreCase(tagName)) {
            if (readingNote) {
                String text = readText(xpp);
                currentActualNotesStr = text;
            }
        } else if ("normal-notes".equalsIgnoreCase(tagName)) {
            if (readingNote) {
                String text = readText(xpp);
                currentNormalNotesStr = text;
            }
        } else if ("text".equalsIgnoreCase(tagName)) {
            if (readingLyric) {
                String text = readText(xpp);
                currentLyric = text;
            }
        } else if ("chord".equalsIgnoreCase(tagName)) {
            currentSingleNoteIsStacked = true;
        } else if ("root-step".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentRootStepStr = text;
        } else if ("root-alter".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentRootAlterStr = text;
        } else if ("bass-step".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentBassStepStr = text;
        } else if ("bass-alter".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentBassAlterStr = text;
        } else if ("kind".equalsIgnoreCase(tagName)) {
            String text = readText(xpp);
            currentChordTypeStr = text;
        } else if ("rest".equalsIgnoreCase(tagName)) {
            currentNoteStopIsRest = true;
        } else if ("tie".equalsIgnoreCase(tagName)) {
            String typeStr = xpp.getAttributeValue(null, "type");
            if ("stop".equalsIgnoreCase(typeStr)) {
                currentNoteStopIsTied = true;
            }
        } else if ("dot".equalsIgnoreCase(tagName)) {
            // Each dot element steps the dot type from none to single to double; a third dot
            // leaves it at double.
            if (currentDotType == DotType.DOT_NONE) {
                currentDotType = DotType.DOT_SINGLE;
            } else if (currentDotType == DotType.DOT_SINGLE) {
                currentDotType = DotType.DOT_DOUBLE;
            }
        } else if ("instrument".equalsIgnoreCase(tagName)) {
            if (readingNote) {
                String idStr = xpp.getAttributeValue(null, "id");
                currentNoteInstrumentStr = idStr;
            }
        } else if ("lyric".equalsIgnoreCase(tagName)) {
            readingLyric = true;
            // A lyric without a number attribute counts as verse 1.
            String numberStr = xpp.getAttributeValue(null, "number");
            if (numberStr != null) {
                currentLyricNumber = Integer.parseInt(numberStr);
            } else {
                currentLyricNumber = 1;
            }
        } else if ("grace".equalsIgnoreCase(tagName)) {
            currentNoteStopIsGrace = true;
            // A slash value of yes gives an acciaccatura type. Any other value, or no slash
            // attribute, gives an appoggiatura type.
            String slashStr = xpp.getAttributeValue(null, "slash");
            if (slashStr != null) {
                currentGraceNoteType = "yes".equalsIgnoreCase(slashStr) ? GraceNoteType.GRACE_NOTE_ACCI : GraceNoteType.GRACE_NOTE_APPO;
            } else {
                currentGraceNoteType = GraceNoteType.GRACE_NOTE_APPO;
            }
        } else if ("ppp".equalsIgnoreCase(tagName)) {
            // Dynamic marks set a value that the next note end copies onto its stop; the value is
            // cleared after every note.
            currentDynamics = Dynamics.PPP;
        } else if ("pp".equalsIgnoreCase(tagName)) {
            currentDynamics = Dynamics.PP;
        } else if ("p".equalsIgnoreCase(tagName)) {
            currentDynamics = Dynamics.P;
        } else if ("mp".equalsIgnoreCase(tagName)) {
            currentDynamics = Dynamics.MP;
        } else if ("mf".equalsIgnoreCase(tagName)) {
            currentDynamics = Dynamics.MF;
        } else if ("f".equalsIgnoreCase(tagName)) {
            currentDynamics = Dynamics.F;
        } else if ("ff".equalsIgnoreCase(tagName)) {
            currentDynamics = Dynamics.FF;
        } else if ("fff".equalsIgnoreCase(tagName)) {
            currentDynamics = Dynamics.FFF;
        } else if ("articulations".equalsIgnoreCase(tagName)) {
            readingArticulations = true;
        } else if ("staccato".equalsIgnoreCase(tagName)) {
            if (readingArticulations) {
                currentArticulations.add(Articulation.STACCATO);
            }
        } else if ("staccatissimo".equalsIgnoreCase(tagName)) {
            if (readingArticulations) {
                currentArticulations.add(Articulation.STACCATISSIMO);
            }
        } else if ("strong-accent".equalsIgnoreCase(tagName)) {
            if (readingArticulations) {
                currentArticulations.add(Articulation.MARCATO);
            }
        } else if ("accent".equalsIgnoreCase(tagName)) {
            if (readingArticulations) {
                currentArticulations.add(Articulation.ACCENTO);
            }
        } else if ("tenuto".equalsIgnoreCase(tagName)) {
            if (readingArticulations) {
                currentArticulations.add(Articulation.TENUTO);
            }
        } else if ("staccatissimo".equalsIgnoreCase(tagName)) {
            if (readingArticulations) {
                currentArticulations.add(Articulation.STACCATISSIMO);
            }
        } else if ("fermata".equalsIgnoreCase(tagName)) {
            // Unlike the marks above, a fermata is taken whether or not it sits inside
            // articulations.
            currentArticulations.add(Articulation.FERMATA);
        } else if ("octave-shift".equalsIgnoreCase(tagName)) {
            String type = xpp.getAttributeValue(null, "type");
            // The down type maps to O8VA and the up type maps to O8VB. A stop type only flags the
            // note when no sign is open on it. The sign is reset after every note, so only the
            // note that ends next carries it, and the post-pass later fills the stops up to the
            // flagged end.
            if ("down".equalsIgnoreCase(type)) {
                currentOctaveSign = OctaveSign.O8VA;
                currentNoteStopOctaveSignEnd = false;
            } else if ("up".equalsIgnoreCase(type)) {
                currentOctaveSign = OctaveSign.O8VB;
                currentNoteStopOctaveSignEnd = false;
            } else if ("stop".equalsIgnoreCase(type)) {
                if (currentOctaveSign == OctaveSign.OCTAVE_SIGN_NONE) {
                    currentNoteStopOctaveSignEnd = true;
                }
            }
        } else if ("ornaments".equalsIgnoreCase(tagName)) {
            readingOrnament = true;
        } else if ("turn".equalsIgnoreCase(tagName)) {
            if (readingOrnament) {
                currentOrnament = Ornament.REGULAR_TURN;
            }
        } else if ("inverted-turn".equalsIgnoreCase(tagName)) {
            if (readingOrnament) {
                currentOrnament = Ornament.INVERTED_TURN;
            }
        } else if ("inverted-mordent".equalsIgnoreCase(tagName)) {
            if (readingOrnament) {
                currentOrnament = Ornament.UPPER_MORDENT;
            }
        } else if ("mordent".equalsIgnoreCase(tagName)) {
            if (readingOrnament) {
                currentOrnament = Ornament.LOWER_MORDENT;
            }
        } else if ("trill-mark".equalsIgnoreCase(tagName)) {
            if (readingOrnament) {
                currentOrnament = Ornament.TRILL;
            }
        } else if ("tremolo".equalsIgnoreCase(tagName)) {
            if (readingOrnament) {
                currentOrnament = Ornament.TREMOLO;
            }
        } else if ("arpeggiate".equalsIgnoreCase(tagName)) {
            // Arpeggiate, and glissando with a start type, set the ornament without needing an
            // enclosing ornaments element. A later ornament tag before the note ends overwrites
            // the value.
            currentOrnament = Ornament.ARPEGGIO;
        } else if ("glissando".equalsIgnoreCase(tagName)) {
            String type = xpp.getAttributeValue(null, "type");
            if ("start".equalsIgnoreCase(type)) {
                currentOrnament = Ornament.GLISSANDO;
            }
        } else if ("words".equalsIgnoreCase(tagName)) {
            // Direction words are kept until the measure ends. There they go through
            // directionFromString, which matches exact spellings only and returns NONE for any
            // other text.
            if (readingDirectionType) {
                String text = readText(xpp);
                currentDirectionTypeStr = text;
            }
        }
    }

    /**
     * Turns the fields gathered since the matching start tag into model objects, then clears them
     * so that the next element of the same kind starts empty. End tags of elements read by
     * readText never arrive here.
     */
    private void processEndTag(XmlPullParser xpp) {
        String tagName = xpp.getName();
        if ("creator".equalsIgnoreCase(tagName)) {
            readingComposerNote = false;
        } else if ("credit".equalsIgnoreCase(tagName)) {
            // Credits are resolved only at the credit end, because the type and the words are
            // separate children. A title credit overrides the movement-title name whenever it
            // comes later in the document.
            if ("title".equalsIgnoreCase(currentCreditType)) {
                song.setName(currentCreditWords);
            } else if ("subtitle".equalsIgnoreCase(currentCreditType)) {
                song.setExtraInfo(currentCreditWords);
            }
            currentCreditType = null;
            currentCreditWords = null;
        } else if ("score-part".equalsIgnoreCase(tagName)) {
            currentTrack = null;
        } else if ("midi-instrument".equalsIgnoreCase(tagName)) {
            // Nothing is set unless both channel and program were read. Channel 10 makes the track
            // a drum track with a neutral clef, and it records the unpitched number under the
            // instrument id for use by drum notes.
            if (currentMidiChannelStr != null && currentMidiProgramStr != null) {
                int midiChannel = Integer.parseInt(currentMidiChannelStr);
                int midiProgram = Integer.parseInt(currentMidiProgramStr);
                if (midiChannel == 10) {
                    currentTrack.setInstrument(Instrument.DRUM);
                    currentTrack.setClef(Clef.NEUTRAL);
                    if (currentMidiInstrumentId != null && currentMidiUnpitchedStr != null) {
                        int midiUnpitched = Integer.parseInt(currentMidiUnpitchedStr);
                        drumsetInstrumentMidiProgramMap.put(currentMidiInstrumentId, midiUnpitched);
                    }
                } else {
                    // The program number minus one is passed to the instrument lookup. A
                    // grand-clef instrument gets a G clef, and an F-clef accompany track is
                    // appended right after it. That adjacency is what the part handler's index
                    // skip relies on.
                    Instrument instrument = MusicInstruments.calculateInstrumentFromMIDIProgram(midiProgram - 1);
                    currentTrack.setInstrument(instrument);
                    if (MusicInstruments.useGrandClef(currentTrack.getInstrument())) {
                        currentTrack.setClef(Clef.G);
                        NoteTrack accompanyTrack = new NoteTrack();
                        accompanyTrack.setInstrument(currentTrack.getInstrument());
                        accompanyTrack.setClef(Clef.F);
                        accompanyTrack.setTone(song.getTone());
                        accompanyTrack.setAccompany(true);
                        song.getTracks().add(accompanyTrack);
                    } else {
                        // A generic voice is refined to soprano, alto, tenor or bass by a
                        // case-insensitive match on the part name. Other names keep the voice
                        // instrument.
                        if (currentTrack.getInstrument() == Instrument.VOICE) {
                            if ("Soprano".equalsIgnoreCase(currentPartNameStr)) {
                                currentTrack.setInstrument(Instrument.SOPRANO);
                            } else if ("Alto".equalsIgnoreCase(currentPartNameStr)) {
                                currentTrack.setInstrument(Instrument.ALTO);
                            } else if ("Tenor".equalsIgnoreCase(currentPartNameStr)) {
                                currentTrack.setInstrument(Instrument.TENOR);
                            } else if ("Bass".equalsIgnoreCase(currentPartNameStr)) {
                                currentTrack.setInstrument(Instrument.BASS);
                            }
                        }
                        currentTrack.setClef(MusicInstruments.getClefForSingleClefInstrument(currentTrack.getInstrument()));
                    }
                }
            }
            currentPartNameStr = null;
            currentMidiInstrumentId = null;
            currentMidiChannelStr = null;
            currentMidiProgramStr = null;
            currentMidiUnpitchedStr = null;
            readingMidiInstrument = false;
        } else if ("clef".equalsIgnoreCase(tagName)) {
            readingClef = false;
        } else if ("measure".equalsIgnoreCase(tagName)) {
            // A measure without a tempo takes the previous measure's tempo, or 100 when there is
            // no previous measure. Because prevMeasure carries over between parts, the first
            // measure of a later part inherits from the last measure of the part before it.
            if (currentMeasure.getTempo() == 0) {
                if (prevMeasure != null) {
                    currentMeasure.setTempo(prevMeasure.getTempo());
                } else {
                    currentMeasure.setTempo((short) 100);
                }
            }
            if (currentBarStyleStr != null) {
                // Only light-light, which gives a double bar, and light-heavy, which gives a final
                // bar, are mapped. Other bar styles leave the measure's default bar line.
                if (currentBarStyleStr.equalsIgnoreCase("light-light")) {
                    currentMeasure.setBarLine(BarLine.BARLINE_DOUBLE);
                } else if (currentBarStyleStr.equalsIgnoreCase("light-heavy")) {
                    currentMeasure.setBarLine(BarLine.BARLINE_FINAL);
                }
            }
            if (currentDirectionTypeStr != null) {
                currentMeasure.setRepeatDirection(directionFromString(currentDirectionTypeStr));
            }
            // The accompany measure copies the tempo, repeats, ending, bar line and direction of
            // the main measure, so that both staves show the same structure.
            if (currentAccompanyMeasure != null) {
                currentAccompanyMeasure.setTempo(currentMeasure.getTempo());
                currentAccompanyMeasure.setRepeatBegin(currentMeasure.isRepeatBegin());
                currentAccompanyMeasure.setRepeatEnd(currentMeasure.isRepeatEnd());
                currentAccompanyMeasure.setEnding(currentMeasure.getEnding());
                currentAccompanyMeasure.setBarLine(currentMeasure.getBarLine());
                currentAccompanyMeasure.setRepeatDirection(currentMeasure.getRepeatDirection());
            }
            readingMeasure = false;
            currentBarStyleStr = null;
            currentDirectionTypeStr = null;
            // The buffered stops are only distributed once the measure is complete, because the
            // layer numbering depends on every voice present in the measure.
            populateNoteStopsIntoMeasure(currentMeasure, currentMeasureNoteStops);
            if (currentAccompanyMeasure != null) {
                populateNoteStopsIntoMeasure(currentAccompanyMeasure, currentAccompanyMeasureNoteStops);
            }
            currentMeasureNoteStops.clear();
            currentAccompanyMeasureNoteStops.clear();
        } else if ("attributes".equalsIgnoreCase(tagName)) {
            if (readingMeasure) {
                // A chromatic transpose value sets the track's transposing semitones and switches
                // the whole song off concert pitch.
                if (currentChromaticStr != null) {
                    int chromatick = Integer.parseInt(currentChromaticStr);
                    song.setUseConcertPitch(false);
                    currentTrack.setTransposingSemitone(chromatick);
                    currentChromaticStr = null;
                }
                if (currentFifthsStr != null) {
                    // The fifths count is narrowed to a byte and mapped to a key. Without fifths,
                    // the measure inherits the previous measure's key.
                    byte fifths = (byte) Integer.parseInt(currentFifthsStr);
                    Tone tone = MusicTheoryHelper.getToneFromAccidentalNumber(fifths);
                    currentMeasure.setTone(tone);
                } else {
                    if (prevMeasure != null) {
                        currentMeasure.setTone(prevMeasure.getTone());
                    }
                }
                if (currentBeatsStr != null && currentBeatTypeStr != null) {
                    int beats = Integer.parseInt(currentBeatsStr);
                    int beatType = Integer.parseInt(currentBeatTypeStr);
                    TimeSignature timeSignature;
                    // A common or cut symbol passes true as the third TimeSignature argument, so
                    // beats 4 with beat-type 4 and symbol common gives TimeSignature(4, 4, true).
                    // The beaming signature is always derived from the new time signature.
                    if (currentTimeSignatureTypeStr == null) {
                        timeSignature = new TimeSignature((byte) beats, (byte) beatType);
                    } else if (currentTimeSignatureTypeStr.equalsIgnoreCase("common") || currentTimeSignatureTypeStr.equalsIgnoreCase("cut")) {
                        timeSignature = new TimeSignature((byte) beats, (byte) beatType, true);
                    } else {
                        timeSignature = new TimeSignature((byte) beats, (byte) beatType);
                    }
                    currentMeasure.setTimeSignature(timeSignature);
                    currentMeasure.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(timeSignature));
                } else {
                    if (prevMeasure != null) {
                        currentMeasure.setTimeSignature(prevMeasure.getTimeSignature());
                        currentMeasure.setBeamingTimeSignature(prevMeasure.getBeamingTimeSignature());
                    }
                }
                if (currentClefSignStr != null) {
                    // Only the G, C, F and percussion signs are mapped. Any other sign leaves the
                    // clef unset, and a missing sign inherits the previous measure's clef.
                    if ("G".equalsIgnoreCase(currentClefSignStr)) {
                        currentMeasure.setClef(Clef.G);
                    } else if ("C".equalsIgnoreCase(currentClefSignStr)) {
                        currentMeasure.setClef(Clef.C);
                    } else if ("F".equalsIgnoreCase(currentClefSignStr)) {
                        currentMeasure.setClef(Clef.F);
                    } else if ("percussion".equalsIgnoreCase(currentClefSignStr)) {
                        currentMeasure.setClef(Clef.NEUTRAL);
                    }
                } else {
                    if (prevMeasure != null) {
                        currentMeasure.setClef(prevMeasure.getClef());
                    }
                }
                // The accompany measure shares the key and time of the main measure but keeps its
                // own clef, taken from the number-2 clef or from the previous accompany measure.
                if (currentAccompanyMeasure != null) {
                    currentAccompanyMeasure.setTone(currentMeasure.getTone());
                    currentAccompanyMeasure.setTimeSignature(currentMeasure.getTimeSignature());
                    currentAccompanyMeasure.setBeamingTimeSignature(currentMeasure.getBeamingTimeSignature());
                    if (currentClefSignAccompanyMeasureStr != null) {
                        if ("G".equalsIgnoreCase(currentClefSignAccompanyMeasureStr)) {
                            currentAccompanyMeasure.setClef(Clef.G);
                        } else if ("C".equalsIgnoreCase(currentClefSignAccompanyMeasureStr)) {
                            currentAccompanyMeasure.setClef(Clef.C);
                        } else if ("F".equalsIgnoreCase(currentClefSignAccompanyMeasureStr)) {
                            currentAccompanyMeasure.setClef(Clef.F);
                        } else if ("percussion".equalsIgnoreCase(currentClefSignAccompanyMeasureStr)) {
                            currentAccompanyMeasure.setClef(Clef.NEUTRAL);
                        }
                    } else {
                        if (prevAccompanyMeasure != null) {
                            currentAccompanyMeasure.setClef(prevAccompanyMeasure.getClef());
                        }
                    }
                }

                currentFifthsStr = null;
                currentTimeSignatureTypeStr = null;
                currentBeatsStr = null;
                currentBeatTypeStr = null;
                currentClefSignStr = null;
                currentClefLineStr = null;
                currentClefSignAccompanyMeasureStr = null;
                currentClefLineAccompanyMeasureStr = null;
                readingMeasureAttributes = false;
                // Marks the measure as configured, so that the note handler below does not
                // overwrite these attributes with inherited ones.
                currentMeasureAttributesSet = true;
            }
        } else if ("transpose".equalsIgnoreCase(tagName)) {
            readingTranpose = false;
        } else if ("barline".equalsIgnoreCase(tagName)) {
            readingBarLine = false;
        } else if ("direction-type".equalsIgnoreCase(tagName)) {
            readingDirectionType = false;
        } else if ("note".equalsIgnoreCase(tagName)) {
            // A measure with no attributes element inherits key, time, beaming and clef from the
            // previous measure when its first note ends. The flag ensures this happens once per
            // measure.
            if (!currentMeasureAttributesSet) {
                if (prevMeasure != null) {
                    currentMeasure.setTone(prevMeasure.getTone());
                    currentMeasure.setTimeSignature(prevMeasure.getTimeSignature());
                    currentMeasure.setBeamingTimeSignature(prevMeasure.getBeamingTimeSignature());
                    currentMeasure.setClef(prevMeasure.getClef());
                }
                if (currentAccompanyMeasure != null) {
                    currentAccompanyMeasure.setTone(currentMeasure.getTone());
                    currentAccompanyMeasure.setTimeSignature(currentMeasure.getTimeSignature());
                    currentAccompanyMeasure.setBeamingTimeSignature(currentMeasure.getBeamingTimeSignature());
                    if (prevAccompanyMeasure != null) {
                        currentAccompanyMeasure.setClef(prevAccompanyMeasure.getClef());
                    }
                }
                currentMeasureAttributesSet = true;
            }

            int staff;
            // The staff defaults to 1. Any staff other than 1 is folded onto staff 1 when the part
            // has no accompany track, so that the accompany measure is never dereferenced while
            // null.
            if (currentStaffStr != null) {
                staff = Integer.parseInt(currentStaffStr);
            } else {
                staff = 1;
            }
            if (staff != 1 && currentAccompanyMeasure == null) {
                staff = 1;
            }

            if (!currentNoteStopIsRest) {
                // Drum notes take their index from the unpitched number of their instrument id
                // through Drumset, or 50 when the id is unknown. Pitched notes are placed using
                // the clef of the staff they sit on.
                if (currentTrack.getInstrument() == Instrument.DRUM) {
                    if (currentNoteInstrumentStr != null && drumsetInstrumentMidiProgramMap.containsKey(currentNoteInstrumentStr)) {
                        int midiProgram = drumsetInstrumentMidiProgramMap.get(currentNoteInstrumentStr);
                        currentSN.setIndex((byte) Drumset.getDrumsetNoteIndexFromMidiIndex(midiProgram));
                    } else {
                        currentSN.setIndex((byte) 50);
                    }
                } else {
                    Clef clef = staff == 1 ? currentMeasure.getClef() : currentAccompanyMeasure.getClef();
                    int index = calculateNoteIndex(currentStepStr, currentOctaveStr, clef);
                    currentSN.setIndex((byte) index);
                    // Only an explicit accidental element sets the note's accidental; without one,
                    // the note keeps its default.
                    if (currentAccidentalStr != null) {
                        currentSN.setAccidental(calculateAccidentalFromString(currentAccidentalStr));
                    }
                }
            } else {
                currentSN = null;
            }
            // A new stop is created only when the note is not stacked. A chord note reuses the
            // stop left in currentNoteStop by the previous note and just adds its pitch below.
            if (!currentSingleNoteIsStacked) {
                if (currentNoteStopIsRest) {
                    currentNoteStop = NoteStop.initAsRestNote();
                } else {
                    currentNoteStop = new NoteStop();
                    currentNoteStop.setSlurred(currentNoteStopIsTied);
                }
                int layer;
                if (currentVoiceStr != null) {
                    // The voice number becomes a provisional layer; populateNoteStopsIntoMeasure
                    // later renumbers it to 1 or 2 or drops the stop.
                    layer = Integer.parseInt(currentVoiceStr);
                } else {
                    layer = 1;
                }
                currentNoteStop.setLayer((byte) layer);
                // Grace stops are parked instead of being added to the measure. The next regular
                // stop takes them all, in order, and the parking list is emptied.
                if (currentNoteStopIsGrace) {
                    currentNoteStop.setGraceNote(true);
                    currentNoteStop.setGraceNoteType(currentGraceNoteType);
                    currentGraceNoteStops.add(currentNoteStop);
                } else {
                    if (currentGraceNoteStops.size() > 0) {
                        currentNoteStop.getGracedNotes().addAll(currentGraceNoteStops);
                        currentGraceNoteStops.clear();
                    }
                    if (staff == 1) {
                        currentMeasureNoteStops.add(currentNoteStop);
                    } else {
                        currentAccompanyMeasureNoteStops.add(currentNoteStop);
                    }

                    // Harmony values read at any point since the previous note end are attached to
                    // this stop as a chord. An alter of -1 gives a flat, 1 gives a sharp, and any
                    // other value gives no accidental.
                    if (currentRootStepStr != null) {
                        Chord chord = new Chord();
                        currentNoteStop.setChord(chord);
                        chord.setRootName(currentRootStepStr);
                        if (currentRootAlterStr != null) {
                            int alter = Integer.parseInt(currentRootAlterStr);
                            if (alter == -1) {
                                chord.setRootAccidental(Accidental.FLAT);
                            } else if (alter == 1) {
                                chord.setRootAccidental(Accidental.SHARP);
                            } else {
                                chord.setRootAccidental(Accidental.NONE);
                            }
                        }
                        if (currentBassStepStr != null) {
                            chord.setBassName(currentBassStepStr);
                        }
                        if (currentBassAlterStr != null) {
                            int alter = Integer.parseInt(currentBassAlterStr);
                            if (alter == -1) {
                                chord.setBassAccidental(Accidental.FLAT);
                            } else if (alter == 1) {
                                chord.setBassAccidental(Accidental.SHARP);
                            } else {
                                chord.setBassAccidental(Accidental.NONE);
                            }
                        }
                        if (currentChordTypeStr != null) {
                            chord.setType(Chord.getChordTypeFromString(currentChordTypeStr));
                        }
                    }

                    // Dynamics, articulations, ornament and octave sign are applied only to
                    // regular stops; grace stops do not receive them.
                    currentNoteStop.setDynamics(currentDynamics);
                    if (currentArticulations.size() > 0) {
                        currentNoteStop.getArticulations().addAll(currentArticulations);
                    }
                    currentNoteStop.setOrnament(currentOrnament);
                    currentNoteStop.setOctaveSign(currentOctaveSign);
                    if (currentNoteStopOctaveSignEnd) {
                        octaveSignEndNoteStops.add(currentNoteStop);
                    }
                }
                // Timing, dots and tuplet type apply to grace and regular stops alike. An unknown
                // or missing note type falls back to a quarter through calculateTimingFromString.
                currentNoteStop.setTiming(calculateTimingFromString(currentTypeStr));
                currentNoteStop.setDotType(currentDotType);
                TupletType tupletType = TupletType.TUPLET_NONE;
                // Only five actual/normal ratios are recognised. For example, 3 notes in the time
                // of 2 gives a triplet and 5 in the time of 4 gives a quintuplet. Any other pair,
                // or a missing value, gives no tuplet.
                if (currentActualNotesStr != null && currentNormalNotesStr != null) {
                    if (currentActualNotesStr.equals("3") && currentNormalNotesStr.equals("2")) {
                        tupletType = TupletType.TRIPLET;
                    } else if (currentActualNotesStr.equals("2") && currentNormalNotesStr.equals("3")) {
                        tupletType = TupletType.DUPLET;
                    } else if (currentActualNotesStr.equals("4") && currentNormalNotesStr.equals("6")) {
                        tupletType = TupletType.QUADRUPLET;
                    } else if (currentActualNotesStr.equals("5") && currentNormalNotesStr.equals("4")) {
                        tupletType = TupletType.QUINTUPLET;
                    } else if (currentActualNotesStr.equals("6") && currentNormalNotesStr.equals("4")) {
                        tupletType = TupletType.SEXTUPLET;
                    }
                }
                currentNoteStop.setTupletType(tupletType);
            }
            // Every pitched note, stacked ones included, adds its pitch to the current stop, and
            // any lyrics read for that note are appended to the stop's lyrics.
            if (!currentNoteStopIsRest) {
                currentNoteStop.getNotes().add(currentSN);
                if (currentNoteStopLyrics.size() > 0) {
                    currentNoteStop.getLyrics().addAll(currentNoteStopLyrics);
                }
            }
            // All per-note fields are cleared here so that nothing read for this note carries into
            // the next one.
            readingNote = false;
            currentSingleNoteIsStacked = false;
            currentNoteStopIsRest = false;
            currentNoteStopIsTied = false;
            currentDotType = DotType.DOT_NONE;
            currentNoteInstrumentStr = null;
            currentStepStr = null;
            currentOctaveStr = null;
            currentAccidentalStr = null;
            currentDurationStr = null;
            currentTypeStr = null;
            currentVoiceStr = null;
            currentStaffStr = null;
            currentActualNotesStr = null;
            currentNormalNotesStr = null;
            currentNoteStopLyrics.clear();
            currentNoteStopIsGrace = false;
            currentRootStepStr = null;
            currentRootAlterStr = null;
            currentBassStepStr = null;
            currentBassAlterStr = null;
            currentChordTypeStr = null;
            currentDynamics = Dynamics.DYNAMICS_NONE;
            currentArticulations.clear();
            currentOctaveSign = OctaveSign.OCTAVE_SIGN_NONE;
            currentNoteStopOctaveSignEnd = false;
            currentOrnament = Ornament.ORNAMENT_NONE;
        } else if ("lyric".equalsIgnoreCase(tagName)) {
            readingLyric = false;
            // Pads with empty strings so that verse n lands at position n-1. Example: verse 3 on a
            // note with no lyrics yet adds two empty strings, then the text, giving a size of 3. A
            // lyric with no text element is stored as an empty string.
            if (currentLyricNumber - 1 > currentNoteStopLyrics.size()) {
                int lyricsToAdd = currentLyricNumber - 1 - currentNoteStopLyrics.size();
                for (int i = 0; i < lyricsToAdd; i++) {
                    currentNoteStopLyrics.add("");
                }
            }
            currentNoteStopLyrics.add(currentLyric != null ? currentLyric : "");
            currentLyric = null;
        } else if ("articulations".equalsIgnoreCase(tagName)) {
            readingArticulations = false;
        } else if ("ornaments".equalsIgnoreCase(tagName)) {
            readingOrnament = false;
        }
    }

    /**
     * Advances one event. If that event is text, its value is returned and the parser moves on to
     * the next tag, which for a text-only element is its end tag. An empty element returns an
     * empty string with the parser on its end tag. In both cases loadSong's next call steps past
     * that end tag.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    // Only the two lowest layers are kept; they become layers 1 and 2
    private void populateNoteStopsIntoMeasure(Measure measure, List<NoteStop> noteStops) {
        // Both minima start at 100 as sentinels. The first loop finds the lowest voice in the
        // measure, and the second finds the lowest voice above it. Example: voices 1, 2 and 5 give
        // 1 and 2, and the stops of voice 5 are not added. Voices 5 and 6 alone become layers 1
        // and 2. An empty list adds nothing.
        int minLayer = 100;
        int nextLayerGreaterThanMinlayer = 100;
        for (NoteStop noteStop : noteStops) {
            minLayer = Math.min(minLayer, noteStop.getLayer());
        }
        for (NoteStop noteStop : noteStops) {
            if (noteStop.getLayer() > minLayer) {
                nextLayerGreaterThanMinlayer = Math.min(nextLayerGreaterThanMinlayer, noteStop.getLayer());
            }
        }
        for (NoteStop noteStop : noteStops) {
            if (noteStop.getLayer() == minLayer) {
                noteStop.setLayer((byte) 1);
                measure.getNoteStops().add(noteStop);
            } else if (noteStop.getLayer() == nextLayerGreaterThanMinlayer) {
                noteStop.setLayer((byte) 2);
                measure.getNoteStops2().add(noteStop);
            }
        }
    }

    /**
     * O8VA lowers every note index of the stop by 7 and clamps at 0. O8VB raises it by 7 and
     * clamps at 28. Example: 10 with O8VA becomes 3. Any other sign leaves the indices unchanged.
     */
    private void updateIndicesForNoteStopWithOctaveSign(NoteStop noteStop) {
        if (noteStop.getOctaveSign() == OctaveSign.O8VA) {
            for (SingleNote note : noteStop.getNotes()) {
                int index = note.getIndex();
                index -= 7; // One octave
                if (index < 0) {
                    index = 0;
                }
                note.setIndex((byte) index);
            }
        } else if (noteStop.getOctaveSign() == OctaveSign.O8VB) {
            for (SingleNote note : noteStop.getNotes()) {
                int index = note.getIndex();
                index += 7; // One octave
                if (index >= 29) {
                    index = 28;
                }
                note.setIndex((byte) index);
            }
        }
    }

    /**
     * Returns 0 for a neutral clef. Otherwise the index is (octave minus the clef correction)
     * times 7 plus the step's position in SingleNote.STEPS. The correction is 1 for F, 2 for C,
     * and 3 for G and any other clef. Example: G clef, octave 4, step at position 2 gives
     * (4-3)*7+2 = 9. An unmatched step counts as position 0. A null or non-numeric octave makes
     * Integer.parseInt throw NumberFormatException.
     */
    private int calculateNoteIndex(String step, String octave, Clef clef) {
        if (clef == Clef.NEUTRAL) {
            return 0;
        }

        // First get the number of steps, without octaves
        int octaveInt = Integer.parseInt(octave);
        int octaveCorrection = 0;
        if (clef == Clef.F) {
            octaveCorrection = 1;
        } else if (clef == Clef.C) {
            octaveCorrection = 2;
        } else {
            octaveCorrection = 3;
        }

        int stepsFromBeginning = 0;
        int j = 0;
        for (int i = 0; i < 7; i++) {
            if (SingleNote.STEPS[i].equalsIgnoreCase(step)) {
                stepsFromBeginning = j;
                break;
            } else {
                j++;
            }
        }
        return ((octaveInt - octaveCorrection) * 7) + stepsFromBeginning;
    }

    /**
     * Maps the imported accidental names case-insensitively. Null or unknown names give NONE.
     */
    private Accidental calculateAccidentalFromString(String accidentalStr) {
        if ("sharp".equalsIgnoreCase(accidentalStr)) {
            return Accidental.SHARP;
        } else if ("flat".equalsIgnoreCase(accidentalStr)) {
            return Accidental.FLAT;
        } else if ("natural".equalsIgnoreCase(accidentalStr)) {
            return Accidental.NATURAL;
        } else if ("double-sharp".equalsIgnoreCase(accidentalStr)) {
            return Accidental.DOUBLE_SHARP;
        } else if ("flat-flat".equalsIgnoreCase(accidentalStr)) {
            return Accidental.DOUBLE_FLAT;
        } else {
            return Accidental.NONE;
        }
    }

    /**
     * Maps imported note type names case-insensitively. Null or unknown names, such as a breve,
     * default to a quarter.
     */
    private Timing calculateTimingFromString(String durationNameStr) {
        if ("whole".equalsIgnoreCase(durationNameStr)) {
            return Timing.WHOLE;
        } else if ("half".equalsIgnoreCase(durationNameStr)) {
            return Timing.HALF;
        } else if ("quarter".equalsIgnoreCase(durationNameStr)) {
            return Timing.QUARTER;
        } else if ("eighth".equalsIgnoreCase(durationNameStr)) {
            return Timing.EIGHTH;
        } else if ("16th".equalsIgnoreCase(durationNameStr)) {
            return Timing.SIXTEENTH;
        } else if ("32nd".equalsIgnoreCase(durationNameStr)) {
            return Timing.T32TH;
        } else if ("64th".equalsIgnoreCase(durationNameStr)) {
            return Timing.S64TH;
        }
        return Timing.QUARTER;
    }

    /**
     * Writes the underscore spellings that accidentalFromString reads back; these differ from the
     * hyphenated import names handled above. A null accidental throws NullPointerException from
     * the switch.
     */
    public static String accidentalToString(Accidental accidental) {
        switch (accidental) {
            case NONE: return "none";
            case SHARP: return "sharp";
            case FLAT: return "flat";
            case NATURAL: return "natural";
            case DOUBLE_SHARP: return "double_sharp";
            case DOUBLE_FLAT: return "double_flat";
        }

        return "";
    }

    /**
     * Exact, case-sensitive match on the names accidentalToString writes. Unknown text gives NONE,
     * and a null string throws NullPointerException from the switch.
     */
    static Accidental accidentalFromString(String accidentalStr) {
        switch (accidentalStr) {
            case "none": return Accidental.NONE;
            case "sharp": return Accidental.SHARP;
            case "flat": return Accidental.FLAT;
            case "natural": return Accidental.NATURAL;
            case "double_sharp": return Accidental.DOUBLE_SHARP;
            case "double_flat": return Accidental.DOUBLE_FLAT;
        }

        return Accidental.NONE;
    }

    /**
     * Writes "sixteenth", not the "16th" accepted by calculateTimingFromString, so this pairs only
     * with timingFromString.
     */
    public static String timingToString(Timing timing) {
        switch (timing) {
            case WHOLE: return "whole";
            case HALF: return "half";
            case QUARTER: return "quarter";
            case EIGHTH: return "eighth";
            case SIXTEENTH: return "sixteenth";
            case T32TH: return "32nd";
            case S64TH: return "64th";
        }

        return "";
    }

    /**
     * Case-sensitive inverse of timingToString. Unknown text gives a quarter, and a null string
     * throws NullPointerException from the switch.
     */
    static Timing timingFromString(String timingStr) {
        switch (timingStr) {
            case "whole": return Timing.WHOLE;
            case "half": return Timing.HALF;
            case "quarter": return Timing.QUARTER;
            case "eighth": return Timing.EIGHTH;
            case "sixteenth": return Timing.SIXTEENTH;
            case "32nd": return Timing.T32TH;
            case "64th": return Timing.S64TH;
        }

        return Timing.QUARTER;
    }

    public static String barLineToString(BarLine barLine) {
        switch (barLine) {
            case BARLINE_SINGLE: return "single";
            case BARLINE_DOUBLE: return "double";
            case BARLINE_FINAL: return "final";
        }

        return "";
    }

    /**
     * Case-sensitive inverse of barLineToString. Unknown text gives a single bar line.
     */
    static BarLine barLineFromString(String barLineStr) {
        switch (barLineStr) {
            case "single": return BarLine.BARLINE_SINGLE;
            case "double": return BarLine.BARLINE_DOUBLE;
            case "final": return BarLine.BARLINE_FINAL;
        }

        return BarLine.BARLINE_SINGLE;
    }

    public static String endingToString(Ending ending) {
        switch (ending) {
            case ENDING_NONE: return "none";
            case ENDING_FIRST: return "first";
            case ENDING_SECOND: return "second";
        }

        return "";
    }

    /**
     * Case-sensitive inverse of endingToString. Unknown text gives no ending, and null throws
     * NullPointerException from the switch.
     */
    public static Ending endingFromString(String endingStr) {
        switch (endingStr) {
            case "none": return Ending.ENDING_NONE;
            case "first": return Ending.ENDING_FIRST;
            case "second": return Ending.ENDING_SECOND;
        }

        return Ending.ENDING_NONE;
    }

    /**
     * Some names contain spaces and capitals, such as "DC al fine". Because directionFromString
     * matches exactly, these spellings have to stay identical in both methods.
     */
    public static String directionToString(RepeatDirection direction) {
        switch (direction) {
            case NONE: return "none";
            case SEGNO: return "segno";
            case CODA: return "coda";
            case TO_CODA: return "to coda";
            case FINE: return "fine";
            case DA_CAPO: return "da capo";
            case DA_SEGNO: return "da segno";
            case DC_AL_FINE: return "DC al fine";
            case DS_AL_FINE: return "DS al fine";
            case DC_AL_CODA: return "DC al coda";
            case DS_AL_CODA: return "DS al coda";
        }

        return "";
    }

    /**
     * Also used on imported direction words at each measure end. Any text that is not exactly one
     * of these phrases becomes NONE.
     */
    static RepeatDirection directionFromString(String directionStr) {
        switch (directionStr) {
            case "none": return RepeatDirection.NONE;
            case "segno": return RepeatDirection.SEGNO;
            case "coda": return RepeatDirection.CODA;
            case "to coda": return RepeatDirection.TO_CODA;
            case "fine": return RepeatDirection.FINE;
            case "da capo": return RepeatDirection.DA_CAPO;
            case "da segno": return RepeatDirection.DA_SEGNO;
            case "DC al fine": return RepeatDirection.DC_AL_FINE;
            case "DS al fine": return RepeatDirection.DS_AL_FINE;
            case "DC al coda": return RepeatDirection.DC_AL_CODA;
            case "DS al coda": return RepeatDirection.DS_AL_CODA;
        }

        return RepeatDirection.NONE;
    }

    public static String clefToString(Clef clef) {
        switch (clef) {
            case G: return "G";
            case F: return "F";
            case C: return "C";
            case NEUTRAL: return "NEUTRAL";
        }

        return "";
    }

    /**
     * Case-sensitive inverse of clefToString. Unknown text falls back to a G clef.
     */
    static Clef clefFromString(String clefStr) {
        switch (clefStr) {
            case "G": return Clef.G;
            case "F": return Clef.F;
            case "C": return Clef.C;
            case "NEUTRAL": return Clef.NEUTRAL;
        }

        return Clef.G;
    }

    public static String toneToString(Tone tone) {
        switch (tone) {
            case ONE_SHARP: return "one-sharp";
            case TWO_SHARPS: return "two-sharps";
            case THREE_SHARPS: return "three-sharps";
            case FOUR_SHARPS: return "four-sharps";
            case FIVE_SHARPS: return "five-sharps";
            case SIX_SHARPS: return "six-sharps";
            case SEVEN_SHARPS: return "seven-sharps";
            case NO_ACCIDENTALS: return "no-accidentals";
            case ONE_FLAT: return "one-flat";
            case TWO_FLATS: return "two-flats";
            case THREE_FLATS: return "three-flats";
            case FOUR_FLATS: return "four-flats";
            case FIVE_FLATS: return "five-flats";
            case SIX_FLATS: return "six-flats";
            case SEVEN_FLATS: return "seven-flats";
        }

        return "";
    }

    /**
     * Case-sensitive inverse of toneToString. Unknown text gives a key with no accidentals.
     */
    static Tone toneFromString(String toneStr) {
        switch (toneStr) {
            case "one-sharp": return Tone.ONE_SHARP;
            case "two-sharps": return Tone.TWO_SHARPS;
            case "three-sharps": return Tone.THREE_SHARPS;
            case "four-sharps": return Tone.FOUR_SHARPS;
            case "five-sharps": return Tone.FIVE_SHARPS;
            case "six-sharps": return Tone.SIX_SHARPS;
            case "seven-sharps": return Tone.SEVEN_SHARPS;
            case "no-accidentals": return Tone.NO_ACCIDENTALS;
            case "one-flat": return Tone.ONE_FLAT;
            case "two-flats": return Tone.TWO_FLATS;
            case "three-flats": return Tone.THREE_FLATS;
            case "four-flats": return Tone.FOUR_FLATS;
            case "five-flats": return Tone.FIVE_FLATS;
            case "six-flats": return Tone.SIX_FLATS;
            case "seven-flats": return Tone.SEVEN_FLATS;
        }

        return Tone.NO_ACCIDENTALS;
    }

    /**
     * Position i must name the chord type at position i of Chord.CHORD_TYPES, because
     * getChordTypeFromString returns the entry at the matching index.
     */
    static String[] TYPE_NAMES = new String[] {
        "major", "minor", "augmented", "diminished", "dominant", "minor-seventh",
        "major-seventh", "diminished-seventh", "augmented-seventh", "half-diminished",
        "major-minor", "major-sixth", "minor-sixth", "dominant-ninth", "minor-ninth",
        "major-ninth", "dominant-11th", "major-11th", "minor-11th", "dominant-13th",
        "major-13th", "minor-13th", "suspended-second", "suspended-fourth"
    };

    /**
     * Case-insensitive search of TYPE_NAMES that returns the CHORD_TYPES entry at the same index.
     * A null or unknown name returns the first entry.
     */
    public static ChordType getChordTypeFromString(String typeStr) {
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equalsIgnoreCase(typeStr)) {
                return Chord.CHORD_TYPES[i];
            }
        }
        return Chord.CHORD_TYPES[0];
    }

    /**
     * Both dot and tuplet values fall through to "none" for the no-mark case, and the matching
     * from-string methods return the none value for null or unknown text.
     */
    public static String dotTypeToString(DotType dotType) {
        switch (dotType) {
            case DOT_SINGLE: return "single";
            case DOT_DOUBLE: return "double";
        }

        return "none";
    }

    /**
     * Uses equalsIgnoreCase rather than a string switch, so null and any letter case are accepted.
     * The same holds for the other if-chain converters below.
     */
    public static DotType dotTypeFromString(String dotTypeStr) {
        if ("single".equalsIgnoreCase(dotTypeStr)) {
            return DotType.DOT_SINGLE;
        } else if ("double".equalsIgnoreCase(dotTypeStr)) {
            return DotType.DOT_DOUBLE;
        }

        return DotType.DOT_NONE;
    }

    public static String tupletTypeToString(TupletType tupletType) {
        switch (tupletType) {
            case TRIPLET: return "triplet";
            case DUPLET: return "duplet";
            case QUADRUPLET: return "quadruplet";
            case QUINTUPLET: return "quintuplet";
            case SEXTUPLET: return "sextuplet";
        }
        return "none";
    }

    public static TupletType tupletTypeFromString(String tupletTypeStr) {
        if ("triplet".equalsIgnoreCase(tupletTypeStr)) {
            return TupletType.TRIPLET;
        } else if ("duplet".equalsIgnoreCase(tupletTypeStr)) {
            return TupletType.DUPLET;
        } else if ("quadruplet".equalsIgnoreCase(tupletTypeStr)) {
            return TupletType.QUADRUPLET;
        } else if ("quintuplet".equalsIgnoreCase(tupletTypeStr)) {
            return TupletType.QUINTUPLET;
        } else if ("sextuplet".equalsIgnoreCase(tupletTypeStr)) {
            return TupletType.SEXTUPLET;
        }

        return TupletType.TUPLET_NONE;
    }

    public static String dynamicsToString(Dynamics dynamics) {
        switch (dynamics) {
            case PPP: return "ppp";
            case PP: return "pp";
            case P: return "p";
            case MP: return "mp";
            case MF: return "mf";
            case F: return "f";
            case FF: return "ff";
            case FFF: return "fff";
        }
        return "none";
    }

    /**
     * Mirrors the dynamic tag names handled in processStartTag. Null or unknown text gives no
     * dynamics.
     */
    static Dynamics dynamicsFromString(String dynamicsStr) {
        if ("ppp".equalsIgnoreCase(dynamicsStr)) {
            return Dynamics.PPP;
        } else if ("pp".equalsIgnoreCase(dynamicsStr)) {
            return Dynamics.PP;
        } else if ("p".equalsIgnoreCase(dynamicsStr)) {
            return Dynamics.P;
        } else if ("mp".equalsIgnoreCase(dynamicsStr)) {
            return Dynamics.MP;
        } else if ("mf".equalsIgnoreCase(dynamicsStr)) {
            return Dynamics.MF;
        } else if ("f".equalsIgnoreCase(dynamicsStr)) {
            return Dynamics.F;
        } else if ("ff".equalsIgnoreCase(dynamicsStr)) {
            return Dynamics.FF;
        } else if ("fff".equalsIgnoreCase(dynamicsStr)) {
            return Dynamics.FFF;
        }
        return Dynamics.DYNAMICS_NONE;
    }

    /**
     * Writes "accento" and "marcato", which are the names read back by articulationFromString, not
     * the accent tag names of the imported document.
     */
    public static String articulationToString(Articulation articulation) {
        switch (articulation) {
            case STACCATO: return "staccato";
            case STACCATISSIMO: return "staccatissimo";
            case ACCENTO: return "accento";
            case MARCATO: return "marcato";
            case TENUTO: return "tenuto";
            case FERMATA: return "fermata";
        }
        return "none";
    }

    static Articulation articulationFromString(String articulationStr) {
        if ("staccato".equalsIgnoreCase(articulationStr)) {
            return Articulation.STACCATO;
        } else if ("staccatissimo".equalsIgnoreCase(articulationStr)) {
            return Articulation.STACCATISSIMO;
        } else if ("accento".equalsIgnoreCase(articulationStr)) {
            return Articulation.ACCENTO;
        } else if ("marcato".equalsIgnoreCase(articulationStr)) {
            return Articulation.MARCATO;
        } else if ("tenuto".equalsIgnoreCase(articulationStr)) {
            return Articulation.TENUTO;
        } else if ("fermata".equalsIgnoreCase(articulationStr)) {
            return Articulation.FERMATA;
        }

        return Articulation.ARTICULATION_NONE;
    }

    /**
     * Encodes the start and end of crescendo and diminuendo as separate values; anything else is
     * written as "none" and read back as no gradual change.
     */
    public static String gradualChangeToString(GradualChange gradualChange) {
        switch (gradualChange) {
            case CRESCENDO_START: return "crescendo-start";
            case CRESCENDO_END: return "crescendo-end";
            case DIMINUENDO_START: return "diminuendo-start";
            case DIMINUENDO_END: return "diminuendo-end";
        }
        return "none";
    }

    static GradualChange gradualChangeFromString(String gradualChangeStr) {
        if ("crescendo-start".equalsIgnoreCase(gradualChangeStr)) {
            return GradualChange.CRESCENDO_START;
        } else if ("crescendo-end".equalsIgnoreCase(gradualChangeStr)) {
            return GradualChange.CRESCENDO_END;
        } else if ("diminuendo-start".equalsIgnoreCase(gradualChangeStr)) {
            return GradualChange.DIMINUENDO_START;
        } else if ("diminuendo-end".equalsIgnoreCase(gradualChangeStr)) {
            return GradualChange.DIMINUENDO_END;
        }

        return GradualChange.GRADUAL_CHANGE_NONE;
    }

    /**
     * Only the two octave signs have names; every other value is written as "none", and
     * octaveSignFromString returns no sign for it.
     */
    public static String octaveSignToString(OctaveSign octaveSign) {
        switch (octaveSign) {
            case O8VA: return "8va";
            case O8VB: return "8vb";
        }
        return "none";
    }

    static OctaveSign octaveSignFromString(String octaveSignStr) {
        if ("8va".equalsIgnoreCase(octaveSignStr)) {
            return OctaveSign.O8VA;
        } else if ("8vb".equalsIgnoreCase(octaveSignStr)) {
            return OctaveSign.O8VB;
        }

        return OctaveSign.OCTAVE_SIGN_NONE;
    }

    public static String ornamentToString(Ornament ornament) {
        switch (ornament) {
            case REGULAR_TURN: return "regular-turn";
            case INVERTED_TURN: return "inverted-turn";
            case UPPER_MORDENT: return "upper-mordent";
            case LOWER_MORDENT: return "lower-mordent";
            case TRILL: return "trill";
            case PORTAMENTO: return "portamento";
            case GLISSANDO: return "glissando";
            case ARPEGGIO: return "arpeggio";
            case TREMOLO: return "tremolo";
            case CONNECTED_TREMOLO: return "connected-tremolo";
        }
        return "none";
    }

    /**
     * Case-insensitive inverse of ornamentToString. It covers portamento and connected tremolo,
     * which the importer never sets.
     */
    public static Ornament ornamentFromString(String ornamentStr) {
        if ("regular-turn".equalsIgnoreCase(ornamentStr)) {
            return Ornament.REGULAR_TURN;
        } else if ("inverted-turn".equalsIgnoreCase(ornamentStr)) {
            return Ornament.INVERTED_TURN;
        } else if ("upper-mordent".equalsIgnoreCase(ornamentStr)) {
            return Ornament.UPPER_MORDENT;
        } else if ("lower-mordent".equalsIgnoreCase(ornamentStr)) {
            return Ornament.LOWER_MORDENT;
        } else if ("trill".equalsIgnoreCase(ornamentStr)) {
            return Ornament.TRILL;
        } else if ("portamento".equalsIgnoreCase(ornamentStr)) {
            return Ornament.PORTAMENTO;
        } else if ("glissando".equalsIgnoreCase(ornamentStr)) {
            return Ornament.GLISSANDO;
        } else if ("arpeggio".equalsIgnoreCase(ornamentStr)) {
            return Ornament.ARPEGGIO;
        } else if ("tremolo".equalsIgnoreCase(ornamentStr)) {
            return Ornament.TREMOLO;
        } else if ("connected-tremolo".equalsIgnoreCase(ornamentStr)) {
            return Ornament.CONNECTED_TREMOLO;
        }

        return Ornament.ORNAMENT_NONE;
    }

    /**
     * The slur start and end are written with a "slur-" prefix, which slurTypeFromString expects.
     * Anything else reads back as no slur.
     */
    public static String slurTypeToString(SlurType slurType) {
        switch (slurType) {
            case SLUR_START: return "slur-start";
            case SLUR_END: return "slur-end";
        }

        return "none";
    }

    public static SlurType slurTypeFromString(String slurTypeStr) {
        if ("slur-start".equalsIgnoreCase(slurTypeStr)) {
            return SlurType.SLUR_START;
        } else if ("slur-end".equalsIgnoreCase(slurTypeStr)) {
            return SlurType.SLUR_END;
        }

        return SlurType.SLUR_NONE;
    }

    /**
     * The short forms "acci" and "appo" are what graceNoteTypeFromString accepts; other values
     * round-trip to no grace type.
     */
    public static String graceNoteTypeToString(GraceNoteType graceNoteType) {
        switch (graceNoteType) {
            case GRACE_NOTE_ACCI: return "acci";
            case GRACE_NOTE_APPO: return "appo";
        }

        return "none";
    }

    static GraceNoteType graceNoteTypeFromString(String graceNoteTypeStr) {
        if ("acci".equalsIgnoreCase(graceNoteTypeStr)) {
            return GraceNoteType.GRACE_NOTE_ACCI;
        } else if ("appo".equalsIgnoreCase(graceNoteTypeStr)) {
            return GraceNoteType.GRACE_NOTE_APPO;
        }

        return GraceNoteType.GRACE_NOTE_NONE;
    }
}
