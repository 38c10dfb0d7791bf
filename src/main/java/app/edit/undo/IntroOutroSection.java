package app.edit.undo;

import android.content.Context;

import app.action.AbstractStep;
import app.history.TrackSnapshot;
import app.model.Measure;
import app.model.BarlineType;
import app.model.Chord;
import app.model.ChordSymbol;
import app.model.ChordOption;
import app.model.Duration;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.MeasureRef;
import app.model.ModelComparator;
import app.model.NoteType;
import app.model.RhythmArranger;
import music.Localization;
import app.model.Score;
import app.model.Staff;

import com.sc.scorecreator.R;

import app.ui3.AppSettings;
import app.ui3.ScoreLayout;

import app.util.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Undoable step that adds an intro or outro section of generated bars to every staff of a song,
 * with chord symbols placed on the bars of the first staff.
 */
public final class IntroOutroSection extends AbstractStep {

    /** true for outro, false for intro */
    public final boolean outro;
    /** Number of bars to generate */
    public final int repeats;
    public final Score song;

    // Per-staff data, indexed like song.tracks
    public final ArrayList<Staff>         measures        = new ArrayList<>();
    /**
     * The complete new bar list per staff, installed by play().
     */
    public final ArrayList<List<Measure>>     barContents     = new ArrayList<>();
    /**
     * Only the generated bars, per staff.
     */
    public final ArrayList<List<Measure>>     beatGroups      = new ArrayList<>();
    public final ArrayList<Measure>           firstChords     = new ArrayList<>();
    /**
     * The pickup bar per staff; intro only, and always null for an outro.
     */
    public final ArrayList<Measure>           sourceChords    = new ArrayList<>();
    /**
     * Outro only: each staff's bar at the last measure, or null.
     */
    public final ArrayList<Measure>           endBarlines     = new ArrayList<>();
    public final ArrayList<BarlineType>   endBarlineTypes = new ArrayList<>();

    // Saved state for undo
    public final boolean  originalFlag;
    public final Duration originalMeter;
    public final boolean  hasCustomMeter;
    public final boolean  pickup;

    /**
     * Null until the first play(); stop() depends on it.
     */
    public TrackSnapshot  snapshot;
    /** Non-single barline found at the song's last measure (outro only) */
    public BarlineType    endBarline     = BarlineType.BARLINE_SINGLE;

    /**
     * Creates an intro section for the given song.
     *
     * @param view   score layout for rendering
     * @param song   song to add the intro to
     * @param repeat number of bars to add
     */
    public IntroOutroSection(final ScoreLayout view, final Score song, final int repeat) {
        super(view);
        outro = false;
        // A repeat count below 1 still adds one bar.
        repeats = Math.max(1, repeat);
        this.song = song;
        originalFlag = song.usePickupMeasure;
        originalMeter = song.pickupTimeSignature;
        hasCustomMeter = !song.swingMeasureIndices().isEmpty();
        pickup = song.hasPickup();
        final int pickupCount = pickup ? 1 : 0;
        final Staff source = song.longestTrack();
        // Reference for meter and width: the longest track's first bar after the pickup, else its
        // first bar, or null when it has none.
        final Measure longestBar = source != null && source.bars.size() > pickupCount ? source.bars.get(pickupCount)
                : source == null || source.bars.isEmpty() ? null : source.bars.get(0);
        final ArrayList<List<IndexedItem>> groups = buildChordGroups();
        // Takes the song's last `repeats` chord groups, but never the pickup's group. Example: 10
        // groups and 4 bars cycle through groups 6 to 9.
        final ArrayList<List<IndexedItem>> cycledSymbols = cycleGroups(groups,
                Math.max(pickupCount, groups.size() - this.repeats), groups.size());
        for (final Staff staff : song.tracks) {
            measures.add(staff);
            // Empty staves get empty lists so that play() skips them. The null entries keep
            // indices aligned with song.tracks.
            if (staff.bars.isEmpty()) {
                barContents.add(new ArrayList<>());
                beatGroups.add(new ArrayList<>());
                firstChords.add(null);
                sourceChords.add(null);
                continue;
            }
            final Measure templateBar = staff.bars.size() > pickupCount ? staff.bars.get(pickupCount) : staff.bars.get(0);
            // Non-null only with a pickup; its notes end the last generated bar.
            final Measure sourceBar = pickupCount != 0 ? staff.bars.get(0) : null;
            sourceChords.add(sourceBar);
            final ArrayList<Measure> bars = new ArrayList<>();
            final ArrayList<Measure> beatBars = new ArrayList<>();
            for (int ri = 0; ri < this.repeats; ri++) {
                final Measure fresh = newChord(staff, templateBar, longestBar);
                final boolean last = ri == this.repeats - 1;
                final short measureTicks = fresh.timeSignature.getTicks();
                final List<Chord> src = last && sourceBar != null ? sourceBar.notes : new ArrayList<>();
                final List<Chord> srcAux = last && sourceBar != null && sourceBar.auxNotes != null ? sourceBar.auxNotes
                        : new ArrayList<>();
                // Rests go first so that the pickup notes appended next end exactly at the bar's
                // end. Example: a 480-tick pickup in a 1920-tick bar gets 1440 ticks of rests in
                // front.
                addRests(fresh, 1, measureTicks - totalDuration(src));
                addEvents(src, fresh, 1);
                // Drum staves always get a second layer of rests. Other staves get one only when
                // the pickup has auxiliary notes.
                if (staff.instrument == Instrument.DRUM || !srcAux.isEmpty()) {
                    addRests(fresh, 2, measureTicks - totalDuration(srcAux));
                    addEvents(srcAux, fresh, 2);
                }
                if (last && sourceBar != null) {
                    final int offsetTicks = measureTicks - totalDuration(src);
                    if (sourceBar.ornaments != null) {
                        for (final ChordSymbol o : sourceBar.ornaments) {
                            final ChordSymbol oc = new ChordSymbol(o);
                            // The pickup notes sit after offsetTicks of rests, so their ornaments
                            // shift by the same amount in 240-tick slots. Example: 1440 ticks of
                            // rests move slot 1 to slot 7.
                            oc.halfBeatIndex = o.halfBeatIndex + offsetTicks / 240;
                            if (fresh.ornaments == null) {
                                fresh.ornaments = new ArrayList<>();
                            }
                            fresh.ornaments.add(oc);
                        }
                    }
                }
                // Chord symbols go only to the first staff. cycledSymbols can be shorter than the
                // bar count, or empty.
                if (staff == this.song.tracks.get(0) && ri < cycledSymbols.size()) {
                    addSymbols(cycledSymbols.get(ri), fresh);
                }
                bars.add(fresh);
                beatBars.add(fresh);
            }
            beatGroups.add(beatBars);
            // The first original bar after the pickup, or null when the staff has only the pickup.
            firstChords.add(staff.bars.size() > pickupCount ? staff.bars.get(pickupCount) : null);
            // Copying starts after the pickup. The pickup bar's content now lives in the last
            // generated bar, so the pickup bar itself is dropped.
            for (int i = pickupCount; i < staff.bars.size(); i++) {
                bars.add(staff.bars.get(i));
            }
            barContents.add(bars);
        }
    }

    /**
     * Creates an outro section for the given song.
     *
     * @param view   score layout for rendering
     * @param song   song to add the outro to
     * @param repeat number of bars to add
     * @param intro  chord source: 1 = a generated cadence in the song's key, 2 = the chords of the
     *               section marked as intro, otherwise the chords of the song's last measures
     */
    public IntroOutroSection(final ScoreLayout view, final Score song, final int repeat, final int intro) {
        super(view);
        outro = true;
        repeats = Math.max(1, repeat);
        this.song = song;
        originalFlag = song.usePickupMeasure;
        originalMeter = song.pickupTimeSignature;
        hasCustomMeter = !song.swingMeasureIndices().isEmpty();
        pickup = false;
        final int measureCount = song.measureCount();
        // Counted from the pickup flags, unlike the intro, which uses hasPickup().
        final int pickupCount = song.usePickupMeasure && song.pickupTimeSignature != null ? 1 : 0;
        final Staff source = song.longestTrack();
        // The longest track's last bar, used as the reference past that track's end.
        final Measure longestBar = source == null || source.bars.isEmpty() ? null : (Measure) ListUtils.fromEnd(1, source.bars);
        // Find the barline that closes the song
        for (final Staff staff : song.tracks) {
            // Looks at the last measure index. The first staff with a non-single barline there
            // decides, and staves shorter than the measure count are skipped.
            final Measure first = measureCount > 0 && measureCount - 1 < staff.bars.size() ? staff.bars.get(measureCount - 1) : null;
            if (first != null && first.barline != BarlineType.BARLINE_SINGLE) {
                endBarline = first.barline;
                break;
            }
        }
        // Build chord symbols to apply to the generated bars
        ArrayList<List<IndexedItem>> cycledSymbols = null;
        if (intro == 2 && startsOnTonic(song)) {
            final ArrayList<List<IndexedItem>> groups = buildChordGroups();
            final ArrayList<Integer> swingIndices = song.swingMeasureIndices();
            // Non-empty here because startsOnTonic has checked it.
            final int introStart = swingIndices.get(0);
            final int afterIntro = swingIndices.size() > 1 ? swingIndices.get(1) : groups.size();
            // The span ends at the next swing mark, or at the song's end. It holds at most
            // `repeats` groups and never starts before the intro mark.
            final int range = Math.max(introStart, afterIntro - this.repeats);
            cycledSymbols = cycleGroups(groups, range, afterIntro);
        }
        // Falls back to the other chord sources when the intro section gives no chords
        if (cycledSymbols == null || cycledSymbols.isEmpty()) {
            if (intro == 1) {
                // Three chords of a cadence in the song's key
                final ArrayList<ChordSymbol> tonicChords = new ArrayList<>();
                if (!song.tracks.isEmpty()) {
                    final Staff staff = song.tracks.get(0);
                    if (!staff.bars.isEmpty()) {
                        final Measure ref = (Measure) ListUtils.fromEnd(1, staff.bars);
                        final ArrayList<Measure> bars = new ArrayList<>();
                        // Only bars in the same key as the last bar are passed to the minor check
                        // below.
                        for (final Measure b : staff.bars) {
                            if (b.getAccidentals() != ref.getAccidentals()) {
                                continue;
                            }
                            bars.add(b);
                        }
                        // With concert pitch, nothing is added to the key degree; otherwise the
                        // staff index is.
                        final int concertFifths = this.song.useConcertPitch ? 0 : staff.index;
                        // The double modulo keeps the pitch class in 0..11 even when the sum is
                        // negative.
                        final int tonicPitchClass = ((Localization.getKeyCircleDegree(ref.getAccidentals()) + concertFifths) % 12 + 12) % 12;
                        final ArrayList<?> symbols = RhythmArranger.collectChordSymbols(song);
                        final List<?> lastGroup = symbols.isEmpty() ? null : (List<?>) ListUtils.elementFromEnd(symbols, 1);
                        final ChordSymbol firstChord = lastGroup != null && !lastGroup.isEmpty()
                                ? (ChordSymbol) ((Object[]) ListUtils.fromEnd(1, lastGroup))[1] : null;
                        final ArrayList<Integer> pitches = firstChord != null ? firstChord.pitches() : new ArrayList<>();
                        boolean minor = false;
                        // Major is kept only when the song's last chord has at least three
                        // pitches, is rooted on the tonic and lacks tonic + 3. Otherwise a chord
                        // rooted 9 semitones above the tonic that contains tonicPitchClass + 12
                        // counts as minor. Any other case is decided by isTonicDominant over the
                        // bars in the ending key.
                        if (pitches.size() < 3 || (pitches.get(0) % 12 + 12) % 12 != tonicPitchClass
                                || Localization.containsPitchClass(pitches, tonicPitchClass + 3)) {
                            if (pitches.size() >= 3 && (pitches.get(0) % 12 + 12) % 12 == (tonicPitchClass + 9) % 12
                                    && Localization.containsPitchClass(pitches, tonicPitchClass + 12)) {
                                minor = true;
                            } else {
                                final KeySignature key = ref.getAccidentals();
                                final ArrayList<MeasureRef> refs = new ArrayList<>();
                                for (final Measure b : bars) {
                                    final MeasureRef measureRef = new MeasureRef();
                                    measureRef.measure = b;
                                    measureRef.selected = true;
                                    refs.add(measureRef);
                                }
                                minor = Localization.isTonicDominant(key, refs);
                            }
                        }
                        int degree = Localization.getKeyCircleDegree(ref.getAccidentals());
                        if (minor) {
                            // In minor the tonic degree is taken 9 above the major one and kept
                            // below 12.
                            degree += 9;
                            degree = degree % 12;
                        }
                        final KeySignature keySig = Localization.chooseKeySpelling(concertFifths, ref.getAccidentals());
                        final int tonicDegree = ((degree + concertFifths) % 12 + 12) % 12;
                        // The third definition is the one repeated on any remaining bars.
                        final ChordOption[] chordDefs = new ChordOption[]{
                                Localization.createChordVariant(3, 0, minor ? 2 : 1, 1, minor, 0),
                                Localization.createChordVariant(4, 0, 1, 2, minor, 0),
                                Localization.createChordVariant(0, 0, minor ? 2 : 1, 0, minor, 0)};
                        for (int i = 0; i < 3; i++) {
                            tonicChords.add(Localization.buildNoteFromChord(chordDefs[i], tonicDegree, minor, keySig));
                        }
                    }
                }
                // The cadence is used only when all three chords were built. Otherwise the song's
                // last groups are cycled as usual.
                if (tonicChords.size() == 3) {
                    cycledSymbols = new ArrayList<>();
                    // With more than two bars each bar gets one chord. Example: 5 bars get chords
                    // 0, 1, 2, 2, 2.
                    if (this.repeats > 2) {
                        // One chord per bar, the last chord for all remaining bars
                        for (int i = 0; i < this.repeats; i++) {
                            final ChordSymbol chord = tonicChords.get(Math.min(i, 2));
                            final List<IndexedItem> one = Collections.singletonList(new IndexedItem(0, chord));
                            cycledSymbols.add(new ArrayList<>(one));
                        }
                    } else {
                        // The first bar holds the first two chords, the rest the last chord
                        final Duration timeSignature = longestBar != null ? longestBar.timeSignature : song.timeSignature;
                        final byte denominator = (byte)timeSignature.denominator;
                        final int numerator = timeSignature.numerator;
                        // 4/4 gives 480 ticks per beat. In compound meters three of these form one
                        // counted beat, so 6/8 counts 2 beats of 720 ticks.
                        final int beatTicks = 1920 / Math.max(1, denominator);
                        final boolean compound = timeSignature.isDottedCompound();
                        final int detectionTicks = compound ? beatTicks * 3 : beatTicks;
                        final int detectionCount = compound ? numerator / 3 : numerator;
                        // Tick position of the second chord
                        int halfDown;
                        if (detectionCount <= 1) {
                            // Single beat: just use middle
                            halfDown = Math.max(240, timeSignature.getTicks() / 2);
                        } else {
                            // Beat 2 for three beats, else the middle beat
                            final int beat = detectionCount == 3 ? 2 : detectionCount / 2;
                            // Examples: 4/4 places the second chord at 960, 3/4 at 960 (its third
                            // beat), 6/8 at 720 and 2/4 at 480.
                            halfDown = detectionTicks * beat;
                        }
                        final ArrayList<IndexedItem> composite = new ArrayList<>();
                        // First chord at downbeat
                        final ChordSymbol tonicChord = tonicChords.get(0);
                        composite.add(new IndexedItem(0, tonicChord));
                        // Second chord at the computed position
                        final ChordSymbol tonicChord2 = tonicChords.get(1);
                        composite.add(new IndexedItem(halfDown, tonicChord2));
                        cycledSymbols.add(composite);
                        // With a single bar, the third chord is never placed.
                        for (int i = 1; i < this.repeats; i++) {
                            final ChordSymbol tonic = tonicChords.get(2);
                            final List<IndexedItem> single = Collections.singletonList(new IndexedItem(0, tonic));
                            cycledSymbols.add(new ArrayList<>(single));
                        }
                    }
                } else {
                    final ArrayList<List<IndexedItem>> groups = buildChordGroups();
                    cycledSymbols = cycleGroups(groups, Math.max(song.hasPickup() ? 1 : 0, groups.size() - this.repeats), groups.size());
                }
            } else {
                final ArrayList<List<IndexedItem>> groups = buildChordGroups();
                cycledSymbols = cycleGroups(groups, Math.max(song.hasPickup() ? 1 : 0, groups.size() - this.repeats), groups.size());
            }
        }
        for (final Staff staff : song.tracks) {
            measures.add(staff);
            sourceChords.add(null);
            if (staff.bars.isEmpty()) {
                barContents.add(new ArrayList<>());
                beatGroups.add(new ArrayList<>());
                firstChords.add(null);
                endBarlines.add(null);
                endBarlineTypes.add(BarlineType.BARLINE_SINGLE);
                continue;
            }
            // Clef and key come from the staff's last bar.
            final Measure templateBar = (Measure) ListUtils.fromEnd(1, staff.bars);
            // Only a staff that reaches the last measure records its closing bar. Shorter staves
            // get null and save SINGLE.
            final Measure endBar = staff.bars.size() == measureCount ? templateBar : null;
            endBarlines.add(endBar);
            if (endBar != null) {
                endBarlineTypes.add(endBar.barline);
            } else {
                endBarlineTypes.add(BarlineType.BARLINE_SINGLE);
            }
            firstChords.add(staff.bars.size() > pickupCount ? staff.bars.get(pickupCount) : null);
            final ArrayList<Measure> allBars = new ArrayList<>(staff.bars);
            final ArrayList<Measure> outroBars = new ArrayList<>();
            // Pad short staves up to the measure count, then append the outro bars
            final int existing = staff.bars.size();
            // Short staves are first padded with rest bars up to the measure count. Those padding
            // bars (fill < 0) get no label or chords and stay out of beatGroups.
            final int padding = Math.max(0, measureCount - existing);
            final int total = padding + this.repeats;
            for (int ri = 0; ri < total; ri++) {
                final int sourceIndex = existing + ri;
                // Each bar takes its meter and width from the longest track's bar at the same
                // index. Past that track's end, its last bar is used.
                final Measure srcBar = source == null || sourceIndex >= source.bars.size() ? longestBar : source.bars.get(sourceIndex);
                final Measure fresh = newChord(staff, templateBar, srcBar);
                final short measureTicks = fresh.timeSignature.getTicks();
                // Outro bars hold only rests; chords arrive as symbols.
                addRests(fresh, 1, measureTicks);
                if (staff.instrument == Instrument.DRUM) {
                    addRests(fresh, 2, measureTicks);
                }
                final int fill = ri - padding;
                if (fill >= 0) {
                    if (staff == this.song.tracks.get(0) && fill < cycledSymbols.size()) {
                        addSymbols(cycledSymbols.get(fill), fresh);
                    }
                    outroBars.add(fresh);
                }
                allBars.add(fresh);
            }
            beatGroups.add(outroBars);
            barContents.add(allBars);
        }
    }

    /**
     * Whether the bar at the last swing-measure index carries a label starting with an outro name.
     */
    public static boolean startsOnDominant(final Score source) {
        final ArrayList<Integer> swingMarks = source.swingMeasureIndices();
        // Needs at least two swing marks and checks the label at the last one.
        return swingMarks.size() > 1 && RhythmArranger.startsWithAny(findLabel((Integer) ListUtils.elementFromEnd(swingMarks, 1), source),
                RhythmArranger.OUTRO_NAMES);
    }

    /**
     * Whether the bar at the first swing-measure index carries a label starting with an intro name.
     */
    public static boolean startsOnTonic(final Score source) {
        final ArrayList<Integer> swingMarks = source.swingMeasureIndices();
        return !swingMarks.isEmpty()
                && RhythmArranger.startsWithAny(findLabel(swingMarks.get(0), source), RhythmArranger.INTRO_NAMES);
    }

    /** Creates a generated bar with clef and key from the template bar (or the staff defaults),
     * and time signature, measure length and tempo from the reference bar (or the song defaults). */
    public final Measure newChord(final Staff staff, final Measure templateBar, final Measure ref) {
        final Measure bar = new Measure();
        bar.inserted = true;
        bar.staffType = templateBar != null ? templateBar.staffType : staff.clef;
        bar.accidentals = templateBar != null ? templateBar.getAccidentals() : staff.keySignature;
        bar.timeSignature = ref == null || ref.timeSignature == null ? song.timeSignature : ref.timeSignature;
        // Without a reference length, the length is computed from the chosen time signature.
        bar.measureLength = ref == null || ref.measureLength == null ? Localization.computeRestSpan(bar.timeSignature) : ref.measureLength;
        bar.width = ref == null || ref.width <= 0 ? song.tempo : ref.width;
        return bar;
    }

    /** Builds one chord group per generated bar by cycling through the groups from range to endIndex,
     * so that the last group falls on the last bar. A group that does not start at tick 0 gets the
     * first chord of the range prepended. */
    public final ArrayList<List<IndexedItem>> cycleGroups(final ArrayList<List<IndexedItem>> groups,
            final int range, final int endIndex) {
        final int total = Math.max(0, endIndex - range);
        final ArrayList<List<IndexedItem>> result = new ArrayList<>();
        ChordSymbol fallback = null;
        // The fallback is the first chord of the first non-empty group in the span. With none, or
        // with an empty span, the result is empty and no bar gets chords.
        for (int i = range; i < endIndex && fallback == null; i++) {
            if (groups.get(i).isEmpty()) {
                continue;
            }
            fallback = groups.get(i).get(0).item;
        }
        if (total > 0 && fallback != null) {
            for (int i = 0; i < this.repeats; i++) {
                // Maps bar i to a group so the last bar always gets the span's last group, cycling
                // backwards from there. Example: 5 bars over a span of 2 groups give groups 1, 0,
                // 1, 0, 1.
                final int idx = ((i - (this.repeats - total)) % total + total) % total;
                final ArrayList<IndexedItem> cp = new ArrayList<>(groups.get(range + idx));
                // If the first event is not at tick 0, prepend the fallback chord
                if (cp.isEmpty() || cp.get(0).index > 0) {
                    cp.add(0, new IndexedItem(0, fallback));
                }
                result.add(cp);
            }
        }
        return result;
    }

    /** Converts the song's collected chord symbols into groups of indexed items. */
    @SuppressWarnings("unchecked")
    public final ArrayList<List<IndexedItem>> buildChordGroups() {
        final ArrayList<List<IndexedItem>> result = new ArrayList<>();
        final ArrayList<?> collected = RhythmArranger.collectChordSymbols(song);
        for (final Object group : collected) {
            final ArrayList<IndexedItem> converted = new ArrayList<>();
            for (final Object[] item : (List<Object[]>) group) {
                // Unchecked casts: each item must be an array of an Integer tick and a
                // ChordSymbol.
                converted.add(new IndexedItem((Integer)item[0], (ChordSymbol)item[1]));
            }
            result.add(converted);
        }
        return result;
    }

    /**
     * Adds rests of the given tick duration to the bar's voice list,
     * choosing the largest note value that fits at each step.
     *
     * @param bar      destination bar
     * @param layer    voice/layer index (1 = main, 2 = auxiliary)
     * @param duration tick length of the rest
     */
    public static void addRests(final Measure bar, final int layer, final int duration) {
        // No rest is longer than 1920 >> getFlagCount() ticks.
        final byte shorter = bar.timeSignature.getFlagCount();
        final NoteType[] values = NoteType.values();
        int remaining = duration;
        for (int k = shorter; k < values.length; k++) {
            if (remaining <= 0) {
                break;
            }
            final int ticks = 1920 >> k;
            // At the first allowed value as many rests as fit are added. At each shorter value at
            // most one is added, so the rests shrink from left to right. Example: 1200 ticks
            // starting at 960 gives 960 + 240. A remainder below the smallest value, or a zero or
            // negative duration, adds nothing.
            while (remaining >= ticks && (k == shorter || remaining < ticks * 2)) {
                final Chord rest = Chord.createRest();
                rest.noteValue = values[k];
                rest.layer = (byte)layer;
                rest.bar = bar;
                remaining -= ticks;
                (layer == 1 ? bar.notes : bar.auxNotes).add(rest);
            }
        }
    }

    /**
     * Returns the total tick duration of all non-grace events in the list.
     *
     * @param events list of chord events
     * @return total duration in ticks
     */
    public static int totalDuration(final List<Chord> events) {
        int result = 0;
        for (final Chord n : events) {
            // Grace notes take no time; an empty list gives 0.
            if (n.grace) {
                continue;
            }
            result += n.getDurationTicks();
        }
        return result;
    }

    /**
     * Returns the marker of the bar at the given index from the first staff
     * whose bar at that index has one.
     *
     * @param index bar index
     * @return marker string, or null
     */
    public static String findLabel(final int index, final Score sou) {
        for (final Staff x : sou.tracks) {
            // An index past a staff's end is skipped; the result is null when no staff matches.
            if (index < x.bars.size() && x.bars.get(index).hasTuplet()) {
                return x.bars.get(index).marker;
            }
        }
        return null;
    }

    /**
     * Places chord symbols onto the bar at beat-aligned positions: on the note
     * starting there, else as an ornament of the bar.
     *
     * @param chords list of indexed chord symbols
     * @param bar    destination bar
     */
    public static void addSymbols(final List<IndexedItem> chords, final Measure bar) {
        final short measureTicks = bar.timeSignature.getTicks();
        final TreeMap<Integer, ChordSymbol> ordered = new TreeMap<>();
        for (final IndexedItem entry : chords) {
            // Indexes round to the nearest 240-tick slot, e.g. 700 ticks to slot 3 (720). Slots at
            // or past the bar's end are dropped, and a later entry for a slot replaces an earlier
            // one.
            final int beat = (int)Math.round(entry.index / 240.0);
            if (beat * 240 < measureTicks) {
                ordered.put(beat, entry.item);
            }
        }
        for (final int beatNumber : ordered.keySet()) {
            final int target = beatNumber * 240;
            Chord carrier = null;
            int elapsed = 0;
            // Only layer-1 notes are searched. Grace notes take no time and never carry a symbol.
            for (final Chord note : bar.notes) {
                if (note.grace) {
                    continue;
                }
                if (elapsed == target) {
                    carrier = note;
                    break;
                }
                if (elapsed > target) {
                    break;
                }
                elapsed += note.getDurationTicks();
            }
            if (carrier != null) {
                // A note's existing symbol is kept and the new one is discarded.
                if (carrier.extras == null) {
                    final ChordSymbol copy = new ChordSymbol(ordered.get(beatNumber));
                    // beatIndex -1 marks a symbol held by a note rather than by the bar.
                    copy.halfBeatIndex = -1;
                    carrier.extras = copy;
                }
            } else {
                boolean placed = false;
                if (bar.ornaments != null) {
                    for (final ChordSymbol o : bar.ornaments) {
                        // An ornament already at this slot also wins over the new symbol.
                        if (placed || o.halfBeatIndex == beatNumber) {
                            placed = true;
                            break;
                        }
                    }
                }
                if (!placed) {
                    final ChordSymbol copy = new ChordSymbol(ordered.get(beatNumber));
                    copy.halfBeatIndex = beatNumber;
                    if (bar.ornaments == null) {
                        bar.ornaments = new ArrayList<>();
                    }
                    bar.ornaments.add(copy);
                }
            }
        }
        if (bar.ornaments != null) {
            // Keeps the ornaments ordered after the appends above.
            Collections.sort(bar.ornaments, new ModelComparator(29));
        }
    }

    /**
     * Appends copies of the given notes to the bar,
     * cloning each note and setting its layer and parent bar reference.
     *
     * @param notesSrc source notes to copy
     * @param bar      destination bar
     * @param layer    voice/layer index to assign
     */
    public static void addEvents(final List<Chord> notesSrc, final Measure bar,
            final int layer) {
        for (final Chord src : notesSrc) {
            // Copies get the new layer and bar, so they never point at the source bar.
            final Chord copy = new Chord(src);
            copy.layer = (byte)layer;
            copy.bar = bar;
            (layer == 1 ? bar.notes : bar.auxNotes).add(copy);
        }
    }

    /**
     * Snapshots the song, computes the section label, replaces every staff's bars
     * with the prepared ones, labels the first generated bar, adjusts the first
     * original bar and the closing barline, clears the pickup if needed, and
     * syncs swing markers.
     */
    @Override
    public void play() {
        // Captured on every play, so a redo snapshots the state current at that moment.
        snapshot = TrackSnapshot.capture(song);
        // Generate section label
        final Context context = AppSettings.appContext;
        final String label = context != null ? context.getString(outro ? R.string.section_outro : R.string.section_intro) : outro ? "Outro" : "Intro";
        // Register generated bars
        for (int i = 0; i < measures.size(); i++) {
            final Staff staff = measures.get(i);
            // Staves without bars keep an empty list and are left unchanged.
            if (!barContents.get(i).isEmpty()) {
                staff.bars.clear();
                staff.bars.addAll(barContents.get(i));
                final List<Measure> beatBars = beatGroups.get(i);
                for (int j = 0; j < beatBars.size(); j++) {
                    // The first generated bar gets MAX_VALUE for an outro or 1 for an intro; all
                    // other generated bars get 0.
                    beatBars.get(j).endingNumber = j == 0 ? outro ? Integer.MAX_VALUE : 1 : 0;
                    beatBars.get(j).marker = j == 0 ? label : null;
                }
                // The pickup's label moves to the first original bar only if that bar's
                // hasTuplet() is false.
                if (!(firstChords.get(i) == null || sourceChords.get(i) == null)) {
                    // Carry the pickup bar's label over to the first original bar
                    final Measure dst = firstChords.get(i);
                    final Measure src = sourceChords.get(i);
                    if (src.hasTuplet() && !dst.hasTuplet()) {
                        dst.endingNumber = src.endingNumber;
                        dst.marker = src.marker;
                    }
                }
                // Runs after the carry-over above, so without swing marks it overwrites that label
                // with an empty marker.
                if (!hasCustomMeter && firstChords.get(i) != null) {
                    final Measure dst = firstChords.get(i);
                    dst.endingNumber = outro ? 1 : 2;
                    dst.marker = "";
                }
                // The closing barline moves to the last generated bar. The old end bar is reset to
                // single only on staves that reach the last measure.
                if (outro && this.endBarline != BarlineType.BARLINE_SINGLE && !beatBars.isEmpty()) {
                    // Move the closing barline to the last generated bar
                    if (endBarlines.get(i) != null) {
                        endBarlines.get(i).barline = BarlineType.BARLINE_SINGLE;
                    }
                    ((Measure) ListUtils.fromEnd(1, beatBars)).barline = endBarline;
                }
            }
        }
        // The pickup bar has been merged into the intro, so the pickup flags are cleared.
        if (pickup) {
            song.usePickupMeasure = false;
            song.pickupTimeSignature = null;
        }
        song.syncSwingMarks();
    }

    /**
     * Reapplies the section (redo): same as play().
     */
    @Override
    public void replay() {
        play();
    }

    /**
     * Restores the snapshot, resets pickup flags, and for outro restores the
     * original barlines.
     */
    @Override
    public void stop() {
        // After the snapshot is restored, the pickup flags and outro barlines go back to the
        // values saved at construction.
        snapshot.restore(song);
        song.usePickupMeasure = originalFlag;
        song.pickupTimeSignature = originalMeter;
        if (outro) {
            for (int i = 0; i < endBarlines.size(); i++) {
                if (endBarlines.get(i) != null) {
                    endBarlines.get(i).barline = endBarlineTypes.get(i);
                }
            }
        }
    }
}
