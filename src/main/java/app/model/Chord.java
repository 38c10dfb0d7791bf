/*
 * Models one chord or rest in a measure: a list of notes plus its rhythmic value and many notation
 * marks, several of them stored as small ints where 1 or 0 means none. Durations are layered:
 * getDurationTicks resolves the written length from caches, a seconds value, a whole-bar rest or
 * the note value with tuplet and dot scaling; getTicks adds fermata and caesura time on top;
 * getPlayTicks derives the sounding length from that. splitTicks and splitAcrossBars turn a raw
 * tick count back into chords with writable note values, copying a template through the copy
 * constructor. toXml writes the chord, its notes, lyrics, articulations and nested grace chords as
 * one note-stop element, and the other helpers test pitch range, note overlap and accidental
 * column layout.
 */
package app.model;

import music.Localization;
import app.ads.ComparatorByKind;
import app.input.AppUtils;
import app.util.DurationKind;
import v4.TextBuilder;
import app.loops.SongFileUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Mutable, with public fields. The transient cache fields and durationSeconds are skipped by Java
 * serialization, so after deserialization they read as zero and the duration methods fall back to
 * the persistent fields.
 */
public class Chord implements Serializable {
    /**
     * Note values from longest to shortest, parallel to TICKS_BY_VALUE; the greedy loop in
     * splitTicks depends on this descending order to take the largest value that fits first.
     */
    public static final NoteType[] NOTE_VALUES = {
            NoteType.WHOLE, NoteType.HALF, NoteType.QUARTER, NoteType.EIGHTH,
            NoteType.SIXTEENTH, NoteType.T32TH, NoteType.S64TH
    };
    /**
     * Undotted tick length of the NOTE_VALUES entry at the same index, each half the one before,
     * with a quarter at 480.
     */
    public static final int[] TICKS_BY_VALUE = {1920, 960, 480, 240, 120, 60, 30};

    /**
     * Owning measure, read by isFullMeasureRest and getDurationTicks; the copy constructor leaves
     * it null, so a copy is not treated as a whole-bar rest until setBar is called.
     */
    public Measure bar;
    /**
     * Notes sounding together; an empty list or a first note at pitch 50 makes the chord a rest.
     * addNote keeps pitches unique, but direct adds to the list do not.
     */
    public final ArrayList<Note> notes;
    /**
     * Lyric syllables written in order by toXml; a null entry is written as an empty lyric, and
     * the copy constructor drops all lyrics when the source is a rest.
     */
    public ArrayList<String> lyrics;
    /**
     * Written value before dots and tuplets; toXml and getTypeName name it by ordinal position, so
     * the order of NoteType constants is part of the output.
     */
    public NoteType noteValue;
    public boolean tied;
    public boolean tremolo;
    public boolean slurred;
    public SlurType slur;
    public int dotCount; // 1 = none, 2 = dotted, otherwise double-dotted
    /**
     * 1 means no tuplet; other values are turned into a tuplet kind through DurationKind.ordinal
     * in getDurationTicks and toXml.
     */
    public int tupletCount;
    public DynamicsLevel dynamics;
    public GradualChange gradualChange;
    /**
     * 1 means none; other values are named through DurationKind.ordinal in toXml.
     */
    public int gradualChangeStop;
    /**
     * Optional chord symbol; toXml appends its toMusicXml markup after the notes, and the copy
     * constructor gives the copy its own instance.
     */
    public ChordSymbol extras;
    public OctaveSign octaveSign;
    public PlayingTechnique technique;
    public Ornament ornament;
    /**
     * Entries change timing: FERMATA doubles getTicks, and ordinals 1, 2 and 4 shorten
     * getPlayTicks.
     */
    public final ArrayList<Articulation2> articulations;
    public boolean grace;
    /**
     * 1 means none; toXml maps other values through DurationKind.ordinal to acci or appo.
     */
    public int graceNoteType;
    /**
     * Grace chords attached to this one; not final and can be null, which toXml guards against,
     * while the copy constructor always builds a fresh deep-copied list.
     */
    public List<Chord> graceNotes;
    public String comment;
    /**
     * Voice number; isFullMeasureRest recognises only 1 (bar.notes) and 2 (bar.auxNotes).
     */
    public byte layer;
    public PedalType pedal;
    public NoteHead noteHead;
    /**
     * Playback adjustments in ticks; toXml writes playOffset when non-zero and playLength only
     * when positive.
     */
    public short playOffset;
    public short playLength;
    public short releaseOffset;
    public int spanMarks; // bit set, see Localization.spanMarkFlags
    /**
     * setBend turns null into NONE so toXml can compare and call getXmlName without a null check.
     */
    public BendRelease bend;
    public Placement slideIn;
    public JumpDirection slideOut;
    /**
     * Written by toXml only when positive.
     */
    public int barre;
    public int sticking; // drumstick: bit 0 = R, bit 1 = L
    public int tremoloKind; // tremolo strokes: 0 = none, 1 and 2 = stroke count, otherwise buzz
    public int sforzando; // 1 = none
    public int breath; // 1=none, 2=breath mark, 3=caesura
    public boolean aTempo;
    public int harpPedals; // packed state of the seven harp pedals
    public Accidental ornamentAccidental;
    /**
     * When positive, getDurationTicks derives the length from it at 480 ticks per second, ahead of
     * the note value.
     */
    public transient float durationSeconds;
    public transient boolean cached;
    /**
     * When positive, getTicks returns it unchanged, skipping the fermata and caesura additions.
     */
    public transient short cachedTicks;
    /**
     * When positive, getDurationTicks returns it before any other rule.
     */
    public transient short cachedDurationTicks;
    /**
     * Not transient, unlike the caches; when positive it replaces the whole getPlayTicks
     * computation.
     */
    public short fixedTicks;
    public transient short cachedSpan;
    public transient short cachedOffset;

    /**
     * Default state: a quarter with no notes, every enum mark at its none constant, and the int
     * marks that use 1 as none (dotCount, tupletCount, gradualChangeStop, graceNoteType,
     * sforzando, breath) set to 1. With no notes the chord counts as a rest until one is added.
     */
    public Chord() {
        pedal = PedalType.PEDAL_NONE;
        noteHead = NoteHead.NORMAL;
        bend = BendRelease.NONE;
        slideIn = Placement.NONE;
        slideOut = JumpDirection.NONE;
        tremoloKind = 0;
        sforzando = 1;
        breath = 1;
        ornamentAccidental = Accidental.NONE;
        cachedTicks = 0;
        fixedTicks = 0;

        notes = new ArrayList<>();
        lyrics = new ArrayList<>();
        graceNotes = new ArrayList<>();
        noteValue = NoteType.QUARTER;
        slur = SlurType.SLUR_NONE;
        dynamics = DynamicsLevel.DYNAMICS_NONE;
        gradualChange = GradualChange.GRADUAL_CHANGE_NONE;
        gradualChangeStop = 1;
        octaveSign = OctaveSign.OCTAVE_SIGN_NONE;
        technique = PlayingTechnique.TECHNIQUE_NONE;
        ornament = Ornament.ORNAMENT_NONE;
        articulations = new ArrayList<>();
        grace = false;
        graceNoteType = 1;
        dotCount = 1;
        tupletCount = 1;
        comment = "";
    }

    /**
     * Builds a default chord holding the given note object itself, without copying it.
     */
    public Chord(Note note) {
        this();
        notes.add(note);
    }

    /**
     * A default chord whose single note has pitch 50, the value isRest tests for; toXml also skips
     * drum mapping for that pitch.
     */
    public static Chord createRest() {
        Chord rest = new Chord();
        Note note = new Note((byte) 50);
        rest.notes.add(note);
        return rest;
    }

    /**
     * Merges the pitch ranges of both chords and returns the opposite of fitsWithinRange for the
     * merged range. An empty chord contributes 10000 as minimum and 0 as maximum, so the other
     * chord's range decides.
     */
    public static boolean isClearBetween(Chord first, Chord second, Mood mood) {
        int firstMin = first.getMinPitch();
        int firstMax = first.getMaxPitch();
        int secondMin = second.getMinPitch();
        int secondMax = second.getMaxPitch();
        int low = Math.min(firstMin, secondMin);
        int high = Math.max(firstMax, secondMax);
        return !fitsWithinRange(low, high, mood);
    }

    /**
     * Returns true when the room between high and the mood's top is larger than the room between
     * low and its bottom; both limits rise by one from G to C to every other mood, keeping a span
     * of 8. Example for Mood.G (top 17, bottom 9): low 10, high 14 gives 3 above and 1 below, so
     * true; low 12, high 14 gives 3 and 3, and a tie is false.
     */
    public static boolean fitsWithinRange(int low, int high, Mood mood) {
        int top;
        if (mood == Mood.G) {
            top = 17;
        } else if (mood == Mood.C) {
            top = 18;
        } else {
            top = 19;
        }
        int spaceAbove = top - high;
        int bottom;
        if (mood == Mood.G) {
            bottom = 9;
        } else if (mood == Mood.C) {
            bottom = 10;
        } else {
            bottom = 11;
        }
        int spaceBelow = low - bottom;
        return spaceAbove > spaceBelow;
    }

    // Takes an exact (dotted) note value when the ticks match one, otherwise
    // the largest value that fits, and splits the remainder recursively.
    public static ArrayList<Chord> splitTicks(int ticks, Chord template) {
        // Every part is a copy of template through the copy constructor, so notes, marks and
        // tupletCount come along and only noteValue and dotCount are overwritten. Exact targets
        // accept a tolerance, under 5 ticks away down to 90 and under 3 below that, so lengths
        // from rounding still land on a value.
        ArrayList<Chord> parts = new ArrayList<>();
        Chord exact = null;
        // Targets are tested from longest to shortest, dotted before plain: 2880 is a dotted whole
        // (dotCount 2), 720 a dotted quarter, 480 a plain quarter.
        if (Math.abs(ticks - 2880) < 5) {
            exact = new Chord(template);
            exact.noteValue = NoteType.WHOLE;
            exact.dotCount = 2;
        } else if (Math.abs(ticks - 1920) < 5) {
            exact = new Chord(template);
            exact.noteValue = NoteType.WHOLE;
            exact.dotCount = 1;
        } else if (Math.abs(ticks - 1440) < 5) {
            exact = new Chord(template);
            exact.noteValue = NoteType.HALF;
            exact.dotCount = 2;
        } else if (Math.abs(ticks - 960) < 5) {
            exact = new Chord(template);
            exact.noteValue = NoteType.HALF;
            exact.dotCount = 1;
        } else if (Math.abs(ticks - 720) < 5) {
            exact = new Chord(template);
            exact.noteValue = NoteType.QUARTER;
            exact.dotCount = 2;
        } else if (Math.abs(ticks - 480) < 5) {
            exact = new Chord(template);
            exact.noteValue = NoteType.QUARTER;
            exact.dotCount = 1;
        } else if (Math.abs(ticks - 360) < 5) {
            exact = new Chord(template);
            exact.noteValue = NoteType.EIGHTH;
            exact.dotCount = 2;
        } else if (Math.abs(ticks - 240) < 5) {
            exact = new Chord(template);
            exact.noteValue = NoteType.EIGHTH;
            exact.dotCount = 1;
        } else if (Math.abs(ticks - 180) < 5) {
            exact = new Chord(template);
            exact.noteValue = NoteType.SIXTEENTH;
            exact.dotCount = 2;
        } else if (Math.abs(ticks - 120) < 5) {
            exact = new Chord(template);
            exact.noteValue = NoteType.SIXTEENTH;
            exact.dotCount = 1;
        } else if (Math.abs(ticks - 90) < 5) {
            exact = new Chord(template);
            exact.noteValue = NoteType.T32TH;
            exact.dotCount = 2;
        } else if (Math.abs(ticks - 60) < 3) {
            exact = new Chord(template);
            exact.noteValue = NoteType.T32TH;
            exact.dotCount = 1;
        } else if (Math.abs(ticks - 45) < 3) {
            exact = new Chord(template);
            exact.noteValue = NoteType.S64TH;
            exact.dotCount = 2;
        } else if (Math.abs(ticks - 30) < 3) {
            exact = new Chord(template);
            exact.noteValue = NoteType.S64TH;
            exact.dotCount = 1;
        }
        if (exact != null) {
            parts.add(exact);
            return parts;
        } else {
            // No exact match: take the first value strictly shorter than ticks and recurse on the
            // remainder. Example: 600 gives a quarter (480) and recurses on 120, an exact
            // sixteenth, so two parts. Ticks of 27 or fewer match nothing and give an empty list,
            // which also ends recursion: 33 gives one 64th and the 3 left over produce no part.
            for (int i = 0; i < NOTE_VALUES.length; ++i) {
                int valueTicks = TICKS_BY_VALUE[i];
                if (ticks > valueTicks) {
                    Chord part = new Chord(template);
                    part.noteValue = NOTE_VALUES[i];
                    part.dotCount = 1;
                    parts.add(part);
                    int remainder = ticks - valueTicks;
                    ArrayList<Chord> rest = splitTicks(remainder, template);
                    parts.addAll(rest);
                    break;
                }
            }
            return parts;
        }
    }

    /**
     * Cuts a chord that may run past the bar into writable pieces, in order: one whole-note piece
     * per full bar the length exceeds, an optional leading piece reaching the next beat, then
     * splitTicks of what is left. offset is used only modulo the beat length.
     */
    public static ArrayList<Chord> splitAcrossBars(Chord chord, Duration duration, int offset) {
        int beatTicks;
        // A denominator of 8 uses a 720-tick beat (three eighths), every other denominator a
        // 480-tick quarter beat.
        if (duration.denominator == 8) {
            beatTicks = 720;
        } else {
            beatTicks = 480;
        }
        short barTicks = duration.getTicks();
        ArrayList<Chord> parts = new ArrayList<>();
        boolean wholeSlurred;
        boolean partSlurred;
        int remaining = chord.getDurationTicks();
        // Strictly greater: a chord exactly one bar long makes no whole-bar piece here and goes to
        // splitTicks below. Whole-bar pieces are fresh chords copying only notes, layer and octave
        // sign; the first keeps the source's slurred flag and later ones are slurred.
        while (remaining > barTicks) {
            Chord whole = new Chord();
            whole.noteValue = NoteType.WHOLE;
            if (parts.size() == 0) {
                wholeSlurred = chord.slurred;
            } else {
                wholeSlurred = true;
            }
            whole.slurred = wholeSlurred;
            whole.layer = chord.layer;
            whole.octaveSign = chord.octaveSign;
            Iterator<Note> noteIterator = chord.notes.iterator();
            while (noteIterator.hasNext()) {
                Note note = noteIterator.next();
                Note copy = new Note(note);
                whole.notes.add(copy);
            }
            parts.add(whole);
            remaining -= barTicks;
        }
        // Off-beat start: if the chord lasts past the next beat, a leading piece fills up to that
        // beat first. With a 480 beat and offset 240, a 480-tick chord stays one quarter through
        // the special case, while 720 ticks becomes an eighth up to the beat and a quarter after
        // it.
        int beatOffset = offset % beatTicks;
        if (beatOffset != 0) {
            int toNextBeat = beatTicks - beatOffset;
            boolean splitAtBeat;
            if (beatOffset == 240) {
                splitAtBeat = remaining > toNextBeat && remaining != 480;
            } else {
                splitAtBeat = remaining > toNextBeat;
            }
            if (splitAtBeat) {
                // Leading pieces are template copies, so they keep the source chord's slurred
                // value as it is.
                ArrayList<Chord> leading = splitTicks(toNextBeat, chord);
                parts.addAll(leading);
                remaining -= toNextBeat;
            }
        }
        // The first trailing piece keeps the source's slurred flag only when no piece came before
        // it; every later trailing piece is marked slurred.
        ArrayList<Chord> trailing = splitTicks(remaining, chord);
        if (trailing.size() > 0) {
            for (int i = 0; i < trailing.size(); ++i) {
                Chord part = trailing.get(i);
                if (i == 0) {
                    if (parts.size() == 0) {
                        partSlurred = chord.slurred;
                    } else {
                        partSlurred = true;
                    }
                } else {
                    partSlurred = true;
                }
                part.slurred = partSlurred;
            }
            parts.addAll(trailing);
        }
        return parts;
    }

    public final int getSticking() {
        return sticking;
    }

    public final PlayingTechnique getTechnique() {
        return technique;
    }

    public final int getTupletCount() {
        return tupletCount;
    }

    /**
     * True when any bit of mark is set in spanMarks, so a mask of several flags tests for any one
     * of them.
     */
    public final boolean hasSpanMark(int mark) {
        return (spanMarks & mark) != 0;
    }

    public final boolean isGrace() {
        return grace;
    }

    /**
     * Sorts a copy of the notes with NoteOrderComparator and compares each note only with the one
     * before it, using DrumMap.lineOf in drum mode and the raw pitch otherwise. Returns true at
     * the first pair whose position minus the previous one is at most one: pitches 10 and 11 give
     * true, 10 and 12 false; a single note or no notes give false.
     */
    public final boolean hasOverlap(boolean drumMode) {
        ArrayList sorted = new ArrayList();
        sorted.addAll(notes);
        Collections.sort(sorted, new NoteOrderComparator(drumMode));
        int previous = -1;
        Iterator iterator = sorted.iterator();
        while (iterator.hasNext()) {
            Note note = (Note) iterator.next();
            int position;
            if (drumMode) {
                position = DrumMap.lineOf(note.pitch);
            } else {
                position = note.pitch;
            }
            if (previous != -1 && position - previous <= 1) {
                return true;
            }
            previous = position;
        }
        return false;
    }

    /**
     * Only the first note is checked for the rest marker pitch 50 used by createRest.
     */
    public final boolean isRest() {
        return notes.size() == 0 || notes.get(0).pitch == 50;
    }

    /**
     * Tests this chord's own lowest and highest pitch; for a single chord it is the inverse of
     * isClearBetween.
     */
    public final boolean fitsClef(Mood mood) {
        int low = getMinPitch();
        int high = getMaxPitch();
        return fitsWithinRange(low, high, mood);
    }

    /**
     * A whole-note rest with no dots or tuplet that is the only entry in its layer's list of the
     * bar: bar.notes for layer 1, bar.auxNotes for layer 2. Any other layer, or no bar, gives
     * false; when true, getDurationTicks uses the bar's time signature length instead of the note
     * value.
     */
    public final boolean isFullMeasureRest() {
        boolean wholeRest = noteValue == NoteType.WHOLE && isRest() && dotCount == 1 && tupletCount == 1 && bar != null;
        boolean result = false;
        if (wholeRest) {
            if (layer == 1 && bar.notes.size() == 1) {
                result = true;
            } else if (layer == 2 && bar.auxNotes.size() == 1) {
                result = true;
            }
        }
        return result;
    }

    public final void setBend(BendRelease bend) {
        this.bend = bend != null ? bend : BendRelease.NONE;
    }

    public final void setComment(String comment) {
        this.comment = comment;
    }

    public final void setGradualChangeStop(int gradualChangeStop) {
        this.gradualChangeStop = gradualChangeStop;
    }

    public final void setTied(boolean tied) {
        this.tied = tied;
    }

    public final void setBar(Measure bar) {
        this.bar = bar;
    }

    /**
     * Sets an int-coded mark by key; unknown keys are ignored. sforzando and breath take an index
     * into DurationKind.values(8) and values(3), falling back to 1 (none) when negative or past
     * the end; ornamentAccidental maps 1, 2, 3 to sharp, flat, natural and anything else to none;
     * aTempo is true for any non-zero value; harpPedals clamps negatives to 0.
     */
    public final void setNamedValue(int value, String key) {
        if ("sticking".equals(key)) {
            sticking = value;
        } else if ("tremoloKind".equals(key)) {
            tremoloKind = value;
        } else if ("sforzando".equals(key)) {
            sforzando = value >= 0 && value < DurationKind.values(8).length ? DurationKind.values(8)[value] : 1;
        } else if ("breath".equals(key)) {
            breath = value >= 0 && value < DurationKind.values(3).length ? DurationKind.values(3)[value] : 1;
        } else if ("ornamentAccidental".equals(key)) {
            ornamentAccidental = value == 1 ? Accidental.SHARP : value == 2 ? Accidental.FLAT : value == 3 ? Accidental.NATURAL : Accidental.NONE;
        } else if ("aTempo".equals(key)) {
            aTempo = value != 0;
        } else if ("harpPedals".equals(key)) {
            harpPedals = Math.max(0, value);
        }
    }

    public final void setSlur(SlurType slur) {
        this.slur = slur;
    }

    public final void setTremolo(boolean tremolo) {
        this.tremolo = tremolo;
    }

    /**
     * Builds one note-stop element indented with six tabs, adding each attribute only when its
     * mark differs from its none value, so a default chord writes just layer, timing, slurred and
     * grace-note. Enum marks are named by ordinal position, so reordering constants changes the
     * names written. Children follow in fixed order: notes, the chord symbol's markup, lyrics,
     * articulations, then grace chords written recursively with the same drumMode.
     */
    public final String toXml(boolean drumMode) {
        StringBuilder builder = new StringBuilder();
        String timing;
        // Ordinals 0 to 6 name whole to 64th; any other ordinal writes an empty timing.
        switch (noteValue.ordinal()) {
            case 0:
                timing = "whole";
                break;
            case 1:
                timing = "half";
                break;
            case 2:
                timing = "quarter";
                break;
            case 3:
                timing = "eighth";
                break;
            case 4:
                timing = "sixteenth";
                break;
            case 5:
                timing = "32nd";
                break;
            case 6:
                timing = "64th";
                break;
            default:
                timing = "";
        }

        builder.append("\t\t\t\t\t\t<note-stop layer=\"" + layer + "\" timing=\"" + timing + "\" slurred=\""
                + (slurred ? "true" : "false") + "\" grace-note=\"" + (grace ? "true" : "false") + "\"");
        // dotCount and tupletCount are not written directly but mapped through
        // DurationKind.ordinal; a kind with no name here writes none.
        if (dotCount != 1) {
            builder.append(" dot-type=\"");
            int dotKind = DurationKind.ordinal(dotCount);
            String dotType;
            if (dotKind != 1) {
                if (dotKind != 2) {
                    dotType = "none";
                } else {
                    dotType = "double";
                }
            } else {
                dotType = "single";
            }

            builder.append(dotType).append("\"");
        }
        if (tupletCount != 1) {
            builder.append(" tuplet-type=\"");
            int tupletKind = DurationKind.ordinal(tupletCount);
            String tupletType;
            if (tupletKind != 1) {
                if (tupletKind != 2) {
                    if (tupletKind != 3) {
                        if (tupletKind != 4) {
                            if (tupletKind != 5) {
                                tupletType = "none";
                            } else {
                                tupletType = "sextuplet";
                            }
                        } else {
                            tupletType = "quintuplet";
                        }
                    } else {
                        tupletType = "quadruplet";
                    }
                } else {
                    tupletType = "duplet";
                }
            } else {
                tupletType = "triplet";
            }

            builder.append(tupletType).append("\"");
        }
        if (dynamics != DynamicsLevel.DYNAMICS_NONE) {
            int dynamicsOrdinal = dynamics.ordinal();
            builder.append(" dynamics=\"");
            String dynamicsName;
            switch (dynamicsOrdinal) {
                case 1:
                    dynamicsName = "ppp";
                    break;
                case 2:
                    dynamicsName = "pp";
                    break;
                case 3:
                    dynamicsName = "p";
                    break;
                case 4:
                    dynamicsName = "mp";
                    break;
                case 5:
                    dynamicsName = "mf";
                    break;
                case 6:
                    dynamicsName = "f";
                    break;
                case 7:
                    dynamicsName = "ff";
                    break;
                case 8:
                    dynamicsName = "fff";
                    break;
                default:
                    dynamicsName = "none";
            }

            builder.append(dynamicsName).append("\"");
        }
        if (technique != PlayingTechnique.TECHNIQUE_NONE) {
            int techniqueOrdinal = technique.ordinal();
            builder.append(" technique=\"");
            String techniqueName;
            switch (techniqueOrdinal) {
                case 1:
                    techniqueName = "lh_pizzicato";
                    break;
                case 2:
                    techniqueName = "s_pizzicato";
                    break;
                case 3:
                    techniqueName = "open_note";
                    break;
                case 4:
                    techniqueName = "up_bow";
                    break;
                case 5:
                    techniqueName = "down_bow";
                    break;
                case 6:
                    techniqueName = "stress";
                    break;
                case 7:
                    techniqueName = "unstress";
                    break;
                case 8:
                    techniqueName = "slap";
                    break;
                case 9:
                    techniqueName = "pop";
                    break;
                case 10:
                    techniqueName = "hammer-on";
                    break;
                case 11:
                    techniqueName = "pull-off";
                    break;
                case 12:
                    techniqueName = "flutter-tongue";
                    break;
                case 13:
                    techniqueName = "harp-harmonic";
                    break;
                default:
                    techniqueName = "none";
            }

            builder.append(techniqueName).append("\"");
        }
        // Ordinals 1 and 3 write 8va, 2 and 4 write 8vb; O15MA and O15MB also get octave-size 15.
        if (octaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
            int octaveOrdinal = octaveSign.ordinal();
            String octaveName;
            if (octaveOrdinal != 1) {
                if (octaveOrdinal != 2) {
                    if (octaveOrdinal == 3) {
                        octaveName = "8va";
                    } else if (octaveOrdinal != 4) {
                        octaveName = "none";
                    } else {
                        octaveName = "8vb";
                    }
                } else {
                    octaveName = "8vb";
                }
            } else {
                octaveName = "8va";
            }

            builder.append(" octave-sign=\"").append(octaveName).append("\"");
            if (octaveSign == OctaveSign.O15MA || octaveSign == OctaveSign.O15MB) {
                builder.append(" octave-size=\"15\"");
            }
        }
        if (ornament != Ornament.ORNAMENT_NONE) {
            int ornamentOrdinal = ornament.ordinal();
            builder.append(" ornament=\"");
            String ornamentName;
            switch (ornamentOrdinal) {
                case 1:
                    ornamentName = "regular-turn";
                    break;
                case 2:
                    ornamentName = "inverted-turn";
                    break;
                case 3:
                    ornamentName = "upper-mordent";
                    break;
                case 4:
                    ornamentName = "lower-mordent";
                    break;
                case 5:
                    ornamentName = "trill";
                    break;
                case 6:
                    ornamentName = "arpeggio";
                    break;
                case 7:
                    ornamentName = "tremolo";
                    break;
                case 8:
                    ornamentName = "portamento";
                    break;
                case 9:
                    ornamentName = "glissando";
                    break;
                case 10:
                    ornamentName = "connected-tremolo";
                    break;
                case 11:
                    ornamentName = "arpeggio-down";
                    break;
                case 12:
                    ornamentName = "strum-up";
                    break;
                case 13:
                    ornamentName = "strum-down";
                    break;
                default:
                    ornamentName = "none";
            }

            builder.append(ornamentName).append("\"");
        }
        // Free text is passed through AppUtils.escapeHtml before going into an attribute, as is
        // every text value later in this method.
        if (comment != null && comment.length() > 0) {
            builder.append(" comment=\"").append(AppUtils.escapeHtml(comment, true)).append("\"");
        }
        if (gradualChange != GradualChange.GRADUAL_CHANGE_NONE) {
            int changeOrdinal = gradualChange.ordinal();
            builder.append(" gradual-change=\"");
            String changeName;
            if (changeOrdinal != 1) {
                if (changeOrdinal != 2) {
                    changeName = "none";
                } else {
                    changeName = "diminuendo-start";
                }
            } else {
                changeName = "crescendo-start";
            }

            builder.append(changeName).append("\"");
        }
        if (gradualChangeStop != 1) {
            builder.append(" gradual-change-stop=\"");
            if (DurationKind.ordinal(gradualChangeStop) != 1) {
                if (DurationKind.ordinal(gradualChangeStop) != 2) {
                    builder.append("none");
                } else {
                    builder.append("diminuendo-end");
                }
            } else {
                builder.append("crescendo-end");
            }

            builder.append("\"");
        }
        if (slur != SlurType.SLUR_NONE) {
            int slurOrdinal = slur.ordinal();
            builder.append(" slur-type=\"");
            String slurName;
            if (slurOrdinal != 1) {
                if (slurOrdinal != 2) {
                    slurName = "none";
                } else {
                    slurName = "slur-end";
                }
            } else {
                slurName = "slur-start";
            }

            builder.append(slurName).append("\"");
        }
        if (graceNoteType != 1) {
            builder.append(" grace-note-type=\"");
            if (DurationKind.ordinal(graceNoteType) != 1) {
                if (DurationKind.ordinal(graceNoteType) != 2) {
                    builder.append("none");
                } else {
                    builder.append("appo");
                }
            } else {
                builder.append("acci");
            }

            builder.append("\"");
        }
        if (pedal != PedalType.PEDAL_NONE) {
            int pedalOrdinal = pedal.ordinal();
            String pedalName;
            if (pedalOrdinal != 1) {
                if (pedalOrdinal != 2) {
                    if (pedalOrdinal != 3) {
                        if (pedalOrdinal != 4) {
                            pedalName = "none";
                        } else {
                            pedalName = "line-stop";
                        }
                    } else {
                        pedalName = "line-start";
                    }
                } else {
                    pedalName = "mark-stop";
                }
            } else {
                pedalName = "mark-start";
            }

            builder.append(" pedal-type=\"").append(pedalName).append("\"");
        }
        // Ordinals 1 to 3 write x, diamond and ghost; any other non-normal head writes normal.
        if (noteHead != NoteHead.NORMAL) {
            int headOrdinal = noteHead.ordinal();
            String headName;
            if (headOrdinal != 1) {
                if (headOrdinal != 2) {
                    if (headOrdinal != 3) {
                        headName = "normal";
                    } else {
                        headName = "ghost";
                    }
                } else {
                    headName = "diamond";
                }
            } else {
                headName = "x";
            }

            builder.append(" note-head=\"").append(headName).append("\"");
        }
        if (spanMarks != 0) {
            StringBuilder marks = new StringBuilder();
            // All 22 entries of Localization.spanMarkFlags are tested; the names of the set bits are
            // joined with single spaces.
            for (int i = 0; i < 22; i++) {
                if ((Localization.FLAG_BITS[i] & spanMarks) != 0) {
                    if (marks.length() > 0) {
                        marks.append(' ');
                    }
                    marks.append(Localization.ARTICULATION_TAGS[i]);
                }
            }
            builder.append(" span-marks=\"").append(marks.toString()).append("\"");
        }
        if (bend != BendRelease.NONE) {
            builder.append(" bend=\"").append(bend.getXmlName()).append("\"");
        }
        if (slideIn != Placement.NONE) {
            String slideInName;
            if (slideIn == Placement.BELOW) {
                slideInName = "below";
            } else if (slideIn == Placement.ABOVE) {
                slideInName = "above";
            } else {
                slideInName = null;
            }

            builder.append(" slide-in=\"").append(slideInName).append("\"");
        }
        if (slideOut != JumpDirection.NONE) {
            String slideOutName;
            if (slideOut == JumpDirection.NEXT) {
                slideOutName = "next";
            } else if (slideOut == JumpDirection.DOWN) {
                slideOutName = "down";
            } else if (slideOut == JumpDirection.UP) {
                slideOutName = "up";
            } else {
                slideOutName = null;
            }

            builder.append(" slide-out=\"").append(slideOutName).append("\"");
        }
        if (barre > 0) {
            builder.append(" barre=\"").append(barre).append("\"");
        }
        // Example: sticking 3 writes RL, 1 writes R and 2 writes L; higher bits are ignored, so a
        // value like 4 writes an empty attribute.
        if (sticking != 0) {
            StringBuilder hands = new StringBuilder();
            String right;
            if ((sticking & 1) != 0) {
                right = "R";
            } else {
                right = "";
            }

            StringBuilder withRight = hands.append(right);
            String left;
            if ((sticking & 2) != 0) {
                left = "L";
            } else {
                left = "";
            }

            builder.append(" sticking=\"").append(withRight.append(left).toString()).append("\"");
        }
        // Any value other than 1 or 2, negatives included, writes buzz.
        if (tremoloKind != 0) {
            String strokes;
            if (tremoloKind == 1) {
                strokes = "1";
            } else if (tremoloKind == 2) {
                strokes = "2";
            } else {
                strokes = "buzz";
            }
            builder.append(" tremolo-strokes=\"").append(strokes).append("\"");
        }
        if (sforzando != 1) {
            builder.append(" sforzando=\"").append(TextBuilder.sforzandoName(sforzando)).append("\"");
        }
        // Breath values other than 2 and 3 write an empty breath attribute.
        if (breath != 1) {
            String breathName;
            if (breath == 2) {
                breathName = "mark";
            } else if (breath == 3) {
                breathName = "caesura";
            } else {
                breathName = "";
            }

            builder.append(" breath=\"").append(breathName).append("\"");
        }
        if (aTempo) {
            builder.append(" a-tempo=\"true\"");
        }
        // Each of the seven pedals is one digit of harpPedals read by Localization.digitAtPlace,
        // place 0 first: 0 writes f, 2 writes s and any other digit n, so the value is seven
        // letters.
        if (harpPedals > 0) {
            StringBuilder pedals = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                int state = Localization.digitAtPlace(harpPedals, i);
                pedals.append(state == 0 ? 'f' : state == 2 ? 's' : 'n');
            }
            builder.append(" harp-pedals=\"").append(pedals.toString()).append("\"");
        }
        // The ornament accidental is written only alongside an ornament or when spanMarks has bit
        // 0x40000 set; otherwise it is left out even if set.
        if (ornamentAccidental != Accidental.NONE && (ornament != Ornament.ORNAMENT_NONE || (spanMarks & 0x40000) != 0)) {
            builder.append(" ornament-accidental=\"").append(SongFileUtils.accidentalToString(ornamentAccidental)).append("\"");
        }
        // playOffset may be negative and is written whenever non-zero.
        if (playOffset != 0) {
            builder.append(" play-offset=\"").append(playOffset).append("\"");
        }
        if (playLength > 0) {
            builder.append(" play-length=\"").append(playLength).append("\"");
        }
        builder.append(">\n");
        builder.append("\t\t\t\t\t\t\t<notes>");
        // Each note's index is its pitch, except in drum mode where known drum pitches are
        // replaced by a display position.
        Iterator<Note> noteIterator = notes.iterator();
        while (noteIterator.hasNext()) {
            Note note = noteIterator.next();
            builder.append("\n");
            int index = note.pitch;
            String drumAttributes;
            // Drum mode reuses Note fields for drum marks: startTick 1 writes rim-shot and any
            // other non-zero value cross-stick, tied writes ghost, dots 1, 2 and other write bell,
            // center and edge, grace writes choke, hidden writes let-ring. Rests at pitch 50 get
            // none of these.
            if (drumMode && index != 50) {
                String drumName = null;
                // Only pitches 20 to 32 are looked up; a found name also moves index to
                // DrumMap.displayPositions[pitch - 20], while an unnamed pitch keeps its own index
                // and gets no drum attribute.
                if (index >= 20 && index < 33) {
                    drumName = DrumMap.drumNames[index];
                }

                if (drumName != null) {
                    drumAttributes = " drum=\"" + drumName + "\"";
                    if (index >= 20 && index < 33) {
                        index = DrumMap.displayPositions[index - 20];
                    }
                } else {
                    drumAttributes = "";
                }

                if (note.startTick != 0) {
                    String drumTech = "rim-shot";
                    if (note.startTick != 1) {
                        drumTech = "cross-stick";
                    }

                    drumAttributes = drumAttributes + " drum-tech=\"" + drumTech + "\"";
                }
                if (note.tied) {
                    drumAttributes = drumAttributes + " ghost=\"1\"";
                }
                if (note.dots != 0) {
                    String drumSpot = "bell";
                    if (note.dots != 1) {
                        if (note.dots == 2) {
                            drumSpot = "center";
                        } else {
                            drumSpot = "edge";
                        }
                    }

                    drumAttributes = drumAttributes + " drum-spot=\"" + drumSpot + "\"";
                }
                if (note.grace) {
                    drumAttributes = drumAttributes + " choke=\"1\"";
                }
                if (note.hidden) {
                    drumAttributes = drumAttributes + " let-ring=\"1\"";
                }
            } else {
                drumAttributes = "";
            }
            // Text fields of Note become attributes: text as finger, label as pluck, comment as
            // string; staff and velocity follow only when positive.
            String finger;
            if (note.text != null && note.text.length() > 0) {
                finger = " finger=\"" + AppUtils.escapeHtml(note.text, true) + "\"";
            } else {
                finger = "";
            }
            String pluck;
            if (note.label != null && note.label.length() > 0) {
                pluck = " pluck=\"" + AppUtils.escapeHtml(note.label, true) + "\"";
            } else {
                pluck = "";
            }
            String string;
            if (note.comment != null && note.comment.length() > 0) {
                string = " string=\"" + AppUtils.escapeHtml(note.comment, true) + "\"";
            } else {
                string = "";
            }
            String playAttributes;
            if (note.staff > 0) {
                playAttributes = " tab-string=\"" + note.staff + "\"";
            } else {
                playAttributes = "";
            }
            if (note.velocity > 0) {
                playAttributes = playAttributes + " velocity=\"" + note.velocity + "\"";
            }
            String accidental = SongFileUtils.accidentalToString(note.accidental);
            // Attribute order is fixed: index, accidental, text attributes, play attributes, then
            // drum attributes.
            StringBuilder line = new StringBuilder("\t\t\t\t\t\t\t\t<note index=\"");
            line.append(index);
            line.append("\" accidental=\"");
            line.append(accidental);
            line.append("\"");
            line.append(finger);
            line.append(pluck);
            line.append(string);
            line.append(playAttributes);
            line.append(drumAttributes);
            builder.append(line.append(" />").toString());
        }
        builder.append("\n" + "\t\t\t\t\t\t\t</notes>");
        if (extras != null) {
            builder.append(extras.toMusicXml());
        }
        builder.append("\n" + "\t\t\t\t\t\t\t<lyrics>");
        Iterator<String> lyricIterator = lyrics.iterator();
        while (lyricIterator.hasNext()) {
            String lyric = lyricIterator.next();
            String escaped;
            if (lyric == null) {
                escaped = "";
            } else {
                escaped = AppUtils.escapeHtml(lyric, true);
            }

            builder.append("\n" + "\t\t\t\t\t\t\t\t<lyric>").append(escaped).append("</lyric>");
        }
        builder.append("\n" + "\t\t\t\t\t\t\t</lyrics>\n" + "\t\t\t\t\t\t\t<articulations>");
        Iterator<Articulation2> articulationIterator = articulations.iterator();
        while (articulationIterator.hasNext()) {
            Articulation2 articulation = articulationIterator.next();
            // Ordinals 1 to 6 name staccato through fermata; ordinal 0 and any later constant
            // write none.
            int articulationOrdinal = articulation.ordinal();
            String articulationName;
            if (articulationOrdinal != 1) {
                if (articulationOrdinal != 2) {
                    if (articulationOrdinal != 3) {
                        if (articulationOrdinal != 4) {
                            if (articulationOrdinal != 5) {
                                if (articulationOrdinal != 6) {
                                    articulationName = "none";
                                } else {
                                    articulationName = "fermata";
                                }
                            } else {
                                articulationName = "tenuto";
                            }
                        } else {
                            articulationName = "marcato";
                        }
                    } else {
                        articulationName = "accento";
                    }
                } else {
                    articulationName = "staccatissimo";
                }
            } else {
                articulationName = "staccato";
            }

            builder.append("\n" + "\t\t\t\t\t\t\t<articulation>").append(articulationName).append("</articulation>");
        }
        builder.append("\n" + "\t\t\t\t\t\t\t</articulations>" + "\n" + "\t\t\t\t\t\t\t<grace-notes>");
        // Undoing a chord's last grace note leaves the list null (EditCommand, SortComparator).
        Iterator<Chord> graceIterator = graceNotes != null ? graceNotes.iterator() : Collections.emptyIterator();
        while (graceIterator.hasNext()) {
            Chord graceChord = graceIterator.next();
            // Each grace chord is a full nested note-stop inside its grace-note element, with its
            // own notes, lyrics and grace list.
            builder.append("\n" + "\t\t\t\t\t\t\t<grace-note>").append(graceChord.toXml(drumMode)).append("</grace-note>");
        }
        builder.append("\n" + "\t\t\t\t\t\t\t</grace-notes>" + "\n" + "\t\t\t\t\t\t</note-stop>");
        return builder.toString();
    }

    public final boolean isShorterThanQuarter() {
        // Eighth and shorter by written value only; tuplets and dots are not considered.
        return noteValue == NoteType.EIGHTH || noteValue == NoteType.SIXTEENTH || noteValue == NoteType.T32TH || noteValue == NoteType.S64TH;
    }

    public final boolean isNotWhole() {
        return noteValue != NoteType.WHOLE;
    }

    /**
     * A note whose pitch is already present is ignored, keeping at most one note per pitch through
     * this method; the existing note and its accidental win.
     */
    public final void addNote(Note note) {
        if (!hasNoteAt(note.pitch)) {
            notes.add(note);
        }
    }

    public final boolean hasNoteAt(int pitch) {
        return findNote(pitch) != null;
    }

    /**
     * Accidental of the first note at that pitch, or NONE when no note has it.
     */
    public final Accidental getAccidentalAt(int pitch) {
        Iterator<Note> iterator = notes.iterator();

        while (iterator.hasNext()) {
            Note note = iterator.next();
            if (note.pitch == pitch) {
                return note.accidental;
            }
        }

        return Accidental.NONE;
    }

    public final BendRelease getBend() {
        return bend;
    }

    public final String getComment() {
        return comment;
    }

    /**
     * Starts from Localization.dynamicMarking when dynamics is not null, and when sforzando is not
     * 1 appends its name, with a space between only if the marking text is non-empty.
     */
    public final String getDynamicsText() {
        String text = "";
        if (dynamics != null) {
            text = Localization.dynamicMarking(dynamics);
        }
        if (sforzando != 1) {
            StringBuilder builder = new StringBuilder();
            String prefix;
            if (text.length() > 0) {
                prefix = text + " ";
            } else {
                prefix = text;
            }
            text = builder.append(prefix).append(TextBuilder.sforzandoName(sforzando)).toString();
        }
        return text;
    }

    /**
     * Returns the field itself, which can be null.
     */
    public final List getGraceNotes() {
        return graceNotes;
    }

    /**
     * 0 for a chord with no notes; a rest from createRest reports its marker pitch 50.
     */
    public final int getMaxPitch() {
        Iterator<Note> iterator = notes.iterator();
        int max = 0;
        while (iterator.hasNext()) {
            Note note = iterator.next();
            max = Math.max(max, note.pitch);
        }
        return max;
    }

    /**
     * Sounding length: a positive fixedTicks wins; otherwise it starts from getTicks, so a
     * fermata's doubling is kept, then trims for breath marks and short articulations.
     */
    public final short getPlayTicks() {
        if (fixedTicks > 0) {
            return fixedTicks;
        }
        short ticks = getTicks();
        // Caesura: getTicks adds 240 when it computes the value itself, so subtracting gives back
        // the written length. A breath mark cuts 60 ticks but keeps at least half: a 480 quarter
        // gives max(240, 420) = 420.
        if (breath == 3) {
            ticks -= 240;
        } else if (breath == 2) {
            int half = ticks / 2;
            int shortening = 60;
            ticks = (short) Math.max(half, ticks - shortening);
        }

        // Ordinals 1 and 4 halve and 2 quarters the length once per matching entry, so repeated
        // entries compound and integer division drops remainders: 420 halved gives 210.
        Iterator<Articulation2> iterator = articulations.iterator();

        while (iterator.hasNext()) {
            Articulation2 articulation = iterator.next();
            int articulationOrdinal = articulation.ordinal();
            switch (articulationOrdinal) {
                case 1:
                    ticks = (short) (ticks / 2);
                    break;
                case 2:
                    ticks = (short) (ticks / 4);
                    break;
                case 4:
                    ticks = (short) (ticks / 2);
            }
        }
        return ticks;
    }

    public final byte getLayer() {
        return layer;
    }

    /**
     * 10000 for a chord with no notes, so together with getMaxPitch's 0 an empty chord has an
     * inverted range.
     */
    public final int getMinPitch() {
        Iterator<Note> iterator = notes.iterator();
        int min = 10000;
        while (iterator.hasNext()) {
            Note note = iterator.next();
            min = Math.min(min, note.pitch);
        }
        return min;
    }

    public final List getLyrics() {
        return lyrics;
    }

    public final Measure getBar() {
        return bar;
    }

    /**
     * First note at that pitch or null; addNote relies on it to reject duplicate pitches.
     */
    public final Note findNote(int pitch) {
        Iterator<Note> iterator = notes.iterator();
        while (iterator.hasNext()) {
            Note note = iterator.next();
            if (note.pitch == pitch) {
                return note;
            }
        }
        return null;
    }

    /**
     * Same ordinal mapping as the timing in toXml, except ordinal 4 gives 16th here rather than
     * sixteenth.
     */
    public final String getTypeName() {
        String typeName;
        switch (noteValue.ordinal()) {
            case 0:
                typeName = "whole";
                break;
            case 1:
                typeName = "half";
                break;
            case 2:
                typeName = "quarter";
                break;
            case 3:
                typeName = "eighth";
                break;
            case 4:
                typeName = "16th";
                break;
            case 5:
                typeName = "32nd";
                break;
            case 6:
                typeName = "64th";
                break;
            default:
                typeName = "";
        }
        return typeName;
    }

    /**
     * Returns the list itself, so additions through it bypass the duplicate check in addNote.
     */
    public final List getNotes() {
        return notes;
    }

    /**
     * Written length before fermata and caesura, decided by the first rule that applies:
     * cachedDurationTicks, then durationSeconds, then the bar's full length for a full-measure
     * rest, then the note value scaled by tuplet or dots.
     */
    public final short getDurationTicks() {
        if (cachedDurationTicks > 0) {
            return cachedDurationTicks;
        }
        if (durationSeconds > 0.0F) {
            // Rounded to the nearest tick: 0.5 s gives 240 and 1.26 s gives 605.
            return (short) (durationSeconds * 480.0F + 0.5);
        }
        if (isFullMeasureRest()) {
            return bar.timeSignature.getTicks();
        }
        // Tuplets take priority: when tupletCount is not 1 the return happens inside that branch
        // and dots are never applied.
        short ticks = Localization.noteValueTicks(noteValue);
        if (tupletCount != 1) {
            // triplet and sextuplet: 2/3, duplet and quadruplet: 3/2, quintuplet: 4/5
            int tupletKind = DurationKind.ordinal(tupletCount);
            // Kinds 1 and 5 share the 2/3 return at the end, and a kind outside 1 to 5 keeps the
            // plain value. Example with a 480-tick value: kind 1 gives 320, kind 2 gives 720, kind
            // 4 gives 384.
            if (tupletKind != 1) {
                if (tupletKind == 2 || tupletKind == 3) {
                    return (short) (ticks * 3 / 2);
                }
                if (tupletKind == 4) {
                    return (short) (ticks * 4 / 5);
                }
                if (tupletKind != 5) {
                    return ticks;
                }
            }
            return (short) (ticks * 2 / 3);
        }
        // dotCount 2 scales by 3/2 and any other value by 7/4, so 480 becomes 720 or 840.
        if (dotCount != 1) {
            if (dotCount == 2) {
                return (short) (ticks * 3 / 2);
            }
            return (short) (ticks * 7 / 4);
        }
        return ticks;
    }

    /** How many sign columns past the first the chord's signs take (signColumns, low to high). */
    public final int countCloseNotes() {
        // Sorts a copy with ComparatorByKind(4) first, since signColumns assigns columns in list
        // order. The result is 0 when no note has an accidental or all signs fit the first column,
        // because the count starts at 0 and -1 entries never raise it. Example: signed pitches 10,
        // 12 and 14 give columns 0, 1, 2 and a count of 2.
        ArrayList sorted = new ArrayList();
        sorted.addAll(notes);
        Collections.sort(sorted, new ComparatorByKind(4));
        int count = 0;
        for (int column : signColumns(sorted)) {
            count = Math.max(count, column);
        }
        return count;
    }

    /**
     * The sign column of each note in the given order, -1 for a note without a sign: the first
     * column, leftward, free of the signs within a sixth of it.
     */
    public static int[] signColumns(List<Note> notes) {
        // A signed note starts at column 0 and moves right whenever an earlier note in the same
        // column has a pitch less than 6 away. Example: signed pitches 10, 12, 14 get columns 0, 1
        // and 2, while 10 and 16 both stay in column 0.
        int[] column = new int[notes.size()];
        for (int n = 0; n < notes.size(); n++) {
            Note note = notes.get(n);
            column[n] = -1;
            if (note.accidental != null && note.accidental != Accidental.NONE) {
                column[n] = 0;
                for (int m = 0; m < n; m++) {
                    if (column[m] == column[n] && Math.abs(notes.get(m).pitch - note.pitch) < 6) {
                        column[n]++;
                        // Restart from the first earlier note, since the new column may clash with
                        // a note already passed over.
                        m = -1;
                    }
                }
            }
        }
        return column;
    }

    public final OctaveSign getOctaveSign() {
        return octaveSign;
    }

    public final PedalType getPedal() {
        return pedal;
    }

    /**
     * Timeline length: the duration from getDurationTicks, doubled once however many fermatas are
     * listed, plus 240 for a caesura (breath 3). Example: a 720-tick dotted quarter with a fermata
     * and a caesura lasts 1680.
     */
    public final short getTicks() {
        short ticks;
        if (cachedTicks > 0) {
            ticks = cachedTicks;
        } else {
            ticks = getDurationTicks();
            Iterator<Articulation2> iterator = articulations.iterator();

            while (iterator.hasNext()) {
                Articulation2 articulation = iterator.next();
                if (articulation == Articulation2.FERMATA) {
                    ticks = (short) (ticks * 2);
                    break;
                }
            }

            if (breath == 3) {
                ticks += 240;
            }
        }

        return ticks;
    }

    /**
     * Reads a mark by the keys setNamedValue accepts, 0 for any other key. sforzando and breath go
     * back through DurationKind.ordinal, and ornamentAccidental gives 1, 2 or 3 for sharp, flat,
     * natural and 0 otherwise.
     */
    public final int getNamedValue(String key) {
        int value = 0;
        if ("sticking".equals(key)) {
            value = sticking;
        }
        if ("tremoloKind".equals(key)) {
            value = tremoloKind;
        }
        if ("sforzando".equals(key)) {
            value = DurationKind.ordinal(sforzando);
        }
        if ("breath".equals(key)) {
            value = DurationKind.ordinal(breath);
        }
        if ("ornamentAccidental".equals(key)) {
            if (ornamentAccidental == Accidental.SHARP) {
                value = 1;
            } else if (ornamentAccidental == Accidental.FLAT) {
                value = 2;
            } else if (ornamentAccidental == Accidental.NATURAL) {
                value = 3;
            }
        }
        if ("aTempo".equals(key)) {
            value = aTempo ? 1 : 0;
        }
        if ("harpPedals".equals(key)) {
            value = harpPedals;
        }
        return value;
    }

    /** The chord's dynamics, falling back to piano for sforzando kinds 7 and 8. */
    public final DynamicsLevel getEffectiveDynamics() {
        // A null dynamics is treated like DYNAMICS_NONE.
        if (dynamics != null && dynamics != DynamicsLevel.DYNAMICS_NONE) return dynamics;
        if (sforzando == 7 || sforzando == 8) return DynamicsLevel.P;
        return DynamicsLevel.DYNAMICS_NONE;
    }

    public final JumpDirection getSlideOut() {
        return slideOut;
    }

    public final int getSpanMarks() {
        return spanMarks;
    }

    /**
     * Copies field by field without calling this(), so the defaults set first are then overwritten
     * from other. Notes and grace chords are deep-copied, grace chords recursively through this
     * constructor, and extras gets its own ChordSymbol; lyrics and articulations are new lists
     * holding the same elements. bar, durationSeconds and cached are not copied, so the copy is
     * detached from any measure.
     */
    public Chord(Chord other) {
        pedal = PedalType.PEDAL_NONE;
        noteHead = NoteHead.NORMAL;
        slideIn = Placement.NONE;
        slideOut = JumpDirection.NONE;
        tremoloKind = 0;
        sforzando = 1;
        breath = 1;
        ornamentAccidental = Accidental.NONE;
        cachedTicks = 0;
        fixedTicks = 0;
        noteValue = other.noteValue;
        tied = other.tied;
        tremolo = other.tremolo;
        dotCount = other.dotCount;
        tupletCount = other.tupletCount;
        slurred = other.slurred;
        slur = other.slur;
        dynamics = other.dynamics;
        gradualChange = other.gradualChange;
        gradualChangeStop = other.gradualChangeStop;
        octaveSign = other.octaveSign;
        technique = other.technique;
        ornament = other.ornament;
        ChordSymbol otherExtras = other.extras;
        if (otherExtras != null) {
            extras = new ChordSymbol(otherExtras);
        }
        layer = other.layer;
        notes = new ArrayList<>();
        Iterator<Note> noteIterator = other.notes.iterator();
        while (noteIterator.hasNext()) {
            Note note = noteIterator.next();
            Note copy = new Note(note);
            notes.add(copy);
        }

        lyrics = new ArrayList<>();
        // A rest's lyrics are dropped, so a copied rest starts with no lyrics.
        if (!other.isRest()) {
            lyrics.addAll(other.lyrics);
        }
        articulations = new ArrayList<>();
        articulations.addAll(other.articulations);
        graceNoteType = other.graceNoteType;
        grace = other.grace;
        // Always a fresh list, even when other.graceNotes is null, so a copy never has a null
        // grace list.
        graceNotes = new ArrayList<>();
        if (other.graceNotes != null && other.graceNotes.size() > 0) {
            Iterator<Chord> graceIterator = other.graceNotes.iterator();
            while (graceIterator.hasNext()) {
                Chord graceChord = graceIterator.next();
                Chord copy = new Chord(graceChord);
                graceNotes.add(copy);
            }
        }
        comment = other.comment;
        pedal = other.pedal;
        noteHead = other.noteHead;
        spanMarks = other.spanMarks;
        bend = other.bend;
        slideIn = other.slideIn;
        slideOut = other.slideOut;
        barre = other.barre;
        sticking = other.sticking;
        tremoloKind = other.tremoloKind;
        sforzando = other.sforzando;
        breath = other.breath;
        ornamentAccidental = other.ornamentAccidental;
        aTempo = other.aTempo;
        harpPedals = other.harpPedals;
        playOffset = other.playOffset;
        playLength = other.playLength;
        releaseOffset = other.releaseOffset;
        // Cache fields are copied, so getTicks and getDurationTicks on the copy return the
        // source's cached values while those are positive.
        cachedTicks = other.cachedTicks;
        fixedTicks = other.fixedTicks;
        cachedDurationTicks = other.cachedDurationTicks;
        cachedSpan = other.cachedSpan;
        cachedOffset = other.cachedOffset;
    }
}
