/*
 * Converts a MusicXML document into a Score by streaming it through an XmlPullParser: parseScore
 * runs the event loop and hands every start tag to handleStartTag and every end tag to
 * handleEndTag. The start handler mostly stores element text and attribute values in the public
 * fields. The end tag of the enclosing element (note, measure, attributes, direction,
 * midi-instrument, part and others) turns those stored values into Staff, Measure, Chord and Note
 * objects and then resets them. The fields are therefore one mutable state shared by both
 * handlers, and the code relies on MusicXML element order, for example a harmony or direction
 * being read before the note it applies to. Once the loop ends, parseScore makes several passes
 * over every staff: it copies swing and clef settings, derives the score-wide key, tempo and time
 * signature, spreads octave shifts, raises tenor parts, clamps pitches and checks tab string data.
 */
package app.loops;

import app.model.Accidental;
import app.model.Articulation2;
import app.model.BarlineType;
import app.model.BeamGrouping;
import app.model.BendRelease;
import app.model.Chord;
import app.model.ChordSymbol;
import app.model.DrumMap;
import app.model.DynamicsLevel;
import app.model.Duration;
import app.model.FillType;
import app.model.FingeringSolver;
import app.model.GradualChange;
import app.model.GridKey;
import app.model.InstrumentTables;
import app.model.Instrument;
import app.model.JumpDirection;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.NoteHead;
import app.model.NoteType;
import app.model.Ornament;
import app.model.OctaveSign;
import app.model.PedalType;
import app.model.Placement;
import app.model.PlayingTechnique;
import app.model.QuantizeMode;
import app.model.ScoreRect;
import music.Localization;
import app.model.Score;
import app.model.Staff;

import app.ui3.AppSettings;
import app.util.ListUtils;
import v4.TextBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses MusicXML files into a {@link app.model.Score} internal object.
 */
public final class MusicXmlParser {
    /**
     * Filled while inside a credit element; at the credit end tag a type of "title" copies the
     * words to score.name and "subtitle" copies them to score.extraInfo, then both fields are
     * cleared.
     */
    public String creditType = null;
    public String creditWords = null;
    /**
     * Staff that measures and instrument settings go to. A score-part start sets it to a newly
     * added staff so midi-instrument data can configure it; a part start points it again at
     * score.tracks[partIndex], because that staff was created earlier when its score-part was
     * read.
     */
    public Staff currentPart = null;
    public String partName = null;
    /**
     * True between a midi-instrument start and end tag. It lets a pan element count only inside
     * midi-instrument, and keeps an instrument-name read there from replacing instrumentName or
     * being matched against DrumMap.
     */
    public boolean inMidiInstrument = false;
    /**
     * Maps a midi-instrument id to its midi-unpitched number. Entries are added only for parts on
     * MIDI channel 10; at a drum note's end tag the number found for the note's instrument id
     * replaces the default piece id.
     */
    public final HashMap unpitchedByInstrument = new HashMap();
    /**
     * Maps a score-instrument id to the index DrumMap.indexOfNameIgnoreCase returned for its
     * instrument name; a drum note whose instrument id is found here takes that index as its
     * pitch.
     */
    public final HashMap instrumentKindById = new HashMap();
    /**
     * Id of the latest score-instrument. The next instrument-name read outside midi-instrument
     * uses it as the key into instrumentKindById and then clears it, so each id is paired with at
     * most one name.
     */
    public String scoreInstrumentId;
    public String midiInstrumentId = null;
    public String midiChannel = null;
    public String midiProgram = null;
    public String midiUnpitched = null;
    public String midiPan = null;
    /**
     * Index into score.tracks of the staff the next part element fills. Parts are matched to
     * staves purely by position. The index advances by 2 for sustainable instruments, because the
     * midi-instrument end tag appended a companion F-clef staff after such a staff.
     */
    public int partIndex = 0;
    /**
     * Companion staff for a sustainable instrument, the track right after currentPart, or null.
     * Each measure start adds a parallel Measure to it, and chords whose staff number is not 1 are
     * placed in that measure at the measure end.
     */
    public Staff secondPart = null;
    /**
     * Measure built before currentMeasure. It is set from currentMeasure at every measure start
     * and never reset between parts, so for the first measure of a later part it is the last
     * measure of the previous part. Key, time, clef and tempo fall back to it when a measure does
     * not state them.
     */
    public Measure previousMeasure = null;
    public Measure currentMeasure = null;
    /**
     * Non-grace chords that started on staff 1 in the current measure, in document order; at the
     * measure end assignBeamLevels sorts them into the measure's two layers, then the list is
     * cleared.
     */
    public final ArrayList measureVoiceOne = new ArrayList();
    public Measure previousSecondPartMeasure = null;
    public Measure currentSecondPartMeasure = null;
    /**
     * Same as measureVoiceOne, for chords on any staff number other than 1; they are placed only
     * when a companion measure exists.
     */
    public final ArrayList measureVoiceTwo = new ArrayList();
    /**
     * Text of the transpose element's chromatic child. At the attributes end a non-zero value
     * turns off score.useConcertPitch, and the value is stored in currentPart.index.
     */
    public String chromaticText = null;
    /**
     * Set at each measure start and cleared at the measure end, not by the attributes element
     * itself, so every attributes element inside a measure, including a second one, is applied at
     * its end tag.
     */
    public boolean inAttributes = false;
    /**
     * Whether the current measure already has key, time and clef. It is set by the attributes end
     * tag, or by the first note end tag, which copies them from the previous measure when the
     * measure had no attributes.
     */
    public boolean attributesApplied = false;
    /**
     * Key, time-symbol, beats and beat-type texts captured inside attributes until the attributes
     * end tag applies them to the measure and clears them.
     */
    public String fifthsText = null;
    public String timeSymbol = null;
    public String beatsText = null;
    public String beatType = null;
    public boolean inClef = false;
    /**
     * Number attribute of the clef being read, 1 when absent. A value of 1 sends the sign to
     * clefSign and allows clef-octave-change; any other value sends the sign to clefSignSecond.
     */
    public int clefNumber = 0;
    public String clefSign = null;
    public String clefSignSecond = null;
    /**
     * Pedal mark waiting for the next new chord. At that chord's note end it is moved onto the
     * chord and reset to PEDAL_NONE, so it never carries over to a second chord.
     */
    public PedalType pedalType = PedalType.PEDAL_NONE;
    /**
     * Set by a pedal of type change. At the direction end it marks the last chord on the
     * direction's staff with PEDAL_LINE_STOP, while pedalType already holds PEDAL_LINE_START for
     * the next chord, giving a stop followed by a restart.
     */
    public boolean pedalChange = false;
    /**
     * Keyed by staff number, it holds the last non-grace chord started on that staff; the
     * pedal-change handling uses it to find which chord ends the pedal line.
     */
    public final HashMap notesByVoice = new HashMap();
    /**
     * Name from an instrument-name element outside midi-instrument. Together with partName it
     * decides whether a guitar program becomes a ukulele or mandolin, and it is cleared at each
     * score-part end.
     */
    public String instrumentName = null;
    /**
     * Set when a clef with sign TAB is read on the first staff (tabSignFirst) or another staff
     * (tabSignSecond) of a part. They choose the part's repeat count and how string numbers are
     * stored, and are reset at the part end.
     */
    public boolean tabSignFirst = false;
    public boolean tabSignSecond = false;
    /**
     * True between staff-details start and end; tuning and capo elements are read only while it is
     * set.
     */
    public boolean inStaffDetails = false;
    /**
     * Line number and pitch spelling of one staff-tuning element, combined into a pitch number at
     * its end tag and then reset.
     */
    public int tuningLine = 0;
    public String tuningStep = null;
    public String tuningAlter = null;
    public String tuningOctave = null;
    /**
     * Maps a string line number to its tuned pitch, counted as (octave + 1) * 12 plus the semitone
     * of the letter plus the rounded alter. matchTuningName compares it against InstrumentTables
     * tunings at the part end, and it is cleared afterwards.
     */
    public final HashMap tuningPitches = new HashMap();
    /**
     * Capo fret from staff-details; applied with setSemitones at the part end only for plain
     * guitars, and reset to 0 for the next part.
     */
    public int capo = 0;
    /**
     * Set when clef number 1 has a negative clef-octave-change. A note on a G-clef staff then has
     * its written octave raised by one before the step index is computed, for example octave 3 is
     * treated as 4.
     */
    public boolean clefOctaveDown = false;
    /**
     * Raw string element text of the note, and the fret text. At the note end they decide whether
     * the string number goes into the note's comment, into its staff field, or into
     * pendingFingerings.
     */
    public String stringNumber = null;
    public String fretText = null;
    /**
     * Maps staff * 100 + voice to the summed duration of the non-grace chords already started for
     * that staff and voice in the current measure. The value before each addition is that chord's
     * onset. Cleared at the measure end.
     */
    public final HashMap voiceDurationTotals = new HashMap();
    /**
     * Identity map from each non-grace Chord to its onset within the measure, so two chords stay
     * separate whatever their equals method says. Used to pair a tab string number from the second
     * staff with the chord at the same onset.
     */
    public final IdentityHashMap noteIndexByNote = new IdentityHashMap();
    /**
     * Identity map from each pitched Note to its "step|octave" text, built from the written step
     * and octave; pending fingerings carry the same key to pick the matching note in a chord.
     */
    public final IdentityHashMap keyByNote = new IdentityHashMap();
    /**
     * Entries of {onset, step|octave key, string number} for tab notes on the second staff. They
     * are resolved against the first staff's notes at the measure end and cleared there whether
     * matched or not.
     */
    public final ArrayList pendingFingerings = new ArrayList();
    /**
     * Type attribute of a wedge inside the current direction, acted on and cleared at the
     * direction end.
     */
    public String wedgeType = null;
    /**
     * For each staff, the Change field is a one-shot wedge start handed to the next new chord of
     * that staff and then reset. The State field keeps the last started wedge, so a later stop can
     * still tell which kind is ending.
     */
    public GradualChange firstStaffGradualChange;
    public GradualChange firstStaffGradualState;
    public GradualChange secondStaffGradualChange;
    public GradualChange secondStaffGradualState;
    /**
     * Context flags for the element being read: bar-style is kept only inside a barline, and
     * segno, coda and words count only inside direction-type.
     */
    public boolean inBarline;
    public String barStyle;
    public boolean inDirection;
    public boolean inDirectionType;
    /**
     * Last words text in the current measure that no tempo or technique rule claimed; at the
     * measure end it is looked up with parseJumpMarkCode.
     */
    public String wordsText;
    /**
     * Swing settings collected between swing start and end; applySwingTiming turns them into score
     * swing or a per-measure beam grouping.
     */
    public boolean inSwing;
    public boolean swingStraight;
    public String swingFirst;
    public String swingSecond;
    public String swingType;
    /**
     * Chord most recently created by a note end tag. Following notes with a chord element are
     * added to it, and pedal stops, wedge stops and drum sticking are applied to it; it keeps its
     * value across measures.
     */
    public Chord currentBeat;
    public boolean inNote;
    /**
     * Note created at each note start and filled from the note's children. At the note end it is
     * added to currentBeat, except for rests, where it is set to null.
     */
    public Note currentNoteHead;
    /**
     * inChord marks a note that joins the previous chord instead of starting one. inRest marks a
     * rest, and restMeasure a rest with a measure attribute, which becomes a whole-note rest.
     */
    public boolean inChord;
    public boolean inRest;
    public boolean restMeasure;
    /**
     * Set by a tie of type stop; the new chord's slurred flag copies it.
     */
    public boolean tieStop;
    /**
     * Id from the note's instrument element. It is used only for drum notes, to look up the piece
     * in unpitchedByInstrument and instrumentKindById.
     */
    public String instrumentId;
    /**
     * Texts of the current note's children, reset at every note end. staffText can also come from
     * a direction, where it chooses the staff for pedal and wedge marks.
     */
    public String stepText;
    public String octaveText;
    public String accidentalText;
    public String durationText;
    public String noteTypeText;
    public String voiceText;
    public String staffText;
    public String fingeringText;
    public String actualNotesText;
    public String normalNotesText;
    /**
     * inLyric gates the text element; lyricNumber is the lyric's number attribute, 1 when absent.
     */
    public boolean inLyric;
    public String lyricText;
    public int lyricNumber;
    /**
     * Syllables for the current note, indexed by lyric number minus one. Missing lower numbers are
     * padded with empty strings at the lyric end. The list is copied into the chord of a non-rest
     * note and cleared at each note end.
     */
    public final ArrayList lyricSyllables;
    public boolean inGrace;
    /**
     * Grace chords waiting for the next non-grace chord, which takes them all into its own grace
     * list; they never enter the measure lists or the onset counts themselves.
     */
    public final ArrayList graceNotes;
    /**
     * Harmony parts read from a harmony element. They are applied to the next non-grace note that
     * starts a chord as a ChordSymbol, and cleared at every note end.
     */
    public String rootStep;
    public String rootAlter;
    public String bassStep;
    public String bassAlter;
    public String harmonyKind;
    public String degreeValue;
    public String degreeAlter;
    public String degreeType;
    /**
     * One GridKey per completed degree element. At the note end the list feeds
     * ChordSymbol.findTypeId and is then replaced by a new list rather than cleared.
     */
    public ArrayList harmonyDegrees;
    /**
     * Dynamic from the last of the eight dynamics tags read since the previous note end; copied to
     * the next new chord.
     */
    public DynamicsLevel dynamics;
    /**
     * Value TextBuilder.wordCode returned for the last tag it coded. A value of 1 means none, and
     * a 0 is stored as 1 in the chord's sforzando field.
     */
    public int noteTypeCode;
    /**
     * 1 for none, 2 after a breath-mark, 3 after a caesura; a 0 would also be stored as 1.
     */
    public int breathMarkCode;
    /**
     * Accidental from an accidental-mark inside ornaments, copied to the chord's
     * ornamentAccidental.
     */
    public Accidental accidentalMark;
    /**
     * True inside articulations; staccato, accent, scoop, falloff, stress and similar tags count
     * only while it is set.
     */
    public boolean inArticulations;
    /**
     * Articulations of the current note, copied to the new chord and cleared at each note end;
     * fermata is added even outside articulations.
     */
    public final ArrayList articulationList;
    /**
     * Octave-shift sign for the next new chord. It is reset at every note end, so during parsing
     * only the chord after an octave-shift start carries the sign.
     */
    public OctaveSign octaveShift;
    /**
     * Set by an octave-shift stop when no sign is pending. The next new chord is then put in
     * octaveShiftNotes for the post-pass in parseScore that spreads the earlier sign up to it.
     */
    public boolean octaveShiftStopped;
    public final ArrayList octaveShiftNotes;
    /**
     * Per-note ornament, playing technique and notehead kind, all reset at each note end. The
     * ornament is always copied to the new chord; technique and notehead kind are copied only when
     * not at their neutral value.
     */
    public boolean inOrnaments;
    public Ornament ornament;
    public PlayingTechnique technique;
    public NoteHead noteheadKind;
    /**
     * Trimmed notehead text, whether any notehead had parentheses, and whether the stem was none.
     * For drum parts these select the piece, and parentheses also mark the drum note tied.
     */
    public String noteheadType;
    public boolean noteheadParenthesized;
    public boolean stemHidden;
    /**
     * Space-joined texts of all other-technical elements of the note; drum note ends look for
     * bell, center, edge and choke in it.
     */
    public String technicalText;
    /**
     * Whether the tremolo type is unmeasured, and the tremolo element's text giving the mark
     * count; both are combined with the note's flags at the note end.
     */
    public boolean tremoloUnmeasured;
    public String tremoloText;
    /**
     * Set by a tied element of type let-ring; the drum note is then marked hidden.
     */
    public boolean tiedLetRing;
    /**
     * Bend-alter values of the note; only the first one chooses the bend size, while the release
     * and pre-bend flags select the release forms.
     */
    public final ArrayList bendAlters;
    public boolean hasRelease;
    public boolean hasPreBend;
    public boolean inBend;
    /**
     * Scoop gives BELOW and plop gives ABOVE as slide-in; falloff, doit and a non-wavy slide start
     * set the slide-out direction.
     */
    public Placement scoopPlop;
    public JumpDirection slideDirection;
    /**
     * Set by an other-notation of strum. The chord's ornament becomes a strum, downward only when
     * the ornament was ARPEGGIO_DOWN.
     */
    public boolean strum;
    /**
     * Set by a non-trill wavy-line stop; the vibrato bits stay in notationFlags for the next chord
     * and are then cleared.
     */
    public boolean wavyLineStop;
    /**
     * Value of the last position marking parsed by applyPlayingTechnique. It persists across notes
     * and is copied to each new chord as barre, clamped to 0..24. A dashes stop numbered 3 or
     * without a number clears it.
     */
    public int romanNumeral;
    /**
     * Bit set carried across notes and ORed into each new chord's spanMarks. Words set single
     * bits: let ring 1, palm mute 2, pizz 16, con sord 32, una corda 524288, près de la table
     * 1048576, étouffé 2097152. Sul ponticello, sul tasto and col legno share the mask 448, so
     * only one is set. Wavy lines use 4, 8 and 262144, and the masks 65024 and 196608 hold text
     * and rit/accel markings.
     */
    public int notationFlags;
    /**
     * pendingTextFlags holds a drum words marking, and pendingBracketFlags a rit (65536) or accel
     * (131072) marking. A following dashes start moves them into notationFlags to last until a
     * dashes stop; otherwise only the next new chord receives them.
     */
    public int pendingTextFlags;
    public int pendingBracketFlags;
    /**
     * Set by a-tempo words and given to the next new chord only.
     */
    public boolean aTempoPending;
    /**
     * Number attribute of the open trill wavy line, and whether its stop was seen. The trill bit
     * is cleared after the next chord receives it, so the chord at the stop still shows the line.
     */
    public String wavyLineNumber;
    public boolean wavyLineEnd;
    /**
     * Encoded harp pedal state for the next new chord, 0 for none; harp-pedals starts it and each
     * pedal-alter updates one step.
     */
    public int harpPedalsState;
    /**
     * Upper-case pedal-step text, matched against ChordSymbol.STEP_NAMES by the following
     * pedal-alter.
     */
    public String pedalStep;
    /**
     * One more than the number of dot elements read for the note, capped at 3, and reset to 1 at
     * each note end.
     */
    public int dotCount;
    /**
     * Set at each grace start, 2 when slash is yes and 3 otherwise, and copied to the grace chord.
     */
    public int graceNoteType;
    /**
     * Score being built; created by parseScore and filled by both handlers.
     */
    public Score score;

    /**
     * Starts the per-note fields at the same neutral values the note end tag restores, so the
     * first note is read from the same baseline as later ones. For example, dotCount, noteTypeCode
     * and breathMarkCode start at 1 and the enums at their NONE members.
     */
    public MusicXmlParser() {
        firstStaffGradualChange = GradualChange.GRADUAL_CHANGE_NONE;
        firstStaffGradualState = GradualChange.GRADUAL_CHANGE_NONE;
        secondStaffGradualChange = GradualChange.GRADUAL_CHANGE_NONE;
        secondStaffGradualState = GradualChange.GRADUAL_CHANGE_NONE;
        inBarline = false;
        barStyle = null;
        inDirection = false;
        inDirectionType = false;
        wordsText = null;
        inSwing = false;
        swingStraight = false;
        swingFirst = null;
        swingSecond = null;
        swingType = null;
        currentBeat = null;
        inNote = false;
        currentNoteHead = null;
        inChord = false;
        inRest = false;
        restMeasure = false;
        tieStop = false;
        instrumentId = null;
        stepText = null;
        octaveText = null;
        accidentalText = null;
        durationText = null;
        noteTypeText = null;
        voiceText = null;
        staffText = null;
        fingeringText = null;
        actualNotesText = null;
        normalNotesText = null;
        inLyric = false;
        lyricText = null;
        lyricNumber = 0;
        lyricSyllables = new ArrayList();
        inGrace = false;
        graceNotes = new ArrayList();
        rootStep = null;
        rootAlter = null;
        bassStep = null;
        bassAlter = null;
        harmonyKind = null;
        degreeValue = null;
        degreeAlter = null;
        degreeType = null;
        harmonyDegrees = new ArrayList();
        dynamics = DynamicsLevel.DYNAMICS_NONE;
        noteTypeCode = 1;
        breathMarkCode = 1;
        accidentalMark = Accidental.NONE;
        inArticulations = false;
        articulationList = new ArrayList();
        octaveShift = OctaveSign.OCTAVE_SIGN_NONE;
        octaveShiftStopped = false;
        octaveShiftNotes = new ArrayList();
        inOrnaments = false;
        ornament = Ornament.ORNAMENT_NONE;
        technique = PlayingTechnique.TECHNIQUE_NONE;
        noteheadKind = NoteHead.NORMAL;
        bendAlters = new ArrayList();
        hasRelease = false;
        hasPreBend = false;
        inBend = false;
        scoopPlop = Placement.NONE;
        slideDirection = JumpDirection.NONE;
        strum = false;
        wavyLineStop = false;
        romanNumeral = 0;
        notationFlags = 0;
        pendingTextFlags = 0;
        pendingBracketFlags = 0;
        aTempoPending = false;
        wavyLineNumber = null;
        wavyLineEnd = false;
        harpPedalsState = 0;
        pedalStep = null;
        dotCount = 1;
        graceNoteType = 1;
    }

    /**
     * Matches MusicXML accidental words ignoring case. "double-sharp" and "flat-flat" give the
     * double forms. Any other text, including null, gives NONE, because equalsIgnoreCase(null) is
     * false.
     */
    public static Accidental parseAccidental(String text) {
        if ("sharp".equalsIgnoreCase(text)) {
            return Accidental.SHARP;
        }
        if ("flat".equalsIgnoreCase(text)) {
            return Accidental.FLAT;
        }
        if ("natural".equalsIgnoreCase(text)) {
            return Accidental.NATURAL;
        }
        if ("double-sharp".equalsIgnoreCase(text)) {
            return Accidental.DOUBLE_SHARP;
        }
        return "flat-flat".equalsIgnoreCase(text) ? Accidental.DOUBLE_FLAT : Accidental.NONE;
    }

    /**
     * Returns a diatonic staff-step index counted from a base octave chosen by the clef: 1 for F,
     * 2 for C, and 3 for G or any other non-neutral clef. For example, a G-clef note in octave 4
     * whose letter is at position 2 of Note.LETTER_NAMES gives (4 - 3) * 7 + 2 = 9. A neutral clef
     * returns 0 without reading the octave. A letter not in the table counts as position 0, and an
     * octave that is not an integer throws NumberFormatException.
     */
    public static int computeStepIndex(String step, String octaveText, Mood clef) {
        if (clef == Mood.NEUTRAL) {
            return 0;
        } else {
            int octave = Integer.parseInt(octaveText);
            int octaveShift;
            if (clef == Mood.F) {
                octaveShift = 1;
            } else if (clef == Mood.C) {
                octaveShift = 2;
            } else {
                octaveShift = 3;
            }

            int stepNumber = 0;

            // Case-insensitive search over the seven letters, stopping at the first match.
            for (int i = 0; i < 7; ++i) {
                if (Note.LETTER_NAMES[i].equalsIgnoreCase(step)) {
                    stepNumber = i;
                    break;
                }
            }

            return (octave - octaveShift) * 7 + stepNumber;
        }
    }

    /**
     * Case-insensitive mapping of MusicXML type words; null or any unlisted text falls back to
     * QUARTER.
     */
    public static NoteType parseNoteType(String text) {
        if ("whole".equalsIgnoreCase(text)) {
            return NoteType.WHOLE;
        } else if ("half".equalsIgnoreCase(text)) {
            return NoteType.HALF;
        } else if ("quarter".equalsIgnoreCase(text)) {
            return NoteType.QUARTER;
        } else if ("eighth".equalsIgnoreCase(text)) {
            return NoteType.EIGHTH;
        } else if ("16th".equalsIgnoreCase(text)) {
            return NoteType.SIXTEENTH;
        } else if ("32nd".equalsIgnoreCase(text)) {
            return NoteType.T32TH;
        } else {
            return "64th".equalsIgnoreCase(text) ? NoteType.S64TH : NoteType.QUARTER;
        }
    }

    /**
     * Keeps every pitch of a non-rest chord within 0 .. limit - 1, then does the same for each
     * grace chord. parseScore passes 33 for neutral staves and 29 otherwise, so a pitch of 30 on a
     * G staff becomes 28. Rests are skipped, along with any grace chords they hold.
     */
    public static void clampPitches(int limit, Chord chord) {
        if (!chord.isRest()) {
            Iterator it = chord.notes.iterator();

            while (it.hasNext()) {
                Note note = (Note) it.next();
                if (note.pitch < 0) {
                    note.pitch = 0;
                } else if (note.pitch >= limit) {
                    note.pitch = (byte) (limit - 1);
                }
            }

            if (chord.graceNotes != null && chord.graceNotes.size() > 0) {
                it = chord.graceNotes.iterator();

                while (it.hasNext()) {
                    clampPitches(limit, (Chord) it.next());
                }
            }
        }

    }

    /**
     * Exact, case-sensitive match of words text to a jump code; anything else gives 1, which the
     * measure end treats as no jump. Codes 2 and 3 are not produced here, because segno and coda
     * elements set them directly, and the measure end keeps them when the words yield 1.
     */
    public static int parseJumpMarkCode(String text) {
        byte code;
        switch (text) {
            case "fine":
                code = 5;
                break;
            case "to coda":
                code = 4;
                break;
            case "da segno":
                code = 7;
                break;
            case "segno":
                code = 2;
                break;
            case "da capo":
                code = 6;
                break;
            case "coda":
                code = 3;
                break;
            case "DS al fine":
                code = 9;
                break;
            case "DS al coda":
                code = 11;
                break;
            case "DC al fine":
                code = 8;
                break;
            case "DC al coda":
                code = 10;
                break;
            default:
                code = 1;
                break;
        }
        return code;
    }

    /**
     * Splits a measure's chords by voice. The smallest voice number becomes layer 1 in
     * measure.notes, the next larger number becomes layer 2 in measure.auxNotes, and a chord in
     * any third voice is added to neither list. For voices 1, 2 and 5, voice 5 is dropped; for
     * voices 5 and 6, voice 5 becomes layer 1 and voice 6 layer 2. An empty list adds nothing, and
     * a single voice leaves auxNotes untouched.
     */
    public static void assignBeamLevels(Measure measure, ArrayList measureChords) {
        int minBeamLevel = 100;
        Iterator it = measureChords.iterator();

        int nextBeamLevel;
        // First pass: the lowest voice number present.
        while (it.hasNext()) {
            nextBeamLevel = ((Chord) it.next()).layer;
            minBeamLevel = Math.min(minBeamLevel, nextBeamLevel);
        }

        nextBeamLevel = 100;
        Iterator overwriteIt = measureChords.iterator();

        // Second pass: the smallest voice strictly above the lowest, left at 100 when there is
        // none.
        while (overwriteIt.hasNext()) {
            byte quarterLevel = ((Chord) overwriteIt.next()).layer;
            if (quarterLevel > minBeamLevel) {
                nextBeamLevel = Math.min(nextBeamLevel, quarterLevel);
            }
        }

        it = measureChords.iterator();

        // Order within each layer follows the document order of measureChords.
        while (it.hasNext()) {
            Chord chord = (Chord) it.next();
            if (chord.layer == minBeamLevel) {
                chord.layer = 1;
                measure.notes.add(chord);
            } else if (chord.layer == nextBeamLevel) {
                chord.layer = 2;
                measure.auxNotes.add(chord);
            }
        }

    }

    /**
     * Reads the text content of the element whose start tag is current. With text, it returns that
     * text, and nextTag moves onto the element's end tag; for an empty element, next lands on the
     * end tag and "" is returned. Either way the end tag is consumed here, so handleEndTag is
     * never called for an element read this way. If a child tag follows instead of text, that
     * event is consumed unhandled, and nextTag throws if anything other than whitespace separates
     * the text from a tag.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = "";
        int eventType = parser.next();
        if (eventType == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }

        return text;
    }

    /**
     * Normalises words by trimming, lower-casing in Locale.US and dropping every dot. So "Rit."
     * and "rall" give 65536, "accel." gives 131072, "a tempo", "Tempo I" and "tempo primo" give
     * -1, and any other text or null gives 0. The positive results are the same bits later stored
     * in pendingBracketFlags; -1 marks a tempo.
     */
    public static int parseTempoChange(String text) {
        if (text == null) {
            return 0;
        } else {
            String word = text.trim().toLowerCase(Locale.US).replace(".", "");
            List rit = Arrays.asList("rit", "ritard", "ritardando", "rall", "rallentando", "ritenuto", "riten");
            if (rit.contains(word)) {
                return 65536;
            } else {
                List accel = Arrays.asList("accel", "accelerando");
                if (accel.contains(word)) {
                    return 131072;
                } else {
                    List aTempo = Arrays.asList("a tempo", "tempo i", "tempo primo");
                    return aTempo.contains(word) ? -1 : 0;
                }
            }
        }
    }

    /**
     * Turns the chord's octave sign into diatonic steps as semitones() / 12 * 7, so 12 semitones
     * give 7 steps and 24 give 14, and integer division drops any part of an octave. The steps are
     * subtracted from every note and the result is held to 0..28; a negative semitone count raises
     * the notes instead. Grace chords are not touched.
     */
    public static void lowerByOctaves(Chord chord) {
        int offset = chord.octaveSign.semitones() / 12 * 7;
        if (offset != 0) {
            Iterator it = chord.notes.iterator();

            while (it.hasNext()) {
                Note note = (Note) it.next();
                note.pitch = (byte) Math.max(0, Math.min(28, note.pitch - offset));
            }

        }
    }

    /**
     * Clears tab string data that solver.canReachFret rejects. A note's comment holds a string
     * number as text, and its staff field holds a string number as an int. A comment that is not a
     * number parses as 0 and is dropped like any value below 1, and a staff value the solver
     * rejects is reset to 0.
     */
    public static void validateFingering(Chord chord, FingeringSolver solver) {
        Iterator srcIt = chord.notes.iterator();

        while (srcIt.hasNext()) {
            Note srcNote = (Note) srcIt.next();
            if (srcNote.comment != null && srcNote.comment.length() > 0) {
                int parsedFret = 0;

                try {
                    parsedFret = Integer.parseInt(srcNote.comment.trim());
                } catch (NumberFormatException e) {
                }

                if (parsedFret < 1 || !solver.canReachFret(parsedFret, srcNote)) {
                    srcNote.comment = null;
                }
            }

            if (srcNote.staff > 0 && !solver.canReachFret(srcNote.staff, srcNote)) {
                srcNote.setStaff(0);
            }
        }

    }

    /**
     * Recognises performance words in a direction and updates notationFlags or romanNumeral. It
     * returns true when the words were consumed and false so the caller keeps them as wordsText.
     * Two normal forms are used: raw is trimmed and lower-cased, and word also drops dots, so
     * "Pizz." matches, but "let ring" and the palm-mute words must match raw exactly. Paired words
     * undo each other: arco clears the pizz bit, senza sord the con sord bit, tre corde the una
     * corda bit, and ord or nat clears the 448 group plus the près de la table and étouffé bits.
     */
    public final boolean applyPlayingTechnique(String text) {
        if (text == null) {
            return false;
        } else {
            String raw = text.trim().toLowerCase(Locale.US);
            String word = raw.replace(".", "").trim();
            if (word.equals("una corda") || word.equals("uc") || word.equals("u c")) {
                this.notationFlags |= 524288;
                return true;
            } else if (!word.equals("tre corde") && !word.equals("tc") && !word.equals("t c") && !word.equals("tutte le corde")) {
                if (raw.equals("let ring")) {
                    this.notationFlags |= 1;
                    return true;
                } else if (!raw.equals("p.m.") && !raw.equals("palm mute")) {
                    word = raw.replace(".", "").trim();
                    if (!word.equals("pizz") && !word.equals("pizzicato")) {
                        if (word.equals("arco")) {
                            this.notationFlags &= -17;
                            return true;
                        } else if (!word.equals("con sord") && !word.equals("con sordino") && !word.equals("con sordini")) {
                            if (!word.equals("senza sord") && !word.equals("senza sordino") && !word.equals("senza sordini")) {
                                if (!word.equals("sul pont") && !word.equals("sul ponticello")) {
                                    if (word.equals("sul tasto")) {
                                        // Sul tasto, sul ponticello and col legno replace one
                                        // another: the mask -449 clears bits 64, 128 and 256
                                        // before the chosen one is set.
                                        this.notationFlags = this.notationFlags & -449 | 128;
                                        return true;
                                    } else if (word.equals("col legno")) {
                                        this.notationFlags = this.notationFlags & -449 | 256;
                                        return true;
                                    } else if (!word.equals("ord") && !word.equals("ordinario") && !word.equals("nat") && !word.equals("naturale")) {
                                        if (!word.equals("pdlt") && !word.equals("p d l t") && !word.equals("près de la table") && !word.equals("pres de la table")) {
                                            if (!word.equals("étouffé") && !word.equals("etouffe") && !word.equals("étouffez") && !word.equals("etouffez")) {
                                                // Matches a position marking: c or b, an optional
                                                // half sign or 1/2, then a Roman numeral made of i,
                                                // v and x, such as "c vii" or "b 1/2 ix". Only the
                                                // numeral is stored; the letter and half mark do not
                                                // change the result.
                                                Pattern tuningPattern = Pattern.compile("^[cb]\\s*(\u00bd|1/2)?\\s*([ivx]+)$");
                                                Matcher matcher = tuningPattern.matcher(raw);
                                                if (matcher.matches()) {
                                                    String roman = matcher.group(2).toUpperCase(Locale.US);
                                                    int value = 0;
                                                    int previous = 0;

                                                    // Reads the numeral right to left, adding each value
                                                    // unless it is smaller than the largest seen so far,
                                                    // in which case it is subtracted. So "ix" gives 10,
                                                    // then 10 - 1 = 9, and "vii" gives 1, 1 + 1 = 2,
                                                    // then 2 + 5 = 7.
                                                    for (int i = roman.length() - 1; i >= 0; --i) {
                                                        char ch = roman.charAt(i);
                                                        int current;
                                                        if (ch == 'I') {
                                                            current = 1;
                                                        } else if (ch == 'V') {
                                                            current = 5;
                                                        } else if (ch == 'X') {
                                                            current = 10;
                                                        } else {
                                                            current = -1;
                                                        }

                                                        if (current < 0) {
                                                            value = 0;
                                                            break;
                                                        }

                                                        if (current < previous) {
                                                            value -= current;
                                                        } else {
                                                            value += current;
                                                            previous = current;
                                                        }
                                                    }

                                                    // A positive value stays in romanNumeral until a
                                                    // dashes stop clears it, and becomes the barre of
                                                    // each following chord.
                                                    if (value > 0) {
                                                        this.romanNumeral = value;
                                                        return true;
                                                    }

                                                    return false;
                                                } else {
                                                    return false;
                                                }
                                            } else {
                                                this.notationFlags |= 2097152;
                                                return true;
                                            }
                                        } else {
                                            this.notationFlags |= 1048576;
                                            return true;
                                        }
                                    } else {
                                        this.notationFlags &= -3146177;
                                        return true;
                                    }
                                } else {
                                    this.notationFlags = this.notationFlags & -449 | 64;
                                    return true;
                                }
                            } else {
                                this.notationFlags &= -33;
                                return true;
                            }
                        } else {
                            this.notationFlags |= 32;
                            return true;
                        }
                    } else {
                        this.notationFlags |= 16;
                        return true;
                    }
                } else {
                    this.notationFlags |= 2;
                    return true;
                }
            } else {
                this.notationFlags &= -524289;
                return true;
            }
        }
    }

    /**
     * Names the part's tuning when the captured staff-tuning pitches cover every string exactly
     * once. Each tuning key of the instrument is tried in the table's order, comparing string line
     * s with pitches[s - 1]. The first full match becomes the part name, with "standard" stored as
     * null. With a missing line, a different count or no match, the name is left alone.
     */
    public final void matchTuningName(Staff part) {
        int strings = InstrumentTables.getStringCount(part.instrument);
        if (!this.tuningPitches.isEmpty() && strings != 0 && this.tuningPitches.size() == strings) {
            String[] keys = InstrumentTables.getTuningKeys(part.instrument);
            int keyCount = keys.length;

            for (int k = 0; k < keyCount; ++k) {
                String key = keys[k];
                if ("standard".equals(key)) {
                    key = null;
                }

                int[] pitches = InstrumentTables.getTuningPitches(part.instrument, key);
                boolean match = true;

                for (int s = 1; s <= strings; ++s) {
                    Integer expected = (Integer) this.tuningPitches.get(s);
                    if (expected == null || expected != pitches[s - 1]) {
                        match = false;
                        break;
                    }
                }

                if (match) {
                    part.setName(key);
                    return;
                }
            }

        }
    }

    /**
     * Applies a swing element to the first track only. The ratio is first * 100 / (first +
     * second), rounded, so first 2 and second 1 give 67; a missing or non-numeric value leaves the
     * score's ratio alone. In the part's first measure the result becomes score.swing and the
     * measure keeps NONE. In later measures the measure's beamGrouping records the change as
     * STRAIGHT, EIGHTH or SIXTEENTH, which parseScore later copies to the other tracks.
     */
    public final void applySwingTiming() {
        if (this.currentMeasure != null && !score.tracks.isEmpty()) {
            if (currentPart == score.tracks.get(0)) {
                QuantizeMode timing = QuantizeMode.OFF;
                if (!swingStraight) {
                    // A swing-type of 16th selects SIXTEENTH; any other or missing type selects
                    // EIGHTH.
                    timing = "16th".equals(swingType == null ? "" : swingType.trim()) ? QuantizeMode.SIXTEENTH : QuantizeMode.EIGHTH;

                    try {
                        int firstLength = swingFirst == null ? 0 : Integer.parseInt(swingFirst.trim());
                        int secondLength = swingSecond == null ? 0 : Integer.parseInt(swingSecond.trim());
                        if (firstLength > 0 && secondLength > 0) {
                            score.setSwingRatio((int) Math.round(firstLength * 100.0 / (firstLength + secondLength)));
                        }
                    } catch (NumberFormatException e) {
                    }
                }

                if (currentPart.bars.size() <= 1) {
                    score.swing = timing;
                    this.currentMeasure.beamGrouping = BeamGrouping.NONE;
                    this.currentMeasure.clef = FillType.NONE;
                } else if (timing == QuantizeMode.OFF) {
                    this.currentMeasure.beamGrouping = BeamGrouping.STRAIGHT;
                } else {
                    this.currentMeasure.beamGrouping = timing == QuantizeMode.SIXTEENTH ? BeamGrouping.SIXTEENTH : BeamGrouping.EIGHTH;
                }
            }

        }
    }

    /**
     * Runs the whole import and returns the finished Score. Only score is created anew here;
     * partIndex and the other fields keep whatever a previous parse on the same instance left. The
     * reader is not closed here.
     */
    public final Score parseScore(BufferedReader input) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes getName return local names, so prefixed tags still match the
        // handlers' comparisons.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        score = new Score();
        score.version = "4.3";
        parser.setInput(input);

        // Only start and end tags are dispatched. Text is pulled by readText inside the start
        // handler, which also advances the parser, so the loop continues after whatever readText
        // consumed.
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                this.handleStartTag(parser);
            } else if (eventType == XmlPullParser.END_TAG) {
                this.handleEndTag(parser);
            }
        }

        // Copies each measure's beam grouping and clef from the first track, where
        // applySwingTiming writes them, to the same measure index of every other track, up to the
        // shorter bar count.
        if (score.tracks.size() >= 2) {
            Staff firstStaff = score.tracks.get(0);

            for (int i = 1; i < score.tracks.size(); ++i) {
                Staff tempPart = score.tracks.get(i);

                for (int bar = 0; bar < tempPart.bars.size() && bar < firstStaff.bars.size(); ++bar) {
                    tempPart.bars.get(bar).setBeamGrouping(firstStaff.bars.get(bar).getBeamGrouping());
                    tempPart.bars.get(bar).setClef(firstStaff.bars.get(bar).getClef());
                }
            }
        }

        // The first track with measures supplies the score's key and its tempo, which measures
        // keep in their width field; each track's own keySignature comes from its first measure.
        boolean accidentalsCopied = false;
        Duration firstMeasureTime = null;
        Duration secondMeasureTime = null;

        Iterator trackIt = score.tracks.iterator();
        while (trackIt.hasNext()) {
            Staff staff = (Staff) trackIt.next();
            if (staff.bars.size() > 0) {
                Measure first = staff.bars.get(0);
                staff.keySignature = first.getAccidentals();
                if (!accidentalsCopied) {
                    score.accidentals = first.getAccidentals();
                    score.tempo = first.width;
                    accidentalsCopied = true;
                }

                if (firstMeasureTime == null) {
                    firstMeasureTime = first.timeSignature;
                }
            }

            // The second measure of the first track with two or more measures supplies the time
            // signature; if no track has a second measure, the first measure found is used.
            if (staff.bars.size() > 1) {
                Measure second = staff.bars.get(1);
                if (secondMeasureTime == null) {
                    secondMeasureTime = second.timeSignature;
                }
            }

            // A staff gets stemsUp as soon as any of its measures has a second layer.
            Iterator barIt = staff.bars.iterator();

            while (barIt.hasNext()) {
                Measure measure = (Measure) barIt.next();
                if (measure.auxNotes.size() > 0) {
                    staff.stemsUp = true;
                }
            }
        }

        if (secondMeasureTime == null) {
            score.timeSignature = firstMeasureTime;
        } else {
            score.timeSignature = secondMeasureTime;
        }

        // Layout values come from AppSettings; style is the rest span of the chosen time
        // signature.
        ScoreRect scoreFormat = new ScoreRect();
        scoreFormat.left = AppSettings.lyricFontSize;
        scoreFormat.top = AppSettings.chordFontSize;
        scoreFormat.bottom = AppSettings.quarterNoteSpace;
        scoreFormat.height = AppSettings.staffSize;
        scoreFormat.baseline = AppSettings.staffHeight;
        scoreFormat.style = Localization.computeRestSpan(score.timeSignature);
        score.format = scoreFormat;

        // Chords after an octave-shift stop inherit the last shift that was active before them
        Iterator shiftIt = this.octaveShiftNotes.iterator();
        // Each recorded chord came right after an octave-shift stop. The chords before it come
        // from the first track whose notesBefore returns any. That list is searched backwards for
        // the nearest chord with a sign, and that sign is written on every chord after it in the
        // list and on the recorded chord itself. This fills the run that the note-end reset left
        // unmarked.
        while (shiftIt.hasNext()) {
            Chord shifted = (Chord) shiftIt.next();
            List measureNotes = Collections.EMPTY_LIST;
            Iterator partIt = score.tracks.iterator();

            while (partIt.hasNext()) {
                Staff tempPart = (Staff) partIt.next();
                measureNotes = tempPart.notesBefore(shifted);
                if (measureNotes.size() > 0) {
                    break;
                }
            }

            if (measureNotes.size() > 0) {
                int index = measureNotes.size() - 1;
                OctaveSign sign = OctaveSign.OCTAVE_SIGN_NONE;

                while (index >= 0) {
                    Chord joinedChord = (Chord) measureNotes.get(index);
                    if (joinedChord.octaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
                        sign = joinedChord.octaveSign;
                        break;
                    }

                    --index;
                }

                if (sign != OctaveSign.OCTAVE_SIGN_NONE) {
                    for (int i = index + 1; i < measureNotes.size(); ++i) {
                        ((Chord) measureNotes.get(i)).octaveSign = sign;
                    }

                    shifted.octaveSign = sign;
                }
            }
        }

        // With signs in place, pitches of signed non-rest chords in both layers are moved by
        // lowerByOctaves; grace chords keep their pitches.
        trackIt = score.tracks.iterator();

        while (trackIt.hasNext()) {
            Staff tempPart = (Staff) trackIt.next();
            Iterator barIt = tempPart.bars.iterator();

            while (barIt.hasNext()) {
                Measure measure = (Measure) barIt.next();
                Iterator chordIt = measure.notes.iterator();

                Chord chord;
                while (chordIt.hasNext()) {
                    chord = (Chord) chordIt.next();
                    if (!chord.isRest() && chord.octaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
                        lowerByOctaves(chord);
                    }
                }

                chordIt = measure.auxNotes.iterator();

                while (chordIt.hasNext()) {
                    chord = (Chord) chordIt.next();
                    if (!chord.isRest() && chord.octaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
                        lowerByOctaves(chord);
                    }
                }
            }
        }

        // Tenor parts are written an octave up
        trackIt = score.tracks.iterator();

        while (trackIt.hasNext()) {
            Staff staff = (Staff) trackIt.next();
            if (staff.instrument == Instrument.TENOR) {
                Iterator barIt = staff.bars.iterator();

                while (barIt.hasNext()) {
                    Measure measure = (Measure) barIt.next();

                    Iterator chordIt = measure.notes.iterator();
                    while (chordIt.hasNext()) {
                        Chord beat = (Chord) chordIt.next();
                        if (!beat.isRest()) {
                            Iterator noteIt = beat.notes.iterator();
                            while (noteIt.hasNext()) {
                                Note note = (Note) noteIt.next();
                                // Seven steps is one octave in the step index, capped at 28 as in
                                // clampPitches, so 25 becomes 28, not 32. Grace chords are not
                                // shifted.
                                int index = note.pitch + 7;
                                if (index >= 29) {
                                    index = 28;
                                }

                                note.pitch = (byte) index;
                            }
                        }
                    }

                    chordIt = measure.auxNotes.iterator();
                    while (chordIt.hasNext()) {
                        Chord beat = (Chord) chordIt.next();
                        if (!beat.isRest()) {
                            Iterator noteIt = beat.notes.iterator();
                            while (noteIt.hasNext()) {
                                Note note = (Note) noteIt.next();
                                int index = note.pitch + 7;
                                if (index >= 29) {
                                    index = 28;
                                }

                                note.pitch = (byte) index;
                            }
                        }
                    }
                }
            }
        }

        trackIt = score.tracks.iterator();

        while (trackIt.hasNext()) {
            Staff staff = (Staff) trackIt.next();
            Iterator barIt = staff.bars.iterator();

            while (barIt.hasNext()) {
                Measure measure = (Measure) barIt.next();
                // Neutral (percussion) staves allow pitches up to 32 and others up to 28. This
                // runs after the octave and tenor passes, so their results are clamped too.
                int limit = measure.staffType == Mood.NEUTRAL ? 33 : 29;
                Iterator chordIt = measure.notes.iterator();

                while (chordIt.hasNext()) {
                    Chord chord = (Chord) chordIt.next();
                    clampPitches(limit, chord);
                }

                chordIt = measure.auxNotes.iterator();

                while (chordIt.hasNext()) {
                    Chord chord = (Chord) chordIt.next();
                    clampPitches(limit, chord);
                }
            }
        }

        trackIt = score.tracks.iterator();

        while (trackIt.hasNext()) {
            Staff staff = (Staff) trackIt.next();
            // Only staves of instruments with strings are checked, and only if some note carries
            // string data in its comment or staff field; the first such note ends the search.
            if (InstrumentTables.getStringCount(staff.instrument) != 0) {
                boolean hasTab = false;
                Iterator barIt = staff.bars.iterator();

                Measure measure;
                while (barIt.hasNext()) {
                    measure = (Measure) barIt.next();

                    for (int layer = 1; layer <= 2 && !hasTab; ++layer) {
                        Iterator chordIt = (layer == 2 ? measure.auxNotes : measure.notes).iterator();

                        while (chordIt.hasNext()) {
                            Chord chord = (Chord) chordIt.next();
                            Iterator noteIt = chord.notes.iterator();

                            while (noteIt.hasNext()) {
                                Note note = (Note) noteIt.next();
                                if (note.comment != null && note.comment.length() > 0 || note.staff > 0) {
                                    hasTab = true;
                                    break;
                                }
                            }

                            if (hasTab) {
                                break;
                            }
                        }
                    }

                    if (hasTab) {
                        break;
                    }
                }

                if (hasTab) {
                    // One FingeringSolver per staff is reused for every chord and grace chord in
                    // both layers.
                    FingeringSolver solver = new FingeringSolver(staff);
                    barIt = staff.bars.iterator();

                    while (barIt.hasNext()) {
                        measure = (Measure) barIt.next();

                        for (int layer = 1; layer <= 2; ++layer) {
                            Iterator chordIt = (layer == 2 ? measure.auxNotes : measure.notes).iterator();

                            while (chordIt.hasNext()) {
                                Chord chord = (Chord) chordIt.next();
                                validateFingering(chord, solver);
                                if (chord.graceNotes != null) {
                                    Iterator graceIt = chord.graceNotes.iterator();

                                    while (graceIt.hasNext()) {
                                        Chord grace = (Chord) graceIt.next();
                                        validateFingering(grace, solver);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // A score without a movement-title or title credit gets a fixed default name.
        if (score.name == null) {
            score.name = "Untitled song";
        }

        return score;
    }

    /**
     * Completes the element whose end tag was reached, turning captured fields into model objects
     * and resetting them. Elements whose start handler called readText never get here, because
     * readText consumes their end tag.
     */
    public final void handleEndTag(XmlPullParser parser) {
        String tag = parser.getName();
        if ("degree".equalsIgnoreCase(tag)) {
            // A degree becomes a GridKey once its value is read. The alter is rounded, so -1.0
            // gives -1, and the type defaults to add. A non-numeric value or alter drops the
            // degree, and all three fields are cleared either way.
            if (this.degreeValue != null) {
                try {
                    int value = Integer.parseInt(this.degreeValue.trim());
                    int alter = 0;
                    if (this.degreeAlter != null) {
                        alter = (int) Math.round(Double.parseDouble(this.degreeAlter.trim()));
                    }

                    String type;
                    if (this.degreeType != null) {
                        type = this.degreeType.trim();
                    } else {
                        type = "add";
                    }

                    this.harmonyDegrees.add(new GridKey(value, alter, type));
                } catch (NumberFormatException e) {
                }
            }

            this.degreeValue = null;
            this.degreeAlter = null;
            this.degreeType = null;
        } else if ("creator".equalsIgnoreCase(tag)) {
            // Nothing to finish for a creator element.
        } else if ("credit".equalsIgnoreCase(tag)) {
            if ("title".equalsIgnoreCase(this.creditType)) {
                score.name = this.creditWords;
            } else if ("subtitle".equalsIgnoreCase(this.creditType)) {
                score.extraInfo = this.creditWords;
            }

            this.creditType = null;
            this.creditWords = null;
        } else if ("score-part".equalsIgnoreCase(tag)) {
            // Cleared here; the part start later selects the staff again by position.
            this.currentPart = null;
            this.instrumentName = null;
        } else if ("midi-instrument".equalsIgnoreCase(tag)) {
            // Needs both channel and program, which are parsed without a guard, so non-numeric
            // text throws NumberFormatException.
            if (this.midiChannel != null && this.midiProgram != null) {
                int channelNumber = Integer.parseInt(this.midiChannel);
                int programNumber = Integer.parseInt(this.midiProgram);
                if (this.midiPan != null) {
                    try {
                        // MusicXML pan is an angle. Values past ±90 are folded back (120 becomes
                        // 60, -135 becomes -45), then divided by 0.9, so 90 maps to 100 and 45
                        // maps to 50. The result goes into the staff's detune setting; an
                        // unreadable pan is ignored.
                        double mxlPan = Double.parseDouble(this.midiPan.trim());
                        if (mxlPan > 90.0) {
                            mxlPan = 180.0 - mxlPan;
                        } else if (mxlPan < -90.0) {
                            mxlPan = -180.0 - mxlPan;
                        }

                        int panValue = (int) Math.round(mxlPan / 0.9);
                        this.currentPart.setDetune(panValue);
                    } catch (NumberFormatException e) {
                    }
                }

                // Channel 10 marks a drum part with a neutral clef; its midi-unpitched number is
                // remembered per midi-instrument id for the notes.
                if (channelNumber == 10) {
                    this.currentPart.setInstrument(Instrument.DRUM);
                    this.currentPart.clef = Mood.NEUTRAL;
                    this.currentPart.transposition = InstrumentTables.nextProgram(programNumber - 1, Instrument.DRUM);
                    if (this.midiInstrumentId != null && this.midiUnpitched != null) {
                        int drumNotehead = Integer.parseInt(this.midiUnpitched);
                        this.unpitchedByInstrument.put(this.midiInstrumentId, drumNotehead);
                    }
                } else {
                    // Programs are 1-based in the file and 0-based in InstrumentTables, so program
                    // 1 is looked up as position 0.
                    int position = programNumber - 1;
                    this.currentPart.setInstrument(InstrumentTables.instrumentForProgram(position));
                    this.currentPart.transposition = InstrumentTables.nextProgram(position, this.currentPart.getInstrument());
                    if (this.currentPart.getInstrument() == Instrument.GUITAR) {
                        // A guitar program is refined by the part and instrument names,
                        // lower-cased and searched for ukulele or mandolin.
                        String text = ((this.partName == null ? "" : this.partName) + " " + (this.instrumentName == null ? "" : this.instrumentName)).toLowerCase(Locale.US);
                        if (text.contains("ukulele")) {
                            this.currentPart.setInstrument(Instrument.UKULELE);
                        } else if (text.contains("mandolin")) {
                            this.currentPart.setInstrument(Instrument.MANDOLIN);
                        }
                    }

                    // A sustainable instrument gets a second, F-clef staff appended after it. That
                    // staff has the same instrument, transposition and detune, plus the score's
                    // current accidentals. The part start relies on this pairing when it advances
                    // partIndex by 2.
                    if (InstrumentTables.isSustainable(this.currentPart.getInstrument())) {
                        this.currentPart.clef = Mood.G;
                        Staff bassPart = new Staff();
                        bassPart.setInstrument(this.currentPart.getInstrument());
                        bassPart.transposition = this.currentPart.getTransposition();
                        bassPart.setDetune(this.currentPart.getDetune());
                        bassPart.clef = Mood.F;
                        bassPart.keySignature = score.getAccidentals();
                        bassPart.accented = true;
                        score.tracks.add(bassPart);
                    } else {
                        // Voice parts are refined only when the part name is exactly Soprano,
                        // Alto, Tenor or Bass, ignoring case; then the instrument's default clef
                        // is used.
                        if (this.currentPart.getInstrument() == Instrument.VOICE) {
                            if ("Soprano".equalsIgnoreCase(this.partName)) {
                                this.currentPart.setInstrument(Instrument.SOPRANO);
                            } else if ("Alto".equalsIgnoreCase(this.partName)) {
                                this.currentPart.setInstrument(Instrument.ALTO);
                            } else if ("Tenor".equalsIgnoreCase(this.partName)) {
                                this.currentPart.setInstrument(Instrument.TENOR);
                            } else if ("Bass".equalsIgnoreCase(this.partName)) {
                                this.currentPart.setInstrument(Instrument.BASS);
                            }
                        }

                        this.currentPart.clef = InstrumentTables.getClef(this.currentPart.getInstrument());
                    }
                }
            }

            // Reset even when channel or program was missing, so the next midi-instrument starts
            // empty.
            this.partName = null;
            this.midiInstrumentId = null;
            this.midiChannel = null;
            this.midiProgram = null;
            this.midiUnpitched = null;
            this.midiPan = null;
            this.inMidiInstrument = false;
        } else if ("clef".equalsIgnoreCase(tag)) {
            this.inClef = false;
        } else if ("staff-tuning".equalsIgnoreCase(tag)) {
            if (this.inStaffDetails && this.tuningLine > 0 && this.tuningStep != null && this.tuningStep.trim().length() > 0 && this.tuningOctave != null) {
                // The letter's position in "C D EF G A B" is its semitone above C: C 0, D 2, E 4,
                // F 5, G 7, A 9, B 11. With step E and octave 2 this gives (2 + 1) * 12 + 4 = 40.
                // A letter not in the string gives -1 and no pitch is stored; a non-numeric octave
                // or alter drops the line.
                int stepIndex = "C D EF G A B".indexOf(this.tuningStep.trim().toUpperCase(Locale.US).charAt(0));

                try {
                    int alter = 0;
                    if (this.tuningAlter != null) {
                        alter = (int) Math.round(Double.parseDouble(this.tuningAlter.trim()));
                    }

                    int octave = Integer.parseInt(this.tuningOctave.trim());
                    if (stepIndex >= 0) {
                        this.tuningPitches.put(this.tuningLine, (octave + 1) * 12 + stepIndex + alter);
                    }
                } catch (NumberFormatException e) {
                }
            }

            this.tuningLine = 0;
            this.tuningStep = null;
            this.tuningAlter = null;
            this.tuningOctave = null;
        } else if ("staff-details".equalsIgnoreCase(tag)) {
            this.inStaffDetails = false;
        } else if ("part".equalsIgnoreCase(tag)) {
            // Only parts whose instrument has strings get tab settings. A TAB clef on the second
            // staff gives repeat count 2 and takes precedence over one on the first staff, which
            // gives 3. The per-part tab, clef-octave, tuning and capo state is reset for every
            // part.
            if (this.currentPart != null && InstrumentTables.getStringCount(this.currentPart.getInstrument()) > 0) {
                if (this.tabSignSecond) {
                    this.currentPart.setRepeatCount(2);
                } else if (this.tabSignFirst) {
                    this.currentPart.setRepeatCount(3);
                }

                this.matchTuningName(this.currentPart);
                if (this.capo > 0 && InstrumentTables.isPlainGuitar(this.currentPart.getInstrument())) {
                    this.currentPart.setSemitones(this.capo);
                }
            }

            this.tabSignFirst = false;
            this.tabSignSecond = false;
            this.clefOctaveDown = false;
            this.tuningPitches.clear();
            this.capo = 0;
        } else if ("measure".equalsIgnoreCase(tag)) {
            // A measure without a tempo takes the previous measure's width, or 100 when there is
            // no previous measure, so the tempo lookup in parseScore finds a value.
            if (this.currentMeasure.getWidth() == 0) {
                if (this.previousMeasure != null) {
                    this.currentMeasure.setWidth(this.previousMeasure.getWidth());
                } else {
                    this.currentMeasure.setWidth((short) 100);
                }
            }

            if (this.barStyle != null) {
                // light-light becomes a double barline and light-heavy a final one; other styles
                // leave the default.
                if (this.barStyle.equalsIgnoreCase("light-light")) {
                    this.currentMeasure.barline = BarlineType.BARLINE_DOUBLE;
                } else if (this.barStyle.equalsIgnoreCase("light-heavy")) {
                    this.currentMeasure.barline = BarlineType.BARLINE_FINAL;
                }
            }

            if (this.wordsText != null) {
                int jumpCode = parseJumpMarkCode(this.wordsText);
                // The jump code replaces beats unless the words gave the default 1 while beats
                // already holds segno (2) or coda (3) from the direction's own element.
                if (jumpCode != 1 || (this.currentMeasure.beats != 2 && this.currentMeasure.beats != 3)) {
                    this.currentMeasure.beats = jumpCode;
                }
            }

            // The companion staff's measure copies the tempo, repeats, ending number, barline and
            // jump code of the main measure.
            if (this.currentSecondPartMeasure != null) {
                this.currentSecondPartMeasure.setWidth(this.currentMeasure.getWidth());
                this.currentSecondPartMeasure.repeatStart = this.currentMeasure.repeatStart;
                this.currentSecondPartMeasure.repeatEnd = this.currentMeasure.isRepeatEnd();
                this.currentSecondPartMeasure.beatUnit = this.currentMeasure.getBeatUnit();
                this.currentSecondPartMeasure.barline = this.currentMeasure.getBarline();
                this.currentSecondPartMeasure.beats = this.currentMeasure.getBeats();
            }

            this.inAttributes = false;
            this.barStyle = null;
            this.wordsText = null;

            // Layers are assigned only now, when all of the measure's chords are known; the
            // companion measure gets the chords whose staff number was not 1.
            assignBeamLevels(this.currentMeasure, this.measureVoiceOne);
            if (this.currentSecondPartMeasure != null) {
                assignBeamLevels(this.currentSecondPartMeasure, this.measureVoiceTwo);
            }

            // Tab fingerings from the second staff are placed on the matching note of the same onset
            if (this.tabSignSecond && !this.pendingFingerings.isEmpty()) {
                Iterator entryIt = this.pendingFingerings.iterator();

                while (entryIt.hasNext()) {
                    Object[] entry = (Object[]) entryIt.next();
                    int idx = (Integer) entry[0];
                    String target = (String) entry[1];
                    int fret = (Integer) entry[2];
                    boolean placed = false;

                    // Looks in layer 1 and then layer 2 for a chord whose onset equals the
                    // entry's, then within it for a note with the same step|octave key and no
                    // string data yet; the first such note takes the string number. An entry with
                    // no match is lost when the list is cleared below.
                    for (int layer = 1; layer <= 2 && !placed; ++layer) {
                        Iterator chordIt = (layer == 2 ? this.currentMeasure.getAuxNotes() : this.currentMeasure.getNotes()).iterator();

                        while (chordIt.hasNext()) {
                            Chord tabChord = (Chord) chordIt.next();
                            Integer tabIdx = (Integer) this.noteIndexByNote.get(tabChord);
                            if (tabIdx != null && tabIdx == idx) {
                                Iterator noteIt = tabChord.getNotes().iterator();

                                while (noteIt.hasNext()) {
                                    Note tabNote = (Note) noteIt.next();
                                    if (target.equals(this.keyByNote.get(tabNote)) && tabNote.getStaff() == 0 && (tabNote.getComment() == null || tabNote.getComment().length() == 0)) {
                                        tabNote.setStaff(fret);
                                        placed = true;
                                        break;
                                    }
                                }

                                if (placed) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // All per-measure lookup state is dropped here, so onsets and matches never cross
            // measure boundaries.
            this.pendingFingerings.clear();
            this.noteIndexByNote.clear();
            this.keyByNote.clear();
            this.voiceDurationTotals.clear();
            this.measureVoiceOne.clear();
            this.measureVoiceTwo.clear();
        } else if ("attributes".equalsIgnoreCase(tag)) {
            if (this.inAttributes) {
                // chromatic is parsed without a guard; any non-zero transposition marks the score
                // as not in concert pitch.
                if (this.chromaticText != null) {
                    int chromatic = Integer.parseInt(this.chromaticText);
                    if (chromatic != 0) {
                        score.useConcertPitch = false;
                    }

                    this.currentPart.index = chromatic;
                }

                // A missing key, time or clef is inherited from previousMeasure, which may belong
                // to the previous part.
                if (this.fifthsText != null) {
                    this.currentMeasure.setAccidentals(Localization.keyFromFifths((byte) Integer.parseInt(this.fifthsText)));
                } else if (this.previousMeasure != null) {
                    this.currentMeasure.setAccidentals(this.previousMeasure.getAccidentals());
                }

                Duration tempTimeSignature;
                // A common or cut symbol builds the Duration with its third argument true;
                // otherwise beats and beat-type alone define it, each narrowed to a byte. The
                // measure length is the rest span of the new signature.
                if (this.beatsText != null && this.beatType != null) {
                    int beats = Integer.parseInt(this.beatsText);
                    int unit = Integer.parseInt(this.beatType);
                    if (this.timeSymbol == null) {
                        tempTimeSignature = new Duration((byte) beats, (byte) unit);
                    } else if (!this.timeSymbol.equalsIgnoreCase("common") && !this.timeSymbol.equalsIgnoreCase("cut")) {
                        tempTimeSignature = new Duration((byte) beats, (byte) unit);
                    } else {
                        tempTimeSignature = new Duration((byte) beats, (byte) unit, true);
                    }

                    this.currentMeasure.setTimeSignature(tempTimeSignature);
                    this.currentMeasure.setMeasureLength(Localization.computeRestSpan(tempTimeSignature));
                } else if (this.previousMeasure != null) {
                    this.currentMeasure.setTimeSignature(this.previousMeasure.timeSignature);
                    this.currentMeasure.setMeasureLength(this.previousMeasure.measureLength);
                }

                // A sign other than G, C, F or percussion, such as TAB, leaves the staff type as
                // the new Measure had it.
                if (this.clefSign != null) {
                    if ("G".equalsIgnoreCase(this.clefSign)) {
                        this.currentMeasure.setStaffType(Mood.G);
                    } else if ("C".equalsIgnoreCase(this.clefSign)) {
                        this.currentMeasure.setStaffType(Mood.C);
                    } else if ("F".equalsIgnoreCase(this.clefSign)) {
                        this.currentMeasure.setStaffType(Mood.F);
                    } else if ("percussion".equalsIgnoreCase(this.clefSign)) {
                        this.currentMeasure.setStaffType(Mood.NEUTRAL);
                    }
                } else if (this.previousMeasure != null) {
                    this.currentMeasure.setStaffType(this.previousMeasure.getStaffType());
                }

                // The companion measure shares key, time and length with the main measure, but
                // takes its own clef from the second clef sign or from its own previous measure.
                if (this.currentSecondPartMeasure != null) {
                    this.currentSecondPartMeasure.setAccidentals(this.currentMeasure.getAccidentals());
                    this.currentSecondPartMeasure.setTimeSignature(this.currentMeasure.timeSignature);
                    this.currentSecondPartMeasure.setMeasureLength(this.currentMeasure.measureLength);
                    if (this.clefSignSecond != null) {
                        if ("G".equalsIgnoreCase(this.clefSignSecond)) {
                            this.currentSecondPartMeasure.setStaffType(Mood.G);
                        } else if ("C".equalsIgnoreCase(this.clefSignSecond)) {
                            this.currentSecondPartMeasure.setStaffType(Mood.C);
                        } else if ("F".equalsIgnoreCase(this.clefSignSecond)) {
                            this.currentSecondPartMeasure.setStaffType(Mood.F);
                        } else if ("percussion".equalsIgnoreCase(this.clefSignSecond)) {
                            this.currentSecondPartMeasure.setStaffType(Mood.NEUTRAL);
                        }
                    } else if (this.previousSecondPartMeasure != null) {
                        this.currentSecondPartMeasure.setStaffType(this.previousSecondPartMeasure.getStaffType());
                    }
                }

                // Clearing these keeps a later attributes element in the same measure from
                // reapplying stale values; attributesApplied stops the first note end from
                // overwriting them with inherited ones.
                this.fifthsText = null;
                this.timeSymbol = null;
                this.beatsText = null;
                this.beatType = null;
                this.clefSign = null;
                this.clefSignSecond = null;
                this.chromaticText = null;
                this.attributesApplied = true;
            }
        } else if (!"transpose".equalsIgnoreCase(tag)) {
            if ("barline".equalsIgnoreCase(tag)) {
                this.inBarline = false;
            } else if ("swing".equalsIgnoreCase(tag)) {
                // The swing element's values are complete only at its end tag, so applySwingTiming
                // runs here.
                this.applySwingTiming();
                this.inSwing = false;
            } else if ("direction-type".equalsIgnoreCase(tag)) {
                this.inDirectionType = false;
            } else if ("direction".equalsIgnoreCase(tag)) {
                // The pedal stop goes to the last chord on the direction's staff, which is 1 by
                // default or when the staff text is unreadable. For a change, pedalType already
                // holds a new start for the next chord.
                if (this.pedalChange) {
                    int pedalStaff = 1;
                    if (this.staffText != null) {
                        try {
                            pedalStaff = Integer.parseInt(this.staffText.trim());
                        } catch (NumberFormatException e) {
                        }
                    }

                    Chord pedalChord = (Chord) this.notesByVoice.get(pedalStaff);
                    if (pedalChord != null) {
                        pedalChord.pedal = PedalType.PEDAL_LINE_STOP;
                    }

                    this.pedalChange = false;
                }

                // The wedge's staff number is parsed without a guard; staff 1 uses the first-staff
                // fields and any other number uses the second-staff fields.
                if (this.wedgeType != null) {
                    int wedgeStaff = 1;
                    if (this.staffText != null) {
                        wedgeStaff = Integer.parseInt(this.staffText);
                    }

                    if ("crescendo".equalsIgnoreCase(this.wedgeType)) {
                        if (wedgeStaff == 1) {
                            this.firstStaffGradualChange = GradualChange.CRESCENDO_START;
                            this.firstStaffGradualState = GradualChange.CRESCENDO_START;
                        } else {
                            this.secondStaffGradualChange = GradualChange.CRESCENDO_START;
                            this.secondStaffGradualState = GradualChange.CRESCENDO_START;
                        }
                    } else if ("diminuendo".equalsIgnoreCase(this.wedgeType)) {
                        if (wedgeStaff == 1) {
                            this.firstStaffGradualChange = GradualChange.DIMINUENDO_START;
                            this.firstStaffGradualState = GradualChange.DIMINUENDO_START;
                        } else {
                            this.secondStaffGradualChange = GradualChange.DIMINUENDO_START;
                            this.secondStaffGradualState = GradualChange.DIMINUENDO_START;
                        }
                    } else if ("stop".equalsIgnoreCase(this.wedgeType) && this.currentBeat != null) {
                        if (this.currentBeat.gradualChange == GradualChange.CRESCENDO_START) {
                            this.currentBeat.setGradualChangeStop(3);
                        } else if (this.currentBeat.gradualChange == GradualChange.DIMINUENDO_START) {
                            this.currentBeat.setGradualChangeStop(2);
                        } else if (wedgeStaff == 1) {
                            this.currentBeat.setGradualChangeStop(this.firstStaffGradualState == GradualChange.CRESCENDO_START ? 2 : 3);
                        } else {
                            this.currentBeat.setGradualChangeStop(this.secondStaffGradualState == GradualChange.CRESCENDO_START ? 2 : 3);
                        }
                    }

                    this.wedgeType = null;
                }

                this.inDirection = false;
            } else if ("note".equalsIgnoreCase(tag)) {
                // At the first note end of a measure with no attributes element, key, time, length
                // and clef are inherited from the previous measures, before the clef is needed for
                // the pitch.
                if (!this.attributesApplied) {
                    if (this.previousMeasure != null) {
                        this.currentMeasure.setAccidentals(this.previousMeasure.getAccidentals());
                        this.currentMeasure.setTimeSignature(this.previousMeasure.timeSignature);
                        this.currentMeasure.setMeasureLength(this.previousMeasure.measureLength);
                        this.currentMeasure.setStaffType(this.previousMeasure.getStaffType());
                    }

                    if (this.currentSecondPartMeasure != null) {
                        this.currentSecondPartMeasure.setAccidentals(this.currentMeasure.getAccidentals());
                        this.currentSecondPartMeasure.setTimeSignature(this.currentMeasure.timeSignature);
                        this.currentSecondPartMeasure.setMeasureLength(this.currentMeasure.measureLength);
                        if (this.previousSecondPartMeasure != null) {
                            this.currentSecondPartMeasure.setStaffType(this.previousSecondPartMeasure.getStaffType());
                        }
                    }

                    this.attributesApplied = true;
                }

                // Staff number from the note, 1 when absent; it picks the clef, the onset key and
                // the measure list.
                int staffNumber = 1;
                if (this.staffText != null) {
                    staffNumber = Integer.parseInt(this.staffText);
                }

                if (!this.inRest) {
                    if (this.currentPart.getInstrument() != Instrument.DRUM) {
                        // Notes on any staff other than 1 read the companion measure's clef when
                        // there is one.
                        Measure clefMeasure = this.currentMeasure;
                        if (staffNumber != 1 && this.currentSecondPartMeasure != null) {
                            clefMeasure = this.currentSecondPartMeasure;
                        }

                        Mood clef = clefMeasure.getStaffType();
                        String octave = this.octaveText;
                        // On an octave-down treble clef the octave text is raised by one before
                        // conversion, for example 3 becomes 4, so a letter at position 2 gives (4
                        // - 3) * 7 + 2 = 9. Non-numeric octave text is left unchanged here.
                        if (this.clefOctaveDown && clef == Mood.G && octave != null) {
                            try {
                                octave = String.valueOf(Integer.parseInt(octave.trim()) + 1);
                            } catch (NumberFormatException e) {
                            }
                        }

                        int step = computeStepIndex(this.stepText, octave, clef);
                        this.currentNoteHead.setPitch((byte) step);
                        if (this.accidentalText != null) {
                            this.currentNoteHead.accidental = parseAccidental(this.accidentalText);
                        }

                        // The key uses the written octave, not the raised one, which matches the
                        // key that pending fingerings are built with.
                        this.keyByNote.put(this.currentNoteHead, this.stepText + "|" + this.octaveText);
                    } else {
                        // Drum pitch: with a known instrument id, the midi-unpitched number
                        // (default piece id 38) is applied through DrumMap.applyMidiNote, and a
                        // name-derived index, when present, then overrides the pitch. Otherwise
                        // the written step is converted on a G clef minus 8 (6 when missing), and
                        // DrumMap.nearestPiece picks a piece, taking cross-like and triangle
                        // noteheads into account.
                        int pieceId = 38;
                        if (this.instrumentId != null && (this.unpitchedByInstrument.containsKey(this.instrumentId) || this.instrumentKindById.containsKey(this.instrumentId))) {
                            Integer piece = (Integer) this.unpitchedByInstrument.get(this.instrumentId);
                            if (piece != null) {
                                pieceId = piece;
                            }

                            DrumMap.applyMidiNote(pieceId, this.currentNoteHead);
                            Integer pitch = (Integer) this.instrumentKindById.get(this.instrumentId);
                            if (pitch != null) {
                                this.currentNoteHead.setPitch((byte) pitch.intValue());
                            }
                        } else {
                            int step = 6;
                            if (this.stepText != null && this.octaveText != null) {
                                step = computeStepIndex(this.stepText, this.octaveText, Mood.G) - 8;
                            }

                            boolean cross = this.noteheadType != null && (this.noteheadType.equals("x") || this.noteheadType.equals("diamond") || this.noteheadType.equals("circle-x") || this.noteheadType.equals("cross"));
                            boolean roundAccent = "triangle".equals(this.noteheadType);
                            this.currentNoteHead.setPitch((byte) DrumMap.nearestPiece(step, cross, roundAccent));
                        }

                        // A slash notehead overrides the pitch chosen above; a hidden stem selects
                        // the other value.
                        if ("slash".equals(this.noteheadType)) {
                            int drumNotehead = this.stemHidden ? 32 : 31;
                            this.currentNoteHead.setPitch((byte) drumNotehead);
                        }

                        // Slashed and circled noteheads are recorded in startTick as 1 and 2.
                        if ("back slashed".equals(this.noteheadType) || "slashed".equals(this.noteheadType)) {
                            this.currentNoteHead.startTick = 1;
                        } else if ("circled".equals(this.noteheadType)) {
                            this.currentNoteHead.startTick = 2;
                        }

                        // A parenthesised drum notehead marks the note tied, keeping any tie
                        // already set.
                        this.currentNoteHead.tied = this.currentNoteHead.isTied() || this.noteheadParenthesized;
                        // Drum technical texts: bell, center and edge set dots to 1, 2 and 3, with
                        // bell checked first, and the grace flag records whether choke appears.
                        if (this.technicalText != null) {
                            if (this.technicalText.contains("bell")) {
                                this.currentNoteHead.dots = 1;
                            } else if (this.technicalText.contains("center")) {
                                this.currentNoteHead.dots = 2;
                            } else if (this.technicalText.contains("edge")) {
                                this.currentNoteHead.dots = 3;
                            }

                            this.currentNoteHead.grace = this.technicalText.contains("choke");
                        }

                        this.currentNoteHead.hidden = this.tiedLetRing;
                        // An open-note technique is dropped for pitches 11 and 22.
                        if (this.technique == PlayingTechnique.OPEN_NOTE && (this.currentNoteHead.getPitch() == 11 || this.currentNoteHead.getPitch() == 22)) {
                            this.technique = PlayingTechnique.TECHNIQUE_NONE;
                        }
                    }
                } else {
                    this.currentNoteHead = null;
                }

                // Only a note without a chord element starts a chord. Notes with one are just
                // added to currentBeat below, so chord-level properties come from the first note
                // of the chord.
                if (!this.inChord) {
                    if (this.inRest) {
                        // A rest with a measure attribute becomes a whole-note rest, and its type
                        // text is not applied below.
                        this.currentBeat = Chord.createRest();
                        if (this.restMeasure) {
                            this.currentBeat.noteValue = NoteType.WHOLE;
                        }
                    } else {
                        this.currentBeat = new Chord();
                        this.currentBeat.slurred = this.tieStop;
                    }

                    int voice = 1;
                    if (this.voiceText != null) {
                        voice = Integer.parseInt(this.voiceText);
                    }

                    // The voice becomes the chord's layer for now; assignBeamLevels renumbers it
                    // at the measure end.
                    this.currentBeat.layer = (byte) voice;
                    // A grace chord is queued and does not count toward onsets, notesByVoice or
                    // the measure lists.
                    if (this.inGrace) {
                        this.currentBeat.grace = true;
                        this.currentBeat.graceNoteType = this.graceNoteType;
                        this.graceNotes.add(this.currentBeat);
                    } else {
                        if (this.graceNotes.size() > 0) {
                            this.currentBeat.getGraceNotes().addAll(this.graceNotes);
                            this.graceNotes.clear();
                        }

                        // Running onset per staff and voice, used to match tab fingerings across staves
                        int voiceKey = staffNumber * 100 + voice;
                        Integer cumulativeObj = (Integer) this.voiceDurationTotals.get(voiceKey);
                        int onset = 0;
                        if (cumulativeObj != null) {
                            onset = cumulativeObj;
                        }

                        this.noteIndexByNote.put(this.currentBeat, onset);
                        int duration = 0;
                        if (this.durationText != null) {
                            try {
                                duration = Integer.parseInt(this.durationText.trim());
                            } catch (NumberFormatException e) {
                                duration = 0;
                            }
                        }

                        this.voiceDurationTotals.put(voiceKey, onset + duration);

                        // The map is keyed by staff, not voice, so the latest chord of any voice
                        // on a staff replaces the previous one.
                        this.notesByVoice.put(staffNumber, this.currentBeat);
                        if (staffNumber == 1) {
                            this.measureVoiceOne.add(this.currentBeat);
                        } else {
                            this.measureVoiceTwo.add(this.currentBeat);
                        }

                        // A root step pending from a harmony element attaches a ChordSymbol.
                        // Alters of -1 and 1 become flat and sharp and any other integer none;
                        // both alters are parsed without a guard.
                        if (this.rootStep != null) {
                            ChordSymbol annotation = new ChordSymbol();
                            this.currentBeat.extras = annotation;
                            annotation.rootStep = this.rootStep;
                            if (this.rootAlter != null) {
                                int alter = Integer.parseInt(this.rootAlter);
                                if (alter == -1) {
                                    annotation.rootAccidental = Accidental.FLAT;
                                } else if (alter == 1) {
                                    annotation.rootAccidental = Accidental.SHARP;
                                } else {
                                    annotation.rootAccidental = Accidental.NONE;
                                }
                            }

                            if (this.bassStep != null) {
                                annotation.bassStep = this.bassStep;
                            }

                            if (this.bassAlter != null) {
                                int alter = Integer.parseInt(this.bassAlter);
                                if (alter == -1) {
                                    annotation.bassAccidental = Accidental.FLAT;
                                } else if (alter == 1) {
                                    annotation.bassAccidental = Accidental.SHARP;
                                } else {
                                    annotation.bassAccidental = Accidental.NONE;
                                }
                            }

                            if (this.harmonyKind != null) {
                                annotation.typeId = ChordSymbol.findTypeId(this.harmonyKind.trim(), this.harmonyDegrees);
                            }
                        }

                        // Markings read since the last note end are copied to the chord, with a
                        // code of 0 stored as 1.
                        this.currentBeat.dynamics = this.dynamics;
                        this.currentBeat.sforzando = this.noteTypeCode == 0 ? 1 : this.noteTypeCode;
                        this.currentBeat.breath = this.breathMarkCode == 0 ? 1 : this.breathMarkCode;
                        this.currentBeat.ornamentAccidental = this.accidentalMark == null ? Accidental.NONE : this.accidentalMark;
                        if (this.articulationList.size() > 0) {
                            this.currentBeat.articulations.addAll(this.articulationList);
                        }

                        this.currentBeat.ornament = this.ornament;
                        // The tremolo kind adds the note's flag count (eighth 1, sixteenth 2, 32nd
                        // and 64th 3) to the tremolo mark count, which is 3 when missing or
                        // unreadable. An eighth with mark 1 gives 2 and kind 2, a quarter with
                        // mark 1 gives kind 1, and any total above 2 gives 0. An unmeasured
                        // tremolo gives 3.
                        if (this.currentBeat.ornament == Ornament.TREMOLO) {
                            NoteType tremNote;
                            if (this.noteTypeText != null) {
                                tremNote = parseNoteType(this.noteTypeText);
                            } else {
                                tremNote = this.currentBeat.noteValue;
                            }

                            int flagCount = 0;
                            if (tremNote == NoteType.EIGHTH) {
                                flagCount = 1;
                            } else if (tremNote == NoteType.SIXTEENTH) {
                                flagCount = 2;
                            } else if (tremNote == NoteType.T32TH || tremNote == NoteType.S64TH) {
                                flagCount = 3;
                            }

                            int extra = 3;

                            try {
                                if (this.tremoloText != null) {
                                    extra = Integer.parseInt(this.tremoloText.trim());
                                }
                            } catch (NumberFormatException e) {
                                extra = 3;
                            }

                            int total = extra + flagCount;
                            this.currentBeat.tremoloKind = this.tremoloUnmeasured ? 3 : (total == 1 ? 1 : (total == 2 ? 2 : 0));
                        }

                        if (this.technique != PlayingTechnique.TECHNIQUE_NONE) {
                            this.currentBeat.technique = this.technique;
                        }

                        if (this.noteheadKind != NoteHead.NORMAL) {
                            this.currentBeat.noteHead = this.noteheadKind == null ? NoteHead.NORMAL : this.noteheadKind;
                        }

                        // Pending bracket and text flags replace their bit ranges in notationFlags
                        // just long enough to be ORed into this chord, then are cleared, so
                        // without a dashes start they mark only this chord.
                        int bracketFlags = this.pendingBracketFlags;
                        if (bracketFlags != 0) {
                            this.notationFlags = this.notationFlags & -196609 | bracketFlags;
                        }

                        int textFlags = this.pendingTextFlags;
                        if (textFlags != 0) {
                            this.notationFlags = this.notationFlags & -65025 | textFlags;
                        }

                        if (this.notationFlags != 0) {
                            this.currentBeat.spanMarks = this.currentBeat.getSpanMarks() | this.notationFlags;
                        }

                        if (textFlags != 0) {
                            this.notationFlags &= -65025;
                            this.pendingTextFlags = 0;
                        }

                        if (bracketFlags != 0) {
                            this.notationFlags &= -196609;
                            this.pendingBracketFlags = 0;
                        }

                        this.currentBeat.aTempo = this.aTempoPending;
                        this.aTempoPending = false;
                        if (this.harpPedalsState > 0) {
                            this.currentBeat.harpPedals = this.harpPedalsState;
                            this.harpPedalsState = 0;
                        }

                        // While a trill's wavy line is running, its bit stands for the trill, so
                        // the separate trill ornament is removed.
                        if (this.currentBeat.hasSpanMark(262144) && this.currentBeat.ornament == Ornament.TRILL) {
                            this.currentBeat.ornament = Ornament.ORNAMENT_NONE;
                        }

                        // Trill and vibrato lines are cleared only after this chord took the
                        // flags, so the chord at the stop still shows the line.
                        if (this.wavyLineEnd) {
                            this.notationFlags &= -262145;
                            this.wavyLineEnd = false;
                        }

                        if (this.wavyLineStop) {
                            this.notationFlags &= -13;
                            this.wavyLineStop = false;
                        }

                        // The first bend-alter chooses the bend. A pre-bend comes first, then a
                        // release with a positive alter; otherwise below 0.75 gives a quarter
                        // bend, below 1.5 a half, and anything else a full bend, so 1 gives HALF
                        // and 2 gives FULL.
                        if (!this.bendAlters.isEmpty()) {
                            double alter = (Double) this.bendAlters.get(0);
                            if (this.hasPreBend) {
                                this.currentBeat.setBend(BendRelease.PRE_BEND_RELEASE);
                            } else if (this.hasRelease && alter > 0.0) {
                                this.currentBeat.setBend(BendRelease.FULL_RELEASE);
                            } else if (alter < 0.75) {
                                this.currentBeat.setBend(BendRelease.QUARTER);
                            } else if (alter < 1.5) {
                                this.currentBeat.setBend(BendRelease.HALF);
                            } else {
                                this.currentBeat.setBend(BendRelease.FULL);
                            }
                        }

                        if (this.scoopPlop != Placement.NONE) {
                            this.currentBeat.slideIn = this.scoopPlop == null ? Placement.NONE : this.scoopPlop;
                        }

                        if (this.slideDirection != JumpDirection.NONE) {
                            this.currentBeat.slideOut = this.slideDirection == null ? JumpDirection.NONE : this.slideDirection;
                        }

                        // A strum replaces any ornament on the chord.
                        if (this.strum) {
                            this.currentBeat.ornament = this.ornament == Ornament.ARPEGGIO_DOWN ? Ornament.STRUM_DOWN : Ornament.STRUM_UP;
                        }

                        if (this.romanNumeral > 0) {
                            this.currentBeat.barre = Math.max(0, Math.min(24, this.romanNumeral));
                        }

                        // Every new chord gets the pending octave sign, which is NONE unless an
                        // octave-shift start came just before; a chord after a stop is recorded
                        // for the parseScore pass.
                        this.currentBeat.octaveSign = this.octaveShift;
                        if (this.octaveShiftStopped) {
                            this.octaveShiftNotes.add(this.currentBeat);
                        }

                        if (this.pedalType != PedalType.PEDAL_NONE) {
                            this.currentBeat.pedal = this.pedalType;
                            this.pedalType = PedalType.PEDAL_NONE;
                        }

                        // Only staves 1 and 2 consume a pending wedge start, which is handed to
                        // one chord and reset.
                        if (staffNumber == 1 && this.firstStaffGradualChange != GradualChange.GRADUAL_CHANGE_NONE) {
                            this.currentBeat.gradualChange = this.firstStaffGradualChange;
                            this.firstStaffGradualChange = GradualChange.GRADUAL_CHANGE_NONE;
                        } else if (staffNumber == 2 && this.secondStaffGradualChange != GradualChange.GRADUAL_CHANGE_NONE) {
                            this.currentBeat.gradualChange = this.secondStaffGradualChange;
                            this.secondStaffGradualChange = GradualChange.GRADUAL_CHANGE_NONE;
                        }
                    }

                    // The type text sets the note value, quarter when missing.
                    if (!this.restMeasure) {
                        this.currentBeat.noteValue = parseNoteType(this.noteTypeText);
                    }

                    this.currentBeat.dotCount = this.dotCount;
                    // Only five tuplet ratios are recognised: 3:2 gives 2, 2:3 gives 3, 4:6 gives
                    // 4, 5:4 gives 5 and 6:4 gives 6; any other or missing ratio gives 1.
                    int tupletRatio = 1;
                    if (this.actualNotesText != null && this.normalNotesText != null) {
                        if (this.actualNotesText.equals("3") && this.normalNotesText.equals("2")) {
                            tupletRatio = 2;
                        } else if (this.actualNotesText.equals("2") && this.normalNotesText.equals("3")) {
                            tupletRatio = 3;
                        } else if (this.actualNotesText.equals("4") && this.normalNotesText.equals("6")) {
                            tupletRatio = 4;
                        } else if (this.actualNotesText.equals("5") && this.normalNotesText.equals("4")) {
                            tupletRatio = 5;
                        } else if (this.actualNotesText.equals("6") && this.normalNotesText.equals("4")) {
                            tupletRatio = 6;
                        }
                    }

                    this.currentBeat.tupletCount = tupletRatio;
                }

                // On a drum part, a fingering made only of R, L and spaces becomes sticking bits
                // (R is 1, L is 2) ORed into the chord's current value, so "R L" gives 3. Any
                // other fingering text is kept on the note.
                String trimmedFingering = this.fingeringText != null ? this.fingeringText.trim() : null;
                if (this.currentPart.getInstrument() == Instrument.DRUM && trimmedFingering != null && trimmedFingering.length() > 0 && trimmedFingering.replaceAll("[RL ]", "").isEmpty()) {
                    int sticking = this.currentBeat.getSticking();
                    if (trimmedFingering.contains("R")) {
                        sticking |= 1;
                    }

                    if (trimmedFingering.contains("L")) {
                        sticking |= 2;
                    }

                    this.currentBeat.sticking = sticking;
                } else if (this.fingeringText != null) {
                    this.currentNoteHead.text = this.fingeringText;
                }

                // String numbers 1 to 6 only. On staff 1 without a fret and without a TAB clef,
                // the number is kept as comment text; with either, it goes into the note's staff
                // field. From a TAB second staff with a fret, it is queued with the chord's onset
                // and the note's step|octave key for the measure end.
                if (this.stringNumber != null && this.currentNoteHead != null && !this.inRest) {
                    int stringNo = 0;

                    try {
                        stringNo = Integer.parseInt(this.stringNumber.trim());
                    } catch (NumberFormatException e) {
                    }

                    if (stringNo >= 1 && stringNo <= 6) {
                        if (staffNumber == 1) {
                            if (this.fretText == null && !this.tabSignFirst) {
                                this.currentNoteHead.comment = String.valueOf(stringNo);
                            } else {
                                this.currentNoteHead.setStaff(stringNo);
                            }
                        } else if (this.tabSignSecond && this.fretText != null && this.currentBeat != null) {
                            Integer tabIdx = (Integer) this.noteIndexByNote.get(this.currentBeat);
                            this.pendingFingerings.add(new Object[]{tabIdx == null ? 0 : tabIdx, this.stepText + "|" + this.octaveText, stringNo});
                        }
                    }
                }

                // Rests add no note; the lyrics of every pitched note, chord members included, are
                // appended to the chord.
                if (!this.inRest) {
                    this.currentBeat.getNotes().add(this.currentNoteHead);
                    if (this.lyricSyllables.size() > 0) {
                        this.currentBeat.getLyrics().addAll(this.lyricSyllables);
                    }
                }

                // Per-note state is reset here; notationFlags, the pending flags, romanNumeral and
                // graceNoteType are among the fields kept for later notes.
                this.inNote = false;
                this.inChord = false;
                this.inRest = false;
                this.tieStop = false;
                this.dotCount = 1;
                this.stepText = null;
                this.octaveText = null;
                this.accidentalText = null;
                this.durationText = null;
                this.noteTypeText = null;
                this.fingeringText = null;
                this.voiceText = null;
                this.stringNumber = null;
                this.fretText = null;
                this.staffText = null;
                this.actualNotesText = null;
                this.normalNotesText = null;
                this.lyricSyllables.clear();
                this.inGrace = false;
                this.rootStep = null;
                this.rootAlter = null;
                this.bassStep = null;
                this.bassAlter = null;
                this.harmonyKind = null;
                this.degreeValue = null;
                this.degreeAlter = null;
                this.degreeType = null;
                this.harmonyDegrees = new ArrayList();
                this.dynamics = DynamicsLevel.DYNAMICS_NONE;
                this.noteTypeCode = 1;
                this.breathMarkCode = 1;
                this.accidentalMark = Accidental.NONE;
                this.articulationList.clear();
                this.octaveShift = OctaveSign.OCTAVE_SIGN_NONE;
                this.octaveShiftStopped = false;
                this.ornament = Ornament.ORNAMENT_NONE;
                this.technique = PlayingTechnique.TECHNIQUE_NONE;
                this.noteheadKind = NoteHead.NORMAL;
                this.noteheadType = null;
                this.noteheadParenthesized = false;
                this.stemHidden = false;
                this.technicalText = null;
                this.tremoloUnmeasured = false;
                this.tremoloText = null;
                this.tiedLetRing = false;
                this.bendAlters.clear();
                this.hasRelease = false;
                this.hasPreBend = false;
                this.scoopPlop = Placement.NONE;
                this.slideDirection = JumpDirection.NONE;
                this.strum = false;
            } else if ("lyric".equalsIgnoreCase(tag)) {
                // Pads missing lower lyric numbers with empty syllables. With number 3 and an
                // empty list, two empty strings come first and the text lands at index 2. A number
                // at or below the list size is simply appended at the end.
                this.inLyric = false;
                if (this.lyricNumber - 1 > this.lyricSyllables.size()) {
                    int missing = this.lyricNumber - 1 - this.lyricSyllables.size();

                    for (int i = 0; i < missing; ++i) {
                        this.lyricSyllables.add("");
                    }
                }

                this.lyricSyllables.add(this.lyricText != null ? this.lyricText : "");
                this.lyricText = null;
            } else if ("articulations".equalsIgnoreCase(tag)) {
                this.inArticulations = false;
            } else if ("ornaments".equalsIgnoreCase(tag)) {
                this.inOrnaments = false;
            } else if ("bend".equalsIgnoreCase(tag)) {
                this.inBend = false;
            }
        }
    }

    /**
     * Dispatches on the local tag name. Most branches store text or attributes in fields for the
     * matching end tag or the next note end; branches that call readText consume their element's
     * end tag.
     */
    public final void handleStartTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        String word;
        // Only a creator of type composer sets composerNote; other creators' text is left to the
        // main loop, which ignores it.
        if ("creator".equalsIgnoreCase(tag)) {
            if ("composer".equalsIgnoreCase(parser.getAttributeValue(null, "type"))) {
                score.composerNote = readText(parser);
            }
        } else if ("movement-title".equalsIgnoreCase(tag)) {
            score.name = readText(parser);
        } else if ("creator".equalsIgnoreCase(tag)) {
            score.composerNote = readText(parser);
        } else if ("credit-type".equalsIgnoreCase(tag)) {
            this.creditType = readText(parser);
        } else if ("credit-words".equalsIgnoreCase(tag)) {
            this.creditWords = readText(parser);
        } else if ("score-part".equalsIgnoreCase(tag)) {
            // Staves are created in part-list order; part elements later find theirs by position
            // through partIndex.
            Staff newStaff = new Staff();
            score.tracks.add(newStaff);
            this.currentPart = newStaff;
        } else if ("midi-instrument".equalsIgnoreCase(tag)) {
            this.inMidiInstrument = true;
            this.midiInstrumentId = parser.getAttributeValue(null, "id");
        } else if ("score-instrument".equalsIgnoreCase(tag)) {
            this.scoreInstrumentId = parser.getAttributeValue(null, "id");
        } else if ("part".equalsIgnoreCase(tag)) {
            // For a sustainable instrument, the staff after its own is its companion, and the
            // index skips both.
            int cnt = 1;
            this.currentPart = score.tracks.get(this.partIndex);
            if (InstrumentTables.isSustainable(this.currentPart.getInstrument())) {
                cnt = 2;
                this.secondPart = score.tracks.get(this.partIndex + 1);
            } else {
                this.secondPart = null;
            }

            this.partIndex += cnt;
        } else if ("part-name".equalsIgnoreCase(tag)) {
            this.partName = readText(parser);
        } else if ("midi-channel".equalsIgnoreCase(tag)) {
            this.midiChannel = readText(parser);
        } else if ("midi-program".equalsIgnoreCase(tag)) {
            this.midiProgram = readText(parser);
        } else if ("midi-unpitched".equalsIgnoreCase(tag)) {
            this.midiUnpitched = readText(parser);
        } else if ("pan".equalsIgnoreCase(tag) && this.inMidiInstrument) {
            this.midiPan = readText(parser);
        } else if ("chromatic".equalsIgnoreCase(tag)) {
            this.chromaticText = readText(parser);
        } else if ("fifths".equalsIgnoreCase(tag)) {
            this.fifthsText = readText(parser);
        } else if ("beats".equalsIgnoreCase(tag)) {
            this.beatsText = readText(parser);
        } else if ("beat-type".equalsIgnoreCase(tag)) {
            this.beatType = readText(parser);
        } else if ("sign".equalsIgnoreCase(tag)) {
            // The sign is routed by the clef's number; a TAB sign also flags that staff as
            // tablature.
            if (this.inClef) {
                if (this.clefNumber == 1) {
                    this.clefSign = readText(parser);
                    if ("TAB".equalsIgnoreCase(this.clefSign)) {
                        this.tabSignFirst = true;
                    }
                } else {
                    this.clefSignSecond = readText(parser);
                    if ("TAB".equalsIgnoreCase(this.clefSignSecond)) {
                        this.tabSignSecond = true;
                    }
                }
            }
        } else {
            PedalType computed;
            // A pedal start or stop whose line attribute is not yes is a pedal mark rather than a
            // line. A start waits for the next chord, while a stop is applied at once to the last
            // chord created.
            if ("pedal".equalsIgnoreCase(tag)) {
                word = parser.getAttributeValue(null, "type");
                if ("start".equalsIgnoreCase(word)) {
                    computed = PedalType.PEDAL_LINE_START;
                    if (!"yes".equalsIgnoreCase(parser.getAttributeValue(null, "line"))) {
                        computed = PedalType.PEDAL_MARK_START;
                    }

                    this.pedalType = computed;
                } else if ("stop".equalsIgnoreCase(word)) {
                    computed = PedalType.PEDAL_LINE_STOP;
                    if (!"yes".equalsIgnoreCase(parser.getAttributeValue(null, "line"))) {
                        computed = PedalType.PEDAL_MARK_STOP;
                    }

                    if (this.currentBeat != null) {
                        this.currentBeat.pedal = computed;
                    }
                } else if ("change".equalsIgnoreCase(word)) {
                    this.pedalType = PedalType.PEDAL_LINE_START;
                    this.pedalChange = true;
                }
            } else if ("wedge".equalsIgnoreCase(tag)) {
                this.wedgeType = parser.getAttributeValue(null, "type");
            } else if ("line".equalsIgnoreCase(tag)) {
                // Clef line text is read and discarded.
                if (this.inClef) {
                    if (this.clefNumber == 1) {
                        readText(parser);
                    } else {
                        readText(parser);
                    }
                }
            } else if ("bar-style".equalsIgnoreCase(tag)) {
                if (this.inBarline) {
                    this.barStyle = readText(parser);
                }
            } else if ("measure".equalsIgnoreCase(tag)) {
                // A new measure starts with inAttributes set and attributesApplied cleared, and a
                // parallel measure is added to the companion staff if the part has one.
                this.inAttributes = true;
                this.previousMeasure = this.currentMeasure;
                this.currentMeasure = new Measure();
                this.currentPart.getBars().add(this.currentMeasure);
                this.attributesApplied = false;
                this.measureVoiceOne.clear();
                this.measureVoiceTwo.clear();
                if (this.secondPart != null) {
                    this.previousSecondPartMeasure = this.currentSecondPartMeasure;
                    this.currentSecondPartMeasure = new Measure();
                    this.secondPart.getBars().add(this.currentSecondPartMeasure);
                } else {
                    this.currentSecondPartMeasure = null;
                }
            } else if (!"attributes".equalsIgnoreCase(tag) && !"transpose".equalsIgnoreCase(tag)) {
                if ("clef".equalsIgnoreCase(tag)) {
                    this.inClef = true;
                    // The clef number is parsed without a guard; absent means 1.
                    word = parser.getAttributeValue(null, "number");
                    if (word != null) {
                        this.clefNumber = Integer.parseInt(word);
                    } else {
                        this.clefNumber = 1;
                    }
                } else if ("time".equalsIgnoreCase(tag)) {
                    this.timeSymbol = parser.getAttributeValue(null, "symbol");
                } else if ("sound".equalsIgnoreCase(tag)) {
                    // The sound tempo is truncated to an int and stored as the measure width, so
                    // 96.5 becomes 96; the companion measure copies it.
                    word = parser.getAttributeValue(null, "tempo");
                    if (word != null) {
                        float tempo = Float.parseFloat(word);
                        this.currentMeasure.setWidth((short) ((int) tempo));
                        if (this.currentSecondPartMeasure != null) {
                            this.currentSecondPartMeasure.setWidth(this.currentMeasure.getWidth());
                        }
                    }
                } else if ("swing".equalsIgnoreCase(tag)) {
                    this.inSwing = true;
                    this.swingStraight = false;
                    this.swingFirst = null;
                    this.swingSecond = null;
                    this.swingType = null;
                } else if ("straight".equalsIgnoreCase(tag)) {
                    if (this.inSwing) {
                        this.swingStraight = true;
                    }
                } else if ("first".equalsIgnoreCase(tag)) {
                    if (this.inSwing) {
                        this.swingFirst = readText(parser);
                    }
                } else if ("second".equalsIgnoreCase(tag)) {
                    if (this.inSwing) {
                        this.swingSecond = readText(parser);
                    }
                } else if ("swing-type".equalsIgnoreCase(tag)) {
                    if (this.inSwing) {
                        this.swingType = readText(parser);
                    }
                } else if ("barline".equalsIgnoreCase(tag)) {
                    this.inBarline = true;
                } else {
                    if ("ending".equalsIgnoreCase(tag)) {
                        // Only a starting ending inside a barline counts. Number "1" gives
                        // beatUnit 2, and any other number text, such as "2" or "1, 2", gives 3.
                        if (this.inBarline && "start".equalsIgnoreCase(parser.getAttributeValue(null, "type"))) {
                            this.currentMeasure.beatUnit = "1".equals(parser.getAttributeValue(null, "number")) ? 2 : 3;
                        }
                    } else if ("repeat".equalsIgnoreCase(tag)) {
                        if (this.inBarline) {
                            String direction = parser.getAttributeValue(null, "direction");
                            if ("forward".equalsIgnoreCase(direction)) {
                                this.currentMeasure.repeatStart = true;
                            } else if ("backward".equalsIgnoreCase(direction)) {
                                this.currentMeasure.repeatEnd = true;
                            }
                        }
                    } else if ("direction-type".equalsIgnoreCase(tag)) {
                        this.inDirectionType = true;
                    } else if ("direction".equalsIgnoreCase(tag)) {
                        this.inDirection = true;
                    } else if ("segno".equalsIgnoreCase(tag)) {
                        // Segno and coda elements set beats to 2 and 3; words in the same measure
                        // override that only with a jump code other than 1.
                        if (this.inDirectionType) {
                            this.currentMeasure.beats = 2;
                        }
                    } else if ("coda".equalsIgnoreCase(tag)) {
                        if (this.inDirectionType) {
                            this.currentMeasure.beats = 3;
                        }
                    } else if ("note".equalsIgnoreCase(tag)) {
                        this.inNote = true;
                        this.currentNoteHead = new Note();
                        this.restMeasure = false;
                    } else if (!"step".equalsIgnoreCase(tag) && !"display-step".equalsIgnoreCase(tag)) {
                        if (!"octave".equalsIgnoreCase(tag) && !"display-octave".equalsIgnoreCase(tag)) {
                            if ("accidental".equalsIgnoreCase(tag)) {
                                if (this.inNote) {
                                    this.accidentalText = readText(parser);
                                }
                            } else if ("duration".equalsIgnoreCase(tag)) {
                                if (this.inNote) {
                                    this.durationText = readText(parser);
                                }
                            } else if ("type".equalsIgnoreCase(tag)) {
                                if (this.inNote) {
                                    this.noteTypeText = readText(parser);
                                }
                            } else if ("voice".equalsIgnoreCase(tag)) {
                                if (this.inNote) {
                                    this.voiceText = readText(parser);
                                }
                            } else if ("fingering".equalsIgnoreCase(tag)) {
                                if (this.inNote) {
                                    this.fingeringText = readText(parser);
                                }
                            } else {
                                // Only a negative octave change on clef number 1 is recorded.
                                if ("clef-octave-change".equalsIgnoreCase(tag)) {
                                    if (this.inClef && this.clefNumber == 1) {
                                        try {
                                            int octaveChange = Integer.parseInt(readText(parser).trim());
                                            if (octaveChange < 0) {
                                                this.clefOctaveDown = true;
                                            }
                                        } catch (NumberFormatException e) {
                                        }
                                    }
                                } else if ("string".equalsIgnoreCase(tag)) {
                                    if (this.inNote) {
                                        this.stringNumber = readText(parser);
                                    }
                                } else if ("fret".equalsIgnoreCase(tag)) {
                                    if (this.inNote) {
                                        this.fretText = readText(parser);
                                    }
                                } else if ("instrument-name".equalsIgnoreCase(tag)) {
                                    // Only instrument names outside midi-instrument are used. A
                                    // name DrumMap recognises is tied to the preceding
                                    // score-instrument id, which is then cleared.
                                    if (!this.inMidiInstrument) {
                                        this.instrumentName = readText(parser);
                                        word = this.instrumentName == null ? null : this.instrumentName.trim();
                                        int kind = DrumMap.indexOfNameIgnoreCase(word);
                                        if (this.scoreInstrumentId != null && kind != -1) {
                                            this.instrumentKindById.put(this.scoreInstrumentId, kind);
                                        }

                                        this.scoreInstrumentId = null;
                                    }
                                } else if ("staff-details".equalsIgnoreCase(tag)) {
                                    this.inStaffDetails = true;
                                } else if ("staff-tuning".equalsIgnoreCase(tag)) {
                                    if (this.inStaffDetails) {
                                        // A missing or non-numeric line attribute gives 0, which
                                        // makes the staff-tuning end ignore the element.
                                        word = parser.getAttributeValue(null, "line");

                                        try {
                                            this.tuningLine = word == null ? 0 : Integer.parseInt(word.trim());
                                        } catch (NumberFormatException e) {
                                            this.tuningLine = 0;
                                        }
                                    }
                                } else if ("tuning-step".equalsIgnoreCase(tag)) {
                                    if (this.inStaffDetails) {
                                        this.tuningStep = readText(parser);
                                    }
                                } else if ("tuning-alter".equalsIgnoreCase(tag)) {
                                    if (this.inStaffDetails) {
                                        this.tuningAlter = readText(parser);
                                    }
                                } else if ("tuning-octave".equalsIgnoreCase(tag)) {
                                    if (this.inStaffDetails) {
                                        this.tuningOctave = readText(parser);
                                    }
                                } else if ("capo".equalsIgnoreCase(tag)) {
                                    if (this.inStaffDetails) {
                                        try {
                                            this.capo = Integer.parseInt(readText(parser).trim());
                                        } catch (NumberFormatException e) {
                                        }
                                    }
                                } else if ("staff".equalsIgnoreCase(tag)) {
                                    // The staff element is read inside notes and directions, so a
                                    // direction's staff chooses where its pedal or wedge goes.
                                    if (this.inNote || this.inDirection) {
                                        this.staffText = readText(parser);
                                    }
                                } else if ("actual-notes".equalsIgnoreCase(tag)) {
                                    if (this.inNote) {
                                        this.actualNotesText = readText(parser);
                                    }
                                } else if ("normal-notes".equalsIgnoreCase(tag)) {
                                    if (this.inNote) {
                                        this.normalNotesText = readText(parser);
                                    }
                                } else if ("text".equalsIgnoreCase(tag)) {
                                    if (this.inLyric) {
                                        this.lyricText = readText(parser);
                                    }
                                } else if ("chord".equalsIgnoreCase(tag)) {
                                    this.inChord = true;
                                } else if ("root-step".equalsIgnoreCase(tag)) {
                                    this.rootStep = readText(parser);
                                } else if ("root-alter".equalsIgnoreCase(tag)) {
                                    this.rootAlter = readText(parser);
                                } else if ("bass-step".equalsIgnoreCase(tag)) {
                                    this.bassStep = readText(parser);
                                } else if ("bass-alter".equalsIgnoreCase(tag)) {
                                    this.bassAlter = readText(parser);
                                } else if ("kind".equalsIgnoreCase(tag)) {
                                    this.harmonyKind = readText(parser);
                                } else if ("degree-value".equalsIgnoreCase(tag)) {
                                    this.degreeValue = readText(parser);
                                } else if ("degree-alter".equalsIgnoreCase(tag)) {
                                    this.degreeAlter = readText(parser);
                                } else if ("degree-type".equalsIgnoreCase(tag)) {
                                    this.degreeType = readText(parser);
                                } else if ("rest".equalsIgnoreCase(tag)) {
                                    this.inRest = true;
                                    // Any value of the measure attribute marks a full-measure
                                    // rest.
                                    if (parser.getAttributeValue(null, "measure") != null) {
                                        this.restMeasure = true;
                                    }
                                } else if ("tie".equalsIgnoreCase(tag)) {
                                    word = parser.getAttributeValue(null, "type");
                                    if ("stop".equalsIgnoreCase(word)) {
                                        this.tieStop = true;
                                    }
                                } else if ("dot".equalsIgnoreCase(tag)) {
                                    // Each dot raises dotCount by one, up to 3.
                                    if (this.dotCount == 1) {
                                        this.dotCount = 2;
                                    } else if (this.dotCount == 2) {
                                        this.dotCount = 3;
                                    }
                                } else if ("instrument".equalsIgnoreCase(tag)) {
                                    if (this.inNote) {
                                        this.instrumentId = parser.getAttributeValue(null, "id");
                                    }
                                } else if ("lyric".equalsIgnoreCase(tag)) {
                                    this.inLyric = true;
                                    word = parser.getAttributeValue(null, "number");
                                    if (word != null) {
                                        this.lyricNumber = Integer.parseInt(word);
                                    } else {
                                        this.lyricNumber = 1;
                                    }
                                } else if ("grace".equalsIgnoreCase(tag)) {
                                    this.inGrace = true;
                                    // A slash of yes gives grace type 2; any other or absent value
                                    // gives 3.
                                    word = parser.getAttributeValue(null, "slash");
                                    if (word != null) {
                                        if ("yes".equalsIgnoreCase(word)) {
                                            this.graceNoteType = 2;
                                        } else {
                                            this.graceNoteType = 3;
                                        }
                                    } else {
                                        this.graceNoteType = 3;
                                    }
                                } else if ("ppp".equalsIgnoreCase(tag)) {
                                    this.dynamics = DynamicsLevel.PPP;
                                } else if ("pp".equalsIgnoreCase(tag)) {
                                    this.dynamics = DynamicsLevel.PP;
                                } else if ("p".equalsIgnoreCase(tag)) {
                                    this.dynamics = DynamicsLevel.P;
                                } else if ("mp".equalsIgnoreCase(tag)) {
                                    this.dynamics = DynamicsLevel.MP;
                                } else if ("mf".equalsIgnoreCase(tag)) {
                                    this.dynamics = DynamicsLevel.MF;
                                } else if ("f".equalsIgnoreCase(tag)) {
                                    this.dynamics = DynamicsLevel.F;
                                } else if ("ff".equalsIgnoreCase(tag)) {
                                    this.dynamics = DynamicsLevel.FF;
                                } else if ("fff".equalsIgnoreCase(tag)) {
                                    this.dynamics = DynamicsLevel.FFF;
                                } else if (TextBuilder.wordCode(tag) != 1) {
                                    this.noteTypeCode = TextBuilder.wordCode(tag);
                                } else if ("breath-mark".equalsIgnoreCase(tag)) {
                                    this.breathMarkCode = 2;
                                } else if ("caesura".equalsIgnoreCase(tag)) {
                                    this.breathMarkCode = 3;
                                } else if ("accidental-mark".equalsIgnoreCase(tag)) {
                                    // Counts only inside ornaments. double-sharp and sharp-sharp
                                    // both give DOUBLE_SHARP, and unknown text leaves the previous
                                    // mark.
                                    if (this.inOrnaments) {
                                        word = readText(parser);
                                        word = word == null ? "" : word.trim();
                                        if (word.equals("sharp")) {
                                            this.accidentalMark = Accidental.SHARP;
                                        } else if (word.equals("flat")) {
                                            this.accidentalMark = Accidental.FLAT;
                                        } else if (word.equals("natural")) {
                                            this.accidentalMark = Accidental.NATURAL;
                                        } else if (!word.equals("double-sharp") && !word.equals("sharp-sharp")) {
                                            if (word.equals("flat-flat")) {
                                                this.accidentalMark = Accidental.DOUBLE_FLAT;
                                            }
                                        } else {
                                            this.accidentalMark = Accidental.DOUBLE_SHARP;
                                        }
                                    }
                                } else if ("articulations".equalsIgnoreCase(tag)) {
                                    this.inArticulations = true;
                                } else if ("staccato".equalsIgnoreCase(tag)) {
                                    if (this.inArticulations) {
                                        this.articulationList.add(Articulation2.STACCATO);
                                    }
                                } else if ("staccatissimo".equalsIgnoreCase(tag)) {
                                    if (this.inArticulations) {
                                        this.articulationList.add(Articulation2.STACCATISSIMO);
                                    }
                                } else if ("strong-accent".equalsIgnoreCase(tag)) {
                                    if (this.inArticulations) {
                                        this.articulationList.add(Articulation2.MARCATO);
                                    }
                                } else if ("accent".equalsIgnoreCase(tag)) {
                                    if (this.inArticulations) {
                                        this.articulationList.add(Articulation2.ACCENTO);
                                    }
                                } else if ("tenuto".equalsIgnoreCase(tag)) {
                                    if (this.inArticulations) {
                                        this.articulationList.add(Articulation2.TENUTO);
                                    }
                                } else if ("staccatissimo".equalsIgnoreCase(tag)) {
                                    if (this.inArticulations) {
                                        this.articulationList.add(Articulation2.STACCATISSIMO);
                                    }
                                } else if ("fermata".equalsIgnoreCase(tag)) {
                                    // Fermata is added whether or not articulations is open.
                                    this.articulationList.add(Articulation2.FERMATA);
                                } else if ("octave-shift".equalsIgnoreCase(tag)) {
                                    // A type of down gives O15MA or O8VA, and up gives O15MB or
                                    // O8VB, with size 15 selecting the fifteen forms. A stop is
                                    // noted only when no sign is pending for the current note.
                                    word = parser.getAttributeValue(null, "type");
                                    boolean bIs15 = "15".equals(parser.getAttributeValue(null, "size"));
                                    if ("down".equalsIgnoreCase(word)) {
                                        this.octaveShift = bIs15 ? OctaveSign.O15MA : OctaveSign.O8VA;
                                        this.octaveShiftStopped = false;
                                    } else if ("up".equalsIgnoreCase(word)) {
                                        this.octaveShift = bIs15 ? OctaveSign.O15MB : OctaveSign.O8VB;
                                        this.octaveShiftStopped = false;
                                    } else if ("stop".equalsIgnoreCase(word) && this.octaveShift == OctaveSign.OCTAVE_SIGN_NONE) {
                                        this.octaveShiftStopped = true;
                                    }
                                } else if ("ornaments".equalsIgnoreCase(tag)) {
                                    this.inOrnaments = true;
                                } else if ("turn".equalsIgnoreCase(tag)) {
                                    if (this.inOrnaments) {
                                        this.ornament = Ornament.REGULAR_TURN;
                                    }
                                } else if ("inverted-turn".equalsIgnoreCase(tag)) {
                                    if (this.inOrnaments) {
                                        this.ornament = Ornament.INVERTED_TURN;
                                    }
                                } else if ("inverted-mordent".equalsIgnoreCase(tag)) {
                                    if (this.inOrnaments) {
                                        this.ornament = Ornament.UPPER_MORDENT;
                                    }
                                } else if ("mordent".equalsIgnoreCase(tag)) {
                                    if (this.inOrnaments) {
                                        this.ornament = Ornament.LOWER_MORDENT;
                                    }
                                } else if ("trill-mark".equalsIgnoreCase(tag)) {
                                    if (this.inOrnaments) {
                                        this.ornament = Ornament.TRILL;
                                    }
                                } else if ("tremolo".equalsIgnoreCase(tag)) {
                                    if (this.inOrnaments) {
                                        this.ornament = Ornament.TREMOLO;
                                        this.tremoloUnmeasured = "unmeasured".equalsIgnoreCase(parser.getAttributeValue(null, "type"));
                                        this.tremoloText = readText(parser);
                                    }
                                } else if ("tied".equalsIgnoreCase(tag)) {
                                    // Several tied elements may appear; any of type let-ring sets
                                    // the flag.
                                    this.tiedLetRing = this.tiedLetRing || "let-ring".equalsIgnoreCase(parser.getAttributeValue(null, "type"));
                                } else {
                                    if ("arpeggiate".equalsIgnoreCase(tag)) {
                                        Ornament arpeggio = Ornament.ARPEGGIO;
                                        // Arpeggiate is taken even outside ornaments; a direction
                                        // of down selects ARPEGGIO_DOWN.
                                        if ("down".equalsIgnoreCase(parser.getAttributeValue(null, "direction"))) {
                                            arpeggio = Ornament.ARPEGGIO_DOWN;
                                        }

                                        this.ornament = arpeggio;
                                    } else if ("glissando".equalsIgnoreCase(tag)) {
                                        if ("start".equalsIgnoreCase(parser.getAttributeValue(null, "type"))) {
                                            this.ornament = Ornament.GLISSANDO;
                                        }
                                    } else if ("slide".equalsIgnoreCase(tag)) {
                                        // A slide start with a wavy or absent line type is a
                                        // portamento; any other line type sets the slide-out to
                                        // NEXT.
                                        if ("start".equalsIgnoreCase(parser.getAttributeValue(null, "type"))) {
                                            word = parser.getAttributeValue(null, "line-type");
                                            if (word == null || "wavy".equalsIgnoreCase(word)) {
                                                this.ornament = Ornament.PORTAMENTO;
                                            } else {
                                                this.slideDirection = JumpDirection.NEXT;
                                            }
                                        }
                                    } else if ("bend".equalsIgnoreCase(tag)) {
                                        this.inBend = true;
                                    } else if ("bend-alter".equalsIgnoreCase(tag)) {
                                        if (this.inBend) {
                                            try {
                                                // A bend-alter that fails to parse is skipped.
                                                this.bendAlters.add(Double.parseDouble(readText(parser).trim()));
                                            } catch (Exception e) {
                                            }
                                        }
                                    } else if ("release".equalsIgnoreCase(tag)) {
                                        if (this.inBend) {
                                            this.hasRelease = true;
                                        }
                                    } else if ("pre-bend".equalsIgnoreCase(tag)) {
                                        if (this.inBend) {
                                            this.hasPreBend = true;
                                        }
                                    } else if ("scoop".equalsIgnoreCase(tag)) {
                                        // Scoop, plop, falloff and doit count only inside
                                        // articulations.
                                        if (this.inArticulations) {
                                            this.scoopPlop = Placement.BELOW;
                                        }
                                    } else if ("plop".equalsIgnoreCase(tag)) {
                                        if (this.inArticulations) {
                                            this.scoopPlop = Placement.ABOVE;
                                        }
                                    } else if ("falloff".equalsIgnoreCase(tag)) {
                                        if (this.inArticulations) {
                                            this.slideDirection = JumpDirection.DOWN;
                                        }
                                    } else if ("doit".equalsIgnoreCase(tag)) {
                                        if (this.inArticulations) {
                                            this.slideDirection = JumpDirection.UP;
                                        }
                                    } else if ("hammer-on".equalsIgnoreCase(tag)) {
                                        // Hammer-on and pull-off set the technique on the note
                                        // where the slur stops.
                                        if ("stop".equalsIgnoreCase(parser.getAttributeValue(null, "type"))) {
                                            this.technique = PlayingTechnique.HAMMER_ON;
                                        }
                                    } else if ("pull-off".equalsIgnoreCase(tag)) {
                                        if ("stop".equalsIgnoreCase(parser.getAttributeValue(null, "type"))) {
                                            this.technique = PlayingTechnique.PULL_OFF;
                                        }
                                    } else if ("wavy-line".equalsIgnoreCase(tag)) {
                                        String lineType = parser.getAttributeValue(null, "type");
                                        String number = "1";
                                        if (parser.getAttributeValue(null, "number") != null) {
                                            number = parser.getAttributeValue(null, "number");
                                        }

                                        // A trill's wavy line is tracked by its number; any other wavy line is a vibrato mark
                                        boolean sameLine;
                                        // Both cases need ornaments to be open. A trill-mark
                                        // followed by a wavy-line start numbered 2 sets bit 262144
                                        // and remembers "2", and a later stop numbered 2 sets
                                        // wavyLineEnd. Without a trill, a start sets vibrato bit 8
                                        // when its smufl attribute contains Wide and bit 4
                                        // otherwise, replacing the other, and a stop sets
                                        // wavyLineStop.
                                        if ("start".equalsIgnoreCase(lineType)) {
                                            sameLine = this.ornament == Ornament.TRILL;
                                        } else {
                                            sameLine = (this.notationFlags & 262144) != 0 && number.equals(this.wavyLineNumber);
                                        }

                                        if (this.inOrnaments && sameLine) {
                                            if ("start".equalsIgnoreCase(lineType)) {
                                                this.notationFlags |= 262144;
                                                this.wavyLineNumber = number;
                                            } else {
                                                this.wavyLineEnd = true;
                                            }
                                        } else if (this.inOrnaments && this.ornament != Ornament.TRILL) {
                                            if ("start".equalsIgnoreCase(lineType)) {
                                                String smufl = parser.getAttributeValue(null, "smufl");
                                                this.notationFlags &= -13;
                                                this.notationFlags |= smufl != null && smufl.contains("Wide") ? 8 : 4;
                                            } else if ("stop".equalsIgnoreCase(lineType)) {
                                                this.wavyLineStop = true;
                                            }
                                        }
                                    } else if ("other-notation".equalsIgnoreCase(tag)) {
                                        // Text of strum, ignoring case and surrounding spaces,
                                        // turns the next chord's ornament into a strum.
                                        String marking = readText(parser);
                                        if (marking != null && "strum".equalsIgnoreCase(marking.trim())) {
                                            this.strum = true;
                                        }
                                    } else if ("stopped".equalsIgnoreCase(tag)) {
                                        // Stopped and snap-pizzicato set their technique directly.
                                        this.technique = PlayingTechnique.LEFT_HAND_PIZZICATO;
                                    } else if ("snap-pizzicato".equalsIgnoreCase(tag)) {
                                        this.technique = PlayingTechnique.SNAP_PIZZICATO;
                                    } else if (!"open-string".equalsIgnoreCase(tag) && !"open".equalsIgnoreCase(tag)) {
                                        if ("up-bow".equalsIgnoreCase(tag)) {
                                            this.technique = PlayingTechnique.UP_BOW;
                                        } else if ("down-bow".equalsIgnoreCase(tag)) {
                                            this.technique = PlayingTechnique.DOWN_BOW;
                                        } else if ("stress".equalsIgnoreCase(tag)) {
                                            if (this.inArticulations) {
                                                this.technique = PlayingTechnique.STRESS;
                                            }
                                        } else if ("unstress".equalsIgnoreCase(tag)) {
                                            if (this.inArticulations) {
                                                this.technique = PlayingTechnique.UNSTRESS;
                                            }
                                        } else if ("words".equalsIgnoreCase(tag)) {
                                            // Words inside direction-type are tried in order: drum
                                            // text markings, then tempo changes, then playing
                                            // techniques. Only text none of these claims is kept
                                            // for the measure's jump lookup, and later words
                                            // replace earlier ones.
                                            if (this.inDirectionType) {
                                                String words = readText(parser);
                                                if (this.currentPart != null && this.currentPart.getInstrument() == Instrument.DRUM && Localization.parseMarkingValue(words) != 0) {
                                                    this.pendingTextFlags = Localization.parseMarkingValue(words);
                                                    return;
                                                }

                                                if (parseTempoChange(words) != 0) {
                                                    int tempoChange = parseTempoChange(words);
                                                    if (tempoChange == -1) {
                                                        this.aTempoPending = true;
                                                        // A tempo clears the rit and accel bits, so a
                                                        // running bracket ends here.
                                                        this.notationFlags &= -196609;
                                                    } else {
                                                        this.pendingBracketFlags = tempoChange;
                                                    }

                                                    return;
                                                }

                                                if (!this.applyPlayingTechnique(words)) {
                                                    this.wordsText = words;
                                                }
                                            }
                                        } else if ("dashes".equalsIgnoreCase(tag)) {
                                            // A dashes start commits a pending text marking, or
                                            // else a pending bracket, into notationFlags, where it
                                            // stays until a matching dashes stop.
                                            if ("start".equalsIgnoreCase(parser.getAttributeValue(null, "type"))) {
                                                if (this.pendingTextFlags != 0) {
                                                    this.notationFlags &= -65025;
                                                    this.notationFlags |= this.pendingTextFlags;
                                                    this.pendingTextFlags = 0;
                                                    return;
                                                }

                                                if (this.pendingBracketFlags != 0) {
                                                    this.notationFlags &= -196609;
                                                    this.notationFlags |= this.pendingBracketFlags;
                                                    this.pendingBracketFlags = 0;
                                                    return;
                                                }
                                            }

                                            if ("stop".equalsIgnoreCase(parser.getAttributeValue(null, "type"))) {
                                                word = parser.getAttributeValue(null, "number");
                                                // The stop number selects the bits to clear: 1
                                                // clears bit 1, 2 clears bit 2, 4 clears the text
                                                // range 65024, 5 clears the rit/accel bits 196608,
                                                // and no number clears bits 1 and 2. Number 3, or no
                                                // number, also clears romanNumeral; any other number
                                                // clears nothing.
                                                int flags = "1".equals(word) ? 1 : ("2".equals(word) ? 2 : ("4".equals(word) ? 65024 : ("5".equals(word) ? 196608 : (word == null ? 3 : 0))));
                                                this.notationFlags &= ~flags;
                                                if ("3".equals(word) || word == null) {
                                                    this.romanNumeral = 0;
                                                    return;
                                                }
                                            }
                                        } else if ("stem".equalsIgnoreCase(tag)) {
                                            // A stem of none is recorded only for drum pitch
                                            // selection at the note end.
                                            String stem = readText(parser);
                                            if (stem != null && stem.trim().equals("none")) {
                                                this.stemHidden = true;
                                                return;
                                            }
                                        } else if ("notehead".equalsIgnoreCase(tag)) {
                                            // The notehead text is always kept for drum handling.
                                            // For other parts, x, diamond and parentheses also set
                                            // noteheadKind, with that order of precedence.
                                            boolean parentheses = "yes".equalsIgnoreCase(parser.getAttributeValue(null, "parentheses"));
                                            this.noteheadParenthesized = this.noteheadParenthesized || parentheses;
                                            String noteheadText = readText(parser);
                                            if (noteheadText != null && noteheadText.trim().length() > 0) {
                                                this.noteheadType = noteheadText.trim();
                                            }

                                            if (this.currentPart == null || this.currentPart.getInstrument() != Instrument.DRUM) {
                                                if ("x".equalsIgnoreCase(noteheadText == null ? "" : noteheadText.trim())) {
                                                    this.noteheadKind = NoteHead.X;
                                                    return;
                                                }

                                                if ("diamond".equalsIgnoreCase(noteheadText == null ? "" : noteheadText.trim())) {
                                                    this.noteheadKind = NoteHead.DIAMOND;
                                                    return;
                                                }

                                                if (parentheses) {
                                                    this.noteheadKind = NoteHead.GHOST;
                                                    return;
                                                }
                                            }
                                        } else if ("harmonic".equalsIgnoreCase(tag)) {
                                            // On harp parts a harmonic becomes HARP_HARMONIC, and
                                            // on other non-drum parts it gives a diamond notehead;
                                            // drum parts ignore it.
                                            if (this.inNote && this.currentPart != null && this.currentPart.getInstrument() == Instrument.HARP) {
                                                this.technique = PlayingTechnique.HARP_HARMONIC;
                                                return;
                                            }

                                            if (this.inNote && (this.currentPart == null || this.currentPart.getInstrument() != Instrument.DRUM)) {
                                                this.noteheadKind = NoteHead.DIAMOND;
                                                return;
                                            }
                                        } else if ("harp-pedals".equalsIgnoreCase(tag)) {
                                            // harp-pedals starts the encoded state with
                                            // Localization.encodeAccidentalState(0, -1, 1), and
                                            // the following pedal-tuning children update it.
                                            this.harpPedalsState = Localization.encodeAccidentalState(0, -1, 1);
                                        } else if ("pedal-step".equalsIgnoreCase(tag)) {
                                            word = readText(parser);
                                            this.pedalStep = word == null ? null : word.trim().toUpperCase(Locale.US);
                                        } else if ("pedal-alter".equalsIgnoreCase(tag)) {
                                            // Each pedal-alter rounds its value and encodes
                                            // negative as 0, zero as 1 and positive as 2. It
                                            // stores that code for the index whose
                                            // ChordSymbol.STEP_NAMES entry equals the last
                                            // pedal-step, so an alter of -1 stores 0 for that
                                            // step. A non-numeric value counts as 0.
                                            if (this.harpPedalsState > 0) {
                                                word = readText(parser);
                                                int pedalArgument = 0;

                                                try {
                                                    pedalArgument = Math.round(Float.parseFloat(word.trim()));
                                                } catch (Exception e) {
                                                }

                                                for (int stepIndex = 0; stepIndex < 7; ++stepIndex) {
                                                    String stepName = stepIndex >= 0 && stepIndex < 7 ? ChordSymbol.STEP_NAMES[stepIndex] : "";
                                                    if (stepName.equals(this.pedalStep)) {
                                                        this.harpPedalsState = Localization.encodeAccidentalState(this.harpPedalsState, stepIndex, pedalArgument < 0 ? 0 : (pedalArgument > 0 ? 2 : 1));
                                                    }
                                                }
                                            }
                                        } else if ("other-technical".equalsIgnoreCase(tag)) {
                                            // Texts of all other-technical elements are joined
                                            // with spaces for the drum checks at the note end.
                                            // Slap, pop and flutter-tongue words also set the
                                            // technique; flutter-tongue words are matched after
                                            // lower-casing and dropping dots, so "Flz." matches.
                                            word = readText(parser);
                                            word = word == null ? "" : word.trim();
                                            if (this.technicalText == null) {
                                                this.technicalText = word;
                                            } else {
                                                this.technicalText = ListUtils.joinWith(this.technicalText, " ", word, new StringBuilder());
                                            }

                                            if ("slap".equalsIgnoreCase(word)) {
                                                this.technique = PlayingTechnique.SLAP;
                                            } else if ("pop".equalsIgnoreCase(word)) {
                                                this.technique = PlayingTechnique.POP;
                                            } else {
                                                word = word.toLowerCase(Locale.US).replace(".", "");
                                                if (word.equals("flz") || word.equals("flutter tongue") || word.equals("flatterzunge")) {
                                                    this.technique = PlayingTechnique.FLUTTER_TONGUE;
                                                }
                                            }
                                        }
                                    } else if (this.inNote) {
                                        // Reached only for open-string and open tags, since an
                                        // earlier branch claims every other tag.
                                        this.technique = PlayingTechnique.OPEN_NOTE;
                                    }
                                }
                            }
                        } else if (this.inNote) {
                            // Octave text from octave or display-octave, kept only inside a note.
                            this.octaveText = readText(parser);
                        }
                    } else if (this.inNote) {
                        // Step text from step or display-step, kept only inside a note.
                        this.stepText = readText(parser);
                    }
                }
            }
        }

    }
}
