/*
 * Generates accompaniment staves and drum MIDI events from the chord symbols of a song. In
 * buildTracks, the first track's chord symbols become chord spans per measure (buildChordSpans)
 * and each measure gets a density by section. The method then creates one empty Staff per
 * requested part and, for each part and measure, builds a list of Viewport events (start, length,
 * note type, step, velocity). Endings and fills are applied to these events. Pitched events are
 * then written as notes with fillDuration, while drum events become lanes that layoutStrums lays
 * out. buildDrumEvents renders the same drum patterns as MIDI notes. NOTE_TICKS, NOTE_VALUES and
 * BEAT_WEIGHTS are read together by index and must stay aligned.
 */
package app.model;

import music.Localization;
import app.ads.ComparatorByKind;
import app.util.ListUtils;
import app.licensing.Licensing;
import app.ui3.AppSettings;
import app.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * Builds accompaniment tracks (piano, guitar, bass, strings, arpeggio, drums) and drum MIDI
 * events from a song's measures and chord symbols.
 */
public abstract class RhythmArranger {
    public static final Random RANDOM = new Random();

    /**
     * Marker prefixes that start a chorus section, which buildTracks plays one density level
     * higher. Entries are compared against a trimmed, lowercased marker, so any entry in a cased
     * script has to be written in lowercase to ever match.
     */
    public static final String[] REFRAIN_NAMES =
        { "chorus", "কোরাস", "refrén", "omkvæd", "refrain", "coro", "kertosäe", "कोरस", "reff",
            "ritornello", "サビ", "후렴", "korus", "refreng", "refrein", "refren", "refrão", "припев", "refräng", "ฮุค",
            "nakarat", "приспів", "副歌" };
    /**
     * Intro prefixes. Through SECTION_NAMES they give a section kind of -1, which buildTracks
     * plays one density level lower than the rest of the song.
     */
    public static final String[] INTRO_NAMES =
        { "intro", "ইন্ট্রো", "इंट्रो", "イントロ", "인트로", "вступление", "อินโทร", "giriş", "вступ", "前奏" };
    public static final String[] OUTRO_NAMES =
        { "outro", "আউট্রো", "आउट्रो", "アウトロ", "아웃트로", "кода", "เอาท์โทร", "çıkış", "尾奏" };
    // Intro names followed by outro names.
    public static final String[] SECTION_NAMES = new String[INTRO_NAMES.length + OUTRO_NAMES.length];

    static {
        // Static initializers run in textual order, so INTRO_NAMES and OUTRO_NAMES are already
        // filled when this copy runs and SECTION_NAMES gets real entries rather than nulls.
        System.arraycopy(INTRO_NAMES, 0, SECTION_NAMES, 0, INTRO_NAMES.length);
        // Outro names start at offset INTRO_NAMES.length, directly after the intro names, so the
        // destination array is filled exactly.
        System.arraycopy(OUTRO_NAMES, 0, SECTION_NAMES, INTRO_NAMES.length, OUTRO_NAMES.length);
    }

    /**
     * Prefix test rather than a whole-word test: "intro 2" and "introduction" both match "intro".
     * A null name is treated as having no text.
     */
    public static boolean startsWithAny(String name, String[] prefixes) {
        name = name == null ? "" : name;
        // Locale.ROOT keeps the lowercasing independent of the device locale, for example the
        // Turkish dotless i rule, so matching gives the same result everywhere.
        name = name.trim().toLowerCase(Locale.ROOT);
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // Note durations in ticks, longest first.
    public static final int[] NOTE_TICKS =
        { 1920, 1440, 960, 720, 480, 360, 240, 180, 120, 60 };

    /**
     * Base note value for each entry of NOTE_TICKS at the same index. At 480 ticks per quarter,
     * 1440 is a HALF with weight 2 in BEAT_WEIGHTS (dotted half), and 60 is a T32TH. fillDuration
     * and layoutStrums read all three arrays with one index, so reordering one array alone gives
     * wrong durations.
     */
    public static final NoteType[] NOTE_VALUES =
        { NoteType.WHOLE, NoteType.HALF, NoteType.HALF, NoteType.QUARTER, NoteType.QUARTER,
            NoteType.EIGHTH, NoteType.EIGHTH, NoteType.SIXTEENTH, NoteType.SIXTEENTH,
            NoteType.T32TH };

    // 1 for a plain note value, 2 for a dotted one, matching NOTE_TICKS.
    public static final int[] BEAT_WEIGHTS =
        { 1, 2, 1, 2, 1, 2, 1, 2, 1, 1 };

    // Key signatures indexed by the semitone of the key.
    public static final KeySignature[] KEY_SIGNATURES =
        { KeySignature.NO_ACCIDENTALS, KeySignature.FIVE_FLATS, KeySignature.TWO_SHARPS,
            KeySignature.THREE_FLATS, KeySignature.FOUR_SHARPS, KeySignature.ONE_FLAT,
            KeySignature.SIX_SHARPS, KeySignature.ONE_SHARP, KeySignature.FOUR_FLATS,
            KeySignature.THREE_SHARPS, KeySignature.TWO_FLATS, KeySignature.FIVE_SHARPS };

    /**
     * Looks only at the first track's bars and returns on the first bar that carries a chord
     * symbol. A song without tracks has no content by this test.
     */
    public static boolean hasPitchedContent(Score song) {
        if (song.tracks.size() == 0) {
            return false;
        }

        for (Object o : song.tracks.get(0).bars) {
            if (hasPitchedNotes((Measure) o)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects up to maxNotes distinct pitch classes from the chord's pitches, in order. With a
     * bass note the first pitch class is always taken.
     */
    public static ArrayList pickChordTones(int maxNotes, ChordSymbol chord) {
        // Returned list holds Integer pitch classes in the chord's own pitch order; callers such
        // as buildTracks rely on index 0 being the bass for slash chords.
        ArrayList out = new ArrayList();
        int added = 0;

        for (Object o : chord.pitches()) {
            int pc = (Integer) o;

            // The limit is checked before adding, so the list never exceeds maxNotes; a maxNotes
            // of 0 gives an empty list.
            if (added >= maxNotes) {
                break;
            }

            // Two steps fold any integer into 0..11. Java's % keeps the sign, so -1 % 12 is -1,
            // and (-1 + 12) % 12 gives 11.
            pc = pc % 12;
            pc = (pc + 12) % 12;

            // Pitches that repeat a pitch class already taken are skipped. For example, pitches
            // 48, 52, 55, 60 with maxNotes 4 give 0, 4, 7, because 60 folds to 0, which is already
            // present.
            if ((chord.bassStep != null && out.size() == 0) || !out.contains(pc)) {
                out.add(pc);
                ++added;
            }
        }

        return out;
    }

    /**
     * Returns the style's event list for the bar, or null when no pattern exists. Standard meters
     * go straight to itemSpec; other meters are cut into standard sub-measures whose patterns are
     * joined end to end.
     */
    public static List buildRhythmPattern(int beatLen, int canonLen, ItemSpec itemSpec) {
        // durationClass returns 3 for any bar/beat pair outside 4/4, 2/4, 2/2, 3/4, 6/8, 9/8 and
        // 12/8, and only those reach the splitting code below.
        int stdCanon = durationClass(beatLen, canonLen);

        if (stdCanon != 3) {
            return itemSpec.buildGlyphs(beatLen, canonLen);
        }

        // Non-standard meter: decompose into standard sub-measures.
        ArrayList subs = new ArrayList();

        // Both lengths on the quarter grid, so the bar is cut into quarter-note sub-measures.
        if (beatLen % 480 == 0 && canonLen % 480 == 0) {
            // Whole quarter notes.
            int units = beatLen / 480;

            // Four quarters are taken off as a 1920-tick sub-measure while more than seven remain.
            // For 11/4: 11 becomes 7 after one 1920, then 7 splits 4+3, giving 1920, 1920, 1440.
            while (units > 7) {
                subs.add(1920);
                units -= 4;
            }

            int[] parts;

            // Seven, six and five quarters are split into 4+3, 3+3 and 3+2. Four or fewer stay as
            // one sub-measure, so 4 gives 1920 and 1 gives 480.
            if (units == 7) {
                parts = new int[]
                    { 4, 3 };
            } else if (units == 6) {
                parts = new int[]
                    { 3, 3 };
            } else if (units == 5) {
                parts = new int[]
                    { 3, 2 };
            } else {
                parts = new int[]
                    { units };
            }

            for (int u : parts) {
                subs.add(u * 480);
            }
        } else if (beatLen % 240 == 0) {
            // Whole eighth notes.
            int units = beatLen / 240; // Number of eighth-notes.

            if (units == 7) {
                // 7/8: (4+3)/8.
                subs.add(960); // four eighths.
                subs.add(720); // dotted quarter (3 eighths).
            } else {
                // Try dotted-quarter units (3/8 = 720 ticks) + quarter units (2/8 = 480 ticks).
                // Adjust dotted units down until the remainder is even (divisible by 2).
                int dot = units / 3; // 6/8→2, 10/8→3, 14/8→4

                // Dotted groups are reduced until the remaining eighths split into whole quarters.
                // For 11/8: dot starts at 3, 11 - 9 = 2 is even, so the result is three 720s plus
                // one quarter. For 5/8: one 720 plus one 480.
                while (dot > 0 && (units - dot * 3) % 2 != 0) {
                    --dot;
                }

                int quarters = (units - dot * 3) / 2; // 6/8→0, 10/8→2, 14/8→1

                // A bar of fewer than two eighths adds nothing here; the fallback below then uses
                // the whole bar as one sub-measure.
                if (units < 2) {
                    dot = 0;
                    quarters = 0;
                }

                for (int i = 0; i < dot; i++) {
                    subs.add(720); // Dotted quarter.
                }

                // Two leftover quarters are joined into one 960 sub-measure, so a pair never
                // becomes two 480s.
                while (quarters >= 2) {
                    subs.add(960); // Two quarters as one half note.
                    quarters -= 2;
                }

                if (quarters == 1) {
                    subs.add(480); // Quarter note — odd remainder.
                }

                // Keeps at least one sub-measure so the loop below always produces something to
                // look up.
                if (subs.size() == 0) {
                    subs.add(beatLen);
                } // Safety fallback.
            }
        } else {
            // Bars not divisible by 240 ticks have no pattern, and the caller then uses its own
            // fallback.
            return null; // Not on an eighth-note grid.
        }

        // Build each sub-measure's pattern and shift it to the sub-measure's offset.
        ArrayList out = new ArrayList();
        int globalOffset = 0;

        // subs can grow inside the loop when a 1920 is halved, so the size is read again on each
        // pass.
        for (int sub = 0; sub < subs.size(); sub++) {
            int subLen = (Integer) subs.get(sub);
            List buildItems = null;

            // Candidates are tried in splitCandidates order and the first signature that itemSpec
            // can build wins.
            for (Object o : splitCandidates(subLen)) {
                int[] sig = (int[]) o;
                buildItems = itemSpec.buildGlyphs(sig[0], sig[1]);

                if (buildItems != null) {
                    break;
                }
            }

            // Retry with 1920 split into 2×960 if none of the candidates gave a pattern.
            if (buildItems == null && subLen == 1920) {
                // The 1920 entry becomes 960 and another 960 is inserted before it. The current
                // index then covers the first half, and the next pass handles the second half at
                // the right offset.
                subs.set(sub, 960);
                subs.add(sub, 960);
                subLen = (Integer) subs.get(sub);

                for (Object o : splitCandidates(subLen)) {
                    int[] sig = (int[]) o;
                    buildItems = itemSpec.buildGlyphs(sig[0], sig[1]);
                    if (buildItems != null) {
                        break;
                    }
                }
            }

            if (buildItems == null) {
                return null; // Unrecognised sub-measure.
            }

            for (Object o : buildItems) {
                Viewport item = (Viewport) o;

                // A candidate signature can be longer than the sub-measure, so events starting at
                // or after its end are dropped.
                if (item.left >= subLen) {
                    continue; // Skip items outside this sub-measure.
                }

                // Each event is shortened so it ends with the sub-measure. For example, an event
                // at 600 with length 480 in a 720 sub-measure keeps 120 ticks.
                item.top = Math.min(item.top, subLen - item.left);
                // Events are shifted by the sum of the earlier sub-measure lengths. The event
                // objects returned by buildGlyphs are changed in place, not copied.
                item.left += globalOffset;
                out.add(item);
            }

            // Advances by the sub-measure's own length, so later sub-measures start after it.
            globalOffset += subLen;
        }

        return out;
    }

    /**
     * Candidate (bar length, beat length) pairs for a sub-measure: exact matches first, then
     * longer ones in order of preference.
     */
    public static ArrayList splitCandidates(int beatLen) {
        // Each pair is {bar ticks, beat ticks}; 1440 appears twice because 3/4 and 6/8 have the
        // same length but different beats.
        int[] fourFour = { 1920, 480 };
        int[] twoFour = { 960, 480 };
        int[] threeFour = { 1440, 480 };
        int[] sixEight = { 1440, 720 };
        int[][] ts =
            { fourFour, twoFour, threeFour, sixEight };
        ArrayList out = new ArrayList();

        // Signatures whose bar length equals the sub-measure come first, so an exact match is
        // tried before any longer one.
        for (int[] c : ts) {
            if (c[0] == beatLen) {
                out.add(c);
            }
        }

        // Prefer 720-unit time signatures for 720-divisible beats; otherwise 480-unit first.
        boolean prefer720 = beatLen % 720 == 0 && beatLen % 480 != 0;
        // For 720, where 720 divides evenly but 480 does not, 6/8 is tried first. For 480 the
        // order is 2/4, 4/4, 3/4, 6/8. For 1440 neither ordering applies, since 1440 is divisible
        // by 480.
        int[][] preferred = prefer720 ? new int[][]
            { sixEight, twoFour, fourFour, threeFour } : new int[][]
                { twoFour, fourFour, threeFour, sixEight };

        for (int[] c : preferred) {
            // Only longer signatures are added. ArrayList.contains compares int[] by identity,
            // which still works because the same array objects are reused, so an exact match is
            // not listed twice.
            if (c[0] > beatLen && !out.contains(c)) {
                out.add(c);
            }
        }

        return out;
    }

    /**
     * Called by buildTracks with the chord pieces just written for one event. row is the track
     * kind (0 chords, 1 bass line, 2 upper strings) and col is the bar density 0..2.
     */
    public static void applyArticulations(List beatEvents, Viewport item, String style,
        Staff track, int row, int col) {
        if (beatEvents.isEmpty()) {
            return;
        }

        // The event's note type: 1 for one voicing note, 5 for the octave bass note, and so on, as
        // chosen in buildTracks.
        int singleFlag = item.right;

        // Only chord tracks (row 0) on nylon, steel or electric guitar reach this branch. Bass
        // guitars fall through to the other rows.
        if (row == 0 && isGuitarTrack(track)) {
            // Electric guitar gets mark 2 at low densities where the style asks for it.
            boolean bend = track.instrument == Instrument.ELECTRIC_GUITAR && col < 2
                && (StyleCatalog.findGenre(style).flags & 1) != 0;

            for (Object o : beatEvents) {
                Chord c = (Chord) o;

                // Mark bit 1 is set on single-note guitar pieces. markStrumsAndPedals later clears
                // it on the last sounding chord of each chord span.
                if (singleFlag == 1) {
                    c.spanMarks |= 1;
                }

                // Mark 2 needs electric guitar, density 0 or 1, and genre flag 1, all three
                // together.
                if (bend) {
                    c.spanMarks |= 2;
                }
            }
        } else {
            if (row == 1) {
                Instrument bassIdx = track.instrument;
                boolean isBass = bassIdx == Instrument.GUITAR_BASS
                    || bassIdx == Instrument.ELECTRIC_GUITAR_BASS || bassIdx == Instrument.SYNTH_BASS;

                // Synth bass is a bass here too but is kept out of slap and pop; other basses need
                // genre flag 2.
                if (isBass && bassIdx != Instrument.SYNTH_BASS && (StyleCatalog.findGenre(style).flags & 2) != 0) {
                    // Slap, or pop on octave notes.
                    for (Object o : beatEvents) {
                        Chord chord = (Chord) o;
                        // Octave bass notes (note type 5) get POP and every other note in the
                        // event gets SLAP.
                        chord.technique = singleFlag == 5 ? PlayingTechnique.POP : PlayingTechnique.SLAP;
                    }
                    // Returns early, so slap and pop on a bass never combine with any other mark.
                    return;
                }
            }

            if (row == 2) {
                int genreFlags = StyleCatalog.findGenre(style).flags;
                boolean hasSwell = (genreFlags & 4) != 0;
                // Tremolo needs density 2, genre flag 8 and no swell flag; with the swell flag
                // every piece gets bit 0x10 instead.
                boolean useTremolo = !hasSwell && col == 2 && (genreFlags & 8) != 0;

                for (Object o : beatEvents) {
                    Chord c = (Chord) o;

                    if (hasSwell) {
                        c.spanMarks |= 0x10;
                    } else if (useTremolo) {
                        c.ornament = Ornament.TREMOLO;
                        c.tremoloKind = 0;
                    }
                }
            }
        }
    }

    /**
     * Fill durationTicks with copies of `voicing`, greedy largest-to-smallest.
     *
     * @param out output ArrayList of Chord to append to
     * @param durationTicks total ticks to fill
     * @param voicing notes for the chord, or null for rests. Consecutive chords are tied.
     */
    public static void fillDuration(ArrayList out, int durationTicks,
        ArrayList voicing) {
        // last only records whether a piece was already written, which decides whether the next
        // one is tied.
        Chord last = null;

        // A remainder under 60 ticks cannot be written and is left out. For example, 1000 ticks
        // give one 960 piece and the last 40 ticks are not filled.
        while (durationTicks >= 60) {
            // minimum note resolution = 32nd note = 60 ticks.

            for (int i = 0; i < NOTE_TICKS.length; ++i) {
                // The first entry that fits is the longest, so filling is greedy. For example,
                // 1200 ticks become 960 then 240, with the second piece tied to the first.
                if (NOTE_TICKS[i] <= durationTicks) {
                    // A null voicing yields rests; an empty voicing still yields a Chord object
                    // with no notes.
                    Chord curr = voicing == null ? Chord.createRest() : new Chord();
                    curr.noteValue = NOTE_VALUES[i];
                    curr.dotCount = BEAT_WEIGHTS[i];

                    if (voicing != null) {
                        for (Object note : voicing) {
                            // Each piece gets its own new Note objects built from the voicing, so
                            // no two pieces share a Note instance.
                            curr.notes.add(new Note((Note) note));
                        }

                        if (last != null) {
                            // Each piece after the first is tied from the one before (slurred), as
                            // the model reads the flag. Rests are never tied.
                            curr.slurred = true;
                        }
                    }

                    out.add(curr);
                    durationTicks -= NOTE_TICKS[i];
                    last = curr;
                    // Stops the scan so the next pass starts again from the longest value.
                    break;
                }
            }
        }
    }

    /**
     * For each measure, a list of {start tick, chord} pairs for the spans that have a chord.
     */
    public static ArrayList collectChordSymbols(Score song) {
        // The outer list always has one entry per measure, possibly empty, so the index stays
        // equal to the measure number.
        ArrayList chordMeasures = new ArrayList();

        if (!song.tracks.isEmpty()) {
            // Spans come from the first track only, for song.measureCount() measures.
            ArrayList spansPerBar = buildChordSpans(song.measureCount(), song);

            for (Object o : spansPerBar) {
                List spans = (List) o;
                ArrayList measureList = new ArrayList();

                for (Object s : spans) {
                    Span span = (Span) s;

                    // Spans without a chord, such as the start of the first bar or a pickup bar,
                    // are left out.
                    if (span.anchor != null) {
                        // Each pair is {Integer start tick, ChordSymbol}.
                        measureList.add(new Object[]
                            { span.startIndex, span.anchor });
                    }
                }

                chordMeasures.add(measureList);
            }
        }

        return chordMeasures;
    }

    /**
     * Build chord spans for all measures from the chord symbols of the first track. A chord
     * lasts until the next one, also across measures.
     */
    public static ArrayList buildChordSpans(int measureCount, Score song) {
        // Precondition: the song has at least one track, since callers check this before calling.
        Staff scanTrack = song.tracks.get(0);
        // With a pickup, measure 0 gets no chords and every span in it has a null anchor.
        boolean skipPickup = song.hasPickup();

        ArrayList anchorsList = new ArrayList();
        // Carries the last chord across measures, so a bar with no symbols keeps playing the
        // previous chord and a bar that starts later continues it until its first symbol.
        ChordSymbol spanChord = null;

        for (int m = 0; m < measureCount; ++m) {
            // Measures beyond the first track's bars get a beat length of 0 and produce a single
            // zero-length span.
            Measure bar = m < scanTrack.bars.size() ? scanTrack.bars.get(m) : null;
            short beatLen = bar != null ? bar.timeSignature.getTicks() : 0;
            ArrayList starts = new ArrayList();
            ArrayList anchors = new ArrayList();

            // The pickup measure gets no chords.
            if (bar != null && !(skipPickup && m == 0)) {
                // Chord symbols attached to notes in both voices are collected.
                for (int li = 1; li <= 2; li++) {
                    List notes =
                        (li == 1) ? bar.notes : bar.auxNotes;
                    if (notes == null) {
                        continue;
                    }

                    // The position is the sum of the durations of the earlier non-grace notes, so
                    // each chord symbol gets its note's start tick.
                    int runningBeats = 0;
                    for (Object o : notes) {
                        Chord cn = (Chord) o;

                        // Grace notes take no bar time and are skipped both for chords and for the
                        // running position.
                        if (cn.grace) {
                            continue;
                        }

                        if (cn.extras != null) {
                            // Snap the chord to a sixteenth inside the bar.
                            int beat = 120;
                            // Rounds to the nearest 120 ticks. For example, a running position of
                            // 170 gives round(1.42) * 120 = 120.
                            int snapped = Math.round(runningBeats / (float) beat) * beat;
                            // Clamped so a chord near the end of the bar still starts at least 120
                            // ticks before the bar line.
                            snapped = Math.max(0, Math.min(snapped, beatLen - beat));
                            starts.add(snapped);
                            anchors.add(cn.extras);
                        }

                        runningBeats += cn.getDurationTicks();
                    }
                }

                // Chord symbols placed on the measure, in eighths.
                if (bar.ornaments != null) {
                    for (Object o : bar.ornaments) {
                        ChordSymbol chord = (ChordSymbol) o;
                        // Chord symbols on the measure sit on an eighth-note grid; a negative
                        // index counts as the downbeat.
                        starts.add(Math.max(0, chord.halfBeatIndex) * 240);
                        anchors.add(chord);
                    }
                }
            }

            // Slot indices sorted by start position.
            ArrayList sorted = new ArrayList();

            // Start positions are sorted through a list of indices, so starts and anchors stay
            // paired.
            if (starts.size() > 0) {
                for (int k = 0; k < starts.size(); k++) {
                    sorted.add(k);
                }

                Collections.sort(sorted, new SlotComparator(starts, 0));
            }

            ArrayList spans = new ArrayList();
            int spanStart = 0;

            for (Object o : sorted) {
                int slotIndex = (Integer) o;
                int slotStart = (Integer) starts.get(slotIndex);

                // A span is closed only when the next chord starts later. For starts 0 and 960 in
                // a 1920 bar this gives [0,960) with the first chord and [960,1920) with the
                // second; a first chord at 480 leaves [0,480) to the carried-over chord.
                if (slotStart > spanStart) {
                    Span span = new Span();
                    span.startIndex = spanStart;
                    span.endIndex = slotStart;
                    span.anchor = (skipPickup && m == 0) ? null : spanChord;
                    spans.add(span);
                }

                // When two chords share a start tick, the one sorted later replaces the earlier
                // and no span is made for the first.
                spanChord = (ChordSymbol) anchors.get(slotIndex);
                spanStart = slotStart;
            }

            Span lastSpan = new Span();
            lastSpan.startIndex = spanStart;
            // The final span ends at the bar end, or at its own start when that lies beyond, so
            // its length is never negative.
            lastSpan.endIndex = Math.max(beatLen, spanStart);
            lastSpan.anchor = (skipPickup && m == 0) ? null : spanChord;

            spans.add(lastSpan);
            anchorsList.add(spans);
        }

        return anchorsList;
    }

    /**
     * Chooses the style to use for the song's meter: the requested style when it has a variant for
     * the meter, otherwise the first fitting style of the same group, otherwise the first fitting
     * style of any group.
     */
    public static String pickStyleName(Score song, String style) {
        ArrayList candidates = collectStyleCandidates(song);

        StyleDef def = StyleCatalog.findStyle(style);
        int genreNum = def != null ? def.genreIndex : -1;

        if (genreNum >= 0 && ((List) candidates.get(genreNum)).contains(style)) {
            return style;
        }

        // Fall back to first candidate in same genre.
        if (genreNum >= 0 && ((List) candidates.get(genreNum)).size() > 0) {
            return (String) ((List) candidates.get(genreNum)).get(0);
        }

        // Fall back to first candidate in any genre.
        for (Object o : candidates) {
            List group = (List) o;
            if (group.size() > 0) {
                return (String) group.get(0);
            }
        }

        // Used when no style at all has a variant for the meter.
        return "ballad";
    }

    /**
     * Groups the names of the styles available for the song's meter by style group.
     */
    public static ArrayList collectStyleCandidates(Score song) {
        // Candidates depend only on the meter of song.timeSignature, so every measure shares the
        // same style list.
        int beat = StyleCatalog.classifyMeter(song.timeSignature);
        ArrayList candidates = new ArrayList();

        // Eight groups, indexed by StyleDef.genreIndex; a style's group must fall in 0..7 for the
        // add below.
        for (int i = 0; i < 8; ++i) {
            candidates.add(new ArrayList());
        }

        // Reads the first 148 entries of StyleCatalog.STYLES; the catalog needs at least that
        // many.
        String[] genK = new String[148];

        for (int i = 0; i < 148; ++i) {
            genK[i] = StyleCatalog.STYLES[i].name;
        }

        for (String gk : genK) {
            // Only styles with a variant for this meter are added, in catalog order, which sets
            // the order of the fallback in pickStyleName.
            if (StyleCatalog.hasVariant(beat, gk)) {
                StyleDef def = StyleCatalog.findStyle(gk);
                ((List) candidates.get(def != null ? def.genreIndex : -1)).add(gk);
            }
        }

        return candidates;
    }

    /**
     * Creates an empty generated track for the given instrument, clef and key.
     */
    public static Staff newTrack(Instrument instrument, Mood clef,
        KeySignature keySig, boolean stemDown, SongSettings settings) {
        // The track starts with no bars; buildTracks adds one bar per measure.
        Staff track = new Staff();
        track.instrument = instrument;
        track.clef = clef;
        track.keySignature = keySig;
        // accented is true for lower staves. baseVelocity raises the velocity of one instrument by
        // it, and markStrumsAndPedals puts pedal lines only on piano tracks where it is false.
        track.accented = stemDown;
        track.stemsUp = false;
        track.tied = true;
        track.visible = false;

        // Volume comes from the settings, so all generated parts share the same level.
        track.setVelocity(settings.velocity);

        // index 0 gives generated tracks no transposition offset, unlike the song's first track,
        // whose index buildTracks uses as the transpose amount.
        track.index = 0;

        // Display names from instrument lookup tables.
        track.label = InstrumentTables.getShortName(instrument);
        track.marking = InstrumentTables.getAbbreviation(instrument);

        return track;
    }

    /**
     * Builds a guitar or bass track for a General MIDI program number. The program is kept
     * only where it differs from the instrument's default and suits the instrument.
     */
    public static Staff newInstrumentTrack(int guitarProg, Mood clef, KeySignature keySig,
        SongSettings settings) {
        Instrument instrument;

        // 25 and 26 are nylon and steel guitars, 33 and up are basses, 39 and up synth basses.
        if (guitarProg >= 33) {
            // Program 33 gives GUITAR_BASS, 34 to 38 ELECTRIC_GUITAR_BASS and 39 or more
            // SYNTH_BASS. Below 33, every program other than 25 and 26 gives ELECTRIC_GUITAR.
            if (guitarProg == 33) {
                instrument = Instrument.GUITAR_BASS;
            } else if (guitarProg >= 39) {
                instrument = Instrument.SYNTH_BASS;
            } else {
                instrument = Instrument.ELECTRIC_GUITAR_BASS;
            }
        } else {
            if (guitarProg == 25) {
                instrument = Instrument.GUITAR;
            } else if (guitarProg == 26) {
                instrument = Instrument.STEEL_GUITAR;
            } else {
                instrument = Instrument.ELECTRIC_GUITAR;
            }
        }

        Staff track = newTrack(instrument, clef, keySig, false, settings);
        // transposition carries the program override: 0 means the instrument's default program is
        // used. It stays 0 when the genre asks for that default or for a program that is not a
        // variant of the instrument.
        int resolved = InstrumentTables.resolveProgram(0, instrument);
        track.transposition = (resolved == guitarProg || !InstrumentTables.isProgramVariant(
            guitarProg, instrument)) ? 0 : guitarProg;
        return track;
    }

    /**
     * Turns drum lanes into chords in the measure's two voices. Each hit lasts until the next
     * lane starts (rolls at most their own length), gaps become rests, and accent, tremolo and
     * grace-note marks are applied.
     */
    public static void layoutStrums(ArrayList lanes, Measure bar,
        int barLen, int layerEnd) {
        // Sorts a copy, so the caller's lane list keeps its order.
        ArrayList sorted = new ArrayList(lanes);
        Collections.sort(sorted, new ComparatorByKind(2));

        // Layer 1 gets drums that are not bass-type, and layer 2 gets the bass-type drums that
        // DrumMap.isBassType reports.
        for (byte layer = 1; layer <= 2; ++layer) {
            ArrayList<Object[]> tiers = new ArrayList<>();

            // Notes of this voice per lane, one per drum key.
            for (Object o : sorted) {
                Lane lane = (Lane) o;

                // Lanes starting outside the bar are dropped.
                if (lane.index < 0 || lane.index >= barLen) {
                    continue;
                }

                ArrayList grouped = new ArrayList();

                for (Object e : lane.events) {
                    Note sub = (Note) e;

                    // Within a lane, only the first note for each drum key is kept. Once skip is
                    // true it stays true for the rest of the scan.
                    if (DrumMap.isBassType(sub.pitch) == (layer == 2)) {
                        boolean skip = false;

                        for (Object g : grouped) {
                            if (skip || DrumMap.getPieceKey((Note) g) == DrumMap.getPieceKey(sub)) {
                                skip = true;
                            }
                        }

                        if (!skip) {
                            grouped.add(sub);
                        }
                    }
                }

                if (!grouped.isEmpty()) {
                    // Each tier is {start tick, notes for this voice, source lane}.
                    tiers.add(new Object[]
                        { lane.index, grouped, lane });
                }
            }

            ArrayList buf = new ArrayList();
            ArrayList<Object[]> marked = new ArrayList<>();
            // t is the end tick of what has been written so far for this voice.
            int t = 0;

            for (int ti = 0; ti < tiers.size(); ti++) {
                int tiTick = (Integer) tiers.get(ti)[0];

                // A lane starting before t overlaps the previous hit and is dropped. So only the
                // first lane at a given tick is written in each voice.
                if (tiTick < t) {
                    continue;
                }

                // Gaps between hits become rests.
                if (tiTick > t) {
                    fillDuration(buf, tiTick - t, null);
                }

                Lane last = (Lane) tiers.get(ti)[2];
                int remaining;

                // A hit lasts until the next lane, at least 60 ticks.
                int sMax = ti + 1 < tiers.size() ? (Integer) tiers.get(ti + 1)[0]
                    : Math.max(layerEnd, tiTick + 60);

                // Tremolo lanes stop after their own length.
                if (last.bank >= 0 && last.velocity > 0) {
                    // lane.velocity holds the event length set in buildTracks, so a tremolo lane
                    // ends after its own length even when the next hit is later.
                    sMax = Math.min(sMax, last.velocity + tiTick);
                }

                // A hit lasts at least 60 ticks and never past the bar. For example, a hit at 1900
                // in a 1920 bar gets only 20 ticks of space.
                remaining = Math.min(barLen, Math.max(sMax, tiTick + 60));

                int space = remaining - tiTick;
                int chordStart = buf.size();

                // The hit is one note of the longest value that fits, and the rest of its space is
                // filled with rests. For example, 600 ticks give a quarter and a 120-tick rest.
                for (int ri = 0; ri < NOTE_TICKS.length; ri++) {
                    if (NOTE_TICKS[ri] <= space) {
                        Chord curr = new Chord();
                        curr.noteValue = NOTE_VALUES[ri];
                        curr.dotCount = BEAT_WEIGHTS[ri];

                        for (Object th : (List) tiers.get(ti)[1]) {
                            curr.notes.add(new Note((Note) th));
                        }

                        buf.add(curr);

                        fillDuration(buf, space - NOTE_TICKS[ri], null);
                        break;
                    }
                }

                // A hit whose space fits no note value, such as the 20 ticks above, adds nothing
                // and receives no marks.
                if (chordStart < buf.size()) {
                    marked.add(new Object[]
                        { buf.get(chordStart), last });
                }

                // The next hit may start no earlier than this one's end.
                t = remaining;
            }

            // Fills the voice up to the bar line with rests, so both voices cover the whole bar.
            if (t < barLen) {
                fillDuration(buf, barLen - t, null);
            }

            // Layer and bar are set on rests as well as hits.
            for (Object o : buf) {
                Chord l = (Chord) o;
                l.layer = layer;
                l.bar = bar;
            }

            for (Object[] sub : marked) {
                Chord c = (Chord) sub[0];
                Lane k = (Lane) sub[1];

                // solo is set when any drum code in the event has the 0x1000 bit.
                if (k.solo) {
                    c.articulations.add(Articulation2.ACCENTO);
                }

                // bank is 3 for lanes built from events with count bit 4, and -1 otherwise.
                if (k.bank >= 0) {
                    c.ornament = Ornament.TREMOLO;
                    c.tremoloKind = k.bank;
                }

                // port 1 or 2 comes from count bits 1 and 2 of the event and selects the kind of
                // grace notes added before the hit.
                if (k.port == 1 || k.port == 2) {
                    c.graceNotes = DrumMap.createSubdivisions(k.port, c);
                }
            }

            (layer == 1 ? bar.notes : bar.auxNotes).addAll(buf);
        }
    }

    /**
     * Base MIDI velocity of a note by the track's instrument and, for drums, by the drum.
     */
    public static int baseVelocity(Note sub, Staff track) {
        // Values are chosen by the ordinal of the Instrument constant, so reordering the enum's
        // constants changes the results. The same ordinals appear in partName.
        switch (track.instrument.ordinal()) {
            case 1:
                return track.accented ? 68 : 62;
            case 2:
                return 56;
            case 3:
                return 48;
            case 39:
            case 40:
            case 49:
            case 50:
            case 52:
            case 53:
                return 56;
            case 57:
                return 44;
            case 70:
                return 72;
            case 76:
                return 42;
            case 79:
                return 56;
            case 81:
                return 48;
            case 64:
                // Under the ordinal that partName maps to "drums", the velocity depends on the
                // drum piece stored in sub.pitch.
                switch (sub.pitch) {
                    case 0:
                        return 88;
                    case 1:
                    case 3:
                        return 74;
                    case 4:
                        // buildDrumEvents marks one drum code by pitch 4 with startTick 2, and
                        // that gets 68 instead of 82.
                        return sub.startTick == 2 ? 68 : 82;
                    case 16:
                        return 68;
                    case 7:
                        return 74;
                    case 8:
                        return 60;
                    case 9:
                        return 80;
                    case 10:
                        return 54;
                    case 11:
                        return 62;
                    case 12:
                        return 50;
                    case 18:
                        return 70;
                    case 19:
                    case 20:
                        return 60;
                    case 21:
                        return 54;
                    case 22:
                        return 58;
                    case 23:
                        return 50;
                    case 24:
                        return 76;
                    case 25:
                    case 26:
                        return 64;
                    case 27:
                        return 56;
                    case 28:
                        return 66;
                    case 29:
                        return 48;
                    case 30:
                        return 50;
                    default:
                        return 63;
                }
            case 65:
                return 56;
            case 5:
                return 56;
            case 6:
            case 7:
            case 8:
                return 62;
            case 9:
            case 10:
                return 72;
            case 11:
                return 34;
            // Instruments not listed get 63.
            default:
                return 63;
        }
    }

    /**
     * Per-note MIDI velocity, scaled by a master volume of 0-63 (0 or less counts as 63).
     */
    public static int velocityFor(Note sub, Staff track, int masterVol) {
        // A master volume of 0 or less is treated as full volume, 63.
        if (masterVol <= 0) {
            masterVol = 63;
        }

        int base = baseVelocity(sub, track);
        // Scaled and clamped to 1..127. For example, base 88 at volume 32 gives round(88 * 32 /
        // 63.0) = 45. Values above 63 raise the velocity above the base.
        return Math.max(1, Math.min(127, Math.round(base * masterVol / 63.0f)));
    }

    /**
     * Fits a pattern string with one character per 120 ticks to the bar length, or returns
     * null when it does not fit.
     */
    public static String normalizePattern(int beatLen, int canonLen, String buildPattern) {
        // A null pattern stays null, so the caller treats it as not fitting.
        if (buildPattern == null) {
            return null;
        }

        // A 16-character 4/4 pattern used in 2/4 keeps its first eight characters, which is 960
        // ticks.
        if (beatLen == 960 && canonLen == 480 && buildPattern.length() == 16) {
            // First half of a 4/4 pattern.
            buildPattern = buildPattern.substring(0, 8);
        } else if (canonLen == 720 && beatLen == 2880 && buildPattern.length() == 12) {
            // 12/8 repeats a 6/8 pattern.
            buildPattern = buildPattern.concat(buildPattern);
        } else if (canonLen == 720 && beatLen == 2160 && buildPattern.length() == 12) {
            // 9/8 repeats the first half of a 6/8 pattern three times.
            String half = buildPattern.substring(0, 6);
            buildPattern = ListUtils.join(half, half, half);
        }

        // The pattern fits only when its length times 120 equals the bar length. For example, 16
        // characters fit 1920, while 12 characters do not fit a 960 bar.
        return (buildPattern.length() * 120 == beatLen) ? buildPattern : null;
    }

    /**
     * The octave of `pitch` inside [center, range] closest to `prev`; when there is none, the
     * pitch is moved up to `center` and then down towards `range`.
     */
    public static int nearestPitchInRange(int pitch, int prev, int center, int range) {
        // center is the lowest and range the highest allowed pitch; out stays -1 until a pitch in
        // range is found.
        int out = -1;

        // Only octaves at or above the given pitch are tried, up to 127. For pitch 4, prev 50 and
        // range 48..62, 52 is the only candidate.
        for (int i = pitch; i < 128; i += 12) {
            if (i >= center && i <= range) {
                // Strict comparison keeps the lower of two equally close octaves.
                if (out < 0 || Math.abs(i - prev) < Math.abs(out - prev)) {
                    out = i;
                }
            }
        }

        // Reached when no octave of the pitch lands in the window, for example when the pitch is
        // already above the range or the window is narrower than an octave.
        if (out < 0) {
            // No pitch in range found — shift pitch into range.
            while (pitch < center) {
                pitch += 12;
            }

            // Moves down an octave at a time but never below 0. For example, pitch 70 with range
            // 48..62 gives 58.
            while (pitch > range && pitch - 12 >= 0) {
                pitch -= 12;
            }

            out = pitch;
        }

        return out;
    }

    /**
     * Classifies a bar length and beat length: 0 for 4/4 and 2/4, 1 for 3/4, 2 for meters with
     * dotted-quarter beats, 3 for anything else.
     */
    public static int durationClass(int beatLen, int canonLen) {
        // 1920 with a 960 beat (2/2) counts as class 0 together with 4/4 and 2/4.
        if ((beatLen == 1920 && (canonLen == 480 || canonLen == 960)) || (beatLen == 960
                && canonLen == 480)) {
            return 0; // 4/4, 2/4.
        }

        if (beatLen == 1440 && canonLen == 480) {
            return 1; // 3/4.
        }

        // 6/8, 9/8, 12/8.
        if (canonLen == 720 && (beatLen == 1440 || beatLen == 2160 || beatLen == 2880)) {
            return 2;
        }

        // Class 3 sends buildRhythmPattern into sub-measure splitting and keeps the arpeggio out
        // of compound handling.
        return 3;
    }

    /**
     * Builds the accompaniment tracks chosen in the settings for the whole song. Track kinds:
     * 0 chords, 1 bass line, 2 upper strings, 3 drums, 4 lower strings (filled with kind 2),
     * 5 arpeggio.
     */
    public static ArrayList buildTracks(Score song, SongSettings settings) {
        // Returns one Staff per part, with lower staves placed directly after their upper staff;
        // an empty list when there is nothing to arrange.
        ArrayList out = new ArrayList();

        if (song.tracks.size() == 0) {
            return out;
        }

        Staff first = song.tracks.get(0);

        // The longest track without the `tied` flag sets the measure count.
        Staff timeline = null;

        // The timeline is the longest track without the tied flag. newTrack sets tied on the
        // tracks it makes, so generated tracks are never chosen here.
        for (Object o : song.tracks) {
            Staff candidate = (Staff) o;

            if (!candidate.tied && (timeline == null || candidate.bars.size() > timeline.bars.size())) {
                timeline = candidate;
            }
        }

        if (timeline == null) {
            timeline = first;
        }

        // Every generated track gets this many bars, even when the first track is shorter.
        int measures = timeline.bars.size();

        if (measures == 0 || first.bars.size() == 0) {
            return out;
        }

        // The first track's index is the transposition applied to key signatures, unless the song
        // shows concert pitch.
        int transpose = song.useConcertPitch ? 0 : first.index;
        // The rich feel needs the setting and, when an app context exists, an unlocked license. It
        // adds a fifth chord tone and inversions, and lets the bass move to the nearest octave.
        boolean rich = "rich".equals(settings.feel)
            && (AppSettings.appContext == null || Licensing.isUnlocked());

        int density;

        // Any density setting other than "sparse" or "busy", including null, gives the middle
        // level 1.
        if ("sparse".equals(settings.density)) {
            density = 0;
        } else if ("busy".equals(settings.density)) {
            density = 2;
        } else {
            density = 1;
        }

        String styleSetting = settings.style;
        String style = pickStyleName(song, styleSetting == null ? "ballad" : styleSetting);

        // Whether chord voicings may use inversions.
        boolean inversions;

        // Without the rich feel, inversions depend on style flag 2; an unknown style allows none.
        if (!rich) {
            StyleDef def = StyleCatalog.findStyle(style);
            inversions = def != null && (def.flags & 2) != 0;
        } else {
            inversions = true;
        }

        // Chord spans are built once and shared by all parts, so every part follows the same chord
        // changes.
        ArrayList spansPerBar = buildChordSpans(measures, song);

        // Section kind per measure: 1 chorus, -1 intro or outro, 0 other; kept until the next section.
        ArrayList sectionKinds = new ArrayList();
        boolean hasChorus = false;
        boolean hasSections = false;
        int sectionKind = 0;

        // sectionKind is kept for each following bar until the next bar that starts a section.
        for (Object o : timeline.bars) {
            Measure bar = (Measure) o;

            // Bars for which hasTuplet() is true start a new section, and their marker decides its
            // kind.
            if (bar.hasTuplet()) {
                if (startsWithAny(bar.marker, REFRAIN_NAMES)) {
                    sectionKind = 1;
                } else if (startsWithAny(bar.marker, SECTION_NAMES)) {
                    sectionKind = -1;
                } else {
                    sectionKind = 0;
                }

                // Only whether a chorus exists matters; it lowers the base density of a busy song.
                hasChorus = hasChorus || sectionKind == 1;
                hasSections = true;
            }

            sectionKinds.add(sectionKind);
        }

        // A busy song with a chorus plays its other sections at the middle density.
        int baseDensity = density == 2 && hasChorus ? 1 : density;
        ArrayList densities = new ArrayList();

        for (Object o : sectionKinds) {
            int kindOfSection = (Integer) o;

            // A song with no section starts uses the chosen density everywhere. Otherwise, for a
            // busy song with a chorus: choruses 2, intros and outros 0, others 1. Without a
            // chorus: choruses 2, intros and outros 1, others 2.
            if (!hasSections) {
                densities.add(density);
            } else if (kindOfSection == 1) {
                densities.add(Math.min(2, baseDensity + 1));
            } else if (kindOfSection == -1) {
                densities.add(Math.max(0, baseDensity - 1));
            } else {
                densities.add(baseDensity);
            }
        }

        // Section index per measure, used as the key into the per-section settings.
        ArrayList sections = sectionIndices(timeline.bars);
        boolean wantPiano = settings.instruments.contains("piano");
        boolean wantGuitar = settings.instruments.contains("guitar");
        boolean wantBass = settings.instruments.contains("bass");
        boolean wantStrings = settings.instruments.contains("strings");
        boolean wantDrums = settings.instruments.contains("drums");
        boolean wantArpeggio = settings.instruments.contains("arpeggio");

        // The key comes from the first bar of the first track.
        KeySignature key = first.bars.get(0).getAccidentals();

        if (transpose != 0) {
            // The circle degree is shifted by the transpose amount and folded into 0..11. For
            // example, degree 0 with transpose -2 gives (-2 % 12 + 12) % 12 = 10.
            key = KEY_SIGNATURES[((Localization.getKeyCircleDegree(key) + transpose) % 12 + 12) % 12];
        }

        // kinds and ranges are parallel to out: entry t belongs to track t.
        ArrayList kinds = new ArrayList();
        // Pitch range {low, high} per track.
        ArrayList ranges = new ArrayList();
        Mood bassClef = Mood.F;
        Mood trebleClef = Mood.G;

        // Piano makes two staves: kind 0 chords in the treble range 60..79, then a bass-line
        // staff.
        if (wantPiano) {
            out.add(newTrack(Instrument.PIANO, trebleClef, key, false, settings));
            kinds.add(0);
            ranges.add(new int[] { 60, 79 });
            out.add(newTrack(Instrument.PIANO, bassClef, key, true, settings));
            kinds.add(1);
            int[] leftHand = new int[2];

            // The left hand moves up to 48..59 when a separate bass part is also built, and uses
            // 36..50 otherwise.
            if (wantBass) {
                leftHand[0] = 48;
                leftHand[1] = 59;
            } else {
                leftHand[0] = 36;
                leftHand[1] = 50;
            }

            ranges.add(leftHand);
        }

        if (wantGuitar) {
            out.add(newInstrumentTrack(StyleCatalog.findGenre(style).guitarProgram, trebleClef, key, settings));
            kinds.add(0);
            ranges.add(new int[] { 60, 81 });
        }

        if (wantBass) {
            out.add(newInstrumentTrack(StyleCatalog.findGenre(style).bassProgram, bassClef, key, settings));
            kinds.add(1);
            ranges.add(new int[] { 48, 62 });
        }

        // The lower strings staff (kind 4) must sit directly after the upper one (kind 2); the
        // main loop finds it by that position and fills both together.
        if (wantStrings) {
            out.add(newTrack(Instrument.STRINGS, trebleClef, key, false, settings));
            kinds.add(2);
            ranges.add(new int[] { 55, 74 });
            out.add(newTrack(Instrument.STRINGS, bassClef, key, true, settings));
            kinds.add(4);
            ranges.add(new int[] { 55, 74 });
        }

        if (wantArpeggio) {
            // A per-style instrument override comes first. Otherwise the style's category is
            // looked up in the first 29 style groups, with HARP when none matches.
            Instrument arpeggio = (Instrument) StyleCatalog.INSTRUMENT_OVERRIDES.get(style != null ? style : "");

            if (arpeggio == null) {
                String genreKey = StyleCatalog.getCategory(style);
                arpeggio = Instrument.HARP;

                for (int g = 0; g < 29; g++) {
                    if (StyleCatalog.STYLE_GROUPS[g].equals(genreKey)) {
                        arpeggio = StyleCatalog.INSTRUMENT_ORDER[g];
                        break;
                    }
                }
            }

            out.add(newTrack(arpeggio, trebleClef, key, false, settings));
            kinds.add(5);
            ranges.add(new int[] { 57, 72 });
        }

        KeySignature noKey = KeySignature.NO_ACCIDENTALS;

        if (wantDrums) {
            // Drums get a neutral clef and no key signature; their range entry is not used.
            Staff drums = newTrack(Instrument.DRUM, Mood.NEUTRAL, noKey, false, settings);
            int kit = StyleCatalog.findGenre(style).drumProgram;
            // Same program override scheme as for guitars: 0 when the genre's kit is the drum
            // default.
            drums.transposition = kit == InstrumentTables.resolveProgram(0, Instrument.DRUM) ? 0 : kit;
            drums.stemsUp = true;
            out.add(drums);
            kinds.add(3);
            ranges.add(new int[] { 0, 0 });
        }

        // Builds every measure of one track before moving to the next track.
        for (int t = 0; t < out.size(); t++) {
            Staff track = (Staff) out.get(t);
            int kind = (Integer) kinds.get(t);

            // Lower strings are written while their upper staff is processed.
            if (kind == 4) {
                continue;
            }

            Staff lowerTrack;

            // The lower staff is used only when kind 2 is directly followed by kind 4, that is,
            // only for strings.
            if (kind == 2 && t + 1 < out.size() && (Integer) kinds.get(t + 1) == 4) {
                lowerTrack = (Staff) out.get(t + 1);
            } else {
                lowerTrack = null;
            }

            int low = ((int[]) ranges.get(t))[0];
            int high = ((int[]) ranges.get(t))[1];
            // Guitar chord voicings sound an octave higher; bass notes still use the unshifted low
            // and high.
            int octaveUp = isGuitarTrack(track) ? 12 : 0;
            // Both are kept across measures of one track, so voice leading and the bass line
            // continue over bar lines.
            List prevVoicing = null;
            int bassPitch = -1;

            for (int m = 0; m < measures; m++) {
                Measure source = timeline.bars.get(m);
                // Bars past the end of the first track take their key from the timeline bar.
                Measure keySource = m < first.bars.size() ? first.bars.get(m) : source;
                KeySignature barKey;

                if (kind == 3) {
                    barKey = noKey;
                } else {
                    barKey = keySource.getAccidentals();

                    if (transpose != 0) {
                        barKey = KEY_SIGNATURES[((Localization.getKeyCircleDegree(barKey) + transpose) % 12 + 12) % 12];
                    }
                }

                // Each track gets its own empty copy of the timeline bar, carrying the bar's
                // layout and mark.
                Measure bar = copyMeasure(source, track, barKey);
                Measure lowerBar = lowerTrack != null ? copyMeasure(source, lowerTrack, barKey) : null;
                ArrayList lowerChords = new ArrayList();
                short barLen = bar.timeSignature.getTicks();
                short beatLen = bar.measureLength.getTicks();

                // A missing or too-long beat length makes the whole bar one beat.
                if (beatLen <= 0 || beatLen > barLen) {
                    beatLen = barLen;
                }

                List spans = (List) spansPerBar.get(m);
                int barDensity = (Integer) densities.get(m);
                Integer section = (Integer) sections.get(m);
                // Per-section settings, looked up by the section index, can change density and
                // which parts play.
                PatternSetting override = (PatternSetting) settings.sections.get(section);

                // A negative density level in the settings keeps the computed density.
                if (override != null && override.densityLevel() >= 0) {
                    barDensity = override.densityLevel();
                }

                boolean play;

                if (override != null) {
                    String part = partName(track.instrument);
                    List names = override.items;
                    // With a part list, a part plays only if its name is listed; a null list lets
                    // every part play. The lower strings follow their upper staff.
                    play = names == null || (part != null && names.contains(part));
                } else {
                    play = true;
                }

                // Default arpeggio step of one eighth; only the dance arpeggio style changes it.
                int step = 240;
                List pattern;

                if (kind == 0) {
                    pattern = buildRhythmPattern(barLen, beatLen, new ItemSpec(style, barDensity, 1));

                    if (pattern == null) {
                        ArrayList fallback = new ArrayList();
                        pattern = fallback;

                        // Fallback chord rhythm: one chord for the whole bar at density 0, one per
                        // beat at density 1, and eighths at density 2.
                        if (barDensity == 0) {
                            fallback.add(newBeatEvent(0, barLen, 0, 0, 62));
                        } else {
                            // At density 2 each beat start is accented. In 4/4 with a 480 beat,
                            // beatsPerAccent is 2, so ticks 0, 480, 960 and 1440 get velocity 70
                            // and the other eighths 58.
                            short stepLen = barDensity == 2 ? 240 : beatLen;
                            int beatsPerAccent = barDensity == 2 ? beatLen / 240 : 0;
                            int pos = 0;
                            int count = 0;

                            while (pos < barLen) {
                                // beatsPerAccent is 0 below density 2, and the first test keeps
                                // the modulo from dividing by zero.
                                int velocity = beatsPerAccent > 0 && count % beatsPerAccent == 0 ? 70 : 58;
                                fallback.add(newBeatEvent(pos, Math.min(stepLen, barLen - pos), 0, 0, velocity));
                                pos += stepLen;
                                count++;
                            }
                        }
                    }
                } else if (kind == 1) {
                    pattern = buildRhythmPattern(barLen, beatLen, new ItemSpec(style, barDensity, 2));

                    if (pattern == null) {
                        ArrayList fallback = new ArrayList();
                        pattern = fallback;

                        // Fallback bass at density 0 is one root note (type 2) for the whole bar.
                        if (barDensity == 0) {
                            fallback.add(newBeatEvent(0, barLen, 2, 0, 72));
                        } else {
                            // Root and fifth in turn on every beat.
                            int[] noteTypes = { 2, 3 };
                            int pos = 0;
                            int count = 0;

                            while (pos < barLen) {
                                int len = Math.min(beatLen, barLen - pos);
                                int velocity = count == 0 ? 72 : 66;
                                // Note types 2 and 3 alternate, root then fifth, on each beat;
                                // only the first beat gets velocity 72.
                                fallback.add(newBeatEvent(pos, len, noteTypes[count % 2], 0, velocity));
                                pos += beatLen;
                                count++;
                            }
                        }
                    }
                } else if (kind == 2) {
                    // Genre flag 4 gives upper strings one chord per beat; other genres get one
                    // held chord per chord span.
                    if ((StyleCatalog.findGenre(style).flags & 4) != 0) {
                        // One chord per beat where a chord is set.
                        ArrayList held = new ArrayList();

                        for (int pos = 0; pos < barLen; pos += beatLen) {
                            for (Object o : spans) {
                                Span span = (Span) o;

                                // Only beats inside a span with a chord get an event, and the
                                // break keeps it to one event per beat.
                                if (pos >= span.startIndex && pos < span.endIndex && span.anchor != null) {
                                    held.add(newBeatEvent(pos, Math.min(beatLen, barLen - pos), 0, 0, 50));
                                    break;
                                }
                            }
                        }

                        pattern = held;
                    } else {
                        // One chord per chord span.
                        ArrayList held = new ArrayList();
                        pattern = held;

                        for (Object o : spans) {
                            Span span = (Span) o;

                            // Zero-length spans, such as those of bars past the first track, make
                            // no event.
                            if (span.endIndex > span.startIndex) {
                                held.add(newBeatEvent(span.startIndex, span.endIndex - span.startIndex, 0, 0, 50));
                            }
                        }
                    }
                } else if (kind == 5) {
                    // Compound meters (6/8, 9/8, 12/8) step by the dotted beat at density 0 and by
                    // eighths otherwise.
                    boolean compound = durationClass(barLen, beatLen) == 2;
                    int arpeggioStyle;

                    if (StyleCatalog.SWING_STYLES.contains(style != null ? style : "")) {
                        arpeggioStyle = 2;
                    } else if (StyleCatalog.DANCE_STYLES.contains(style != null ? style : "")) {
                        arpeggioStyle = 1;
                    } else {
                        arpeggioStyle = 0;
                    }

                    ArrayList onsets = new ArrayList();

                    // At density 0 there is one arpeggio note per beat, but no longer than a
                    // quarter outside compound meters.
                    if (barDensity == 0) {
                        int stepLen = compound ? (int) beatLen : Math.min(beatLen, 480);

                        for (int pos = 0; pos < barLen; pos += stepLen) {
                            onsets.add(pos);
                        }
                    } else if (!compound && arpeggioStyle == 2) {
                        // Dotted eighth and sixteenth per quarter.
                        for (int pos = 0; pos < barLen; pos += 480) {
                            onsets.add(pos);
                            int next = pos + 360;

                            if (next < barLen) {
                                onsets.add(next);
                            }
                        }
                    } else {
                        // Dance styles in simple meters step by sixteenths; everything else steps
                        // by eighths.
                        if (!compound && arpeggioStyle == 1) {
                            step = 120;
                        }

                        for (int pos = 0; pos < barLen; pos += step) {
                            onsets.add(pos);
                        }
                    }

                    ArrayList arpeggioEvents = new ArrayList();

                    for (int n = 0; n < onsets.size(); n++) {
                        int start = (Integer) onsets.get(n);
                        int next = n + 1;
                        int end = next < onsets.size() ? (Integer) onsets.get(next) : barLen;
                        // Each note lasts until the next onset, and its step index n later selects
                        // the pitch in the up-and-down pattern.
                        Viewport event = newBeatEvent(start, end - start, 1, n, 56);
                        // At density 2 the arpeggio spans two octaves instead of one octave plus
                        // the top root.
                        event.horizontal = barDensity == 2;
                        arpeggioEvents.add(event);
                    }

                    pattern = arpeggioEvents;
                } else {
                    pattern = buildDrumPattern(barDensity, barLen, style, beatLen);
                }

                // In the last bar of a song with more than one bar, "short" applies the short-hit
                // ending, "fade" keeps the normal pattern, and any other setting uses
                // endingPattern.
                if (m == measures - 1 && measures > 1) {
                    if ("short".equals(settings.fadeType)) {
                        pattern = applyFillType(pattern, FillType.HIT, kind, barLen, beatLen, barDensity, true);
                    } else if (!"fade".equals(settings.fadeType)) {
                        pattern = endingPattern(kind, barLen, pattern);
                    }
                } else if (kind == 3) {
                    int next = m + 1;

                    // A drum fill leads into each new section, sized by the next bar's density.
                    if (next < measures && timeline.bars.get(next).hasTuplet()) {
                        // Fill before a new section.
                        pattern = appendFill(pattern, barLen, beatLen, (Integer) densities.get(next));
                    } else if (m + 2 == measures && measures > 2 && !"short".equals(settings.fadeType)
                            && !"fade".equals(settings.fadeType)
                            && (pattern.size() != 0 && beatLen > 0 && barLen >= beatLen * 2)) {
                        // Roll in the last beat before the final bar.
                        int stripStart = barLen - beatLen;
                        // In the second-to-last bar, the drums keep events before the last beat,
                        // shortened to end there, and add a roll. For example, in 4/4 the roll
                        // starts at 1440.
                        ArrayList trimmed = new ArrayList();

                        for (Object o : pattern) {
                            Viewport event = (Viewport) o;

                            if (event.left < stripStart) {
                                event.top = Math.min(event.top, stripStart - event.left);
                                trimmed.add(event);
                            }
                        }

                        // The roll is drum code 4 over the last beat.
                        Viewport roll = makeBeatEvent(stripStart, 70, Arrays.asList(new Integer[] { 4 }));
                        // makeBeatEvent fixes the length at 240, so the roll is stretched to a
                        // full beat here.
                        roll.top = beatLen;
                        // Count bit 4 turns into a tremolo lane in notation and into repeated hits
                        // every 60 ticks in buildDrumEvents.
                        roll.count = 4;
                        trimmed.add(roll);
                        pattern = trimmed;
                    }
                }

                // Drum code 9 on the downbeat of a new section or after a fill.
                if (kind == 3 && m > 0 && (source.hasTuplet()
                        || timeline.bars.get(m - 1).getClef() == FillType.FILL)) {
                    Viewport firstEvent = pattern.size() > 0 ? (Viewport) pattern.get(0) : null;

                    // Drum code 9 is added to the first event of the bar only when that event
                    // starts on the downbeat and does not already have the code.
                    if (firstEvent != null && firstEvent.left == 0 && !firstEvent.items.contains(9)) {
                        firstEvent.items.add(9);
                    }
                }

                // A part that does not play in this section still gets a bar, all rests, so every
                // track keeps one bar per measure.
                if (!play) {
                    pattern = new ArrayList();
                }

                boolean drumsPlay;

                // drumsPlay tells applyFillType whether the bass must play the fill itself; it is
                // false when drums are off, have no pattern for this meter, or are left out of the
                // section.
                if (wantDrums && StyleCatalog.getDrumPattern(durationClass(barLen, beatLen), 1, style) != null) {
                    if (override != null) {
                        List names = override.items;
                        drumsPlay = names == null || names.contains("drums");
                    } else {
                        drumsPlay = true;
                    }
                } else {
                    drumsPlay = false;
                }

                // The timeline bar's mark decides rests, short hits, silent drums or a fill for
                // every part.
                List events = applyFillType(pattern, source.getClef(), kind, barLen, beatLen, barDensity, drumsPlay);

                if (kind == 3) {
                    // end is the latest event end within the bar, used by layoutStrums as the
                    // length of the last hit.
                    int end = 0;

                    for (Object o : events) {
                        Viewport event = (Viewport) o;
                        end = Math.max(end, Math.min(barLen, event.left + event.top));
                    }

                    ArrayList lanes = new ArrayList();

                    for (Object o : events) {
                        Viewport event = (Viewport) o;

                        if (event.left < 0 || event.left >= barLen) {
                            continue;
                        }

                        // Each event is split into two lanes by voice, and a lane is kept only
                        // when it gets at least one note.
                        for (int voice = 1; voice <= 2; voice++) {
                            Lane lane = new Lane();
                            lane.index = event.left;
                            // The event length is stored in the lane's velocity field;
                            // layoutStrums reads it as the tremolo length.
                            lane.velocity = event.top;

                            // Drum codes: low 12 bits drum, 0x1000 accent, 0x2000 ghost, 0x4000 and 0x8000 note flags.
                            for (Object item : event.items) {
                                int code = (Integer) item;
                                // The low 12 bits select the drum. The bits above are read as
                                // flags for each note and the lane.
                                Note note = DrumMap.createNote(code & 0xfff);

                                if (DrumMap.isBassType(note.pitch) == (voice == 2)) {
                                    // Bit 0x2000 sets tied, 0x4000 sets grace and 0x8000 sets
                                    // hidden on the note.
                                    note.tied = (code & 0x2000) != 0;
                                    note.grace = (code & 0x4000) != 0;
                                    note.hidden = (code & 0x8000) != 0;
                                    lane.solo = lane.solo || (code & 0x1000) != 0;
                                    lane.events.add(note);
                                }
                            }

                            if (!lane.events.isEmpty()) {
                                // Count flags go only to the upper voice, so grace notes and
                                // tremolo never land on bass-type drums.
                                int flags = voice == 1 ? event.count : 0;
                                lane.port = (flags & 1) != 0 ? 1 : (flags & 2) != 0 ? 2 : 0;
                                // Count bit 4 gives tremolo kind 3, and -1 means no tremolo.
                                lane.bank = (flags & 4) != 0 ? 3 : -1;
                                lanes.add(lane);
                            }
                        }
                    }

                    layoutStrums(lanes, bar, barLen, end);
                    track.bars.add(bar);
                } else {
                    ArrayList chords = new ArrayList();
                    int pos = 0;

                    for (Object o : events) {
                        Viewport event = (Viewport) o;
                        int left = event.left;

                        // Events starting inside material already written, or at or after the bar
                        // end, are skipped.
                        if (left < pos || left >= barLen) {
                            continue;
                        }

                        // Rests go to both staves, so the lower staff stays in step with the upper
                        // one.
                        if (left > pos) {
                            fillDuration(chords, left - pos, null);
                            fillDuration(lowerChords, event.left - pos, null);
                        }

                        // pos becomes the event end, clipped to the bar, and the next event may
                        // start no earlier.
                        pos = Math.min(barLen, event.left + event.top);
                        int next;

                        // Split the event at chord changes.
                        for (int at = event.left; at < pos; at = next) {
                            Span span = null;

                            // Finds the chord span containing the current tick, so each piece gets
                            // that span's chord.
                            for (Object s : spans) {
                                Span candidate = (Span) s;

                                if (at >= candidate.startIndex && at < candidate.endIndex) {
                                    span = candidate;
                                    break;
                                }
                            }

                            // A piece ends at the span end or the event end, whichever is first.
                            // For example, an event 0..960 over spans C [0,480) and G [480,1920)
                            // gives C for 0..480 and G for 480..960.
                            next = span != null ? Math.min(pos, span.endIndex) : pos;

                            // Keeps the loop moving forward when the containing span ends at or
                            // before the current tick.
                            if (next <= at) {
                                next = pos;
                            }

                            ChordSymbol chord = span != null ? span.anchor : null;
                            ArrayList upperNotes;

                            if (chord != null) {
                                // Voicing bounds include the guitar octave shift.
                                int lo = low + octaveUp;
                                int hi = high + octaveUp;
                                // Four chord tones, or five with the rich feel.
                                ArrayList tones = pickChordTones(rich ? 5 : 4, chord);
                                ArrayList upper = new ArrayList(tones);

                                // For slash chords the bass tone is removed from the upper
                                // voicing, as long as another tone remains.
                                if (chord.bassStep != null && upper.size() > 1) {
                                    upper.remove(0);
                                }

                                List voicing;

                                if (upper.size() == 0) {
                                    voicing = new ArrayList();
                                } else {
                                    // Stack each inversion upwards from lo; keep those that stay under hi.
                                    ArrayList candidates = new ArrayList();
                                    // Without inversions only the stack from the first tone is
                                    // tried.
                                    int inversionCount = inversions ? upper.size() : 1;

                                    // Each candidate raises its first tone to at least lo and
                                    // raises every next tone until it is above the previous one.
                                    // For tones 0, 4, 7 and lo 60, the first stack is 60, 64, 67.
                                    for (int inv = 0; inv < inversionCount; inv++) {
                                        ArrayList stack = new ArrayList();
                                        int prev = -1;

                                        for (int n = 0; n < upper.size(); n++) {
                                            int p = (Integer) MathUtils.getWrapped(upper, n + inv);

                                            while (p < lo) {
                                                p += 12;
                                            }

                                            if (prev >= 0) {
                                                while (p <= prev) {
                                                    p += 12;
                                                }
                                            }

                                            prev = p;
                                            stack.add(prev);
                                        }

                                        if ((Integer) ListUtils.getFromEnd(stack, 1) <= hi) {
                                            candidates.add(stack);
                                        }
                                    }

                                    // When no stack fits, each tone is placed alone at the octave
                                    // nearest the middle of the range, then sorted, so the voicing
                                    // may be spread out or have doubled pitches.
                                    if (candidates.size() == 0) {
                                        ArrayList fitted = new ArrayList();

                                        for (Object p : upper) {
                                            fitted.add(nearestPitchInRange((Integer) p, (lo + hi) / 2, lo, hi));
                                        }

                                        Collections.sort(fitted);
                                        voicing = fitted;
                                    } else if (inversions && prevVoicing != null && prevVoicing.size() != 0) {
                                        // Closest to the previous voicing, with the top near the middle of the range.
                                        float best = Float.MAX_VALUE;
                                        voicing = null;

                                        for (Object c : candidates) {
                                            List candidate = (List) c;
                                            // distance sums, for each note, its smallest gap to
                                            // any note of the previous voicing. For example, 60,
                                            // 65, 69 after 60, 64, 67 scores 0 + 1 + 2 = 3, plus a
                                            // tenth of the top note's distance from the range
                                            // middle.
                                            float distance = 0.0F;

                                            for (Object p : candidate) {
                                                int pitch = (Integer) p;
                                                int nearest = 1000;

                                                for (Object q : prevVoicing) {
                                                    nearest = Math.min(nearest, Math.abs(pitch - (Integer) q));
                                                }

                                                distance += (float) nearest;
                                            }

                                            float score = Math.abs((Integer) ListUtils.fromEnd(1, candidate)
                                                - (lo + hi) / 2.0F) * 0.1F + distance;

                                            // Strict comparison keeps the earlier candidate on a
                                            // tie.
                                            if (score < best) {
                                                best = score;
                                                voicing = candidate;
                                            }
                                        }
                                    } else {
                                        // Without inversions or a previous voicing, the first
                                        // fitting stack is used.
                                        voicing = (List) candidates.get(0);
                                    }
                                }

                                // Upper strings keep only the top three notes of the voicing.
                                if (kind == 2 && voicing.size() > 3) {
                                    voicing = new ArrayList(voicing.subList(voicing.size() - 3, voicing.size()));
                                }

                                ArrayList chordTones = pickChordTones(5, chord);
                                // For slash chords, index 0 is the bass, so the root is the next
                                // tone, when there is one.
                                int rootIndex = chord.bassStep != null ? 1 : 0;
                                int root = chordTones.size() > rootIndex ? (Integer) chordTones.get(rootIndex)
                                    : (Integer) chordTones.get(0);
                                // Note types 2 and 5 use this tone directly: the written bass for
                                // slash chords and the root otherwise.
                                int bassNote = (Integer) chordTones.get(0);
                                ArrayList pitches = new ArrayList();
                                // Note types: 0 full chord, 1 one voicing note, 2 bass or root, 3
                                // fifth, 4 third, 5 octave, 6 approach note, 7 sixth, 8 minor
                                // seventh.
                                int noteType = event.right;

                                if (noteType == 0) {
                                    // Full chord.
                                    pitches.addAll(voicing);
                                    prevVoicing = voicing;
                                } else if (noteType != 1) {
                                    // Single bass note.
                                    if (bassPitch < 0) {
                                        // The first bass note of a track is searched from the
                                        // middle of its range.
                                        bassPitch = (low + high) / 2;
                                    }

                                    // The fifth is root + 7 folded to a pitch class. For example,
                                    // root 9 gives 16 % 12 = 4.
                                    if (noteType == 3) {
                                        // Fifth.
                                        root += 7;
                                        bassNote = root % 12;
                                    } else if (noteType == 4) {
                                        // Third of the chord.
                                        if (chordTones.size() > 1) {
                                            bassNote = (Integer) chordTones.get(1);
                                        } else {
                                            bassNote = root;
                                        }

                                        // A tone 3 or 4 semitones above the root replaces the
                                        // default, and the last such tone wins. For tones 0, 4, 7,
                                        // 10 this gives 4.
                                        for (Object o2 : chordTones) {
                                            int tone = (Integer) o2;
                                            int interval = ((tone - root) % 12 + 12) % 12;

                                            if (interval == 3 || interval == 4) {
                                                bassNote = tone;
                                            }
                                        }
                                    } else if (noteType == 7) {
                                        // Sixth.
                                        root += 9;
                                        bassNote = root % 12;
                                    } else if (noteType == 8) {
                                        // Minor seventh.
                                        root += 10;
                                        bassNote = root % 12;
                                    } else if (noteType == 6) {
                                        // Leading note a semitone below the next chord's first tone.
                                        ChordSymbol nextChord = null;

                                        // Searches later spans in this bar for a chord, skipping
                                        // spans with none.
                                        for (Object s : spans) {
                                            Span later = (Span) s;

                                            if (later.startIndex <= at) {
                                                continue;
                                            }

                                            nextChord = later.anchor;

                                            if (nextChord != null) {
                                                break;
                                            }
                                        }

                                        int nextBar = m + 1;

                                        // Otherwise the first span of the next bar is used; it can
                                        // carry the current chord across the bar line.
                                        if (nextChord == null && nextBar < measures) {
                                            List nextSpans = (List) spansPerBar.get(nextBar);
                                            nextChord = ((Span) nextSpans.get(0)).anchor;
                                        }

                                        if (nextChord != null) {
                                            // A semitone below the next chord's first tone, folded
                                            // to 0..11. For example, first tone 5 gives 4.
                                            bassNote = ((Integer) pickChordTones(1, nextChord).get(0) + 11) % 12;
                                        } else {
                                            // With no following chord, as in the last bar, the
                                            // fifth is played instead.
                                            root += 7;
                                            bassNote = root % 12;
                                        }
                                    }

                                    // The rich feel moves to the octave nearest the previous bass
                                    // note; otherwise the bass takes the lowest octave in range.
                                    if (rich) {
                                        bassPitch = nearestPitchInRange(bassNote, bassPitch, low, high);
                                    } else {
                                        bassPitch = nearestPitchInRange(bassNote, low, low, high);
                                    }

                                    // Octave notes take the lowest position and go up one octave
                                    // when that fits. For example, bassNote 2 in 48..62 gives 50,
                                    // then 62.
                                    if (event.right == 5) {
                                        // Octave above the lowest position, when it fits.
                                        bassPitch = nearestPitchInRange(bassNote, low, low, high);
                                        int up = bassPitch + 12;

                                        if (up <= high) {
                                            bassPitch = up;
                                        }
                                    }

                                    pitches.add(bassPitch);
                                } else {
                                    // One note of the voicing.
                                    if (voicing.size() > 0) {
                                        int stepIndex = event.bottom;
                                        int pitch;

                                        // Arpeggios run up and back down. With three tones and one
                                        // octave, span2 is 4 and the cycle is 6, so steps 0..5
                                        // pick positions 0, 1, 2, 3, 2, 1. Position 3 is the first
                                        // tone an octave higher.
                                        if (kind == 5) {
                                            // Up and down through the voicing, optionally over two octaves.
                                            int size = voicing.size();
                                            int span2 = event.horizontal ? size * 2 : size + 1;
                                            int cycle = Math.max(1, span2 * 2 - 2);
                                            int inCycle = stepIndex % cycle;

                                            // Steps past the top are mirrored back down.
                                            if (inCycle >= span2) {
                                                inCycle = cycle - inCycle;
                                            }

                                            int tone = (Integer) voicing.get(inCycle % size);
                                            // Positions beyond the voicing size are played an
                                            // octave higher.
                                            pitch = inCycle / size * 12 + tone;
                                        } else {
                                            // Other single-note parts cycle upwards through the
                                            // voicing by step index.
                                            pitch = (Integer) voicing.get(stepIndex % voicing.size());
                                        }

                                        pitches.add(pitch);
                                    }

                                    // Keeps single-note voicings as the previous voicing too, so
                                    // the next chord is chosen close to them.
                                    prevVoicing = voicing;
                                }

                                ArrayList lowerNotes;

                                if (lowerTrack != null) {
                                    // The lowest note and notes under middle C go to the lower staff.
                                    int lowest = Integer.MAX_VALUE;

                                    for (Object p : pitches) {
                                        lowest = Math.min(lowest, (Integer) p);
                                    }

                                    ArrayList upperPart = new ArrayList();
                                    ArrayList lowerPart = new ArrayList();

                                    for (Object p : pitches) {
                                        Integer boxed = (Integer) p;
                                        int pitch = boxed;

                                        // A note goes to the upper staff only when it is at least
                                        // 60 and not the lowest of several notes. For 55, 62, 67,
                                        // the 55 goes down; for 62, 67, 72, the 62 goes down.
                                        if (pitch >= 60 && (pitches.size() <= 1 || pitch != lowest)) {
                                            upperPart.add(boxed);
                                        } else {
                                            lowerPart.add(boxed);
                                        }
                                    }

                                    // Lower notes are spelled for the lower staff's clef.
                                    lowerNotes = toNotes(lowerPart, lowerTrack.clef, barKey);
                                    pitches = upperPart;
                                } else {
                                    lowerNotes = null;
                                }

                                // toNotes returns null for an empty list, so an empty upper part
                                // is written as rests.
                                upperNotes = toNotes(pitches, track.clef, barKey);
                                // The lower staff gets the same piece length as the upper staff,
                                // so both stay aligned.
                                fillDuration(lowerChords, next - at, lowerNotes);
                            } else {
                                // Ticks without a chord are rests on both staves.
                                fillDuration(lowerChords, next - at, null);
                                upperNotes = null;
                            }

                            // Remembers where the new pieces start, so marks go only on this
                            // event's pieces.
                            int before = chords.size();
                            fillDuration(chords, next - at, upperNotes);

                            if (upperNotes != null) {
                                // The track kind and bar density are passed as row and col.
                                applyArticulations(chords.subList(before, chords.size()), event, style, track, kind,
                                    barDensity);
                            }
                        }
                    }

                    // Fills the rest of the bar after the last event on both staves.
                    if (pos < barLen) {
                        int rest = barLen - pos;
                        fillDuration(chords, rest, null);
                        fillDuration(lowerChords, rest, null);
                    }

                    for (Object o : chords) {
                        Chord chord = (Chord) o;
                        chord.bar = bar;
                        chord.layer = 1;
                    }

                    // Uses the durations of the pieces to find their ticks, so it runs after the
                    // bar is complete.
                    markStrumsAndPedals(chords, spans, track, kind);
                    bar.notes.addAll(chords);
                    track.bars.add(bar);

                    // Lower staff bars are added in the same measure order as the upper staff
                    // bars.
                    if (lowerBar != null) {
                        for (Object o : lowerChords) {
                            Chord chord = (Chord) o;
                            chord.bar = lowerBar;
                            chord.layer = 1;
                        }

                        lowerBar.notes.addAll(lowerChords);
                        lowerTrack.bars.add(lowerBar);
                    }
                }
            }
        }

        // The signs the key signature gives are not written on the notes, as on imported staves.
        for (Object track : out) {
            ((Staff) track).applyAccidentals();
        }

        return out;
    }

    /**
     * A drum event of 240 ticks with the given drum codes.
     */
    public static Viewport makeBeatEvent(int left, int velocity, List items) {
        // Note type 9 marks a drum event; the 240-tick length is a default that callers often
        // replace.
        Viewport event = newBeatEvent(left, 240, 9, 0, velocity);
        // Copies the items because Arrays.asList lists are fixed-size, and later code adds drum
        // codes to event.items.
        event.items = new ArrayList<>(items);
        return event;
    }

    /**
     * Replaces the last fillDuration ticks of a drum pattern with a fill of two to four hits.
     */
    public static List appendFill(List hits, int barLen, int fillDuration, int pattern) {
        // The last parameter is the density. The fill is skipped for empty patterns, zero lengths,
        // or bars shorter than twice the fill.
        if (hits.size() == 0 || fillDuration <= 0 || barLen < fillDuration * 2) {
            return hits;
        }

        // Trim existing events that extend into the fill.
        final int stripEnd = barLen - fillDuration;
        ArrayList result = new ArrayList();

        for (Object o : hits) {
            Viewport event = (Viewport) o;

            if (event.left < stripEnd) {
                event.top = Math.min(event.top, stripEnd - event.left);
                result.add(event);
            }
        }

        int n;

        // The hit spacing gives three hits for lengths divisible by 720 and four for lengths
        // divisible by 480, checked in that order. For example, 1440 gives 480 x 3 and 960 gives
        // 240 x 4; other lengths give two halves.
        if (fillDuration % 720 == 0) {
            n = fillDuration / 3;
        } else if (fillDuration % 480 == 0) {
            n = fillDuration / 4;
        } else {
            n = fillDuration / 2;
        }

        // nBeats is always 2, 3 or 4 here, which matches the drum code lists.
        int nBeats = fillDuration / n;
        int[] nPitch =
            nBeats == 4 ? new int[]
                { 4, 4, 7, 3 } : nBeats == 3 ? new int[]
                    { 4, 7, 3 } : new int[]
                        { 4, 3 };

        for (int i = 0; i < nBeats; ++i) {
            Viewport pLeft = makeBeatEvent(stripEnd + i * n, 80, Arrays.asList(new Integer[] { nPitch[i] }));
            // The last hit runs to the bar end and takes up any ticks that do not divide evenly.
            int d = i == nBeats - 1 ? barLen - pLeft.left : n;
            pLeft.top = d;

            // The first hit gets count bit 1 (one grace note). At density 2 with three or more
            // hits, the last hit gets bit 2.
            if (i == 0) {
                pLeft.count = 1;
            } else if (i == nBeats - 1 && pattern == 2 && nBeats >= 3) {
                pLeft.count = 2;
            }

            result.add(pLeft);
        }

        return result;
    }

    /**
     * Adds a 120-tick note on channel 9 when the tick lies in [0, logicalThreshold) and the
     * pitch is a MIDI pitch.
     */
    public static void addMidiNote(ArrayList<NoteEvent> events, int pitch, int period, int bLen,
        int logicalThreshold) {

        // Ticks outside [0, limit) are dropped, including negative ticks from grace hits before
        // tick 0.
        if (period < 0 || period >= logicalThreshold || pitch < 0 || pitch > 127) {
            return;
        }

        // Velocity is clamped to 1..127.
        NoteEvent ev = new NoteEvent(period, 120, pitch, Math.max(1, Math.min(127, bLen)));

        // Channel 9 is the General MIDI percussion channel.
        ev.channel = 9;
        events.add(ev);
    }

    /**
     * Drum MIDI events for segments of {start, length, beat length}, sorted. The last segment
     * can get an ending and the one before it a fill.
     */
    public static ArrayList buildDrumEvents(String style, int density, ArrayList segments, int limit,
        boolean fillBeforeEnd, boolean withEnding) {
        ArrayList events = new ArrayList();

        if (!StyleCatalog.hasDrumKit(style)) {
            return events;
        }

        ArrayList used = new ArrayList();

        for (Object o : segments) {
            int[] segment = (int[]) o;
            int start = segment[0];

            // Only segments that overlap [0, limit) are rendered, and the ending and fill indices
            // refer to this filtered list.
            if (start < limit && start + segment[1] > 0) {
                used.add(segment);
            }
        }

        int fillIndex = -1;
        // The ending goes on the last segment used. The fill goes on the one before it, or on the
        // last one when there is no ending. With a single segment and both flags set, only the
        // ending is applied.
        int endingIndex = withEnding ? used.size() - 1 : -1;

        if (fillBeforeEnd) {
            fillIndex = used.size() - (withEnding ? 2 : 1);
        }

        // A staff with no bars, used only so baseVelocity can pick drum velocities.
        Staff kit = new Staff();
        kit.instrument = Instrument.DRUM;

        for (int s = 0; s < used.size(); s++) {
            int offset = ((int[]) used.get(s))[0];
            // Lengths and beats below 1 become 1 so pattern building does not divide by zero.
            int length = Math.max(1, ((int[]) used.get(s))[1]);
            int beat = Math.max(1, ((int[]) used.get(s))[2]);
            // The pattern density is clamped to 0..2, but appendFill gets the raw density.
            List pattern = buildDrumPattern(Math.max(0, Math.min(2, density)), length, style, beat);

            if (s == endingIndex) {
                pattern = endingPattern(3, length, pattern);
            } else if (s == fillIndex) {
                pattern = appendFill(pattern, length, beat, density);
            }

            for (Object o : pattern) {
                Viewport event = (Viewport) o;
                ArrayList items = event.items;

                // Events without drum codes produce no notes.
                if (items == null) {
                    continue;
                }

                for (Object item : items) {
                    int code = (Integer) item;
                    int drum = code & 0xfff;
                    Note note = new Note();
                    // Codes 100 and 102 are a side stick and a ride bell.
                    note.pitch = (byte) (drum == 100 ? 4 : drum == 102 ? 8 : drum);

                    // startTick 2 lets baseVelocity tell this code apart from the plain drum at
                    // the same pitch.
                    if (drum == 100) {
                        note.startTick = 2;
                    }

                    int midiNote;

                    if (drum == 100) {
                        midiNote = 37;
                    } else if (drum == 102) {
                        midiNote = 53;
                    } else {
                        midiNote = DrumMap.pieceToMidi(drum);
                    }

                    // Starts from the notated drum velocity, so MIDI and notation use the same
                    // levels.
                    int velocity = baseVelocity(note, kit);

                    // An accent adds 22 and a ghost note halves the velocity. For example, base 74
                    // with both flags gives (74 + 22) / 2 = 48.
                    if ((code & 0x1000) != 0) {
                        velocity += 22;
                    }

                    if ((code & 0x2000) != 0) {
                        velocity /= 2;
                    }

                    velocity = Math.max(1, Math.min(127, velocity));
                    // Event ticks are relative to the bar, so the segment start is added.
                    int tick = event.left + offset;
                    addMidiNote(events, midiNote, tick, velocity, limit);
                    int flags = event.count;

                    // Grace hits before the beat.
                    if ((flags & 1) != 0) {
                        // One grace hit 25 ticks early at 55% velocity.
                        addMidiNote(events, midiNote, tick - 25, velocity * 55 / 100, limit);
                    } else if ((flags & 2) != 0) {
                        // Two grace hits, at 45 and 25 ticks early, each at half velocity.
                        int half = velocity / 2;
                        addMidiNote(events, midiNote, tick - 45, half, limit);
                        addMidiNote(events, midiNote, tick - 25, half, limit);
                    }

                    // Repeated hits every 60 ticks over the event.
                    if ((event.count & 4) != 0) {
                        // For example, a 480-tick event gives seven extra hits, at +60 through
                        // +420, at 80% velocity.
                        for (int t = tick + 60; t < event.top + tick; t += 60) {
                            addMidiNote(events, midiNote, t, Math.max(1, velocity * 80 / 100), limit);
                        }
                    }
                }
            }
        }

        // Sorted because grace hits and segments add events out of time order.
        Collections.sort(events, new EventComparator(0));
        return events;
    }

    /**
     * Drum events for one bar, merged per start tick; each lasts until the next one starts.
     */
    public static ArrayList buildDrumPattern(int density, int barLen, String style, int beatLen) {
        // Styles without a drum kit get no drums, and callers then write only rests.
        if (!StyleCatalog.hasDrumKit(style)) {
            return new ArrayList();
        }

        // ItemSpec kind 0 asks for drum patterns.
        List built = buildRhythmPattern(barLen, beatLen, new ItemSpec(style, density, 0));
        ArrayList events = built != null ? new ArrayList(built) : new ArrayList();

        // Used when the style has no drum pattern for the bar; makes two events per beat.
        if (events.size() == 0) {
            // Fallback: two hits on every beat, stronger on the downbeat.
            for (int pos = 0; pos < barLen; pos += beatLen) {
                events.add(makeBeatEvent(pos, pos == 0 ? 64 : 50, Arrays.asList(new Integer[] { 10 })));
                events.add(makeBeatEvent(pos, pos == 0 ? 88 : 76, Arrays.asList(new Integer[] { pos == 0 ? 0 : 4 })));
            }
        }

        // Sorted by start tick, so events come out in time order.
        TreeMap byStart = new TreeMap();

        for (Object o : events) {
            Viewport event = (Viewport) o;
            Viewport existing = (Viewport) byStart.get(event.left);

            if (existing == null) {
                byStart.put(event.left, event);
                continue;
            }

            // Events at the same tick are merged: their drum codes are combined and the louder
            // velocity is kept.
            existing.items.addAll(event.items);
            existing.spacing = Math.max(existing.spacing, event.spacing);
        }

        ArrayList out = new ArrayList();
        ArrayList starts = new ArrayList(byStart.keySet());
        int i = 0;

        while (i < starts.size()) {
            Viewport event = (Viewport) byStart.get(starts.get(i));
            i++;
            // Lengths are recomputed so each event lasts until the next start. For starts 0, 480
            // and 960 in a 1920 bar this gives 480, 480 and 960.
            event.top = (i < starts.size() ? (Integer) starts.get(i) : barLen) - event.left;
            out.add(event);
        }

        return out;
    }

    /**
     * Pattern for the final bar: one long chord or bass note, a final drum hit or four
     * arpeggio notes. Other kinds and empty patterns are kept.
     */
    public static List endingPattern(int kind, int barLen, List pattern) {
        // An empty pattern, such as a part muted or without drums, stays empty rather than gaining
        // an ending.
        if (pattern.size() != 0) {
            ArrayList out = new ArrayList();

            if (kind == 0) {
                // Chords end on one full-bar chord of note type 0, and the bass (below) on one
                // full-bar root of type 2.
                out.add(newBeatEvent(0, barLen, 0, 0, 62));
                return out;
            }

            if (kind == 1) {
                out.add(newBeatEvent(0, barLen, 2, 0, 72));
                return out;
            }

            if (kind == 3) {
                // The final drum hit is stretched to the whole bar, since makeBeatEvent uses 240
                // ticks.
                Viewport event = makeBeatEvent(0, 88, Arrays.asList(new Integer[] { 0, 32777 }));
                event.top = barLen;
                out.add(event);
                return out;
            }

            if (kind == 5) {
                // Four eighth-note arpeggio steps, with the last held to the bar end. A 1920 bar
                // gives 240, 240, 240 and 1200; shorter bars stop early.
                for (int n = 0; n < 4; n++) {
                    int start = n * 240;

                    if (start >= barLen) {
                        break;
                    }

                    out.add(newBeatEvent(start, n == 3 ? barLen - start : 240, 1, n, 56));
                }

                return out;
            }
        }

        return pattern;
    }

    /**
     * Field mapping used throughout: left is the start tick, top the length, right the note type,
     * bottom the step index and spacing the velocity.
     */
    public static Viewport newBeatEvent(int left, int top, int right, int step, int velocity) {
        Viewport event = new Viewport();
        event.left = left;
        event.top = top;
        event.right = right;
        event.bottom = step;
        event.spacing = velocity;
        return event;
    }

    /**
     * Applies a measure's ending mark to its pattern: rest, a short hit, silent drums or a fill.
     */
    public static List applyFillType(List pattern, FillType ending, int kind, int barLen, int beatLen,
        int density, boolean drumsPlay) {
        // Marks are told apart by enum ordinal, so reordering FillType changes the result; a null
        // mark counts as NONE.
        int ordinal = (ending == null ? FillType.NONE : ending).ordinal();

        // Ordinal 1 empties the pattern, so every part rests for the bar.
        if (ordinal == 1) {
            return new ArrayList();
        }

        // Ordinal 2 is one short hit at least 240 ticks long, or half a beat: 240 for a 480 beat
        // and 480 for a 960 beat.
        if (ordinal == 2) {
            int hitLen = Math.max(240, beatLen / 2);
            ArrayList out = new ArrayList();

            if (kind == 3) {
                Viewport event = makeBeatEvent(0, 90, Arrays.asList(new Integer[] { 0, 16393 }));
                event.top = hitLen;
                out.add(event);
                return out;
            }

            // The bass uses its root note type 2, and other parts use a full chord, type 0.
            out.add(newBeatEvent(0, hitLen, kind != 1 ? 0 : 2, 0, 82));
            return out;
        }

        // Ordinal 3 silences only the drums.
        if (ordinal == 3) {
            if (kind == 3) {
                pattern = new ArrayList();
            }

            return pattern;
        }

        // Ordinal 4 adds a one-beat drum fill. When no drums play, the bass plays an approach note
        // on its last beat instead.
        if (ordinal == 4) {
            if (kind == 3) {
                return appendFill(pattern, barLen, beatLen, density);
            }

            if (kind == 1 && !drumsPlay) {
                // Without drums the bass plays the fill on its last beat.
                if (pattern.size() != 0 && beatLen > 0 && barLen >= beatLen * 2) {
                    int stripStart = barLen - beatLen;
                    ArrayList out = new ArrayList();

                    for (Object o : pattern) {
                        Viewport event = (Viewport) o;

                        if (event.left < stripStart) {
                            event.top = Math.min(event.top, stripStart - event.left);
                            out.add(event);
                        }
                    }

                    // Note type 6 is the approach note a semitone below the next chord.
                    out.add(newBeatEvent(stripStart, beatLen, 6, 0, 80));
                    return out;
                }

                return pattern;
            }
        }

        return pattern;
    }

    /**
     * Marks strum directions on guitar chords, clears mark 1 on the last chord of each chord
     * span and adds piano pedal lines over spans of single notes.
     */
    public static void markStrumsAndPedals(ArrayList chords, List spans, Staff track, int kind) {
        // Onsets are each chord's start tick, found by summing the durations of the pieces before
        // it.
        ArrayList onsets = new ArrayList();
        int tick = 0;

        for (Object o : chords) {
            onsets.add(tick);
            tick += ((Chord) o).getDurationTicks();
        }

        if (kind == 0 && isGuitarTrack(track)) {
            ArrayList strummed = new ArrayList();
            // The grid is a quarter unless any strummed chord starts off the eighth grid, in which
            // case it is an eighth.
            int grid = 480;

            for (int n = 0; n < chords.size(); n++) {
                // Tied continuation pieces and rests are not strummed again.
                boolean tiedFromPrevious = n > 0 && ((Chord) chords.get(n)).slurred;
                Chord chord = (Chord) chords.get(n);

                if (!chord.isRest() && chord.notes.size() > 1 && !tiedFromPrevious) {
                    strummed.add(n);

                    if ((Integer) onsets.get(n) % 240 != 0) {
                        grid = 240;
                    }
                }
            }

            // Down strokes on the grid, up strokes between.
            for (Object o : strummed) {
                // Chords on the grid strum down and the others strum up. For example, onsets 0,
                // 240 and 480 on a 480 grid give down, up, down.
                int n = (Integer) o;
                ((Chord) chords.get(n)).ornament = (Integer) onsets.get(n) % grid == 0 ? Ornament.STRUM_DOWN
                    : Ornament.STRUM_UP;
            }
        }

        // Pedal lines go only on the upper piano staff with chord kind 0; the lower staff has
        // accented set.
        boolean pedal = kind == 0 && track.instrument == Instrument.PIANO && !track.accented;

        for (Object o : spans) {
            Span span = (Span) o;
            ArrayList inSpan = new ArrayList();

            for (int n = 0; n < chords.size(); n++) {
                int onset = (Integer) onsets.get(n);
                Chord chord = (Chord) chords.get(n);

                // Only sounding chords whose onset lies in the span count.
                if (onset >= span.startIndex && onset < span.endIndex && !chord.isRest()
                        && chord.notes.size() > 0) {
                    inSpan.add(chord);
                }
            }

            if (inSpan.isEmpty()) {
                continue;
            }

            Chord last = (Chord) ListUtils.getFromEnd(inSpan, 1);

            // Clears mark 1 on the last sounding chord of each span, as set by applyArticulations.
            if ((last.spanMarks & 1) != 0) {
                last.spanMarks &= ~1;
            }

            // A pedal line spans a chord span played as two or more single notes.
            if (pedal && inSpan.size() >= 2) {
                boolean allSingle = true;

                for (Object c : inSpan) {
                    allSingle = allSingle && ((Chord) c).notes.size() == 1;
                }

                if (allSingle) {
                    ((Chord) inSpan.get(0)).pedal = PedalType.PEDAL_LINE_START;
                    last.pedal = PedalType.PEDAL_LINE_STOP;
                }
            }
        }
    }

    /**
     * The settings' part name ("piano", "guitar", "bass", "strings", "arpeggio", "drums") for an
     * instrument, or null.
     */
    /** True when some measure of the song has a chord symbol. */
    public static boolean songHasChords(Score song) {
        // Scans every track and stops at the first bar with a chord.
        for (Object item : song.tracks) {
            for (Object bar : ((Staff) item).bars) {
                if (measureHasChord((Measure) bar)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the measure has a chord symbol, on its own or attached to one of its notes. */
    public static boolean measureHasChord(Measure measure) {
        // Unlike hasPitchedNotes, only the first voice's notes are checked here.
        if (measure.ornaments != null && !measure.ornaments.isEmpty()) {
            return true;
        }
        for (Object note : measure.notes) {
            if (((Chord) note).extras != null) {
                return true;
            }
        }
        return false;
    }

    public static String partName(Instrument instrument) {
        if (instrument == null) {
            return null;
        }

        // Uses the same Instrument ordinals as baseVelocity; instruments not listed return null
        // and never match a section's part list.
        switch (instrument.ordinal()) {
            case 1:
                return "piano";
            case 2:
            case 3:
            case 39:
            case 40:
            case 49:
            case 50:
            case 52:
            case 53:
                return "arpeggio";
            case 57:
                return "strings";
            case 70:
                return "bass";
            case 76:
            case 79:
            case 81:
                return "arpeggio";
            case 64:
                return "drums";
            case 65:
                return "arpeggio";
            case 5:
                return "arpeggio";
            case 6:
            case 7:
            case 8:
                return "guitar";
            case 9:
            case 10:
                return "bass";
            case 11:
                return "strings";
            default:
                return null;
        }
    }

    /**
     * Bass guitars are not included, so they get no strum or chord-track marks.
     */
    public static boolean isGuitarTrack(Staff track) {
        Instrument instrument = track.instrument;
        return instrument == Instrument.GUITAR || instrument == Instrument.STEEL_GUITAR
            || instrument == Instrument.ELECTRIC_GUITAR;
    }

    /**
     * An empty copy of a measure for another track, with the given key signature.
     */
    public static Measure copyMeasure(Measure source, Staff track, KeySignature keySig) {
        // The copy has no notes; buildTracks fills them after building the pattern.
        Measure copy = new Measure();
        copy.staffType = track.clef;
        copy.accidentals = keySig;
        copy.timeSignature = source.timeSignature;
        Duration length = source.measureLength;
        // Without a stored measure length, one is computed from the time signature.
        copy.measureLength = length == null ? Localization.computeRestSpan(source.timeSignature) : length;
        copy.index = source.index;
        copy.repeatStart = source.repeatStart;
        copy.repeatEnd = source.repeatEnd;
        copy.repeatCount = source.repeatCount;
        copy.beatUnit = source.beatUnit;
        copy.barline = source.barline;
        copy.beamGrouping = source.beamGrouping;
        copy.width = source.width;
        copy.title = source.title;
        // Copies the bar's mark, which buildTracks reads as the FillType of the bar.
        copy.setClef(source.getClef());
        copy.endingNumber = source.endingNumber;
        copy.marker = source.marker;
        return copy;
    }

    /**
     * Whether the measure has chord symbols, on the measure or on its notes.
     */
    public static boolean hasPitchedNotes(Measure measure) {
        // Measure-level chord symbols are checked first, then notes in both voices.
        List chords = measure.ornaments;

        if (chords != null && chords.size() > 0) {
            return true;
        }

        for (int voice = 1; voice <= 2; voice++) {
            List notes = voice == 1 ? measure.notes : measure.auxNotes;

            if (notes != null) {
                for (Object o : notes) {
                    if (((Chord) o).extras != null) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Spells MIDI pitches as notes for the clef and key, dropping duplicates; null when empty.
     */
    public static ArrayList toNotes(ArrayList pitches, Mood clef, KeySignature key) {
        // Each pitch is spelled in the key at its octave inside a window for the clef. Pitches
        // that spell to the same staff pitch are kept once.
        ArrayList notes = new ArrayList();

        for (Object o : pitches) {
            int pitch = (Integer) o;
            Mood bass = Mood.F;
            Mood treble = Mood.G;
            // Pitch window for the clef.
            int lowest = clef == treble ? 47 : clef == bass ? 23 : 35;
            int highest = clef == treble ? 97 : clef == bass ? 73 : 85;
            // The offset is folded by octaves into the window. For example, pitch 40 in treble
            // gives -7, which becomes 5.
            int offset = pitch - lowest;

            while (offset < 0) {
                offset += 12;
            }

            while (offset > highest - lowest) {
                offset -= 12;
            }

            Note note = Localization.spellPitchNote(offset, Localization.getKeyScalePitches(key), Localization.getKeyDegrees(key),
                Localization.getKeyAccidentalType(key), true);

            // A pitch the key cannot spell becomes a plain note with pitch 7 and no accidental.
            if (note == null) {
                note = new Note((byte) 7, Accidental.NONE);
            }

            boolean duplicate = false;

            // Duplicates are judged by the spelled staff pitch, so notes in different octaves stay
            // as long as their staff pitch differs.
            for (Object n : notes) {
                if (((Note) n).pitch == note.pitch) {
                    duplicate = true;
                }
            }

            if (!duplicate) {
                notes.add(note);
            }
        }

        // Returns null rather than an empty list, which makes fillDuration write rests.
        return notes.size() > 0 ? notes : null;
    }

    /**
     * The section index in effect at each measure.
     */
    public static ArrayList sectionIndices(List bars) {
        // Measures before the first section start belong to section 0.
        ArrayList out = new ArrayList();
        int section = 0;

        for (Object o : bars) {
            Measure bar = (Measure) o;

            // A bar that starts a section takes its endingNumber as the section index, and later
            // bars keep it until the next start.
            if (bar.hasTuplet()) {
                section = bar.endingNumber;
            }

            out.add(section);
        }

        return out;
    }
}
