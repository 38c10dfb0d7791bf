/*
 * Turns timed note events into a Score of staves, measures and chords, either from recorded chord
 * options through buildScore or from a MIDI stream through readMidi. buildScore sends every event
 * through addStaffVoices, while readMidi groups MIDI notes by channel and track and sends each
 * group to addDrumStaff or to addPitchedStaff, which also ends in addStaffVoices. Each staff
 * builder cuts its events into one bucket per measure with bucketIntoSlots, splits every bucket
 * into plain and triplet blocks with buildTupletGroups, and turns the blocks into chords. Times
 * are in beats, fixed ticks use 480 per beat, and the grid unit chosen in the constructor drives
 * rounding, tie carry-over and the shortest chord length. readMidi fills the shared tempos,
 * timeSignatures and keySignatures lists and sets imported before it builds staves; both entry
 * points replace score, so the staff builders only work after one of them has created it.
 */
package app.ui3;

import app.ads.ComparatorByKind;

import app.model.Accidental;
import app.model.Chord;
import app.model.InstrumentTables;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Measure;
import app.model.MeasureTemplate;
import app.model.Mood;
import app.model.Note;
import app.model.NoteType;
import app.model.OctaveSign;
import app.model.Duration;
import app.model.ScoreRect;
import music.Localization;
import app.model.Score;
import app.model.Staff;
import app.model.DrumMap;

import app.recording.RawNote;
import app.recording.RecordingArgs;
import com.pdrogfer.mididroid.MidiFile;
import com.pdrogfer.mididroid.MidiTrack;
import com.pdrogfer.mididroid.event.ChannelEvent;
import com.pdrogfer.mididroid.event.MidiEvent;
import com.pdrogfer.mididroid.event.NoteOff;
import com.pdrogfer.mididroid.event.NoteOn;
import com.pdrogfer.mididroid.event.ProgramChange;
import com.pdrogfer.mididroid.event.meta.EndOfTrack;
import com.pdrogfer.mididroid.event.meta.Lyrics;
import com.pdrogfer.mididroid.event.meta.MetaEvent;
import com.pdrogfer.mididroid.event.meta.Tempo;
import com.pdrogfer.mididroid.event.meta.TextualMetaEvent;
import com.pdrogfer.mididroid.event.meta.TimeSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ScoreBuilder2 {
    /**
     * Note lengths in beats that rawNote.noteLength must equal exactly to pick the grid unit; a
     * length that matches none falls back to index 0, a grid of 1/16 beat.
     */
    public static final float[] baseDurations = {1f/16f, 3f/32f, 1f/8f, 3f/16f, 1f/4f, 3f/8f,
        1f/2f, 3f/4f, 1f, 3f/2f, 2f, 3f, 4f, 6f};
    /**
     * Each entry is two thirds of a base length, from 2/3 × 1/8 up to 2/3 × 4; the constructor
     * takes the first one longer than the recorded note as the shortest triplet unit that
     * buildTupletGroups tries.
     */
    public static final float[] tripletDurations = {0.083333F, 0.166667F, 0.333333F, 0.666667F, 1.333333F,
        2.666667F};
    /**
     * Base lengths from 1/16 to 2, each times 3/2; the constructor keeps only the index of the
     * first one longer than the recorded note, in dottedIndex.
     */
    public static final float[] dottedDurations = {
        1f/16f * 3f/2f, 1f/8f * 3f/2f, 1f/4f * 3f/2f, 1f/2f * 3f/2f, 1f * 3f/2f, 2f * 3f/2f
    };
    /**
     * Lengths doubling from 0.05 to 1.6 beats; graceIndex keeps the index of the first one longer
     * than the recorded note.
     */
    public static final float[] shortDurations = {1f/20f, 1f/10f, 1f/5f, 1f/2.5f, 1f/1.25f, 1f/0.625f};
    /**
     * MIDI numbers of the natural pitches (steps 2,2,1,2,2,2,1) from 48 to 72;
     * rawNote.splitKeyIndex picks one of these 15 as the treble/bass split pitch.
     */
    public static final int[] scalePitches =  {48, 50, 52, 53, 55, 57, 59, 60, 62, 64, 65, 67, 69,
        71, 72};

    /**
     * Notes at or above this pitch go to the upper staff when splitting; -1 turns splitting off in
     * both buildScore and readMidi.
     */
    public final int splitPitch;
    /**
     * Rounding step in beats: starts are rounded to it, tied continuations are only made for
     * overflow longer than it, and the finishing pass raises every shorter chord to it.
     */
    public final float gridUnit;
    /**
     * Shortest triplet unit in beats; buildTupletGroups skips every triplet level shorter than
     * this.
     */
    public final float tupletLength;
    /**
     * Half a grid unit, added to a start before truncating it to a grid row so that the truncation
     * rounds to the nearest row.
     */
    public final float halfGrid;
    /**
     * A tenth of the grid unit, added to starts before dividing by a triplet unit so that a note
     * played slightly early still lands in its triplet slot.
     */
    public final float tolerance;
    /**
     * Index into baseDurations that produced gridUnit.
     */
    public final int durationIndex;
    /**
     * Index into tripletDurations that produced tupletLength.
     */
    public final int tupletIndex;
    public final int dottedIndex;
    public final int graceIndex;

    /**
     * Score under construction; buildScore and readMidi replace it, the staff builders append to
     * score.tracks, and readMidi sets it to null when no staff results.
     */
    public Score score;

    /**
     * ShortSlot entries (time in beats, tempo in bpm) from the first MIDI track; readMidi inserts
     * a 120 bpm entry at time 0 when the first tempo event comes later.
     */
    public ArrayList tempos;
    /**
     * ViewState entries for time-signature events, with times in beats; splitByTimeSignatures cuts
     * event lists at these times, so buildScore empties it to get a single section.
     */
    public ArrayList timeSignatures;
    /**
     * ExtendedViewState entries for key signatures from every track, at most one per time, each
     * tagged with the program of the track that supplied it.
     */
    public ArrayList keySignatures;

    /**
     * Set by the staff builders when any chord gets an 8va or 8vb sign; readMidi then raises the
     * layout baseline to at least 120.
     */
    public boolean octaveShiftNeeded = false;

    /**
     * File parsed by readMidi; its resolution (ticks per quarter note) turns every tick into a
     * beat value.
     */
    public MidiFile midiFile;

    /** Set by readMidi: the score comes from a file, so its key is used unchanged. */
    public boolean imported;

    /** Program of the last staff whose instrument addPitchedStaff matched from its program. */
    private int previousProgram;

    /**
     * Derives all rounding settings from the recorded note length. Example: noteLength 0.25 equals
     * baseDurations[4], so gridUnit is 0.25, halfGrid 0.125 and tolerance 0.025; the first triplet
     * length above 0.25 is 0.333333 at index 2, which becomes tupletLength.
     */
    public ScoreBuilder2(RawNote rawNote) {

        // Determine the grid unit from the recorded note length
        int found = 0;
        int index = 0;
        // Exact float comparison: only a length equal to one of these stored values matches;
        // anything else leaves index 0.
        while (index < ScoreBuilder2.baseDurations.length) {
            if (ScoreBuilder2.baseDurations[index] == rawNote.noteLength) {
                found = index;
                break;
            }
            index++;
        }
        durationIndex = found;

        found = 0;
        index = 0;
        // First triplet length strictly greater than the note; if the note is at least 2.666667
        // beats no entry qualifies and index 0 stays.
        while (index < ScoreBuilder2.tripletDurations.length) {
            if (ScoreBuilder2.tripletDurations[index] > rawNote.noteLength) {
                found = index;
                break;
            }
            index++;
        }
        tupletIndex = found;

        found = 0;
        index = 0;
        while (index < ScoreBuilder2.dottedDurations.length) {
            if (ScoreBuilder2.dottedDurations[index] > rawNote.noteLength) {
                found = index;
                break;
            }
            index++;
        }
        dottedIndex = found;

        found = 0;
        index = 0;
        while (index < ScoreBuilder2.shortDurations.length) {
            if (ScoreBuilder2.shortDurations[index] > rawNote.noteLength) {
                found = index;
                break;
            }
            index++;
        }
        graceIndex = found;

        // Optional pitch at which notes are split between treble and bass staves
        int splitPitchCandidate = -1;
        // -1 means no split; any other index must lie within the 15 entries of scalePitches.
        // Example: index 7 gives a split pitch of 60.
        if (rawNote.splitKeyIndex != -1) {
            splitPitchCandidate = ScoreBuilder2.scalePitches[rawNote.splitKeyIndex];
        }

        splitPitch = splitPitchCandidate;
        gridUnit = ScoreBuilder2.baseDurations[durationIndex];
        tupletLength = ScoreBuilder2.tripletDurations[tupletIndex];
        halfGrid = gridUnit / 2.0F;
        tolerance = gridUnit / 10.0F;
    }

    // ====================================================================
    // Resolution candidate scoring
    // ====================================================================

    /** Counts the options whose pitch class belongs to the scale of the given key */
    public static int countKeyMatches(List options, KeySignature keySignature) {
        // Builds the seven pitch classes of the key: each degree starts from
        // CHROMATIC_SCALE_OFFSETS, degrees listed by getKeyDegrees move a semitone up in sharp
        // keys or down in flat keys, and the result is wrapped into 0..11.
        ArrayList pitchClasses = new ArrayList();
        Accidental accidental = Localization.getKeyAccidentalType(keySignature);
        ArrayList alteredDegrees = Localization.getKeyDegrees(keySignature);
        int pitchIndex = 0;
        while (pitchIndex < 7) {
            int pitch = Localization.CHROMATIC_SCALE_OFFSETS[pitchIndex];
            if (alteredDegrees.contains(pitchIndex)) {
                if (accidental == Accidental.SHARP) {
                    pitch++;
                } else if (accidental == Accidental.FLAT) {
                    pitch--;
                }

                // Wrapping keeps the classes comparable with pitch % 12 below; for example an
                // offset 0 lowered to -1 becomes 11, and 12 becomes 0.
                if (pitch < 0) {
                    pitch += 12;
                } else if (pitch >= 12) {
                    pitch -= 12;
                }
            }

            // The value returned by addAndAdvance becomes the next degree index, so the loop ends
            // once that value reaches 7.
            pitchIndex = app.util.ListUtils.addAndAdvance(pitch, pitchClasses, pitchIndex, 1);
        }

        // Each option counts separately, so a pitch class played several times weighs more;
        // readMidi passes all notes of one measure, or of several measures when comparing two
        // keys.
        int i = 0;
        Iterator iterator = options.iterator();
        while (iterator.hasNext()) {
            ChordOption chord = (ChordOption) iterator.next();
            if (pitchClasses.contains(chord.noteEvent.pitch % 12)) {
                i++;
            }
        }

        return i;
    }

    // ====================================================================
    // Octave shift detection
    // ====================================================================

    /** Returns O8VA or O8VB if a chord needs an octave shift for staff range, else OCTAVE_SIGN_NONE */
    public static OctaveSign octaveSignFor(List options, Mood mood, Accidental accidental,
                                                 int tuningB, int transposition) {
        // Returns on the first non-rest, untied option that falls outside the clef's range,
        // testing the low edge before the high edge; options after the deciding one are not
        // examined, and rests and tied options never decide.
        Iterator chords = options.iterator();
        while (chords.hasNext()) {
            ChordOption chord = (ChordOption) chords.next();
            if (!chord.rest && !chord.tied) {
                // Range per clef: G 47..97, F 23..73, any other clef 35..85, in the same numbering
                // as the shifted pitch computed below.
                int staffLow;
                int staffHigh;

                // Determine top and bottom of staff with no octave marking for the clef
                if (mood == Mood.G) {
                    staffLow = 47;
                } else if (mood == Mood.F) {
                    staffLow = 23;
                } else {
                    staffLow = 35;
                }

                if (mood == Mood.G) {
                    staffHigh = 97;
                } else if (mood == Mood.F) {
                    staffHigh = 73;
                } else {
                    staffHigh = 85;
                }

                // pitch we will compare to staff
                int compare = chord.noteEvent.pitch - tuningB - transposition;

                // On the exact edge the key decides: the lowest value triggers 8vb unless the key
                // uses flats, and the highest value triggers 8va unless it uses sharps.
                if (compare < staffLow ||
                        (compare == staffLow && accidental != Accidental.FLAT)) {
                    return OctaveSign.O8VB;
                }

                if (compare > staffHigh ||
                        (compare == staffHigh && accidental != Accidental.SHARP)) {
                    return OctaveSign.O8VA;
                }
            }
        }

        return OctaveSign.OCTAVE_SIGN_NONE;
    }

    // ====================================================================
    // Factory methods
    // ====================================================================

    public static ChordOption createEvent(float beat, float duration, boolean rest, boolean tied) {
        // Only the duration of the new ChordEvent is set, so callers use this for rests and tied
        // continuations, whose notes come from elsewhere.
        ChordOption option = new ChordOption();
        option.rest = rest;
        option.tied = tied;
        option.start = beat;

        ChordEvent event = new ChordEvent();
        event.duration = duration;
        option.noteEvent = event;
        return option;
    }

    /** Build a Chord from a list of ChordOptions */
    public static Chord makeChord(List options, Chord source, Mood mood, ArrayList keyNotes,
                                    ArrayList alteredDegrees, Accidental accidental, int tuningB,
                                    int transposition, OctaveSign octaveSign, float chordStart) {
        // Three outcomes: a main chord holding one grace chord for two close notes struck apart, a
        // slurred copy of source when every option is tied, or a chord spelled from the untied
        // options. durationSeconds is a length in beats measured from chordStart, which the
        // callers may overwrite.
        Chord chord;

        // Two close pitches struck at slightly different times: the earlier one becomes a grace note
        if (options.size() == 2) {
            ChordOption first = (ChordOption)options.get(0);
            ChordOption second = (ChordOption)options.get(1);
            if (Math.abs(first.originalStart - second.originalStart) > 0.05 &&
                    Math.abs(first.noteEvent.pitch - second.noteEvent.pitch) < 3) {
                List parts;
                List graceParts;
                if (first.originalStart < second.originalStart) {
                    parts = new ArrayList();
                    parts.add(second);
                    graceParts = new ArrayList();
                    graceParts.add(first);
                } else {
                    parts = new ArrayList();
                    parts.add(first);
                    graceParts = new ArrayList();
                    graceParts.add(second);
                }

                // Each recursive call gets a one-element list, so it cannot re-enter this branch
                // and takes the plain path; both parts share chordStart and the octave sign.
                chord = makeChord(parts, source, mood, keyNotes, alteredDegrees, accidental, tuningB, transposition, octaveSign, chordStart);
                Chord graceChord = makeChord(graceParts, source, mood, keyNotes, alteredDegrees, accidental, tuningB, transposition, octaveSign, chordStart);
                // The grace chord's value is fixed to an eighth whatever its length, and it exists
                // only inside chord.graceNotes, not in the measure itself.
                graceChord.noteValue = NoteType.EIGHTH;
                graceChord.grace = true;
                chord.graceNotes.add(graceChord);
                return chord;
            }
        }

        chord = new Chord();
        chord.layer = 1;
        // Tied options are the continuations bucketIntoSlots creates at measure starts; they carry
        // no pitch of their own.
        List tieOnly = new ArrayList();
        Iterator opt = options.iterator();

        while (opt.hasNext()) {
            ChordOption option = (ChordOption) opt.next();
            if (option.tied) {
                tieOnly.add(option);
            }
        }

        // A block mixing tied and untied options, or one with no chord before it, is spelled from
        // its untied options and its tied ones add nothing; only an all-tied block with a source
        // becomes a copy of that source.
        if (tieOnly.size() != options.size() || source == null) {
            chord.octaveSign = octaveSign;
            opt = options.iterator();

            while (opt.hasNext()) {
                ChordOption option = (ChordOption) opt.next();
                if (!option.tied) {
                    int rowStart;

                    // Convert each pitch into staff notation
                    if (!option.rest) {
                        // Same clef bottoms as octaveSignFor; subtracting them makes the pitch
                        // relative to the clef before spellPitchNote turns it into a note.
                        if (mood == Mood.G) {
                            rowStart = 47;
                        } else if (mood == Mood.F) {
                            rowStart = 23;
                        } else {
                            rowStart = 35;
                        }

                        int pitch = option.noteEvent.pitch - rowStart - tuningB - transposition;
                        // An 8va chord is written an octave below its sound, so 12 is subtracted,
                        // and 8vb adds 12. Example: G clef, pitch 100, no shifts gives 53, then 41
                        // under 8va.
                        if (octaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
                            pitch += ((octaveSign == OctaveSign.O8VA) ? -12 : 12);
                        }

                        Note note = Localization.spellPitchNote(pitch, keyNotes, alteredDegrees, accidental, true);
                        // spellPitchNote may return null; such a pitch adds no note but still
                        // counts toward the chord length below.
                        if (note != null) {
                            chord.addNote(note);
                        }
                    }

                    // Capture any lyric attached to the note
                    TextualMetaEvent text = option.lyric;
                    if (text != null) {
                        String lyric = text.getText();
                        if (lyric != null) {
                            // Lyrics are trimmed and appended, so a chord merging several options
                            // that carry lyrics keeps all of them in order.
                            chord.lyrics.add(lyric.trim());
                        }
                    }

                    // Hold the chord until the longest of its notes ends
                    float hold = option.start + option.noteEvent.duration - chordStart;
                    // An option that began before chordStart gives a negative hold, which is
                    // clamped to 0. Example: chordStart 2.0, option start 2.0 with duration 0.75
                    // gives a hold of 0.75.
                    if (hold < 0.0f) {
                        hold = 0.0f;
                    }

                    // While the chord has no notes the hold replaces the duration, so a rest or an
                    // unspellable pitch before the first note can reset it; once notes exist the
                    // longer hold wins.
                    if (chord.notes.size() == 0) {
                        chord.durationSeconds = hold;
                    } else {
                        chord.durationSeconds = Math.max(chord.durationSeconds, hold);
                    }
                }
            }
        } else {
            // An all-tied block continues the previous chord with the same notes and octave sign,
            // marked slurred; its duration is left for the caller to set.
            chord.slurred = true;
            chord.octaveSign = source.octaveSign;

            Note sourceNote;
            // The for-update adds each copy only after its pitch and accidental are set; every
            // copy is a new Note, so the two chords do not share Note objects.
            for (Iterator sourceNotes = source.notes.iterator(); sourceNotes.hasNext(); chord.notes.add(sourceNote)) {
                Note note = (Note) sourceNotes.next();
                sourceNote = new Note();
                sourceNote.pitch = note.pitch;
                sourceNote.accidental = note.accidental;
            }
        }

        return chord;
    }

    // ====================================================================
    // MIDI program to instrument mapping
    // ====================================================================

    public static boolean isUnpitched(TrackRange channelListItem) {
        // Channel 9 is the General MIDI percussion channel (10 when counting from one); programs
        // above 111 also count as unpitched, except 114, which addPitchedStaff maps to
        // STEEL_DRUMS.
        return channelListItem.channel == 9 || (channelListItem.program > 111 && channelListItem.program != 114);
    }

    /** Set an instrument and clef on a staff; a repeated instrument becomes the lower staff of a pair */
    public static void setInstrument(Instrument instrument, Staff staff, Staff prevStaff) {
        // Instruments that can take two staves (piano, organ, harp and others) come through here;
        // when the previous staff has the same instrument the clef alternates, so a second piano
        // staff gets F after G and a third returns to G.
        staff.instrument = instrument;
        if (prevStaff != null && prevStaff.instrument == instrument) {
            staff.clef = prevStaff.clef == Mood.G ? Mood.F : Mood.G;
        } else {
            staff.clef = Mood.G;
        }
        // accented is true only when the clef became F through pairing; readMidi does not count
        // such a staff toward its limit of sixteen, and addPitchedStaff may undo the pairing.
        staff.accented = (staff.clef == Mood.F);
    }

    // ====================================================================
    // Tuplet detection and song building
    // ====================================================================

    /**
     * Builds tuplet groups from a slot of chord options. Detects triplet patterns at multiple
     * levels, then groups the remaining options into plain blocks and fills gaps with rests.
     * The result maps each block's starting grid row to the block.
     */
    public final HashMap buildTupletGroups(List options, float slotStartBeat, float slotDurationBeats) {
        // Rows are grid-unit steps from slotStartBeat and blocks are keyed by their start row.
        // Kind 2 is a triplet group whose options are snapped to triplet slots; kind 1 is a plain
        // block of options on one row, or a rest group. Starts and durations of the given options
        // are changed in place, so callers see the rounded values.
        int row;
        int member;

        ArrayList uncommitted = new ArrayList();
        HashMap chunks = new HashMap();

        // Pass 1: triplet block detection per group level
        for (int index = 5; index >= 0; index--) {
            float length = ScoreBuilder2.tripletDurations[index];

            if (length < tupletLength) {
                continue;
            }

            // A triplet needs options on both off-beat positions to qualify
            int candidate = 0;

            // Every option is tried as an anchor; the group is located from the anchor's slot, so
            // any member on position 1 or 2 can open it.
            while (candidate < options.size()) {
                ChordOption option = (ChordOption) options.get(candidate);
                boolean assigned = false;
                Iterator it = chunks.values().iterator();

                while (it.hasNext()) {
                    NoteBlock block = (NoteBlock) it.next();
                    if (block.options.contains(option)) {
                        assigned = true;
                        break;
                    }
                }

                // Options already inside a block are skipped, so an option never ends up in two
                // triplet groups.
                if (!assigned && isTripletPosition(option, slotStartBeat, length)) {
                    // Worked case with gridUnit 0.25, unit 0.333 and a slot at 0: an option at
                    // 0.333 gives slotIndex 1, groupStart 0, blockRow 0, and a block from beat 0
                    // to 1.0.
                    int slotIndex = (int) (((option.start + tolerance) - slotStartBeat) / length);
                    int groupStart = slotIndex - (slotIndex % 3);
                    // The slotStartBeat terms cancel; adding halfGrid rounds the group start to
                    // the nearest grid row.
                    int blockRow = (int) ((groupStart * length + slotStartBeat + halfGrid - slotStartBeat) / gridUnit);
                    float blockStartBeat = blockRow * gridUnit + slotStartBeat;
                    float blockEndBeat = blockStartBeat + length * 3;

                    // A group may end at most half a grid unit past the slot end; a longer one
                    // would cross the bar line and is not formed.
                    if (blockEndBeat <= slotStartBeat + slotDurationBeats + halfGrid) {
                        boolean valid = true;
                        // Exclusive end row, with 0.005 absorbing float error; an end at beat 1.0
                        // with gridUnit 0.25 gives (1.005)/0.25, row 4.
                        int blockEndIndex = (int) ((blockEndBeat + 0.005f - slotStartBeat) / gridUnit);

                        // Validate: no non-triplet option falls on a grid position inside the block
                        for (int b = 0; b < options.size(); b++) {
                            ChordOption other = (ChordOption) options.get(b);
                            int otherPosition = (int) (((other.start + halfGrid) - slotStartBeat) / gridUnit);
                            if (otherPosition > blockRow && otherPosition < blockEndIndex &&
                                    !isTripletPosition(other, slotStartBeat, length)) {
                                valid = false;
                                break;
                            }
                        }

                        // A row already holding a block from a longer level keeps that block.
                        if (valid && chunks.get(Integer.valueOf(blockRow)) == null) {
                            NoteBlock block = new NoteBlock();
                            block.kind = 2;
                            block.startRow = blockRow;
                            block.endRow = blockEndIndex;
                            block.options = new ArrayList();

                            // Collect options that belong to this triplet block
                            boolean hasPosition1 = false;
                            boolean hasPosition2 = false;

                            for (int b = 0; b < options.size(); b++) {
                                ChordOption inGroup = (ChordOption) options.get(b);
                                // Members are gathered by triplet slot, not by grid row: slots
                                // groupStart to groupStart + 2 belong here, including the option
                                // on position 0.
                                int groupSlot = (int) (((inGroup.start + tolerance) - slotStartBeat) / length);
                                if (groupSlot < groupStart || groupSlot >= groupStart + 3) {
                                    continue;
                                }

                                int mod = groupSlot % 3;
                                if (mod == 1) {
                                    hasPosition1 = true;
                                } else if (mod == 2) {
                                    hasPosition2 = true;
                                }

                                // When the first member is not on position 0, a rest fills from
                                // the group start up to it. Example: first member in slot 1 with
                                // unit 0.333 gives a 0.333-beat rest at blockStartBeat.
                                if (block.options.size() == 0 && groupSlot > groupStart) {
                                    ChordOption rest = new ChordOption();
                                    rest.rest = true;
                                    rest.start = blockStartBeat;
                                    rest.noteEvent = new ChordEvent();
                                    rest.noteEvent.duration = length * (groupSlot - groupStart);
                                    block.options.add(rest);
                                }

                                block.options.add(inGroup);
                            }

                            // Without notes on both positions 1 and 2 the block is discarded,
                            // leaving its options free for shorter levels or for plain grouping.
                            if (hasPosition1 && hasPosition2) {
                                chunks.put(Integer.valueOf(blockRow), block);

                                // Only the members of a group that qualifies are snapped to their
                                // triplet slots; a discarded group leaves its options' starts as
                                // they were.
                                for (member = 0; member < block.options.size(); member++) {
                                    ChordOption current = (ChordOption) block.options.get(member);
                                    if (!current.rest) {
                                        // Snapping uses the same tolerance as the slot search.
                                        // Example: start 0.36 with unit 0.333 gives (0.385)/0.333,
                                        // truncated to 1, so the start becomes 0.333.
                                        current.start = (int) (((current.start + tolerance) - slotStartBeat) / length) * length + slotStartBeat;
                                    }
                                }

                                // Each member lasts until the next member starts and the last
                                // until the group end, so the members tile the block. Example:
                                // members at 0, 0.333 and 0.667 in a block ending at 1.0 each get
                                // 0.333; two members in one slot give the first a length of 0, and
                                // the chord builders keep the longest length of merged options.
                                for (member = 0; member < block.options.size(); member++) {
                                    ChordOption current = (ChordOption) block.options.get(member);
                                    float end;
                                    if (member < block.options.size() - 1) {
                                        ChordOption next = (ChordOption) block.options.get(member + 1);
                                        end = next.start;
                                    } else {
                                        end = blockEndBeat;
                                    }

                                    current.noteEvent.duration = end - current.start;
                                }
                            }
                        }
                    }
                }

                candidate++;
            }
        }

        // Pass 2: find non-triplet options
        for (int index = 0; index < options.size(); index++) {
            ChordOption option = (ChordOption) options.get(index);
            boolean assigned = false;
            Iterator it = chunks.values().iterator();

            while (it.hasNext()) {
                NoteBlock block = (NoteBlock) it.next();
                if (block.options.contains(option)) {
                    assigned = true;
                    break;
                }
            }

            if (!assigned) {
                uncommitted.add(option);
            }
        }

        // Pass 2b: number of grid rows each triplet block covers

        for (member = 0; member < chunks.values().size(); member++) {
            // rowSpan counts grid rows from the block start to the end of the option taken from
            // the end of its list. Example: that option at 0.667 lasting 0.333 in a block at row 0
            // gives (1.005)/0.25, so 4 rows.
            NoteBlock block = (NoteBlock)(chunks.values().toArray())[member];
            ChordOption last = (ChordOption) app.util.ListUtils.getFromEnd(block.options, 1);
            block.rowSpan = (int)((last.start - slotStartBeat -block.startRow * gridUnit +
                    last.noteEvent.duration + 0.005f) / gridUnit);
        }

        // Pass 3: move non-triplet options that fall inside a triplet block to just before it

        for (member = 0; member < uncommitted.size(); member++) {
            ChordOption option = (ChordOption)uncommitted.get(member);
            // An option whose rounded row falls inside a triplet span moves to the row just before
            // the block, so it precedes the triplet instead of overlapping it; for a block on row
            // 0 that is row -1, one grid unit before the slot.
            int position = (int)((option.start - slotStartBeat + halfGrid) / gridUnit);

            for (Iterator it = chunks.values().iterator(); it.hasNext(); ) {
                NoteBlock block = (NoteBlock)it.next();
                if (block.startRow <= position && block.startRow + block.rowSpan > position) {
                    option.start = (block.startRow - 1) * gridUnit + slotStartBeat;
                    break;
                }
            }
        }

        // Pass 4: create the result map
        HashMap result = new HashMap();
        Set keys = chunks.keySet();
        ArrayList nonTupletBlocks = new ArrayList();
        Iterator it = keys.iterator();

        while (it.hasNext()) {
            int key = (Integer)it.next();

            result.put(key, (NoteBlock)chunks.get(key));
        }

        // Pass 5: nonTuplet grouping
        for (member = 0; member < uncommitted.size(); member++) {
            ChordOption option = (ChordOption) uncommitted.get(member);
            int position = (int) ((option.start - slotStartBeat + halfGrid) / gridUnit);

            // Handle leading space
            if (nonTupletBlocks.size() == 0 && position > 0) {
                Iterator checks = chunks.values().iterator();

                while (true) {
                    if (!checks.hasNext()) {
                        NoteBlock block = createRestGroup(slotStartBeat, position * gridUnit, 0);
                        result.put(0, block);
                        nonTupletBlocks.add(block);
                        break;
                    }

                    NoteBlock block = (NoteBlock) checks.next();
                    if (block.startRow < position) {
                        break;
                    }
                }
            }

            NoteBlock current = null;
            Iterator existing = result.values().iterator();

            while (existing.hasNext()) {
                NoteBlock block = (NoteBlock) existing.next();
                // Plain blocks span one row, so an option joins one only when it is on the same
                // row, and is snapped to it; if the covering block is a triplet the option is not
                // added there and gets a new plain block on its row instead.
                if (block.startRow <= position && block.startRow + block.rowSpan > position) {
                    if (block.kind == 1) {
                        block.options.add(option);
                        option.start = position * gridUnit + slotStartBeat;
                        current = block;
                    }
                    break;
                }
            }

            // A new plain block covers one row; pass 7 sets its length.
            if (current == null) {
                current = new NoteBlock();
                current.kind = 1;
                current.startRow = position;
                current.rowSpan = 1;
                current.options = new ArrayList();
                current.options.add(option);
                result.put(position, current);
                nonTupletBlocks.add(current);
                option.start = position * gridUnit + slotStartBeat;
            }
        }

        // Pass 6: sort the options of each block
        for (member = 0; member < result.values().size(); member++) {
            NoteBlock block = (NoteBlock)result.values().toArray()[member];

            // ComparatorByKind(8) orders the options inside each block; pass 7 reads a triplet
            // block's first option as the start of that block, so this order matters there.
            Collections.sort(block.options, new ComparatorByKind(8));
        }

        Set set2 = result.keySet();
        ArrayList set2List = new ArrayList();
        set2List.addAll(set2);
        // Row keys are ordered with ComparatorByKind(9), and pass 7 walks the blocks in that
        // order, comparing each with the one after it.
        Collections.sort(set2List, new ComparatorByKind(9));
        ArrayList restGroups = new ArrayList();
        NoteBlock source = null;

        // Pass 7: cap durations at the next block and fill gaps after triplet blocks
        for (row = 0; row < set2List.size(); row++) {
            NoteBlock block = (NoteBlock) result.get(set2List.get(row));
            float dueRow;
            // For a plain next block the due beat is its row start; for a triplet it is the start
            // of its first option, which is the leading rest at the group start when one was
            // added.
            if (row < set2List.size() - 1) {
                NoteBlock next = (NoteBlock) result.get(set2List.get(row + 1));
                if (next.kind == 1) {
                    dueRow = next.startRow * gridUnit + slotStartBeat;
                } else {
                    ChordOption nextOption = (ChordOption) next.options.get(0);
                    dueRow = nextOption.start;
                }
            } else {
                // The last block runs to the slot end, which cuts notes at the bar line. Example:
                // slot 0..4, an option at 3.5 lasting 1.0 is cut to 0.5.
                dueRow = slotStartBeat + slotDurationBeats;
            }

            Iterator chunkIterator = block.options.iterator();

            // Cap options that extend past the due beat
            while (chunkIterator.hasNext()) {
                ChordOption last = (ChordOption) chunkIterator.next();
                if (last.start + last.noteEvent.duration > dueRow) {
                    last.noteEvent.duration = dueRow - last.start;
                }
            }

            if (block.kind == 1) {
                // A plain block's length is the time up to the next block, so the chord builders
                // can later split it into chord plus rest. Example: block on row 4 (beat 1.0) with
                // the next block at beat 3.0 and the slot at 0 gets length 2.0.
                block.length = dueRow - slotStartBeat - block.startRow * gridUnit;

                // Cap options that extend past the due beat
                for (Iterator iterator = block.options.iterator(); iterator.hasNext(); ) {
                    ChordOption last = (ChordOption) iterator.next();
                    if (last.start + last.noteEvent.duration > dueRow) {
                        last.noteEvent.duration = dueRow - last.start;
                    }
                }
            }

            // After a triplet block that ends before the next block starts, a rest group fills the
            // rows between. Example: triplet ending at row 4 followed by a block on row 8 with
            // gridUnit 0.25 gives a 1.0-beat rest at row 4.
            if (source != null && source.kind != 1 && source.endRow < block.startRow) {
                restGroups.add(createRestGroup(slotStartBeat, (block.startRow - source.endRow) * gridUnit, source.endRow));
            }

            source = block;
        }

        // Pass 8: handle any remaining trailing gaps
        row = (int) set2List.size() - 1;
        source = (NoteBlock) result.get(set2List.get(row));
        // Compared against slotDurationBeats, that is relative to the slot start. Example: a
        // triplet ending at row 4 in a 4-beat slot with gridUnit 0.25 gives 1.125 < 4, so a
        // 3.0-beat rest from row 4 closes the measure.
        if (source.kind != 1 && (source.endRow * gridUnit + halfGrid) < slotDurationBeats) {
            restGroups.add(createRestGroup(slotStartBeat, slotDurationBeats - source.endRow * gridUnit, source.endRow));
        }

        // Pass 8b: add the rest groups to the result map
        if (restGroups.size() > 0) {
            for (member = 0; member < restGroups.size(); member++) {
                source = (NoteBlock) restGroups.get(member);
                // Rest groups are stored by start row; a rest group on a row that already has a
                // key replaces that block in the map.
                result.put(Integer.valueOf(source.startRow), source);
            }

            for (member = 0; member < result.values().size(); member++) {
                source = (NoteBlock)result.values().toArray()[member];
                // Options are ordered again with ComparatorByKind(10) now that rest groups are in
                // the map.
                Collections.sort(source.options, new ComparatorByKind(10));
            }
        }

        return result;
    }

    /**
     * Tells whether an option sits on the second or third slot of a triplet group; the third
     * argument is the triplet unit length, whatever its name says. Start plus tolerance must be
     * within 0.1 unit of a whole slot. Example: start 0.333, tolerance 0.025, unit 0.333 gives
     * 1.075, slot 1, true; start 0 gives slot 0, false.
     */
    public final boolean isTripletPosition(ChordOption option, float slotStartBeat, float slotDurationBeats) {
        float offset = ((option.start + tolerance) - slotStartBeat) / slotDurationBeats;

        if (Math.abs(offset - (int) (offset + 0.5)) < 0.1) {
            int position = (int) offset % 3;
            return position == 1 || position == 2;
        } else {
            return false;
        }
    }

    /**
     * Cuts a list of options in start order into TrackLists, one per time-signature section from
     * the shared timeSignatures list; each carries the ViewState of its section, or null when the
     * list is empty.
     */
    public final ArrayList splitByTimeSignatures(List beats) {
        ArrayList chunks = new ArrayList();
        if (timeSignatures.isEmpty()) {
            TrackList chunk = new TrackList();
            chunk.options = beats;
            chunks.add(chunk);
            return chunks;
        }

        // The first section uses the first signature even for options that start before its time;
        // 1000000 beats stands for "no later signature".
        ViewState current = (ViewState) timeSignatures.get(0);
        float upper = timeSignatures.size() > 1 ? ((ViewState) timeSignatures.get(1)).time : 1000000.0f;
        List pending = new ArrayList();
        int index = 1;
        Iterator it = beats.iterator();

        while (it.hasNext()) {
            ChordOption option = (ChordOption) it.next();
            // The option that reaches the next signature time closes the current section and opens
            // the next one; only the first section can be found empty here.
            if (option.start >= upper) {
                TrackList chunk = new TrackList();
                chunk.timeSignature = current;

                // Fill empty region with placeholder
                if (pending.size() == 0) {
                    // An empty section gets one rest spanning its whole length so it still
                    // produces measures. Example: signature at 0, next at 8, first option at 9
                    // gives a rest from 0 lasting 8.
                    float lower = current.time;
                    pending.add(createEvent(lower, upper - lower, true, false));
                }

                chunk.options = pending;
                chunks.add(chunk);
                pending = new ArrayList();
                pending.add(option);
                current = (ViewState) timeSignatures.get(index);
                index++;
                upper = (timeSignatures.size() > index) ? ((ViewState) timeSignatures.get(index)).time :
                    1000000.0f;
            } else {
                pending.add(option);
            }
        }

        // The last section takes the remaining options; signatures after the last option produce
        // no section.
        if (pending.size() > 0) {
            TrackList chunk = new TrackList();
            chunk.timeSignature = current;
            chunk.options = pending;
            chunks.add(chunk);
        }

        return chunks;
    }

    /**
     * Makes a plain block holding one rest that starts gridPosition rows into the slot and lasts
     * durationBeats; its length equals that duration and it spans one row.
     */
    public final NoteBlock createRestGroup(float slotStartBeat, float durationBeats, int gridPosition) {
        NoteBlock block = new NoteBlock();
        block.kind = 1;
        block.startRow = gridPosition;
        block.rowSpan = 1;
        ChordOption option = new ChordOption();
        option.rest = true;
        option.start = gridPosition * gridUnit + slotStartBeat;
        option.noteEvent = new ChordEvent();
        option.noteEvent.duration = durationBeats;
        block.length = durationBeats;
        block.options = new ArrayList();
        block.options.add(option);
        return block;
    }

    /**
     * Place options into one bucket per unit; the part of an event that reaches more than a grid unit
     * past its bucket carries into the next bucket as a tied continuation. Empty buckets get a rest.
     */
    public final ArrayList bucketIntoSlots(List options, float startBeat, float wholeBound, float unit) {
        // Returns one list per whole unit (one measure) between startBeat and wholeBound; the
        // count is truncated, so a partial unit at the end is not made and options falling there
        // are dropped.
        ArrayList slots = new ArrayList();
        int itemCount = (int) ((wholeBound - startBeat) / unit);

        for (int index = 0; index < itemCount; index++) {
            slots.add(new ArrayList());
        }

        for (int index = 0; index < options.size(); index++) {
            ChordOption option = (ChordOption) options.get(index);
            // Options go to buckets by rounded start. Example: unit 4, halfGrid 0.125, a start of
            // 3.9 gives (4.025)/4 = 1.006, so bucket 1.
            int slotIndex = (int) ((option.start - startBeat + halfGrid) / unit);
            if (slotIndex < itemCount) {
                ((List) slots.get(slotIndex)).add(option);
            }
        }

        ArrayList carry = new ArrayList();

        // Carried continuations are placed in front of the bucket's own options, so they come
        // first among the options on the bar line.
        for (int index = 0; index < slots.size(); index++) {
            List slotOptions = (List) slots.get(index);

            // Carry forward any events that overflow into this time slot
            if (carry.size() > 0) {
                ArrayList merged = new ArrayList();
                merged.addAll(slotOptions);
                slotOptions.clear();
                slotOptions.addAll(carry);
                slotOptions.addAll(merged);
                carry.clear();
            }

            for (int i = 0; i < slotOptions.size(); i++) {
                ChordOption option = (ChordOption) slotOptions.get(i);
                // Slot end in absolute beats; overflow is how far the option runs past it.
                float slotWhole = (index + 1) * unit + startBeat;
                float overflow = option.start + option.noteEvent.duration - slotWhole;

                // A small tolerance absorbs floating-point quantization error
                if (overflow + 0.005f > gridUnit) {
                    // The continuation is checked again in the next bucket, so a note lasting
                    // several measures becomes one tied piece per measure; carry left after the
                    // last bucket is dropped.
                    carry.add(createEvent(slotWhole, overflow, false, true));
                    option.noteEvent.duration = slotWhole - option.start;
                }
            }
        }

        // Every bucket ends non-empty: an empty one gets a full-unit rest at its start, which
        // buildTupletGroups relies on.
        for (int row = 0; row < itemCount; row++) {
            List slotOptions = (List) slots.get(row);
            if (slotOptions.size() <= 0) {
                slotOptions.add(createEvent(row * unit + startBeat, unit, true, false));
            }
        }

        return slots;
    }

    // ============================================================
    // buildScore - score assembly without MIDI parsing
    // ============================================================

    public final Score buildScore(ArrayList chordEvents, RecordingArgs importResult) {
        // Builds a score from recorded chord options with one time signature, one key and one
        // tempo; single-entry lists suffice because addStaffVoices stops each measure index at the
        // last entry.
        score = new Score();
        score.timeSignature = importResult.timeSignature;

        // tempoMarks also serves as the list of measure starts; its single 0.0 makes every measure
        // use key index 0. The 60 in tempoValues is overwritten by importResult.tempo once the
        // staves are built.
        ArrayList timeSigs = new ArrayList();
        timeSigs.add(importResult.timeSignature);
        ArrayList keySigs = new ArrayList();
        keySigs.add(importResult.key);
        ArrayList tempoMarks = new ArrayList();
        tempoMarks.add(Float.valueOf(0.0F));
        ArrayList tempoValues = new ArrayList();
        tempoValues.add(Short.valueOf((short) 60));

        Staff trebleStaff = new Staff();
        trebleStaff.keySignature = importResult.key;

        ArrayList trebleOptions;
        ArrayList bassOptions;
        Staff secondStaff;

        // With a split pitch, options at or above it go to a G-clef staff and the others to an
        // accented F-clef staff; example split 60 puts 60 on top and 59 below. Without one, a
        // single staff takes all options and the clef from importResult.
        if (splitPitch != -1) {
            trebleOptions = new ArrayList();
            bassOptions = new ArrayList();
            Iterator partIt = chordEvents.iterator();

            while (partIt.hasNext()) {
                ChordOption option = (ChordOption) partIt.next();
                if (option.noteEvent.pitch >= splitPitch) {
                    trebleOptions.add(option);
                } else {
                    bassOptions.add(option);
                }
            }

            trebleStaff.clef = Mood.G;
            secondStaff = new Staff();
            secondStaff.accented = true;
            secondStaff.keySignature = importResult.key;
            secondStaff.clef = Mood.F;
        } else {
            trebleStaff.clef = importResult.clef;
            trebleOptions = chordEvents;
            bassOptions = null;
            secondStaff = null;
        }

        // An empty timeSignatures list makes splitByTimeSignatures return one section that uses
        // score.timeSignature from beat 0.
        tempos = new ArrayList();
        timeSignatures = new ArrayList();
        // The same keySigs list is passed as key and as corrected key, so no staff respelling
        // happens on this path; the bass staff is only built when it received options.
        addStaffVoices(trebleOptions, timeSigs, keySigs, keySigs, tempoMarks, tempoValues, trebleStaff);
        if (bassOptions != null && bassOptions.size() > 0) {
            addStaffVoices(bassOptions, timeSigs, keySigs, keySigs, tempoMarks, tempoValues, secondStaff);
        }

        Iterator staffIt = trebleStaff.bars.iterator();

        Measure mx;
        while (staffIt.hasNext()) {
            mx = (Measure) staffIt.next();
            // width receives the tempo value; measureLength is a quarter for x/4 time and
            // otherwise what computeRestSpan derives from the time signature.
            mx.width = importResult.tempo;
            Duration timeSignature = mx.timeSignature;
            if (timeSignature.denominator == 4) {
                mx.measureLength = new Duration((byte) 1, (byte) 4);
            } else {
                mx.measureLength = Localization.computeRestSpan(timeSignature);
            }
        }

        if (secondStaff != null) {
            staffIt = secondStaff.bars.iterator();

            while (staffIt.hasNext()) {
                mx = (Measure) staffIt.next();
                mx.width = importResult.tempo;
                Duration timeSignature = mx.timeSignature;
                if (timeSignature.denominator == 4) {
                    mx.measureLength = new Duration((byte) 1, (byte) 4);
                } else {
                    mx.measureLength = Localization.computeRestSpan(timeSignature);
                }
            }
        }

        return score;
    }

    // ============================================================
    // readMidi - MIDI Import
    // ============================================================

    public final void readMidi(InputStream input, String title) throws IOException {
        // imported makes addPitchedStaff keep score.accidentals and the given keys instead of
        // respelling them for transposing instruments.
        score = new Score();
        imported = true;
        score.version = "4.3";
        score.name = score.title = title;
        // 4/4 is the fallback used when the file has no time-signature events.
        Duration defaultTime = score.timeSignature = new Duration((byte) 4, (byte) 4);

        // Store spacing parameters for the score layout
        ScoreRect layout = new ScoreRect();
        // Layout values are copied from AppSettings, and the rest span for 4/4 goes into style.
        layout.left = AppSettings.lyricFontSize;
        layout.top = AppSettings.chordFontSize;
        layout.bottom = AppSettings.quarterNoteSpace;
        layout.height = AppSettings.staffSize;
        layout.baseline = AppSettings.staffHeight;
        layout.style = Localization.computeRestSpan(defaultTime);
        score.format = layout;

        // Track 0 is read as the conductor track for tempo and time-signature events; ticks
        // divided by the file's resolution give beats. Example: tick 1920 at resolution 480 is
        // beat 4.
        MidiTrack conductor = (MidiTrack) (midiFile = new MidiFile(input)).getTracks().get(0);
        tempos = new ArrayList();
        timeSignatures = new ArrayList();
        if (conductor != null) {
            Iterator it = conductor.getEvents().iterator();
            while (it.hasNext()) {
                MidiEvent event = (MidiEvent) it.next();

                if (event instanceof TimeSignature) {
                    MetaEvent metaEvent = (MetaEvent) event;
                    ViewState timeSig = new ViewState();
                    timeSig.time = event.getTick() / (float) midiFile.getResolution();
                    timeSig.event = metaEvent;
                    timeSignatures.add(timeSig);
                } else if (event instanceof Tempo) {
                    ShortSlot tempoEntry = new ShortSlot();
                    tempoEntry.time = event.getTick() / (float) midiFile.getResolution();
                    // The bpm value is truncated to a whole number and stored as a short.
                    tempoEntry.tempo = (short) (int) ((Tempo) event).getBpm();
                    tempos.add(tempoEntry);
                }
            }
        }

        // Ensures a tempo at time 0 whenever any tempo exists, so every measure start later finds
        // one; 120 applies before the first tempo event.
        if (tempos.size() > 0 && ((ShortSlot) tempos.get(0)).time > 0.0F) {
            ShortSlot tempoEntry = new ShortSlot();
            tempoEntry.time = 0.0F;
            tempoEntry.tempo = 120;
            tempos.add(0, tempoEntry);
        }

        ArrayList chordEvents = new ArrayList();
        ArrayList channelList = new ArrayList();
        keySignatures = new ArrayList();

        // Collect notes, program changes and key signatures of every track
        for (int trackIndex = 0; trackIndex < midiFile.getTrackCount(); trackIndex++) {
            MidiTrack track = (MidiTrack) midiFile.getTracks().get(trackIndex);
            ArrayList keyOrnaments = new ArrayList();
            Iterator eventIterator = track.getEvents().iterator();
            ArrayList activeNotes = new ArrayList();
            // program holds the last program change seen in this track; after the event loop it
            // tags the track's key signatures.
            int program = 0;
            Lyrics pendingLyric = null;
            ChordOption lastChord = null;

            while (eventIterator.hasNext()) {
                MidiEvent event = (MidiEvent) eventIterator.next();

                if (event instanceof EndOfTrack) {
                    continue;
                }

                // Key signatures are gathered from every track, not only track 0, and merged after
                // the event loop.
                if (event instanceof com.pdrogfer.mididroid.event.meta.KeySignature) {
                    ExtendedViewState keySig = new ExtendedViewState();
                    keySig.time = event.getTick() / (float) midiFile.getResolution();
                    keySig.event = (MetaEvent) event;
                    keyOrnaments.add(keySig);
                } else if (event instanceof Lyrics) {
                    // If lyric immediately follows new note within 1/16th beat, apply lyric to new note
                    if (lastChord != null && lastChord.lyric == null
                            && Math.abs(lastChord.start - event.getTick() / (float) midiFile.getResolution()) < 0.0625) {
                        lastChord.lyric = (Lyrics) event;
                        pendingLyric = null;
                    } else {
                        pendingLyric = (Lyrics) event;
                    }
                } else if (event instanceof ProgramChange) {
                    ChannelEvent programChange = (ProgramChange) event;
                    int channel = programChange.getChannel();
                    program = ((ProgramChange) programChange).getProgramNumber();
                    boolean exists = false;

                    // Ranges are keyed by channel and track; only the first program change of a
                    // pair sets the range's program, and later changes on that pair leave it.
                    for (int i = 0; i < channelList.size(); i++) {
                        TrackRange range = (TrackRange) channelList.get(i);
                        if (range.channel == channel && range.track == trackIndex) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        TrackRange channelListItem = new TrackRange();
                        channelListItem.channel = channel;
                        channelListItem.program = program;
                        channelListItem.track = trackIndex;
                        channelListItem.options = new ArrayList();
                        channelList.add(channelListItem);
                    }
                } else if (event instanceof NoteOn) {
                    NoteOn noteOn = (NoteOn) event;
                    int pitch = noteOn.getNoteValue();
                    if (noteOn.getVelocity() == 0) {
                        // A note-on with zero velocity ends the note
                        ChordOption ended = null;
                        // With several open notes of the same pitch, the earliest opened one is
                        // closed first.
                        for (int i = 0; i < activeNotes.size(); i++) {
                            ChordOption active = (ChordOption) activeNotes.get(i);
                            if (active.noteEvent.pitch == pitch) {
                                active.noteEvent.duration = event.getTick() / (float) midiFile.getResolution() - active.start;
                                ended = active;
                                break;
                            }
                        }

                        if (ended != null) {
                            activeNotes.remove(ended);
                        }
                    } else {
                        // start and originalStart both get the played beat; start is rounded
                        // later, while originalStart keeps the played time for the grace-note
                        // check in makeChord.
                        ChordEvent chordEvent = new ChordEvent();
                        chordEvent.channel = noteOn.getChannel();
                        chordEvent.pitch = pitch;
                        lastChord = new ChordOption();
                        activeNotes.add(lastChord);

                        // Set chord start time
                        lastChord.originalStart = lastChord.start = event.getTick() / (float) midiFile.getResolution();
                        lastChord.noteEvent = chordEvent;

                        // Apply unattached lyric to new chordOption and reset lyric
                        if (pendingLyric != null) {
                            lastChord.lyric = pendingLyric;
                            pendingLyric = null;
                        } else {
                            lastChord.lyric = null;
                        }

                        lastChord.track = trackIndex;
                        chordEvents.add(lastChord);
                    }
                } else if (event instanceof NoteOff) {
                    NoteOff noteOff = (NoteOff) event;
                    ChordOption ended = null;

                    for (int i = 0; i < activeNotes.size(); i++) {
                        ChordOption active = (ChordOption) activeNotes.get(i);
                        if (active.noteEvent.pitch == noteOff.getNoteValue()) {
                            active.noteEvent.duration = event.getTick() / (float) midiFile.getResolution() - active.start;
                            ended = active;
                            break;
                        }
                    }

                    if (ended != null) {
                        activeNotes.remove(ended);
                    }
                }
            }

            // Keep one key signature per time; one from a defined, non-transposing instrument is not replaced
            for (int i = 0; i < keyOrnaments.size(); i++) {
                ExtendedViewState keyOrnament = (ExtendedViewState) keyOrnaments.get(i);
                ExtendedViewState existing = null;
                boolean keepExisting = false;

                for (int k = 0; k < keySignatures.size(); k++) {
                    ExtendedViewState candidate = (ExtendedViewState) keySignatures.get(k);
                    if (candidate.time != keyOrnament.time) {
                        continue;
                    }

                    existing = candidate;
                    // An existing signature at the same time survives only if its program maps to
                    // a defined instrument with tuning offset 0; otherwise this track's signature,
                    // tagged with the track's last program, replaces it or is added.
                    Instrument instrument = InstrumentTables.instrumentForProgram(candidate.program);
                    keepExisting = instrument != Instrument.UNDEFINED_INSTRUMENT
                            && InstrumentTables.getTuningOffsetB(instrument) == 0;
                    break;
                }

                if (!keepExisting) {
                    keyOrnament.program = program;
                    if (existing == null) {
                        keySignatures.add(keyOrnament);
                    } else {
                        // A replacement keeps the old list position; later lookups scan
                        // keySignatures from the end for the first entry at or before a measure
                        // start.
                        int position = keySignatures.indexOf(existing);
                        keySignatures.set(position, keyOrnament);
                    }
                }
            }
        }

        // Group the notes by channel and track; without program changes all notes share one range
        boolean singleRange;
        // With no program change the single range collects every note, whatever its channel or
        // track, through the fallback to the last range below.
        if (channelList.isEmpty()) {
            TrackRange rangeItem = new TrackRange();
            rangeItem.channel = 0;
            rangeItem.program = 0;
            rangeItem.options = new ArrayList();
            channelList.add(rangeItem);
            singleRange = true;
        } else {
            singleRange = false;
        }

        for (int i = 0; i < chordEvents.size(); i++) {
            ChordOption option = (ChordOption) chordEvents.get(i);
            // Lengths under 0.001 beats, including notes never closed, become 4 beats.
            if (option.noteEvent.duration < 0.001) {
                option.noteEvent.duration = 4.0F;
            }

            boolean found = false;
            int rangeCount = channelList.size();
            for (int r = 0; r < rangeCount; r++) {
                TrackRange channelListItem = (TrackRange) channelList.get(r);
                if (channelListItem.channel == option.noteEvent.channel && channelListItem.track == option.track) {
                    channelListItem.options.add(option);
                    found = true;
                }
            }

            // A channel/track pair without a program change gets its own range, placed right after
            // the first range on the same channel and taking its program, or appended if the
            // channel is new. Example: ranges [ch0/t1, ch1/t2] and a note on ch0/t3 insert ch0/t3
            // at index 1 with ch0/t1's program.
            if (!found && !singleRange) {
                TrackRange channelListItem = new TrackRange();
                channelListItem.channel = option.noteEvent.channel;
                channelListItem.track = option.track;
                int insertAt = channelList.size() - 1;
                rangeCount = channelList.size();

                // Insert after the first range of the same channel and take over its program
                for (int r = 0; r < rangeCount; r++) {
                    TrackRange sameChannel = (TrackRange) channelList.get(r);
                    if (sameChannel.channel == channelListItem.channel) {
                        channelListItem.program = sameChannel.program;
                        insertAt = channelList.indexOf(sameChannel);
                        break;
                    }
                }

                channelListItem.options = new ArrayList();
                channelListItem.options.add(option);
                insertAt++;
                channelList.add(insertAt, channelListItem);
                found = true;
            }

            if (!found) {
                // Reached only in the single-range case, for notes not on channel 0 of track 0.
                TrackRange rangeItem = (TrackRange) app.util.ListUtils.getFromEnd(channelList, 1);
                rangeItem.options.add(option);
            }
        }

        for (int i = 0; i < channelList.size(); i++) {
            // Each range is ordered with ComparatorByKind(14); the steps below treat the option at
            // the end of a range as its latest start.
            Collections.sort(((TrackRange) channelList.get(i)).options, new ComparatorByKind(14));
        }

        // Split a lone piano-like range into treble and bass parts
        if (splitPitch != -1) {
            for (int outer = 0; outer < channelList.size(); outer++) {
                TrackRange channelListItem = (TrackRange)channelList.get(outer);
                // A pitched range with program below 6 is split only when neither neighbour also
                // has a program below 6. The new lower range is inserted right after it, so on the
                // next pass it has such a neighbour and is not split again.
                if (!isUnpitched(channelListItem) && channelListItem.program < 6) {
                    boolean hasBefore = (outer > 0 && ((TrackRange)channelList.get(outer - 1)).program < 6);
                    boolean hasAfter = (outer < channelList.size() - 1 && ((TrackRange)channelList.get(outer + 1)).program < 6);
                    if (!hasBefore && !hasAfter) {
                        ArrayList separatedOptions = new ArrayList();

                        for (int i = 0; i < channelListItem.options.size(); i++) {
                            ChordOption option = (ChordOption)channelListItem.options.get(i);
                            if (option.noteEvent.pitch < splitPitch) {
                                separatedOptions.add(option);
                            }
                        }

                        channelListItem.options.removeAll(separatedOptions);
                        // If every note went below the split, the upper range keeps one rest at
                        // the first lower note's start, so it still yields a staff. The rest
                        // gets its own noteEvent with that note's length.
                        if (channelListItem.options.size() == 0 && separatedOptions.size() > 0) {
                            ChordOption firstSep = (ChordOption) separatedOptions.get(0);
                            ChordOption placeholder = new ChordOption();
                            placeholder.rest = true;
                            placeholder.start = firstSep.start;
                            placeholder.noteEvent = new ChordEvent();
                            placeholder.noteEvent.duration = firstSep.noteEvent.duration;
                            channelListItem.options.add(placeholder);
                        }

                        // The lower range takes the program but no channel or track; if no note
                        // fell below the split it stays empty and is removed just below.
                        TrackRange newRangeItem = new TrackRange();
                        newRangeItem.program = channelListItem.program;
                        newRangeItem.options = separatedOptions;
                        channelList.add(outer + 1, newRangeItem);
                    }
                }
            }
        }

        // Empty ranges are removed so that no staff is built without options.
        ArrayList removeList = new ArrayList();
        for (int i = 0; i < channelList.size(); i++) {
            TrackRange channelListItem = (TrackRange) channelList.get(i);
            if (channelListItem.options.size() == 0) {
                removeList.add(channelListItem);
            }
        }
        channelList.removeAll(removeList);

        // Build the measure durations from the time signature events,
        // or use the default time signature if the file has none
        ArrayList measureDurations = new ArrayList();
        float lastMeasureLength;
        float lastTimeSigStart;
        // Without time-signature events there is one 4/4 measure to start from; the extension
        // steps below add more.
        if (timeSignatures.size() == 0) {
            measureDurations.add(score.timeSignature);
            lastMeasureLength = score.timeSignature.getLength();
            lastTimeSigStart = 0.0F;
        } else {
            lastMeasureLength = 0.0F;

            for (int i = 0; i < timeSignatures.size(); i++) {
                ViewState viewState = (ViewState) timeSignatures.get(i);
                TimeSignature metaEvent = (TimeSignature) viewState.event;
                int timeBeats = metaEvent.getNumerator();
                // MIDI stores the denominator as a power of two, so a stored 2 gives a denominator
                // of 4.
                byte timeBeatLength = (byte) (int) Math.pow(2.0, (byte) metaEvent.getDenominatorValue());
                Duration measureDuration = new Duration((byte) timeBeats, timeBeatLength);
                if (i < timeSignatures.size() - 1) {
                    float measureLength = measureDuration.getLength();
                    ViewState nextViewState = (ViewState) timeSignatures.get(i + 1);
                    // Each signature except the last adds as many whole measures as fit before the
                    // next one; a 10-beat span with measures of length 4 adds 2, and the remaining
                    // 2 beats belong to no measure.
                    int measureDurationCount = (int) ((nextViewState.time - viewState.time) / measureLength);

                    for (int k = 0; k < measureDurationCount; k++) {
                        measureDurations.add(measureDuration);
                    }
                } else {
                    // The last signature adds one measure here; the extension steps and the note
                    // check below add the rest.
                    measureDurations.add(measureDuration);
                    lastMeasureLength = measureDuration.getLength();
                }
            }

            lastTimeSigStart = ((ViewState) app.util.ListUtils.getFromEnd(timeSignatures, 1)).time;
        }

        // Add measures up to the last key signature or tempo change
        float extendTo = -1.0F;
        // Measures are added up to the last key or tempo change after the last signature. Example:
        // last signature at 0 with length 4 and a last tempo change at 10 give count 2, so three
        // measures of that signature.
        if (keySignatures.size() > 0) {
            float lastKeyTime = ((ViewState) app.util.ListUtils.getFromEnd(keySignatures, 1)).time;
            if (lastKeyTime > lastTimeSigStart) {
                extendTo = lastKeyTime;
            }
        }

        if (tempos.size() > 0) {
            float lastTempoTime = ((ShortSlot) app.util.ListUtils.getFromEnd(tempos, 1)).time;
            if (lastTempoTime > lastTimeSigStart) {
                extendTo = Math.max(extendTo, lastTempoTime);
            }
        }

        if (extendTo != -1.0f) {
            Duration duration = (Duration) app.util.ListUtils.getFromEnd(measureDurations, 1);
            int count = (int) ((extendTo - lastTimeSigStart) / lastMeasureLength);

            for (int i = 0; i < count; i++) {
                measureDurations.add(duration);
            }
        }

        // sectionStarts holds each measure's start beat as a running sum of measure lengths.
        ArrayList sectionStarts = new ArrayList();
        float cumulativeX = 0.0F;
        for (int i = 0; i < measureDurations.size(); i++) {
            sectionStarts.add(Float.valueOf(cumulativeX));
            cumulativeX += ((Duration) measureDurations.get(i)).getLength();
        }

        // Add section starts for notes that begin after the last measure
        float lastNoteStart = cumulativeX;
        for (int i = 0; i < channelList.size(); i++) {
            TrackRange channelListItem = (TrackRange) channelList.get(i);
            if (channelListItem.options.size() > 0) {
                ChordOption option = (ChordOption) app.util.ListUtils.getFromEnd(channelListItem.options, 1);
                lastNoteStart = Math.max(lastNoteStart, option.start);
            }
        }

        // When a range's last option starts past the last measure, extra measure starts of the
        // last length are added. Example: measures end at 12, length 4, last note at 13: (13.125 -
        // 12)/4 truncates to 0, plus 1, so one start at 12. These starts get no measureDurations
        // entry; addStaffVoices reuses the last entry for them.
        if (lastNoteStart > cumulativeX) {
            float measureLength = ((Duration) app.util.ListUtils.getFromEnd(measureDurations, 1)).getLength();
            int extra = (int) ((lastNoteStart + halfGrid - cumulativeX) / measureLength) + 1;

            for (int i = 0; i < extra; i++) {
                sectionStarts.add(Float.valueOf(i * measureLength + cumulativeX));
            }
        }

        ArrayList scoreKeySigs = new ArrayList();
        // Guessing applies when the file has no key signature or just one with no sharps or flats;
        // any other file uses its signatures in the else branch.
        if (keySignatures.size() == 0 || keySignatures.size() == 1
                && Localization.keyFromFifths((byte) ((com.pdrogfer.mididroid.event.meta.KeySignature) ((ExtendedViewState) keySignatures.get(0)).event).getKey())
                        == KeySignature.NO_ACCIDENTALS) {
            // Guess the key of every measure from the notes it contains
            int measureCount = sectionStarts.size();
            ArrayList grid = new ArrayList();
            ArrayList notesPerMeasure = new ArrayList();

            for (int i = 0; i < measureCount; i++) {
                notesPerMeasure.add(new ArrayList());
            }

            for (int r = 0; r < channelList.size(); r++) {
                TrackRange channelListItem = (TrackRange) channelList.get(r);
                // Unpitched ranges are left out of the note count.
                if (!isUnpitched(channelListItem)) {
                    ArrayList cluster = channelListItem.options;

                    for (int n = 0; n < cluster.size(); n++) {
                        ChordOption option = (ChordOption) cluster.get(n);
                        // Each note goes to the measure with the last start at or before its start
                        // plus halfGrid.
                        float position = option.start + halfGrid;

                        for (int sectionIndex = sectionStarts.size() - 1; sectionIndex >= 0; sectionIndex--) {
                            if (position >= (Float) sectionStarts.get(sectionIndex)) {
                                ((List) notesPerMeasure.get(sectionIndex)).add(option);
                                break;
                            }
                        }
                    }
                }
            }

            // Keys matching the most notes of each measure
            for (int i = 0; i < measureCount; i++) {
                List measureNotes = (List) notesPerMeasure.get(i);
                KeySignature[] allKeys = Localization.KEY_SIGNATURES;
                ArrayList counts = new ArrayList();
                int best = 0;

                // Matches are counted for the first 15 entries of KEY_SIGNATURES; every key with
                // the top count is a candidate, so a measure without notes lists all 15.
                for (int k = 0; k < 15; k++) {
                    int matches = countKeyMatches(measureNotes, allKeys[k]);
                    counts.add(Integer.valueOf(matches));
                    if (matches > best) {
                        best = matches;
                    }
                }

                ArrayList candidates = new ArrayList();
                for (int k = 0; k < 15; k++) {
                    if (((Integer) counts.get(k)).intValue() == best) {
                        candidates.add(allKeys[k]);
                    }
                }

                if (candidates.size() > 1) {
                    // Tied candidates are ordered with ComparatorByKind(13); the run builder
                    // prefers the earlier key when runs are equally long.
                    Collections.sort(candidates, new ComparatorByKind(13));
                }

                grid.add(candidates);
            }

            // Build runs of measures that share a key
            ArrayList spans = new ArrayList();
            // Runs are built greedily: from the first unassigned measure each candidate key is
            // extended while the following measures also list it, the longest run wins, and a key
            // that reaches the last measure is taken at once. Each run covers at least one
            // measure, so start always advances.
            int start = 0;
            while (start < measureCount) {
                Iterator keys = ((List) grid.get(start)).iterator();
                KeySignature spanKey = KeySignature.NO_ACCIDENTALS;
                int spanLength = 0;
                boolean reachesEnd = false;

                while (keys.hasNext()) {
                    KeySignature key = (KeySignature) keys.next();
                    int next = start + 1;
                    boolean ended = false;

                    while (next < measureCount) {
                        if (((List) grid.get(next)).contains(key)) {
                            next++;
                            continue;
                        }

                        // The strict comparison keeps the first key in candidate order when
                        // lengths are equal.
                        if (next - start > spanLength) {
                            spanKey = key;
                            spanLength = next - start;
                        }

                        ended = true;
                        break;
                    }

                    if (!ended) {
                        spanKey = key;
                        reachesEnd = true;
                        break;
                    }
                }

                // Example: candidates {C,G}, {C,G}, {G}, {D}: from 0, C runs 2 and G runs 3, so G
                // covers measures 0..2; from 3 the last measure reaches the end, giving D.
                if (spanLength > 0 || reachesEnd) {
                    ChannelState span = new ChannelState();
                    span.key = spanKey;
                    span.start = start;
                    span.length = reachesEnd ? measureCount - start : spanLength;
                    spans.add(span);
                }

                if (reachesEnd) {
                    break;
                }

                start += spanLength;
            }

            // Drop runs shorter than four measures; the next long run may start earlier if its key fits better
            ArrayList removed = new ArrayList();
            // The first run, which starts at measure 0, is never dropped, so every measure still
            // finds a key below. A short last run is dropped, and a short run in the middle is
            // dropped together with the short runs after it up to the next run of four or more
            // measures.
            for (int s = 1; s < spans.size(); s++) {
                ChannelState span = (ChannelState) spans.get(s);
                if (removed.contains(span)) {
                    continue;
                }

                if (s == spans.size() - 1) {
                    if (span.length < 4) {
                        removed.add(span);
                    }
                    break;
                }

                if (span.length >= 4) {
                    continue;
                }

                ChannelState previous = (ChannelState) spans.get(s - 1);
                int end = s + 1;
                ChannelState following = null;

                for (int f = s + 1; f < spans.size(); f++) {
                    ChannelState candidate = (ChannelState) spans.get(f);
                    if (candidate.length >= 4) {
                        following = candidate;
                        end = f;
                        break;
                    }
                }

                if (following != null) {
                    // When the runs on both sides have different keys, the notes of the dropped
                    // measures decide: if the following key matches more of them, the following
                    // run starts where the dropped ones began; otherwise the previous run covers
                    // them. Only start is read afterwards, so length is left as it was.
                    if (previous.key != following.key) {
                        ArrayList spanNotes = new ArrayList();

                        for (int t = s; t < end; t++) {
                            ChannelState inner = (ChannelState) spans.get(t);
                            for (int m = inner.start; m < inner.start + inner.length; m++) {
                                spanNotes.addAll((Collection) notesPerMeasure.get(m));
                            }
                        }

                        if (countKeyMatches(spanNotes, previous.key) < countKeyMatches(spanNotes, following.key)) {
                            following.start = span.start;
                        }
                    }

                    for (int t = s; t < end; t++) {
                        removed.add(spans.get(t));
                    }
                } else {
                    // No long run follows, so every remaining run is dropped and the previous key
                    // carries on to the end.
                    for (int t = s; t < spans.size(); t++) {
                        removed.add(spans.get(t));
                    }
                }
            }

            spans.removeAll(removed);

            // Each measure takes the key of the last run starting at or before it.
            for (int m = 0; m < sectionStarts.size(); m++) {
                for (int s = spans.size() - 1; s >= 0; s--) {
                    ChannelState span = (ChannelState) spans.get(s);
                    if (m >= span.start) {
                        scoreKeySigs.add(span.key);
                        break;
                    }
                }
            }
        } else {
            // A measure that starts before every key signature gets no accidentals.
            for (int m = 0; m < measureDurations.size(); m++) {
                float measureStart = (Float) sectionStarts.get(m);

                // Scans from the end of keySignatures for the first entry at or before the measure
                // start, whatever order the tracks gave the list.
                for (int position = keySignatures.size() - 1; position >= 0; position--) {
                    ExtendedViewState viewState = (ExtendedViewState) keySignatures.get(position);
                    if (viewState.time <= measureStart) {
                        com.pdrogfer.mididroid.event.meta.KeySignature event = (com.pdrogfer.mididroid.event.meta.KeySignature) viewState.event;
                        KeySignature keySignature = Localization.keyFromFifths((byte) event.getKey());
                        Instrument instrument = InstrumentTables.instrumentForProgram(viewState.program);
                        // A key from a transposing instrument is respelled with chooseKeySpelling
                        // using that instrument's tuning offset.
                        if (instrument != Instrument.UNDEFINED_INSTRUMENT) {
                            int tuningB = InstrumentTables.getTuningOffsetB(instrument);
                            if (tuningB != 0) {
                                keySignature = Localization.chooseKeySpelling(tuningB, keySignature);
                            }
                        }

                        scoreKeySigs.add(keySignature);
                        break;
                    }
                }
                if (scoreKeySigs.size() <= m) {
                    scoreKeySigs.add(KeySignature.NO_ACCIDENTALS);
                }
            }
        }

        ArrayList tempoValues = new ArrayList();
        // Each measure takes the tempo of the last entry at or before its start; tempos begins at
        // time 0 after the insertion above, so every measure finds one. Without tempo events every
        // measure gets 120.
        if (tempos.size() > 0) {
            for (int m = 0; m < measureDurations.size(); m++) {
                float measureStart = (Float) sectionStarts.get(m);

                for (int t = tempos.size() - 1; t >= 0; t--) {
                    ShortSlot tempoEntry = (ShortSlot) tempos.get(t);
                    if (tempoEntry.time <= measureStart) {
                        tempoValues.add(Short.valueOf(tempoEntry.tempo));
                        break;
                    }
                }
            }
        } else {
            for (int m = 0; m < measureDurations.size(); m++) {
                tempoValues.add(Short.valueOf((short) 120));
            }
        }

        // score.tempo and score.accidentals come from the first measure.
        score.tempo = (Short) tempoValues.get(0);
        score.accidentals = (KeySignature) scoreKeySigs.get(0);

        // Each remaining range becomes one staff in list order: unpitched ranges through
        // addDrumStaff without keys, pitched ones through addPitchedStaff with the per-measure
        // keys and measure starts.
        int rangeCount = channelList.size();
        for (int r = 0; r < rangeCount; r++) {
            TrackRange channelListItem = (TrackRange) channelList.get(r);
            if (!channelListItem.options.isEmpty()) {
                if (isUnpitched(channelListItem)) {
                    addDrumStaff(channelListItem, measureDurations, tempoValues);
                } else {
                    addPitchedStaff(channelListItem, measureDurations, sectionStarts, scoreKeySigs, tempoValues);
                }
            }
        }

        // Keep staves up to the sixteenth one that is not joined to its predecessor
        ArrayList staffList = new ArrayList();
        // The loop stops right after the sixteenth staff that is not an accented lower staff;
        // every staff after that is dropped.
        int independent = 0;
        Iterator staffIt = score.tracks.iterator();
        while (staffIt.hasNext()) {
            Staff staff = (Staff) staffIt.next();
            staffList.add(staff);
            if (!staff.accented) {
                independent++;
            }

            if (independent == 16) {
                break;
            }
        }

        score.tracks = staffList;
        if (measureDurations.size() > 0) {
            score.timeSignature = (Duration) measureDurations.get(0);
        }

        // A staff with lyrics gets an empty lyric on every other sounding chord
        Iterator allStaves = score.tracks.iterator();

        while (allStaves.hasNext()) {
            Staff staff = (Staff) allStaves.next();
            boolean hasLyrics = false;
            Iterator it = staff.bars.iterator();

            while (it.hasNext()) {
                Measure measure = (Measure) it.next();
                Iterator chordIterator = measure.notes.iterator();

                while (chordIterator.hasNext()) {
                    Chord chord = (Chord) chordIterator.next();
                    if (chord.lyrics != null && chord.lyrics.size() > 0) {
                        hasLyrics = true;
                        break;
                    }
                }

                if (hasLyrics) {
                    break;
                }
            }

            if (hasLyrics) {
                it = staff.bars.iterator();

                while (it.hasNext()) {
                    Measure measure = (Measure) it.next();
                    Iterator chordIterator = measure.notes.iterator();

                    while (chordIterator.hasNext()) {
                        Chord chord = (Chord) chordIterator.next();
                        if (!chord.isRest() && (chord.lyrics == null || chord.lyrics.isEmpty())) {
                            if (chord.lyrics == null) {
                                chord.lyrics = new ArrayList();
                            }

                            chord.lyrics.add("");
                        }
                    }
                }
            }
        }

        for (Iterator it = score.tracks.iterator(); it.hasNext(); ) {
            ((Staff) it.next()).applyAccidentals();
        }

        for (Iterator it = score.tracks.iterator(); it.hasNext(); ) {
            Staff staff = (Staff) it.next();
            Iterator measures = staff.bars.iterator();

            while (measures.hasNext()) {
                Measure measure = (Measure) measures.next();
                Duration timeSignature = measure.timeSignature;
                // Same measureLength rule as in buildScore: a quarter for x/4 time, otherwise
                // computeRestSpan.
                if (timeSignature.denominator == 4) {
                    measure.measureLength = new Duration((byte) 1, (byte) 4);
                } else {
                    measure.measureLength = Localization.computeRestSpan(timeSignature);
                }
            }
        }

        // A file that yields no staff leaves score null, so callers have to check it after
        // readMidi returns.
        if (score.tracks.isEmpty()) {
            score = null;
            return;
        }

        if (octaveShiftNeeded) {
            ScoreRect rect = score.format;
            // When any chord got an octave sign the layout baseline is raised to at least 120; a
            // larger baseline is kept.
            if (rect.baseline < 120.0F) {
                rect.baseline = 120.0F;
            }
        }

        // If the first two measures have different time signatures, flag as pick-up
        Iterator pickupIt = score.tracks.iterator();

        while (pickupIt.hasNext()) {
            Staff timeStaff = (Staff) pickupIt.next();
            // Only the first staff with more than one measure is checked; the loop breaks after it
            // whatever the result.
            if (timeStaff.bars.size() > 1) {
                Measure first = (Measure) timeStaff.bars.get(0);
                Measure second = (Measure) timeStaff.bars.get(1);
                if (!first.timeSignature.equals(second.timeSignature)) {
                    score.usePickupMeasure = true;
                    score.pickupTimeSignature = new Duration(first.timeSignature.numerator, first.timeSignature.denominator);
                    score.timeSignature = new Duration(second.timeSignature.numerator, second.timeSignature.denominator);
                }
                break;
            }
        }
    }

    // ============================================================
    // addDrumStaff - MIDI Import Helper Method - Unpitched Tracks
    // ============================================================

    public final void addDrumStaff(TrackRange trackList, ArrayList measureDurations,
                               ArrayList tempos) {

        // Organize the track into sections with their own time signature
        ArrayList trackLists = splitByTimeSignatures(trackList.options);
        // Follows the same section, bucket and block steps as addStaffVoices, but maps MIDI notes
        // through DrumMap, uses no keys, and forms measures through Measure.splitIntoMeasures.
        // pendingChords collects the chords of all measures in order; its last entry is the chord
        // a tied option copies.
        ArrayList pendingChords = new ArrayList();

        for (int xx = 0; xx < trackLists.size(); xx++) {
            TrackList trackListObj = (TrackList) trackLists.get(xx);
            ViewState trackListTs = trackListObj.timeSignature;
            Duration probeTs;
            float trackSegmentStart;

            // A section without a time signature (the file had none) uses score.timeSignature from
            // time 0.
            if (trackListTs != null) {
                TimeSignature metaEventTs = (TimeSignature) trackListTs.event;
                int timeBeats = metaEventTs.getNumerator();
                byte timeBeatLength = (byte) Math.pow(2.0, (byte) metaEventTs.getDenominatorValue());
                probeTs = new Duration((byte) timeBeats, timeBeatLength);
                trackSegmentStart = trackListTs.time;
            } else {
                probeTs = score.timeSignature;
                trackSegmentStart = 0.0F;
            }

            // Determine number of measures and boundary positions for current segment
            float measureLength = probeTs.getLength();
            float trackSegmentLimit;
            // A section ends where the next begins; the last ends at the bar line after its final
            // note. Example: start 0, length 4, final note at 7 lasting 1 gives (8 - 0.25)/4,
            // truncated to 1, so 2 measures and a limit of 8; subtracting gridUnit keeps a note
            // ending exactly on a bar line from adding an empty measure.
            if (xx < (trackLists.size() - 1)) {
                trackSegmentLimit = ((TrackList) trackLists.get(xx + 1)).timeSignature.time;
            } else {
                ChordOption lastChordEvent = (ChordOption) app.util.ListUtils.fromEnd(1, ((TrackList) trackLists.get(xx)).options);
                float sh = (lastChordEvent.start + lastChordEvent.noteEvent.duration) -
                        gridUnit - trackSegmentStart;
                int groupCount = ((int) (sh / measureLength)) + 1;
                trackSegmentLimit = groupCount * measureLength + trackSegmentStart;
            }

            ArrayList result = bucketIntoSlots(trackListObj.options,
                    trackSegmentStart, trackSegmentLimit, measureLength);

            // Each bucket holds one measure; it is split into blocks of plain chords or tuplets
            for (int barIndex = 0; barIndex < result.size(); barIndex++) {
                List beats = (List) result.get(barIndex);
                float beatStart = barIndex * measureLength + trackSegmentStart;

                // Blocks come back keyed by start row; ComparatorByKind(11) orders the keys before
                // they are walked.
                HashMap chunks = buildTupletGroups(beats, beatStart, measureLength);

                ArrayList chunkKeys = new ArrayList();
                chunkKeys.addAll(chunks.keySet());
                Collections.sort(chunkKeys, new ComparatorByKind(11));

                for (int m = 0; m < chunkKeys.size(); m++) {
                    Integer chunkKey = (Integer) chunkKeys.get(m);
                    int rowIndex = chunkKey;
                    NoteBlock chunk = (NoteBlock) chunks.get(chunkKey);
                    if (chunk.options.size() == 0) {
                        continue;
                    }

                    // A measure starting later than its first row begins with a rest
                    if (m == 0 && chunk.startRow > 0) {
                        // The rest covers the rows before the first block; row 4 with gridUnit
                        // 0.25 gives 1.0 beat.
                        Chord restChord = Chord.createRest();
                        restChord.layer = 1;
                        restChord.durationSeconds = chunk.startRow * gridUnit;
                        pendingChords.add(restChord);
                    }

                    // The chord before this block, possibly in an earlier measure, is the one a
                    // tied option copies its notes from.
                    Chord sourceChord = pendingChords.size() > 0 ?
                            (Chord) app.util.ListUtils.getFromEnd(pendingChords, 1) :
                            null;

                    // Triplet and any other tuplet group
                    if (chunk.kind != 1) {
                        ArrayList tupBatch = new ArrayList();
                        float previousStart = chunk.startRow * gridUnit + beatStart;
                        Iterator groupChords = chunk.options.iterator();

                        while (groupChords.hasNext()) {
                            ChordOption option = (ChordOption) groupChords.next();

                            Chord chord;
                            boolean isNew;
                            // Start a new chord if time gap from last event is big enough
                            if (tupBatch.size() > 0 && option.start - previousStart < gridUnit) {
                                // Options less than one grid unit after the previous option's
                                // start join its chord; with gridUnit 0.25, starts 0.333 and 0.36
                                // form one chord.
                                chord = (Chord) app.util.ListUtils.getFromEnd(tupBatch, 1);
                                isNew = false;
                            } else {
                                chord = new Chord();
                                chord.layer = (byte) 1;
                                tupBatch.add(chord);
                                isNew = true;
                            }

                            if (isNew) {
                                // A chord lasts as long as its longest option.
                                chord.durationSeconds = option.noteEvent.duration;
                            } else {
                                chord.durationSeconds = Math.max(chord.durationSeconds, option.noteEvent.duration);
                            }

                            // A tied option turns the whole chord into a slurred copy of the chord
                            // before the block; notes added to it earlier are cleared and later
                            // options add none.
                            if (option.tied && sourceChord != null) {
                                if (!chord.slurred) {
                                    chord.slurred = true;
                                    ArrayList notes = chord.notes;
                                    notes.clear();
                                    Iterator sourceNotes = sourceChord.notes.iterator();

                                    while (sourceNotes.hasNext()) {
                                        Note sourceNote = (Note) sourceNotes.next();
                                        Note copy = new Note();
                                        copy.pitch = sourceNote.pitch;
                                        copy.accidental = sourceNote.accidental;
                                        notes.add(copy);
                                    }
                                }
                            }

                            // Don't insert a note if chord is tied to another
                            // or a rest
                            if (!chord.slurred) {
                                if (!option.rest) {
                                    Note note = new Note();

                                    if (option.rest) {
                                        note.pitch = 50;
                                    } else {
                                        DrumMap.applyMidiNote(option.noteEvent.pitch, note);
                                    }

                                    chord.addNote(note);
                                }
                            }

                            previousStart = option.start;
                        }

                        // Six equal chords form a sextuplet
                        if (chunk.kind == 2 && tupBatch.size() == 6) {
                            float firstDuration = ((Chord) tupBatch.get(0)).durationSeconds;
                            boolean equal = true;

                            for (int t = 0; t < tupBatch.size(); t++) {
                                Chord chord = (Chord) tupBatch.get(t);
                                // Equal means within 0.005 beats of the first chord's length.
                                if (Math.abs(chord.durationSeconds - firstDuration) > 0.005F) {
                                    equal = false;
                                }
                            }

                            if (equal) {
                                for (int t = 0; t < tupBatch.size(); t++) {
                                    ((Chord) tupBatch.get(t)).tupletCount = 6;
                                }
                            }
                        }

                        // Complete the group
                        for (int t = 0; t < tupBatch.size(); t++) {
                            Chord chord = (Chord) tupBatch.get(t);
                            // Triplet-block chords get tupletCount 2 unless marked 6, and a note
                            // value from their length in 480-tick beats; 0.333 beats gives
                            // (int)(160.5), so 160 ticks.
                            if (chunk.kind == 2) {
                                if (chord.tupletCount != 6) {
                                    chord.tupletCount = 2;
                                }
                                chord.noteValue = Localization.approximateNoteValue((int) (chord.durationSeconds * 480 + 0.5));
                            }
                        }

                        pendingChords.addAll(tupBatch);
                    } else {
                        // Build all nonTuplet chords for the beat
                        float chordStart = rowIndex * gridUnit + beatStart;
                        Chord chord = new Chord();
                        byte voice = chord.layer = (byte) 1;
                        Iterator options = chunk.options.iterator();
                        float longest = 0.0F;

                        while (options.hasNext()) {
                            ChordOption option = (ChordOption) options.next();
                            // The first tied option makes the chord a copy of the previous chord's
                            // pitches; untied notes added before are cleared and later options add
                            // none.
                            if (option.tied && sourceChord != null && !chord.slurred) {
                                chord.slurred = true;
                                chord.notes.clear();
                                Iterator sourceNotes = sourceChord.notes.iterator();

                                while (sourceNotes.hasNext()) {
                                    Note sourceNote = (Note) sourceNotes.next();
                                    Note copy = new Note();
                                    copy.pitch = sourceNote.pitch;
                                    chord.notes.add(copy);
                                }
                            }

                            if (!chord.slurred) {
                                if (!option.rest) {
                                    Note note = new Note();
                                    if (option.rest) {
                                        note.pitch = 50;
                                    } else {
                                        DrumMap.applyMidiNote(option.noteEvent.pitch, note);
                                    }

                                    chord.addNote(note);
                                }
                            }

                            longest = Math.max(option.start + option.noteEvent.duration - chordStart, longest);
                        }

                        pendingChords.add(chord);

                        // Leftover time of at least half a beat becomes a rest
                        float blockLength = chunk.length;
                        // The 0.005 absorbs float error. Example: block length 2.0 and longest 0.5
                        // give spare 1.505, so a 1.5-beat rest follows a 0.5-beat chord; a spare
                        // under 0.5 lets the chord fill the block.
                        float spare = blockLength - longest + 0.005f;
                        if (spare >= 0.5f) {
                            float restLength = (int) (spare / 0.5f) * 0.5f;
                            chord.durationSeconds = blockLength - restLength;
                            Chord rest = Chord.createRest();
                            rest.layer = voice;
                            rest.durationSeconds = restLength;
                            pendingChords.add(rest);
                        } else {
                            chord.durationSeconds = blockLength;
                        }
                    }
                }
            }
        }

        // Apply minimum durations and playback ticks
        ArrayList finalChordEvents = new ArrayList();
        for (int i = 0; i < pendingChords.size(); i++) {
            Chord chord = (Chord) pendingChords.get(i);
            float duration = chord.durationSeconds;
            ArrayList notes = chord.notes;
            // No chord stays shorter than gridUnit; a chord shorter than that is lengthened before
            // its ticks are computed.
            if (duration < gridUnit) {
                chord.durationSeconds = gridUnit;
            }

            // A chord without notes gets a placeholder note of pitch 50.
            if (notes.isEmpty()) {
                Note rest = new Note();
                rest.pitch = 50;
                notes.add(rest);
            }

            // Non-tuplet chords get fixed ticks at 480 per beat, rounded; 0.75 beats gives 360.
            // Tuplet chords keep fixedTicks at 0.
            if (chord.tupletCount != 2 && chord.tupletCount != 6) {
                chord.fixedTicks = (short) (int) (chord.durationSeconds * 480 + 0.5);
            }

            finalChordEvents.add(chord);
        }

        // Build the Staff
        ArrayList templates = new ArrayList();
        for (int i = 0; i < measureDurations.size(); i++) {
            MeasureTemplate template = new MeasureTemplate();
            template.timeSignature = (Duration) measureDurations.get(i);
            // tempos here is the per-measure tempo list passed in, not the field; its value goes
            // into width, and drum measures always get NO_ACCIDENTALS.
            template.width = (Short) tempos.get(i);
            template.accidentals = KeySignature.NO_ACCIDENTALS;
            templates.add(template);
        }

        // The measures from splitIntoMeasures are rebuilt one by one with a NEUTRAL staff type and
        // their chords split at bar lines.
        ArrayList measures = Measure.splitIntoMeasures(finalChordEvents, templates, true);
        ArrayList newMeasures = new ArrayList();
        Iterator measureIt = measures.iterator();

        while (measureIt.hasNext()) {
            Measure measure = (Measure) measureIt.next();
            Measure newMeasure = new Measure();
            newMeasure.accidentals = measure.getAccidentals();
            newMeasure.timeSignature = measure.timeSignature;
            newMeasure.staffType = Mood.NEUTRAL;
            newMeasure.width = measure.width;
            int offset = 0;

            // Split chords that cross bar lines
            Iterator chordList = measure.notes.iterator();

            while (chordList.hasNext()) {
                Chord chord = (Chord) chordList.next();
                // fixedTicks 0 marks chords kept whole (tuplet chords or parts already split), and
                // the offset advances by their getTicks; other chords go through splitAcrossBars
                // with the running offset.
                if (chord.fixedTicks == 0) {
                    newMeasure.notes.add(chord);
                    chord.bar = newMeasure;
                    offset = chord.getTicks() + offset;
                    continue;
                }

                ArrayList splitChords = Chord.splitAcrossBars(chord, newMeasure.timeSignature, offset);
                newMeasure.notes.addAll(splitChords);

                for (int s = 0; s < splitChords.size(); s++) {
                    Chord part = (Chord) splitChords.get(s);
                    part.bar = newMeasure;
                    // Split parts have durationSeconds and fixedTicks reset to 0, and the offset
                    // advances by each part's getTicks.
                    part.durationSeconds = 0.0F;
                    part.fixedTicks = 0;
                    offset += part.getTicks();
                }
            }

            offset = 0;
            // The aux voice is split the same way with its own offset starting at 0.
            chordList = measure.auxNotes.iterator();

            while (chordList.hasNext()) {
                Chord chord = (Chord) chordList.next();
                if (chord.fixedTicks == 0) {
                    newMeasure.auxNotes.add(chord);
                    offset = chord.getTicks() + offset;
                    continue;
                }

                ArrayList splitChords = Chord.splitAcrossBars(chord, newMeasure.timeSignature, offset);
                newMeasure.auxNotes.addAll(splitChords);

                for (int s = 0; s < splitChords.size(); s++) {
                    offset += ((Chord) splitChords.get(s)).getTicks();
                }
            }

            newMeasures.add(newMeasure);
        }

        // A measure holding a single rest shows a whole-measure rest
        for (int i = 0; i < newMeasures.size(); i++) {
            Measure measure = (Measure) newMeasures.get(i);
            NoteType whole = NoteType.WHOLE;
            // A voice holding a single rest shows it as a whole rest with dotCount 1 and no fixed
            // length.
            if (measure.notes.size() == 1) {
                Chord chord = (Chord) measure.notes.get(0);
                if (chord.isRest()) {
                    chord.noteValue = whole;
                    chord.dotCount = 1;
                    chord.durationSeconds = 0.0F;
                    chord.fixedTicks = 0;
                }
            }

            if (measure.auxNotes.size() == 1) {
                Chord chord = (Chord) measure.auxNotes.get(0);
                if (chord.isRest()) {
                    chord.noteValue = whole;
                    chord.dotCount = 1;
                    chord.durationSeconds = 0.0F;
                    chord.fixedTicks = 0;
                }
            }
        }

        // The drum staff is appended after any staves built before it.
        Staff staff = new Staff();
        staff.instrument = Instrument.DRUM;
        staff.clef = Mood.NEUTRAL;
        staff.bars = newMeasures;
        score.tracks.add(staff);
    }

    public final void addPitchedStaff(TrackRange trackList, ArrayList measureDurations, ArrayList beatStarts,
                               ArrayList keySignatures, ArrayList tempos) {
        // previousStaff is the last staff already in the score, used to pair the staves of a
        // repeated instrument.
        Staff thisStaff = new Staff();
        Staff previousStaff = score.tracks.size() == 0 ? null :
                (Staff) app.util.ListUtils.getFromEnd(score.tracks, 1);

        // Assign staff instrument and clef based on midi program number
        ArrayList events = trackList.options;
        int programNumber = trackList.program;
        boolean matched = true;
        // Programs map to instruments in a nested chain: each "!= a && != b" test falls through to
        // the else at the end of its block, so 38/39 give SYNTH_BASS, 75/76 PAN_FLUTE, 56/59
        // TRUMPET, 44/45/48/49 STRINGS, 50/51 SYNTH_STRINGS and 62/63 SYNTH_BRASS. Instruments set
        // through setInstrument can pair with the previous staff; the others get a fixed clef. Any
        // program left over clears matched.
        if (programNumber < 4) {
            setInstrument(Instrument.PIANO, thisStaff, previousStaff);
        } else if (programNumber < 6) {
            setInstrument(Instrument.ELECTRIC_PIANO, thisStaff, previousStaff);
        } else if (programNumber == 6) {
            setInstrument(Instrument.HARPSICHORD, thisStaff, previousStaff);
        } else if (programNumber == 7) {
            setInstrument(Instrument.CLAVINET, thisStaff, previousStaff);
        } else if (programNumber == 8) {
            setInstrument(Instrument.CELESTA, thisStaff, previousStaff);
        } else if (programNumber == 21) {
            setInstrument(Instrument.ACCORDION, thisStaff, previousStaff);
        } else if (programNumber == 22) {
            thisStaff.instrument = Instrument.HARMONICA;
            thisStaff.clef = Mood.G;
        } else if (programNumber == 9) {
            thisStaff.instrument = Instrument.GLOCKENSPIEL;
            thisStaff.clef = Mood.G;
        } else if (programNumber == 10) {
            thisStaff.instrument = Instrument.MUSIC_BOX;
            thisStaff.clef = Mood.G;
        } else if (programNumber >= 16 && programNumber <= 18) {
            setInstrument(Instrument.ORGAN, thisStaff, previousStaff);
        } else if (programNumber == 19) {
            setInstrument(Instrument.CHURCH_ORGAN, thisStaff, previousStaff);
        } else if (programNumber == 20) {
            setInstrument(Instrument.HARMONIUM, thisStaff, previousStaff);
        } else if (programNumber == 23) {
            setInstrument(Instrument.BANDONEON, thisStaff, previousStaff);
        } else if (programNumber == 14) {
            thisStaff.instrument = Instrument.TUBULAR_BELLS;
            thisStaff.clef = Mood.G;
        } else if (programNumber == 15) {
            thisStaff.instrument = Instrument.DULCIMER;
            thisStaff.clef = Mood.G;
        } else if (programNumber == 24) {
            thisStaff.instrument = Instrument.GUITAR;
            thisStaff.clef = Mood.G;
        } else if (programNumber == 25) {
            thisStaff.instrument = Instrument.STEEL_GUITAR;
            thisStaff.clef = Mood.G;
        } else if (programNumber >= 26 && programNumber < 32) {
            thisStaff.instrument = Instrument.ELECTRIC_GUITAR;
            thisStaff.clef = Mood.G;
        } else if (programNumber == 32) {
            thisStaff.instrument = Instrument.GUITAR_BASS;
            thisStaff.clef = Mood.F;
        } else if (programNumber >= 33 && programNumber < 38) {
            thisStaff.instrument = Instrument.ELECTRIC_GUITAR_BASS;
            thisStaff.clef = Mood.F;
        } else if (programNumber != 38 && programNumber != 39) {
            if (programNumber == 40) {
                thisStaff.instrument = Instrument.VIOLIN;
                thisStaff.clef = Mood.G;
            } else if (programNumber == 41) {
                thisStaff.instrument = Instrument.VIOLA;
                thisStaff.clef = Mood.C;
            } else if (programNumber == 42) {
                thisStaff.instrument = Instrument.CELLO;
                thisStaff.clef = Mood.F;
            } else if (programNumber == 43) {
                thisStaff.instrument = Instrument.CONTRA_BASS;
                thisStaff.clef = Mood.F;
            } else if (programNumber == 73) {
                thisStaff.instrument = Instrument.FLUTE;
                thisStaff.clef = Mood.G;
            } else if (programNumber != 75 && programNumber != 76) {
                if (programNumber == 68) {
                    thisStaff.instrument = Instrument.OBOE;
                    thisStaff.clef = Mood.G;
                } else if (programNumber == 70) {
                    thisStaff.instrument = Instrument.BASSOON;
                    thisStaff.clef = Mood.F;
                } else if (programNumber == 57) {
                    thisStaff.instrument = Instrument.TROMBONE;
                    thisStaff.clef = Mood.F;
                } else if (programNumber == 58) {
                    thisStaff.instrument = Instrument.TUBA;
                    thisStaff.clef = Mood.F;
                } else if (programNumber == 64) {
                    thisStaff.instrument = Instrument.SOPRANO_SAX;
                    thisStaff.clef = Mood.G;
                } else if (programNumber == 65) {
                    thisStaff.instrument = Instrument.ALTO_SAX;
                    thisStaff.clef = Mood.G;
                } else if (programNumber == 66) {
                    thisStaff.instrument = Instrument.TENOR_SAX;
                    thisStaff.clef = Mood.G;
                } else if (programNumber == 67) {
                    thisStaff.instrument = Instrument.BARITONE_SAX;
                    thisStaff.clef = Mood.G;
                } else if (programNumber != 56 && programNumber != 59) {
                    if (programNumber == 71) {
                        thisStaff.instrument = Instrument.CLARINET;
                        thisStaff.clef = Mood.G;
                    } else if (programNumber == 60) {
                        thisStaff.instrument = Instrument.FRENCH_HORN;
                        thisStaff.clef = Mood.G;
                    } else if (programNumber == 69) {
                        thisStaff.instrument = Instrument.ENGLISH_HORN;
                        thisStaff.clef = Mood.G;
                    } else if (programNumber == 72) {
                        thisStaff.instrument = Instrument.PICCOLO;
                        thisStaff.clef = Mood.G;
                    } else if (programNumber == 74) {
                        thisStaff.instrument = Instrument.RECORDER;
                        thisStaff.clef = Mood.G;
                    } else if (programNumber == 46) {
                        setInstrument(Instrument.HARP, thisStaff, previousStaff);
                    } else if (programNumber == 11) {
                        thisStaff.instrument = Instrument.VIBRAPHONE;
                        thisStaff.clef = Mood.G;
                    } else if (programNumber == 12) {
                        setInstrument(Instrument.MARIMBA, thisStaff, previousStaff);
                    } else if (programNumber == 13) {
                        thisStaff.instrument = Instrument.XYLOPHONE;
                        thisStaff.clef = Mood.G;
                    } else if (programNumber == 47) {
                        thisStaff.instrument = Instrument.TIMPANI;
                        thisStaff.clef = Mood.F;
                    } else if (programNumber != 48 && programNumber != 49 && programNumber != 44 && programNumber != 45) {
                        if (programNumber != 50 && programNumber != 51) {
                            if (programNumber == 61) {
                                setInstrument(Instrument.BRASS_SECTION, thisStaff, previousStaff);
                            } else if (programNumber != 62 && programNumber != 63) {
                                if (programNumber == 77) {
                                    thisStaff.instrument = Instrument.SHAKUHACHI;
                                    thisStaff.clef = Mood.G;
                                } else if (programNumber == 78) {
                                    thisStaff.instrument = Instrument.TIN_WHISTLE;
                                    thisStaff.clef = Mood.G;
                                } else if (programNumber >= 80 && programNumber <= 87) {
                                    thisStaff.instrument = Instrument.SYNTH_LEAD;
                                    thisStaff.clef = Mood.G;
                                } else if (programNumber >= 88 && programNumber <= 103) {
                                    setInstrument(Instrument.SYNTH_PAD, thisStaff, previousStaff);
                                } else if (programNumber == 106) {
                                    thisStaff.instrument = Instrument.SHAMISEN;
                                    thisStaff.clef = Mood.G;
                                } else if (programNumber == 108) {
                                    thisStaff.instrument = Instrument.KALIMBA;
                                    thisStaff.clef = Mood.G;
                                } else if (programNumber == 111) {
                                    thisStaff.instrument = Instrument.SHEHNAI;
                                    thisStaff.clef = Mood.G;
                                } else if (programNumber == 114) {
                                    thisStaff.instrument = Instrument.STEEL_DRUMS;
                                    thisStaff.clef = Mood.G;
                                } else if (programNumber >= 52 && programNumber <= 54) {
                                    thisStaff.instrument = Instrument.VOICE;
                                    thisStaff.clef = Mood.G;
                                } else if (programNumber == 104) {
                                    thisStaff.instrument = Instrument.SITAR;
                                    thisStaff.clef = Mood.G;
                                } else if (programNumber == 105) {
                                    thisStaff.instrument = Instrument.BANJO;
                                    thisStaff.clef = Mood.G;
                                } else if (programNumber == 107) {
                                    thisStaff.instrument = Instrument.KOTO;
                                    thisStaff.clef = Mood.G;
                                } else if (programNumber == 79) {
                                    thisStaff.instrument = Instrument.OCARINA;
                                    thisStaff.clef = Mood.G;
                                } else if (programNumber == 109) {
                                    thisStaff.instrument = Instrument.BAG_PILE;
                                    thisStaff.clef = Mood.G;
                                } else if (programNumber == 110) {
                                    thisStaff.instrument = Instrument.FIDDLE;
                                    thisStaff.clef = Mood.G;
                                } else {
                                    matched = false;
                                }
                            } else {
                                setInstrument(Instrument.SYNTH_BRASS, thisStaff, previousStaff);
                            }
                        } else {
                            setInstrument(Instrument.SYNTH_STRINGS, thisStaff, previousStaff);
                        }
                    } else {
                        setInstrument(Instrument.STRINGS, thisStaff, previousStaff);
                    }
                } else {
                    thisStaff.instrument = Instrument.TRUMPET;
                    thisStaff.clef = Mood.G;
                }
            } else {
                thisStaff.instrument = Instrument.PAN_FLUTE;
                thisStaff.clef = Mood.G;
            }
        } else {
            thisStaff.instrument = Instrument.SYNTH_BASS;
            thisStaff.clef = Mood.F;
        }

        if (matched) {
            // The program returned by nextProgram is kept for the pairing check below.
            int program = InstrumentTables.nextProgram(programNumber, thisStaff.instrument);

            // A lower staff is only joined to a previous staff with the same program
            if (thisStaff.accented &&
                    previousStaff != null && previousProgram != program) {
                thisStaff.clef = Mood.G;
                thisStaff.accented = false;
            }
            // previousProgram is updated for every matched staff, paired or not; an unmatched
            // program leaves it unchanged.
            previousProgram = program;
        }

        // Choose clef and instrument from the note range if the program is unknown
        if (!matched) {
            // For unknown programs notes from 48 up count as high and notes below 72 as low, so
            // 48..71 count for both; G clef with VIOLIN wins ties, else F clef with CELLO.
            // Example: pitches 40, 50 and 80 give 2 high and 2 low, so G.
            int i = events.size();
            int highNotes = 0;
            int lowNotes = 0;

            for (int eventCount = 0; eventCount < i; eventCount++) {
                ChordOption chordOption = (ChordOption) events.get(eventCount);
                int pitch = chordOption.noteEvent.pitch;

                if (pitch >= 48) {
                    ++highNotes;
                }

                if (pitch < 72) {
                    ++lowNotes;
                }
            }

            Mood mood = Mood.F;
            if (highNotes >= lowNotes) {
                mood = Mood.G;
            }

            Instrument instrument = Instrument.CELLO;
            if (mood == Mood.G) {
                instrument = Instrument.VIOLIN;
            }

            thisStaff.clef = mood;
            thisStaff.instrument = instrument;
        }

        // Set staff transposition and key signature
        ArrayList correctedKeySignatures;

        // Imported scores keep score.accidentals and the given keys and leave transposition unset;
        // otherwise a transposing instrument gets its transposition from getTuningOffsetB and its
        // keys respelled by the negated offset.
        if (imported) {
            correctedKeySignatures = keySignatures;
            thisStaff.keySignature = score.accidentals;
        } else {
            correctedKeySignatures = keySignatures;
            thisStaff.transposition = InstrumentTables.getTuningOffsetB(thisStaff.instrument);

            // A transposing staff gets its keys respelled for the transposition
            if (thisStaff.transposition != 0) {
                KeySignature og = score.accidentals;
                KeySignature newKey = Localization.chooseKeySpelling(-1 * thisStaff.transposition, og);
                thisStaff.keySignature = newKey;
                correctedKeySignatures = Localization.respellKeySequence(correctedKeySignatures, -1 * thisStaff.transposition, og, newKey);
            } else {
                thisStaff.keySignature = score.accidentals;
            }
        }

        // keySignatures goes in as the keys and correctedKeySignatures as their spelling for this
        // staff; beatStarts gives the measure starts.
        addStaffVoices(trackList.options, measureDurations, keySignatures, correctedKeySignatures, beatStarts, tempos, thisStaff);
    }

    /**
     * Adds the chord options to the staff:
     * measureDurations holds the time signature of each measure,
     * keySignatures holds the key of each measure and correctedKeySignatures its spelling for this staff,
     * beatStarts holds the start of each measure and tempos its tempo.
     */
    public final void addStaffVoices(List events, ArrayList measureDurations, ArrayList keySignatures,
                               ArrayList correctedKeySignatures, ArrayList beatStarts, ArrayList tempos,
                               Staff staff) {
        // Splits the events by time-signature section, buckets each section into measures, splits
        // each measure into blocks and builds one chord list per measure in groupsSoFar; then
        // applies minimum lengths and ticks, makes one Measure per list with its time signature,
        // key and tempo, and splits chords at bar lines. The lists passed in are indexed by
        // measure number from the staff start.
        ArrayList trackLists = splitByTimeSignatures(events);

        ArrayList groupsSoFar = new ArrayList();

        for (int xx = 0; xx < trackLists.size(); xx++) {
            float startTime;
            Duration gridUnitSource;
            TrackList trackList = (TrackList) trackLists.get(xx);
            ViewState beatSectionTimeSignature = trackList.timeSignature;
            if (beatSectionTimeSignature != null) {
                TimeSignature metaEventTs = (TimeSignature) beatSectionTimeSignature.event;
                int timeBeats = metaEventTs.getNumerator();
                byte timeBeatLength = (byte) Math.pow(2.0, (byte) metaEventTs.getDenominatorValue());
                gridUnitSource = new Duration((byte) timeBeats, timeBeatLength);
                startTime = beatSectionTimeSignature.time;
            } else {
                gridUnitSource = score.timeSignature;
                startTime = 0.0F;
            }

            float measureLength = gridUnitSource.getLength();

            // Determine trackSegment end time
            float trackSegmentLimit;
            // The last section ends at the bar line after its final note, with lastNoteLength
            // first raised to gridUnit. Example: a note at beat 8 lasting 0.1 in 4-beat measures
            // gives (8 + 0.25 - 0.25)/4 = 2, so 3 measures and a limit of 12, and a bucket exists
            // for beat 8.
            if (xx < (trackLists.size() - 1)) {
                trackSegmentLimit = ((TrackList) trackLists.get(xx + 1)).timeSignature.time;
            } else {
                ChordOption lastChordEvent = (ChordOption) app.util.ListUtils.fromEnd(1, ((TrackList) trackLists.get(xx)).options);
                float lastNoteLength = lastChordEvent.noteEvent.duration;
                if (lastNoteLength < gridUnit) {
                    lastNoteLength = gridUnit;
                }
                float sh = (lastChordEvent.start + lastNoteLength - gridUnit) - startTime;
                int groupCount = ((int) (sh / measureLength)) + 1;
                trackSegmentLimit = groupCount * measureLength + startTime;
            }

            ArrayList result = bucketIntoSlots(trackList.options,
                    startTime, trackSegmentLimit, measureLength);

            // Each bucket holds one measure; it is split into blocks of plain chords or tuplets
            for (int barIndex = 0; barIndex < result.size(); barIndex++) {

                ArrayList chordsInThisGroup = new ArrayList();
                List beats = (List) result.get(barIndex);
                float beatStart = barIndex * measureLength + startTime;

                // Find the measure whose start precedes beatStart
                int lastEvt = keySignatures.size() - 1;
                // Takes the last index, at most keySignatures.size() - 1, whose beatStarts entry
                // is at or before this bucket's start, and falls back to 0 before the first start;
                // in buildScore both lists hold one entry, so index 0 is used.
                while (true) {
                    if (lastEvt < 0) {
                        lastEvt = 0;
                        break;
                    }

                    if ((Float) beatStarts.get(lastEvt) <= beatStart) {
                        break;
                    }

                    lastEvt--;
                }

                // The key spelled for this staff gives the scale, altered degrees and accidental
                // type used for every chord of the measure.
                KeySignature key = (KeySignature) correctedKeySignatures.get(lastEvt);
                ArrayList keyNotes = Localization.getKeyScalePitches(key);
                ArrayList alteredDegrees = Localization.getKeyDegrees(key);
                Accidental accidental = Localization.getKeyAccidentalType(key);

                HashMap chunks = buildTupletGroups(beats, beatStart, measureLength);

                ArrayList chunkKeys = new ArrayList();
                chunkKeys.addAll(chunks.keySet());
                Collections.sort(chunkKeys, new ComparatorByKind(12));

                for (int c = 0; c < chunkKeys.size(); c++) {
                    Integer chunkKey = (Integer) chunkKeys.get(c);
                    int rowIndex = chunkKey;
                    NoteBlock eventGroup = (NoteBlock) chunks.get(chunkKey);
                    if (eventGroup.options.size() == 0) {
                        continue;
                    }

                    // A measure starting later than its first row begins with a rest
                    if (c == 0 && eventGroup.startRow > 0) {
                        Chord restChord = Chord.createRest();
                        restChord.layer = 1;
                        restChord.durationSeconds = eventGroup.startRow * gridUnit;
                        chordsInThisGroup.add(restChord);
                    }

                    // The chord before this block, in this measure or the previous one
                    Chord previousChord = chordsInThisGroup.size() > 0 ?
                            (Chord) app.util.ListUtils.getFromEnd(chordsInThisGroup, 1) :
                            groupsSoFar.size() > 0 ?
                                    (Chord) app.util.ListUtils.fromEnd(1, (List)
                                            app.util.ListUtils.getFromEnd(groupsSoFar, 1)) : null;

                    // Triplet and any other tuplet group
                    if (eventGroup.kind != 1) {
                        // Tuplet chords are spelled after all options are grouped: each chord
                        // collects its untied, non-rest options in membersByChord, and the octave
                        // sign is decided per chord.
                        Mood clef = staff.clef;
                        int transposition = staff.transposition;
                        int octaveShift = InstrumentTables.getOctaveShift(staff.instrument);
                        ArrayList tupBatch = new ArrayList();
                        HashMap membersByChord = new HashMap();
                        float previousStart = eventGroup.startRow * gridUnit + beatStart;
                        Iterator groupOptions = eventGroup.options.iterator();

                        while (groupOptions.hasNext()) {
                            ChordOption option = (ChordOption) groupOptions.next();

                            Chord chord;
                            boolean isNew;
                            // Start a new chord if time gap from last event is big enough
                            if (tupBatch.size() > 0 && option.start - previousStart < gridUnit) {
                                chord = (Chord) app.util.ListUtils.getFromEnd(tupBatch, 1);
                                isNew = false;
                            } else {
                                chord = new Chord();
                                chord.layer = 1;
                                tupBatch.add(chord);
                                membersByChord.put(chord, new ArrayList());
                                isNew = true;
                            }

                            List members = (List) membersByChord.get(chord);
                            if (isNew) {
                                chord.durationSeconds = option.noteEvent.duration;
                            } else {
                                chord.durationSeconds = Math.max(chord.durationSeconds, option.noteEvent.duration);
                            }

                            // Every tied option in the block copies previousChord, the chord
                            // before the block, not an earlier chord of the tuplet; octave sign
                            // and accidentals come along.
                            if (option.tied && previousChord != null) {
                                if (!chord.slurred) {
                                    chord.slurred = true;
                                    chord.octaveSign = previousChord.octaveSign;
                                    ArrayList notes = chord.notes;
                                    notes.clear();
                                    Iterator sourceNotes = previousChord.notes.iterator();

                                    while (sourceNotes.hasNext()) {
                                        Note sourceNote = (Note) sourceNotes.next();
                                        Note copy = new Note();
                                        copy.pitch = sourceNote.pitch;
                                        copy.accidental = sourceNote.accidental;
                                        notes.add(copy);
                                    }
                                }
                            }

                            // Options of a slurred chord are not spelled, but their lyrics are
                            // still kept below.
                            if (!chord.slurred && !option.rest && members != null) {
                                members.add(option);
                            }

                            TextualMetaEvent text = option.lyric;
                            if (text != null) {
                                String lyric = text.getText();
                                if (lyric != null) {
                                    chord.lyrics.add(lyric.trim());
                                }
                            }

                            previousStart = option.start;
                        }

                        // Spell the notes of every chord that is not tied
                        for (int t = 0; t < tupBatch.size(); t++) {
                            Chord chord = (Chord) tupBatch.get(t);
                            if (!chord.slurred) {
                                List members = (List) membersByChord.get(chord);
                                if (members != null) {
                                    // As in the plain branch, transposition is passed as tuningB
                                    // and octaveShift as transposition, so both are removed before
                                    // the range test.
                                    OctaveSign octaveSign = octaveSignFor(members, clef, accidental,
                                            transposition, octaveShift);
                                    if (octaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
                                        this.octaveShiftNeeded = true;
                                    }

                                    chord.octaveSign = octaveSign;

                                    for (int n = 0; n < members.size(); n++) {
                                        ChordOption member = (ChordOption) members.get(n);
                                        if (!member.rest) {
                                            int staffLow;
                                            if (clef == Mood.G) {
                                                staffLow = 47;
                                            } else if (clef == Mood.F) {
                                                staffLow = 23;
                                            } else {
                                                staffLow = 35;
                                            }

                                            // Example: G clef, pitch 72, no transposition or
                                            // octave shift gives 25 for spellPitchNote; under 8va
                                            // it becomes 13.
                                            int pitch = member.noteEvent.pitch - staffLow - transposition - octaveShift;
                                            if (octaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
                                                pitch += octaveSign == OctaveSign.O8VA ? -12 : 12;
                                            }

                                            Note note = Localization.spellPitchNote(pitch, keyNotes, alteredDegrees, accidental, true);
                                            if (note != null) {
                                                chord.addNote(note);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Six equal chords form a sextuplet
                        if (eventGroup.kind == 2 && tupBatch.size() == 6) {
                            float firstDuration = ((Chord) tupBatch.get(0)).durationSeconds;
                            boolean equal = true;

                            for (int t = 0; t < tupBatch.size(); t++) {
                                Chord chord = (Chord) tupBatch.get(t);
                                if (Math.abs(chord.durationSeconds - firstDuration) > 0.005F) {
                                    equal = false;
                                }
                            }

                            if (equal) {
                                for (int t = 0; t < tupBatch.size(); t++) {
                                    ((Chord) tupBatch.get(t)).tupletCount = 6;
                                }
                            }
                        }

                        for (int t = 0; t < tupBatch.size(); t++) {
                            Chord chord = (Chord) tupBatch.get(t);
                            if (eventGroup.kind == 2) {
                                if (chord.tupletCount != 6) {
                                    chord.tupletCount = 2;
                                }
                                chord.noteValue = Localization.approximateNoteValue((int) (chord.durationSeconds * 480 + 0.5));
                            }
                        }

                        chordsInThisGroup.addAll(tupBatch);
                    } else {
                        // Build the nonTuplet chord for the block
                        float chordStart = rowIndex * gridUnit + beatStart;
                        int transposition = staff.transposition;
                        int octaveShift = InstrumentTables.getOctaveShift(staff.instrument);
                        // The octave sign is computed over every option of the block;
                        // octaveSignFor itself skips tied options and rests.
                        OctaveSign octaveSign = octaveSignFor(eventGroup.options, staff.clef, accidental,
                                transposition, octaveShift);
                        if (octaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
                            this.octaveShiftNeeded = true;
                        }

                        // makeChord receives the octave shift in its transposition parameter,
                        // matching the range test above.
                        Chord chord = makeChord(eventGroup.options, previousChord, staff.clef, keyNotes, alteredDegrees,
                                accidental, staff.transposition, InstrumentTables.getOctaveShift(staff.instrument),
                                octaveSign, chordStart);
                        chordsInThisGroup.add(chord);

                        float longest = 0.0F;
                        for (int n = 0; n < eventGroup.options.size(); n++) {
                            ChordOption option = (ChordOption) eventGroup.options.get(n);
                            longest = Math.max(option.start + option.noteEvent.duration - chordStart, longest);
                        }

                        // Leftover time of at least half a beat becomes a rest
                        float blockLength = eventGroup.length;
                        // Same rest rule as for drums: block length 2.0 and longest 0.5 give a
                        // 0.5-beat chord and a 1.5-beat rest.
                        float spare = blockLength - longest + 0.005F;
                        if (spare >= 0.5F) {
                            float restLength = (int) (spare / 0.5F) * 0.5F;
                            chord.durationSeconds = blockLength - restLength;
                            Chord rest = Chord.createRest();
                            rest.layer = 1;
                            rest.durationSeconds = restLength;
                            chordsInThisGroup.add(rest);
                        } else {
                            chord.durationSeconds = blockLength;
                        }
                    }
                }

                // A lone chord fills the whole measure
                if (chordsInThisGroup.size() == 1) {
                    // A measure that produced only one chord gives it the full measureLength,
                    // replacing its block length; a leading or trailing rest would make the count
                    // two.
                    Chord chord1 = (Chord) chordsInThisGroup.get(0);
                    chord1.durationSeconds = measureLength;
                }

                // groupsSoFar holds one chord list per bucket in time order; the next measure's
                // previousChord comes from the last list.
                groupsSoFar.add(chordsInThisGroup);
            }
        }

        // Apply minimum durations and playback ticks
        for (int g = 0; g < groupsSoFar.size(); g++) {
            // Same finishing rules as addDrumStaff: at least gridUnit long, a pitch-50 placeholder
            // note for chords without notes, and fixed ticks at 480 per beat except for tuplet
            // chords.
            Iterator chords = ((List) groupsSoFar.get(g)).iterator();

            while (chords.hasNext()) {
                Chord chord = (Chord) chords.next();
                float duration = chord.durationSeconds;
                ArrayList notes = chord.notes;
                if (duration < gridUnit) {
                    chord.durationSeconds = gridUnit;
                }

                if (notes.size() == 0) {
                    Note rest = new Note();
                    rest.pitch = 50;
                    notes.add(rest);
                }

                if (chord.tupletCount != 2 && chord.tupletCount != 6) {
                    chord.fixedTicks = (short) (int) (chord.durationSeconds * 480 + 0.5);
                }
            }
        }

        // One measure per group
        ArrayList measures = new ArrayList();
        // Each index advances once per measure and stops at its list's last entry, so a short
        // list, such as buildScore's single key and tempo, repeats its last value.
        int measureIndex = 0;
        int keyIndex = 0;
        int tempoIndex = 0;

        for (int g = 0; g < groupsSoFar.size(); g++) {
            Measure measure = new Measure();
            measure.notes.addAll((Collection) groupsSoFar.get(g));
            measure.timeSignature = (Duration) measureDurations.get(measureIndex);
            measure.accidentals = (KeySignature) correctedKeySignatures.get(keyIndex);
            measure.width = (Short) tempos.get(tempoIndex);
            if (measureIndex < measureDurations.size() - 1) {
                ++measureIndex;
            }

            if (keyIndex < correctedKeySignatures.size() - 1) {
                ++keyIndex;
            }

            if (tempoIndex < tempos.size() - 1) {
                ++tempoIndex;
            }

            measures.add(measure);
        }

        // Split chords that cross bar lines
        for (int m = 0; m < measures.size(); m++) {
            Measure measure = (Measure) measures.get(m);
            Measure newMeasure = new Measure();
            newMeasure.accidentals = measure.getAccidentals();
            newMeasure.timeSignature = measure.timeSignature;
            newMeasure.staffType = staff.clef;
            newMeasure.width = measure.width;
            int offset = 0;
            Iterator chords = measure.notes.iterator();

            while (chords.hasNext()) {
                Chord chord = (Chord) chords.next();
                // Chords with fixedTicks 0 stay whole; others go through splitAcrossBars at the
                // running tick offset, and their parts have durationSeconds and fixedTicks reset
                // to 0.
                if (chord.fixedTicks == 0) {
                    newMeasure.notes.add(chord);
                    chord.bar = newMeasure;
                    offset = chord.getTicks() + offset;
                    continue;
                }

                ArrayList splitChords = Chord.splitAcrossBars(chord, newMeasure.timeSignature, offset);
                newMeasure.notes.addAll(splitChords);

                for (int s = 0; s < splitChords.size(); s++) {
                    Chord part = (Chord) splitChords.get(s);
                    part.bar = newMeasure;
                    part.durationSeconds = 0.0F;
                    part.fixedTicks = 0;
                    offset += part.getTicks();
                }
            }

            staff.bars.add(newMeasure);
        }

        // A measure holding a single rest shows a whole-measure rest
        Iterator staffMeasures = staff.bars.iterator();

        while (staffMeasures.hasNext()) {
            Measure measure = (Measure) staffMeasures.next();
            // Single-rest measures show a whole rest; tupletCount is also reset to 1 here.
            if (measure.notes.size() == 1) {
                Chord chord = (Chord) measure.notes.get(0);
                if (chord.isRest()) {
                    chord.noteValue = NoteType.WHOLE;
                    chord.tupletCount = 1;
                    chord.dotCount = 1;
                    chord.durationSeconds = 0.0F;
                    chord.fixedTicks = 0;
                }
            }
        }

        // The staff is appended to the score only after all its measures are complete.
        score.tracks.add(staff);
    }
}
